/*
 * Runs the card-reading step of a payment transaction and reports the result to one listener as
 * success with payment details, an upgrade to a next step, a cancel, or a failure. start stores
 * that listener, moves the transaction to AWAITING_CARD and hands off to the subclass's
 * startCardDetection; the protected methods onPaymentDetailsReceived, proceedWith and
 * handleCancellation, together with the abort and error methods, are the ways back to the
 * listener. A single abortStatus flag gates aborts and posts a TransactionStateChangedBusEvent
 * when abortability flips. An integrator abort runs a fixed chain: device abort, then gateway
 * abort, then, if that fails, the error fragment.
 */
package io.mpos.resolvecard;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.TransactionOperations;
import io.mpos.workflow.WorkflowAbort;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.callbacks.FailureSuccessListener;
import io.mpos.workflow.fragment.AbortFragment;
import io.mpos.workflow.fragment.AwaitingCompletionFragment;
import io.mpos.workflow.fragment.CardProcessingAbortFragment;
import io.mpos.workflow.fragment.ErrorFragment;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelUpgradeFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;
import java.util.Locale;

/**
 * Resolves the card for one transaction and reports to the listener given in start. Every abort or
 * error path replaces workflowFragment with a new fragment and starts it.
 */
public abstract class ResolveCardWorkflow extends AbstractPaymentWorkflow implements WorkflowAbort, WorkflowInteraction {

    /**
     * Null until start, so results reported earlier are dropped by the guarded return methods.
     */
    private GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails> resultListener;
    protected CardResolutionState resolutionState = CardResolutionState.WAITING_FOR_CARD;
    /**
     * NORMAL means abortable; inside this class only ABORT is assigned after construction, so the
     * flag stays ABORT unless setAbortStatus is called from outside with another value.
     */
    private WorkflowOutcome abortStatus = WorkflowOutcome.NORMAL;
    private List<PaymentDetailsScheme> supportedSchemes;

    public ResolveCardWorkflow(final TransactionOperations transactionOperations,
                               final Configuration configuration,
                               final Locale firstLocale,
                               final DefaultTransaction transaction) {
        super(transactionOperations, configuration, firstLocale, transaction);

        this.supportedSchemes = PaymentDetailsSchemesContainer.getAllValidSchemes();
    }

    private void forwardActionToAccessory(TransactionAction action, TransactionActionResponse response) {
        PaymentAccessory accessory = this.transaction.getAccessory();
        // Needs an accessory on the transaction; the interaction module receives the action before
        // the display module.
        accessory.getInteractionModule().continueWithAction(action, response);
        accessory.getDisplayModule().continueWithAction(action, response);
    }

    protected abstract void startCardDetection();

    public void setCardResolutionState(CardResolutionState state) {
        this.resolutionState = state;
    }

    /**
     * Unlike the other notify methods there is no null check, so calling this before start throws
     * NullPointerException.
     */
    protected void proceedWith(NextWorkflowStep nextStep) {
        this.resultListener.onOperationUpgrade(transaction, nextStep);
    }

    public void setAbortStatus(WorkflowOutcome status) {
        // Compares abortability before and after the change and posts only on a flip. Example:
        // NORMAL to ABORT posts an event carrying false, while ABORT to ABORT posts nothing, so
        // repeated abort paths do not repeat the event. The event reuses the transaction's current
        // state, which this method does not change.
        boolean canBeAborted = canBeAborted();
        this.abortStatus = status;

        if (canBeAborted != this.canBeAborted()) {
            BusProvider.getInstance().post(
                    new TransactionStateChangedBusEvent(transaction, transaction.getState(), this.canBeAborted()));
        }
    }

    protected void onDetectionCancelled(AbstractCardProcessingModule.CancelReason reason) {
        if (this.resultListener != null) {
            this.resultListener.onOperationCancel(this.transaction);
        }
    }

