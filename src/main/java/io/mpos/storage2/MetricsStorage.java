/*
 * Asynchronous paged access to stored BackendMetricsDTO entries: read or delete a window given by
 * offset and limit, or append one entry. Results are delivered through a Callback.
 */
package io.mpos.storage2;

import io.mpos.net.tls.Callback;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;

import java.util.List;

public interface MetricsStorage {

    void queryMetrics(final int offset, final int limit, final Callback<List<BackendMetricsDTO>> callback);

    void insertMetrics(final BackendMetricsDTO metrics, final Callback<Void> callback);

    void deleteMetrics(final int offset, final int limit, final Callback<Void> callback);
}
