/*
 * Builds a new offline configuration from the backend and stores it, as a chain of asynchronous
 * steps. load starts with an empty OfflineConfiguration and calls fetchTokens; its success adds
 * tokens and merchant details and calls fetchWhitelist; that success adds whitelist and processing
 * options and calls updateConfiguration to persist the result. A failure at any step goes straight
 * to the callback and skips the later steps. The callback and the working object are instance
 * fields that each load call replaces.
 */
package io.mpos.workflows;

import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.TransactionOperations;
import io.mpos.operations.listeners.ConfigurationListener;
import io.mpos.operations.listeners.WhitelistListener;
import io.mpos.storage2.StorageManagerApi;
import io.mpos.net.tls.Callback;
import io.mpos.errors.MposError;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.shared.provider.configuration.OfflineConfiguration;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class OfflineConfigurationLoadWorkflow {
    /**
     * Live configuration from the constructor; it is overwritten via setWith only after storage
     * succeeds, so a failed load leaves it unchanged.
     */
    private OfflineConfiguration configuration;
    private final StorageManagerApi configurationUpdater;
    /**
     * Working copy filled in step by step; recreated on every load call.
     */
    private OfflineConfiguration offlineConfiguration;
    private final TransactionOperations backendService;
    private final AccessoryOperations tokenService;
    /**
     * Set by load before the first step, because every handler of every step reports through it.
     */
    private Callback<Configuration> callback;
    private final Locale locale;

    public OfflineConfigurationLoadWorkflow(Configuration configuration,
                                            StorageManagerApi configurationStorageManager,
                                            Locale locale,
                                            TransactionOperations backendService,
                                            AccessoryOperations tokenService) {
        // Throws ClassCastException unless the caller passes an OfflineConfiguration.
        this.configuration = (OfflineConfiguration) configuration;
        this.configurationUpdater = configurationStorageManager;
        this.locale = locale;
        this.backendService = backendService;
        this.tokenService = tokenService;
    }

    /**
     * First step: requests tokens for the stored locale; only its success leads on to the
     * whitelist.
     */
    private void fetchTokens() {
        this.backendService.fetchConfiguration(this.locale, new ConfigurationListener() {
            @Override
            public void failure(MposError error) {
                OfflineConfigurationLoadWorkflow.this.callback.onFailure(error);
            }

            @Override
            public void success(ConfigurationToken activeToken, List<ConfigurationToken> deprecatedTokens, MerchantDetails merchantDetails) {
                OfflineConfigurationLoadWorkflow.this.offlineConfiguration.setActiveToken(activeToken);
                OfflineConfigurationLoadWorkflow.this.offlineConfiguration.setDeprecatedTokens(deprecatedTokens);
                OfflineConfigurationLoadWorkflow.this.offlineConfiguration.setMerchantDetails(merchantDetails);
                OfflineConfigurationLoadWorkflow.this.fetchWhitelist();
            }
        });
    }

    /**
     * Runs only after tokens arrived, so the working object already holds token and merchant data
     * when whitelist data is added.
     */
    private void fetchWhitelist() {
        this.tokenService.fetchWhitelist(new WhitelistListener() {
            @Override
            public void failure(MposError error) {
                OfflineConfigurationLoadWorkflow.this.callback.onFailure(error);
            }

            @Override
            public void success(Set<WhitelistAccessory> whitelistAccessories, ProcessingOptionsContainer container) {
                OfflineConfigurationLoadWorkflow.this.offlineConfiguration.setWhitelistAccessories(whitelistAccessories);
                OfflineConfigurationLoadWorkflow.this.offlineConfiguration.setProcessingOptionsContainer(container);
                OfflineConfigurationLoadWorkflow.this.updateConfiguration();
            }
        });
    }

    /**
     * Last step: the storage write must succeed before the live configuration is updated and
     * success is reported.
     */
    private void updateConfiguration() {
        this.configurationUpdater.getConfigurationStorage().setConfiguration(this.offlineConfiguration, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                OfflineConfigurationLoadWorkflow.this.configuration.setWith(OfflineConfigurationLoadWorkflow.this.offlineConfiguration);
                // The callback receives the working object itself, not the live configuration it
                // was copied into.
                OfflineConfigurationLoadWorkflow.this.callback.onSuccess(OfflineConfigurationLoadWorkflow.this.offlineConfiguration);
            }

            @Override
            public void onFailure(MposError error) {
                OfflineConfigurationLoadWorkflow.this.callback.onFailure(error);
            }
        });
    }

    public void load(Callback<Configuration> callback) {
        this.callback = callback;
        // A fresh object keeps values from an earlier load from leaking into this one.
        this.offlineConfiguration = new OfflineConfiguration();
        this.fetchTokens();
    }
}
