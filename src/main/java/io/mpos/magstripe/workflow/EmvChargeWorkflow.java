/*
 * Runs an EMV card charge on a payment accessory as a chain of asynchronous callbacks.
 * internalStart resets the customer verification detail and shows a processing prompt.
 * startCardProcessing then starts the card transaction and routes each accessory event, such as
 * application selection, DCC, online authorization, approval, decline, cancellation and EMV
 * errors, to a handler. Online authorization continues in step3_1_execute, and an approval leads
 * through card removal to step4_signature. The success, failure and abort-success exits are
 * overridden so that card removal and a completion status display come before the inherited
 * handler runs.
 */
package io.mpos.magstripe.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.TransactionOperations;
import io.mpos.callbacks.AbortableSuccessListener;
import io.mpos.resolvecard.CardResolutionState;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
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
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;
import java.util.Locale;

public class EmvChargeWorkflow extends AbstractPaymentWorkflow {

    public EmvChargeWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction transaction) {
        super(transactionOperations, configuration, locale, transaction);
    }

    /**
     * Moves the transaction to AWAITING_EXECUTION and shows the processing prompt. The card
     * transaction is started only from the prompt's success callback, so nothing reaches the card
     * before the prompt is on screen. A prompt failure ends the transaction with
     * ERROR_TERMINAL_ERROR.
     */
    private void prepareAccessory() {
        final AbstractPaymentAccessory paymentAccessory = transaction.getAccessory();
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        AccessoryPromptHelper.showPrompt(paymentAccessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationSuccess(Accessory result, LocalizationPrompt localizationPrompt) {
                startCardProcessing();
            }

            @Override
            public void onOperationFailure(Accessory result, MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
            
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Fills the receipt details from the AAC data, then picks a status details code. A transaction
     * already in ERROR status takes the code derived from the server error, which wins over the
     * error type. Otherwise ACCESSORY_BATTERY_LOW maps to ERROR_TERMINAL_BATTERY_LOW and anything
     * else maps to ERROR_TERMINAL_ERROR. For example, a battery error while the status is still
     * PENDING gives ERROR_TERMINAL_BATTERY_LOW.
     */
    private void handleError(MposError error) {
        // The cast needs the payment details to be a DefaultPaymentDetails; any other type throws
        // ClassCastException here.
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());

        AccessoryPromptHelper.populateReceiptDetails(wrapper.getDataAac(), transaction);

        TransactionStatusDetailsCodes transactionStatusDetailsCode;

        if (transaction.getStatus() == TransactionStatus.ERROR) {
            transactionStatusDetailsCode = getStatusDetailsCodeForServerError(error, transaction);
        } else if (error.getErrorType() == ErrorType.ACCESSORY_BATTERY_LOW) {
            transactionStatusDetailsCode = TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW;
        } else {
            transactionStatusDetailsCode = TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;
        }

        errorTransaction(transactionStatusDetailsCode, error);
    }

    /**
     * Shows the processing prompt again after the shopper's choice, and only then hands the chosen
     * application back to the card processing module. A prompt failure errors the transaction
     * without a specific status details code.
     */
    private void continueWithApplication(final ApplicationInformation application) {
        AccessoryPromptHelper.showPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationSuccess(Accessory result, LocalizationPrompt localizationPrompt) {
                continueWithAppSelection(application);
            }

            @Override
            public void onOperationFailure(Accessory result, MposError error) {
                errorTransaction();
            }

        }, LocalizationPrompt.PROCESSING_TRANSACTION);

    }

    /**
     * Waits for the card to be removed, then notifies the listener.
     * Without a present card the listener is notified right away.
     */
    private void awaitCardRemoval(final GenericOperationSuccessListener<Accessory, Void> listener) {
        // The workflow state moves to POST_PAYMENT before the presence check, so it changes even
        // when no card has to be removed.
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        // With no accessory, or with no card inserted, the listener runs at once; in the first
        // case it receives a null accessory.
        if (transaction.getAccessory() == null || !transaction.getAccessory().isCardPresent()) {
            listener.onOperationSuccess(transaction.getAccessory(), null);
            return;
        }

        // Only a present card reaches removal detection, and the transaction reports
        // AWAITING_CARD_REMOVAL while it waits.
        transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);

        // Removal success resumes the caller's listener. A failure goes through the overridden
        // returnFailure, which checks card presence again before reporting. A cancel aborts the
        // transaction as merchant-aborted.
        CardProcessingRemoveCardListener removeCardListener = new CardProcessingRemoveCardListener() {

            public void success(PaymentAccessory accessory) {
                listener.onOperationSuccess(accessory, null);
            }

            public void failure(PaymentAccessory accessory, MposError error) {
                returnFailure(error);
            }

            public void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason cancelReason) {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
            }
        };

        transaction.getAccessory().getCardProcessingModule().detectCardRemoval(removeCardListener);
    }

    /**
     * Builds the centred, localized application selection text from the transaction, marks the
     * transaction AWAITING_APPLICATION_SELECTION and asks the interaction module to pick from the
     * card's list. The pick goes to continueWithApplication, and a failure errors the transaction.
     */
    private void selectApplication(List<ApplicationInformation> applicationInformationList) {
        final LocalizationPromptParameters parameters = LocalizationPromptParameters
                .createFromTransaction(transaction, LocalizationPrompt.APPLICATION_SELECTION).build();
        String[] customerInfo = LocalizationServer.getInstance().getCenteredLocalizationArray(parameters);

        transaction.propagateStateChange(TransactionState.AWAITING_APPLICATION_SELECTION);

        transaction.getAccessory().getInteractionModule().requestApplicationSelection(applicationInformationList, customerInfo, new InteractionApplicationSelectionListener() {

            @Override
            public void success(Accessory accessory, List<ApplicationInformation> applicationInformationList, ApplicationInformation applicationInformation) {
                continueWithApplication(applicationInformation);
            }

            @Override
            public void failure(Accessory accessory, List<ApplicationInformation> applicationInformationList, MposError error) {
                errorTransaction();
            }
        });
    }

    /**
     * Shows a removal prompt and then waits for removal through awaitCardRemoval. When plusStatus
     * is true, as in the three overridden exits, REMOVE_CARD_WITH_STATUS is selected. When it is
     * false, as in finishWithSignature, REMOVE_CARD is selected. The status details code and
     * transaction type are passed to the prompt either way.
     */
    private void promptCardRemoval(final boolean plusStatus, final GenericOperationSuccessListener<Accessory, Void> listener) {
        // When no card is present, the prompt and awaitCardRemoval are both skipped, so the
        // POST_PAYMENT workflow state is not set on this path.
        if (transaction.getAccessory() == null || !transaction.getAccessory().isCardPresent()) {
            listener.onOperationSuccess(transaction.getAccessory(), null);
            return;
        }

        LocalizationPrompt prompt = (plusStatus) ? LocalizationPrompt.REMOVE_CARD_WITH_STATUS : LocalizationPrompt.REMOVE_CARD;
        AccessoryPromptHelper.showPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

            @Override
            public void onOperationSuccess(Accessory result, LocalizationPrompt localizationPrompt) {
                awaitCardRemoval(listener);
            }

            @Override
            public void onOperationFailure(Accessory result, MposError error) {
                returnFailure(error);
            }

        }, prompt, transaction.getStatusDetails().getCode(), transaction.getType());
    }

    /**
     * Starts the card transaction on the accessory and reacts to its callbacks.
     */
    private void startCardProcessing() {
        // The whitelist accessory's transaction counter is read before the transaction starts and
        // is passed to startTransaction. It stays null when there is no whitelist accessory.
        final PaymentAccessory paymentAccessory = transaction.getAccessory();
        WhitelistAccessory whitelistAccessory = paymentAccessory.getWhitelistAccessory();
        Integer previousTransactionCounterValue = whitelistAccessory != null ? whitelistAccessory.getTransactionCounter() : null;
        // Each callback below forwards one card processing event to this workflow's handlers;
        // callback parameters named transaction or tx hide the workflow field.
        paymentAccessory.getCardProcessingModule().startTransaction(transaction, new CardProcessingStartTransactionListener() {

            public void failure(PaymentAccessory accessory, DefaultTransaction transaction, MposError error) {
                handleError(error);
            }

            public void identified(PaymentAccessory accessory, DefaultTransaction transaction) {
                // Ends this attempt through returnFallback with CARD_NOT_SUPPORTED.
                returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
            }

            public boolean continueAfterIdentification(PaymentAccessory accessory, DefaultTransaction defaultTransaction) {
                // Processing continues only when the configured processing options support the
                // card's scheme together with its source, both read from the payment details found
                // at identification.
                boolean canProcessTransactionForPaymentDetails = getConfiguration()
                        .getProcessingOptionsContainer()
                        .isSupported(defaultTransaction.getPaymentDetails().getScheme(), defaultTransaction.getPaymentDetails().getSource());
                return canProcessTransactionForPaymentDetails;
            }

            public void alternativeCard(PaymentAccessory accessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
            }

            public void appSelection(PaymentAccessory accessory, DefaultTransaction transaction, List<ApplicationInformation> applications) {
                selectApplication(applications);
            }

            // Starts the DCC workflow and returns true at once, while the outcome arrives later.
            // On success, the card transaction continues with the DCC selection on the accessory
            // captured at start. An abort ends it as shopper-aborted.
            public boolean dccSelection(final PaymentAccessory accessory, final DefaultTransaction transaction) {
                startDccWorkflow(new AbortableSuccessListener() {

                    @Override
                    public void success() {
                        paymentAccessory.getCardProcessingModule().continueTransactionWithDccSelection(transaction, new CardProcessingContinueTransactionListener() {

                            public void success(PaymentAccessory accessory, Transaction transaction) {
                            }

                            // A failure to continue after DCC is mapped to a status details code
                            // by handleError.
                            public void failure(PaymentAccessory accessory, Transaction transaction, MposError error) {
                                handleError(error);
                            }
                        });
                    }

                    @Override
                    public void aborted() {
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                    }
                });
                return true;
            }

            // Fills the receipt from the ARQC data and records the customer verification detail,
            // which internalStart had reset to NONE. It then continues in step3_1_execute.
            public void onlineAuthorization(PaymentAccessory accessory, DefaultTransaction transaction) {
                Log.d("PaymentEmvChargeWorkflow", "going online");
                PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                AccessoryPromptHelper.populateReceiptDetails(wrapper.getDataArqc(), transaction);

                // EmvChargeWorkflow.this is needed because the parameter named transaction hides
                // the workflow field; the ARQC data above came from the parameter's payment
                // details.
                PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(EmvChargeWorkflow.this.transaction);
                PaymentDetails paymentDetails = EmvChargeWorkflow.this.transaction.getPaymentDetails();
                ((DefaultPaymentDetails)paymentDetails).setCustomerVerificationDetailed(customerVerificationDetailed);

                step3_1_execute();
            }

            public void approved(PaymentAccessory accessory, DefaultTransaction transaction) {
                handleOnlineApproval();
            }

            public void declined(PaymentAccessory accessory, DefaultTransaction transaction) {
                handleDeclined();
            }

            public void pinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation information, String[] pinInputStatus) {
                AccessoryPromptHelper.showPinEntry(accessory, information);
            }

            public void cancel(PaymentAccessory accessory, DefaultTransaction tx, AbstractCardProcessingModule.CancelReason cancelReason) {
                PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) tx.getPaymentDetails());
                AccessoryPromptHelper.populateReceiptDetails(wrapper.getDataAac(), tx);
                // USER_CANCELED and CARD_REMOVED map to distinct shopper abort codes; UNKNOWN is
                // logged and aborted with no specific code.
                switch (cancelReason) {
                    case USER_CANCELED:
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                        break;
                    case CARD_REMOVED:
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                        break;
                    case UNKNOWN:
                        Log.w("PaymentEmvChargeWorkflow", "cancelReason == UNKNOWN");
                        abortTransaction();
                        break;
                }
            }

            public void emvError(PaymentAccessory accessory, DefaultTransaction tx, AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                // Fallback decisions for EMV errors are left to handleEmvError, which receives
                // both the error type and the fallback status.
                handleEmvError(emvErrorType, fallbackStatus);
            }
        }, previousTransactionCounterValue);
    }

    /**
     * Continues processing with the chosen application.
     */
    private void continueWithAppSelection(final ApplicationInformation applicationInformation) {
        transaction.getAccessory().getCardProcessingModule().continueTransactionWithAppSelection(transaction, applicationInformation, new GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {

            @Override
            public void onOperationSuccess(PaymentAccessory paymentAccessory, DefaultTransaction defaultTransaction) {

            }

            @Override
            public void onOperationFailure(PaymentAccessory result, MposError error) {
                // A failure to continue with the chosen application errors the transaction without
                // a specific status details code.
                errorTransaction();
            }

        });
    }

    /**
     * Applies the TC and continues with card removal and signature while the transaction is pending;
     * otherwise applies the AAC and voids the transaction.
     */
    private void handleOnlineApproval() {
        Log.d("PaymentEmvChargeWorkflow", "Transaction approved online.Executing post payment workflow.");
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());

        // For example, a card-side approval that arrives while the status is no longer PENDING
        // still ends in a void with DECLINED_CARD_OR_TERMINAL_DECLINED.
        if (transaction.getStatus() == TransactionStatus.PENDING) {
            AccessoryPromptHelper.populateReceiptDetails(wrapper.getDataTc(), transaction);
            finishWithSignature();
        } else {
            AccessoryPromptHelper.populateReceiptDetails(wrapper.getDataAac(), transaction);
            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    /**
     * Applies the AAC, then errors the transaction if it could not go online, otherwise voids it.
     */
    private void handleDeclined() {
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());

        AccessoryPromptHelper.populateReceiptDetails(wrapper.getDataAac(), transaction);

        // A decline after the server could not be reached surfaces as ERROR_SERVER_UNAVAILABLE
        // with a SERVER_UNAVAILABLE error, rather than as DECLINED_CARD_OR_TERMINAL_DECLINED.
        if (transaction.isUnableToGoOnline()) {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE, new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Online authorization failed"));
        } else {
            voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
        }
    }

    /**
     * Uses the plain REMOVE_CARD prompt and starts step4_signature only after the card is gone or
     * was never present. A removal failure goes through the overridden returnFailure instead.
     */
    private void finishWithSignature() {
        promptCardRemoval(false, new GenericOperationSuccessListener<Accessory, Void>() {

            @Override
            public void onOperationSuccess(Accessory accessory, Void result) {
                step4_signature();
            }
        });
    }

    @Override
    protected void internalStart() {
        Log.t("PaymentEmvChargeWorkflow", "starting workflow: " + this);
        final PaymentAccessory paymentAccessory = transaction.getAccessory();

        // cancel the pending return to the idle screen
        paymentAccessory.getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        // The cast assumes DefaultPaymentDetails, as elsewhere in this class.
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        // Verification starts at NONE, and onlineAuthorization later replaces it with the detail
        // computed for the transaction.
        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        // show the processing prompt, then start the card transaction
        prepareAccessory();
    }

    /**
     * Each overridden exit first prompts card removal with status and waits for it, then shows the
     * completed status, and calls the inherited handler last. The listener therefore hears of the
     * outcome only after the card is out.
     */
    @Override
    protected void returnAbortSuccess() {
        promptCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {

            @Override
            public void onOperationSuccess(Accessory accessory, Void result) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {

                    @Override
                    public void onOperationSuccess(Accessory accessory, Void result) {
                        EmvChargeWorkflow.super.returnAbortSuccess();
                    }
                });
            }
        });
    }

    /**
     * Follows the same order as returnAbortSuccess; the error is final so the innermost callback
     * can pass it to the inherited returnFailure.
     */
    @Override
    protected void returnFailure(final MposError error) {
        promptCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {

            @Override
            public void onOperationSuccess(Accessory accessory, Void result) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {

                    @Override
                    public void onOperationSuccess(Accessory accessory, Void result) {
                        EmvChargeWorkflow.super.returnFailure(error);
                    }
                });
            }
        });
    }

    /**
     * Uses the same removal and completion display chain, so the inherited returnSuccess runs only
     * at its end.
     */
    @Override
    protected void returnSuccess() {
        promptCardRemoval(true, new GenericOperationSuccessListener<Accessory, Void>() {

            @Override
            public void onOperationSuccess(Accessory accessory, Void result) {
                displayCompletedWithStatus(new GenericOperationSuccessListener<Accessory, Void>() {

                    @Override
                    public void onOperationSuccess(Accessory accessory, Void result) {
                        EmvChargeWorkflow.super.returnSuccess();
                    }
                });
            }
        });
    }

}
