/*
 * Receives either the error of a failed configuration synchronization or the details of the
 * configuration it produced, through one method for each case.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.configuration.ConfigurationDetails;

/**
 * Result of synchronizing the offline configuration.
 */
public interface SynchronizeConfigurationListener {

    void onSynchronizationConfigurationFailure(MposError mposError);

    void onSynchronizationConfigurationSuccess(ConfigurationDetails configurationDetails);
}
