/*
 * Events that a TCP connector reports: errors, connection changes identified by an id, and
 * incoming bytes.
 */
package io.mpos.comlinks.tcp;

import io.mpos.errors.MposError;

public interface TcpEventListener {
    void onError(MposError error);
    void onConnected(String id);
    void onIncomingData(byte[] incomingData);
    void onConnectedButUnavailable(String id);
    void onDisconnected(String id);
}
