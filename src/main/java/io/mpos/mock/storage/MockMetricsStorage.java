/*
 * Mock metrics storage that keeps nothing. Each call logs its name and completes synchronously
 * through the callback, and none of them fails.
 */
package io.mpos.mock.storage;

import io.mpos.net.tls.Callback;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;
import io.mpos.storage2.MetricsStorage;

import java.util.ArrayList;
import java.util.List;

public class MockMetricsStorage implements MetricsStorage {

    @Override
    public void queryMetrics(final int offset, final int limit, final Callback<List<BackendMetricsDTO>> callback) {
        Log.i("MockMetricsStorage", "queryMetrics");
        // Always returns a new empty list, whatever offset and limit are, because inserted metrics
        // are never kept.
        callback.onSuccess(new ArrayList<BackendMetricsDTO>());
    }

    @Override
    public void insertMetrics(final BackendMetricsDTO metrics, final Callback<Void> callback) {
        Log.i("MockMetricsStorage", "insertMetrics");
        // The metrics object is discarded, so a later query still returns nothing.
        callback.onSuccess(null);
    }

    @Override
    public void deleteMetrics(final int offset, final int limit, final Callback<Void> callback) {
        Log.i("MockMetricsStorage", "deleteMetrics");
        // Nothing is removed, since nothing is stored; the range is ignored.
        callback.onSuccess(null);
    }
}
