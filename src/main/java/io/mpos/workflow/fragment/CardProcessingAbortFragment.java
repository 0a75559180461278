/*
 * Stops card processing on the accessory for the current transaction. start delegates to
 * abortCardProcessing. That method calls abortTransaction on the transaction's card processing
 * module and maps the module's success to succeed and its failure to handleFailure. The module's
 * error is passed on unchanged.
 */
package io.mpos.workflow.fragment;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.callbacks.DefaultPaymentListener;
import io.mpos.errors.MposError;
import io.mpos.magstripe.workflow.AbstractPaymentWorkflow;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

/**
 * Asks the accessory's card processing module to abort the current transaction, then reports the
 * result once through the listener.
 */
public class CardProcessingAbortFragment extends WorkflowFragment {

    public CardProcessingAbortFragment(DefaultTransaction transaction, AbstractPaymentWorkflow context, DefaultPaymentListener listener) {
        super(transaction, context, listener);
    }

    /**
     * A released fragment does nothing. If it is released while the abort is running, the result
     * is still dropped, because succeed and handleFailure check the same flag.
     */
    private void abortCardProcessing() {
        if (status == FragmentState.ABORT) {
            return;
        }
        // The accessory and its module are read from the transaction at call time, so an accessory
        // must already be attached; a null accessory would throw here.
        transaction.getAccessory().getCardProcessingModule().abortTransaction(transaction, new CardProcessingAbortTransactionListener() {
            @Override
            public void failure(PaymentAccessory accessory, Transaction transaction, MposError mposError) {
                // The accessory and transaction given to the callback are not used; only the error
                // is forwarded.
                handleFailure(mposError);
            }

            @Override
            public void success(PaymentAccessory accessory, Transaction transaction) {
                succeed();
            }
        });
    }

    @Override
    public void start() {
        abortCardProcessing();
    }
}
