/*
 * Mock configuration storage whose reads follow the shared MockConfiguration. When the offline
 * configuration behavior is PRESENT, getConfiguration builds a new OfflineConfiguration on each
 * call. It uses the whitelist mapper, the processing options factory, a fixed active token, an
 * empty deprecated-token list and mock merchant details. Any other behavior reports
 * SDK_CONFIGURATION_MISSING. Writes and deletes keep nothing and succeed at once, and every
 * callback runs synchronously on the caller's thread.
 */
package io.mpos.mock.storage;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.mock.provider.MockMerchantProvider;
import io.mpos.mock.provider.MockProcessingOptionsFactory;
import io.mpos.mock.provider.MockWhitelistMapper;
import io.mpos.net.tls.Callback;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.OfflineConfiguration;
import io.mpos.storage2.ConfigurationStorage;

import java.util.ArrayList;

public class MockConfigurationStorage implements ConfigurationStorage {

    private MockWhitelistMapper whitelistMapper;
    private MockProcessingOptionsFactory processingOptionsMapper;

    /**
     * The reference is read on every getConfiguration call, so changes made to this object after
     * construction affect later results.
     */
    private MockConfiguration mockConfiguration = MockConfigurationProvider.getInstance();

    public MockConfigurationStorage(final Provider provider) {
        whitelistMapper = new MockWhitelistMapper(provider);
        processingOptionsMapper = new MockProcessingOptionsFactory();
    }

    /**
     * Creates new objects on every call, so two successful reads return distinct configuration
     * instances.
     */
    private Configuration buildConfiguration() {
        final MockMerchantProvider merchantProvider = new MockMerchantProvider();

        final OfflineConfiguration configuration = new OfflineConfiguration();

        configuration.setWhitelistAccessories(whitelistMapper.getWhitelist(this.mockConfiguration.getWhitelistBehavior()));
        configuration.setProcessingOptionsContainer(processingOptionsMapper.createGatewayConfiguration(this.mockConfiguration));
        // The active token is the same on every build, and no deprecated tokens are ever listed.
        configuration.setActiveToken(new ConfigurationToken("834ec9da-f258-45aa-a7e6-4ec7cb80b8da"));
        configuration.setDeprecatedTokens(new ArrayList<ConfigurationToken>());
        configuration.setMerchantDetails(merchantProvider.createMerchantDetails());

        return configuration;
    }

    @Override
    public void getConfiguration(final Callback<Configuration> callback) {
        Log.i("MockTxStorage", "getConfiguration");

        // Only PRESENT succeeds; any other behavior value takes the failure branch.
        if (this.mockConfiguration.getOfflineConfigurationBehavior() == MockConfiguration.OfflineConfigurationBehavior.PRESENT) {
            callback.onSuccess(buildConfiguration());
        } else {
            callback.onFailure(new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING, "Mocked OfflineConfigurationBehavior.NOT_PRESENT"));
        }
    }

    @Override
    public void setConfiguration(final Configuration configuration, final Callback<Void> callback) {
        Log.i("MockTxStorage", "setConfiguration");
        // The given configuration is dropped, so a later getConfiguration still returns one built
        // from the mock settings.
        callback.onSuccess(null);
    }

    @Override
    public void deleteConfiguration(final Callback<Void> callback) {
        Log.i("MockTxStorage", "deleteConfiguration");
        // Deleting has no effect on later reads either.
        callback.onSuccess(null);
    }

}
