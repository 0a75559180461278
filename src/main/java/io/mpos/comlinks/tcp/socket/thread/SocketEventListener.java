/*
 * Callbacks a reader thread uses to report data, errors and a lost connection.
 */
package io.mpos.comlinks.tcp.socket.thread;

import io.mpos.errors.MposError;

public interface SocketEventListener {
    void onSocketError(MposError error);
    void onSocketData(byte[] data);
    void onConnectionLost();
}
