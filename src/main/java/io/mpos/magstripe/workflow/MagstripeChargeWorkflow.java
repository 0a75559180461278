/*
 * Runs a magnetic-stripe charge as a chain of asynchronous steps, each started from the previous
 * step's callback. The chain shows a processing prompt, resolves and checks the card scheme,
 * checks the service code, settles the cardholder verification method, collects an online PIN when
 * needed, runs DCC and executes online, then handles signature, identification and finalize.
 * Outcomes go through the base class calls returnSuccess, returnFailure, returnFallback with a
 * card resolution state, errorTransaction, voidTransaction or abortTransaction. Steps share the
 * transaction's payment details, whose scheme, source, fallback flag and verification method they
 * read and rewrite. They also share the inherited workflowFragment field, which each
 * fragment-based step overwrites with the fragment it then starts.
 */
package io.mpos.magstripe.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.TransactionOperations;
import io.mpos.processing.ProcessingOptions;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.callbacks.AbortableSuccessListener;
import io.mpos.callbacks.BooleanSuccessListener;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.resolvecard.CardResolutionState;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.Locale;

/**
 * Workflow for payment type charge.
 */
public class MagstripeChargeWorkflow extends AbstractPaymentWorkflow {

    static final String TAG = "PaymentMagstripeChargeWorkflow";

    public MagstripeChargeWorkflow(TransactionOperations operations,
                          Configuration configuration,
                          Locale locale,
                          DefaultTransaction transaction) {
        super(operations, configuration, locale, transaction);
    }

    /**
     * Overrides the base start hook. It resets verification to NONE so every later CVM decision
     * starts from a known value, then hands off to the processing prompt.
     */
    @Override
    protected void internalStart() {
        Log.t(TAG, "starting...");

        // Cancels the display's pending idle-screen timeout before the workflow begins showing its
        // own prompts.
        transaction.getAccessory().getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        ((DefaultPaymentDetails)transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        promptProcessing();
    }

    /**
     * Scheme checks begin only after the accessory reports the processing prompt as shown. A
     * display failure ends the transaction as ERROR_TERMINAL_ERROR.
     */
    private void promptProcessing() {
        AccessoryPromptHelper.showPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                checkSchemeSupport();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Derives the scheme from the masked account number in the magstripe data. The resolver is
     * first tried with its flag set to true; if the processing options reject that scheme for the
     * current source, it is tried again with false. Each attempt writes both the scheme into
     * payment details and the matching scheme name into the magstripe wrapper, so the later checks
     * and the stored data agree. If neither attempt gives a supported scheme, the workflow falls
     * back with CARD_NOT_SUPPORTED.
     */
    private void checkSchemeSupport() {
        Log.i(TAG, "card was resolved to: " + transaction.getPaymentDetails().getScheme() + ", now evaluating if supported");

        ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);

        String accountNumber = magstripeWrapper.getMagstripeInformation().getMaskedAccountNumber();

        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(accountNumber, true);

        paymentDetails.setScheme(scheme);
        magstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));

