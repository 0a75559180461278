/*
 * Reports to the backend, by POST to one accessory's updates endpoint, the state of its parts
 * after an update. The constructor converts the firmware, software, configuration and encryption
 * parts of an UpdateProgress into DTOs through DTOConversionHelper and stores them in a final
 * payload. execute only posts that payload and expects a data/status response.
 */
package io.mpos.accessory.request;

import io.mpos.network.http.BackendRequest;
import io.mpos.network.http.BackendCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.accessory.update.UpdateProgress;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendNotifyAccessoryWasUpdatedServicePayloadDTO;

public class UpdateNotificationRequest extends BackendRequest {

    /**
     * Final and built in the constructor, so the notice reflects the progress as it was read at
     * construction.
     */
    private final BackendNotifyAccessoryWasUpdatedServicePayloadDTO payload;

    public UpdateNotificationRequest(DeviceInformation deviceInformation,
                                     ProviderUrls providerUrls,
                                     BackendCallback<BackendDataStatusResponseDTO> backendCallback,
                                     ProviderMode providerMode,
                                     ProviderOptions providerOptions,
                                     String accessorySerialNumber,
                                     UpdateProgress updateProgress) {

        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);

        setEndpoint("readers/" + accessorySerialNumber + "/updates");
        // updateProgress must be non-null, or the first getter below throws a
        // NullPointerException.
        DTOConversionHelper converter = new DTOConversionHelper();
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO firmware = converter.createComponentInformationDTOFromComponentInformation(updateProgress.getFirmware());
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO software = converter.createComponentInformationDTOFromComponentInformation(updateProgress.getSoftware());
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO configuration = converter.createComponentInformationDTOFromComponentInformation(updateProgress.getConfiguration());
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO encryption = converter.createEncryptionInformationDTOFromEncryptionInformation(updateProgress.getEncryption());
        // The DTO constructor takes encryption first, then firmware, software and configuration.
        // That order differs from the conversion order above, so keep it when editing.
        payload = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO(encryption, firmware, software, configuration);


        this.accessorySerialNumber = accessorySerialNumber;
    }

    @Override
    public void execute() {
        post(this.getUrl(), payload, BackendDataStatusResponseDTO.class);
    }

}
