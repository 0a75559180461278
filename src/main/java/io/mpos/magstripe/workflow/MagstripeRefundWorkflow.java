/*
 * Runs a magnetic-stripe refund as a short chain of asynchronous steps. It publishes
 * AWAITING_EXECUTION and shows a processing prompt, checks that the scheme already on the payment
 * details is supported for its source, and checks the service code. It then runs DCC, executes
 * online, publishes AWAITING_COMPLETION and shows the completed prompt. No cardholder
 * verification, signature, identification or finalize step runs. Results go through the base class
 * outcome calls, and the execute fragment is kept in the inherited workflowFragment field.
 */
package io.mpos.magstripe.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.TransactionOperations;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.callbacks.AbortableSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.workflow.fragment.ExecuteFragment;
import io.mpos.resolvecard.CardResolutionState;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.Locale;

public class MagstripeRefundWorkflow extends AbstractPaymentWorkflow {

    static final String TAG = "PaymentMagstripeRefundWorkflow";

    public MagstripeRefundWorkflow(TransactionOperations operations,
                                   Configuration configuration,
                                   Locale locale,
                                   DefaultTransaction transaction) {
        super(operations, configuration, locale, transaction);
    }

    /**
     * Resets verification to NONE; no later step in this workflow changes it.
     */
    @Override
    protected void internalStart() {
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        ((DefaultPaymentDetails)transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        promptProcessing();
    }

    /**
     * Publishes AWAITING_EXECUTION before the prompt and passes the transaction type along with
     * it. A shown prompt leads to the processing-options check, and a display failure ends as
     * ERROR_TERMINAL_ERROR.
     */
    private void promptProcessing() {
        AbstractPaymentAccessory accessory = transaction.getAccessory();
        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);
        AccessoryPromptHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                checkProcessingOptions();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION, transaction.getType());
    }

    /**
     * Uses the scheme already stored on the payment details, with no resolution from the account
     * number. It falls back with CARD_NOT_SUPPORTED when the processing options do not support
     * that scheme for the current source.
     */
    private void checkProcessingOptions() {
        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        if(processingOptionsContainer.isSupported(paymentDetails.getScheme(), paymentDetails.getSource())) {
            checkServiceCode();
        } else {
            Log.i(TAG, "card is not supported, reverting back");

            returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
        }
    }

    /**
     * Follows the same order as a charge: missing code, then the chip-insert request, then goods
     * and services. Here the goods and services test always applies, with no scheme exemption.
     */
    private void checkServiceCode() {
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails());
        MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        Log.t(TAG, "checking service code availability");

        // check servicecode for chip and goods and services

        if(magstripeInformation.getServiceCode() == null) {
            Log.i(TAG, "no service code found on card, other card required");

            returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
        } else {
            Log.t(TAG, "checking for icc on card");

            ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();

            if(magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent()
                    && !paymentDetails.isFallback()
                    && processingOptionsContainer.isSourceAllowed(PaymentDetailsSource.ICC)) {
                Log.i(TAG, "card has a chip, insert required");

                returnFallback(CardResolutionState.INSERT_REQUIRED);
            } else {
                Log.t(TAG, "checking for good/services");

                if(!magstripeInformation.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
                    Log.i(TAG, "goods/services are not allowed");

                    returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
                } else {
                    // Only the source is switched to MAGNETIC_STRIPE; the fallback flag and its
                    // reason stay as they were.
                    if(!magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
                        Log.i(TAG, "card does not have a chip but we thought this was a magstripe fallback; setting to pure magstripe instead");

                        ((DefaultPaymentDetails)transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
                    }

                    // DCC runs only after the service code checks pass. A shopper abort ends with
                    // ABORTED_SHOPPER_ABORTED, and success executes the refund.
                    startDccWorkflow(new AbortableSuccessListener() {
                        @Override
                        public void aborted() {
                            abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                        }

                        @Override
                        public void success() {
                            executeRefund();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds ExecuteFragment directly instead of going through the fragment factory. Approval
     * completes the refund, and a decline voids with DECLINED_CARD_OR_TERMINAL_DECLINED. A pending
     * answer has no follow-up step here, so it becomes ERROR_SERVER_INVALID_RESPONSE with a
     * matching error. Server failures and offline cases get a code derived from the error.
     */
    private void executeRefund() {
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);

        workflowFragment = new ExecuteFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void approved() {
                completeRefund();
            }

            @Override
            public void decline() {
                voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
            }

            @Override
            public void pending() {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Server response indicated an invalid state"));
            }

            @Override
            public void replaced(DefaultTransaction transaction, DefaultTransaction replacement) {
            }

            @Override
            public void failure(MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, transaction), error);
            }

            @Override
            public void unableToGoOnline(MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, transaction), error);
            }
        });

        workflowFragment.start();
    }

    /**
     * Moves to POST_PAYMENT and publishes AWAITING_COMPLETION, then shows the completion prompt
     * with the status code and type. Both prompt outcomes return success, so a display failure
     * after an approved refund does not change the result.
     */
    private void completeRefund() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);
        transaction.propagateStateChange(TransactionState.AWAITING_COMPLETION);
        AccessoryPromptHelper.showPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                returnSuccess();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                returnSuccess();
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType());
    }
}
