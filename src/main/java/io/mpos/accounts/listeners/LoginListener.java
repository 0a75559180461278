package io.mpos.accounts.listeners;

import io.mpos.errors.MposError;

/**
 * Receives the result of a login.
 */
public interface LoginListener {

    /**
     * @param username the user that logged in
     * @param refreshToken the token to get new access tokens with
     * @param accessToken the token for the requests of the user
     */
    void onLoginSuccessful(String username, String refreshToken, String accessToken);

    /**
     * Receives the username that was tried and the MposError of the failure.
     */
    void onLoginFailure(String username, MposError error);
}
