package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

/**
 * Receives the number the customer entered.
 */
public interface AskForNumberListener {

    /**
     * The number arrives as text and is not parsed here.
     */
    void success(String number);

    /**
     * Called when the input was aborted on the accessory or by the app.
     */
    void aborted();

    void failure(MposError error);
}
