/*
 * Carries an email address and a client application name for a password-forgotten request; both
 * fields stay null until their setters run.
 */
package de.telderel.geocore.ws.registration;

public class PasswordForgottenDetails {

    private String email;
    private String clientApp;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getClientApp() {
        return clientApp;
    }

    public void setClientApp(String clientApp) {
        this.clientApp = clientApp;
    }

}
