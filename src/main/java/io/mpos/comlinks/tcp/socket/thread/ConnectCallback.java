/*
 * Receives a connection attempt's outcome: an error or the opened socket.
 */
package io.mpos.comlinks.tcp.socket.thread;

import io.mpos.errors.MposError;

import java.net.Socket;

public interface ConnectCallback {
    void onConnectError(MposError error);
    void onConnected(Socket socket);
}
