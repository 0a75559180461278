/*
 * Adjusts the tip of an earlier transaction without any card reader interaction. The constructor
 * validates the parameters and the provider and builds a ProcessDetailsTracker, which owns the
 * details and listener notifications. It then publishes INITIALIZED. start begins profiling,
 * raises the tracker's non-card process count, registers the inner tip-adjust listener, publishes
 * PROCESSING and sends the request. The provider's approval or failure callback, filtered by equal
 * parameters, records the outcome and calls finishProcess. finishProcess ends profiling, completes
 * the controller and undoes the registration and the count.
 */
package io.mpos.cardpresent;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.process.ProcessDetailsTracker;
import io.mpos.process.ProcessInformationMapper;
import io.mpos.net.tls.ErrorClassifier;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.TipAdjustTransactionListener;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class TipAdjustTransactionProcess implements StartableTransactionProcess {
    private Profiler profiler = Profiler.getInstance();
    private Transaction transaction;
    private Provider provider;
    private final ProcessTracker processTracker;
    private TransactionParameters parameters;
    private ProcessDetailsTracker controller;

    public TipAdjustTransactionProcess(Provider provider, ProcessTracker processTracker, TransactionParameters parameters, BasicTransactionProcessListener listener) {
        this.provider = provider;
        this.processTracker = processTracker;
        this.parameters = parameters;

        // The parameter check runs before the provider check, so with both missing an
        // IllegalArgumentException is thrown; a null parameters object fails here with
        // NullPointerException.
        if (this.parameters.getReferencedTransactionIdentifier() == null ||
                this.parameters.getAmount() == null ||
                this.parameters.getCurrency() == null) {
            throw new IllegalArgumentException("Tip Adjust transaction process requires TransactionParameters with a referenced transaction, tip amount and currency");
        }

        if (this.provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }

        // The provider must be a DefaultProvider to reach its platform toolkit, otherwise this
        // cast throws ClassCastException.
        EventDispatcher eventDispatcher = ((DefaultProvider)this.provider).getPlatformToolkit().getEventDispatcher();

        this.controller = new ProcessDetailsTracker("TipAdjustTxProcess", this, eventDispatcher, listener);

        // INITIALIZED is published from the constructor, so a listener given at construction hears
        // it before start is called.
        controller.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.INITIALIZED, ProcessInformationMapper.getTransactionType(this.parameters));
    }

    private void executeTipAdjust() {
        controller.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.PROCESSING, ProcessInformationMapper.getTransactionType(parameters));
        provider.tipAdjustTransaction(parameters);
    }

    /**
     * Mirrors start: removes the listener start added and decrements the count start incremented.
     * This keeps the tracker's count balanced when it runs once per start.
     */
    private void cleanUp() {
        provider.removeTipAdjustTransactionListener(tipAdjustListener);

        processTracker.decrementNonCardProcessOngoing();
    }

    /**
     * Order matters: profiling is closed and persisted first, then the controller completes and
     * notifies the listener, and only then are registration and count released. The message
     * records transaction.getStatus() when an approval stored a transaction, and "completed
     * without transaction" after a failure.
     */
    protected void finishProcess() {
        String resultMessage;
        if (transaction != null) {
            resultMessage = "completed transaction with result : " + transaction.getStatus();
        } else {
            resultMessage = "completed without transaction";
        }
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, resultMessage);

        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        controller.complete();

        cleanUp();
    }

    @Override
    public boolean canBeAborted() {
        return false;
    }

    @Override
    public void continueCreditDebitSelectionWithCredit() {
        // None of the card-interaction steps exist for a tip adjust, so every continue method
        // throws MposRuntimeException with PARAMETER_INVALID instead of acting.
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithCredit() should not be called in TipAdjustTransactionProcess.");
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithDebit() should not be called in TipAdjustTransactionProcess.");
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean verified) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerIdentityVerified() should not be called in TipAdjustTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignature(byte[] signature, boolean autoRequestCloseOnSuccess) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in TipAdjustTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignatureOnReceipt() should not be called in TipAdjustTransactionProcess.");
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithSelectedApplication() should not be called in TipAdjustTransactionProcess.");
    }

    /**
     * No accessory takes part in a tip adjust, so this is always null.
     */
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
        // The cast fixes which setListener signature receives the null argument.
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
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        // The profiler is reset for the transaction-provider trigger source before the measurement
        // that finishProcess later ends.
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction capture using process TipAdjustTransactionProcess");

        // Counted before the request is sent, so the tracker already sees the process as ongoing
        // while the provider works.
        processTracker.incrementNonCardProcessOngoing();

        // The listener must be registered before executeTipAdjust sends the request, or an early
        // approval or failure callback could be lost.
        provider.addTipAdjustTransactionListener(tipAdjustListener);

        executeTipAdjust();
    }

    /**
     * Created by a field initializer, which runs before the constructor body, so it exists before
     * start registers it and cleanUp removes it.
     */
    private TipAdjustTransactionListener tipAdjustListener = new TipAdjustTransactionListener() {

        @Override
        public void onTipAdjustTransactionApproved(TransactionParameters referencedParameters, Transaction transaction) {
            // The provider may report results for other tip adjusts as well. Only callbacks whose
            // parameters equal this process's own, by TransactionParameters.equals, are handled,
            // and all others are ignored.
            if (parameters.equals(referencedParameters)) {
                // The transaction is stored both here, for getTransaction and the finish message,
                // and in the controller, for its details.
                TipAdjustTransactionProcess.this.transaction = transaction;

                controller.setTransaction(transaction);
                controller.updateDetailsWithPrompt(TransactionProcessDetailsStateDetails.APPROVED, ProcessInformationMapper.getTransactionType(parameters));

                finishProcess();
            }
        }

        @Override
        public void onTipAdjustTransactionFailure(TransactionParameters referencedParameters, MposError error) {
            if (parameters.equals(referencedParameters)) {
                // The retryable flag from ErrorClassifier is handed to the controller along with
                // the error. No transaction is stored on this path, so getTransaction stays null.
                boolean retryable = ErrorClassifier.isRetryable(error);

                controller.failWithError(
                        error,
                        retryable,
                        ProcessInformationMapper.getTransactionType(parameters)
                );

                finishProcess();
            }
        }
    };
}
