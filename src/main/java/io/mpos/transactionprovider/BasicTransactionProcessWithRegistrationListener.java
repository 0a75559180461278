/*
 * Combines the basic transaction listener with the registration callback.
 */
package io.mpos.transactionprovider;

public interface BasicTransactionProcessWithRegistrationListener extends BasicTransactionProcessListener, RegisteringTransactionProcessListener {

}
