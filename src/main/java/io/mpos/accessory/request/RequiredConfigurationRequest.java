/*
 * Asks which configuration one accessory needs, with a GET on its requiredConfiguration path. The
 * reply maps to the same accessory-services DTO that the required-software and required-firmware
 * calls use. With no getApiVersion override, the base version applies.
 */
package io.mpos.accessory.request;

import io.mpos.network.http.BackendRequest;
import io.mpos.network.http.BackendCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccessoryServicesResponseDTO;

public class RequiredConfigurationRequest extends BackendRequest {

    public RequiredConfigurationRequest(DeviceInformation deviceInformation,
                                        ProviderUrls providerUrls,
                                        BackendCallback backendCallback,
                                        ProviderMode providerMode,
                                        ProviderOptions providerOptions,
                                        String accessorySerial) {
        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);

        // The path is built once from the serial as given, and execute adds nothing beyond the
        // GET.
        setEndpoint("readers/" + accessorySerial + "/requiredConfiguration");
        this.accessorySerialNumber = accessorySerial;
    }

    @Override
    public void execute() {
        get(this.getUrl(), BackendAccessoryServicesResponseDTO.class);
    }
}
