/*
 * Simulates a payment backend for the SDK's transaction operations. Almost every operation waits a
 * configured delay on a Bolts background thread, then reports success or failure to its listener
 * according to behaviors read from MockConfigurationProvider. Transactions are built by
 * MockTransactionFactory, given a status through setTransactionStatus, then given receipts through
 * applyReceipts, so the receipt formatter sees the finished state. Registering picks a scenario
 * from the amount, and several operations write whitelist and processing options into the shared
 * processor configuration. DCC lookup and supported-scheme tagging read the configuration captured
 * at construction, while the operations fetch it again on each call.
 */
package io.mpos.mock.processor;

import bolts.Task;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.mock.provider.MockMerchantProvider;
import io.mpos.mock.provider.MockProcessingOptionsFactory;
import io.mpos.mock.provider.MockReceiptFormatter;
import io.mpos.mock.provider.MockTransactionFactory;
import io.mpos.mock.provider.MockWhitelistMapper;
import io.mpos.refund.transaction.IdentifierFactory;
import io.mpos.operations.TransactionOperations;
import io.mpos.operations.listeners.ConfigurationListener;
import io.mpos.operations.listeners.ConfirmationListener;
import io.mpos.operations.listeners.CreateTransactionListener;
import io.mpos.operations.listeners.DccListener;
import io.mpos.operations.listeners.OfflineSubmitListener;
import io.mpos.operations.listeners.PaymentListener;
import io.mpos.operations.listeners.RefundListener;
import io.mpos.operations.listeners.ReverseListener;
import io.mpos.operations.listeners.TransactionCallback;
import io.mpos.operations.listeners.TransactionIdListener;
import io.mpos.operations.listeners.PrepareTransactionListener;
import io.mpos.process.TransactionDataHelper;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsWalletWrapper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.DefaultProcessingDetails;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.transactions.DefaultTransactionVerificationResults;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatusDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionVerificationResult;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Extends TransactionOperations; the inherited provider field supplies the payment details factory
 * and the localization toolbox used here.
 */
public class MockPaymentProcessor extends TransactionOperations {
    /**
     * Online or offline mode. Offline turns approvals into ACCEPTED in confirm, authorize and
     * void, and makes pay and void reject any call that carries an amount.
     */
    private TransactionMode mode;
    private MockTransactionFactory transactionFactory;
    private MockReceiptFormatter receiptFormatter;
    private MockWhitelistMapper whitelistMapper;
    private MockProcessingOptionsFactory processingOptionsFactory;

    /**
     * Fetched once in the constructor. DCC lookup, supported-scheme tagging and every
     * processing-options build read this field, whereas each operation's behavior checks use its
     * own getInstance() result.
     */
    private MockConfiguration mockConfiguration;
    /**
     * Shared with whoever passed it to the constructor. createTransaction, payTransaction and
     * voidTransaction overwrite its whitelist, and those three plus fetchTransactionById overwrite
     * its processing options, so the last call to finish decides what it holds.
     */
    private AbstractConfiguration processorConfiguration;

    /**
     * The cast throws ClassCastException unless the configuration is an AbstractConfiguration,
     * which the operations need because they write whitelist and processing options into it.
     */
    public MockPaymentProcessor(Provider provider, TransactionMode mode, Configuration configuration) {
        super(provider);

        this.mode = mode;
        // Transactions from the operations draw payment details from the provider's factory; only
        // createDccTransaction uses a separate default factory.
        this.transactionFactory = new MockTransactionFactory(this.provider.getPaymentDetailsFactory());
        this.receiptFormatter = new MockReceiptFormatter();
        this.whitelistMapper = new MockWhitelistMapper(provider);
        this.processingOptionsFactory = new MockProcessingOptionsFactory();

        this.mockConfiguration = MockConfigurationProvider.getInstance();
        this.processorConfiguration = (AbstractConfiguration) configuration;
    }

    /**
     * Builds a separate charge carrying only the amount, currency and mode of the given
     * transaction, with no identifiers. The DCC lookup fills this copy's DCC details, so the
     * caller's transaction is never modified.
     */
    private DefaultTransaction createDccTransaction(Transaction transaction) {
        MockTransactionFactory factory = new MockTransactionFactory(new DefaultPaymentDetailsFactory());
        TransactionParameters params = new TransactionParameters.Builder()
                .charge(transaction.getAmount(), transaction.getCurrency())
                .build();
        return factory.createTransaction(params, null, null, transaction.getMode());
    }

