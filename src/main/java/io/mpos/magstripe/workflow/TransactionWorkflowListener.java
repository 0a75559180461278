/*
 * Extends TransactionListener with three callbacks: a card fallback with its resolution state, an
 * alternative card's payment details, and a restart of the transaction.
 */
package io.mpos.magstripe.workflow;

import io.mpos.resolvecard.CardResolutionState;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactions.Transaction;

public interface TransactionWorkflowListener extends TransactionListener {

    void onTransactionFallback(Transaction transaction, CardResolutionState stateUponFallback);

    void onTransactionAlternativeCardPresented(PaymentDetails alternativePaymentDetails);

    void onTransactionStartOver(Transaction transaction);

}
