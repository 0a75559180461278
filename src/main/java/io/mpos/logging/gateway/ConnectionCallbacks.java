/*
 * Receives connection lifecycle events: open, failure, incoming message, close and pong.
 */
package io.mpos.logging.gateway;

import io.mpos.errors.MposError;

public interface ConnectionCallbacks {
    void onOpen();
    void onFailure(MposError error);
    <T> void onMessage(T data);
    void onClose();
    void onPong();
}
