package io.mpos.accessories.components.input;

import io.mpos.errors.MposError;

import java.math.BigDecimal;

/**
 * Receives the result of asking for a tip.
 */
public interface AskForTipListener2 {

    /**
     * Called with the amount the customer entered on the accessory.
     */
    void success(BigDecimal amount);

    /**
     * Called when the tip entry was aborted on the accessory or by the app.
     */
    void aborted();

    void failure(MposError error);
}
