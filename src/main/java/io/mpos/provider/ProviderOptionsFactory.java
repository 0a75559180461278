/*
 * Builds ProviderOptions from a provider mode, merchant credentials and the set of supported
 * transaction actions.
 */
package io.mpos.provider;

import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * Creates {@link ProviderOptions}.
 */
public interface ProviderOptionsFactory {

    ProviderOptions createProviderOptions(ProviderMode providerMode, String merchantIdentifier, String merchantSecretKey, EnumSet<TransactionAction> supportedTransactions);
}
