/*
 * Drives a contactless refund from card presentation to finalization. internalStart resets the
 * contactless flag, sets the approval type to OFFLINE and shows the present-card prompt.
 * startCardProcessing then starts an NFC transaction whose listener sends each reader outcome to a
 * handler. Approved, declined and online-authorization outcomes set hasContactlessCard and put the
 * matching cryptogram on the receipt; all of them except an online approval go through
 * checkCardSupportAndStartDcc into step3_1_execute. Magstripe, ICC and EMV card reports end the
 * workflow through the alternative-card or fallback returns, and the approval type in the
 * transaction flags decides which completion path runs after execution.
 */
package io.mpos.magstripe.workflow;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.callbacks.AbortableSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.TransactionOperations;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.processing.support.ActiveInterfaces;
import io.mpos.resolvecard.CardResolutionState;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.PaymentDetailsCustomerVerificationHelper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.workflow.fragment.ExecuteFragment;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Contactless refund workflow.
 */
public class NfcRefundWorkflow extends AbstractPaymentWorkflow {

    private static final String TAG = "NFCRefundWorkflow";
    /**
     * Set by the approved, declined and online-authorization handlers and cleared in
     * internalStart. While it is set, alternative-card reports are ignored, so a card already read
     * contactlessly is not replaced by a magstripe or contact read.
     */
    private boolean hasContactlessCard;

