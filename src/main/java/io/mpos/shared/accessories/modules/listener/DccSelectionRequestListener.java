/*
 * Callback interface for a DCC choice that passes only the Transaction; the choice arrives as
 * originalSelected or convertedSelected, alongside aborted, timeout and failure.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface DccSelectionRequestListener {

    void originalSelected(Transaction transaction);
    void convertedSelected(Transaction transaction);
    void aborted(Transaction transaction);
    void timeout(Transaction transaction);
    void failure(Transaction transaction, MposError error);

}
