/*
 * Runs a card-present refund on an EMV terminal as a chain of asynchronous callbacks, where each
 * step starts the next one only from its success callback. The chain shows a processing prompt,
 * starts card processing, handles application selection if the card asks for it, and then checks
 * the identified card against the processing options. It then runs the DCC workflow and the server
 * execute fragment, and finishes with the card-removal and completion prompts. Every failure,
 * cancel or card-side outcome ends the transaction through the inherited error, abort, void or
 * fallback methods. All steps read and change the shared transaction and workflow state that come
 * from the superclass.
 */
package io.mpos.magstripe.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.TransactionOperations;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.callbacks.AbortableSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.workflow.fragment.ExecuteFragment;
import io.mpos.resolvecard.CardResolutionState;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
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
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.List;
import java.util.Locale;

/**
 * Refund workflow whose card stage is only used to read and identify the card. Any card-side
 * approve, decline or online request ends in a void, and success comes only from the server
 * execute fragment.
 */
public class PaymentEmvRefundWorkflow extends AbstractPaymentWorkflow {

    /**
     * Passes all collaborators to the superclass, which holds the transaction and configuration
     * that the private steps read later.
     */
    public PaymentEmvRefundWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction transaction) {
        super(transactionOperations, configuration, locale, transaction);
    }


    /**
     * First step, reached from internalStart. It moves the transaction to awaiting execution and
     * starts card processing only after the processing prompt has been shown.
     */
    private void startExecution() {
        final AbstractPaymentAccessory accessory = transaction.getAccessory();
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);
        AccessoryPromptHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {

                    @Override
                    public void onOperationFailure(Accessory entity, MposError error) {
                        // A failed prompt stops the refund before the card is touched.
                        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                    }

                    @Override
                    public void onOperationSuccess(Accessory entity, LocalizationPrompt result) {
                        startCardProcessing();
                    }
                }, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType()
        );

    }

    /**
     * Reached after the shopper or terminal picks an application. It shows the processing prompt
     * again before handing the choice back to the card module.
     */
    private void processSelectedApplication(final ApplicationInformation information) {
        final AbstractPaymentAccessory accessory = transaction.getAccessory();
        AccessoryPromptHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {


                    @Override
                    public void onOperationFailure(Accessory entity, MposError error) {
                        errorTransaction();
                    }

                    @Override
                    public void onOperationSuccess(Accessory entity, LocalizationPrompt result) {
                        continueWithApplication(information);
                    }
                }, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType()
        );

    }

    /**
     * Asks the terminal's interaction module to let the user choose among the card's applications.
     * The prompt text is built from this transaction's own parameters for the application
     * selection prompt.
     */
    private void selectApplication(List<ApplicationInformation> applicationInformationList) {

        LocalizationPromptParameters parameters = LocalizationPromptParameters.createFromTransaction(transaction, LocalizationPrompt.APPLICATION_SELECTION).build();
        // The prompt is localized and centered for the terminal display before it is passed in
        // with the list.
        String[] localizationArray = LocalizationServer.getInstance().getCenteredLocalizationArray(parameters);

        AbstractPaymentAccessory accessory = transaction.getAccessory();
        accessory.getInteractionModule().requestApplicationSelection(
                applicationInformationList,
                localizationArray,
                new InteractionApplicationSelectionListener() {

                    @Override
                    public void failure(Accessory accessory, List<ApplicationInformation> availableApplicationInformationList, MposError error) {
                        errorTransaction();
                    }

                    @Override
                    public void success(Accessory accessory, List<ApplicationInformation> availableApplicationInformationList, ApplicationInformation selectedApplicationInformation) {
                        processSelectedApplication(selectedApplicationInformation);
                    }
                }
        );
    }

    /**
     * Starts EMV processing on the card module, and the listener below routes each card outcome
     * into this workflow.
     */
    private void startCardProcessing() {
        PaymentAccessory accessory = transaction.getAccessory();

        // The counter stays null when the accessory has no whitelist accessory, and null is then
        // passed to startTransaction.
        Integer transactionCounter = null;
        WhitelistAccessory whitelistAccess = accessory.getWhitelistAccessory();
        if (whitelistAccess != null) {
            transactionCounter = whitelistAccess.getTransactionCounter();
        }

        accessory.getCardProcessingModule().startTransaction(transaction, new CardProcessingStartTransactionListener() {
            // Returning false means no currency-conversion choice is made at card level here; DCC
            // is handled later through startDccWorkflow.
            @Override
            public boolean dccSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                return false;
            }

            // The list offered by the card goes to selectApplication, and processing resumes
            // through continueWithApplication.
            @Override
            public void appSelection(PaymentAccessory paymentAccessory, DefaultTransaction transaction, List<ApplicationInformation> result) {
                selectApplication(result);
            }

            // A card asking to go online still ends the refund as declined, after the receipt and
            // verification details are recorded.
            @Override
            public void onlineAuthorization(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                // The listener's transaction parameter shadows the field, so the outer instance is
                // named explicitly to read the workflow's own transaction.
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(PaymentEmvRefundWorkflow.this.transaction.getPaymentDetails());
                AccessoryPromptHelper.populateReceiptDetails(iccWrapper.getDataArqc(), PaymentEmvRefundWorkflow.this.transaction);

                // The verification result is derived from the transaction and stored on the
                // payment details so it is kept with the voided transaction.
                PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(PaymentEmvRefundWorkflow.this.transaction);
                DefaultPaymentDetails defaultPaymentDetails = (DefaultPaymentDetails) PaymentEmvRefundWorkflow.this.transaction.getPaymentDetails();
                defaultPaymentDetails.setCustomerVerificationDetailed(customerVerificationDetailed);

                voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);

            }

            // Receipt details are filled from the AAC data before the error code is chosen.
            @Override
            public void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError error) {
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                AccessoryPromptHelper.populateReceiptDetails(iccWrapper.getDataAac(), transaction);

                TransactionStatusDetailsCodes code;
                // An error code already set on the transaction wins. Otherwise a low battery maps
                // to its own code and any other error maps to the generic terminal error.
                if (transaction.getStatus() == TransactionStatus.ERROR) {
                    code = transaction.getStatusDetails().getCode();
                } else {
                    if (error.getErrorType() == ErrorType.ACCESSORY_BATTERY_LOW) {
                        code = TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW;
                    } else {
                        code = TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;
                    }

                }
                errorTransaction(code, error);

            }

            // Main success path from the card side: the receipt gets the ARQC data and the card is
            // then checked in evaluateCard.
            @Override
            public void identified(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                Log.t("PaymentEmvRefundWorkflow", "got identified callback, now evaluating card");

                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(PaymentEmvRefundWorkflow.this.transaction.getPaymentDetails());
                AccessoryPromptHelper.populateReceiptDetails(iccWrapper.getDataArqc(), PaymentEmvRefundWorkflow.this.transaction);

                evaluateCard();

            }

            // Returning false tells the card module not to continue on its own after
            // identification, because this workflow drives the next steps itself.
            @Override
            public boolean continueAfterIdentification(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                return false;
            }

            // A card-side approval is not a refund result here: the receipt takes the TC data and
            // the transaction is voided as declined.
            @Override
            public void approved(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(PaymentEmvRefundWorkflow.this.transaction.getPaymentDetails());
                AccessoryPromptHelper.populateReceiptDetails(iccWrapper.getDataTc(), PaymentEmvRefundWorkflow.this.transaction);

                voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);

            }

            // A card decline fills the receipt from the AAC data and voids the transaction with
            // the same declined code.
            @Override
            public void declined(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(PaymentEmvRefundWorkflow.this.transaction.getPaymentDetails());
                AccessoryPromptHelper.populateReceiptDetails(iccWrapper.getDataAac(), PaymentEmvRefundWorkflow.this.transaction);

                voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            // A cancel records AAC receipt data and then aborts, and the abort code depends on the
            // cancel reason.
            @Override
            public void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
                DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(paymentDetails);
                AccessoryPromptHelper.populateReceiptDetails(iccWrapper.getDataAac(), transaction);

                switch (cancelReason) {
                    // A removed card and a user cancel both abort with the shopper-removed-card
                    // code.
                    case CARD_REMOVED:
                        // fall-through
                    case USER_CANCELED:
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                        break;
                    // An unknown reason is logged as a warning and aborts without a specific
                    // details code.
                    case UNKNOWN:
                        Log.w("PaymentEmvRefundWorkflow", "cancelReason == UNKNOWN");
                        abortTransaction();
                        break;
                }
            }

            // EMV errors and the fallback status are passed unchanged to the inherited handler.
            @Override
            public void emvError(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
                handleEmvError(emvErrorType, fallbackStatus);
            }

            @Override
            public void alternativeCard(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {

            }

            // PIN progress updates from the card are passed to the terminal's PIN entry display.
            @Override
            public void pinUpdate(PaymentAccessory paymentAccessory, DefaultTransaction transaction, PinInformation pinInformation, String[] strings) {
                AccessoryPromptHelper.showPinEntry(paymentAccessory, pinInformation);
            }
        }, transactionCounter);
    }

    /**
     * Resumes the paused card transaction with the chosen application. Further card outcomes
     * arrive through the startTransaction listener, so success needs no action here.
     */
    private void continueWithApplication(ApplicationInformation information) {

        PaymentAccessory accessory = transaction.getAccessory();
        GenericOperationSuccessFailureListener listener = new GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction>() {
            @Override
            public void onOperationSuccess(PaymentAccessory entity, DefaultTransaction result) {
                // nothing to do
            }

            @Override
            public void onOperationFailure(PaymentAccessory entity, MposError error) {
                errorTransaction();
            }
        };
        accessory.getCardProcessingModule().continueTransactionWithAppSelection(transaction, information, listener);
    }

    /**
     * Decides whether the identified card may be refunded, using the scheme and source against the
     * configured processing options.
     */
    private void evaluateCard() {
        Log.d("PaymentEmvRefundWorkflow", "evaluateCard");

        Configuration configuration = getConfiguration();
        ProcessingOptionsContainer processingOptionsContainer = configuration.getProcessingOptionsContainer();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        // For example, a scheme and source pair the container does not support skips DCC and the
        // server and ends in a fallback with CARD_NOT_SUPPORTED.
        if (processingOptionsContainer.isSupported(paymentDetails.getScheme(), paymentDetails.getSource())) {

            // Verification is reset to NONE before the server step, so no verification result from
            // card processing is carried forward.
            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

            // The DCC workflow either leads on to the server payment flow or ends the refund as
            // aborted by the shopper.
            startDccWorkflow(new AbortableSuccessListener() {
                @Override
                public void success() {
                    startPaymentFlow();
                }

                @Override
                public void aborted() {
                    abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                }
            });

        } else {
            returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
        }
    }

    /**
     * Marks the workflow as in payment and hands authorization to an ExecuteFragment, which is
     * kept in the inherited workflowFragment field.
     */
    private void startPaymentFlow() {
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        workflowFragment = new ExecuteFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void approved() {
                // Only a server approval leads on to card removal and, after that, completion.
                requestCardRemoval();
            }

            @Override
            public void pending() {
                // a pending result is not expected here and is treated as an invalid server response
                errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE,
                        new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Server response indicated an invalid state"));
            }

            @Override
            public void decline() {
                // A server decline is recorded as a void with the declined code, the same as the
                // card-side outcomes.
                voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            @Override
            public void failure(MposError error) {
                // Server failures are mapped to a details code using both the error and the
                // current transaction.
                TransactionStatusDetailsCodes code = getStatusDetailsCodeForServerError(error, transaction);
                errorTransaction(code, error);
            }

            @Override
            public void replaced(DefaultTransaction offlineTransaction, DefaultTransaction onlineTransaction) {
                // nothing to do
            }

            // Being unable to go online is handled the same way as a server failure.
            @Override
            public void unableToGoOnline(MposError error) {
                TransactionStatusDetailsCodes code = getStatusDetailsCodeForServerError(error, transaction);
                errorTransaction(code, error);
            }
        });
        // The fragment is started only after it has been assigned, so its callbacks can reach this
        // workflow's state.
        workflowFragment.start();
    }

    /**
     * Post-payment step that asks the shopper to remove the card and shows the status code of the
     * finished transaction.
     */
    private void requestCardRemoval() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        AbstractPaymentAccessory accessory = transaction.getAccessory();
        transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);
        AccessoryPromptHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory entity, LocalizationPrompt result) {
                        // Card removal is watched only after the prompt has been shown
                        // successfully.
                        waitForCardRemoval();
                    }

                    @Override
                    public void onOperationFailure(Accessory entity, MposError error) {
                        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                    }
                },
                LocalizationPrompt.REMOVE_CARD_WITH_STATUS,
                transaction.getStatusDetails().getCode(), transaction.getType()
        );
    }

    /**
     * Sets post-payment state again, then waits on the card module until the card leaves the
     * reader.
     */
    private void waitForCardRemoval() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        transaction.getAccessory().getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
            @Override
            public void success(PaymentAccessory accessory) {
                // Completion runs only after the card is confirmed removed.
                completeTransaction();
            }

            @Override
            public void cancel(PaymentAccessory accessory, AbstractCardProcessingModule.CancelReason reason) {
                // Any cancel while waiting for removal aborts as merchant-aborted, whatever the
                // reason given.
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
            }

            @Override
            public void failure(PaymentAccessory accessory, MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        });
    }

    /**
     * Final step: moves the transaction to awaiting completion and shows the completed prompt with
     * the final status code.
     */
    private void completeTransaction() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        AccessoryPromptHelper.showPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory entity, LocalizationPrompt result) {
                        returnSuccess();
                    }

                    @Override
                    public void onOperationFailure(Accessory entity, MposError error) {
                        // if showing the completion prompt has failed, still succeed
                        returnSuccess();
                    }
                },
                LocalizationPrompt.COMPLETED_WITH_STATUS,
                transaction.getStatusDetails().getCode(), transaction.getType()
        );
    }

    @Override
    protected void internalStart() {
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
        startExecution();
    }
}
