package io.mpos.accounts.listeners;

import io.mpos.errors.MposError;

/**
 * Receives the result of a request to reset a password.
 */
public interface PasswordResetRequestListener {

    /**
     * Receives back the name or email the reset was requested for.
     */
    void onPasswordResetRequestSuccessful(String usernameOrEmail);

    void onPasswordResetRequestFailure(String usernameOrEmail, MposError error);
}
