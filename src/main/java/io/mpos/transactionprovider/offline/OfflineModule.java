package io.mpos.transactionprovider.offline;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.DeleteStoredConfigurationsListener;
import io.mpos.transactionprovider.DeleteStoredTransactionsListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.LookupTransactionListener;
import io.mpos.transactionprovider.QueryTransactionsListener;
import io.mpos.transactionprovider.SubmitTransactionsBatchProcess;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * The offline module deals with all aspects of offline functionality, which has to be supported and explicitly enabled beforehand, by the provider.
 * For offline transactions, various methods allow operating on transactions to both handle transactions as created during offline operation as well as
 * maintaining reference and look-up facilities.
 */
public interface OfflineModule {

    /**
     * Starts an asynchronous and non-blocking {@link TransactionProcess} to start a {@link Transaction} purchase. The <code>null</code> value of any parameter is not supported
     * apart from {@code listener} especially since providing a it can be used to develop a callback instead of listening for state updates. Upon calling
     * this method the given {@code transactionParameters} parameters are used to create a {@link TransactionProcess} instance configured with the provided
     * {TransactionProcessListener listener}. The {@code accessoryParameters} denote a {Accessory} that should be used to process the transaction.
     * The {@code processParameters} object determines certain aspects of the transaction process.
     *
     * @param transactionParameters the parameters for creation of the new transaction
     * @param accessoryParameters the parameters of the accessory to use to process the transaction.
     * @param processParameters the parameters determining certain aspects of the transaction process
     * @param listener          a non-null {TransactionProcessListener listener} instance
     * @return the new transaction process instance
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener);

    /**
     * Starts an asynchronous and non-blocking process performing an amendment of a {@link Transaction}. The <code>null</code> value of any parameter is not
     * supported especially since providing a listener is required by the process to be able to resolve callbacks. Upon calling this method the
     * given {@code transactionParameters} parameters are used to create a {@link TransactionProcess} instance configured with the provided {@code listener}.
     * In case the amendment needs to be done by physical interaction with the card, use
     * {@link #startTransaction(TransactionParameters, AccessoryParameters, TransactionProcessParameters, TransactionProcessListener)} instead.
     *
     * @param transactionParameters the operational parameters for creation of the new transaction
     * @param listener              a non-null {@code listener} instance
     * @return the new transaction process instance
     */
    TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener listener);

    /**
     * Retrieves offline transactions related to the merchant configuration.
     * The value of any argument provided must not be <code>null</code>. The {@code listener} implements a call back
     * mechanism to inform about the process of retrieving transactions and - eventually upon completion - the list of transactions.
     *
     * @param offset           the initial offset (i.e. number of matching entities to skip) when taking the limit number of records into account
     * @param limit            the amount of transactions to return in one page
     * @param ascending        the direction items to be returned, either ascending (<code>true</code>) or descending (<code>false</code>)
     * @param filterParameters the desired parameters to filter results
     * @param listener         the listener implementing a call back for the quest
     */
    void queryTransactions(FilterParameters filterParameters, boolean ascending, int offset, int limit, QueryTransactionsListener listener);

    /**
     * Makes the SDK delete all stored offline transactions.
     *
     * @param listener       the listener providing a callback once the operation is complete
     */
    void deleteStoredTransactions(DeleteStoredTransactionsListener listener);

    /**
     * Makes the SDK delete all stored offline configurations.
     *
     * @param listener       the listener providing a callback once the operation is complete
     */
    void deleteStoredConfigurations(DeleteStoredConfigurationsListener listener);

    /**
     * Looks up an individual transaction in the offline store, e.g. to select it
     * for transaction amendment or refund.
     *
     * @param offlineIdentifier the identifier of the offline transaction
     * @param listener          the listener providing the found transaction
     */
    void lookupTransaction(String offlineIdentifier, LookupTransactionListener listener);

    /**
     * Submits the stored offline transactions.
     * @param listener the listener providing a callback once submitting the transactions completes
     * @return a reference to the currently submitting batch of transactions
     */
    SubmitTransactionsBatchProcess submitTransactionsBatch(SubmitTransactionsBatchProcessListener listener);
}
