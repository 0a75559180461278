/*
 * Callback interface for a credit or debit prompt on an accessory; unlike the card-processing
 * variant, success passes the choice as a TransactionActionCreditDebitSelectionResponse.Type
 * value, with aborted and failure beside it.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;

public interface InteractionCreditDebitSelectionListener {

    void success(Accessory accessory, TransactionActionCreditDebitSelectionResponse.Type type);
    void failure(Accessory accessory, MposError error);
    void aborted(Accessory accessory);

}
