/*
 * Returns the transaction type from the parameters, or null when the parameters are null, so
 * callers need no null check of their own.
 */
package io.mpos.process;

import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

public class ProcessInformationMapper {

    public static TransactionType getTransactionType(TransactionParameters parameters) {
        if (parameters != null) {
            return parameters.getType();
        }
        return null;
    }
}
