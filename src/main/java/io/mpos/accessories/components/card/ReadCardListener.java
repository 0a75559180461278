package io.mpos.accessories.components.card;

import io.mpos.errors.MposError;
import io.mpos.transactions.CardDetails;

/**
 * Receives the result of reading a card.
 */
public interface ReadCardListener {

    void success(CardDetails cardDetails);

    /**
     * Called when reading was aborted on the accessory or by the app.
     */
    void aborted();

    /**
     * Called when reading failed; error tells why.
     */
    void failure(MposError error);
}
