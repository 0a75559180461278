/*
 * Details for transaction processes, typed by coarse and fine transaction states.
 */
package io.mpos.transactionprovider;

public interface TransactionProcessDetails extends ProcessDetails<TransactionProcessDetailsState, TransactionProcessDetailsStateDetails> {
}
