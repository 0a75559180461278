/*
 * Carries an offline module status as ConfigurationDetails, returning the reference given at
 * construction.
 */
package io.mpos.offline.config;

import io.mpos.transactionprovider.configuration.ConfigurationDetails;
import io.mpos.transactionprovider.offline.OfflineModuleStatus;

public class OfflineModuleStatusResult implements ConfigurationDetails {

    private final OfflineModuleStatus offlineModuleStatus;

    public OfflineModuleStatusResult(OfflineModuleStatus offlineModuleStatus) {
        this.offlineModuleStatus = offlineModuleStatus;
    }

    @Override
    public OfflineModuleStatus getOfflineModuleStatus() {
        return offlineModuleStatus;
    }
}
