package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

/**
 * Listener for changes of accessory state, transaction state and display content.
 */
public interface ProviderComponentListener extends MposListener {

    /**
     * Event for changes of accessory state.
     *
     * @param accessory {@link io.mpos.accessories.Accessory}
     * @param state     {@link io.mpos.accessories.AccessoryState}
     */
    void onAccessoryStateChange(Accessory accessory, AccessoryState state);

    /**
     * Event for state changes of transactions.
     */
    void onTransactionStateChange(Transaction transaction, TransactionState transactionState, boolean cardInserted);

    /**
     * Event for display content changes, passing the text lines with their DisplayUpdateType and
     * DisplayUpdateSupport. Implementations get the array as passed and should not assume a fixed
     * number of lines.
     */
    void onDisplayUpdate(String[] displayLines, DisplayUpdateType displayUpdateType, DisplayUpdateSupport displayUpdateSupport);
}
