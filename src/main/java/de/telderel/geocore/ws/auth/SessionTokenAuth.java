package de.telderel.geocore.ws.auth;

import de.telderel.commons.UserCredentials;
import de.telderel.commons.ws.http.auth.HTTPAuthorizationFactory;
import de.telderel.geocore.ws.auth.tools.AuthenticationTools;

import javax.servlet.ServletContext;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Cookie;

public class SessionTokenAuth
{
    /**
     * @return the credentials of the session's user, or null if the session is unknown or expired.
     */
    public static UserCredentials authenticateSessionToken(ServletContext ctx, ContainerRequestContext requestContext, String sessionToken) throws Exception
    {
        UserCredentials credentials = AuthenticationTools.getAndRenewLoggedInUser(sessionToken);
        if(credentials!=null)
            setAuthFactory(requestContext, credentials, sessionToken);
        return credentials;
    }

    /**
     * Hands the credentials and the session on to the request as "authFactory", where LoginProvider reads them.
     */
    static void setAuthFactory(ContainerRequestContext requestContext, UserCredentials credentials, String sessionId)
    {
        HTTPAuthorizationFactory authFactory = new HTTPAuthorizationFactory();
        authFactory.setCredentials(credentials);
        authFactory.setSessionCookies(new Cookie("GSESSIONID", sessionId));
        requestContext.setProperty("authFactory", authFactory);
    }
}
