/*
 * Empty type for a transaction batch submission process; it declares no members.
 */
package io.mpos.transactionprovider;

public interface SubmitTransactionsBatchProcess {
}
