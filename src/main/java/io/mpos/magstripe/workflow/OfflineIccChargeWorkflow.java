/*
 * Offline ICC charge workflow that adds nothing of its own. The constructor passes the operations,
 * configuration, locale and transaction straight to QuickChipIccWorkflow, which supplies all the
 * behaviour.
 */
package io.mpos.magstripe.workflow;

import io.mpos.operations.TransactionOperations;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.Locale;

public class OfflineIccChargeWorkflow extends QuickChipIccWorkflow {

    public OfflineIccChargeWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction transaction) {
        super(transactionOperations, configuration, locale, transaction);
    }

}
