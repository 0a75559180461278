package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

/**
 * Receives the key the customer confirmed with.
 */
public interface AskForConfirmationListener {

    /**
     * confirmationKey is one of the ConfirmationKey values.
     */
    void success(ConfirmationKey confirmationKey);

    /**
     * Called when the input was aborted on the accessory or by the app.
     */
    void aborted();

    void failure(MposError error);
}
