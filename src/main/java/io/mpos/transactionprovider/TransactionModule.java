package io.mpos.transactionprovider;

/**
 * Transaction lookup, query and receipt operations; each result arrives asynchronously through its
 * listener.
 */
public interface TransactionModule {
    /**
     * Looks up a specific transaction.
     *
     * @param transactionIdentifier identifier of the transaction
     * @param listener callback that will be fired once the transaction lookup has completed.
     */
    void lookupTransaction(String transactionIdentifier, LookupTransactionListener listener);

    /**
     * Queries for transactions for a given search term. For fetching details about a specific transaction
     * use {@link io.mpos.transactionprovider.TransactionModule#lookupTransaction(String, LookupTransactionListener)}.
     *
     * @param filterParameters Instance used to filter the results
     * @param listener callback that will be fired once the transaction lookup has completed.
     */
    void queryTransactions(FilterParameters filterParameters, QueryTransactionsListener listener);
    /**
     * Queries for transactions for a given search term. For fetching details about a specific transaction
     * use {@link io.mpos.transactionprovider.TransactionModule#lookupTransaction(String, LookupTransactionListener)}.
     *
     * @param filterParameters Instance used to filter the results
     * @param sortAscending Sort ascending
     * @param pageIndex Index of the page. The first page has index 0.
     * @param pageSize The number of elements to be returned.
     * @param listener callback that will be fired once the transaction lookup has completed.
     */
    void queryTransactions(FilterParameters filterParameters, boolean sortAscending, int pageIndex, int pageSize, QueryTransactionsListener listener);

    /**
     * Sends the receipt for the transactions with the provided identifier using the specified email address.
     *
     * @param transactionIdentifier Identifier of the transaction.
     * @param email email address of the receiver
     * @param listener callback that will be fired once the sending request has completed.
     */
    void sendCustomerReceiptForTransaction(String transactionIdentifier, String email, SendReceiptListener listener);

}
