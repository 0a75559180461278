/*
 * Adapts a TcpTransport to a TcpEventListener. On connect it registers itself as the transport's
 * listener, then turns state changes into disconnected, connected-but-unavailable and connected
 * callbacks tagged with the transport's address, and forwards data and errors unchanged.
 * Disconnect closes the transport before restoring its default listener.
 */
package io.mpos.comlinks.tcp.adapter;

import io.mpos.comlinks.tcp.TcpEventListener;
import io.mpos.comlinks.tcp.socket.TcpConnectionListener;
import io.mpos.comlinks.tcp.socket.TcpTransport;
import io.mpos.comlinks.tcp.connection.ConnectionState;
import io.mpos.errors.MposError;

public class TcpConnector implements TcpConnectionListener {

    private TcpTransport connection;
    private String address;
    private TcpEventListener listener;

    public TcpConnector(TcpTransport connection, TcpEventListener listener) {
        this.connection = connection;
        // The address is read once here and reused as the tag for every callback.
        this.address = this.connection.getAddress();
        this.listener = listener;
    }

    public void connect() {
        connection.setListener(this);
        connection.connect();
    }

    @Override
    public void onStateChanged(ConnectionState state) {
        switch (state) {
            case DISCONNECTED:
                listener.onDisconnected(address);
                break;
            case CONNECTED_UNAVAILABLE:
                listener.onConnectedButUnavailable(address);
                break;
            case CONNECTED:
                listener.onConnected(address);
                break;
            // These intermediate states raise no callback, so the owner only hears about settled
            // outcomes.
            case IDLE:
            case CONNECTING:
            case DISCONNECTING:
            case CONNECTED_BUSY:
                break;
        }
    }

    @Override
    public void onIncomingDataError(MposError error) {
        listener.onError(error);
    }

    @Override
    public void onIncomingData(byte[] data) {
        listener.onIncomingData(data);
    }

    public void send(byte[] data) {
        connection.send(data);
    }

    public void disconnect() {
        connection.disconnect();
        // Reset comes after disconnect so that state changes raised during disconnect, such as
        // DISCONNECTED, still reach this connector.
        connection.resetListener();
    }
}
