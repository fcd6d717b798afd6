/*
 * Tests AuthenticationTools' session lifecycle against the shared test database: creating a
 * session from a name and password, reading and renewing it by id, and destroying it. The expire
 * helper moves expiry by editing session_store directly.
 */
package de.telderel.geocore.ws.auth.tools;

import static de.telderel.geocore.ws.TestService.newUser;
import static de.telderel.geocore.ws.TestService.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.telderel.commons.UserCredentials;
import de.telderel.geocore.ws.TestService;

import javax.naming.AuthenticationException;

import org.junit.BeforeClass;
import org.junit.Test;

public class AuthenticationToolsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        TestService.start();
    }

    static void expire(String sessionId, String interval) throws Exception
    {
        // The interval is pasted into the SQL text, so callers pass literals such as "1 minute" or
        // "-1 minute"; a negative one puts the expiry in the past.
        query("UPDATE session_store SET expires=timezone('utc', now()) + interval '" + interval + "' WHERE sessionid=?", sessionId);
    }

    @Test
    public void createSessionStoresASessionForAnEnabledUser() throws Exception
    {
        String user = newUser(true);
        String sessionId = AuthenticationTools.createSession(user.toUpperCase(), "secret");
        // Session ids are 32 ASCII letters or digits.
        assertTrue(sessionId.matches("[A-Za-z0-9]{32}"));
        // The session row stores the name as it was typed, upper case here, while the user lookup
        // ignores case.
        assertEquals(user.toUpperCase(), query("SELECT username FROM session_store WHERE sessionid=?", sessionId));
        assertNotNull(query("SELECT lastlogin FROM users WHERE username=?", user));
    }

    @Test
    public void createSessionRefusesWrongPasswordDisabledUserAndOtherName() throws Exception
    {
        // The third case replaces '@' with '_' so that the name matches no stored user.
        String[][] logins = {{newUser(true), "wrong"}, {newUser(false), "secret"}, {newUser(true).replace('@', '_'), "secret"}};
        for (String[] login : logins)
        {
            assertThrows(AuthenticationException.class, () -> AuthenticationTools.createSession(login[0], login[1]));
            // A refused login must leave no session row behind.
            assertEquals(0L, query("SELECT count(*) FROM session_store WHERE username=?", login[0]));
        }
    }

    @Test
    public void getAndRenewLoggedInUserPushesTheExpiry() throws Exception
    {
        String user = newUser(true);
        String sessionId = AuthenticationTools.createSession(user, "secret");
        // The expiry is set one minute ahead so the check below can show the renewal: afterwards
        // it must lie more than 19 minutes ahead.
        expire(sessionId, "1 minute");

        UserCredentials credentials = AuthenticationTools.getAndRenewLoggedInUser(sessionId);
        assertEquals(user, credentials.getUsername());
        // Credentials read back from a session come with an empty password, not the stored one.
        assertEquals("", credentials.getPassword());
        assertEquals(true, query("SELECT expires > timezone('utc', now()) + interval '19 minutes' FROM session_store WHERE sessionid=?", sessionId));
    }

    @Test
    public void getAndRenewLoggedInUserFindsNoMissingOrExpiredSession() throws Exception
    {
        String sessionId = AuthenticationTools.createSession(newUser(true), "secret");
        expire(sessionId, "-1 minute");
        assertNull(AuthenticationTools.getAndRenewLoggedInUser(sessionId));
        // A null id returns null rather than throwing.
        assertNull(AuthenticationTools.getAndRenewLoggedInUser(null));
    }

    @Test
    public void destroySessionExpiresOrRemovesTheSession() throws Exception
    {
        String user = newUser(true);
        String expired = AuthenticationTools.createSession(user, "secret");
        String removed = AuthenticationTools.createSession(user, "secret");

        assertTrue(AuthenticationTools.destroySession(expired, false));
        assertTrue(AuthenticationTools.destroySession(removed, true));
        // With false the row is kept but the session ends; with true the row is deleted. So
        // exactly one of the two rows remains.
        assertEquals(1L, query("SELECT count(*) FROM session_store WHERE sessionid IN (?, ?)", expired, removed));
        assertNull(AuthenticationTools.getAndRenewLoggedInUser(expired));
        assertNull(AuthenticationTools.getAndRenewLoggedInUser(removed));
    }
}
