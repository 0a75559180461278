/*
 * Registers a reader for the merchant by PUT of a provision payload built by the caller. The
 * payload goes to the merchant's readers collection, and the reply is read as the
 * whitelisted-readers DTO. WhitelistedReadersRequest lists that same collection by GET.
 */
package io.mpos.accessory.request;

import io.mpos.network.http.BackendRequest;
import io.mpos.network.http.BackendCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;

public class ProvisionRequest extends BackendRequest {

    private BackendProvisionAccessoryPayloadDTO payload;

    public ProvisionRequest(BackendProvisionAccessoryPayloadDTO payload,
                            ProviderUrls providerUrls,
                            DeviceInformation deviceInformation,
                            BackendCallback backendCallback,
                            ProviderMode providerMode,
                            ProviderOptions providerOptions) {

        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);

        // The merchant id comes from the base class, so it can only be read after super has run.
        // The path is built once here. Unlike the per-reader calls, no accessory serial is
        // recorded.
        setEndpoint("merchants/" + getMerchantIdentifier() + "/readers");
        this.payload = payload;
    }

    @Override
    public void execute() {
        put(this.getUrl(), payload, BackendWhitelistedAccessoriesServiceResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
