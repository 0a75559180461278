/*
 * Retrieves the merchant's offline configuration tokens with a GET and parses the reply as an
 * offline configuration DTO. Both the provider mode and the merchant identifier in the path come
 * from the same ProviderOptions.
 */
package io.mpos.backend.request;

import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendOfflineConfigurationResponseDTO;

import java.util.Locale;

public class OfflineConfigRequest extends BackendRequest {

    public OfflineConfigRequest(Locale locale, DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderOptions providerOptions, BackendCallback callback) {
        super(deviceInformation, providerUrls, callback, providerOptions.getProviderMode(), providerOptions);
        // A null merchant identifier would be concatenated as the text "null" in the path.
        path = "merchants/" + providerOptions.getMerchantIdentifier() + "/configurations/offline/tokens";
    }

    @Override
    public void execute() {
        get(getUrl(), BackendOfflineConfigurationResponseDTO.class);
    }
}
