/*
 * Callback contract reporting either plain success or a failure carrying an MposError.
 */
package io.mpos.callbacks;

import io.mpos.errors.MposError;

public interface FailureSuccessListener {
    void success();

    void failure(MposError error);
}
