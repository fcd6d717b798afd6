/*
 * Second step of the chain: a bearer JWT is verified with the server secret and issuer taken from
 * init parameters. It carries a session token in its "atn" claim, which is then authenticated the
 * same way as a session cookie. Requests without a bearer token, or with bearer auth disabled,
 * fall through to the cookie step.
 */
package de.telderel.geocore.ws.auth.filter;

import de.telderel.commons.UserCredentials;
import de.telderel.geocore.ws.auth.JWTFactory;
import de.telderel.geocore.ws.auth.tools.AuthenticationFilterTools;

import java.io.IOException;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.container.ContainerRequestContext;

public abstract class BearerAuthenticationFilter extends CookieAuthenticationFilter
{
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException
    {
        System.out.println(this.getClass().getSimpleName());
        try
        {
            filterBearer(requestContext);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            refuseRequest403(requestContext);
        }
    }
    
    /**
     * Any exception reaches filter and produces a 403, including a failed signature, issuer or
     * expiry check from verifyToken and the ForbiddenException below.
     */
    void filterBearer(ContainerRequestContext requestContext) throws Exception
    {
        String allowBearerAuth = ctx.getInitParameter("ALLOW_BEARER_AUTH");

        if(allowBearerAuth!=null && allowBearerAuth.equals("true"))
        {
            System.out.println("Checking bearer auth...");
            String bearerToken = AuthenticationFilterTools.getBearerToken(httprequest);
            
            if(bearerToken==null)
            {
                filterCookie(requestContext);
                return;
            }
            
            JWTFactory jwtFactory = new JWTFactory(ctx.getInitParameter("JWT_PRIVATE_SERVER_SECRET"),ctx.getInitParameter("JWT_ISSUER"));
            String sessionToken = null;
            // For a non-null token verifyToken either throws or returns true, so getting past this
            // call means the token passed.
            boolean isValid = jwtFactory.verifyToken(bearerToken);
            if(isValid)
                sessionToken = jwtFactory.getAccessToken(bearerToken);
            
            // A correctly signed JWT without the access token claim is still refused.
            if(sessionToken==null)
            	throw new ForbiddenException("No valid session id provided with bearer token.");

            UserCredentials credentials = authenticateJSESSIONIDToken(requestContext, sessionToken);

            if(!checkCredentials(requestContext,credentials))
                return;

            // The log states only whether a password was set on the returned credentials, never
            // its value.
            System.out.println("BearerAuthenticationFilter, authentication successful for " + credentials.getUsername() +": bearer token set="+(credentials.getPassword()==null?"no":"yes"));
            prepareSecurityContext(requestContext,credentials);

        }
        else
        {
            filterCookie(requestContext);
        }
    }
}
