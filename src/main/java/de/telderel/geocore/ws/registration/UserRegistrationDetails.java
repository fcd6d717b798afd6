/*
 * A plain getter/setter bean for a registration request body, read by
 * RegistrationProvider.registerUser; nothing is checked here. The tests show that the stored
 * username is copied from email, the password is stored hashed, and a missing password makes
 * registration fail as incomplete.
 */
package de.telderel.geocore.ws.registration;

/**
 * Request body for a registration.
 */
public class UserRegistrationDetails {

    private String organisation;
    private String password;
    private String email;
    private String firstName;
    private String lastName;
    /**
     * Stored as given in the users table's language column; the tests use codes such as "EN_GB".
     */
    private String language;
    private String clientApp;

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getClientApp() {
        return clientApp;
    }

    public void setClientApp(String clientApp) {
        this.clientApp = clientApp;
    }

}
