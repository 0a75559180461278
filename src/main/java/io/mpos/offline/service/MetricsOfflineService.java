/*
 * Collects the current metrics into a backend metrics DTO and stores it locally, telling the
 * callback only whether this succeeded or failed.
 */
package io.mpos.offline.service;

import io.mpos.errors.MposError;
import io.mpos.net.tls.Callback;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;
import io.mpos.storage2.MetricsStorage;

public class MetricsOfflineService {

    private final MetricsStorage storage;

    private final Callback<Void> callback;

    public MetricsOfflineService(MetricsStorage storage, Callback<Void> callback) {
        this.storage = storage;
        this.callback = callback;
    }

    public void start() {
        // Each call to start() builds a new DTO, so repeated calls insert separate metrics
        // records.
        BackendMetricsDTO metrics = new DTOConversionHelper().createBackendMetricsDTO();
        storage.insertMetrics(metrics, new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i("MetricsOfflineService", "metrics stored");
                // The insert yields no value, so the caller receives null on success.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(MposError error) {
                Log.d("MetricsOfflineService", "storing metrics failed" + error);
                callback.onFailure(error);
            }
        });
    }
}
