/*
 * Runs a US magnetic-stripe card payment as a chain of asynchronous steps, where each listener
 * callback calls the next private method. The chain shows a processing prompt, works out the card
 * scheme again from the masked account number, checks the service code, and picks a cardholder
 * verification method. Where needed it asks for credit/debit and an online PIN, then executes,
 * optionally collects a signature or identification, and finalizes. The steps share the base
 * class's transaction, the creditSelected flag (written by the selection steps, read by
 * chooseVerificationMethod) and workflowFragment, which is replaced at each fragment step. Every
 * path ends in one of the base class outcomes: returnFallback, returnSuccess, abortTransaction,
 * voidTransaction, errorTransaction or returnFailure.
 */
package io.mpos.magstripe.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.operations.TransactionOperations;
import io.mpos.processing.ProcessingOptions;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.callbacks.AbortableSuccessListener;
import io.mpos.callbacks.BooleanSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.callbacks.PairActionListener;
import io.mpos.resolvecard.CardResolutionState;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;

import java.math.BigDecimal;
import java.util.Locale;

import static io.mpos.errors.ErrorType.TRANSACTION_ABORTED;
import static io.mpos.processing.ProcessingOptions.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT;
import static io.mpos.resolvecard.CardResolutionState.CARD_NOT_SUPPORTED;
import static io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed.NONE;
import static io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
import static io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
import static io.mpos.transactions.TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED;
import static io.mpos.transactions.TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED;
import static io.mpos.transactions.TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED;
import static io.mpos.transactions.TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;

public class USMagstripeWorkflow extends AbstractPaymentWorkflow {

    // true when the card is processed as credit, false when processed as debit
    private boolean creditSelected = true;
    private static final String TAG = "USMagstripeWorkflow";

    /**
     * Only hands its arguments to the base class; no work happens until internalStart runs.
     */
    public USMagstripeWorkflow(TransactionOperations operations, Configuration configuration, Locale locale, DefaultTransaction transaction) {
        super(operations, configuration, locale, transaction);
    }

    @Override
    protected void internalStart() {
        // Entry point of the chain; everything after this runs from accessory or fragment
        // callbacks.
        Log.t(TAG, "starting...");

        // Cancels the display's idle-screen timeout, which keeps the accessory from going back to
        // idle while later prompts and selections are still pending.
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();
        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(NONE);
        waitForAccessoryProcessing();
    }

    private void waitForAccessoryProcessing() {
        // Scheme evaluation starts only after the PROCESSING_TRANSACTION prompt is shown; if the
        // prompt fails, the transaction ends with a terminal error.
        AccessoryPromptHelper.displayPromptText(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void handleSuccess(Accessory accessory, LocalizationPrompt prompt) {
                evaluateSupportedScheme();
            }

            public void handleFailure(Accessory accessory, MposError error) {
                errorTransaction(ERROR_TERMINAL_ERROR, error);
            }

            // The generic success and failure callbacks cast their Object arguments and pass them
            // to the typed handlers above.
            @Override
            public void onOperationSuccess(Object accessory, Object prompt) {
                handleSuccess((Accessory) accessory, (LocalizationPrompt) prompt);
            }

            @Override
            public void onOperationFailure(Object accessory, MposError error) {
                handleFailure((Accessory) accessory, error);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    private void evaluateSupportedScheme() {
        // Works out the scheme again from the track data's masked account number instead of
        // keeping the scheme the card was first resolved to.
        Log.i(TAG, "card was resolved to: " + transaction.getPaymentDetails().getScheme() + ", now evaluating if supported");

        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
        String maskedPan = wrapper.getMagstripeInformation().getMaskedAccountNumber();

        // First attempt uses the lookup with true; the scheme is written to both the payment
        // details and the magstripe wrapper so the two stay in step.
        PaymentDetailsScheme newScheme = CardHelper.schemeForAccountNumber(maskedPan, true);
        paymentDetails.setScheme(newScheme);
        wrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(newScheme));

        // Support is judged for the pair of scheme and current source, so one scheme can pass for
        // one source and fail for another.
        if (processingOptionsContainer.isSupported(paymentDetails.getScheme(), paymentDetails.getSource())) {
            checkServiceCode();
            return;
        }

        // Second attempt with false is reached only when the first scheme was not supported; the
        // first supported result wins.
        newScheme = CardHelper.schemeForAccountNumber(maskedPan, false);
        paymentDetails.setScheme(newScheme);
        wrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(newScheme));

        if (processingOptionsContainer.isSupported(paymentDetails.getScheme(), paymentDetails.getSource())) {
            checkServiceCode();
            return;
        }

        Log.i(TAG, "card is not supported, reverting back");
        // Neither lookup gave a supported scheme, so the card is handed back as a fallback rather
        // than being declined.
        returnFallback(CARD_NOT_SUPPORTED);
    }

    /**
     * Decides from the service code whether the swipe can go ahead; every rejection sets
     * endResolution and leaves through the single returnFallback at the end.
     */
    private void checkServiceCode() {
        MagstripeInformation magstripeInformation = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails()).getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());

