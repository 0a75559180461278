/*
 * Older completion listener for disconnects that reports only an error.
 */
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

@Deprecated
public interface AccessoryDisconnectListener {
    void onCompleted(MposError error);
}
