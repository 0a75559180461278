/*
 * Runs a card payment by choosing how the card is obtained and then delegating to a payment
 * workflow, relaying outcomes through the inherited return methods. start stores the transaction
 * and listener, and internalStart routes it: refunds need accessory refund support, manual entry
 * goes straight to payment, and contactless either starts at once or goes through card detection.
 * Card detection results and the payment workflow's fallback, start-over and alternative-card
 * callbacks loop back into these same steps, so one run can pass through card detection and
 * payment selection several times.
 */
package io.mpos.shared.workflows;

import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.operations.TransactionOperations;
import io.mpos.processing.ProcessingOptions;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.workflow.Workflow;
import io.mpos.magstripe.workflow.EmptyTransactionListener;
import io.mpos.resolvecard.CardResolutionState;
import io.mpos.resolvecard.DefaultResolveCardWorkflow;
import io.mpos.resolvecard.NextWorkflowStep;
import io.mpos.workflow.transaction.AbstractTransactionWorkflow;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelUpgradeFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

import java.util.Locale;

/**
 * Default transaction workflow: resolves the card through {@link DefaultResolveCardWorkflow} (or starts NFC directly
 * when allowed) and then hands the transaction over to the matching payment workflow.
 */
public class DefaultTransactionWorkflow extends AbstractTransactionWorkflow {
    private final String TAG = "DefaultTransactionWorkflow";

    /**
     * Nothing runs until start is called.
     */
    public DefaultTransactionWorkflow(TransactionOperations transactionProcessor, Configuration configuration, Locale locale) {
        super(transactionProcessor, configuration, locale);
    }

