/*
 * Runs a chip card payment in which the card is started on the accessory, and an online
 * authorization request from the card is answered by reporting the terminal unable to go online,
 * so that the card's later decline is what triggers the real server authorization through
 * ExecuteFragment. Control moves through chains of asynchronous listeners: the card module's
 * callbacks lead to the online step, then to server-driven signature and PIN checks through
 * successive workflow fragments, and finally to FinalizeFragment or a direct success. The
 * transaction object, the inherited workflowFragment (replaced at each step) and the workflowEnded
 * flag are shared across these callbacks. The three overridden return methods each wait for card
 * removal and show the completion status before handing the result to the base class.
 */
package io.mpos.magstripe.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.TransactionOperations;
import io.mpos.callbacks.BooleanSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.workflow.fragment.ExecuteFragment;
import io.mpos.workflow.fragment.FinalizeFragment;
import io.mpos.workflow.fragment.CustomerIdentificationFragment;
import io.mpos.workflow.fragment.SignatureVerificationFragment;
import io.mpos.workflow.fragment.UnableToGoOnlineFragment;
import io.mpos.resolvecard.CardResolutionState;
import io.mpos.processing.support.CardRemovalDetector;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelFailureListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.PaymentDetailsCustomerVerificationHelper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;
import java.util.Locale;

/**
 * Payment workflow for chip cards that defers the online decision until after the card has
 * declined, as traced through startCardTransaction and its listener.
 */
public class QuickChipIccWorkflow extends AbstractPaymentWorkflow {
    private static final String TAG = "QuickChipICCWorkflow";
    /**
     * Waits for the card to leave the reader; it is built once from the transaction's accessory,
     * so it keeps watching that accessory even if the transaction's accessory were later replaced.
     */
    private CardRemovalDetector cardRemovalMonitor;
    /**
     * Set by every overridden return method so that a card-removal callback still pending from
     * promptAfterCardRemoval does not draw a new prompt over the final result.
     */
    private boolean workflowEnded;

    public QuickChipIccWorkflow(TransactionOperations transactionOperations, Configuration configuration,
            Locale locale, DefaultTransaction defaultTransaction) {

        super(transactionOperations, configuration, locale, defaultTransaction);

        // The removal detector is bound to the accessory here rather than per call, so both
        // handleCardRemoval and promptAfterCardRemoval share one detector.
        this.cardRemovalMonitor = new CardRemovalDetector(defaultTransaction.getAccessory());
    }

    /**
     * Entry point called by the base class; it resets card-side state and then starts the step
     * chain with step1_run.
     */
    @Override
    protected void internalStart() {
        Log.t(TAG, "starting workflow: " + this);
        // Stops the accessory from returning to its idle screen on a timer while the workflow is
        // still showing its own prompts.
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        ((DefaultPaymentDetails) transaction.getPaymentDetails())
                .setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        step1_run();
    }

