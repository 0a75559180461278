package io.mpos.transactionprovider.offline;

/**
 * Receives one callback per batch; per-transaction outcomes and any overall error come inside the
 * details object.
 */
public interface SubmitTransactionsBatchProcessListener {

    /**
     * Called on completion of the {@link SubmitTransactionsBatchProcess} in which state details about the whole batch of transactions are provided by the {@code details} object.
     *
     * @param details provides details about the completed process
     */
    void onCompleted(SubmitTransactionsBatchProcessDetails details);
}
