/*
 * Groups the three mock storages behind StorageManagerApi. The constructor creates one of each,
 * and every getter returns that same instance. The storage always reports itself available, and
 * reset does nothing.
 */
package io.mpos.mock.storage;

import io.mpos.provider.Provider;
import io.mpos.storage2.ConfigurationStorage;
import io.mpos.storage2.MetricsStorage;
import io.mpos.storage2.StorageManagerApi;
import io.mpos.storage2.TransactionStorage;

public class MockStorage implements StorageManagerApi {

    private final TransactionStorage transactionStorage;
    private final ConfigurationStorage configurationStorage;
    private final MetricsStorage metricsStorage;

    /**
     * The provider is passed only to the configuration storage, which needs it for its whitelist
     * mapper.
     */
    public MockStorage(final Provider provider) {
        transactionStorage = new MockTransactionStorage();
        configurationStorage = new MockConfigurationStorage(provider);
        metricsStorage = new MockMetricsStorage();
    }

    @Override
    public TransactionStorage getTransactionStorage() {
        return transactionStorage;
    }

    @Override
    public ConfigurationStorage getConfigurationStorage() {
        return configurationStorage;
    }

    @Override
    public MetricsStorage getMetricsStorage() {
        return metricsStorage;
    }

    /**
     * None of the mock storages holds data, so there is nothing to clear.
     */
    @Override
    public void reset() {
        //Nothing to do here
    }

    @Override
    public boolean isAvailable() {
        // Always true, so callers never wait on this storage becoming ready.
        return true;
    }

}
