package io.mpos.transactionprovider;

/**
 * Transaction process that only begins its work once start is called.
 */
public interface StartableTransactionProcess extends TransactionProcess {
    /**
     * Starts the transaction process.
     */
    void start();
}
