/*
 * Declares what a provider offers. Most operations return void and report their outcome to
 * listeners registered through the add/remove pairs at the top. A caller therefore registers a
 * listener, starts the operation and removes the listener once the outcome arrived, as
 * AuthorizationTransactionProcess does for captures. The getters expose the localization toolbox,
 * the mode, the supported actions and the factories for payment details, action responses and
 * action support.
 */
package io.mpos.provider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TipAdjustTransactionListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.actionresponse.TransactionActionResponseFactory;
import io.mpos.transactions.actionsupport.TransactionActionSupportFactory;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The provider performs transactions with accessories and the backend. Results are reported to the
 * listeners registered with the add...Listener methods.
 */
public interface Provider {

    /**
     * Each add method has a remove counterpart taking the same listener type, so a listener
     * registered for one operation can be taken off again after its result.
     */
    void addAccessoryComponentListener(AccessoryComponentListener listener);

    void removeAccessoryComponentListener(AccessoryComponentListener listener);

    void addAccessoryConnectionStateListener(AccessoryConnectionStateListener listener);

    void removeAccessoryConnectionStateListener(AccessoryConnectionStateListener listener);

    void addAccessoryProvisionListener(AccessoryProvisionListener listener);

    void removeAccessoryProvisionListener(AccessoryProvisionListener listener);

    void addAccessoryUpdateListener(AccessoryUpdateListener listener);

    void removeAccessoryUpdateListener(AccessoryUpdateListener listener);

    /**
     * Capture listeners may see results of captures started by others;
     * AuthorizationTransactionProcess therefore filters them by comparing parameters.
     */
    void addCaptureTransactionListener(CaptureTransactionListener listener);

    void removeCaptureTransactionListener(CaptureTransactionListener listener);

    void addProviderComponentListener(ProviderComponentListener listener);

    void removeProviderComponentListener(ProviderComponentListener listener);

    void addQueryTransactionsListener(QueryTransactionsListener listener);

    void removeQueryTransactionsListener(QueryTransactionsListener listener);

    void addSendCustomerReceiptListener(SendCustomerReceiptListener listener);

    void removeSendCustomerReceiptListener(SendCustomerReceiptListener listener);

    void addTipAdjustTransactionListener(TipAdjustTransactionListener listener);

    void removeTipAdjustTransactionListener(TipAdjustTransactionListener listener);

    void addTransactionListener(TransactionListener listener);

    void removeTransactionListener(TransactionListener listener);

    void addTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener);

    void removeTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener);

    void addTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener);

    void removeTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener);

    /**
     * This pair is named addTransactionRefundListener and removeTransactionRefundListener, not
     * after the RefundTransactionListener type it takes.
     */
    void addTransactionRefundListener(RefundTransactionListener listener);

    void removeTransactionRefundListener(RefundTransactionListener listener);

    void addTransactionRegisterListener(TransactionRegisterListener listener);

    void removeTransactionRegisterListener(TransactionRegisterListener listener);

    void abortTransaction(Transaction transaction);

    /**
     * The overload without a reason and this one differ only in the AbortReason passed along.
     */
    void abortTransaction(Transaction transaction, AbortReason abortReason);

    void cancelConnectToAccessory(Accessory accessory);

    /**
     * AuthorizationTransactionProcess calls this only with parameters carrying a referenced
     * transaction identifier; the outcome arrives at the registered CaptureTransactionListeners as
     * approved or failure.
     */
    void captureTransaction(TransactionParameters transactionParameters);

    void checkUpdateRequirementForAccessory(Accessory accessory);

    /**
     * Starts connecting to the accessory the parameters describe; the result is reported to the
     * {@link AccessoryConnectionStateListener}s.
     *
     * @return the accessory that is being connected
     */
    Accessory connectToAccessory(AccessoryParameters accessoryParameters);

    /**
     * Takes the action being answered together with its response object, both for a transaction
     * already in progress.
     */
    void continueTransaction(Transaction transaction, TransactionAction transactionAction, TransactionActionResponse transactionActionResponse);

    void disconnectFromAccessory(Accessory accessory);

    /**
     * Unlike startTransaction, which takes an accessory, this takes account parameters for the
     * transaction.
     */
    void executeTransaction(Transaction transaction, AccountParameters accountParameters);

    Set<Accessory> getAccessories();

    LocalizationToolbox getLocalizationToolbox();

    PaymentDetailsFactory getPaymentDetailsFactory();

    /**
     * ProviderMode.isLive is true only for LIVE and LIVE_FIXED, so only those modes process real
     * payments.
     */
    ProviderMode getProviderMode();

    /**
     * Uses the same TransactionAction type that continueTransaction receives.
     */
    EnumSet<TransactionAction> getSupportedActions();

    TransactionActionResponseFactory getTransactionActionResponseFactory();

    TransactionActionSupportFactory getTransactionActionSupportFactory();

    /**
     * Reports to the session-identifier lookup listeners, while the lookup by transaction
     * identifier below reports to its own listener type.
     */
    void lookupTransactionWithSessionIdentifier(String identifier);

    void lookupTransactionWithTransactionIdentifier(String transactionIdentifier);

    void provisionAccessory(Accessory accessory);

    /**
     * Queries the transactions that match the filter; the result is reported to the
     * {@link QueryTransactionsListener}s.
     */
    void queryTransactions(FilterParameters filterParameters, boolean returnReceipts, int offset, int limit);

    /**
     * Both refund calls take TransactionParameters; refundTransactionWithoutCard is the separate
     * entry point for refunds without a card.
     */
    void refundTransaction(TransactionParameters transactionParameters);

    void refundTransactionWithoutCard(TransactionParameters transactionParameters);

    void registerTransaction(TransactionParameters transactionParameters);

    /**
     * Sends the receipt of the transaction to the customer by email; the result is reported to the
     * {@link SendCustomerReceiptListener}s.
     */
    void sendCustomerReceiptForTransaction(String transactionIdentifier, String emailAddress);

    /**
     * LocalizationToolbox only offers getLocale, so through this interface the locale can be
     * changed only here.
     */
    void setLocale(Locale locale);

    void startTransaction(Transaction transaction, Accessory accessory);

    /**
     * Takes TransactionParameters like captureTransaction and the refund calls, and is paired with
     * the tip adjust listeners.
     */
    void tipAdjustTransaction(TransactionParameters transactionParameters);

    void updateAccessory(Accessory accessory);

    /**
     * Separate from updateAccessory; both take only the accessory.
     */
    void updateAccessoryState(Accessory accessory);
}
