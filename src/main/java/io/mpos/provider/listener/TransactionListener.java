package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * Listener for the outcome of a {@link Transaction}, its abort requests and the actions it requires.
 */
public interface TransactionListener extends MposListener {

    /**
     * Event for failed abort requests.
     *
     * @param transaction {@link io.mpos.transactions.Transaction}
     * @param mposError   {@link io.mpos.errors.MposError}
     */
    void onTransactionAbortFailure(Transaction transaction, MposError mposError);

    /**
     * Event for successful abort requests.
     *
     * @param transaction {@link io.mpos.transactions.Transaction}
     */
    void onTransactionAbortSuccess(Transaction transaction);

    /**
     * Event that is called when a transaction has been aborted.
     *
     * @param abortedTransaction object represents the aborted transaction.
     */
    void onTransactionAborted(Transaction abortedTransaction);

    /**
     * Event that is called if the respective transaction can continue its processing only after execution
     * of the requested action.
     *
     * @param transaction   {@link io.mpos.transactions.Transaction}
     * @param action        {@link io.mpos.transactions.TransactionAction}
     * @param actionSupport {@link io.mpos.transactions.actionsupport.TransactionActionSupport} helper class to
     *                      handle and confirm the requested action
     */
    void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport actionSupport);

    /**
     * Event that is called when the transaction was successful.
     *
     * @param approvedTransaction {@link io.mpos.transactions.Transaction}
     */
    void onTransactionApproved(Transaction approvedTransaction);

    /**
     * Event that is called when the transaction has been declined.
     *
     * @param declinedTransaction {@link io.mpos.transactions.Transaction}
     */
    void onTransactionDeclined(Transaction declinedTransaction);


    /**
     * Event that is called when the transaction has failed.
     *
     * @param transaction {@link io.mpos.transactions.Transaction}
     * @param mposError   {@link io.mpos.errors.MposError}
     */
    void onTransactionFailure(Transaction transaction, MposError mposError);

}