    /**
     * Abort path: the base-class abort result is delivered only after the card is out and the
     * status has been displayed, in that order.
     */
    @Override
    protected void returnAbortSuccess() {
        // Marked before the asynchronous removal wait starts, so any earlier removal listener
        // already sees the workflow as ended.
        workflowEnded = true;
        handleCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, Void aVoid) {
                        QuickChipIccWorkflow.super.returnAbortSuccess();
                    }
                });
            }
        });
    }

    /**
     * Success path, sequenced like returnAbortSuccess: card removal, then status display, then the
     * base-class success.
     */
    @Override
    protected void returnSuccess() {
        workflowEnded = true;
        handleCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, Void aVoid) {
                        QuickChipIccWorkflow.super.returnSuccess();
                    }
                });
            }
        });
    }


    /**
     * Failure path with the same removal-then-display sequence; the error is captured as final so
     * it can be passed on from the innermost listener.
     */
    @Override
    protected void returnFailure(final MposError error) {
        workflowEnded = true;

        handleCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, Void aVoid) {
                        QuickChipIccWorkflow.super.returnFailure(error);
                    }
                });
            }
        });
    }

    /**
     * Wraps the detector's three-way listener into a success-only one: removal calls the given
     * listener, a detector failure is turned into returnFailure, and a cancel is ignored, so the
     * given listener is then never called.
     */
    private void monitorCardRemoval(final GenericOperationSuccessListener<Accessory, Void> listener) {
        this.cardRemovalMonitor.waitForCardRemoval(new GenericOperationSuccessCancelFailureListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                listener.onOperationSuccess(accessory, null);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                returnFailure(error);
            }

            @Override
            public void onOperationCancel(Accessory accessory) {
                // do nothing
            }
        }, true);
    }

    /**
     * Shows a remove-card prompt and waits for removal before calling the listener; the flag
     * chooses whether the prompt carries the transaction status, and the status code and type are
     * passed to the prompt helper for that text.
     */
    private void handleCardRemoval(boolean waitForStatusDisplay,
            final GenericOperationSuccessListener<Accessory, Void> listener) {
        // With no accessory or no card in the reader there is nothing to wait for, so the listener
        // is called at once (with a null accessory in the first case).
        if (transaction.getAccessory() != null && transaction.getAccessory().isCardPresent()) {
            LocalizationPrompt localizationPrompt;
            if (waitForStatusDisplay) {
                localizationPrompt = LocalizationPrompt.REMOVE_CARD_WITH_STATUS;
            } else {
                localizationPrompt = LocalizationPrompt.REMOVE_CARD;
            }

            // State is switched to AWAITING_CARD_REMOVAL before the prompt is shown, so observers
            // see the wait before the shopper does.
            transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);

            AccessoryPromptHelper.showPrompt(transaction.getAccessory(),
                    new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                        @Override
                        public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                            monitorCardRemoval(listener);
                        }

                        // If the prompt cannot be shown, removal is never awaited and the workflow
                        // fails with the prompt's error instead.
                        @Override
                        public void onOperationFailure(Accessory accessory, MposError error) {
                            returnFailure(error);
                        }
                    }, localizationPrompt, transaction.getStatusDetails().getCode(), transaction.getType());
        } else {
            listener.onOperationSuccess(transaction.getAccessory(), null);
        }
    }

    /**
     * First step: announces that execution is pending, shows the processing prompt, and only when
     * the display has succeeded starts the card transaction.
     */
    private void step1_run() {
        AbstractPaymentAccessory accessory = transaction.getAccessory();
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);
        AccessoryPromptHelper.displayPrompt(accessory,
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        startCardTransaction();
                    }

                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        // A display failure ends the transaction as a terminal error carrying the
                        // accessory's error, before any card processing has begun.
                        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                    }
                }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Asks the accessory to let the shopper choose among the card's applications, using a
     * localized, centered title built from the transaction.
     */
    private void requestApplicationSelection(List<ApplicationInformation> applications) {
        String[] localizedApplications = LocalizationServer.getInstance()
                .getCenteredLocalizationArray(
                        LocalizationPromptParameters.createFromTransaction(transaction,
                                LocalizationPrompt.APPLICATION_SELECTION).build());
        // The state change happens before the request so listeners see the wait for selection
        // while the accessory shows the list.
        transaction.propagateStateChange(TransactionState.AWAITING_APPLICATION_SELECTION);

        transaction.getAccessory().getInteractionModule()
                .requestApplicationSelection(applications,
                        localizedApplications, new InteractionApplicationSelectionListener() {

                            @Override
                            public void success(Accessory accessory, List<ApplicationInformation> applications,
                                    ApplicationInformation application) {
                                continueAfterApplicationSelection(application);
                            }

                            // Any selection failure, including one reported with an error, ends
                            // the transaction through the generic errorTransaction without passing
                            // the error on.
                            @Override
                            public void failure(Accessory accessory, List<ApplicationInformation> applications,
                                    MposError mposError) {
                                errorTransaction();
                            }
                        });
    }

    /**
     * After a choice, the processing prompt is shown first and the card module is resumed only
     * once that display succeeds.
     */
    private void continueAfterApplicationSelection(final ApplicationInformation application) {
        AccessoryPromptHelper.displayPrompt(transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                        continueWithApplication(application);
                    }

                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                        errorTransaction();
                    }
                }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Resumes the card transaction with the chosen application; only a failure is handled here,
     * and a success callback takes no action.
     */
    private void continueWithApplication(ApplicationInformation application) {
        transaction.getAccessory().getCardProcessingModule()
                .continueTransactionWithAppSelection(transaction, application,
                new GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {
                    @Override
                    public void onOperationFailure(PaymentAccessory mPaymentAccessory, MposError error) {
                        errorTransaction();
                    }

                    @Override
                    public void onOperationSuccess(PaymentAccessory mPaymentAccessory,
                            DefaultTransaction transaction) {
                    }

                });
    }

    /**
     * Starts card processing and maps each card-module callback onto a workflow step; the
     * whitelist accessory's transaction counter is passed along when available.
     */
    private void startCardTransaction() {
        PaymentAccessory accessory = transaction.getAccessory();
        WhitelistAccessory whitelistAccessory = accessory.getWhitelistAccessory();
        // Stays null when the accessory has no whitelist accessory, and the card module is then
        // started with a null counter.
        Integer transactionCounter = null;

        if (whitelistAccessory != null) {
            transactionCounter = whitelistAccessory.getTransactionCounter();
        }

        accessory.getCardProcessingModule().startTransaction(transaction, new CardProcessingStartTransactionListener() {

            // An offline approval is not accepted: the TC tag data is copied into the receipt
            // details and the transaction is ended with ERROR_APPROVED_OFFLINE.
            @Override
            public void approved(PaymentAccessory accessory, DefaultTransaction transaction) {
                Log.d(TAG, "Transaction falsely approved offline. Voiding transaction");
                PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(
                        QuickChipIccWorkflow.this.transaction.getPaymentDetails());
                TlvObject[] tagData = wrapper.getDataTc();
                AccessoryPromptHelper.populateReceiptDetails(tagData, QuickChipIccWorkflow.this.transaction);
                errorTransaction(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE,
                        new DefaultMposError(ErrorType.ACCESSORY_ERROR,
                                "Transaction was incorrectly approved online"));
            }

            // Card-side failure: AAC tag data is copied to the receipt, and the error type picks
            // the status code, for example ACCESSORY_BATTERY_LOW gives ERROR_TERMINAL_BATTERY_LOW
            // while any other type gives ERROR_TERMINAL_ERROR.
            @Override
            public void failure(PaymentAccessory accessory, DefaultTransaction transaction, MposError error) {
                PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(
                        (DefaultPaymentDetails) transaction.getPaymentDetails());
                TlvObject[] tagData = wrapper.getDataAac();
                AccessoryPromptHelper.populateReceiptDetails(tagData, transaction);

                // Default is error, we need to distinguish as if battery low we can return specific status
                TransactionStatusDetailsCodes statusCode = TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;
                if (error.getErrorType() == ErrorType.ACCESSORY_BATTERY_LOW) {
                    statusCode = TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW;
                }

                errorTransaction(statusCode, error);
            }

            // A decline has two meanings here. When the unable-to-go-online flag was set by
            // onlineAuthorization, the decline is the expected card response and the workflow goes
            // online; otherwise it is a real decline and the transaction is voided.
            @Override
            public void declined(PaymentAccessory mPaymentAccessory, DefaultTransaction transaction) {
                Log.d(TAG, "Terminal declined");
                if(QuickChipIccWorkflow.this.transaction.isUnableToGoOnline()) {
                    // unable to go online flow was inserted
                    promptAfterCardRemoval();
                    goOnline();
                    return;
                }
                
                // Real decline: AAC tag data is copied to the receipt before voidTransaction ends
                // the payment.
                PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(
                        (DefaultPaymentDetails) transaction.getPaymentDetails());
                TlvObject[] tagData = wrapper.getDataAac();
                AccessoryPromptHelper.populateReceiptDetails(tagData, QuickChipIccWorkflow.this.transaction);
                voidTransaction();
            }

            // ARQC tag data is copied to the receipt and the verification method is derived from
            // the transaction before the unable-to-go-online fragment starts.
            @Override
            public void onlineAuthorization(PaymentAccessory accessory, DefaultTransaction transaction) {
                Log.d(TAG, "Terminal requires online authorization");
                PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(
                        (DefaultPaymentDetails) transaction.getPaymentDetails());
                TlvObject[] tagData = wrapper.getDataArqc();
                AccessoryPromptHelper.populateReceiptDetails(tagData, transaction);

                PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper
                        .getCustomerVerificationDetailed(QuickChipIccWorkflow.this.transaction);
                ((DefaultPaymentDetails) QuickChipIccWorkflow.this.transaction.getPaymentDetails())
                        .setCustomerVerificationDetailed(customerVerificationDetailed);
                Log.d(TAG, "Starting QuickChip workflow by reporting unable to go online");
                // Passing false sets the transaction's unable-to-go-online flag to true, which the
                // declined callback above checks to send the payment online.
                startUnableToGoOnlineWorkflow(false);
            }

            // The card module continues past identification only when the configured processing
            // options support the card's scheme and source.
            @Override
            public boolean continueAfterIdentification(PaymentAccessory mPaymentAccessory,
                    DefaultTransaction transaction) {
                return getConfiguration().getProcessingOptionsContainer().isSupported(
                        transaction.getPaymentDetails().getScheme(),
                        transaction.getPaymentDetails().getSource());
            }

            // Always answers false to the card module's currency-conversion question.
            @Override
            public boolean dccSelection(PaymentAccessory mPaymentAccessory, DefaultTransaction transaction) {
                return false;
            }

            @Override
            public void alternativeCard(PaymentAccessory mPaymentAccessory, DefaultTransaction transaction,
                    AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
            }

            // Application choice is handed to the shopper through requestApplicationSelection,
            // which later resumes the card module via continueWithApplication.
            @Override
            public void appSelection(PaymentAccessory mPaymentAccessory, DefaultTransaction transaction,
                    List<ApplicationInformation> applications) {
                requestApplicationSelection(applications);
            }

            // AAC tag data is copied to the receipt and the cancel reason selects the abort
            // status: CARD_REMOVED gives ABORTED_SHOPPER_REMOVED_CARD, USER_CANCELED gives
            // ABORTED_SHOPPER_ABORTED, UNKNOWN aborts without a specific code.
            @Override
            public void cancel(PaymentAccessory accessory, DefaultTransaction transaction,
                    AbstractCardProcessingModule.CancelReason cancelReason) {
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(
                        (DefaultPaymentDetails) transaction.getPaymentDetails());
                TlvObject[] tagData = iccWrapper.getDataAac();
                AccessoryPromptHelper.populateReceiptDetails(tagData, transaction);

                switch (cancelReason) {
                case CARD_REMOVED:
                    abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                    break;
                case USER_CANCELED:
                    abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                    break;
                case UNKNOWN:
                    Log.w(TAG, "cancelReason == UNKNOWN");
                    abortTransaction();
                    break;
                // Any other reason takes no action, so the transaction is left without an abort
                // from this callback.
                default:
                    break;
                }
            }

            // EMV errors and their fallback status are passed unchanged to the inherited
            // handleEmvError.
            @Override
            public void emvError(PaymentAccessory mPaymentAccessory, DefaultTransaction transaction,
                    AbstractCardProcessingModule.EmvErrorType emvErrorType,
                    AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                QuickChipIccWorkflow.this.handleEmvError(emvErrorType, fallbackStatus);
            }

            // An identified callback is treated as a card this workflow cannot process and hands
            // the payment back through the fallback path.
            @Override
            public void identified(PaymentAccessory mPaymentAccessory, DefaultTransaction transaction) {
                returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
            }

            // PIN entry progress is shown on the accessory; the localized lines from the card
            // module are not used.
            @Override
            public void pinUpdate(PaymentAccessory accessory, DefaultTransaction transaction,
                    PinInformation pinInformation, String[] localizedLines) {
                AccessoryPromptHelper.showPinEntry(accessory, pinInformation);
            }
        }, transactionCounter);
    }

    /**
     * Waits in the background for the card to be removed after an unable-to-go-online decline,
     * then restores a prompt that suits the current transaction state.
     */
    private void promptAfterCardRemoval() {
        Log.d(TAG, "awaiting card removal");

        // Unlike handleCardRemoval, no remove-card prompt is shown and nothing happens when there
        // is no accessory or no card present.
        if ((this.transaction.getAccessory() == null) || (!this.transaction.getAccessory().isCardPresent())) {
            return; // No prompt needed
        }

        this.transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);
        monitorCardRemoval(new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void aVoid) {
                // By the time the card is removed the workflow may already have returned a result;
                // in that case no prompt is drawn.
                if (workflowEnded) {
                    return;
                }

                LocalizationPrompt prompt;
                // The state picks the prompt, for example AWAITING_SIGNATURE shows
                // PROVIDE_SIGNATURE, AWAITING_IDENTIFICATION shows PROVIDE_IDENTIFICATION, and any
                // other state shows PROCESSING_TRANSACTION.
                if (transaction.getState() == TransactionState.AWAITING_SIGNATURE) {
                    prompt = LocalizationPrompt.PROVIDE_SIGNATURE;
                } else if (transaction.getState() == TransactionState.AWAITING_IDENTIFICATION) {
                    prompt = LocalizationPrompt.PROVIDE_IDENTIFICATION;
                } else {
                    prompt = LocalizationPrompt.PROCESSING_TRANSACTION;
                }

                showPrompt(prompt);
            }
        });
    }

    /**
     * Displays a prompt as a side effect only; both success and failure of the display are
     * ignored, so it never changes the workflow's course.
     */
    private void showPrompt(LocalizationPrompt prompt) {
        AccessoryPromptHelper.displayPrompt(this.transaction.getAccessory(),
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                    }

                    @Override
                    public void onOperationFailure(Accessory accessory, MposError error) {
                    }
                }, prompt);
    }

    /**
     * Starts the fragment that tells the card the terminal could not go online; its failure ends
     * the transaction as a terminal error and its success leaves the next move to the card
     * module's callbacks.
     */
    private void startUnableToGoOnlineWorkflow(boolean transactionApproved) {
        // The flag is the inverse of the argument, so the call from onlineAuthorization with false
        // marks the transaction unable to go online.
        this.transaction.setUnableToGoOnline(!transactionApproved);
        this.workflowFragment = new UnableToGoOnlineFragment(this.transaction, this, transactionApproved,
                new DefaultPaymentListener() {
                    @Override
                    public void failure(MposError error) {
                        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                    }

                    @Override
                    public void success() {
                        // No additional actions required
                    }
                });
        this.workflowFragment.start();
    }

    /**
     * Sends the transaction to the server through ExecuteFragment and routes its outcome: approved
     * or pending go to onApprovedOnline, a decline to declineTransaction, and errors to
     * errorTransaction.
     */
    private void goOnline() {
        Log.d(TAG, "Going online");
        // The workflow state moves to IN_PAYMENT before the server call; the later steps move it
        // to POST_PAYMENT.
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        this.workflowFragment = new ExecuteFragment(this.transaction, this, new DefaultPaymentListener() {
            @Override
            public void approved() {
                onApprovedOnline();
            }

            // Pending is routed like approved because onApprovedOnline reads the transaction
            // status to decide whether server-side verification is still needed.
            @Override
            public void pending() {
                onApprovedOnline();
            }

            @Override
            public void decline() {
                declineTransaction();
            }

            @Override
            public void failure(MposError error) {
                // The status code is derived from the server error and the transaction by the
                // inherited helper.
                errorTransaction(getStatusDetailsCodeForServerError(error, transaction), error);
            }

            @Override
            public void replaced(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {
                // Do nothing
            }

            // A failure to reach the server at this stage ends the transaction with
            // ERROR_SERVER_UNAVAILABLE rather than falling back again.
            @Override
            public void unableToGoOnline(MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE, error);
            }
        });
        this.workflowFragment.start();
    }

    /**
     * Splits handling by execute route, since the two routes accept different statuses as
     * authorized.
     */
    private void onApprovedOnline() {
        Log.d(TAG, "Transaction approved online.");
        TransactionExecuteRoute route = this.transaction.getExecuteRoute();

        if (route == TransactionExecuteRoute.EXTERNAL) {
            onApprovedExternalRoute();
        } else {
            onApprovedInternalRoute();
        }
    }

    /**
     * On the external route only PENDING counts as authorized and leads to server verification;
     * any other status, including APPROVED, is declined.
     */
    private void onApprovedExternalRoute() {
        Log.d(TAG, "Transaction approved online - Route external");
        TransactionStatus status = this.transaction.getStatus();

        if (status == TransactionStatus.PENDING) {
            // Authorized
            handleServerCvm();
        } else {
            // Not authorized
            declineTransaction();
        }
    }

    /**
     * On the internal route PENDING still needs verification, APPROVED or ACCEPTED completes
     * directly, and anything else is declined.
     */
    private void onApprovedInternalRoute() {
        Log.d(TAG, "Transaction approved online - Route internal");
        TransactionStatus status = this.transaction.getStatus();

        if (status == TransactionStatus.PENDING) {
            // Authorized
            handleServerCvm();
        } else if ((status == TransactionStatus.APPROVED) || (status == TransactionStatus.ACCEPTED)) {
            // Authorized
            completeApprovedTransaction();
        } else {
            // Not authorized
            declineTransaction();
        }
    }

    /**
     * Marks the payment as finished server-side and signals AWAITING_COMPLETION before the
     * card-removal and status-display sequence in returnSuccess.
     */
    private void completeApprovedTransaction() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        this.transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        returnSuccess();
    }

    /**
     * Copies AAC tag data to the receipt and voids the transaction with
     * DECLINED_CARD_OR_TERMINAL_DECLINED.
     */
    private void declineTransaction() {
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(
                (DefaultPaymentDetails) transaction.getPaymentDetails());
        TlvObject[] tagData = iccWrapper.getDataAac();
        AccessoryPromptHelper.populateReceiptDetails(tagData, transaction);
        voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
    }

    /**
     * Applies the server's verification requirement, then runs signature verification if required
     * and continues to PIN verification only after a verified signature.
     */
    private void handleServerCvm() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        // Must run before the requiresSignature and requiresPin checks, since those read the
        // transaction the requirement has just updated.
        applyServerBasedCvmRequirement();

        if (AccessoryPromptHelper.requiresSignature(this.transaction)) {
            // Handles signature verification
            this.workflowFragment = new SignatureVerificationFragment(this.transaction, this,
                    new BooleanSuccessListener() {
                        @Override
                        public void success(boolean signatureVerified) {
                            if (signatureVerified) {
                                Log.d(TAG, "signature verified, we continue now");
                                runOnlinePinVerification();
                            } else {
                                // A rejected signature records a merchant-abort error on the
                                // transaction and aborts with ABORTED_MERCHANT_ABORTED.
                                Log.d(TAG, "signature was NOT verified, aborting now");
                                transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED,
                                        "transaction aborted by merchant"));
                                abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                            }
                        }
                    }, new DefaultPaymentListener() {
                        // A failure inside the signature fragment voids the transaction rather
                        // than reporting the fragment's error.
                        @Override
                        public void failure(MposError error) {
                            voidTransaction();
                        }
                    });
            this.workflowFragment.start();
        } else {
            runOnlinePinVerification();
        }
    }

    /**
     * Runs online PIN verification when required and on success asks the server for final
     * approval; without a PIN requirement it goes straight to step6_finalize.
     */
    private void runOnlinePinVerification() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        if (AccessoryPromptHelper.requiresPin(this.transaction)) {
            this.workflowFragment = new CustomerIdentificationFragment(this.transaction, this, new BooleanSuccessListener() {
                @Override
                public void success(boolean pinVerified) {
                    if (pinVerified) {
                        runServerApproval();
                    } else {
                        // A PIN that fails verification voids the transaction as a card or
                        // terminal decline, so runServerApproval is not reached.
                        voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                    }
                }
            }, new DefaultPaymentListener() {
                @Override
                public void failure(MposError error) {
                    voidTransaction();
                }
            });
            this.workflowFragment.start();
        } else {
            step6_finalize();
        }
    }

    /**
     * Final server approval through FinalizeFragment: approval returns success, a decline returns
     * the error already stored on the transaction, and a failure is mapped to a server-error
     * status code.
     */
    protected void runServerApproval() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        this.workflowFragment = new FinalizeFragment(this.transaction, this, new DefaultPaymentListener() {
            @Override
            public void approved() {
                returnSuccess();
            }

            // The decline carries no error of its own, so the transaction's stored error is passed
            // to returnFailure.
            @Override
            public void decline() {
                returnFailure(transaction.getError());
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, transaction), error);
            }
        });
        this.workflowFragment.start();
    }
}
