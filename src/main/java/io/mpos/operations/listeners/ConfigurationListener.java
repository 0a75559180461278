/*
 * Outcome of fetchConfiguration: success brings a main ConfigurationToken, a list of merchant
 * tokens and MerchantDetails, while failure carries only the error.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;

import java.util.List;

public interface ConfigurationListener {
    void success(ConfigurationToken mainToken, List<ConfigurationToken> merchantTokens, MerchantDetails merchantDetails);
    void failure(MposError error);
}
