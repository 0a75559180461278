/*
 * Both callbacks carry a dataType string, and success has no other payload.
 */
package io.mpos.operations.listeners;

import io.mpos.errors.MposError;

public interface ReceiptListener {
    void failure(String dataType, MposError error);
    void success(String dataType);
}
