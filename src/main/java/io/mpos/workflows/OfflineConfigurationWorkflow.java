/*
 * Checks whether offline transactions can proceed. start uses the configuration passed in when it
 * is already configured; otherwise it first loads the stored one into it. checkProcessingOptions
 * then reports success only if the configuration is configured and its processing options include
 * the offline transaction feature. Each path ends in one listener call: onSuccess with the
 * configuration, or onFailure with a storage, missing-configuration or feature error.
 */
package io.mpos.workflows;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.net.tls.Callback;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.processing.ProcessingOptions.Feature;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.OfflineConfiguration;
import io.mpos.storage2.ConfigurationStorage;

public class OfflineConfigurationWorkflow {

    private final ConfigurationStorage configurationProvider;
    private OfflineConfiguration offlineConfiguration;
    private Callback<Configuration> listener;

    public OfflineConfigurationWorkflow(Configuration configuration, ConfigurationStorage configurationStorageProvider) {
        // Throws ClassCastException unless an OfflineConfiguration is passed.
        offlineConfiguration = (OfflineConfiguration) configuration;
        configurationProvider = configurationStorageProvider;
    }

    /**
     * Copies the stored configuration into the held object, then rechecks it; stored data that is
     * itself unconfigured still ends in the missing-configuration failure.
     */
    private void fetchConfiguration() {

        configurationProvider.getConfiguration(new Callback<Configuration>() {
            @Override
            public void onSuccess(Configuration configuration) {
                offlineConfiguration.setWith(configuration);
                checkProcessingOptions();
            }

            @Override
            public void onFailure(MposError error) {
                listener.onFailure(error);
            }
        });
    }

    private void checkProcessingOptions() {
        if (!offlineConfiguration.isConfigured()) {
            listener.onFailure(new DefaultMposError(
                    ErrorType.SDK_CONFIGURATION_MISSING,
                    "SDK is not configured for offline transactions"));
        } else {
            ProcessingOptionsContainer container = offlineConfiguration.getProcessingOptionsContainer();

            // Once configuration is present, this flag alone decides success or
            // SDK_FEATURE_NOT_ENABLED.
            boolean hasOfflineFeature = container.supportsFeature(Feature.OFFLINE_TRANSACTION_PROCESSING);

            if (hasOfflineFeature) {
                listener.onSuccess(offlineConfiguration);
            } else {
                listener.onFailure(new DefaultMposError(
                        ErrorType.SDK_FEATURE_NOT_ENABLED,
                        "Offline transaction processing feature is not enabled"));
            }
        }
    }

    public void start(Callback<Configuration> listener) {
        // Stored before branching because both branches report through it.
        this.listener = listener;

        if (!offlineConfiguration.isConfigured()) {
            fetchConfiguration();
        } else {
            checkProcessingOptions();
        }
    }
}
