/*
 * Tests RegistrationProvider directly against the test database. Registering stores a disabled
 * user and returns a secret, and confirming with that secret enables the user, but only once. Each
 * test uses its own fixed email because all tests in a run share the one database.
 */
package de.telderel.geocore.ws.registration;

import static de.telderel.geocore.ws.TestService.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.telderel.geocore.ws.TestService;
import de.telderel.geocore.ws.auth.tools.AuthenticationTools;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class RegistrationProviderTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        TestService.start();
    }

    static UserRegistrationDetails details(String email, String password)
    {
        UserRegistrationDetails details = new UserRegistrationDetails();
        details.setEmail(email);
        details.setPassword(password);
        // Only email, password and language are set; the other fields stay null and registration
        // still succeeds.
        details.setLanguage("EN_GB");
        return details;
    }

    @Test
    public void registerUserStoresADisabledUser() throws Exception
    {
        String secret = RegistrationProvider.registerUser(details("new@example.org", "password"));
        // The returned secret is 128 ASCII letters or digits, and the query below finds it in
        // regsecret.
        assertTrue(secret.matches("[A-Za-z0-9]{128}"));
        // One boolean query checks all the stored fields at once: the user is disabled, username
        // copies email, and the password is hashed with the database's sha256g function.
        assertEquals(true, query("SELECT NOT enabled AND username=email AND password=sha256g('password') AND language='EN_GB' AND regsecret=? "
                + "FROM users WHERE email='new@example.org'", secret));
    }

    @Test
    public void registerUserRefusesATakenEmailAndIncompleteDetails() throws Exception
    {
        RegistrationProvider.registerUser(details("taken@example.org", "password"));
        // Registering the same email a second time fails with an IOException that names the
        // address.
        assertEquals("Username or email is already registered: taken@example.org.", assertThrows(IOException.class,
                () -> RegistrationProvider.registerUser(details("taken@example.org", "password"))).getMessage());
        // A null password is reported as incomplete details.
        assertEquals("Registration details not complete.", assertThrows(IOException.class,
                () -> RegistrationProvider.registerUser(details("incomplete@example.org", null))).getMessage());
    }

    @Test
    public void confirmRegistrationEnablesTheUser() throws Exception
    {
        String secret = RegistrationProvider.registerUser(details("confirm@example.org", "password"));
        // Confirmation matches the email ignoring case.
        RegistrationProvider.confirmRegistration("CONFIRM@example.org", secret);
        assertEquals(true, query("SELECT enabled AND regsecret IS NULL AND confirmedat IS NOT NULL FROM users WHERE email='confirm@example.org'"));

        // After confirmation the same password opens a session.
        assertNotNull(AuthenticationTools.createSession("confirm@example.org", "password"));
    }

    @Test
    public void confirmRegistrationRefusesAWrongSecretAndASecondConfirmation() throws Exception
    {
        String secret = RegistrationProvider.registerUser(details("twice@example.org", "password"));
        assertThrows(IOException.class, () -> RegistrationProvider.confirmRegistration("twice@example.org", "wrong"));
        // A wrong secret leaves confirmedat unset.
        assertNull(query("SELECT confirmedat FROM users WHERE email='twice@example.org'"));
        RegistrationProvider.confirmRegistration("twice@example.org", secret);
        // Once a user is confirmed, the same secret fails a second time.
        assertThrows(IOException.class, () -> RegistrationProvider.confirmRegistration("twice@example.org", secret));
    }
}
