/*
 * Shared base for payment workflow fragments: subclasses do their work and report outcomes through
 * the protected helpers, which forward to the DefaultPaymentListener. The status field acts as a
 * kill switch. Once release sets it to ABORT, every outcome, replacement and idle-screen call
 * becomes a no-op, so callbacks that arrive late from an accessory cannot reach the listener.
 * Configuration, locale and the transaction processor are read through the owning workflow context
 * rather than stored here.
 */
package io.mpos.workflow.fragment;

import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.errors.MposError;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.operations.TransactionOperations;
import io.mpos.processing.ProcessingOptions.AccessoryBehavior;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.Locale;

/**
 * Base class for the fragments of a payment workflow.
 */
public abstract class WorkflowFragment extends WorkflowState {

    private final AbstractPaymentWorkflow context;

      /**
       * Obtained from Profiler.getInstance() when the fragment is built; subclasses reach it
       * through getProfiler to begin and end their measurements.
       */
      private final Profiler profiler = Profiler.getInstance();

    protected DefaultTransaction transaction;
    protected DefaultPaymentListener listener;

    /**
     * Starts as null; the only value this class assigns is ABORT, set by release, and every guard
     * compares against that value.
     */
    protected FragmentState status;

    public WorkflowFragment(final DefaultTransaction transaction, final AbstractPaymentWorkflow context, final DefaultPaymentListener listener) {
        this.transaction = transaction;
        this.context = context;
        this.listener = listener;
    }

    /**
     * The listener may be null; in that case the failure is dropped silently, as in the other
     * outcome helpers.
     */
    protected void handleFailure(MposError mposError) {
        if (status == FragmentState.ABORT) {
            return;
        }
        if (listener != null) {
            listener.failure(mposError);
        }
    }

    public void onReplaced(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {
        if (status == FragmentState.ABORT) {
            return;
        }
        if (listener != null) {
            listener.replaced(oldTransaction, newTransaction);
        }
    }

    /**
     * Fragments that must react to a transaction action override this; the default ignores the
     * action.
     */
    @Override
    public void handleAction(TransactionAction transactionAction, TransactionActionResponse actionResponse) {
        // nothing to do
    }

    protected void succeed() {
        if (status == FragmentState.ABORT) {
            return;
        }
        if (listener != null) {
            listener.success();
        }
    }

    protected void cancel() {
        if (status == FragmentState.ABORT) {
            return;
        }
        if (listener != null) {
            listener.cancel();
        }
    }

    @Override
    public void release(){
        status = FragmentState.ABORT;
    }

    public void updateIdleScreen() {
        if (status == FragmentState.ABORT) {
            return;
        }
        // With a card still inserted, the idle screen waits for the card to be removed. Otherwise
        // the timer flag is cleared and the display module is asked to show the idle screen after
        // its timeout.
        if (transaction.getAccessory().isCardPresent()) {
            Log.t("AbstractPaymentWorkflowFragment", "setting idle screen timer to fire after removal");
            transaction.getAccessory().showIdleScreenTimerAfterCardRemoval(true);
        } else {
            Log.t("AbstractPaymentWorkflowFragment", "setting idle screen timer to fire now!");
            transaction.getAccessory().showIdleScreenTimerAfterCardRemoval(false);
            transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();
        }
    }

    public void approve() {
        if (status == FragmentState.ABORT) {
            return;
        }
        if (listener != null) {
            listener.approved();
        }
    }

    public void decline() {
        if (status == FragmentState.ABORT) {
            return;
        }
        if (listener != null) {
            listener.decline();
        }
    }

    public void markPending() {
        if (status == FragmentState.ABORT) {
            return;
        }
        if (listener != null) {
            listener.pending();
        }
    }

    protected Profiler getProfiler() {
        return profiler;
    }

    /**
     * True only when the configured accessory behaviors include QUICK_CHIP.
     */
    protected boolean isQuickChipEnabled() {
        return getConfiguration().getProcessingOptionsContainer().getAccessoryBehaviors().contains(AccessoryBehavior.QUICK_CHIP);
    }

    protected AbstractPaymentWorkflow getContext() {
        return context;
    }

    protected TransactionOperations getTransactionProcessor() {
        return context.getTransactionProcessor();
    }

    protected Configuration getConfiguration() {
        return context.getConfiguration();
    }

    protected Locale getLocale() {
        return context.getLocale();
    }
}
