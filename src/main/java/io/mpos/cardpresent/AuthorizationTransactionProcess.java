/*
 * Captures a previously authorized transaction by handing its parameters to the provider and
 * turning the provider's capture callbacks into process details. The constructor checks the
 * parameters and the provider, then reports INITIALIZED. start() opens a profiler measurement,
 * raises the tracker's non-card count, registers the capture listener and reports PROCESSING
 * before asking the provider to capture. The listener reacts only to results for these parameters
 * and records APPROVED or the failure. It then calls finishProcess, which closes the measurement,
 * completes the details tracker, unregisters the listener and lowers the count again.
 */
package io.mpos.cardpresent;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.net.tls.ErrorClassifier;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.ProcessDetailsTracker;
import io.mpos.process.ProcessInformationMapper;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Captures an earlier pre-authorization. It cannot be aborted and counts as a non-card process in
 * the tracker while it runs.
 */
public class AuthorizationTransactionProcess extends AbstractTransactionProcess {
    private Profiler profiler = Profiler.getInstance();
    private Transaction transaction;
    private DefaultProvider provider;
    private final ProcessTracker processTracker;
    private TransactionParameters parameters;
    private ProcessDetailsTracker controller;

    public AuthorizationTransactionProcess(Provider provider, ProcessTracker processTracker, TransactionParameters parameters, BasicTransactionProcessListener listener) {
        this.processTracker = processTracker;
        this.parameters = parameters;
        // The reference is checked before the provider, so a missing reference is reported even
        // when the provider is also unusable; a null parameters object fails here with a
        // NullPointerException instead.
        if (this.parameters.getReferencedTransactionIdentifier() == null) {
            throw new IllegalArgumentException("Capture transaction process requires TransactionParameters with a referenced transaction.");
        }

        // The cast needs the DefaultProvider implementation because getPlatformToolkit is not part
        // of Provider; any other Provider type throws ClassCastException, while null passes the
        // cast and is rejected below.
        this.provider = (DefaultProvider) provider;
        if (this.provider == null) {
            throw new IllegalStateException("No provider to work with. You have to create a TransactionProvider first.");
        }

        EventDispatcher eventDispatcher = this.provider.getPlatformToolkit().getEventDispatcher();
        // The details tracker gets the platform's event dispatcher together with the caller's
        // listener, and is labeled CaptureTransactionProcess rather than with this class's name.
        this.controller = new ProcessDetailsTracker("CaptureTransactionProcess", this, eventDispatcher, listener);
        controller.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.INITIALIZED, ProcessInformationMapper.getTransactionType(this.parameters));
    }

    private void finishProcess() {
        // Ends the measurement begun in start(); on the failure path transaction is still null, so
        // the message reads completed without transaction.
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, transaction != null
                ? "completed transaction with result " + transaction.getStatus() : "completed without transaction");
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        controller.complete();

        // Each of these two steps undoes one from start(): the listener registration and the
        // increment of the non-card process count.
        provider.removeCaptureTransactionListener(captureListener);
        processTracker.decrementNonCardProcessOngoing();
    }

    @Override
    public boolean canBeAborted() {
        return false;
    }

    @Override
    public boolean requestAbort() {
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
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        controller.setListener(listener);
    }

    @Override
    public void removeTransactionProcessListener() {
        controller.setListener(null);
    }

    @Override
    public void start() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction capture using process AuthorizationTransactionProcess");

        processTracker.incrementNonCardProcessOngoing();
        // The listener is registered before captureTransaction is called, so a result the provider
        // reports during that call is still received.
        provider.addCaptureTransactionListener(captureListener);

        controller.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.PROCESSING, ProcessInformationMapper.getTransactionType(parameters));
        provider.captureTransaction(parameters);
    }

    /**
     * Capture events reach every capture process, so only those for this process's parameters are
     * handled.
     */
    private CaptureTransactionListener captureListener = new CaptureTransactionListener() {

        @Override
        public void onCaptureTransactionApproved(TransactionParameters transactionParameters, Transaction resultingTransaction) {
            // Matching uses equals against the parameters passed to captureTransaction in start();
            // results for other parameters are ignored and leave this process running.
            if (parameters.equals(transactionParameters)) {
                // Stored before finishProcess so its profiler message can include the transaction
                // status, and so getTransaction returns it afterwards.
                transaction = resultingTransaction;
                controller.setTransaction(resultingTransaction);
                controller.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.APPROVED, ProcessInformationMapper.getTransactionType(parameters));
                finishProcess();
            }
        }

        @Override
        public void onCaptureTransactionFailure(TransactionParameters transactionParameters, MposError mposError) {
            if (parameters.equals(transactionParameters)) {
                // The retry flag comes from ErrorClassifier.isRetryable: true for server
                // unavailable or timeout and for busy accessory or transaction errors, false for
                // anything else, including a null error.
                controller.failWithError(mposError, ErrorClassifier.isRetryable(mposError), ProcessInformationMapper.getTransactionType(parameters));
                finishProcess();
            }
        }
    };
}
