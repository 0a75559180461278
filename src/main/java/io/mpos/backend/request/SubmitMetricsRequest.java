/*
 * Sends a list of metrics in one POST to metricsBatches with API version v2.1. The constructor
 * keeps the caller's list, and execute wraps it in a new submit-metrics DTO at send time. The
 * response is parsed as the same request DTO type rather than as a separate response class.
 */
package io.mpos.backend.request;

import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendSubmitMetricsRequestDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;

import java.util.List;

public class SubmitMetricsRequest extends BackendRequest {
    private List<BackendMetricsDTO> metrics;

    public SubmitMetricsRequest(List<BackendMetricsDTO> metrics, DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderOptions providerOptions, BackendCallback callback) {
        super(deviceInformation, providerUrls, callback, providerOptions.getProviderMode(), providerOptions);
        // The list is kept by reference, so any edits the caller makes before execute end up in
        // the body.
        this.metrics = metrics;
        this.path = "metricsBatches";
    }

    @Override
    public void execute() {
        BackendSubmitMetricsRequestDTO request = new BackendSubmitMetricsRequestDTO();
        request.setMetrics(metrics);
        post(getUrl(), request, BackendSubmitMetricsRequestDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