    /**
     * Uses a default DecimalFormat, so grouping and the decimal separator follow the JVM default
     * locale and at most three fraction digits are kept; 1.41 prints as "1.41" in a locale that
     * uses a dot.
     */
    public static String formatDecimal(BigDecimal value) {
        DecimalFormat formatter = new DecimalFormat();
        return formatter.format(value);
    }

    /**
     * Used by buildConversionHint for both sides of the rate text.
     */
    public static String formatAmount(BigDecimal value, Currency currency) {
        CurrencyWrapper wrapper = new CurrencyWrapper(currency);
        return wrapper.formatAmount(value);
    }

    /**
     * Builds the one-unit rate text for DCC. With amount 10.00 and converted 2.13, rate = 2.13 /
     * 10.00 = 0.2130 at scale 4 with HALF_UP, and amountRate = 10.00 / 10.00 = 1.0000. The text
     * then reads one unit of the transaction currency, the rate in the converted currency, and the
     * markup followed by a percent sign. A zero transaction amount makes either divide throw
     * ArithmeticException.
     */
    private String buildConversionHint(BigDecimal transactionAmount,
                                       BigDecimal convertedTransactionAmount, Currency transactionCurrency,
                                       Currency convertedTransactionCurrency, BigDecimal markup) {
        BigDecimal rate = convertedTransactionAmount.divide(transactionAmount, 4,
                RoundingMode.HALF_UP);
        // Dividing the amount by itself yields 1.0000 for any non-zero amount, which forms the
        // left side of the rate text.
        BigDecimal amountRate = transactionAmount.divide(transactionAmount,
                4, RoundingMode.HALF_UP);
        // The doubled percent sign in the pattern prints one literal percent sign after the
        // margin.
        String result = String
                .format("%s %s = %s %s, Int'l Margin %s%%",
                        formatAmount(amountRate,
                                transactionCurrency), transactionCurrency,
                        formatAmount(rate,
                                convertedTransactionCurrency),
                        convertedTransactionCurrency, formatDecimal(markup));
        return result;
    }

