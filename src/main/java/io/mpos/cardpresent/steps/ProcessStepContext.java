/*
 * Gives a process step the transaction parameters, session identifier and accessory to work with,
 * and lets it report its progress state.
 */
package io.mpos.cardpresent.steps;

import io.mpos.accessories.Accessory;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.parameters.TransactionParameters;

public interface ProcessStepContext {
    TransactionParameters getTransactionParameters();

    String getSessionIdentifier();

    void setStateDetails(TransactionProcessDetailsStateDetails state);

    Accessory getAccessory();
}
