/*
 * Static entry points that pass user registration and its confirmation straight to UserRepository.
 */
package de.telderel.geocore.ws.registration;

import de.telderel.geocore.ws.repository.UserRepository;

import java.io.IOException;

public class RegistrationProvider {
    public static String registerUser(UserRegistrationDetails registrationDetails) throws IOException {
        return UserRepository.createUser(registrationDetails);
    }

    /**
     * Errors from the repository propagate unchanged.
     */
    public static void confirmRegistration(String email, String secret) throws IOException {
        UserRepository.confirmUserRegistration(email, secret);
    }
}