    /**
     * When DCC_SUPPORTED is set, fills the DCC details from the configured lookup behavior and
     * marks VISA and MASTERCARD as supported. Otherwise it only sets the lookup status to
     * NOT_SUCCESSFUL and leaves amounts, schemes and status details unset.
     */
    private void applyDccLookup(DefaultDccDetails defaultDccDetails, MockConfiguration currentMockConfiguration, Transaction transaction) {
        if (isDccSupported(currentMockConfiguration)) {
            switch(currentMockConfiguration.getDccLookupBehavior()) {
                case SUCCESSFUL:
                    // SUCCESSFUL uses fixed figures whatever the transaction amount: converted
                    // amount 2.13 USD, rate 2.13, markup 1.41. Status details stay NOT_APPLIED
                    // while the lookup status is SUCCESSFUL.
                    defaultDccDetails.setConvertedAmount(new BigDecimal("2.13"));
                    defaultDccDetails.setConvertedCurrency(Currency.USD);
                    defaultDccDetails.setMarkup(new BigDecimal("1.41"));
                    defaultDccDetails.setRate(new BigDecimal("2.13"));
                    // The hint derives its rate from the converted amount. For a 5.00 transaction
                    // it shows 2.13 / 5.00 = 0.4260, while setRate holds 2.13; the two agree only
                    // for an amount of 1.
                    defaultDccDetails.setConversionHint(buildConversionHint(transaction.getAmount(), defaultDccDetails.getConvertedAmount(), transaction.getCurrency(), defaultDccDetails.getConvertedCurrency(), defaultDccDetails.getMarkup()));
                    defaultDccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED);
                    defaultDccDetails.setDccLookupStatus(DccLookupStatus.SUCCESSFUL);
                    break;
                case SAME_CURRENCY:
                    defaultDccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_SAME_CURRENCY);
                    defaultDccDetails.setDccLookupStatus(DccLookupStatus.SAME_CURRENCY);
                    break;
                case NOT_SUCCESSFUL:
                    defaultDccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED);
                    defaultDccDetails.setDccLookupStatus(DccLookupStatus.NOT_SUCCESSFUL);
                    break;
            }
            // A behavior with no case above, such as ERROR, leaves the lookup status and status
            // details untouched but still receives this scheme set.
            defaultDccDetails.setSupportedSchemes(EnumSet.of(PaymentDetailsScheme.VISA, PaymentDetailsScheme.MASTERCARD));
        }
        else {
            defaultDccDetails.setDccLookupStatus(DccLookupStatus.NOT_SUCCESSFUL);
        }
    }

    /**
     * Writes the requested status together with a matching status-details code, and collapses
     * UNKNOWN into INITIALIZED. A status without a case leaves the transaction unchanged. The
     * transaction must already have status details, because only the code on that existing object
     * is replaced.
     */
    private void setTransactionStatus(DefaultTransaction transactionToSet, TransactionStatus status) {
        switch (status) {
            case UNKNOWN:
            case INITIALIZED:
                transactionToSet.setStatus(TransactionStatus.INITIALIZED);
                transactionToSet.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                break;
            case PENDING:
                transactionToSet.setStatus(TransactionStatus.PENDING);
                transactionToSet.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);

                break;
            case APPROVED:
                transactionToSet.setStatus(TransactionStatus.APPROVED);
                transactionToSet.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                break;
            case ACCEPTED:
                transactionToSet.setStatus(TransactionStatus.ACCEPTED);
                transactionToSet.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                break;
            case DECLINED:
                transactionToSet.setStatus(TransactionStatus.DECLINED);
                transactionToSet.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                break;
            case ERROR:
                transactionToSet.setStatus(TransactionStatus.ERROR);
                transactionToSet.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                break;
            case INCONCLUSIVE:
                transactionToSet.setStatus(TransactionStatus.INCONCLUSIVE);
                // INCONCLUSIVE is recorded with the server-timeout code.
                transactionToSet.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                break;
            case ABORTED:
                transactionToSet.setStatus(TransactionStatus.ABORTED);
                transactionToSet.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                break;
        }
    }

    /**
     * Both receipts are built from the transaction as it stands, so callers run this only after
     * status and other details are set.
     */
    private void applyReceipts(Locale locale, DefaultTransaction transactionToProcess) {
        transactionToProcess.setCustomerReceipt(receiptFormatter.buildCustomerReceipt(locale, transactionToProcess));
        transactionToProcess.setMerchantReceipt(receiptFormatter.buildMerchantReceipt(locale, transactionToProcess));
    }

    /**
     * True only when the given configuration's gateway options contain DCC_SUPPORTED.
     */
    private boolean isDccSupported(MockConfiguration currentMockConfiguration) {
        return currentMockConfiguration.getGatewayOptions().contains(MockConfiguration.GatewayOptions.DCC_SUPPORTED);
    }

    /**
     * Marks VISA and MASTERCARD as DCC-capable according to the constructor-time configuration.
     * With DCC supported, the transaction must carry DefaultDccDetails, since a null there fails
     * on the setter; without DCC support, the details are cast but never used.
     */
    private void applySupportedSchemes(Transaction transaction) {
        DefaultDccDetails defaultDccDetails = (DefaultDccDetails) transaction.getDccDetails();
        if (isDccSupported(mockConfiguration)) {
            defaultDccDetails.setSupportedSchemes(EnumSet.of(PaymentDetailsScheme.VISA, PaymentDetailsScheme.MASTERCARD));
        }
    }

    /**
     * Reports success after the short delay; no configured behavior makes it fail.
     */
    @Override
    public void initialize(final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {
        // Task.callInBackground runs the body on the Bolts background executor and returns at
        // once, so the listener is called on that background thread. The returned Task is not
        // kept, so the listener call is the only result.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();

                try {
                    // An interrupt only cuts the delay short: the stack trace is printed and the
                    // result is still delivered. Every operation except prepareTransaction and
                    // reverseTransaction handles interruption this way.
                    Thread.sleep(currentMockConfiguration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                listener.onOperationSuccess(MockPaymentProcessor.this, null);
                return null;
            }
        });
    }

    @Override
    public void fetchDcc(final Transaction transaction, final DccListener dccListener) {
        final DefaultTransaction defaultTransaction = createDccTransaction(transaction);

        applyDccLookup((DefaultDccDetails) defaultTransaction.getDccDetails(), mockConfiguration, defaultTransaction);

        // ERROR has no case in applyDccLookup. With DCC supported, the copy handed to failure
        // therefore carries the schemes but no lookup status; without DCC support, it carries
        // NOT_SUCCESSFUL.
        if (mockConfiguration.getDccLookupBehavior() == MockConfiguration.DccLookupBehavior.ERROR) {
            dccListener.failure(defaultTransaction, new DefaultMposError(ErrorType.SERVER_ERROR));
        }
        else
        {
            dccListener.success(defaultTransaction, defaultTransaction.getDccDetails());
        }
    }

    @Override
    public void startTransaction(Transaction transaction, TransactionCallback callback) {
        confirmTransaction(
                transaction,
                provider.getLocalizationToolbox().getLocale(),
                callback
        );
    }

    @Override
    public void startTransactionWithAccount(final Transaction transaction, final AccountParameters accountParameters, Locale locale, final TransactionCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                final DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                MockConfigurationProvider currentMockConfiguration = (MockConfigurationProvider) MockConfigurationProvider.getInstance();

                try {
                    Thread.sleep(currentMockConfiguration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Unlike in confirmTransaction, the forced error and timeout paths set the status
                // here directly rather than through setTransactionStatus. The status-details code
                // therefore keeps whatever value it had.
                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                    defaultTransaction.setStatus(TransactionStatus.ERROR);
                    callback.failure(defaultTransaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                    return null;
                }

                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    defaultTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                    callback.failure(defaultTransaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked ProcessingBehaviour.INCONCLUSIVE_DURING_EXECUTE"));
                    return null;
                }

                // accountParameters must be non-null, because its type is read before any branch.
                switch (accountParameters.getType()) {
                    case WALLET:
                        DefaultPaymentDetails defaultPaymentDetails = new DefaultPaymentDetails();
                        defaultPaymentDetails.setScheme(accountParameters.getScheme());
                        defaultPaymentDetails.setSource(accountParameters.getSource());

                        // The wrapper is built around the details object attached below, and the
                        // shopper account identifier is set through it.
                        PaymentDetailsWalletWrapper walletWrapper = new PaymentDetailsWalletWrapper(defaultPaymentDetails);
                        walletWrapper.setAccountNumber(accountParameters.getShopperAccountIdentifier());
                        if (currentMockConfiguration.getWalletApprovalBehavior() == MockConfiguration.WalletApprovalBehavior.ONLINE) {
                            defaultPaymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE);
                        }
                        else {
                            defaultPaymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                        }

                        defaultTransaction.setPaymentDetails(defaultPaymentDetails);
                        // Captured is set for every wallet outcome, including PENDING and
                        // DECLINED, because it is set before the status is decided.
                        defaultTransaction.setCaptured(true);

                        DefaultTransactionStatusDetails statusDetails;

                        // ONLINE wallet approval leaves the payment PENDING with customer-device
                        // verification. Otherwise DECLINE gives DECLINED, and any other gateway
                        // behavior gives APPROVED with the APPROVED code and empty messages, both
                        // with no customer verification.
                        if (currentMockConfiguration.getWalletApprovalBehavior() == MockConfiguration.WalletApprovalBehavior.ONLINE) {
                            defaultTransaction.setStatus(TransactionStatus.PENDING);
                            statusDetails = new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.PENDING_WAITING_FOR_PROCESSOR, "waiting for approval", "waiting for approval");
                        } else {
                            if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                                defaultTransaction.setStatus(TransactionStatus.DECLINED);
                                statusDetails = new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.DECLINED_PROCESSOR, "Mocked GatewayBehavior.DECLINE", "Mocked GatewayBehavior.DECLINE");
                            } else {
                                defaultTransaction.setStatus(TransactionStatus.APPROVED);
                                statusDetails = new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.APPROVED, "", "");
                            }
                        }

                        defaultTransaction.setStatusDetails(statusDetails);

                        break;
                }

                callback.success(defaultTransaction);

                return null;
            }
        });
    }

    @Override
    public void confirmTransaction(final Transaction transaction, final Locale locale, final TransactionCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();
                try {
                    Thread.sleep(currentMockConfiguration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // These forced failures leave the transaction's status as it was; only the
                // callback learns of the error.
                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                    callback.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked GatewayBehavior.ERROR_DURING_EXECUTE"));
                    return null;
                }

                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    callback.failure(transaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE"));
                    return null;
                }

                // This response code is used for approvals and pending results, and
                // REQUIRE_IDENTIFICATION swaps it for the alternative code. A decline always uses
                // its own fixed code whatever that option says.
                String arpc = "00";
                if (currentMockConfiguration.getGatewayOptions().contains(MockConfiguration.GatewayOptions.REQUIRE_IDENTIFICATION)) {
                    arpc = "08";
                }

                // APPROVE_EARLY finishes at once only for non-ICC sources, refunds, or when
                // QUICK_CHIP is configured. Example: APPROVE_EARLY with an ICC charge and no
                // QUICK_CHIP skips this branch and the DECLINE branch too, so it ends PENDING like
                // any other behavior.
                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE_EARLY &&
                        (transaction.getPaymentDetails().getSource() != PaymentDetailsSource.ICC ||
                                transaction.getType().isRefund() ||
                                currentMockConfiguration.getProcessingWorkflowBehaviors().contains(MockConfiguration.ProcessingWorkflowBehavior.QUICK_CHIP))) {
                    // Offline mode yields ACCEPTED, waiting for submission, instead of APPROVED.
                    TransactionStatus targetTransactionStatus = mode == TransactionMode.OFFLINE ?
                            TransactionStatus.ACCEPTED :
                            TransactionStatus.APPROVED;

                    setTransactionStatus(defaultTransaction, targetTransactionStatus);

                    PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                    wrapper.setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(arpc))});
                }
                else if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    setTransactionStatus(defaultTransaction, TransactionStatus.DECLINED);

                    PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                    wrapper.setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii("05"))});
                }
                else {
                    // Every other behavior leaves the transaction PENDING, awaiting finalization.
                    // authorizeTransaction is the operation that sets APPROVED or ACCEPTED on
                    // whatever transaction it receives.
                    setTransactionStatus(defaultTransaction, TransactionStatus.PENDING);

                    PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                    wrapper.setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(arpc))});
                }

                // Transactions whose type reports isRefund() skip DCC scheme tagging.
                if (!transaction.getType().isRefund()) {
                    applySupportedSchemes(transaction);
                }

                // Manual-source transactions get CVV, address and postal-code results from the
                // configured behavior. This test compares the type against REFUND alone, while the
                // scheme check above uses isRefund().
                if (TransactionDataHelper.isManualSource(transaction) && transaction.getType() != TransactionType.REFUND) {
                    TransactionVerificationResult cvvResult = TransactionVerificationResult.UNKNOWN;
                    TransactionVerificationResult addressResult = TransactionVerificationResult.UNKNOWN;
                    TransactionVerificationResult postalCodeResult = TransactionVerificationResult.UNKNOWN;

                    // Each behavior sets a fixed triple of results; a behavior with no case keeps
                    // all three UNKNOWN.
                    switch (currentMockConfiguration.getVerificationResultsBehavior()) {
                        case ALL_MATCH:
                            cvvResult = TransactionVerificationResult.PASSED;
                            addressResult = TransactionVerificationResult.PASSED;
                            postalCodeResult = TransactionVerificationResult.PASSED;
                            break;
                        case CVV_MATCH_ONLY:
                            cvvResult = TransactionVerificationResult.NOT_CHECKED;
                            addressResult = TransactionVerificationResult.NOT_CHECKED;
                            postalCodeResult = TransactionVerificationResult.PASSED;
                            break;
                        case ADDRESS_MATCH_ONLY:
                            cvvResult = TransactionVerificationResult.PASSED;
                            addressResult = TransactionVerificationResult.PASSED;
                            postalCodeResult = TransactionVerificationResult.NOT_CHECKED;
                            break;
                        case NO_DATA_MATCHES:
                            cvvResult = TransactionVerificationResult.NOT_PASSED;
                            addressResult = TransactionVerificationResult.NOT_PASSED;
                            postalCodeResult = TransactionVerificationResult.NOT_PASSED;
                            break;
                        case DATA_NOT_CHECKED:
                            cvvResult = TransactionVerificationResult.NOT_CHECKED;
                            addressResult = TransactionVerificationResult.NOT_CHECKED;
                            postalCodeResult = TransactionVerificationResult.NOT_CHECKED;
                            break;
                    }

                    defaultTransaction.setVerificationResults(new DefaultTransactionVerificationResults(cvvResult, addressResult, postalCodeResult));
                }

                // The same fixed processing details are attached to every transaction confirmed
                // here.
                DefaultProcessingDetails processingDetails = new DefaultProcessingDetails("2013-05-23 13:13:43", "96e433b0-cf74-11e2-8b8b-0800200c9a66");
                ((DefaultTransaction) transaction).setProcessingDetails(processingDetails);

                // Receipts come last, so the formatter sees the final status, response code,
                // verification results and processing details.
                applyReceipts(locale, defaultTransaction);

                // A decline still reaches callback.success; failure is used only for the forced
                // error and timeout behaviors.
                callback.success(transaction);

                return null;
            }
        });
    }

    @Override
    public void authorizeTransaction(final Transaction transaction, final Locale locale, final ConfirmationListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();
                try {
                    Thread.sleep(currentMockConfiguration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;

                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    setTransactionStatus(defaultTransaction, TransactionStatus.ERROR);

                    listener.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID"));
                    return null;
                }

                // INCONCLUSIVE_DURING_EXECUTE also ends here as a timeout, and both timeout cases
                // record ERROR rather than INCONCLUSIVE.
                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID ||
                        currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    setTransactionStatus(defaultTransaction, TransactionStatus.ERROR);

                    listener.failure(transaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID"));
                    return null;
                }

                TransactionStatus targetTransactionStatus = mode == TransactionMode.OFFLINE ?
                        TransactionStatus.ACCEPTED :
                        TransactionStatus.APPROVED;

                setTransactionStatus(defaultTransaction, targetTransactionStatus);
                // Captured mirrors isAutoCapture, so a transaction without auto-capture stays
                // uncaptured after approval.
                defaultTransaction.setCaptured(defaultTransaction.isAutoCapture());

                DefaultRefundDetails refundDetails = new DefaultRefundDetails();
                refundDetails.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.ANY_CARD));
                refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);

                defaultTransaction.setRefundDetails(refundDetails);

                applyReceipts(locale, defaultTransaction);

                listener.success(transaction);
                return null;
            }
        });
    }

    @Override
    public void refundTransaction(final Transaction transaction, final Locale locale, final RefundListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                try {
                    Thread.sleep(currentMockConfiguration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    setTransactionStatus(defaultTransaction, TransactionStatus.ERROR);

                    listener.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                    return null;
                }

                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID ||
                        currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    setTransactionStatus(defaultTransaction, TransactionStatus.ERROR);

                    listener.failure(transaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID"));
                    return null;
                }

                defaultTransaction.setCaptured(defaultTransaction.isAutoCapture());

                applyReceipts(locale, defaultTransaction);

                listener.success(transaction);
                return null;
            }
        });
    }

    @Override
    public void createTransaction(final TransactionParameters parameters, final CreateTransactionListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfigurationProvider currentMockConfiguration = (MockConfigurationProvider) MockConfigurationProvider.getInstance();
                // Must run before the delay and the checks. The cast requires getInstance() to
                // return a MockConfigurationProvider.
                currentMockConfiguration.applyScenarioForAmount(parameters.getAmount());

                try {
                    Thread.sleep(currentMockConfiguration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (currentMockConfiguration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_REGISTER)) {
                    listener.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_REGISTER"));
                    return null;
                }

                // Created with no identifier and no referenced transaction, in the processor's
                // mode.
                DefaultTransaction transaction = transactionFactory.createTransaction(
                        parameters,
                        null,
                        null,
                        mode
                );

                // APPROVE_EARLY routes execution INTERNAL; every other behavior routes it
                // EXTERNAL.
                transaction.setExecuteRoute(currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE_EARLY ? TransactionExecuteRoute.INTERNAL : TransactionExecuteRoute.EXTERNAL);

                // Stores the whitelist for the configured whitelist behavior in the shared
                // processor configuration.
                processorConfiguration.setWhitelistAccessories(whitelistMapper.getWhitelist(currentMockConfiguration.getWhitelistBehavior()));
                applySupportedSchemes(transaction);

                // With DCC supported, the DCC status starts as NOT_APPLIED; the transaction must
                // then carry DefaultDccDetails.
                if (isDccSupported(currentMockConfiguration)) {
                    ((DefaultDccDetails) transaction.getDccDetails()).setStatusDetails(DccStatusDetails.NOT_APPLIED);
                }

                // Processing options are built from the mockConfiguration field, not from the
                // local currentMockConfiguration whose scenario was applied above.
                ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createGatewayConfiguration(mockConfiguration);
                processorConfiguration.setProcessingOptionsContainer(processingOptionsContainer);

                listener.success(transaction, null);
                return null;
            }
        });
    }

    @Override
    public void prepareTransaction(final TransactionParameters parameters, final Locale locale, final PrepareTransactionListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();
                try {
                    Thread.sleep(currentMockConfiguration.getDelayLong());

                    if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                        listener.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                        return null;
                    }

                    // The referenced identifier goes into the factory's third argument, which
                    // every other call here passes as null.
                    DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, parameters.getReferencedTransactionIdentifier(), mode);
                    transaction.setCaptured(true);

                    setTransactionStatus(transaction, TransactionStatus.APPROVED);

                    applyReceipts(locale, transaction);

                    listener.success(transaction);
                    return null;
                } catch (InterruptedException e) {
                    listener.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Interrupted"));
                }

                return null;
            }
        });
    }

    @Override
    public void payTransaction(final TransactionParameters parameters, final Locale locale, final PaymentListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();
                try {
                    Thread.sleep(currentMockConfiguration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mode == TransactionMode.OFFLINE && parameters.getAmount() != null) {
                    listener.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Cannot partially refund an offline transaction"));
                    return null;
                }

                DefaultTransaction transaction = transactionFactory.createTransaction(
                        parameters,
                        null,
                        null,
                        mode
                );

                // The reference is set on the transaction after creation, because the factory call
                // passes null for it.
                transaction.setReferencedTransactionIdentifier(parameters.getReferencedTransactionIdentifier());

                processorConfiguration.setWhitelistAccessories(whitelistMapper.getWhitelist(currentMockConfiguration.getWhitelistBehavior()));

                ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createGatewayConfiguration(mockConfiguration);
                processorConfiguration.setProcessingOptionsContainer(processingOptionsContainer);

                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    setTransactionStatus(transaction, TransactionStatus.DECLINED);
                }
                else {
                    setTransactionStatus(transaction, TransactionStatus.APPROVED);
                }

                applyReceipts(locale, transaction);

                listener.success(transaction);

                return null;
            }
        });
    }

    @Override
    public void reverseTransaction(final TransactionParameters parameters, final Locale locale, final ReverseListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();
                try {
                    Thread.sleep(currentMockConfiguration.getDelayLong());

                    if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                        listener.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                        return null;
                    }

                    DefaultTransaction transaction = transactionFactory.createTipAdjustedTransaction(parameters);

                    setTransactionStatus(transaction, TransactionStatus.APPROVED);

                    applyReceipts(locale, transaction);

                    listener.success(transaction);

                    return null;
                } catch (InterruptedException e) {
                    listener.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Interrupted"));
                    return null;
                }
            }
        });
    }

    @Override
    public void fetchTransactionById(final String transactionIdentifier, final TransactionIdListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();
                ((MockConfigurationProvider) currentMockConfiguration).applyScenarioForAmount(MockConfigurationProvider.AMOUNT_12_34);
                TransactionParameters parameters = new TransactionParameters.Builder()
                        .charge(MockConfigurationProvider.AMOUNT_12_34, Currency.EUR)
                        .subject("mock subject")
                        .customIdentifier("mockcustomIdentifier")
                        .build();

                try {
                    Thread.sleep(currentMockConfiguration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP) {
                    listener.failure(transactionIdentifier, new DefaultMposError(ErrorType.SERVER_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                    return null;
                }

                DefaultTransaction transaction = transactionFactory.createTransaction(
                        parameters,
                        transactionIdentifier,
                        null,
                        mode
                );

                // Only the processing options are refreshed here; the whitelist keeps whatever the
                // last writer stored.
                ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createGatewayConfiguration(mockConfiguration);
                processorConfiguration.setProcessingOptionsContainer(processingOptionsContainer);

                applySupportedSchemes(transaction);

                listener.success(transactionIdentifier, transaction, null);

                return null;
            }
        });
    }

    @Override
    public void submitOfflineTransactions(final String batchIdentifier, final List<Transaction> transactions, final OfflineSubmitListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();
                try {
                    Thread.sleep(currentMockConfiguration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ArrayList<SubmittedTransaction> submittedTransactions = new ArrayList<>();
                switch (currentMockConfiguration.getSubmitTransactionBehavior()) {
                    case SUCCESS:
                        submittedTransactions.add(transactionFactory.createSubmittedTransaction(TransactionStatusDetailsCodes.APPROVED));
                        listener.success(submittedTransactions);
                        break;
                    case ERROR:
                        listener.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Mocked SubmitTransactionsBatchBehavior.ERROR"));
                        break;
                    case PENDING_MANUAL_REVIEW:
                        submittedTransactions.add(transactionFactory.createSubmittedTransaction(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW));
                        listener.success(submittedTransactions);
                        break;
                }

                return null;
            }
        });
    }

    @Override
    public void sendMetrics(final List<BackendMetricsDTO> backendMetrics, final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();
                try {
                    Thread.sleep(currentMockConfiguration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                listener.onOperationSuccess(MockPaymentProcessor.this, null);
                return null;
            }
        });
    }

    @Override
    public void fetchConfiguration(final Locale locale, final ConfigurationListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();
                try {
                    Thread.sleep(currentMockConfiguration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (currentMockConfiguration.getSynchronizeConfigurationBehavior() == MockConfiguration.SynchronizeConfigurationBehavior.ERROR) {
                    listener.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Mocked SynchronizeConfigurationBehavior.ERROR"));
                    return null;
                }

                IdentifierFactory tokenFactory = new IdentifierFactory();
                // The token identifier comes from IdentifierFactory on each call, so every fetch
                // hands out a newly generated token.
                String tokenIdentifier = tokenFactory.generateUuid();
                ConfigurationToken token = new ConfigurationToken(tokenIdentifier);

                ArrayList<ConfigurationToken> deprecatedTokens = new ArrayList<>();

                MerchantDetails merchantDetails = new MockMerchantProvider().createMerchantDetails();

                listener.success(token, deprecatedTokens, merchantDetails);

                return null;
            }
        });
    }

    @Override
    public void voidTransaction(final TransactionParameters parameters, final Locale locale, final PaymentListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration currentMockConfiguration = MockConfigurationProvider.getInstance();
                try {
                    Thread.sleep(currentMockConfiguration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mode == TransactionMode.OFFLINE && parameters.getAmount() != null) {
                    listener.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Cannot partially refund an offline transaction"));
                    return null;
                }

                if (currentMockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    listener.failure(new DefaultMposError(ErrorType.TRANSACTION_DECLINED, "Refund was declined"));
                    return null;
                }

                DefaultTransaction transaction = transactionFactory.createTransaction(
                        parameters,
                        null,
                        null,
                        mode
                );

                // The result takes the referenced identifier, so it stands for the original
                // transaction rather than a new one.
                transaction.setIdentifier(parameters.getReferencedTransactionIdentifier());

                processorConfiguration.setWhitelistAccessories(whitelistMapper.getWhitelist(currentMockConfiguration.getWhitelistBehavior()));

                ProcessingOptionsContainer processingOptionsContainer = processingOptionsFactory.createGatewayConfiguration(mockConfiguration);
                processorConfiguration.setProcessingOptionsContainer(processingOptionsContainer);

                // Offline gives ACCEPTED and online APPROVED; the same status goes on both the
                // transaction and its refund record.
                TransactionStatus status = mode == TransactionMode.OFFLINE ?
                    TransactionStatus.ACCEPTED :
                    TransactionStatus.APPROVED;

                setTransactionStatus(transaction, status);

                // The refund record copies amount and currency from the rebuilt transaction and
                // gets a new random UUID identifier on every call.
                DefaultRefundTransaction refundTransaction = new DefaultRefundTransaction();
                refundTransaction.setStatus(status);
                refundTransaction.setAmount(transaction.getAmount());
                refundTransaction.setCurrency(transaction.getCurrency());
                refundTransaction.setCode(RefundTransactionCode.REFUND_AFTER_CLEARING);
                refundTransaction.setType(TransactionType.CHARGE);
                refundTransaction.setIdentifier(UUID.randomUUID().toString());


                // Marks the transaction fully refunded with no further refund processes. The
                // one-entry list from Collections.singletonList cannot be modified.
                DefaultRefundDetails defaultRefundDetails = new DefaultRefundDetails();
                defaultRefundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDED);
                defaultRefundDetails.setRefundDetailsProcesses(EnumSet.noneOf(RefundDetailsProcess.class));
                defaultRefundDetails.setRefundTransactions(Collections.singletonList(refundTransaction));

                transaction.setRefundDetails(defaultRefundDetails);

                applyReceipts(locale, transaction);

                listener.success(transaction);

                return null;
            }
        });
    }
}