        Log.t(TAG, "checking service code availability");
        CardResolutionState endResolution;

        // A card without a service code is treated as unsupported.
        if (magstripeInformation.getServiceCode() == null) {
            Log.i(TAG, "no service code found on card, other card required");
            endResolution = CARD_NOT_SUPPORTED;
        } else {
            Log.t(TAG, "service code is " + magstripeInformation.getServiceCode().toString());
            Log.t(TAG, "checking for icc on card");

            ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();

            // The insert-required branch is taken only when all three hold: the card reports a
            // chip, this swipe is not already a fallback, and ICC is allowed. For example, a chip
            // card with isFallback false and ICC allowed gets INSERT_REQUIRED, while the same card
            // with isFallback true goes on to the goods/services check.
            if (!(magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && !paymentDetails.isFallback() && processingOptionsContainer.isSourceAllowed(PaymentDetailsSource.ICC))) {
                Log.t(TAG, "checking for good/services");

                // The scheme's limit flag skips the goods/services test completely; without the
                // flag, the service code itself must allow goods and services.
                if (container.isMagstripeLimitServiceCodeChecks() || magstripeInformation.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
                    // A swipe flagged as fallback from a card with no chip cannot be a real chip
                    // fallback, so its source is corrected before the processing options are
                    // looked up by source.
                    if (!magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
                        Log.i(TAG, "card does not have a chip but we thought this was a magstripe fallback; setting to pure magstripe instead");
                        ((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
                    }

                    checkCardholderVerification();
                    // Returning here keeps the returnFallback below from running on the accepted
                    // path.
                    return;
                } else {
                    Log.i(TAG, "goods/services are not allowed");
                    endResolution = CARD_NOT_SUPPORTED;
                }
            } else {
                Log.i(TAG, "card has a chip, insert required");

                endResolution = CardResolutionState.INSERT_REQUIRED;
            }
        }

        returnFallback(endResolution);
    }

    /**
     * Reads the CVM type from the processing options for the current scheme and source; DEFAULT
     * defers the choice to the credit/debit selection.
     */
    private void checkCardholderVerification() {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        Log.t(TAG, "checking processingOptions for scheme " + paymentDetails.getScheme() + ", using source " + paymentDetails.getSource());
        ProcessingOptions options = getConfiguration().getProcessingOptionsContainer().getOptions(paymentDetails.getScheme(), paymentDetails.getSource());
        ProcessingOptions.CvmType cvm = options.getCvm();

        Log.t(TAG, "cvm is " + cvm);
        switch (cvm) {
            case SIGNATURE:
                paymentDetails.setCustomerVerificationDetailed(SIGNATURE);
                executePayment();
                break;
            // PIN_ONLINE is set before requestOnlinePin, but that method can still run the payment
            // without a PIN when none is required.
            case PIN:
                paymentDetails.setCustomerVerificationDetailed(PIN_ONLINE);
                requestOnlinePin();
                break;
            case NONE:
                paymentDetails.setCustomerVerificationDetailed(NONE);
                executePayment();
                break;
            case DEFAULT:
                decideCreditDebitSelection();
                break;
        }
    }

    private void decideCreditDebitSelection() {
        // PIN readiness is checked first, so an accessory that cannot take an online PIN never
        // shows a credit/debit choice and always goes the credit (signature) way.
        if (!AccessoryPromptHelper.isPinReady(transaction.getAccessory())) {
            // the accessory cannot take an online PIN; assume credit is selected
            Log.t(TAG, "accessory doesn't support online PIN");
            creditSelected = true;
            chooseVerificationMethod();

        } else if (isMerchantSelectionRequired()) {
            askMerchantCreditDebitSelection();
        } else {
            askShopperCreditDebitSelection();
        }
    }

    /**
     * Shows a merchant-facing selection fragment where the first action means credit and the
     * second means debit; a fragment failure voids the transaction.
     */
    private void askMerchantCreditDebitSelection() {
        Log.t(TAG, "asking merchant for credit/debit selection");
        workflowFragment = getFragmentFactory().createCreditDebitSelectionFragment(transaction, this, new PairActionListener() {
            @Override
            public void onFirstAction() {
                Log.t(TAG, "merchant selected credit");
                creditSelected = true;
                chooseVerificationMethod();
            }

            @Override
            public void onSecondAction() {
                Log.t(TAG, "merchant selected debit");
                creditSelected = false;
                chooseVerificationMethod();
            }
        }, new DefaultPaymentListener() {
            @Override
            public void failure(MposError error) {
                voidTransaction();
            }
        });
        workflowFragment.start();
    }

    private void askShopperCreditDebitSelection() {
        Log.t(TAG, "asking shopper for credit/debit selection");

        PaymentAccessory accessory = transaction.getAccessory();
        // The AWAITING_CREDIT_DEBIT_SELECTION state is sent out before the request is made on the
        // accessory.
        transaction.propagateStateChange(TransactionState.AWAITING_CREDIT_DEBIT_SELECTION);
        accessory.getInteractionModule().requestCreditDebitSelection(new InteractionCreditDebitSelectionListener() {
            @Override
            public void aborted(Accessory accessory) {
                abortTransaction(ABORTED_SHOPPER_ABORTED);
            }

            @Override
            public void failure(Accessory accessory, MposError reason) {
                voidTransaction();
            }

            @Override
            public void success(Accessory accessory, TransactionActionCreditDebitSelectionResponse.Type selection) {
                Log.t(TAG, "shopper selected : " + selection);
                // Any selection other than CREDIT is taken as debit.
                creditSelected = selection == TransactionActionCreditDebitSelectionResponse.Type.CREDIT;
                chooseVerificationMethod();
            }
        });
    }

    /**
     * Credit always means signature. Debit compares the amount with the scheme/source threshold
     * from the processing options.
     */
    private void chooseVerificationMethod() {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        if (creditSelected) {
            paymentDetails.setCustomerVerificationDetailed(SIGNATURE);
            executePayment();
        } else {
            Log.t(TAG, "checking processingOptions for scheme " + paymentDetails.getScheme() + ", using source " + paymentDetails.getSource());
            ProcessingOptions options = getConfiguration().getProcessingOptionsContainer().getOptions(paymentDetails.getScheme(), paymentDetails.getSource());

            BigDecimal pinThreshold = options.getAmount();

            // Amounts at or under the threshold need no verification. With a threshold of 25.00,
            // an amount of 25.00 gives NONE and 25.01 gives PIN_ONLINE; compareTo ignores scale,
            // so 25.0 and 25.00 count as equal.
            if (transaction.getAmount().compareTo(pinThreshold) <= 0) {
                paymentDetails.setCustomerVerificationDetailed(NONE);
                executePayment();
            } else {
                paymentDetails.setCustomerVerificationDetailed(PIN_ONLINE);
                requestOnlinePin();
            }
        }
    }

    private void requestOnlinePin() {
        Log.t(TAG, "getOnlinePin");
        // The requiresPin check comes first, so a transaction that needs no PIN runs without
        // checking the accessory's PIN capability.
        if (!AccessoryPromptHelper.requiresPin(transaction)) {
            Log.t(TAG, "no PIN required, continuing with execute");
            executePayment();
        } else if (!AccessoryPromptHelper.isPinReady(transaction.getAccessory())) {
            Log.t(TAG, "accessory does not support online pin");
            // A PIN is required but the accessory cannot take one, so the card is returned as
            // unsupported.
            returnFallback(CARD_NOT_SUPPORTED);
        } else {
            Log.t(TAG, "online pin required, requesting now");
            workflowFragment = getFragmentFactory().createOnlinePinFragment(transaction, this, true, new DefaultPaymentListener() {

                @Override
                public void success() {
                    // After a PIN is entered, the DCC workflow runs before execution; aborting DCC
                    // is recorded as a shopper abort.
                    startDccWorkflow(new AbortableSuccessListener() {
                        @Override
                        public void success() {
                            executePayment();
                        }

                        @Override
                        public void aborted() {
                            abortTransaction(ABORTED_SHOPPER_ABORTED);
                        }
                    });
                }

                @Override
                public void bypass() {
                    // A bypassed PIN switches verification to SIGNATURE and then takes the same
                    // DCC-then-execute route as a successful PIN.
                    Log.d(TAG, "pin bypassed by user, now falling back to signature");

                    ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(SIGNATURE);
                    startDccWorkflow(new AbortableSuccessListener() {
                        @Override
                        public void success() {
                            executePayment();
                        }

                        @Override
                        public void aborted() {
                            abortTransaction(ABORTED_SHOPPER_ABORTED);
                        }
                    });
                }

                @Override
                public void cancel() {
                    // Cancelling the PIN entry aborts without a status code, unlike the shopper
                    // aborts elsewhere in the chain.
                    abortTransaction();
                }

                @Override
                public void failure(MposError error) {
                    errorTransaction(ERROR_TERMINAL_ERROR, error);
                }
            });
            workflowFragment.start();
        }
    }

    private void executePayment() {
        Log.t(TAG, "execute");
        // IN_PAYMENT marks that the execute step has started.
        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
        workflowFragment = getFragmentFactory().createExecuteFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void approved() {
                // An approval here finishes at once, without the signature, identification or
                // finalize steps that a pending result goes through.
                returnSuccess();
            }

            @Override
            public void decline() {
                voidTransaction();
            }

            @Override
            public void pending() {
                // Pending is the only result that leads to the post-payment steps.
                handlePaymentResult();
            }

            @Override
            public void replaced(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {

            }

            @Override
            public void failure(MposError error) {
                // Server errors and being unable to go online both map the error to a status code
                // through the same helper.
                errorTransaction(getStatusDetailsCodeForServerError(error, transaction), error);
            }

            @Override
            public void unableToGoOnline(MposError error) {
                errorTransaction(getStatusDetailsCodeForServerError(error, transaction), error);
            }
        });
        workflowFragment.start();
    }

