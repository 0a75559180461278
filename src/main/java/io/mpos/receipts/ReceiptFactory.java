/*
 * Declares how receipts are produced for a transaction: one merchant copy, one customer copy.
 */
package io.mpos.receipts;

import io.mpos.transactions.Transaction;
import io.mpos.transactions.receipts.Receipt;

public interface ReceiptFactory {

    Receipt createMerchantReceipt(Transaction transaction);

    Receipt createCustomerReceipt(Transaction transaction);

}
