/*
 * Third step: reads the session cookie named "narimosessid" and authenticates its value through
 * authenticateJSESSIONIDToken. When cookie auth is disabled or the cookie is absent, control
 * passes to basic authentication in the parent class. A filter that starts the chain here answers
 * any thrown exception with a 403.
 */
package de.telderel.geocore.ws.auth.filter;

import de.telderel.commons.UserCredentials;
import de.telderel.geocore.ws.auth.tools.AuthenticationFilterTools;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Cookie;

public abstract class CookieAuthenticationFilter extends BasicAuthenticationFilter
{
	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException
	{
		System.out.println(this.getClass().getSimpleName());
		try
		{
			filterCookie(requestContext);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			refuseRequest403(requestContext);
		}
	}
	
	/**
	 * Also reached from the bearer step, which calls the same authenticateJSESSIONIDToken hook
	 * with a token taken from the JWT instead of a cookie.
	 */
	void filterCookie(ContainerRequestContext requestContext) throws Exception
	{
        String allowCookieAuth = ctx.getInitParameter("ALLOW_COOKIE_AUTH");
        
        if(allowCookieAuth!=null && allowCookieAuth.equals("true"))
        {
        	// check whether session cookie is set
            System.out.println("Checking cookie auth...");
            Cookie sessionCookie = AuthenticationFilterTools.getSessionCookie(httprequest, "narimosessid");
            // A missing cookie and a cookie with a null value are treated alike and both lead to
            // basic authentication.
            String sessionToken = sessionCookie==null?null:sessionCookie.getValue();
            
            // if cookie not set, filter to basic authentication
            if(sessionToken==null)
            {
                filterBasic(requestContext);
                return;
            }

            UserCredentials credentials = authenticateJSESSIONIDToken(requestContext,sessionToken);

            // Rejected credentials stop processing here, before any security context is prepared.
            if(!checkCredentials(requestContext,credentials))
                return;

            System.out.println("CookieAuthenticationFilter, authentication successful for " + credentials.getUsername() + ":token from cookie set=" + (credentials.getPassword() == null ? "no" : "yes"));
            prepareSecurityContext(requestContext,credentials);
            
        }
        else
        {
            filterBasic(requestContext);
        }
	}
	
	
	/**
	 * For implementation purposes
	 * @param requestContext special context
	 * @param sessionToken session
	 * @return credentials or null, if session not valid
	 * @throws Exception
	 */
    public UserCredentials authenticateJSESSIONIDToken(ContainerRequestContext requestContext, String sessionToken) throws Exception
    {
    	// This default throws, so every concrete filter that reaches cookie or bearer checking
    	// must override it; the exception ends in a 403.
    	throw new UnsupportedOperationException("Invalid authentication filter base class. Use a custom filter implementation.");
    }
	
}
