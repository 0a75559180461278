package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

/**
 * Receives the card data the customer entered.
 */
public interface AskForCardDataListener {

    /**
     * cardData is a CardData, such as DefaultCardData.
     */
    void success(CardData cardData);

    /**
     * Called when the input was aborted on the accessory or by the app.
     */
    void aborted();

    void failure(MposError error);
}
