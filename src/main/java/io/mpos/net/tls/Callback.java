package io.mpos.net.tls;

import io.mpos.errors.MposError;

/**
 * Single-result callback of the storage and offline services: exactly one of the two methods is
 * called per request.
 */
public interface Callback<T> {
    void onSuccess(T result);

    /**
     * ErrorClassifier tells from this error whether trying again can help.
     */
    void onFailure(MposError error);
}
