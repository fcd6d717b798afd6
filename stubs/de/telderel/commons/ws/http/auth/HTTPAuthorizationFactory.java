package de.telderel.commons.ws.http.auth;

import de.telderel.commons.UserCredentials;

import javax.ws.rs.core.Cookie;

/**
 * Replacement for the maker's commons library, which can't be had: the credentials and session
 * cookies of an authenticated request.
 */
public class HTTPAuthorizationFactory
{
    private UserCredentials credentials;
    private Cookie[] sessionCookies;

    public void setCredentials(UserCredentials credentials)
    {
        this.credentials = credentials;
    }

    public Cookie[] getSessionCookies()
    {
        return sessionCookies;
    }

    public void setSessionCookies(Cookie... sessionCookies)
    {
        this.sessionCookies = sessionCookies;
    }
}
