/*
 * Hands control back to the card reader after the online step. It tells the reader's card
 * processing module whether online authorization was done and relays the reader's answer to the
 * fragment's listener as success or failure. start opens a device-processing profiler measurement,
 * and the anonymous callback closes it on either outcome before forwarding the result.
 */
package io.mpos.workflow.fragment;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.errors.MposError;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

public class UnableToGoOnlineFragment extends WorkflowFragment {

    /**
     * Passed unchanged to the card processing module as the online authorization flag.
     */
    private boolean onlineAuthorization;

    public UnableToGoOnlineFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, boolean onlineAuthorization, DefaultPaymentListener listener) {
        super(transaction, context, listener);
        this.onlineAuthorization = onlineAuthorization;
    }

    private void authorizeOnDevice() {
        // A released fragment does not contact the reader at all.
        if (status == FragmentState.ABORT) {
            return;
        }
        CardProcessingContinueTransactionListener listener = new CardProcessingContinueTransactionListener() {
            @Override
            public void failure(PaymentAccessory accessory, Transaction transaction, MposError error) {
                // The error's text is recorded in the profiler before handleFailure, which itself
                // stays silent if the fragment was released in the meantime.
                getProfiler().endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, error.toString());
                handleFailure(error);
            }

            @Override
            public void success(PaymentAccessory accessory,Transaction transaction) {
                getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, "returning online auth with status '" + transaction.getStatus() + "'");
                succeed();
            }
        };
        transaction.getAccessory().getCardProcessingModule().continueTransactionWithOnlineAuthorization(transaction, onlineAuthorization, listener);
    }

    @Override
    public void start() {
        getProfiler().beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, "starting tx on device");
        authorizeOnDevice();
    }
}