        // The support check reads the scheme just written, paired with whatever source the payment
        // details currently hold.
        if(processingOptionsContainer.isSupported(paymentDetails.getScheme(), paymentDetails.getSource())) {
            checkServiceCode();
        } else {
            // This overwrites the first result. If this scheme is also unsupported, the payment
            // details keep it when the fallback is returned.
            scheme = CardHelper.schemeForAccountNumber(accountNumber, false);
            paymentDetails.setScheme(scheme);
            magstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));

            if(processingOptionsContainer.isSupported(paymentDetails.getScheme(), paymentDetails.getSource())) {
                checkServiceCode();
            } else {// we cannot resolve a supported scheme for this card, totally reverting back
                Log.i(TAG, "card is not supported, reverting back");

                returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
            }
        }
    }

    /**
     * Looks up the CVM configured for the current scheme and source. DEFAULT defers to the card's
     * own service code in checkPinRequirements. SIGNATURE, PIN and NONE set the verification
     * method directly and go straight to requestOnlinePin, which decides whether a PIN is actually
     * collected.
     */
    private void determineCvm() {

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        Log.t(TAG, "checking processingOptions for scheme " + paymentDetails.getScheme() + ", using source " + paymentDetails.getSource());
        // The source read here may already have been switched to MAGNETIC_STRIPE by
        // checkServiceCode, so options are looked up for that source.
        ProcessingOptions processingOptions = getConfiguration().getProcessingOptionsContainer().getOptions(paymentDetails.getScheme(), paymentDetails.getSource());

        ProcessingOptions.CvmType cvm = processingOptions.getCvm();

        Log.t(TAG, "cvm is " + cvm);

        switch (cvm) {
            case DEFAULT:
                checkPinRequirements();
                break;
            case SIGNATURE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                requestOnlinePin();
                break;
            case PIN:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
                requestOnlinePin();
                break;
            case NONE:
                paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                requestOnlinePin();
                break;
            default:
                break;
        }
    }

    /**
     When scheme options determine the CVM to be "default", the card's properties must be applied.
     */
    private void checkPinRequirements() {
        // Precedence is the scheme's force-PIN rule, then "PIN required" from the service code,
        // then "PIN when feasible", else no PIN. A card that demands a PIN on an accessory that is
        // not PIN ready is rejected rather than downgraded. "When feasible" simply follows
        // readiness: for example, such a card on a reader whose isPinReady is false ends with
        // SIGNATURE.
        Log.t(TAG, "checking PIN requirements");

        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails());
        MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

        boolean requiresPin;

        // Forced PIN does not check accessory readiness here; readiness is checked later in
        // requestOnlinePin when a PIN turns out to be required.
        if(new PaymentDetailsSchemesContainer(paymentDetails.getScheme()).isMagstripeForcePin()) {
            Log.i(TAG, "forcing online PIN per scheme rules");

            requiresPin = true;
        }
        else if(magstripeInformation.getServiceCode().serviceCodeIndicatesPINRequired()) {
            Log.i(TAG, "card requires PIN");

            if(!AccessoryPromptHelper.isPinReady(transaction.getAccessory())) {
                returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
                // Returns before the verification method is set, so the fallback is reported with
                // verification still at its earlier value.
                return;
            }

            requiresPin = true;
        }
        else if(magstripeInformation.getServiceCode().serviceCodeIndicatesPINWhenFeasible()) {
            Log.i(TAG, "card requires PIN when feasible");

            requiresPin = AccessoryPromptHelper.isPinReady(transaction.getAccessory());
        }
        else {
            requiresPin = false;
        }

        Log.t(TAG, "Pin is required by service code: " + requiresPin);

        // Every no-PIN outcome of this method becomes SIGNATURE, never NONE.
        paymentDetails.setCustomerVerificationDetailed(requiresPin ? PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE : PaymentDetailsCustomerVerificationDetailed.SIGNATURE);

        Log.t(TAG, "cvm is now fixed to " + transaction.getPaymentDetails().getCustomerVerification());

        requestOnlinePin();
    }

    /**
     * The transaction's requiresPin check decides whether a PIN step runs at all. When it does, an
     * accessory that is not PIN ready ends in a CARD_NOT_SUPPORTED fallback instead of skipping
     * verification. Otherwise the PIN fragment runs: success goes to DCC, failure is a terminal
     * error, cancel aborts, and bypass switches verification to SIGNATURE before DCC.
     */
    private void requestOnlinePin() {
        Log.t(TAG, "getOnlinePin");

        if(!AccessoryPromptHelper.requiresPin(transaction)) {
            Log.t(TAG, "no PIN required, continuing with execute");

            startDcc();
        } else {
            if(!AccessoryPromptHelper.isPinReady(transaction.getAccessory())) {
                Log.t(TAG, "accessory does not support online pin");

                returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
            } else {
                Log.t(TAG, "online pin required, requesting now");

                // Whether bypass is allowed comes from the scheme's magstripe settings, not from
                // the processing options.
                PaymentDetailsSchemesContainer schemesContainer = new PaymentDetailsSchemesContainer(transaction.getPaymentDetails().getScheme());
                boolean allowBypass = schemesContainer.isMagstripeAllowPinBypass();

                // The fragment is stored in workflowFragment before it starts, so the shared field
                // refers to the step that is now running.
                workflowFragment = getFragmentFactory().createOnlinePinFragment(transaction, this, allowBypass, new DefaultPaymentListener() {
                    @Override
                    public void success() {
                        startDcc();
                    }

                    @Override
                    public void failure(MposError error) {
                        errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
                    }

                    @Override
                    public void cancel() {
                        abortTransaction();
                    }

                    @Override
                    public void bypass() {
                        Log.d(TAG, "pin bypassed by user, now falling back to signature");

                        // Verification is rewritten so later steps see signature, not online PIN,
                        // for this transaction.
                        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
                        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);

                        startDcc();
                    }
                });

                workflowFragment.start();
            }
        }
    }

    /**
     * Runs the base class DCC step. A shopper abort ends with ABORTED_SHOPPER_ABORTED, and success
     * moves on to online execution.
     */
    private void startDcc() {
        startDccWorkflow(new AbortableSuccessListener() {
            @Override
            public void aborted() {
                abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
            }

            @Override
            public void success() {
                execute();
            }
        });
    }

    /**
     * Marks the workflow IN_PAYMENT and runs the execute fragment. Approved goes to the completion
     * prompt, declined is voided, and pending continues with the signature step. Failures and
     * offline cases both get a status code derived from the server error.
     */
    private void execute() {
        Log.t(TAG, "execute");

        updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);

        workflowFragment = getFragmentFactory().createExecuteFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void approved() {
                completeAfterAuthorization();
            }

            @Override
            public void decline() {
                voidTransaction();
            }

            @Override
            public void pending() {
                requestSignature();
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
     * Shows the completed-with-status prompt using the transaction's status code and type. Success
     * is reported only after the prompt succeeds; a display failure turns the approved transaction
     * into ERROR_TERMINAL_ERROR.
     */
    private void completeAfterAuthorization() {
        AccessoryPromptHelper.showPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt localizationPrompt) {
                returnSuccess();
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, mposError);
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, transaction.getStatusDetails().getCode(), transaction.getType());
    }

    /**
     * With no signature required, the workflow goes straight to identification. Otherwise it moves
     * to POST_PAYMENT and runs the signature fragment. A verified signature continues, while a
     * rejected one stores a TRANSACTION_ABORTED error on the transaction and aborts as
     * ABORTED_MERCHANT_ABORTED. A fragment failure voids the transaction.
     */
    private void requestSignature() {
        Log.t(TAG, "getSignature");

        if(!AccessoryPromptHelper.requiresSignature(transaction)) {
            Log.d(TAG, "No signature required, skipping for now");

            requestIdentification();
        } else {
            updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

            workflowFragment = getFragmentFactory().createSignatureFragment(transaction, this, new BooleanSuccessListener() {
                @Override
                public void success(boolean signatureOk) {
                    Log.t(TAG, "signature verified=" + signatureOk);
                    if(signatureOk) {
                        requestIdentification();
                    } else {
                        DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant");
                        transaction.setError(error);
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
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
    }

    /**
     * POST_PAYMENT is set again here because this step can be reached from requestSignature's
     * no-signature branch, which does not set it. A failed ID check voids with
     * DECLINED_CARD_OR_TERMINAL_DECLINED, while a fragment failure voids without a code.
     */
    private void requestIdentification() {
        Log.t(TAG, "getIdentification");

        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        if(!AccessoryPromptHelper.requiresCustomerIdentification(transaction)) {
            finalizeTransaction();
        } else {
            workflowFragment = getFragmentFactory().createIdentificationFragment(transaction, this, new BooleanSuccessListener() {
                @Override
                public void success(boolean idOk) {
                    if(idOk) {
                        finalizeTransaction();
                    } else {
                        voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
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
    }

    /**
     * In the final fragment, approval returns success and a decline returns failure with whatever
     * error the transaction holds. A fragment failure calls errorTransaction without passing on
     * the error it received.
     */
    private void finalizeTransaction() {
        Log.t(TAG, "finalize");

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

    /**
     * Checks the service code in a fixed order: a missing code fails, then a chip card read by
     * swipe is sent back for insertion, then goods and services must be allowed. Because the chip
     * check comes first, a chip card swiped outside fallback with ICC allowed gets INSERT_REQUIRED
     * even if its code also forbids goods and services. Schemes that limit service code checks
     * skip the goods and services test. After these checks it continues to determineCvm.
     */
    public void checkServiceCode() {
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails());
        MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsSchemesContainer schemesContainer = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());

        Log.t(TAG, "checking service code availability");

        // check servicecode for chip and goods and services

        if(magstripeInformation.getServiceCode() == null) {
            Log.i(TAG, "no service code found on card, other card required");

            returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
        } else {

            Log.t(TAG, "service code is " + magstripeInformation.getServiceCode().toString());

            Log.t(TAG, "checking for icc on card");

            ProcessingOptionsContainer processingOptionsContainer = getConfiguration().getProcessingOptionsContainer();

            // Insertion is requested only when the read was not already a chip fallback and ICC is
            // an allowed source; otherwise a chip card continues as magstripe.
            if(magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent()
                    && !paymentDetails.isFallback()
                    && processingOptionsContainer.isSourceAllowed(PaymentDetailsSource.ICC)) {
                Log.i(TAG, "card has a chip, insert required");

                returnFallback(CardResolutionState.INSERT_REQUIRED);
            } else {
                Log.t(TAG, "checking for good/services");

                if(!schemesContainer.isMagstripeLimitServiceCodeChecks() && !magstripeInformation.getServiceCode().serviceCodeIndicatesGoodsAndServicesAllowed()) {
                    Log.i(TAG, "goods/services are not allowed");

                    returnFallback(CardResolutionState.CARD_NOT_SUPPORTED);
                } else {
                    // A card flagged as fallback whose code shows no chip has its fallback flag
                    // cleared, its reason reset to UNKNOWN and its source set to MAGNETIC_STRIPE.
                    // determineCvm then looks up options for the magnetic stripe source.
                    if(!magstripeInformation.getServiceCode().serviceCodeIndicatesChipPresent() && paymentDetails.isFallback()) {
                        Log.i(TAG, "card does not have a chip but we thought this was a magstripe fallback; setting to pure magstripe instead");

                        ((DefaultPaymentDetails)transaction.getPaymentDetails()).setFallback(false);
                        ((DefaultPaymentDetails)transaction.getPaymentDetails()).setFallbackReason(PaymentDetailsFallbackReason.UNKNOWN);
                        ((DefaultPaymentDetails)transaction.getPaymentDetails()).setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
                    }

                    determineCvm();
                }
            }
        }
    }
}
