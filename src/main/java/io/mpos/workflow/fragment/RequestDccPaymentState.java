/*
 * Decides whether DCC is offered for a card payment and records the outcome in the transaction's
 * DCC details. start either finishes at once when DCC cannot apply, or shows a processing prompt
 * on the accessory. It then asks the lookup service for a rate, and after a successful lookup lets
 * the shopper choose between the original and converted amounts on the accessory. Each path sets a
 * DccStatusDetails value on the shared dccDetails before calling back. Only the shopper aborting
 * the selection reports aborted; every other outcome, errors and timeouts included, reports
 * success.
 */
package io.mpos.workflow.fragment;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.operations.TransactionOperations;
import io.mpos.operations.listeners.DccListener;
import io.mpos.callbacks.AbortableSuccessListener;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.processing.support.IssuerCurrencyResolver;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.DccStatusDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class RequestDccPaymentState extends WorkflowState {

    /**
     * Source of the DCC and payment details read here; its accessory drives both the pending
     * prompt and the selection screen.
     */
    private final DefaultTransaction transaction;
    private final TransactionOperations dccLookupService;
    private final AbortableSuccessListener callback;
    private final DefaultDccDetails dccDetails;
    private final IssuerCurrencyResolver currencyResolver;
    private final DefaultPaymentDetails paymentDetails;

    public RequestDccPaymentState(final DefaultTransaction transaction, TransactionOperations dccLookupService, final AbortableSuccessListener callback, final IssuerCurrencyResolver currencyResolver) {
        super();

        this.transaction = transaction;
        this.dccLookupService = dccLookupService;
        this.callback = callback;
        this.currencyResolver = currencyResolver;

        // Both casts require the transaction to hold the default implementations. Because these
        // are the transaction's own objects, each status update and each copied lookup value lands
        // on the transaction itself.
        dccDetails = (DefaultDccDetails) transaction.getDccDetails();
        paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
    }

    @Override
    public void start() {

        // Since && binds tighter than ||, DCC is skipped when the status is NOT_AVAILABLE, when an
        // NFC payment had no customer verification, or when the card scheme is not among the
        // supported schemes. For example, an NFC tap with verification NONE ends here even for a
        // supported scheme.
        if (dccDetails.getStatus() == DccStatus.NOT_AVAILABLE
                || paymentDetails.sourceIsNfc() && paymentDetails.getCustomerVerificationDetailed() == PaymentDetailsCustomerVerificationDetailed.NONE
                || !dccDetails.getSupportedSchemes().contains(paymentDetails.getScheme())) {
            dccDetails.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
            callback.success();
        } else if (paymentDetails.sourceHasIccData() && currencyResolver.resolveCurrency(transaction.getPaymentDetails()) == transaction.getCurrency()) {
            dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_SAME_CURRENCY);
            callback.success();
        } else {
            // All remaining cases need the accessory prompt and the remote lookup, and the result
            // arrives later through callbacks.
            showPendingPrompt();
        }
    }

    /**
     * Actions are ignored; this state moves forward only through accessory and lookup callbacks.
     */
    @Override
    public void handleAction(TransactionAction action, TransactionActionResponse response) {
        // no implementation required
    }

    @Override
    public void release() {
        // no implementation required
    }

    /**
     * Shows the transaction handed back by the lookup service rather than the field. Each listener
     * method sets one status and makes one callback.
     */
    private void showDccSelection(DefaultTransaction dccTransaction) {
        Log.d("RequestDccPaymentWorkflowFragment", "showing DCC on accessory");
        transaction.getAccessory().getInteractionModule().requestDccSelection(dccTransaction, new DccSelectionRequestListener() {
            @Override
            public void aborted(Transaction t) {
                Log.d("RequestDccPaymentWorkflowFragment", "user aborted");
                dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_BY_SHOPPER);
                callback.aborted();
            }

            @Override
            public void convertedSelected(Transaction t) {
                Log.d("RequestDccPaymentWorkflowFragment", "converted data selected");
                dccDetails.setStatusDetails(DccStatusDetails.APPLIED);
                callback.success();
            }

            @Override
            public void originalSelected(Transaction t) {
                Log.d("RequestDccPaymentWorkflowFragment", "original data selected");
                dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_BY_SHOPPER);
                callback.success();
            }

            // A timeout is treated like choosing the original amount: same status, and success.
            @Override
            public void timeout(Transaction t) {
                Log.d("RequestDccPaymentWorkflowFragment", "timeout");
                dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_BY_SHOPPER);
                callback.success();
            }

            @Override
            public void failure(Transaction t, MposError e) {
                // Accessory errors during selection are recorded as a client query error but still
                // reported as success.
                Log.d("RequestDccPaymentWorkflowFragment", String.format("failure with an error %s", e.toString()));
                dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                callback.success();
            }
        });
    }

    /**
     * The lookup starts only after the prompt is shown; if the prompt fails, no lookup is made and
     * the error status is recorded instead.
     */
    private void showPendingPrompt() {
        AbstractPaymentAccessory accessory = transaction.getAccessory();

        Log.d("RequestDccPaymentWorkflowFragment", "showing pending message");
        AccessoryPromptHelper.displayPromptText(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                callback.success();
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                lookupDcc();
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);

    }

    private void lookupDcc() {
        Log.d("RequestDccPaymentWorkflowFragment", "executing dcc lookup");
        dccLookupService.fetchDcc(transaction, new DccListener() {
            @Override
            public void success(Transaction t, DccDetails fetchedDetails) {
                DefaultDccDetails defaultDccDetails = (DefaultDccDetails) fetchedDetails;
                Log.d("RequestDccPaymentWorkflowFragment", String.format("received lookup status: %s", defaultDccDetails.getLookupStatus()));

                // Fetched values are copied before branching, so even a non-successful lookup
                // leaves its rate, amount, currency, markup and lookup status on the transaction's
                // details.
                dccDetails.setRate(fetchedDetails.getRate());
                dccDetails.setConvertedAmount(fetchedDetails.getConvertedAmount());
                dccDetails.setConvertedCurrency(fetchedDetails.getConvertedCurrency());
                dccDetails.setMarkup(fetchedDetails.getMarkup());
                dccDetails.setDccLookupStatus(defaultDccDetails.getLookupStatus());

                // Only SUCCESSFUL reaches the shopper selection; each other lookup status maps
                // straight to one status detail and success.
                switch (dccDetails.getLookupStatus()) {
                    case SUCCESSFUL:
                        DefaultTransaction dccTransaction = (DefaultTransaction) t;
                        showDccSelection(dccTransaction);
                        break;
                    case SAME_CURRENCY:
                        dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_SAME_CURRENCY);
                        callback.success();
                        break;
                    case NOT_SUCCESSFUL:
                        dccDetails.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
                        callback.success();
                        break;
                    case UNKNOWN:
                        dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                        callback.success();
                        break;
                }
            }

            @Override
            public void failure(Transaction t, MposError e) {
                // When the call itself fails there are no fetched details, so the lookup status is
                // set to UNKNOWN here, matching the UNKNOWN branch above.
                dccDetails.setStatusDetails(DccStatusDetails.ERROR_DCC_QUERY_CLIENT);
                dccDetails.setDccLookupStatus(DccLookupStatus.UNKNOWN);
                callback.success();
            }
        });
    }
}
