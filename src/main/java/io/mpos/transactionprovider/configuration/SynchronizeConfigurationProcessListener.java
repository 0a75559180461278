package io.mpos.transactionprovider.configuration;

import io.mpos.errors.MposError;

/**
 * The listener for synchronizing the configuration providing callbacks in case of success or failure.
 */
public interface SynchronizeConfigurationProcessListener {

    /**
     * Calls back once synchronizing the configuration has been completed.
     *
     * @param details the {@link ConfigurationDetails} object
     * @param error   the provided mPOS error
     */
    void onCompleted(ConfigurationDetails details, MposError error);
}
