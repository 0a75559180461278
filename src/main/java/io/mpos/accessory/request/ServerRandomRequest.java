/*
 * Requests a server random for one accessory by POST to the serverRandom endpoint under its
 * authentication path, and reads a data/status response. It shares that path prefix and response
 * type with SessionKeyRequest and AuthenticationRequest.
 */
package io.mpos.accessory.request;

import io.mpos.network.http.BackendRequest;
import io.mpos.network.http.BackendCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;

public class ServerRandomRequest extends BackendRequest {

    public ServerRandomRequest(DeviceInformation deviceInformation,
                               ProviderUrls providerUrls,
                               BackendCallback backendCallback,
                               ProviderMode providerMode,
                               ProviderOptions providerOptions,
                               String accessorySerialNumber) {

        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);
        setEndpoint("readers/verifone/" + accessorySerialNumber + "/authentication/serverRandom");
        this.accessorySerialNumber = accessorySerialNumber;
    }

    @Override
    public void execute() {
        // Passes null as the body, so the serial in the path is the only input this class
        // supplies.
        post(this.getUrl(), null, BackendDataStatusResponseDTO.class);
    }

}
