/*
 * Lists the readers registered for the merchant with a GET on the merchant's readers collection,
 * and maps the reply to the whitelisted-readers DTO. ProvisionRequest writes to the same path with
 * PUT. No accessory serial is involved.
 */
package io.mpos.accessory.request;

import io.mpos.network.http.BackendRequest;
import io.mpos.network.http.BackendCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;

public class WhitelistedReadersRequest extends BackendRequest {

    public WhitelistedReadersRequest(DeviceInformation deviceInformation,
                                     ProviderUrls providerUrls,
                                     BackendCallback<BackendWhitelistedAccessoriesServiceResponseDTO> backendCallback,
                                     ProviderMode providerMode,
                                     ProviderOptions providerOptions) {

        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);

        // The merchant id is read from the base class once, after super, when the path is fixed.
        setEndpoint("merchants/" + getMerchantIdentifier() + "/readers");
    }

    @Override
    public void execute() {
        get(this.getUrl(), BackendWhitelistedAccessoriesServiceResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        // The v2.1 override matches ProvisionRequest, which uses the same path.
        return "v2.1";
    }
}
