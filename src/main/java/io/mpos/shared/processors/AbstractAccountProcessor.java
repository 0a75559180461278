package io.mpos.shared.processors;

import io.mpos.shared.processors.listener.AccountProcessorLoginListener;
import io.mpos.shared.processors.listener.AccountProcessorPasswordResetRequestListener;

/**
 * Merchant account calls of an application: login and password reset. Each call ends in exactly
 * one callback of its listener.
 */
public abstract class AbstractAccountProcessor {

    /**
     * On success the listener gets the merchant identifier and secret key; otherwise it gets an
     * MposError.
     */
    public abstract void login(String applicationIdentifier, String username, String password, AccountProcessorLoginListener listener);

    public abstract void requestPasswordReset(String applicationIdentifier, String usernameOrEmail, AccountProcessorPasswordResetRequestListener listener);
}
