/*
 * Carries the client application name for an account deletion request as a plain mutable bean.
 */
package de.telderel.geocore.ws.registration;

public class AccountDeletionDetails {

    private String clientApp;

    public String getClientApp() {
        return clientApp;
    }

    public void setClientApp(String clientApp) {
        this.clientApp = clientApp;
    }

}
