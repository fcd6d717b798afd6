package de.telderel.geocore.ws.auth;

import de.telderel.commons.UserCredentials;
import de.telderel.geocore.ws.auth.tools.AuthenticationTools;

import javax.servlet.ServletContext;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.UriInfo;

public class GeorepoBasicAuthentication
{
    /**
     * Opens a session for the credentials; AuthenticationTools throws if name or password do not match.
     */
    public static void authenticateBasic(ServletContext ctx, ContainerRequestContext requestContext, UriInfo uriinfo, UserCredentials credentials) throws Exception
    {
        String sessionId = AuthenticationTools.createSession(credentials.getUsername(), credentials.getPassword());
        SessionTokenAuth.setAuthFactory(requestContext, credentials, sessionId);
    }
}
