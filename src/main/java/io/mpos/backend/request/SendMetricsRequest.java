/*
 * Posts a single metrics DTO to the metrics endpoint using API version v2.1. Unlike the other
 * requests here, the payload is built in execute and not in the constructor. Each call therefore
 * creates a fresh DTO from DTOConversionHelper and overwrites the field before sending. The
 * response is parsed back as the same metrics DTO type.
 */
package io.mpos.backend.request;

import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;

public class SendMetricsRequest extends BackendRequest {
    BackendMetricsDTO metrics;

    public SendMetricsRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderMode providerMode, ProviderOptions providerOptions, BackendCallback callback) {
        super(deviceInformation, providerUrls, callback, providerMode, providerOptions);
        path = "metrics";
    }

    @Override
    public void execute() {
        metrics = new DTOConversionHelper().createBackendMetricsDTO();
        post(getUrl(), metrics, BackendMetricsDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
