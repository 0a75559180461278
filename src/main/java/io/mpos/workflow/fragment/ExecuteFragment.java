/*
 * Sends a transaction to the processor for execution and turns the reply into an approval,
 * pending, decline, replacement, offline or failure outcome. start marks the transaction
 * AWAITING_EXECUTION and shows one of three prompts on the accessory. Only after that prompt
 * succeeds does executeByRoute call confirmTransaction (internal route) or startTransaction
 * (external route). Both callbacks merge the returned transaction into the fragment's own. On
 * success they hand over to handleAuthorization, which passes issuer response data back to the
 * card before choosing an outcome. The execute profiler measurement opened in start is ended in
 * those callbacks or in handleFailure.
 */
package io.mpos.workflow.fragment;

import io.mpos.accessories.Accessory;
import io.mpos.net.tls.ErrorClassifier;
import io.mpos.operations.listeners.TransactionCallback;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.magstripe.workflow.AccessoryPromptHelper;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import java.util.EnumSet;

public class ExecuteFragment extends WorkflowFragment {

    public ExecuteFragment(final DefaultTransaction intialTransaction, final AbstractPaymentWorkflow context, final DefaultPaymentListener listener) {
        super(intialTransaction, context, listener);
    }

    @Override
    public void start() {
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "starting execute fragment for transaction");
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);
        // Prompt choice, for example: an NFC card with online approval or a refund gets
        // AUTHORIZING, an NFC card approved offline gets COMPLETING, and any other source, such as
        // chip, swipe or manual entry, gets PROCESSING.
        if (isNfcSource()) {
            if (isOnlineApprovalOrRefund()) {
                showAuthorizingPrompt();
            } else {
                showCompletingPrompt();
            }
        } else {
            showProcessingPrompt();
        }
    }

    private boolean isOnlineApprovalOrRefund() {
        // A refund counts as online whatever its approval type flag says.
        return transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE || transaction.getType() == TransactionType.REFUND;
    }

    @Override
    protected void handleFailure(MposError error) {
        // Ends the execute measurement with the error text before the inherited failure handling
        // runs.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, error.toString());
        super.handleFailure(error);
    }

    private boolean isNfcSource() {
        return transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_ICC || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_MAGSTRIPE;
    }

    private void showProcessingPrompt() {
        if (status == FragmentState.ABORT) {
            return;
        }
        LocalizationPrompt processingPrompt;
        final AbstractPaymentAccessory accessory = transaction.getAccessory();
        // With quick chip on and the card still inserted, the prompt asks the cardholder to remove
        // the card while processing goes on.
        if (isQuickChipEnabled() && accessory.isCardPresent()) {
            processingPrompt = LocalizationPrompt.REMOVE_CARD_WITH_PROCESSING;
        } else {
            processingPrompt = LocalizationPrompt.PROCESSING_TRANSACTION;
        }

        AccessoryPromptHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                handleFailure(error);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                // Execution starts only after the prompt has been shown; if the prompt fails, the
                // fragment ends through handleFailure and nothing is sent to the processor.
                executeByRoute();
            }

        }, processingPrompt, transaction.getType());
    }

    private void showCompletingPrompt() {
        if (status == FragmentState.ABORT) {
            return;
        }
        LocalizationPrompt completingPrompt;
        completingPrompt = LocalizationPrompt.COMPLETING_TRANSACTION;

        AccessoryPromptHelper.showPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                handleFailure(error);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                executeByRoute();
            }

        }, completingPrompt, transaction.getType());
    }

    private void showAuthorizingPrompt() {
        if (status == FragmentState.ABORT) {
            return;
        }
        LocalizationPrompt authorizingPrompt;
        authorizingPrompt = LocalizationPrompt.AUTHORIZING_TRANSACTION;

        AccessoryPromptHelper.showPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                handleFailure(error);
            }

            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                executeByRoute();
            }

        }, authorizingPrompt, transaction.getType());
    }

    private void executeByRoute() {
        if (status == FragmentState.ABORT) {
            return;
        }
        // Every route other than EXTERNAL, null included, takes the internal path.
        if (transaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL) {
            executeExternal();
        } else {
            executeInternal();
        }
    }

    /**
     * This method has no abort check of its own and relies on the one in executeByRoute.
     */
    private void executeInternal() {
        // The internal route passes the locale. The external route does not.
        getTransactionProcessor().confirmTransaction(transaction, getLocale(), new TransactionCallback() {
            @Override
            public void success(Transaction transaction) {
                // The logged status is read from the fragment's transaction before
                // handleAuthorization merges in the returned one.
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "returning pending with transaction status '" + ExecuteFragment.this.transaction.getStatus() + "'");
                handleAuthorization(TransactionExecuteRoute.INTERNAL, transaction);
            }

            @Override
            public void failure(final Transaction transaction, MposError error) {
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "execute failed with error :" + error.toString());
                // The merge runs before the error is classified, so the fragment's transaction
                // matches the processor's reply even on failure. Errors the classifier marks as
                // offline go to unableToGoOnline instead of handleFailure.
                ExecuteFragment.this.transaction.mergeWithTransaction(transaction);
                if (ErrorClassifier.isOfflineError(error)) {
                    notifyUnableToGoOnline(error);
                } else {
                    handleFailure(error);
                }
            }
        });
    }

    private void executeExternal() {
        if (status == FragmentState.ABORT) {
            return;
        }
        getTransactionProcessor().startTransaction(transaction, new TransactionCallback() {
            @Override
            public void success(Transaction transaction) {
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "returning pending with transaction status '" + ExecuteFragment.this.transaction.getStatus() + "'");
                handleAuthorization(TransactionExecuteRoute.EXTERNAL, transaction);
            }

            @Override
            public void failure(Transaction transaction, MposError error) {
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "execute failed with error :" + error.toString());
                ExecuteFragment.this.transaction.mergeWithTransaction(transaction);
                if (ErrorClassifier.isOfflineError(error)) {
                    notifyUnableToGoOnline(error);
                } else {
                    handleFailure(error);
                }
            }
        });
    }

    private void handleAuthorization(TransactionExecuteRoute route, Transaction transaction) {
        Log.d(TAG, "after authorization, old transaction status: " + this.transaction.getStatus() + ", "
                + this.transaction.getStatusDetails().getCode());
        Log.d(TAG, "after authorization, returned transaction status: " + transaction.getStatus() + ", "
                + transaction.getStatusDetails().getCode());
        // The supported DCC schemes are read before the merge, so the replacement branch below can
        // rebuild the DCC details from the value the transaction had beforehand.
        EnumSet<PaymentDetailsScheme> dccNotAvailableSchemes = ((DefaultDccDetails) this.transaction
                .getDccDetails()).getSupportedSchemes();
        this.transaction.mergeWithTransaction(transaction);

        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) this.transaction.getPaymentDetails());
        // The ARPC is read from the merged payment details and handed to the card before any
        // outcome is chosen, so a decline passes it on as well.
        TlvObject[] arpc = iccWrapper.getDataArpc();

        AccessoryPromptHelper.processArpc(arpc, this.transaction);

        // Because && binds tighter than ||, this reads as (ACCEPTED in OFFLINE mode) or (APPROVED
        // on the INTERNAL route). An APPROVED reply on the external route matches no branch and
        // ends in the SERVER_INVALID_RESPONSE failure at the bottom.
        if (TransactionStatus.ACCEPTED == this.transaction.getStatus()
                && this.transaction.getMode() == TransactionMode.OFFLINE
                || (TransactionStatus.APPROVED == this.transaction.getStatus()
                && route == TransactionExecuteRoute.INTERNAL)) {
            approve();
        } else if (TransactionStatus.PENDING == this.transaction.getStatus()) {
            // manually entered cards take over the verification results returned by the server
            if (this.transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MANUAL) {
                this.transaction.setVerificationResults(transaction.getVerificationResults());
            }

            markPending();
        } else if (TransactionStatus.DECLINED == this.transaction.getStatus()) {
            decline();
        } else if (TransactionStatus.INITIALIZED == this.transaction.getStatus()
                && TransactionStatusDetailsCodes.INITIALIZED_WITH_REPLACEMENT == this.transaction.getStatusDetails().getCode()) {

            // INITIALIZED with INITIALIZED_WITH_REPLACEMENT leads to a replacement. The DCC
            // details are rebuilt from the pre-merge schemes, the previous transaction receives
            // the current accessory, and the generation flag becomes REPLACEMENT before onReplaced
            // receives both transactions.
            DefaultDccDetails dccDetails = DefaultDccDetails
                    .fromSupportedSchemes(dccNotAvailableSchemes);
            this.transaction.setDccDetails(dccDetails);
            this.transaction.getPreviousTransaction().setAccessory(this.transaction.getAccessory());
            this.transaction.getFlags().setTransactionGeneration(TransactionFlags.TransactionGeneration.REPLACEMENT);
            onReplaced(this.transaction, this.transaction.getPreviousTransaction());
        } else if (TransactionStatus.ERROR == this.transaction.getStatus()) {
            // Only the two processor-connection detail codes are reported as SERVER_UNAVAILABLE
            // through unableToGoOnline; any other ERROR becomes a SERVER_ERROR failure.
            if (isConnectionError(this.transaction)) {
                notifyUnableToGoOnline(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Processing gateway was not able to contact the issuer for online authorization"));
            } else {
                handleFailure(new DefaultMposError(ErrorType.SERVER_ERROR, "server returned with a transaction handling error while executing the transaction"));
            }
        } else {
            // Any status not handled above lands here, for example ACCEPTED in online mode or
            // APPROVED on the external route.
            handleFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "server incorrectly returned state " + this.transaction.getStatus() + " during execute"));
        }
    }


    private boolean isConnectionError(Transaction transaction) {
        return transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_ERROR || transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_NO_RESPONSE;
    }

    private void notifyUnableToGoOnline(MposError error) {
        // The measurement ends before the abort check, so it is recorded even when the listener is
        // not notified; in the processor callbacks it has already been ended once before this
        // call.
        getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "returning unable to go online with transaction status '" + transaction.getStatus() + "'");
        if (status == FragmentState.ABORT) {
            return;
        }
        if (listener != null) {
            listener.unableToGoOnline(error);
        }
    }

    private static final String TAG = "ExecuteTransactionPaymentWorkflowFragment";

}
