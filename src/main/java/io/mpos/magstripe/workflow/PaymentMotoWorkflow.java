/*
 * Runs a card-not-present MOTO payment on the accessory's interaction component. The accessory
 * first prompts for card number, expiry date and CVV, then for a postcode and a street as number
 * inputs. These values are written into the payment details through a MOTO wrapper before the
 * inherited step3_1_execute runs. When step3_2_executeOnAccessory later sees a PENDING status, the
 * merchant is shown the combined verification result and must confirm it before step6_finalize.
 * The abortRequested flag links abort() to the number-input callbacks, so a cancelled prompt can
 * either be skipped or end the transaction.
 */
package io.mpos.magstripe.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.interaction.AskForCardDataListener;
import io.mpos.accessories.components.interaction.AskForConfirmationListener;
import io.mpos.accessories.components.interaction.AskForNumberListener;
import io.mpos.accessories.components.interaction.CardData;
import io.mpos.accessories.components.interaction.CardDataPrompt;
import io.mpos.accessories.components.interaction.ConfirmationKey;
import io.mpos.accessories.components.interaction.DefaultCardData;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.accessories.components.interaction.parameters.AskForCardDataParameters;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.operations.TransactionOperations;
import io.mpos.callbacks.FailureSuccessListener;
import io.mpos.workflow.factory.WorkflowFactory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsMotoWrapper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.AskForMotoResultConfirmation;
import io.mpos.shared.transactions.DefaultAvsDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionVerificationResults;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.Locale;

public class PaymentMotoWorkflow extends AbstractPaymentWorkflow {

    /**
     * Assigned in internalStart, so it is null until the workflow starts; abort() checks for that.
     */
    private InteractionComponent interactionComponent;
    /**
     * Card data and address-verification details are written through this wrapper around the
     * transaction's payment details.
     */
    private PaymentDetailsMotoWrapper paymentDetailsWrapper;

    /**
     * Set by abort() and never reset; askForNumberInput reads it to tell a skipped input from a
     * requested abort.
     */
    private boolean abortRequested;

