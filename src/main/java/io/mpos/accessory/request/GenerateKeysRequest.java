/*
 * Sends a key-generation payload, built by the caller, by POST to one accessory's keys endpoint
 * and reads the key-generation response DTO. GetKeysRequest reads the same path by GET, so the two
 * differ only in method, body and response type.
 */
package io.mpos.accessory.request;

import io.mpos.network.http.BackendRequest;
import io.mpos.network.http.BackendCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;

public class GenerateKeysRequest extends BackendRequest {
    BackendGenerateKeysAccessoryServicePayloadDTO payload;

    public GenerateKeysRequest(DeviceInformation deviceInformation,
                               ProviderUrls providerUrls,
                               BackendCallback backendCallback,
                               ProviderMode providerMode,
                               ProviderOptions providerOptions,
                               String accessorySerialNumber,
                               BackendGenerateKeysAccessoryServicePayloadDTO payload) {

        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);

        setEndpoint("readers/" + accessorySerialNumber + "/keys");
        // The payload is stored as given and not checked, and execute passes it unchanged to post.
        this.payload = payload;
        this.accessorySerialNumber = accessorySerialNumber;
    }

    @Override
    public void execute() {
        post(this.getUrl(), payload, BackendGenerateKeysAccessoryServiceResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        // Overrides the base API version with v2.1, as do GetKeysRequest, ProvisionRequest and
        // WhitelistedReadersRequest.
        return "v2.1";
    }
}
