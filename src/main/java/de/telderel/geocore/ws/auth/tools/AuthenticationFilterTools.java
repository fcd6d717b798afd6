/*
 * Reads whatever credentials a request carries: a Basic header, a Bearer token, a named cookie or
 * an apikey query parameter, each looked up separately and null when absent. The Basic and Bearer
 * lookups share getAuthorization, which matches the scheme prefix ignoring case and returns the
 * rest of the header trimmed.
 */
package de.telderel.geocore.ws.auth.tools;

import de.telderel.commons.UserCredentials;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

/**
 * Reads the authentication details that a request carries.
 */
public class AuthenticationFilterTools
{
    /**
     * @return the name and password of an "Authorization: Basic" header, null without one.
     */
    public static UserCredentials getUserCredentials(HttpServletRequest request)
    {
        String encoded = getAuthorization(request, "Basic ");
        if(encoded==null)
            return null;

        // Base64.getDecoder throws IllegalArgumentException on text that is not valid Base64, and
        // nothing here catches it.
        String decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        // Splitting at the first colon lets the password contain colons, so "a:b:c" gives the name
        // "a" and the password "b:c".
        int colon = decoded.indexOf(':');
        if(colon<0)
            return null;
        return new UserCredentials(decoded.substring(0, colon), decoded.substring(colon + 1));
    }

    /**
     * @return the token of an "Authorization: Bearer" header, null without one.
     */
    public static String getBearerToken(HttpServletRequest request)
    {
        return getAuthorization(request, "Bearer ");
    }

    public static Cookie getSessionCookie(HttpServletRequest request, String name)
    {
        if(request.getCookies()==null)
            return null;
        for(javax.servlet.http.Cookie cookie : request.getCookies())
        {
            if(cookie.getName().equals(name))
                return new Cookie(name, cookie.getValue());
        }
        return null;
    }

    public static String getApiKey(UriInfo uriInfo)
    {
        return uriInfo.getQueryParameters().getFirst("apikey");
    }

    private static String getAuthorization(HttpServletRequest request, String scheme)
    {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // regionMatches with ignoreCase set accepts "basic " or "BEARER " too; a header that names
        // the other scheme returns null.
        if(header==null || !header.regionMatches(true, 0, scheme, 0, scheme.length()))
            return null;
        return header.substring(scheme.length()).trim();
    }
}