    /**
     * Decides the first step from the transaction's current state on each call, so it is also
     * reused when a start-over is evaluated.
     */
    private void internalStart() {
        AbstractPaymentAccessory paymentAccessory = transaction.getAccessory();
        // Read for every transaction but consulted only for refunds; other transaction types
        // proceed whatever its value.
        boolean supportedCardPresentRefund = paymentAccessory.getPaymentAccessoryFeatures().contains(
                PaymentAccessoryFeatures.REFUND);

        // After the failure has been reported, the routing below is skipped.
        if (transaction.getType() == TransactionType.REFUND && !supportedCardPresentRefund) {
            returnTransactionFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR,
                    "This accessory does not support card present refunds."));
            return;
        }

        ProcessingOptionsContainer options = this.configuration.getProcessingOptionsContainer();

        // Either NFC source enabled in the processing options counts as accepting contactless.
        boolean acceptsContactless = options.isSourceAllowed(PaymentDetailsSource.NFC_ICC)
                || options.isSourceAllowed(PaymentDetailsSource.NFC_MAGSTRIPE);
        // Only ONLINE mode permits the contactless routes below; any other mode goes to card
        // detection unless the entry is manual.
        boolean acceptOnlineOnly = transaction.getMode() == TransactionMode.ONLINE;
        boolean supportsContactless = transaction.getAccessory().getPaymentAccessoryFeatures()
                .contains(PaymentAccessoryFeatures.NFC);

        boolean isManualEntry = transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MANUAL;

        // Manual entry is checked first and takes precedence over every contactless setting. Fresh
        // details carrying only the MANUAL source are merged in step2, which skips card detection.
        if (isManualEntry) {
            final DefaultPaymentDetails manualCardDetails = new DefaultPaymentDetails();
            manualCardDetails.setSource(PaymentDetailsSource.MANUAL);
            step2_startTransactionBasedOnCard(manualCardDetails);
        } else if (!acceptsContactless || !supportsContactless || !acceptOnlineOnly) {
            // Reached when any one of the three contactless conditions fails, for example an
            // online transaction on an accessory without the NFC feature.
            step1_detectCardWithState(CardResolutionState.WAITING_FOR_CARD);
        } else if (!DefaultProvider.getProviderLocalConfiguration().isShowNFCUpgradeScreen() || !isManualNfcActivationRequired()) {
            // Reached with contactless allowed, supported and online. NFC starts directly unless
            // the local configuration shows the upgrade screen and manual activation is also
            // required; for example, with the upgrade screen on but the backend flag missing, NFC
            // still starts here.
            step2_startNFCTransaction();
        } else {
            Log.d(TAG, "Waiting for manual NFC activation");
            // Detection begins in a state that allows a later switch to contactless only when the
            // upgrade screen is enabled and activation is required.
            step1_detectCardWithState(CardResolutionState.WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE);
        }
    }

    /**
     * Manual activation needs both the accessory requirement and the backend behavior flag. For
     * example, an accessory that requires it, under options lacking the flag, yields false, so
     * internalStart starts NFC directly.
     */
    private boolean isManualNfcActivationRequired() {
        Log.d(TAG, "Evaluating manual activation requirement");
        boolean requiredByAccessory;
        boolean requiredByProviderConfiguration;
        boolean manualActivationRequired;

        AbstractPaymentAccessory paymentAccessory = getTransaction().getAccessory();
        ProcessingOptionsContainer options = this.configuration.getProcessingOptionsContainer();

        requiredByAccessory = paymentAccessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.MANUAL_NFC_ACTIVATION);
        Log.d(TAG, "Accessory supports manual activation: " + requiredByAccessory);
        requiredByProviderConfiguration = options.getAccessoryBehaviors().contains(ProcessingOptions.AccessoryBehavior.NFC_ENABLE_REQUIRES_INTERACTION);
        Log.d(TAG, "Backend forces manual activation: " + requiredByProviderConfiguration);
        manualActivationRequired = requiredByAccessory && requiredByProviderConfiguration;
        Log.d(TAG, "Therefore manual activation required: " + manualActivationRequired);

        return manualActivationRequired;
    }

    /**
     * Handles a payment workflow's start-over request. Only a transaction whose payment details
     * source is an NFC source and whose accessory has the contactless-only workaround requirement
     * can avoid a plain internalStart.
     */
    private void startOverWithEvaluation() {
        Log.d(TAG, "Evaluating start over handling");
        AbstractPaymentAccessory paymentAccessory = getTransaction().getAccessory();
        ProcessingOptionsContainer options = this.configuration.getProcessingOptionsContainer();

        PaymentDetailsSource paymentDetailsSource = getTransaction().getPaymentDetails().getSource();

        boolean fromNfc = false;

        if (paymentDetailsSource == PaymentDetailsSource.NFC_ICC || paymentDetailsSource == PaymentDetailsSource.NFC_MAGSTRIPE) {
            fromNfc = true;
        }

        Log.d(TAG, "Coming from NFC workflow: " + fromNfc);

        String message = "Starting over normally";

        if (fromNfc) {
            boolean contactlessOnlyCertified = paymentAccessory.getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.CONTACTLESS_ONLY_WORKAROUND);
            Log.d(TAG, "Accessory contactless only certified: " + contactlessOnlyCertified);

            // With the workaround, the backend flag decides. If it is set, the workflow restarts
            // normally, which may start NFC again; if it is unset, card detection begins in the
            // plain waiting state, without a contactless upgrade.
            if (contactlessOnlyCertified) {
                boolean forceUseOfTryOtherSetting = options.getAccessoryBehaviors()
                        .contains(ProcessingOptions.AccessoryBehavior.NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD);
                Log.d(TAG, "Backend forces try other card instead of insert/swipe: " + forceUseOfTryOtherSetting);

                if (forceUseOfTryOtherSetting) {
                    Log.d(TAG, "Starting over normally, forced by the backend");
                    internalStart();
                    // Returns so the card detection below is not started as a second flow.
                    return;
                }

                Log.d(TAG, "Deviating from recommended workflow, triggering 'insert/swipe' card (our default behavior)");
                step1_detectCardWithState(CardResolutionState.WAITING_FOR_CARD);
                // Returns so that internalStart at the end does not also run.
                return;
            }

            // Only the logged text differs: an NFC source on an accessory without the workaround
            // restarts exactly like a non-NFC one.
            message = "Starting over normally, interface switch will be reported by other means";
        }

        Log.d(TAG, message);
        internalStart();

    }

    /**
     * Creates a new card resolution workflow for the current transaction on each call and sets its
     * state before starting it. Each callback either returns an outcome or continues into step2.
     */
    private void step1_detectCardWithState(CardResolutionState state) {
        Log.i(TAG, "starting resolve card workflow with state: " + state);

        DefaultResolveCardWorkflow resolveCardWorkflow = new DefaultResolveCardWorkflow(transactionProcessor,
                configuration, locale, this.transaction);
        resolveCardWorkflow.setCardResolutionState(state);

        // Hands the detection workflow to the inherited abort bookkeeping with null as the second
        // argument, unlike the payment workflow, which is passed in both positions.
        updateAbortInteractionWorkflows(resolveCardWorkflow, null);

        resolveCardWorkflow.start(new GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails>() {
            @Override
            public void onOperationCancel(DefaultTransaction returnedEntity) {
                returnTransactionAbort();
            }

            @Override
            public void onOperationFailure(DefaultTransaction returnedEntity, MposError error) {
                returnTransactionFailure(error);
            }

            @Override
            public void onOperationSuccess(DefaultTransaction returnedEntity, DefaultPaymentDetails outputObject) {
                // Detected card details flow into step2, which merges them into the transaction's
                // own payment details.
                step2_startTransactionBasedOnCard(outputObject);
            }

            @Override
            public void onOperationUpgrade(DefaultTransaction returnedEntity, NextWorkflowStep nextStep) {
                // Only a CONTACTLESS upgrade continues; any other next step is logged, and this
                // listener does nothing further.
                if (nextStep == NextWorkflowStep.CONTACTLESS) {
                    step2_startNFCTransaction();
                } else {
                    Log.e(TAG, "got upgrade from detect card without target");
                }
            }
        });
    }

    /**
     * The details carry only the NFC_ICC source, which step2 merges before a payment workflow is
     * chosen.
     */
    private void step2_startNFCTransaction() {
        final DefaultPaymentDetails nfcCardDetails = new DefaultPaymentDetails();
        nfcCardDetails.setSource(PaymentDetailsSource.NFC_ICC);
        step2_startTransactionBasedOnCard(nfcCardDetails);
    }

    /**
     * Merges the given details into the transaction's payment details, which must be a
     * DefaultPaymentDetails or the cast throws. It then asks ProviderHelper for a payment workflow
     * for the updated transaction.
     */
    private void step2_startTransactionBasedOnCard(DefaultPaymentDetails paymentDetails) {
        Log.i(TAG, "starting payment workflow after card detection");
        ((DefaultPaymentDetails) this.getTransaction().getPaymentDetails()).applyOtherPaymentDetails(paymentDetails);

        Workflow paymentWorkflow;
        paymentWorkflow = ProviderHelper.getPaymentWorkflowForTransaction(transactionProcessor, configuration, locale, getTransaction());

        // Without a workflow, the transaction is marked ERROR with a terminal error code before
        // the failure is returned.
        if (paymentWorkflow == null) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
            returnTransactionFailure(new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "no appropriate payment workflow found."));
            return;
        }

        // Handed to the inherited abort bookkeeping before it starts, in both argument positions.
        updateAbortInteractionWorkflows(paymentWorkflow, paymentWorkflow);

        paymentWorkflow.start(new EmptyTransactionListener() {
            @Override
            public void onTransactionAborted(Transaction returnedTransaction) {
                Log.t(TAG, "internal payment workflow returned aborted");
                returnTransactionAbort();
            }

            @Override
            public void onTransactionActionRequired(Transaction transaction, TransactionAction transactionAction, TransactionActionSupport transactionActionSupport) {
                Log.t(TAG, "internal payment workflow returned action required");
                returnTransactionActionRequired(transactionAction, transactionActionSupport);
            }

            @Override
            public void onTransactionAlternativeCardPresented(PaymentDetails paymentDetails) {
                Log.t(TAG, "internal payment workflow returned alternative card presented");
                // A different card re-enters this method, which merges its details and chooses a
                // new payment workflow.
                step2_startTransactionBasedOnCard((DefaultPaymentDetails) paymentDetails);
            }

            @Override
            public void onTransactionApproved(Transaction returnedTransaction) {
                Log.t(TAG, "internal payment workflow returned approved");
                returnTransactionApproval();
            }

            @Override
            public void onTransactionDeclined(Transaction returnedTransaction) {
                Log.t(TAG, "internal payment workflow returned declined");

                // A decline whose status is ERROR is reported as a SERVER_UNAVAILABLE failure, not
                // as a decline.
                if (returnedTransaction.getStatus() == TransactionStatus.ERROR){
                    MposError error = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE,
                            "Processing gateway was not able to go online for online authorization");

                    returnTransactionFailure(error);
                    return;
                }

                returnTransactionDecline();
            }

            @Override
            public void onTransactionFailure(Transaction returnedTransaction, MposError error) {
                Log.t(TAG, "internal payment workflow returned failure");
                returnTransactionFailure(error);
            }

            @Override
            public void onTransactionFallback(Transaction transaction, CardResolutionState cardResolutionState) {
                Log.t(TAG, "internal payment workflow returned fallback");
                // Fallback returns to card detection in the state the payment workflow asks for,
                // starting a fresh resolve workflow.
                step1_detectCardWithState(cardResolutionState);
            }

            @Override
            public void onTransactionStartOver(Transaction returnedTransaction) {
                Log.t(TAG, "internal payment workflow requested a start over");
                // Start-over goes through the NFC-aware evaluation rather than straight to
                // internalStart.
                startOverWithEvaluation();
            }
        });

    }

    /**
     * The transaction and listener must be stored before internalStart, since it and every later
     * step read the stored transaction.
     */
    @Override
    public void start(DefaultTransaction transaction, TransactionListener transactionListener) {

        setTransaction(transaction);
        setTransactionListener(transactionListener);

        internalStart();
    }
}
