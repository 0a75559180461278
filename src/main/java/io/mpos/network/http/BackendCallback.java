/*
 * Callback receiving either an error or a typed response for a backend request.
 */
package io.mpos.network.http;

import io.mpos.errors.MposError;

public interface BackendCallback<T> {

    void onError(BackendRequest2 request, MposError error);

    void onResponse(BackendRequest2 request, T response);
}
