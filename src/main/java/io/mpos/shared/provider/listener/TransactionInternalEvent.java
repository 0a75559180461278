/*
 * Turns one transaction outcome into the matching TransactionListener callback. The constructors
 * record a state, and possibly an error or a requested action with its support data. dispatch then
 * picks the callback from the state and, for a null state or ABORT, from the error flag.
 */
package io.mpos.shared.provider.listener;

import io.mpos.internal.dispatch.ListenerDispatcher;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;

/**
 * Fields are set only by the constructors. An error constructor always sets mIsError to true, even
 * when the error passed in is null.
 */
public final class TransactionInternalEvent extends ListenerDispatcher<TransactionListener> {

	/**
     * Transaction state
     */
	public enum TransactionState {ACTION_REQUIRED, ABORT, ABORTED, APPROVED, DECLINED}

    // Transaction object
    Transaction mTransaction;
    // Transaction state
    TransactionState mState;
    // Error
    MposError mError;
    // Transaction error flag
    boolean mIsError;
    // Requested action
    TransactionAction mAction;
	// Requested action support data
    TransactionActionSupport mSupportData;


	public TransactionInternalEvent(TransactionState state, Transaction transaction) {
		// Chains to the state-less constructor, so mTransaction is set first and mState is added
		// after.
		this(transaction);

        mState = state;
	}


	public TransactionInternalEvent(TransactionState state, Transaction transaction, MposError error) {
		// Mainly meaningful with ABORT, e.g. (ABORT, tx, err) dispatches
		// onTransactionAbortFailure(tx, err); for other states dispatch ignores the error.
		this(state, transaction);

        mError = error;
        mIsError = true;
	}


	public TransactionInternalEvent(TransactionState state, Transaction transaction, TransactionAction action, TransactionActionSupport supportData) {
		this(state, transaction);

		// Only this constructor fills the action fields; an ACTION_REQUIRED event built any other
		// way passes null for both.
		mAction = action;
		mSupportData = supportData;
	}


	/**
	 * On its own this leaves mState null and mIsError false, so dispatch calls no listener method.
	 */
	public TransactionInternalEvent(Transaction transaction) {
		mTransaction = transaction;
	}


	public TransactionInternalEvent(Transaction transaction, MposError error) {
		this(transaction);

        mError = error;
        mIsError = true;
	}


	@Override
	public void dispatch(TransactionListener transactionListener) {
		// No state: only an error is reported, as transaction failure
        if (mState == null) {
            // A null state without the error flag falls through silently.
            if (mIsError) {
            	transactionListener.onTransactionFailure(mTransaction, mError);
            }
		// Action required
        } else if (mState == TransactionState.ACTION_REQUIRED) {
        	transactionListener.onTransactionActionRequired(mTransaction, mAction, mSupportData);
        // Abort
        } else if (mState == TransactionState.ABORT) {
        	// ABORT is the only state whose callback depends on the error flag.
        	if (mIsError) {
        		transactionListener.onTransactionAbortFailure(mTransaction, mError);
        	} else {
        		transactionListener.onTransactionAbortSuccess(mTransaction);
        	}
        // Success
        } else if (mState == TransactionState.APPROVED) {
        	transactionListener.onTransactionApproved(mTransaction);
        } else if (mState == TransactionState.DECLINED) {
        	transactionListener.onTransactionDeclined(mTransaction);
        // Failure
        } else if (mState == TransactionState.ABORTED) {
        	transactionListener.onTransactionAborted(mTransaction);
        }
	}

}
