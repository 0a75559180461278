/*
 * Sends an accessory's authentication challenge by POST to its sessionKey endpoint and expects a
 * data/status response. The challenge's data and getKsn value are copied into the same payload DTO
 * type that AuthenticationRequest fills with a session key and null.
 */
package io.mpos.accessory.request;

import io.mpos.network.http.BackendRequest;
import io.mpos.network.http.BackendCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendSessionAuthenticationAccessoryServicePayloadDTO;

public class SessionKeyRequest extends BackendRequest {

    /**
     * Filled once in the constructor from the challenge; the challenge object itself is not kept.
     */
    BackendSessionAuthenticationAccessoryServicePayloadDTO payload;

    public SessionKeyRequest(DeviceInformation deviceInformation,
                             ProviderUrls providerUrls,
                             BackendCallback backendCallback,
                             ProviderMode providerMode,
                             ProviderOptions providerOptions,
                             String accessorySerialNumber,
                             AuthenticationChallenge authenticationChallenge) {

        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);

        setEndpoint("readers/verifone/" + accessorySerialNumber + "/authentication/sessionKey");

        // The challenge must be non-null. Otherwise the getData call throws a NullPointerException
        // during construction, before anything is sent.
        this.payload = new BackendSessionAuthenticationAccessoryServicePayloadDTO(authenticationChallenge.getData(), authenticationChallenge.getKsn());
        this.accessorySerialNumber = accessorySerialNumber;
    }


    @Override
    public void execute() {
        post(this.getUrl(), payload, BackendDataStatusResponseDTO.class);
    }

}
