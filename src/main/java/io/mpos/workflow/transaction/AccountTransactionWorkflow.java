/*
 * Workflow contract for starting a transaction from a template with account parameters, a locale
 * and a result listener, and for aborting it.
 */
package io.mpos.workflow.transaction;

import io.mpos.workflow.WorkflowAbort;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;

import java.util.Locale;

public interface AccountTransactionWorkflow extends WorkflowAbort {
	void startWithAccount(Transaction transactionTemplate, AccountParameters accountParameters, Locale locale, TransactionListener transactionListener);
}
