/*
 * Resolves an API key to a username by querying the auth data source. On success it stores an
 * HTTPAuthorizationFactory holding those credentials on the request context under "authFactory". A
 * null result means the key is missing, unknown, disabled or expired, or its user is disabled.
 */
package de.telderel.geocore.ws.auth;

import de.telderel.commons.UserCredentials;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.commons.ws.http.auth.HTTPAuthorizationFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ws.rs.container.ContainerRequestContext;

public class ApiKeyAuth
{
    public static UserCredentials authenticateApiKey(ContainerRequestContext requestContext, String apiKey) throws Exception
    {
        System.out.println("Checking provided api key.");
        if(apiKey==null)
            return null;

        JDBCConnectionJNDI jdbcAuth = null;
        ResultSet rs = null;
        UserCredentials credentials = null;
        try
        {
            jdbcAuth = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
            // Matches only enabled keys of enabled users. A key whose expiry equals the epoch is
            // accepted at any time; otherwise its expiry must lie after the current UTC time.
            // LIMIT 1 keeps a single row even if several match.
            String sql= "SELECT u.username FROM public.apikeys a, public.users u WHERE a.userid = u.id AND " +
                    " a.apikey=? AND a.enabled=TRUE AND u.enabled=TRUE AND (a.expires=timezone('utc'::text, 'epoch') " +
                    "OR a.expires>timezone('utc'::text, now())) LIMIT 1";

            PreparedStatement ps = jdbcAuth.prepareStatement(sql);
            ps.setString(1, apiKey);
            rs = ps.executeQuery();
            // check user credentials
            if(!rs.next())
                return null;

            credentials = new UserCredentials();
            // The credentials carry the username with an empty password, since the key itself
            // stands in for the password.
            credentials.setUserCredentials(rs.getString("username"), "");

            // The factory is placed on the context only after a matching row was found, so the
            // property's presence signals a successful key lookup.
            HTTPAuthorizationFactory authFactory = new HTTPAuthorizationFactory();
            authFactory.setCredentials(credentials);
            requestContext.setProperty("authFactory", authFactory);

        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("Look up for api key failed. Api key not valid.");
        }
        finally
        {
            // closeAll runs on every path, including the early return when no row matches.
            if(jdbcAuth!=null)
            {
                jdbcAuth.closeAll();
            }
        }

        return credentials;
    }

}
