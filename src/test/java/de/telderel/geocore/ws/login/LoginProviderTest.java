/*
 * Tests LoginProvider's login and logout answers, mostly through the deployed example resource.
 * They check the JSON user body, the JWT in x-narimosessid verified with the webapp's own JWT init
 * parameters, the refusals and the cleared session cookie. One test calls createLoginResponse
 * directly with a mocked request to check the type argument.
 */
package de.telderel.geocore.ws.login;

import static de.telderel.geocore.ws.TestService.basic;
import static de.telderel.geocore.ws.TestService.newUser;
import static de.telderel.geocore.ws.TestService.query;
import static de.telderel.geocore.ws.TestService.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import de.telderel.commons.ws.http.auth.HTTPAuthorizationFactory;
import de.telderel.geocore.ws.TestService;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginProviderTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        TestService.start();
    }

    static Response login(String authorization)
    {
        return target("login").request().header(HttpHeaders.AUTHORIZATION, authorization).get();
    }

    @Test
    public void loginAnswersTheUserAndATokenOfItsSession() throws Exception
    {
        String user = newUser(true);
        Response response = login(basic(user, "secret"));
        assertEquals(200, response.getStatus());
        Object id = query("SELECT id FROM users WHERE username=?", user);
        // The exact JSON order is id, email, name, language, type. Name and email are both the
        // username because newUser stores it in both columns.
        assertEquals("{\"id\":" + id + ",\"email\":\"" + user + "\",\"name\":\"" + user + "\",\"language\":\"DE\",\"type\":null}",
                response.readEntity(String.class));

        ServletContext ctx = TestService.webapp().getServletContext();
        // Checks signature and issuer against the server's own JWT_PRIVATE_SERVER_SECRET and
        // JWT_ISSUER init parameters, so a token signed any other way fails here.
        DecodedJWT token = JWT.require(Algorithm.HMAC256(ctx.getInitParameter("JWT_PRIVATE_SERVER_SECRET")))
                .withIssuer(ctx.getInitParameter("JWT_ISSUER")).build()
                .verify(response.getHeaderString("x-narimosessid"));
        assertNull(token.getExpiresAt());
        // The atn claim holds the session id, which must lead to this user's session_store row.
        String sessionId = token.getClaim("atn").asString();
        assertEquals(user, query("SELECT username FROM session_store WHERE sessionid=?", sessionId));
    }

    @Test
    public void loginIsRefusedWithoutSessionOrServerSecret() throws Exception
    {
        String user = newUser(true);
        query("INSERT INTO apikeys (apikey, userid) SELECT 'login-key', id FROM users WHERE username=?", user);
        // An apikey authenticates the request but opens no session, so login has no session to
        // answer with and returns 403.
        assertEquals(403, target("login").queryParam("apikey", "login-key").request().get().getStatus());

        // Removing the secret from the live init parameters makes login fail; the finally block
        // puts it back for the other tests.
        String secret = TestService.webapp().getInitParams().remove("JWT_PRIVATE_SERVER_SECRET");
        try
        {
            assertEquals(403, login(basic(user, "secret")).getStatus());
        }
        finally
        {
            TestService.webapp().getInitParams().put("JWT_PRIVATE_SERVER_SECRET", secret);
        }
    }

    @Test
    public void workspacePermissionTypeReplacesTheType() throws Exception
    {
        HTTPAuthorizationFactory authFactory = new HTTPAuthorizationFactory();
        authFactory.setSessionCookies(new Cookie("GSESSIONID", "session"));
        HttpServletRequest request = mock(HttpServletRequest.class);
        // createLoginResponse finds the session under the request attribute "authFactory", the
        // same name SessionTokenAuth uses for the request property.
        when(request.getAttribute("authFactory")).thenReturn(authFactory);

        Response response = LoginProvider.createLoginResponse(TestService.webapp().getServletContext(), request, newUser(true), "owner");
        assertEquals(200, response.getStatus());
        // A non-null type argument takes the place of the user's type in the JSON.
        assertTrue(((String) response.getEntity()).endsWith("\"type\":\"owner\"}"));
    }

    @Test
    public void logoutClearsTheSessionCookie() throws Exception
    {
        Response response = target("logout").request().header(HttpHeaders.AUTHORIZATION, basic(newUser(true), "secret")).get();
        assertEquals(200, response.getStatus());
        NewCookie cookie = response.getCookies().get("narimosessid");
        // An empty value with max-age 0 tells the browser to delete the cookie; its path is the
        // webapp's context path with a trailing slash.
        assertEquals("", cookie.getValue());
        assertEquals(0, cookie.getMaxAge());
        assertEquals("/geocore/", cookie.getPath());
    }
}
