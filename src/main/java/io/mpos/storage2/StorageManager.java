/*
 * Hands out the transaction, configuration and metrics stores. Each is built on first request from
 * the CollectionProvider collection for its DTO class, then reused until reset(). isAvailable()
 * tries to build all three once and caches whether that worked. The DateFormat given at
 * construction goes only to the transaction store's converters.
 */
package io.mpos.storage2;

import io.mpos.storage.CollectionProvider;
import io.mpos.storage.DbCollection;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;

import java.text.DateFormat;

public class StorageManager implements StorageManagerApi {

    private final CollectionProvider database;

    private final DateFormat dateFormat;

    /**
     * Boxed so that null means not yet checked. After the first isAvailable() call it holds the
     * cached answer, which reset() leaves unchanged.
     */
    private Boolean available;

    private TransactionStorage transactionStorage;

    private ConfigurationStorage configurationStorage;

    private MetricsStorage metricsStorage;

    public StorageManager(CollectionProvider database, DateFormat dateFormat) {
        this.database = database;
        this.dateFormat = dateFormat;
    }

    public TransactionStorage getTransactionStorage() {
        if (transactionStorage == null) {
            // collectionFor runs only while the field is null, so a single collection per store
            // type is fetched until reset() clears the field.
            DbCollection<LocalOfflineTransactionDTO> dbCollection = database.collectionFor(LocalOfflineTransactionDTO.class);
            transactionStorage = new TransactionStorageImpl(dbCollection, dateFormat);
        }
        return transactionStorage;
    }

    public ConfigurationStorage getConfigurationStorage() {
        if (configurationStorage == null) {
            DbCollection<LocalConfigurationDto> dbCollection = database.collectionFor(LocalConfigurationDto.class);
            configurationStorage = new ConfigurationStorageImpl(dbCollection);
        }
        return configurationStorage;
    }

    public MetricsStorage getMetricsStorage() {
        if (metricsStorage == null) {
            DbCollection<BackendMetricsDTO> dbCollection = database.collectionFor(BackendMetricsDTO.class);
            metricsStorage = new MetricsStorageImpl(dbCollection);
        }
        return metricsStorage;
    }

    @Override
    public boolean isAvailable() {
        // A MposRuntimeException from any collectionFor call marks storage unavailable, while
        // stores built before the failing one stay cached. The answer is computed only once: a
        // failure on the first call makes every later call return false.
        if (available == null) {
            try {
                getTransactionStorage();
                getConfigurationStorage();
                getMetricsStorage();
                available = Boolean.valueOf(true);
            } catch (MposRuntimeException e) {
                available = Boolean.valueOf(false);
            }
        }
        return available.booleanValue();
    }

    @Override
    public void reset() {
        // Only the three cached stores are dropped. The next getter call builds a new one from a
        // fresh collectionFor call.
        transactionStorage = null;
        configurationStorage = null;
        metricsStorage = null;
    }
}
