/*
 * Reads the keys held for one accessory with a GET on the same path that GenerateKeysRequest posts
 * to, and maps the reply to the get-keys response DTO. It keeps no state beyond the endpoint and
 * serial set in the constructor.
 */
package io.mpos.accessory.request;

import io.mpos.network.http.BackendRequest;
import io.mpos.network.http.BackendCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGetKeysAccessoryServiceResponseDTO;

public class GetKeysRequest extends BackendRequest {
    public GetKeysRequest(DeviceInformation deviceInformation,
                       ProviderUrls providerUrls,
                       BackendCallback backendCallback,
                       ProviderMode providerMode,
                       ProviderOptions providerOptions,
                       String accessorySerialNumber) {

        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);

        setEndpoint("readers/" + accessorySerialNumber + "/keys");
        this.accessorySerialNumber = accessorySerialNumber;
    }

    @Override
    public void execute() {
        get(this.getUrl(), BackendGetKeysAccessoryServiceResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        // Same v2.1 override as the key-generation call, so reading and generating keys target one
        // API version.
        return "v2.1";
    }
}
