/*
 * Entry point to the transaction, configuration and metrics stores, plus an availability check and
 * a reset of the held stores.
 */
package io.mpos.storage2;

public interface StorageManagerApi {

    TransactionStorage getTransactionStorage();

    ConfigurationStorage getConfigurationStorage();

    MetricsStorage getMetricsStorage();

    boolean isAvailable();

    void reset();
}
