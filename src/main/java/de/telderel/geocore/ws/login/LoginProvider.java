/*
 * Builds the HTTP responses for login and logout. Login takes the session cookie from the
 * HTTPAuthorizationFactory stored under the request attribute "authFactory", wraps its value in a
 * JWT sent in the x-narimosessid header and returns the user as JSON; any failure becomes a bare
 * 403. Logout marks the request stateless and clears the narimosessid cookie.
 */
package de.telderel.geocore.ws.login;

import de.telderel.commons.dto.User;
import de.telderel.commons.json.JsonConverter;
import de.telderel.commons.ws.http.auth.HTTPAuthorizationFactory;
import de.telderel.geocore.ws.auth.JWTFactory;
import de.telderel.geocore.ws.repository.UserRepository;

import javax.naming.AuthenticationException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

public class LoginProvider {
    public static Response createLoginResponse(ServletContext ctx, HttpServletRequest request, String loggedInUser, String workspacePermissionType ) {
        Response.ResponseBuilder rb;

        try{

            rb = Response.ok();

            HTTPAuthorizationFactory authFactory = (HTTPAuthorizationFactory) request.getAttribute("authFactory");
            // Only the first session cookie is read, and it must be named GSESSIONID for its value
            // to serve as the session token.
            Cookie c = authFactory.getSessionCookies()[0];

            if(c == null) {
                throw new AuthenticationException("No valid login credentials.");
            } else if( !c.getName().equals("GSESSIONID") ) {
                //no suitable session cookie was created for this request
                throw new IllegalStateException("No valid authentication details provided.");
            }

            String sessionToken = c.getValue();

            System.out.println("Created session for user " + loggedInUser + ".");

            // wrap the session token into a JWT returned in the response header
            if (ctx.getInitParameter("JWT_PRIVATE_SERVER_SECRET") == null) {
                throw new IllegalStateException("Define jwt server secret!");
            }
            JWTFactory jwtFactory = new JWTFactory(ctx.getInitParameter("JWT_PRIVATE_SERVER_SECRET"), ctx.getInitParameter("JWT_ISSUER"));
            jwtFactory.setAccessToken(sessionToken);
            String jwtToken = jwtFactory.createToken(0);
            rb.header("x-narimosessid", jwtToken);

            //prepare extended response with user information
            User user = UserRepository.getUser(loggedInUser).get();
            // A non-null workspacePermissionType replaces the user's type in the returned JSON.
            if(workspacePermissionType!=null){
                user.setType(workspacePermissionType);
            }
            rb.entity(JsonConverter.toJson(user));

        }catch(Exception e){
            e.printStackTrace();
            System.out.println("Login: Successful, but no session created as no session token has been provided.");
            // Replacing the builder drops the token header and the user entity already added, so
            // the client gets a 403 with neither.
            rb = Response.status(HttpServletResponse.SC_FORBIDDEN);
        }

        return rb.build();
    }

    public static Response createLogoutResponse(HttpServletRequest request, String serverApplication) {
        request.setAttribute("stateless", true);
        Response.ResponseBuilder rb = Response.ok();

        // An empty value with max age 0 and the secure flag tells the client to drop the cookie;
        // for serverApplication "geo" the path is "/geo/".
        NewCookie c = new NewCookie( "narimosessid", "", "/" + serverApplication + "/", null, null, 0, true);
        rb.cookie(c);

        return rb.build();
    }
}
