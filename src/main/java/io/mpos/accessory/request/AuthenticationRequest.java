/*
 * Sends one accessory's session key by POST to its authentication endpoint and expects a
 * data/status response. The constructor fixes the path from the serial and builds the payload
 * once, and execute only sends it.
 */
package io.mpos.accessory.request;

import io.mpos.network.http.BackendRequest;
import io.mpos.network.http.BackendCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendSessionAuthenticationAccessoryServicePayloadDTO;

public class AuthenticationRequest extends BackendRequest {

    /**
     * Carries the session key as the first field of the session-authentication DTO. The second
     * field is left null here, while SessionKeyRequest fills both fields.
     */
    BackendSessionAuthenticationAccessoryServicePayloadDTO payload;

    public AuthenticationRequest(DeviceInformation deviceInformation,
                                 ProviderUrls providerUrls,
                                 BackendCallback backendCallback,
                                 ProviderMode providerMode,
                                 ProviderOptions providerOptions,
                                 String accessorySerialNumber,
                                 String sessionKey) {

        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);

        // The serial is concatenated as given, so a null serial becomes the text "null" in the
        // path.
        setEndpoint("readers/verifone/" + accessorySerialNumber + "/authentication/authentication");

        payload = new BackendSessionAuthenticationAccessoryServicePayloadDTO(sessionKey,null);
        this.accessorySerialNumber = accessorySerialNumber;
    }

    @Override
    public void execute() {
        post(this.getUrl(), payload, BackendDataStatusResponseDTO.class);
    }

}
