/*
 * Concrete filter registered as a JAX-RS provider at authentication priority. It runs the API key,
 * bearer, cookie and basic chain inherited from its parents. It supplies the lookup hooks by
 * delegating to the static ApiKeyAuth, SessionTokenAuth and GeorepoBasicAuthentication helpers.
 */
package de.telderel.geocore.ws.auth.filter;

import de.telderel.commons.UserCredentials;
import de.telderel.geocore.ws.auth.ApiKeyAuth;
import de.telderel.geocore.ws.auth.GeorepoBasicAuthentication;
import de.telderel.geocore.ws.auth.SessionTokenAuth;

import javax.annotation.Priority;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(Priorities.AUTHENTICATION)
public class GeorepoAuthenticationFilter extends ApiKeyAuthenticationFilter
{
    /**
     * Container-injected per-request values, passed on to the static helpers.
     */
    @Context
    ServletContext ctx;
    @Context
    UriInfo uriinfo;
    @Context
    HttpServletRequest request;


    @Override
    public void authenticateBasic(ContainerRequestContext requestContext,  UserCredentials credentials) throws Exception
    {
        GeorepoBasicAuthentication.authenticateBasic(ctx, requestContext, uriinfo, credentials);
    }

    @Override
    public UserCredentials authenticateJSESSIONIDToken(ContainerRequestContext requestContext, String sessionToken) throws Exception
    {
        return SessionTokenAuth.authenticateSessionToken(ctx, requestContext, sessionToken);
    }

    /**
     * Unlike the session token and basic hooks, the API key lookup needs no servlet context.
     */
    @Override
    public UserCredentials authenticateApiKey(ContainerRequestContext requestContext, String apiKey) throws Exception
    {
        // returns null, if apiKey not valid
        return ApiKeyAuth.authenticateApiKey(requestContext, apiKey);
    }
}
