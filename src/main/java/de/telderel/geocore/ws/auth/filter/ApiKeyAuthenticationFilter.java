/*
 * Top of the authentication chain: when API key auth is enabled and the request carries a key, it
 * authenticates by that key. Otherwise it hands over to bearer, then cookie, then basic handling
 * in the parent classes. Any exception raised anywhere along the chain ends in a 403 response.
 */
package de.telderel.geocore.ws.auth.filter;

import de.telderel.commons.UserCredentials;
import de.telderel.geocore.ws.auth.tools.AuthenticationFilterTools;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;

public abstract class ApiKeyAuthenticationFilter extends BearerAuthenticationFilter
{
	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException
	{
		System.out.println(this.getClass().getSimpleName());
		try
		{
			filterApiKey(requestContext);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			refuseRequest403(requestContext);
		}
	}
	
	void filterApiKey(ContainerRequestContext requestContext) throws Exception
	{
        // The init parameter must equal exactly "true"; any other value, or its absence, skips
        // straight to bearer checking.
        String allowApiKeyAuth = ctx.getInitParameter("ALLOW_APIKEY_AUTH");
        
        if(allowApiKeyAuth!=null && allowApiKeyAuth.equals("true"))
        {
        	// check whether an api key is provided
            System.out.println("Checking apikey auth...");
            // The key is read from the request's URI info.
            String apiKey = AuthenticationFilterTools.getApiKey(requestContext.getUriInfo());
            if(apiKey==null)
            {
                filterBearer(requestContext);
                return;
            }

            // The base implementation below throws, which filter turns into a 403, so a concrete
            // subclass must override it.
            UserCredentials credentials = authenticateApiKey(requestContext,apiKey);
            // When the credentials are rejected, returns without setting up the security context.
            if(!checkCredentials(requestContext,credentials))
                return;

            System.out.println("ApiKeyAuthFilter, authentication successful for " + credentials.getUsername() + ".");
            prepareSecurityContext(requestContext,credentials);
            
        }
        else
        {
            filterBearer(requestContext);
        }
	}
	
	
	/**
	 * For implementation purposes
	 * @param requestContext special context
	 * @param apiKey api key
	 * @return credentials or null, if api key not valid.
	 * @throws Exception
	 */
    public UserCredentials authenticateApiKey(ContainerRequestContext requestContext, String apiKey) throws Exception
    {
    	throw new UnsupportedOperationException("Invalid authentication filter base class. Use a custom filter implementation.");
    }
	
}
