package io.mpos.cardpresent;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.process.ProcessDetailsTracker;
import io.mpos.process.ProcessInformationMapper;
import io.mpos.net.tls.ErrorClassifier;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Refunds an earlier transaction, online or offline, and cannot be aborted. It counts as a
 * non-card process in the tracker for as long as it runs.
 */
public class RefundTransactionProcess extends AbstractTransactionProcess {
    private Profiler profiler = Profiler.getInstance();
    private TransactionMode mode = TransactionMode.ONLINE;
    private Transaction transaction;
    private ProcessTracker processTracker;
    private TransactionParameters parameters;
    private DefaultProvider provider;
    private ProcessDetailsTracker controller;

    public RefundTransactionProcess(Provider provider,
                                    TransactionMode mode,
                                    ProcessTracker processTracker,
                                    TransactionParameters parameters,
                                    BasicTransactionProcessListener listener) {
        this.mode = mode;
        this.processTracker = processTracker;
        this.parameters = parameters;
        // A referenced transaction identifier is required; the approval callback matches on it and
        // would otherwise throw.
        if (this.parameters.getReferencedTransactionIdentifier() == null) {
            throw new IllegalArgumentException("Refund transaction process requires TransactionParameters with a referenced transaction.");
        }

        // The cast comes before the null check, so a provider of another type throws
        // ClassCastException instead.
        this.provider = (DefaultProvider) provider;

        if (this.provider == null) {
            throw new IllegalStateException("No provider to work with. You have to create a TransactionProvider first.");
        }

        EventDispatcher eventDispatcher = this.provider.getPlatformToolkit().getEventDispatcher();

        this.controller = new ProcessDetailsTracker("CaptureTransactionProcess", this, eventDispatcher, listener);

        controller.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.INITIALIZED, TransactionType.REFUND);
    }

    private void executeRefund() {
        controller.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.PROCESSING, TransactionType.REFUND);

        if (mode == TransactionMode.ONLINE) {
            provider.refundTransaction(parameters);
        } else {
            provider.refundTransactionOffline(parameters);
        }
    }

    /**
     * Undoes the registration and increment made in start, so every start must reach finishProcess
     * exactly once.
     */
    private void cleanUp() {
        provider.removeTransactionRefundListener(refundListener);

        processTracker.decrementNonCardProcessOngoing();
    }

    protected void finishProcess() {
        Profiler.Category refundCategory = Profiler.Category.TRANSACTION_REFUND;
        if (transaction != null) {
            profiler.endMeasurement(refundCategory, "completed transaction with result " + transaction.getStatus());
        } else {
            profiler.endMeasurement(refundCategory, "completed without transaction");
        }

        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        // Final state is published before the provider listener is removed and the tracker count
        // is decremented.
        controller.complete();

        cleanUp();
    }

    @Override
    public boolean canBeAborted() {
        return false;
    }

    @Override
    public Accessory getAccessory() {
        return null;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return controller.getDetails();
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public void removeTransactionProcessListener() {
        controller.setListener((TransactionProcessListener) null);
    }

    @Override
    public boolean requestAbort() {
        return false;
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        controller.setListener(listener);
    }

    @Override
    public void start() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER, mode);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund using process RefundTransactionProcess");

        processTracker.incrementNonCardProcessOngoing();

        provider.addTransactionRefundListener(refundListener);

        executeRefund();
    }

    /**
     * The provider broadcasts refund events for every refund, so each callback filters for the
     * ones that belong to this process.
     */
    private RefundTransactionListener refundListener = new RefundTransactionListener() {

        @Override
        public void onRefundTransactionApproved(Transaction transaction) {
            // Matches when the refunded transaction carries the referenced identifier.
            if (parameters.getReferencedTransactionIdentifier().equals(transaction.getIdentifier())) {
                RefundTransactionProcess.this.transaction = transaction;

                TransactionProcessDetailsState state = TransactionProcessDetailsState.APPROVED;
                TransactionProcessDetailsStateDetails stateDetails = TransactionProcessDetailsStateDetails.APPROVED;

                // An offline refund is reported as ACCEPTED, not APPROVED, because it has not been
                // confirmed online yet.
                if (transaction.getMode() == TransactionMode.OFFLINE) {
                    state = TransactionProcessDetailsState.ACCEPTED;
                    stateDetails = TransactionProcessDetailsStateDetails.ACCEPTED;
                }

                controller.setTransaction(transaction);
                controller.updateStateWithPrompt(state, stateDetails, TransactionType.REFUND);

                finishProcess();
            }
        }

        // A decline does not finish the process, so the listener stays registered and the tracker
        // count stays incremented.
        @Override
        public void onRefundTransactionDeclined(Transaction transaction) {
        }

        @Override
        public void onRefundTransactionFailure(TransactionParameters parameters, MposError error, Transaction transaction) {
            // Failures are matched by parameters equality rather than by identifier.
            if (RefundTransactionProcess.this.parameters.equals(parameters)) {
                boolean retryable = ErrorClassifier.isRetryable(error);

                controller.failWithError(
                        error,
                        retryable,
                        ProcessInformationMapper.getTransactionType(RefundTransactionProcess.this.parameters)
                );

                finishProcess();
            }
        }
    };
}
