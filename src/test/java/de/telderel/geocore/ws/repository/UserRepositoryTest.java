/*
 * Tests the user repository against the database that TestService sets up, checking results
 * through repository calls and through direct SQL via query. The @BeforeClass hook must run
 * TestService.start before any test. Each test makes its own users with newUser, so tests share
 * the database but not rows. Together they check that lookups ignore case and skip disabled users,
 * that a reset secret works once, and that disabling clears the account.
 */
package de.telderel.geocore.ws.repository;

import static de.telderel.geocore.ws.TestService.newUser;
import static de.telderel.geocore.ws.TestService.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.telderel.commons.dto.User;
import de.telderel.geocore.ws.TestService;
import de.telderel.geocore.ws.auth.tools.AuthenticationTools;
import de.telderel.geocore.ws.registration.RegistrationLanguage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.naming.AuthenticationException;

import org.junit.BeforeClass;
import org.junit.Test;

public class UserRepositoryTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        TestService.start();
    }

    @Test
    public void lookupsFindEnabledUsersOnly() throws Exception
    {
        String enabled = newUser(true);
        String disabled = newUser(false);
        // Upper-casing the name checks that the lookup matches the stored name regardless of case.
        Integer id = UserRepository.getUserId(enabled.toUpperCase());
        assertEquals(query("SELECT id FROM users WHERE username=?", enabled), id);
        assertNull(UserRepository.getUserId(disabled));
        // A name changed by one character must match no user and give null rather than an error.
        assertNull(UserRepository.getUserId(enabled.replace('@', '_')));

        User user = UserRepository.getUser(enabled.toUpperCase()).get();
        assertEquals(enabled, user.getEmail());
        assertEquals("DE", user.getLanguage());
        assertFalse(UserRepository.getUser(disabled).isPresent());
        assertFalse(UserRepository.getUser(enabled.replace('@', '_')).isPresent());

        Integer disabledId = (Integer) query("SELECT id FROM users WHERE username=?", disabled);
        // Of the two ids passed, only the enabled user comes back, so the list has exactly one
        // entry.
        List<User> users = UserRepository.getUsersById(Arrays.asList(id, disabledId));
        assertEquals(1, users.size());
        assertEquals(enabled, users.get(0).getName());
        // Both null and an empty id list give an empty result rather than an exception.
        assertTrue(UserRepository.getUsersById(null).isEmpty());
        assertTrue(UserRepository.getUsersById(Collections.emptyList()).isEmpty());
    }

    @Test
    public void resetPasswordReplacesThePasswordOnce() throws Exception
    {
        String user = newUser(true);
        // The secret is tied to "client", which resetPassword returns on success.
        String secret = UserRepository.setPasswordResetSecret(UserRepository.getUserId(user), "client");
        assertEquals("client", UserRepository.resetPassword("renewed", secret, user.toUpperCase()));
        assertNotNull(AuthenticationTools.createSession(user, "renewed"));
        // After the reset, the earlier password "secret" must no longer open a session.
        assertThrows(AuthenticationException.class, () -> AuthenticationTools.createSession(user, "secret"));

        // The secret was used up by the first reset, so reusing it fails with IOException.
        assertThrows(IOException.class, () -> UserRepository.resetPassword("again", secret, user));
        // An id no user has, here -1, makes the repository throw InternalError.
        assertThrows(InternalError.class, () -> UserRepository.setPasswordResetSecret(-1, "client"));
    }

    @Test
    public void disableUserRemovesTheAccount() throws Exception
    {
        String user = newUser(true);
        int id = UserRepository.getUserId(user);
        UserRepository.disableUser(id);
        // One query checks all four effects at once and returns true only if the row is disabled,
        // renamed to "removed" plus digits, has no email and has a disabledat time.
        assertEquals(true, query("SELECT NOT enabled AND username ~ '^removed[0-9]+$' AND email IS NULL AND disabledat IS NOT NULL FROM users WHERE id=?", id));
        assertFalse(UserRepository.getUser(user).isPresent());
        assertThrows(AuthenticationException.class, () -> AuthenticationTools.createSession(user, "secret"));
    }

    @Test
    public void saveUserStoresTheLanguage() throws Exception
    {
        String user = newUser(true);
        UserRepository.saveUser(UserRepository.getUserId(user), RegistrationLanguage.FR);
        assertEquals("FR", UserRepository.getUser(user).get().getLanguage());
        assertEquals("EN_GB", RegistrationLanguage.getRegistrationLanguage("EN_GB"));
        // The lower-case hyphenated form is not matched as given and yields "EN_US".
        assertEquals("EN_US", RegistrationLanguage.getRegistrationLanguage("en-gb"));
    }

    @Test
    public void incrementAllowedWorkspaceCountAddsOneEachCall() throws Exception
    {
        User user = UserRepository.getUser(newUser(true)).get();
        UserRepository.incrementAllowedWorkspaceCount(user);
        UserRepository.incrementAllowedWorkspaceCount(user);
        // A new user ends at 2 after two calls, so the count starts at zero.
        assertEquals(2, query("SELECT allowedworkspacecount FROM users WHERE id=?", user.getId()));
    }
}