    /**
     * The listener is stored before the state change and startCardDetection, so results reported
     * synchronously during start still reach it.
     */
    public void start(GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails> resultListener) {
        this.resultListener = resultListener;
        this.transaction.propagateStateChange(TransactionState.AWAITING_CARD);

        startCardDetection();
    }

    protected void onPaymentDetailsReceived(DefaultPaymentDetails paymentDetails) {
        if (this.resultListener != null) {
            this.resultListener.onOperationSuccess(this.transaction, paymentDetails);
        }
    }

    @Override
    public void abort(FailureSuccessListener listener) {
        // The listener is stored before the check, so even a refused abort answers it, and it
        // replaces any listener from an earlier abort call.
        this.abortListener = listener;
        // A second abort once the flag is ABORT fails at once with TRANSACTION_NO_LONGER_ABORTABLE
        // and changes nothing else.
        if (this.abortStatus == WorkflowOutcome.ABORT) {
            returnAbortFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
            return;
        }

        // Setting the flag first makes canBeAborted false before any fragment work starts, and
        // posts the state event.
        setAbortStatus(WorkflowOutcome.ABORT);

        if (this.workflowFragment != null) {
            this.workflowFragment.release();
        }

        // Modules are reset after the running fragment is released and before the device-side
        // abort chain begins.
        transaction.getAccessory().resetModules();
        internalAbortTransactionTriggeredByIntegrator();
    }

    @Override
    public void abortAsResultOfAccessoryDisconnect() {
        // Unlike abort, there is no already-aborted check and no module reset; the flag is still
        // set, so later integrator aborts are refused.
        setAbortStatus(WorkflowOutcome.ABORT);

        if (this.workflowFragment != null) {
            this.workflowFragment.release();
        }

        internalAbortTransactionAsResultOfAccessoryDisconnect();
    }

    @Override
    protected void abortTransaction() {
        // An existing ERROR status keeps its code; any other status becomes ERROR with
        // ABORTED_SHOPPER_ABORTED. On fragment success the result listener gets
        // transaction.getError(), and a fragment failure falls back to errorTransaction.
        if (transaction.getStatus() != TransactionStatus.ERROR) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }

