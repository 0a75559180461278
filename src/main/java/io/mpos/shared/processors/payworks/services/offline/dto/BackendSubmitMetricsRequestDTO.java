/*
 * Wraps a list of metric entries as the single field of a submission body; the list is stored and
 * returned as given.
 */
package io.mpos.shared.processors.payworks.services.offline.dto;

import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;
import java.util.List;

/**
 * Body of a metrics submission.
 */
public class BackendSubmitMetricsRequestDTO {

    List<BackendMetricsDTO> metrics;

    public List<BackendMetricsDTO> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<BackendMetricsDTO> metrics) {
        this.metrics = metrics;
    }
}