    public PaymentMotoWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction transaction, WorkflowFactory workflowFactory) {
        super(transactionOperations, configuration, locale, transaction, workflowFactory);
    }

    @Override
    protected void internalStart() {
        Log.t("PaymentMotoWorkflow", "starting workflow: " + this);

        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        DefaultPaymentDetails details = (DefaultPaymentDetails) transaction.getPaymentDetails();
        // No customer verification method applies, so NONE is recorded before any card data is
        // collected.
        details.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        // The cast requires the accessory's INTERACTION component to implement
        // InteractionComponent, otherwise a ClassCastException is thrown here.
        interactionComponent = (InteractionComponent) transaction.getAccessory().getAccessoryComponent(AccessoryComponentType.INTERACTION);

        paymentDetailsWrapper = new PaymentDetailsMotoWrapper(details);

        // Starts the input chain: card data, then postcode, then street, then step3_1_execute.
        askForCardData();
    }

    @Override
    protected void step3_2_executeOnAccessory(boolean delay) {
        // Only PENDING leads to merchant confirmation; DECLINED is voided with the status code
        // already on the transaction; any other status is treated as an invalid server response.
        if (transaction.getStatus() == TransactionStatus.PENDING) {
            askForVerificationConfirmation();
        }  else if (transaction.getStatus() == TransactionStatus.DECLINED) {
            voidTransaction(transaction.getStatusDetails().getCode());
        } else {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(
                    ErrorType.TRANSACTION_DECLINED,
                    String.format("Transaction returned with invalid state %s, now erroring transaction", transaction.getStatusDetails().getCode())));
        }
    }

    @Override
    protected void returnSuccess() {
        // The inherited success path runs only after the completed status has been displayed; if
        // that display fails, the workflow reports failure instead.
        displayCompletedWithStatus(new GenericOperationSuccessFailureListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory accessory, Void result) {
                PaymentMotoWorkflow.super.returnSuccess();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                returnFailure(error);
            }
        });
    }

    @Override
    protected void returnFailure(MposError error) {
        super.returnFailure(error);
    }

    /**
     * Maps each combined MOTO result to its prompt; any enum constant not listed falls back to the
     * DATA_NOT_CHECKED prompt.
     */
    private LocalizationPrompt toConfirmationPrompt(AskForMotoResultConfirmation confirmation) {
        switch (confirmation) {
            case ADDRESS_MATCH_ONLY:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_ADDRESS_MATCH_ONLY;
            case CVV_MATCH_ONLY:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_CVV_MATCH_ONLY;
            case ALL_MATCH:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_ALL_MATCH;
            case DATA_NOT_CHECKED:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_DATA_NOT_CHECKED;
            case NO_DATA_MATCHES:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_NO_DATA_MATCHES;
        }

        return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_DATA_NOT_CHECKED;
    }

    private void askForVerificationConfirmation() {
        DefaultTransactionVerificationResults verificationResults = (DefaultTransactionVerificationResults) transaction.getVerificationResults();
        // Without verification results there is nothing to confirm, so the transaction is errored
        // rather than finalized.
        if (verificationResults == null) {
            errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(
                    ErrorType.TRANSACTION_DECLINED,
                    "Transaction returned without verification results, now erroring transaction"));
            return;
        }

        // This state must be set before the prompt so that abort() routes a cancel through the
        // interaction component while the question is shown.
        transaction.propagateStateChange(TransactionState.AWAITING_VERIFICATION_RESULTS_CONFIRMATION);

        AccessoryPromptHelper.displayLocalizedText(transaction.getAccessory(), LocalizationPrompt.PROCESSING_TRANSACTION,
                transaction.getType());

        // For example, ALL_MATCH selects the ALL_MATCH confirmation prompt, which is then centered
        // for the accessory display.
        LocalizationPrompt prompt = toConfirmationPrompt(verificationResults.getCombinedMotoResult());

        String[] text = getCenteredPromptText(transaction.getAccessory(), prompt);

        AskForConfirmationInteractionParameters parameters = new AskForConfirmationInteractionParameters.Builder(text).build();

        interactionComponent.askForConfirmation(parameters, new AskForConfirmationListener() {
            @Override
            public void success(ConfirmationKey confirmationKey) {
                // Only the OK key finalizes; any other key counts as the merchant rejecting the
                // verification result.
                if (confirmationKey == ConfirmationKey.OK) {
                    step6_finalize();
                } else {
                    abortTransaction(TransactionStatusDetailsCodes.DECLINED_MERCHANT_REJECTED);
                }
            }

            @Override
            public void aborted() {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        });
    }

    private void applyPostcode(String postcode) {
        // A new DefaultAvsDetails object replaces any earlier one, even when the postcode is null
        // after a skipped input. applyStreet depends on this object existing, so this must run
        // first.
        DefaultAvsDetails avsDetails = new DefaultAvsDetails();
        avsDetails.setPostcode(postcode);
        paymentDetailsWrapper.setAvsDetails(avsDetails);
    }

    private void applyStreet(String street) {
        // Relies on applyPostcode having already set the AVS details; called before it,
        // getAvsDetails may return null.
        paymentDetailsWrapper.getAvsDetails().setStreet(street);
    }

    /**
     * Wraps a numeric prompt so its result is passed to the callback. A skip passes null, and a
     * terminal failure goes to returnFailure rather than errorTransaction.
     */
    private void askForNumberInput(final InteractionPrompt prompt, final StringCallback callback) {
        // Unlike the card-data prompt, no idle screen is requested for these inputs.
        AskForNumberInteractionParameters parameters = new AskForNumberInteractionParameters.Builder(prompt).showIdleScreen(false).build();
        interactionComponent.askForNumber(parameters, new AskForNumberListener() {
            @Override
            public void success(String s) {
                callback.onValue(s);
            }
            @Override
            public void aborted() {
                // A skipped input continues without a value unless an abort of the workflow was requested
                if (abortRequested) {
                    abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                } else {
                    callback.onValue(null);
                }
            }
            @Override
            public void failure(MposError error) {
                returnFailure(error);
            }
        });
    }

    protected void askForZipcode() {
        askForNumberInput(InteractionPrompt.ENTER_ZIPCODE, new StringCallback() {
            @Override
            public void onValue(String postcode) {
                // The postcode is stored even when null, so the street prompt always follows.
                applyPostcode(postcode);
                askForStreet();
            }
        });
    }

    protected void askForStreet() {
        askForNumberInput(InteractionPrompt.ENTER_STREET, new StringCallback() {
            @Override
            public void onValue(String street) {
                applyStreet(street);
                // With both address fields collected, control returns to the inherited step
                // sequence.
                step3_1_execute();
            }
        });
    }

    private String[] getCenteredPromptText(PaymentAccessory accessory, LocalizationPrompt localizationPrompt) {
        // Builds the prompt with accessory settings and a sub-prompt derived from the transaction,
        // then gets the text split into centered lines.
        LocalizationPromptParameters parameters = new LocalizationPromptParameters.Builder(localizationPrompt)
                .initFromPaymentAccessory(accessory)
                .subPromptFromTransaction(transaction)
                .build();
        return LocalizationServer.getInstance().getCenteredLocalizationArray(parameters);
    }

    @Override
    public void abort(FailureSuccessListener listener) {
        // Set before aborting the interaction component so that an aborted() callback from a
        // number prompt ends the transaction instead of treating it as a skip.
        abortRequested = true;

        // In these input and confirmation states this workflow handles the abort itself; every
        // other state is passed to the superclass.
        if (transaction.getState() == TransactionState.AWAITING_CARD_DATA_INPUT || transaction.getState() == TransactionState.AWAITING_ADDRESS_INPUT ||
                transaction.getState() == TransactionState.AWAITING_VERIFICATION_RESULTS_CONFIRMATION) {
            // A busy component is aborted so that the active prompt's aborted() callback finishes
            // the transaction; otherwise no prompt is running and the abort is applied directly.
            if (interactionComponent != null && interactionComponent.isBusy()) {
                interactionComponent.abort();
            } else {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }
            return;
        }


        super.abort(listener);
    }

    private void storeCardData(DefaultCardData cardData) {
        // Only the encrypted data, KSN and masked PAN are copied into a new DefaultCardData
        // object; no other fields of the received card data are kept.
        paymentDetailsWrapper.setCardData(new DefaultCardData(cardData.getSred(), cardData.getKsn(), cardData.getMaskedPan()));
    }

    protected void askForCardData() {
        transaction.propagateStateChange(TransactionState.AWAITING_CARD_DATA_INPUT);

        // Requests card number, expiry date and CVV in that order and shows the idle screen.
        AskForCardDataParameters parameters = new AskForCardDataParameters.Builder(new CardDataPrompt[] {
                CardDataPrompt.CARD_NUMBER, CardDataPrompt.EXPIRY_DATE, CardDataPrompt.CVV
        }).showIdleScreen().build();
        AccessoryPromptHelper.displayLocalizedText(transaction.getAccessory(), LocalizationPrompt.PROCESSING_TRANSACTION,
                transaction.getType());

        interactionComponent.askForCardDataWithParameters(parameters, new AskForCardDataListener() {
            @Override
            public void success(CardData cardData) {
                // The cast requires the component to return DefaultCardData.
                onCardDataReceived((DefaultCardData) cardData);
            }

            @Override
            public void aborted() {
                // Cancelling card entry ends the transaction; unlike the address prompts, it
                // cannot be skipped.
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
            }
        });
    }

    protected void onCardDataReceived(DefaultCardData cardData) {
        AbstractPaymentAccessory accessory = transaction.getAccessory();
        // Switching to AWAITING_ADDRESS_INPUT keeps abort() handling the following postcode and
        // street prompts.
        transaction.propagateStateChange(TransactionState.AWAITING_ADDRESS_INPUT);

        AccessoryPromptHelper.displayLocalizedText(accessory, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());

        storeCardData(cardData);

        askForZipcode();
    }

    /**
     * Receives the entered string, or null when the shopper skipped the input.
     */
    private interface StringCallback {
        void onValue(String value);
    }
}
