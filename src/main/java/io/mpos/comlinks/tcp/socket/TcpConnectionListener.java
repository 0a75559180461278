/*
 * Callbacks through which a transport reports state changes, incoming-data errors and received
 * bytes to its owner.
 */
package io.mpos.comlinks.tcp.socket;

import io.mpos.comlinks.tcp.connection.ConnectionState;
import io.mpos.errors.MposError;

public interface TcpConnectionListener {
    void onStateChanged(ConnectionState state);
    void onIncomingDataError(MposError error);
    void onIncomingData(byte[] data);
}
