/*
 * Builds a new in-memory transaction from charge or refund parameters. It gives the transaction a
 * fresh random identifier and copies the parameter values onto it, with fee, tip and metadata
 * placed on a separate details object.
 */
package io.mpos.shared.provider;

import io.mpos.shared.helper.Helper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class TransactionLocalRegistrationService {

    public Transaction createFromTransactionParameters(TransactionParameters parameters) {
        // Any other parameters type throws IllegalArgumentException before anything is created.
        if(parameters.getParametersType() != TransactionParameters.Type.CHARGE &&
                parameters.getParametersType() != TransactionParameters.Type.REFUND) {
            throw new IllegalArgumentException("Only use with charge or refund parameters");
        }

        DefaultTransaction transaction = new DefaultTransaction(parameters.getAmount(), parameters.getCurrency(), parameters.getType());

        String identifier = Helper.createRandomUUID();
        // Hyphens are stripped, so if the helper returns the usual hyphenated UUID form, its 36
        // characters become a 32-character identifier.
        transaction.setIdentifier(identifier.replace("-", ""));
        transaction.setSubject(parameters.getSubject());
        transaction.setCustomIdentifier(parameters.getCustomIdentifier());
        transaction.setStatementDescriptor(parameters.getStatementDescriptor());
        transaction.setAutoCapture(parameters.isAutoCapture());
        transaction.setReferencedTransactionIdentifier(parameters.getReferencedTransactionIdentifier());

        // Fee, tip and metadata live on a details object attached to the transaction, not on the
        // transaction itself.
        DefaultTransactionDetails details = new DefaultTransactionDetails();
        details.setApplicationFee(parameters.getApplicationFee());
        details.setIncludedTipAmount(parameters.getIncludedTipAmount());
        details.setMetadata(parameters.getMetadata());
        transaction.setDetails(details);

        return transaction;
    }
}
