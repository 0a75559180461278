/*
 * Produces application-selection support from a TransactionAction and a general
 * TransactionActionSupport argument.
 */
package io.mpos.transactions.actionsupport;

import io.mpos.transactions.TransactionAction;

public interface TransactionActionSupportFactory {

    ApplicationSelectionTransactionActionSupport createApplications(TransactionAction capabilities, TransactionActionSupport data);
}