    public NfcRefundWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction transaction) {
        super(transactionOperations, configuration, locale, transaction);
    }

    /**
     * Maps the reported card type to its exit: MAGSTRIPE builds magstripe payment details, ICC
     * marks a magstripe fallback and EMV returns ICC-sourced details. UNKNOWN is only logged, and
     * the switch has no default, so such a report leaves the workflow where it was.
     */
    private void handleAlternativeCard(AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
        if (hasContactlessCard) {
            return;
        }
        switch (cardType) {
            case MAGSTRIPE:
                handleMagstripeCard(magstripeInformation);
                break;
            case ICC:
                fallbackToMagstripe();
                break;
            case EMV:
                handleEmvCard();
                break;
            case UNKNOWN:
                Log.e(TAG, "UNKNOWN cardType presented");
        }
    }

    /**
     * Builds fresh payment details instead of reusing the transaction's. It sets the source to
     * MAGNETIC_STRIPE, attaches the track data through the wrapper and derives the scheme from the
     * masked account number. The scheme is stored on the details and its name on the wrapper
     * before the details are handed to returnAlternativeCardPresented.
     */
    private void handleMagstripeCard(MagstripeInformation magstripeInformation) {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        paymentDetailsMagstripeWrapper.setMagstripeInformation(magstripeInformation);
        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(magstripeInformation.getMaskedAccountNumber(), true);
        paymentDetailsMagstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));
        paymentDetails.setScheme(scheme);
        returnAlternativeCardPresented(paymentDetails);
    }


    /**
     * Moves the transaction to AWAITING_CARD and shows the present-card prompt with the amount. On
     * readers with the NO_NFC_START_DISPLAY requirement, the text is shown and card processing
     * starts at once, without waiting for the display to confirm. On all other readers, card
     * processing starts only from the prompt's success callback, and a display failure ends the
     * transaction with ERROR_TERMINAL_ERROR before any card is read.
     */
    private void presentCard() {

        transaction.propagateStateChange(TransactionState.AWAITING_CARD);

        final AbstractPaymentAccessory paymentAccessory = transaction.getAccessory();
        if (paymentAccessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.NO_NFC_START_DISPLAY)) {
            AccessoryPromptHelper.displayLocalizedText(paymentAccessory, LocalizationPrompt.PRESENT_CARD, transaction.getType(), createAmountString());
            startCardProcessing();
        } else {
            AccessoryPromptHelper.displayPromptText(paymentAccessory, new GenericOperationSuccessFailureListener() {
                public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                    startCardProcessing();
                }

                public void handleFailure(Accessory accessory, MposError error) {
                    errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                }

                // The generic callbacks cast their arguments and forward to the typed handlers
                // above; an argument of another type would throw ClassCastException here.
                @Override
                public void onOperationFailure(Object accessory, MposError error) {
                    handleFailure((Accessory) accessory, error);
                }

                @Override
                public void onOperationSuccess(Object accessory, Object prompt) {
                    handleSuccess((Accessory) accessory, (LocalizationPrompt) prompt);
                }
            }, LocalizationPrompt.PRESENT_CARD, createAmountString());
        }
    }

    /**
     * Only the source is set to ICC; the scheme and all other fields stay unset when the details
     * go out through the alternative-card return.
     */
    private void handleEmvCard() {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.ICC);
        returnAlternativeCardPresented(paymentDetails);
    }

    /**
     * Unlike the magstripe and EMV paths, this edits the transaction's existing payment details,
     * which must be a DefaultPaymentDetails. It flags them as a fallback with reason CARD_ERROR
     * and then returns the MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR resolution state.
     */
    private void fallbackToMagstripe() {
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.CARD_ERROR);
        returnFallback(CardResolutionState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR);
    }

    /**
     * Branches on the approval type already in the flags. internalStart sets OFFLINE and, in this
     * class, handleOnlineAuthorization is what sets ONLINE, so an approval takes the online branch
     * only after the reader has asked for online authorization. The receipt is filled from the TC
     * first in both cases; the offline branch then fills it again from the ARQC.
     */
    private void handleApproval() {
        hasContactlessCard = true;
        AccessoryPromptHelper.populateReceiptDetails(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataTc(), transaction);
        if (transaction.getFlags().getApprovalType() == TransactionFlags.ApprovalType.ONLINE) {
            handleOnlineApproval();
        } else {
            handleFalseOfflineApproval();
        }
    }

    private void handleOnlineApproval() {
        Log.d(TAG, "Transaction approved online.");

        // The route decides which statuses may continue. The internal route finalizes PENDING and
        // completes APPROVED, while the external route finalizes only PENDING and voids everything
        // else.
        boolean isExecuteRouteExternal = transaction.getExecuteRoute() == TransactionExecuteRoute.EXTERNAL;

        if (isExecuteRouteExternal) {
            executeExternalPostPaymentWorkflow();
        } else {
            executePostPaymentWorkflow();
        }
    }

    /**
     * Reads the status left after the online approval. PENDING refreshes the receipt from the TC
     * and finalizes directly, and APPROVED refreshes it and shows completion on the reader through
     * handlePostPayment. Any other status voids the transaction as declined by card or terminal.
     */
    private void executePostPaymentWorkflow() {

        Log.d(TAG, "Executing post payment workflow");

        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        if (transaction.getStatus() == TransactionStatus.PENDING) {
            AccessoryPromptHelper.populateReceiptDetails(paymentDetailsIccWrapper.getDataTc(), transaction);
            step6_finalize();
        } else if (transaction.getStatus() == TransactionStatus.APPROVED) {
            AccessoryPromptHelper.populateReceiptDetails(paymentDetailsIccWrapper.getDataTc(), transaction);
            handlePostPayment();
        } else {
            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    private void executeExternalPostPaymentWorkflow() {
        Log.d(TAG, "Executing post payment workflow with execute route external");

        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());

        if (transaction.getStatus() == TransactionStatus.PENDING) {
            AccessoryPromptHelper.populateReceiptDetails(paymentDetailsIccWrapper.getDataTc(), transaction);
            step6_finalize();
        } else {
            // An APPROVED status also reaches this branch, so with the external route an approved
            // refund is voided rather than completed on the reader.
            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    /*
     * handles an approval that was not made online
     */
    private void handleFalseOfflineApproval() {
        // Despite the log text, the workflow continues: the type is pinned to OFFLINE, the receipt
        // takes the ARQC, and execution proceeds through checkCardSupportAndStartDcc.
        // resolveApprovalType later sends OFFLINE transactions to completeOnAccessory.
        Log.d(TAG, "Transaction falsely approved offline. Voiding transaction");
        transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
        AccessoryPromptHelper.populateReceiptDetails(new PaymentDetailsIccWrapper(transaction.getPaymentDetails()).getDataArqc(), transaction);
        checkCardSupportAndStartDcc();
    }

    /**
     * A card decline does not stop the refund. The AAC goes on the receipt and is also copied into
     * the ARQC slot, so later steps reading the ARQC see the AAC. The approval type is forced to
     * OFFLINE unless the reader already requested online authorization.
     */
    private void handleDeclined() {
        hasContactlessCard = true;
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        AccessoryPromptHelper.populateReceiptDetails(paymentDetailsIccWrapper.getDataAac(), transaction);
        if (!transaction.getFlags().getApprovalType().equals(TransactionFlags.ApprovalType.ONLINE)) {
            transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
        }
        paymentDetailsIccWrapper.setDataArqc(paymentDetailsIccWrapper.getDataAac());
        checkCardSupportAndStartDcc();
    }

    /**
     * Marks the refund ONLINE before execution, so resolveApprovalType later sends it to
     * step3_2_executeOnAccessory(true), and a following approval takes the online path. The
     * customer verification computed here survives only when the card is unsupported, because
     * checkCardSupportAndStartDcc replaces it with NONE otherwise.
     */
    private void handleOnlineAuthorization() {
        hasContactlessCard = true;
        transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.ONLINE);
        AccessoryPromptHelper.populateReceiptDetails(new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getDataArqc(), transaction);
        final PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(transaction);
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(customerVerificationDetailed);
        checkCardSupportAndStartDcc();
    }

    /**
     * The configuration must support the card's scheme and source pair; otherwise the workflow
     * returns CARD_NOT_SUPPORTED without executing. On the supported path DCC runs first: aborting
     * it ends the refund as shopper-aborted, and its success starts execution.
     */
    private void checkCardSupportAndStartDcc() {
        if (!getConfiguration().getProcessingOptionsContainer().isSupported(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource())) {
            returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
        } else {
            // We never apply PIN for refunds, regardless of what the card presented decides
            ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
            startDccWorkflow(new AbortableSuccessListener() {
                @Override
                public void aborted() {
                    abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                }

                @Override
                public void success() {
                    step3_1_execute();
                }
            });
        }
    }

    /**
     * Shows the final status code on the reader and reports success only after the display call
     * succeeds. A display failure turns the finished refund into ERROR_TERMINAL_ERROR instead.
     */
    private void showCompletionAndReturn() {
        AccessoryPromptHelper.displayTransactionStatus(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                returnSuccess();
            }

            public void handleFailure(Accessory accessory, MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                handleFailure((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                handleSuccess((Accessory) accessory, (LocalizationPrompt) prompt);
            }

        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType());
    }


    /**
     * Finalizes on a background task after a two-second pause, while the caller returns at once.
     * If the sleep is interrupted, the exception leaves call before step6_finalize is reached, so
     * the refund is not finalized from here.
     */
    private void finalizeAfterDelay() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                Thread.sleep(2000);
                step6_finalize();
                return null;
            }
        });
    }

    /**
     * Only MAGSTRIPE and ICC are offered for filtering, and the configuration may drop either. The
     * resulting set is passed to the reader together with the NFC start.
     */
    void startCardProcessing() {

        EnumSet<AbstractCardProcessingModule.ActiveInterface> activeInterfaces = ActiveInterfaces.filterActiveInterfaces(
                getConfiguration().getProcessingOptionsContainer(), EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC)
        );

        AbstractPaymentAccessory paymentAccessory = transaction.getAccessory();
        paymentAccessory.getCardProcessingModule().startNFCTransaction(transaction, activeInterfaces, new CardProcessingStartTransactionListener() {

            @Override
            public void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction canceledTransaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
                if (hasContactlessCard) {
                    Log.t(TAG, "Skipping alternative card detection. We already have a contactless card");
                    return;
                }
                handleAlternativeCard(cardType, magstripeInformation);
            }

            @Override
            public void appSelection(PaymentAccessory paymentAccessory, DefaultTransaction canceledTransaction, List<ApplicationInformation> candidates) {
                // not used
            }

            @Override
            public void approved(PaymentAccessory paymentAccessory, DefaultTransaction canceledTransaction) {
                handleApproval();
            }

            @Override
            public void cancel(PaymentAccessory paymentAccessory, DefaultTransaction canceledTransaction, AbstractCardProcessingModule.CancelReason cancelReason) {
                handleCancellation(canceledTransaction, cancelReason);
            }

            // Identification is always allowed to continue, and DCC selection on the reader is
            // always refused; DCC runs through startDccWorkflow after the card check instead.
            @Override
            public boolean continueAfterIdentification(PaymentAccessory accessory, DefaultTransaction preparedTransaction) {
                return true;
            }

            @Override
            public boolean dccSelection(PaymentAccessory paymentAccessory, DefaultTransaction canceledTransaction) {
                return false;
            }

            @Override
            public void declined(PaymentAccessory paymentAccessory, DefaultTransaction canceledTransaction) {
                handleDeclined();
            }

            @Override
            public void emvError(final PaymentAccessory accessory, final DefaultTransaction transaction, final AbstractCardProcessingModule.EmvErrorType emvErrorType, final AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                // The callback returns at once, and handleEmvError runs on a background thread
                // after a one-second pause, off the thread that delivered the callback.
                Task.callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() throws InterruptedException {
                        Thread.sleep(1000);
                        handleEmvError(emvErrorType, fallbackStatus);
                        return null;
                    }
                });
            }

            @Override
            public void failure(PaymentAccessory paymentAccessory, DefaultTransaction failedTransaction, MposError error) {
                handleTransactionFailure(failedTransaction, error);
            }

            @Override
            public void identified(PaymentAccessory accessory, DefaultTransaction preparingTransaction) {
                // An identified callback is treated as an internal inconsistency: the receipt is
                // filled from the preparing transaction's AAC, and the refund ends in error, even
                // though continueAfterIdentification allows continuing.
                AccessoryPromptHelper.populateReceiptDetails(new PaymentDetailsIccWrapper((DefaultPaymentDetails) preparingTransaction.getPaymentDetails()).getDataAac(), preparingTransaction);
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Identification steps was triggered incorrectly"));
            }

            @Override
            public void onlineAuthorization(PaymentAccessory paymentAccessory, DefaultTransaction canceledTransaction) {
                handleOnlineAuthorization();
            }

            @Override
            public void pinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation, String[] singleValues) {
                handlePinUpdate(accessory, transaction, pinInformation);
            }
        });

    }

    /**
     * The state is set only when it differs, so repeated PIN updates during one entry leave it
     * unchanged; the PIN entry prompt is shown on every update.
     */
    protected void handlePinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation) {
        if (!TransactionState.AWAITING_PIN.equals(transaction.getState())) {
            transaction.setState(TransactionState.AWAITING_PIN);
        }
        AccessoryPromptHelper.showPinEntry(accessory, pinInformation);
    }

    /**
     * Chooses the error code in order. A failed transaction whose status is ERROR gets a code
     * derived from the server error; otherwise an ACCESSORY_BATTERY_LOW error gives
     * ERROR_TERMINAL_BATTERY_LOW, and anything else gives ERROR_TERMINAL_ERROR. The receipt is
     * filled from the failed transaction's AAC, not the workflow's own transaction.
     */
    protected void handleTransactionFailure(DefaultTransaction failedTransaction, MposError error) {
        AccessoryPromptHelper.populateReceiptDetails(new PaymentDetailsIccWrapper((DefaultPaymentDetails) failedTransaction.getPaymentDetails()).getDataAac(), failedTransaction);
        errorTransaction(failedTransaction.getStatus() == TransactionStatus.ERROR ? getStatusDetailsCodeForServerError(error, failedTransaction) : error.getErrorType() == ErrorType.ACCESSORY_BATTERY_LOW ? TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW : TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
    }

    /**
     * Maps USER_CANCELED to ABORTED_SHOPPER_ABORTED, NFC_TIMED_OUT to
     * ABORTED_PRESENT_CARD_TIMED_OUT, and every other reason to ABORTED_SHOPPER_REMOVED_CARD.
     * Because equals is called on the constants, a null reason falls into the last case.
     */
    protected void handleCancellation(DefaultTransaction canceledTransaction, AbstractCardProcessingModule.CancelReason cancelReason) {
        AccessoryPromptHelper.populateReceiptDetails(new PaymentDetailsIccWrapper((DefaultPaymentDetails) canceledTransaction.getPaymentDetails()).getDataAac(), canceledTransaction);
        abortTransaction(AbstractCardProcessingModule.CancelReason.USER_CANCELED.equals(cancelReason) ? TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED : AbstractCardProcessingModule.CancelReason.NFC_TIMED_OUT.equals(cancelReason) ? TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT : TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
    }

    /**
     * The internal state moves to POST_PAYMENT and the transaction to AWAITING_COMPLETION before
     * the completion screen, whose success ends the workflow with returnSuccess.
     */
    protected void handlePostPayment() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        showCompletionAndReturn();
    }

    /**
     * Reached from the approved, decline and pending execute outcomes. OFFLINE refunds show their
     * status and finalize after a delay; any other type is handed back to the reader through
     * step3_2_executeOnAccessory(true).
     */
    void resolveApprovalType() {
        if (transaction.getFlags().getApprovalType().equals(TransactionFlags.ApprovalType.OFFLINE)) {
            completeOnAccessory();
        } else {
            step3_2_executeOnAccessory(true);
        }
    }

    /**
     * Offline completion path: shows the status on the reader, then finalizes after the delay.
     * Unlike showCompletionAndReturn, it does not call returnSuccess.
     */
    void completeOnAccessory() {
        AccessoryPromptHelper.displayTransactionStatus(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                finalizeAfterDelay();
            }

            public void handleFailure(Accessory accessory, MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                handleFailure((Accessory) accessory, error);
            }

            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                handleSuccess((Accessory) accessory, (LocalizationPrompt) prompt);
            }

        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType());

    }

    /**
     * Resets per-run state before prompting. The flag is cleared so alternative cards are handled
     * again, and the approval type starts as OFFLINE, which handleOnlineAuthorization may later
     * raise to ONLINE.
     */
    @Override
    protected void internalStart() {
        Log.i(TAG, "starting...");
        hasContactlessCard = false;
        transaction.getFlags().setApprovalType(TransactionFlags.ApprovalType.OFFLINE);
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        presentCard();
    }

    /**
     * Execution runs in an ExecuteFragment. Approved, decline and pending all lead to
     * resolveApprovalType, so the next step follows the approval type rather than the outcome
     * itself. A failure is passed to step3_2_executeOnAccessory with its error, unableToGoOnline
     * ends the transaction in error with a server-derived code, and replaced does nothing.
     */
    @Override
    protected void step3_1_execute() {
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        DefaultPaymentListener defaultPaymentListener = new DefaultPaymentListener() {
            @Override
            public void approved() {
                resolveApprovalType();
            }

            @Override
            public void decline() {
                resolveApprovalType();
            }

            @Override
            public void failure(MposError error) {
                step3_2_executeOnAccessory(error);
            }

            @Override
            public void pending() {
                resolveApprovalType();
            }

            @Override
            public void replaced(DefaultTransaction toVoidTransaction, DefaultTransaction newTransaction) {
            }

            @Override
            public void unableToGoOnline(MposError mposError) {
                errorTransaction(getStatusDetailsCodeForServerError(mposError, transaction), mposError);
            }
        };

        final ExecuteFragment executeFragment = new ExecuteFragment(transaction, this, defaultPaymentListener);
        // The fragment is stored in the inherited workflowFragment field before start, so the
        // field already refers to it while it runs.
        workflowFragment = executeFragment;

        workflowFragment.start();
    }

}