    private void handlePaymentResult() {
        // Only one post-payment step runs: a required signature takes priority over
        // identification, and with neither the transaction goes straight to finalize.
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        if (AccessoryPromptHelper.requiresSignature(transaction)) {
            requestSignature();
        } else if (AccessoryPromptHelper.requiresCustomerIdentification(transaction)) {
            requestIdentification();
        } else {
            finalizeTransaction();
        }
    }

    private void requestSignature() {
        Log.t(TAG, "requestSignature");

        workflowFragment = getFragmentFactory().createSignatureFragment(transaction, this, new BooleanSuccessListener() {
            @Override
            public void success(boolean verified) {
                Log.t(TAG, "signature verified=" + verified);
                if (verified) {
                    finalizeTransaction();
                } else {
                    // The error is attached to the transaction before the abort, so a rejected
                    // signature is recorded as a merchant abort and carries its error.
                    DefaultMposError error = new DefaultMposError(TRANSACTION_ABORTED, "transaction aborted by merchant");
                    transaction.setError(error);
                    abortTransaction(ABORTED_MERCHANT_ABORTED);
                }
            }
        }, new DefaultPaymentListener() {
            @Override
            public void failure(MposError error) {
                voidTransaction();
            }
        });

        workflowFragment.start();
    }

    private void requestIdentification() {
        Log.t(TAG, "requestIdentification");

        workflowFragment = getFragmentFactory().createIdentificationFragment(transaction, this, new BooleanSuccessListener() {
            @Override
            public void success(boolean verified) {
                // Failed identification voids the transaction with a declined code, while a
                // fragment failure voids it without one.
                if (verified) {
                    finalizeTransaction();
                } else {
                    voidTransaction(DECLINED_CARD_OR_TERMINAL_DECLINED);
                }
            }
        }, new DefaultPaymentListener() {
            @Override
            public void failure(MposError error) {
                voidTransaction();
            }
        });

        workflowFragment.start();
    }

    private void finalizeTransaction() {
        Log.t(TAG, "finalize");
        // Finalize ends with success, with failure carrying the transaction's own error on
        // decline, or with a plain error on fragment failure.
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        workflowFragment = getFragmentFactory().createFinalizeFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void approved() {
                returnSuccess();
            }

            @Override
            public void decline() {
                returnFailure(transaction.getError());
            }

            @Override
            public void failure(MposError error) {
                errorTransaction();
            }
        });

        workflowFragment.start();
    }

    private boolean isMerchantSelectionRequired() {
        // Merchant selection is driven only by this accessory behavior in the configured
        // processing options.
        return getConfiguration().getProcessingOptionsContainer().getAccessoryBehaviors().contains(US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT);
    }

}
