/*
 * Asks which software one accessory needs with a GET on its requiredSoftware path, and maps the
 * reply to the shared accessory-services DTO. Unlike the firmware call, it never streams to a
 * file, whatever the device's cache setting.
 */
package io.mpos.accessory.request;

import io.mpos.network.http.BackendRequest;
import io.mpos.network.http.BackendCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccessoryServicesResponseDTO;

public class RequiredSoftwareRequest extends BackendRequest {

    public RequiredSoftwareRequest(DeviceInformation deviceInformation,
                                   ProviderUrls providerUrls,
                                   BackendCallback backendCallback,
                                   ProviderMode providerMode,
                                   ProviderOptions providerOptions,
                                   String accessorySerialNumber) {

        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);

        // Built once from the serial as given. The base API version applies, since there is no
        // override.
        setEndpoint("readers/" + accessorySerialNumber + "/requiredSoftware");
        this.accessorySerialNumber = accessorySerialNumber;
    }

    @Override
    public void execute() {
        get(this.getUrl(), BackendAccessoryServicesResponseDTO.class);
    }



}
