/*
 * Carries a transaction, its state and whether it can be aborted, and forwards all three to a
 * ProviderComponentListener's transaction callback.
 */
package io.mpos.shared.events.providercomponent;

import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

public class TransactionStateChangedBusEvent extends ProviderComponentEvent {
	Transaction mTransaction;
	/**
	 * A null state passed to the constructor keeps this UNKNOWN default, so listeners never
	 * receive a null state.
	 */
	TransactionState mTransactionState = TransactionState.UNKNOWN;
	boolean mCanBeAborted;
	
	public TransactionStateChangedBusEvent(final Transaction transaction, final TransactionState transactionState,
                                           final boolean canBeAborted) {
		mTransaction = transaction;
		if (transactionState != null) {
			mTransactionState = transactionState;
		}
		mCanBeAborted = canBeAborted;
	}
	
	@Override
	public void dispatch(ProviderComponentListener listener) {
		if (listener != null) {
			listener.onTransactionStateChange(mTransaction, mTransactionState, mCanBeAborted);
		}
	}
}
