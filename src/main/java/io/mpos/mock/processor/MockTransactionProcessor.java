/*
 * Mocks transaction lookups: each fetch runs on a background thread, waits the configured short
 * delay, then answers from the gateway behavior in the mock configuration singleton. Transactions
 * are built by a MockTransactionFactory over a fixed charge and given receipts from a
 * MockReceiptFormatter. The transaction mode chosen at construction picks both the status of a
 * successful transaction (ACCEPTED when OFFLINE, APPROVED otherwise) and the error type reported
 * when the lookup is set to fail.
 */
package io.mpos.mock.processor;

import bolts.Task;

import io.mpos.mock.MockConfiguration;
import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.mock.provider.MockReceiptFormatter;
import io.mpos.mock.provider.MockTransactionFactory;
import io.mpos.operations.TransactionFilterOperations;
import io.mpos.operations.listeners.FilterListener;
import io.mpos.operations.listeners.ReceiptListener;
import io.mpos.operations.listeners.TransactionIdListener;
import io.mpos.errors.ErrorType;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Serves canned transaction results and receipts, with outcomes driven by the gateway behavior
 * read at call time.
 */
public class MockTransactionProcessor extends TransactionFilterOperations {
    /**
     * Field initializers run after super(provider) returns, so the inherited provider is already
     * set when the factory is built.
     */
    private MockTransactionFactory transactionFactory = new MockTransactionFactory(provider.getPaymentDetailsFactory());
    private MockReceiptFormatter receiptGenerator = new MockReceiptFormatter();
    /**
     * Fixed per instance; decides success statuses and lookup error types in every fetch.
     */
    private TransactionMode transactionMode;

    public MockTransactionProcessor(Provider provider, TransactionMode transactionMode) {
        super(provider);
        this.transactionMode = transactionMode;
    }

    /**
     * Sleeps the configured short delay; an interrupt cuts the wait short but the fetch still goes
     * on to answer.
     */
    private void simulateDelay() {
        try {
            Thread.sleep(MockConfigurationProvider.getInstance().getDelayShort());
        } catch (InterruptedException e) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Both receipts are built from the same transaction, so its status must be set before this is
     * called.
     */
    private void attachReceipts(Locale locale, DefaultTransaction transaction) {
        transaction.setCustomerReceipt(receiptGenerator.buildCustomerReceipt(locale, transaction));
        transaction.setMerchantReceipt(receiptGenerator.buildMerchantReceipt(locale, transaction));
    }


    @Override
    public void fetchTransactions(final FilterParameters filterParameters, final boolean attachReceipts, final int offset, final int limit, final Locale locale, final FilterListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                simulateDelay();
                MockConfiguration mockConfiguration = MockConfigurationProvider.getInstance();
                // ERROR_DURING_LOOKUP short-circuits before any transaction is built; other
                // behaviors, DECLINE included, fall through to the success path here.
                if (mockConfiguration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP)) {
                    // For example, an OFFLINE processor reports TRANSACTION_REFERENCE_NOT_FOUND,
                    // while any other mode reports SERVER_ERROR.
                    ErrorType errorType = (transactionMode == TransactionMode.OFFLINE) ?
                            ErrorType.TRANSACTION_REFERENCE_NOT_FOUND : ErrorType.SERVER_ERROR;
                    listener.failure(filterParameters, attachReceipts, offset, limit, new DefaultMposError(errorType, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                    return null;
                }
                // The result always holds exactly one transaction; offset and limit are only
                // echoed back to the listener.
                List<Transaction> transactions = new ArrayList<Transaction>();
                TransactionParameters parameters = new TransactionParameters.Builder()
                        .charge(MockConfigurationProvider.AMOUNT_12_34, Currency.EUR)
                        .subject("mock subject")
                        .customIdentifier(filterParameters.getCustomIdentifier())
                        .build();
                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, null, transactionMode);
                TransactionStatus transactionStatus = (transactionMode == TransactionMode.OFFLINE) ?
                        TransactionStatus.ACCEPTED : TransactionStatus.APPROVED;
                transaction.setStatus(transactionStatus);
                // Receipts are attached only when the caller asks for them.
                if (attachReceipts) {
                    attachReceipts(locale, transaction);
                }
                transactions.add(transaction);
                listener.success(filterParameters, attachReceipts, offset, limit, transactions);
                return null;
            }
        });
    }

    @Override
    public void fetchReceipt(final String transactionIdentifier, String emailAddress, final Locale locale, final ReceiptListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                simulateDelay();
                // Echoes the identifier back as success; the email address and locale are not
                // used.
                listener.success(transactionIdentifier);
                return null;
            }
        });
    }

    @Override
    public void fetchTransactionDetails(final String transactionIdentifier, final Locale locale, final TransactionIdListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                simulateDelay();
                MockConfiguration mockConfiguration = MockConfigurationProvider.getInstance();
                // Same early failure as in fetchTransactions, with the same mode-based choice of
                // error type.
                if (mockConfiguration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP)) {
                    ErrorType errorType = (transactionMode == TransactionMode.OFFLINE) ?
                            ErrorType.TRANSACTION_REFERENCE_NOT_FOUND : ErrorType.SERVER_ERROR;
                    listener.failure(transactionIdentifier, new DefaultMposError(errorType, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                    return null;
                }
                TransactionParameters parameters = new TransactionParameters.Builder()
                        .charge(MockConfigurationProvider.AMOUNT_12_34, Currency.EUR)
                        .subject("mock subject")
                        .customIdentifier("mockcustomIdentifier")
                        .build();
                // Unlike fetchTransactions, the requested identifier is passed to the factory, and
                // the custom identifier is fixed.
                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, transactionIdentifier, transactionMode);
                TransactionStatus status;
                // ERROR_DURING_LOOKUP never reaches this switch because it returned above; any
                // behavior not named here takes the default success status.
                switch (mockConfiguration.getGatewayBehavior()) {
                    case DECLINE:
                        status = TransactionStatus.DECLINED;
                        transaction.setStatus(status);
                        break;
                    case ERROR_DURING_LOOKUP_TRANSACTION_ERROR:
                        // The transaction still reaches the listener through success, carrying
                        // ERROR status and a TRANSACTION_ERROR error.
                        status = TransactionStatus.ERROR;
                        transaction.setStatus(status);
                        transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ERROR,
                                "Mocked ProcessingBehaviour.ERROR_DURING_FINALIZE_OR_VOID"));
                        break;
                    default:
                        status = (transactionMode == TransactionMode.OFFLINE) ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED;
                        transaction.setStatus(status);
                        break;
                }
                // Receipts are always attached here, after the status is set, whatever that status
                // is.
                attachReceipts(locale, transaction);
                listener.success(transactionIdentifier, transaction, null);
                return null;
            }
        });
    }
}
