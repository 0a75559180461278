/*
 * Narrows a generic action support object to its application-selection form. For
 * APPLICATION_SELECTION the given support is cast, which throws ClassCastException if it is of
 * another type. For any other action, including null, the method returns null.
 */
package io.mpos.shared.transactions.actionsupport;

import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.actionsupport.TransactionActionSupportFactory;

public class DefaultTransactionActionSupportFactory implements TransactionActionSupportFactory {

    @Override
    public ApplicationSelectionTransactionActionSupport createApplications(TransactionAction action, TransactionActionSupport transactionActionSupport) {

        if (TransactionAction.APPLICATION_SELECTION.equals(action)) {
            return (ApplicationSelectionTransactionActionSupport) transactionActionSupport;
        }

        return null;
    }
}
