package io.mpos.accessories.components.printer;

import io.mpos.errors.MposError;
import io.mpos.transactions.receipts.Receipt;

/**
 * Callback used for printer events.
 */
public interface ReceiptPrintingListener {

    /**
     * Called when a given receipt has successfully been printed.
     *
     * @param receipt The printed receipt
     */
    void success(Receipt receipt);

    /**
     * Called when a given receipt could not successfully been printed.
     *
     * @param receipt The receipt
     * @param error   The error that occurred
     */
    void failure(Receipt receipt, MposError error);
}
