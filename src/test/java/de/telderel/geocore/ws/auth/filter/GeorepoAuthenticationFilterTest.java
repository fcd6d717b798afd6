/*
 * End-to-end tests of the authentication filter in the deployed test webapp, one for each way a
 * caller can identify itself: Basic header, Bearer JWT, session cookie and apikey query parameter.
 * Further tests cover OPTIONS preflight and the init parameters that turn each way on. The helpers
 * log in with Basic to get the JWT that the login resource returns in x-narimosessid, then read
 * its session id. One test drives ApiKeyAuthenticationFilter directly with mocks instead of HTTP.
 */
package de.telderel.geocore.ws.auth.filter;

import static de.telderel.geocore.ws.TestService.basic;
import static de.telderel.geocore.ws.TestService.newUser;
import static de.telderel.geocore.ws.TestService.query;
import static de.telderel.geocore.ws.TestService.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.telderel.commons.UserCredentials;
import de.telderel.geocore.ws.TestService;
import de.telderel.geocore.ws.auth.JWTFactory;

import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * Each authentication path of GeorepoAuthenticationFilter, as Jersey runs it in the deployed web.xml.
 */
public class GeorepoAuthenticationFilterTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        TestService.start();
    }

    static Response get(String path, String authorization)
    {
        return target(path).request().header(HttpHeaders.AUTHORIZATION, authorization).get();
    }

    static String login(String user)
    {
        // Returns the JWT from the x-narimosessid header, not the raw session id.
        return get("login", basic(user, "secret")).getHeaderString("x-narimosessid");
    }

    static String sessionId(String token)
    {
        // Here getAccessToken reads the claim without the server's secret, so a null secret and
        // issuer are enough.
        return new JWTFactory(null, null).getAccessToken(token);
    }

    @Test
    public void basicRunsAsTheUserInAnyLetterCase() throws Exception
    {
        String user = newUser(true);
        // The upper-case name checks that Basic login matches names ignoring case. The answer
        // names the stored lower-case user, while the session row keeps the name as it was typed.
        Response response = get("login", basic(user.toUpperCase(), "secret"));
        assertEquals(200, response.getStatus());
        assertTrue(response.readEntity(String.class).contains("\"name\":\"" + user + "\""));
        assertEquals(1L, query("SELECT count(*) FROM session_store WHERE username=?", user.toUpperCase()));
    }

    @Test
    public void basicRefusesWrongPasswordDisabledUserAndMissingHeader() throws Exception
    {
        Response wrongPassword = get("login", basic(newUser(true), "wrong"));
        assertEquals(403, wrongPassword.getStatus());
        assertEquals("Authentication failed. Access denied.", wrongPassword.readEntity(String.class));
        // A disabled user with the right password gets the same 403 as a wrong password.
        assertEquals(403, get("login", basic(newUser(false), "secret")).getStatus());

        Response noHeader = target("login").request().get();
        assertEquals(401, noHeader.getStatus());
        // A request with no Authorization header gets 401 with a Basic challenge rather than 403.
        assertTrue(noHeader.getHeaderString(HttpHeaders.WWW_AUTHENTICATE).startsWith("Basic"));
    }

    @Test
    public void optionsPreflightPassesWithoutCredentials()
    {
        // OPTIONS requests pass with 200 even though they carry no credentials.
        assertEquals(200, target("login").request().options().getStatus());
    }

    @Test
    public void bearerTokenPassesForTheSameSession() throws Exception
    {
        String user = newUser(true);
        String token = login(user);
        Response response = get("login", "Bearer " + token);
        assertEquals(200, response.getStatus());
        // Compares the session ids decoded from both tokens, not the tokens themselves, so the
        // test only requires that both tokens belong to the same session.
        assertEquals(sessionId(token), sessionId(response.getHeaderString("x-narimosessid")));
        assertTrue(response.readEntity(String.class).contains("\"name\":\"" + user + "\""));
    }

    @Test
    public void bearerRefusesForeignSignatureAndExpiredSession() throws Exception
    {
        String token = login(newUser(true));
        // This token carries the real session id but is signed with another secret.
        JWTFactory foreign = new JWTFactory("another secret", "geocore");
        foreign.setAccessToken(sessionId(token));
        assertEquals(403, get("login", "Bearer " + foreign.createToken(0)).getStatus());

        // Moving the session's expiry one minute into the past makes the correctly signed token
        // fail with 403.
        query("UPDATE session_store SET expires=timezone('utc', now()) - interval '1 minute' WHERE sessionid=?", sessionId(token));
        assertEquals(403, get("login", "Bearer " + token).getStatus());
    }

    @Test
    public void cookieOfALiveSessionPasses() throws Exception
    {
        String user = newUser(true);
        String sessionId = sessionId(login(user));
        // The cookie carries the raw session id, not the JWT.
        Response response = target("login").request().cookie("narimosessid", sessionId).get();
        assertEquals(200, response.getStatus());
        assertEquals(sessionId, sessionId(response.getHeaderString("x-narimosessid")));
        assertTrue(response.readEntity(String.class).contains("\"name\":\"" + user + "\""));
        // An unknown session id in the cookie is refused with 403, not 401.
        assertEquals(403, target("login").request().cookie("narimosessid", "unknown").get().getStatus());
    }

    @Test
    public void apiKeyOfAnEnabledUnexpiredKeyPasses() throws Exception
    {
        Object userId = query("SELECT id FROM users WHERE username=?", newUser(true));
        // Rows inserted without expires or enabled rely on the schema defaults, and the loop below
        // needs these keys to pass.
        query("INSERT INTO apikeys (apikey, userid) VALUES ('never-expires', ?)", userId);
        query("INSERT INTO apikeys (apikey, userid, expires) VALUES ('valid-tomorrow', ?, timezone('utc', now()) + interval '1 day')", userId);
        query("INSERT INTO apikeys (apikey, userid, expires) VALUES ('expired', ?, timezone('utc', now()) - interval '1 day')", userId);
        query("INSERT INTO apikeys (apikey, userid, enabled) VALUES ('disabled', ?, false)", userId);

        for (String key : new String[] {"never-expires", "valid-tomorrow"})
            assertEquals(key, 200, target("logout").queryParam("apikey", key).request().get().getStatus());
        for (String key : new String[] {"expired", "disabled", "unknown"})
            assertEquals(key, 403, target("logout").queryParam("apikey", key).request().get().getStatus());
    }

    @Test
    public void apiKeyIsCheckedByTheFiltersOwnAuthenticateApiKey() throws Exception
    {
        // Overriding authenticateApiKey shows that filter() calls this overridable method and does
        // not check the database itself.
        ApiKeyAuthenticationFilter filter = new ApiKeyAuthenticationFilter()
        {
            @Override
            public UserCredentials authenticateApiKey(ContainerRequestContext requestContext, String apiKey)
            {
                return new UserCredentials("owner of " + apiKey, "");
            }
        };
        filter.ctx = mock(ServletContext.class);
        // The step runs only when ALLOW_APIKEY_AUTH is exactly "true", so the mock has to return
        // that value.
        when(filter.ctx.getInitParameter("ALLOW_APIKEY_AUTH")).thenReturn("true");
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        UriInfo uriInfo = mock(UriInfo.class);
        when(request.getUriInfo()).thenReturn(uriInfo);
        when(uriInfo.getQueryParameters()).thenReturn(new MultivaluedHashMap<>(Collections.singletonMap("apikey", "own-key")));

        filter.filter(request);
        ArgumentCaptor<SecurityContext> context = ArgumentCaptor.forClass(SecurityContext.class);
        verify(request).setSecurityContext(context.capture());
        // The context given to the request names whoever authenticateApiKey returned, here "owner
        // of own-key".
        assertEquals("owner of own-key", context.getValue().getUserPrincipal().getName());
    }

    @Test
    public void aStepNotSetToExactlyTrueIsSkipped() throws Exception
    {
        String user = newUser(true);
        String token = login(user);
        query("INSERT INTO apikeys (apikey, userid) SELECT 'skipped', id FROM users WHERE username=?", user);
        // The init parameters are changed on the running webapp, and the results show that the
        // filter reads them on every request. The finally block sets all four back to "true" so
        // that other tests are not affected.
        Map<String, String> params = TestService.webapp().getInitParams();
        try
        {
            // "TRUE" does not count as switched on. With the apikey step off, the request has no
            // accepted credentials and gets 401.
            params.put("ALLOW_APIKEY_AUTH", "TRUE");
            assertEquals(401, target("logout").queryParam("apikey", "skipped").request().get().getStatus());
            params.put("ALLOW_BEARER_AUTH", "TRUE");
            assertEquals(401, get("logout", "Bearer " + token).getStatus());
            params.put("ALLOW_COOKIE_AUTH", "TRUE");
            assertEquals(401, target("logout").request().cookie("narimosessid", sessionId(token)).get().getStatus());
            params.put("ALLOW_BASIC_AUTH", "TRUE");
            // With all four steps off, even correct Basic credentials get 403 rather than 401.
            assertEquals(403, get("logout", basic(user, "secret")).getStatus());
        }
        finally
        {
            for (String step : new String[] {"APIKEY", "BEARER", "COOKIE", "BASIC"})
                params.put("ALLOW_" + step + "_AUTH", "true");
        }
    }
}