        setAbortStatus(WorkflowOutcome.ABORT);
        this.workflowFragment = new AbortFragment(this.transaction, this, new DefaultPaymentListener() {
            @Override
            public void success() {
                returnFailure(transaction.getError());
            }

            @Override
            public void failure(MposError error) {
                errorTransaction();
            }
        });
        this.workflowFragment.start();
    }

    @Override
    protected void abortTransaction(TransactionStatusDetailsCodes code) {
        // Setting ERROR first makes the no-argument version keep the given code. Example: code X
        // gives status ERROR with code X, and the inner check sees ERROR and leaves X in place.
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(code);
        abortTransaction();
    }

    protected void handleCancellation(AbstractCardProcessingModule.CancelReason reason) {
        // Status becomes ABORTED, not ERROR; reasons other than card removal and user cancel keep
        // whatever code was already set.
        transaction.setStatus(TransactionStatus.ABORTED);
        setAbortStatus(WorkflowOutcome.ABORT);

        if (reason == AbstractCardProcessingModule.CancelReason.CARD_REMOVED) {
            this.transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
        }
        else if (reason == AbstractCardProcessingModule.CancelReason.USER_CANCELED) {
            this.transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
        }
        // When the abort fragment succeeds, the listener hears a cancel rather than a failure.
        this.workflowFragment = new AbortFragment(this.transaction, this, new DefaultPaymentListener() {
            @Override
            public void success() {
                onDetectionCancelled(reason);
            }

            @Override
            public void failure(MposError error) {
                errorTransaction();
            }
        });
        this.workflowFragment.start();
    }

    @Override
    public boolean canBeAborted() {
        return this.abortStatus == WorkflowOutcome.NORMAL;
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        forwardActionToAccessory(action, response);

        if (this.workflowFragment != null) {
            this.workflowFragment.handleAction(action, response);
        }
    }

    @Override
    protected void errorTransaction() {
        // Last step of the error chain: both fragment outcomes end in returnFailure, and nothing
        // here leads back to errorTransaction.
        setAbortStatus(WorkflowOutcome.ABORT);

        // An existing ERROR code survives; any other status, ABORTED included, is replaced by
        // ERROR with ERROR_TERMINAL_ERROR.
        if (transaction.getStatus() != TransactionStatus.ERROR) {
            transaction.setStatus(TransactionStatus.ERROR);
            transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
        }

        this.workflowFragment = new ErrorFragment(this.transaction, this, new DefaultPaymentListener() {
            @Override
            public void success() {
                returnFailure(transaction.getError());
            }

            @Override
            public void failure(MposError error) {
                returnFailure(transaction.getError());
            }
        });
        this.workflowFragment.start();
    }

    @Override
    public void internalAbortTransactionAsResultOfAccessoryDisconnect() {

        Log.d("AbstractResolveCardWorkflow", "aborting because of disconnect");

        // Overwrites status and code unconditionally, unlike errorTransaction.
        transaction.setStatus(TransactionStatus.ERROR);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);

        // Both outcomes report the same ACCESSORY_ERROR, so the error the listener sees never
        // depends on the fragment's result.
        this.workflowFragment = new AwaitingCompletionFragment(transaction, this, new DefaultPaymentListener() {
            @Override
            public void success() {
                returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }

            @Override
            public void failure(MposError error) {
                returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
            }
        });
        this.workflowFragment.start();
    }

    @Override
    public void internalAbortTransactionTriggeredByIntegrator() {
        // Always starts on the device; the gateway step follows from there.
        internalAbortTransactionTriggeredByIntegrator_onDevice();
    }

    @Override
    public void internalAbortTransactionTriggeredByIntegrator_atGateway() {
        Log.d("AbstractResolveCardWorkflow", "aborting at gateway");

        // Overwrites any earlier status with ABORTED and ABORTED_MERCHANT_ABORTED.
        transaction.setStatus(TransactionStatus.ABORTED);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);

        this.workflowFragment = new AbortFragment(this.transaction, this, new DefaultPaymentListener() {
            @Override
            public void success() {
                // The result listener hears TRANSACTION_ABORTED before the abort listener hears
                // success.
                returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
                returnAbortSuccess();
            }

            @Override
            public void failure(MposError error) {
                // The failure goes to the abort listener first, then errorTransaction turns the
                // ABORTED status into ERROR with ERROR_TERMINAL_ERROR and reports that to the
                // result listener.
                returnAbortFailure(error);
                errorTransaction();
            }
        });

        this.workflowFragment.start();
    }

    @Override
    protected void internalAbortTransactionTriggeredByIntegrator_onDevice() {
        Log.d("AbstractResolveCardWorkflow", "aborting on device");
        // Both outcomes continue to the gateway step, so a failed device abort is still followed
        // by the gateway abort.
        this.workflowFragment = new CardProcessingAbortFragment(this.transaction, this, new DefaultPaymentListener() {
            @Override
            public void success() {
                internalAbortTransactionTriggeredByIntegrator_atGateway();
            }

            @Override
            public void failure(MposError error) {
                internalAbortTransactionTriggeredByIntegrator_atGateway();
            }
        });
        this.workflowFragment.start();
    }

    @Override
    protected void returnAbortFailure(MposError error) {
        // In this class only abort assigns abortListener, so without an abort call there is nobody
        // to answer.
        if (this.abortListener != null) {
            this.abortListener.failure(error);
        }
    }

    @Override
    protected void returnAbortSuccess() {
        if (this.abortListener != null) {
            this.abortListener.success();
        }
    }

    @Override
    protected void returnFailure(MposError error) {
        // Failures before start are dropped because the listener is still null.
        if (this.resultListener != null) {
            this.resultListener.onOperationFailure(transaction, error);
        }
    }
}
