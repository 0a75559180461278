package io.mpos.shared.provider.configuration;

import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.List;
import java.util.Set;

/**
 * Read access to what the SDK knows about the merchant: processing options, whitelisted
 * accessories, merchant details and the configuration tokens.
 */
public interface Configuration {

    /**
     * Any getter may return null until the configuration is loaded or after it has been
     * invalidated. Check isConfigured before using them.
     */
    ProcessingOptionsContainer getProcessingOptionsContainer();

    Set<WhitelistAccessory> getWhitelistAccessories();

    MerchantDetails getMerchantDetails();

    ConfigurationToken getActiveToken();

    List<ConfigurationToken> getDeprecatedTokens();

    /**
     * @return true once the parts the configuration needs for processing are present
     */
    boolean isConfigured();
}
