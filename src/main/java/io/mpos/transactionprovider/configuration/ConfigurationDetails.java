package io.mpos.transactionprovider.configuration;

import io.mpos.transactionprovider.offline.OfflineModuleStatus;

/**
 * The details provided to {@link SynchronizeConfigurationProcessListener#onCompleted(ConfigurationDetails, MposError)}.
 * The {@code offlineModuleStatus} indicates whether the offline module with the current configuration will be enabled after performing this process or not.
 */
public interface ConfigurationDetails {

    /**
     * Returns the {@link OfflineModuleStatus} indicating whether the offline module has been enabled with the downloaded configuration or not.
     *
     * @return {@link OfflineModuleStatus#ENABLED} in case the downloaded configuration enables the offline module, {@link OfflineModuleStatus#DISABLED} in case the configuration has been downloaded disabling the offline module for the merchant.
     */
    OfflineModuleStatus getOfflineModuleStatus();
}
