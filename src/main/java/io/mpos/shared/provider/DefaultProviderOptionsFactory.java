/*
 * Checks the merchant credentials and the transaction set, then wraps them with the mode in a
 * DefaultProviderOptions. The mode itself is passed through without any check.
 */
package io.mpos.shared.provider;

import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderOptionsFactory;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

public class DefaultProviderOptionsFactory implements ProviderOptionsFactory {

    @Override
    public ProviderOptions createProviderOptions(ProviderMode providerMode, String merchantIdentifier, String merchantSecretKey, EnumSet<TransactionAction> supportedTransactions) {
        // The checks run in this order, so a call with both an empty identifier and a null set
        // reports only the identifier. An empty but non-null transaction set is accepted.
        if (merchantIdentifier == null || merchantIdentifier.isEmpty()) {
            throw new IllegalArgumentException("merchantIdentifier must not be null or empty");
        }
        if (merchantSecretKey == null || merchantSecretKey.isEmpty()) {
            throw new IllegalArgumentException("merchantSecretKey must not be null or empty");
        }
        if (supportedTransactions == null) {
            throw new IllegalArgumentException("supportedActions must not be null");
        }

        return new DefaultProviderOptions(providerMode, merchantIdentifier, merchantSecretKey, supportedTransactions);
    }

}
