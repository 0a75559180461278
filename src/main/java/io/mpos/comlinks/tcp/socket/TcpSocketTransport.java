/*
 * Manages one TCP link to host:port with two worker threads: a ConnectThread that opens the socket
 * and a ConnectedThread that reads and writes it. connect starts a ConnectThread and reports
 * CONNECTING. On success, onConnected hands the socket to startConnectedThread, which replaces any
 * reader and reports CONNECTED. When the reader reports a lost connection, the transport reports
 * CONNECTED_UNAVAILABLE, cancels both threads and calls connect again in reconnecting mode. State
 * changes, errors and data go to the current listener, which is a logging placeholder until
 * setListener is called and again after resetListener.
 */
package io.mpos.comlinks.tcp.socket;

import io.mpos.comlinks.tcp.connection.ConnectionState;
import io.mpos.comlinks.tcp.socket.thread.ConnectCallback;
import io.mpos.comlinks.tcp.socket.thread.ConnectThread;
import io.mpos.comlinks.tcp.socket.thread.ConnectedThread;
import io.mpos.comlinks.tcp.socket.thread.SocketEventListener;
import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;

import java.net.Socket;

public class TcpSocketTransport implements ConnectCallback, SocketEventListener, TcpTransport {
    private String address;
    private int port;
    private String host;

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    private TcpConnectionListener listener;
    /**
     * Shared by all instances and only logs, so events arriving while no owner is attached are
     * dropped.
     */
    private static TcpConnectionListener defaultListener = new TcpConnectionListener() {
        @Override
        public void onStateChanged(ConnectionState state) {
            Log.d("DefaultTcpIo", "defaultListener:onStateChanged --- No listener Attached");
        }

        @Override
        public void onIncomingDataError(MposError error) {
            Log.d("DefaultTcpIo", "defaultListener:onIncomingDataError --- No listener Attached");
        }

        @Override
        public void onIncomingData(byte[] data) {
            Log.d("DefaultTcpIo", "defaultListener:onIncomingData --- No listener Attached");
        }
    };

    /**
     * Set by onConnectionLost and not cleared in this class; each new ConnectThread copies it and
     * then retries with a 15-second wait.
     */
    private boolean reconnecting;
    private ConnectionState state;


    public TcpSocketTransport(String host, int port) {
        this.host = host;
        this.port = port;
        this.address = this.host + ":" + port;
        this.state = ConnectionState.IDLE;
        this.reconnecting = false;
        this.listener = defaultListener;
    }

    /**
     * State is stored before notifying, so a listener that calls send from
     * onStateChanged(CONNECTED) passes the state check.
     */
    private void setState(ConnectionState state) {
        this.state = state;
        this.listener.onStateChanged(state);
    }



    /**
     * Synchronized with send, so a write cannot pick up a reader thread while it is being
     * replaced.
     */
    private synchronized void startConnectedThread(Socket socket) {
        Log.d("DefaultTcpIo", "connected");

        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket, this);
        connectedThread.start();

        // CONNECTED is reported only after the reader is running, so send finds a non-null thread
        // whenever the state says CONNECTED.
        setState(ConnectionState.CONNECTED);
    }

    @Override
    public void connect() {
        // A running attempt is cancelled only while the state is CONNECTING.
        if ((this.state == ConnectionState.CONNECTING) && (connectThread != null)) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectThread = new ConnectThread(host, port, reconnecting, this);
        connectThread.start();

        setState(ConnectionState.CONNECTING);
    }

    @Override
    public void setListener(TcpConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnectError(MposError error) {
        // Connect failures reach the listener as incoming-data errors and change no state, so the
        // state stays CONNECTING after a failed attempt.
        this.listener.onIncomingDataError(error);
    }

    @Override
    public void onConnected(Socket socket) {
        // Cleared first because ConnectThread.cancel closes the socket it opened, which is the
        // socket being handed over here.
        connectThread = null;
        this.startConnectedThread(socket);
    }

    @Override
    public void send(byte[] data) {

        synchronized (this) {
            // Data sent while not CONNECTED, or while no reader thread is attached, is dropped
            // without notice.
            ConnectedThread thread = connectedThread;
            if (state != ConnectionState.CONNECTED || thread == null) {
                return;
            }
            // write only queues the bytes on the reader's executor, so send returns before they
            // are written.
            thread.write(data);
        }
    }

    @Override
    public void disconnect() {
        // Listeners see DISCONNECTING then DISCONNECTED, both on the caller's thread.
        setState(ConnectionState.DISCONNECTING);

        Log.d("DefaultTcpIo", "disconnect");

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onSocketError(MposError error) {
        this.listener.onIncomingDataError(error);
    }

    @Override
    public void onSocketData(byte[] data) {
        this.listener.onIncomingData(data);
    }

    @Override
    public void resetListener() {
        this.listener = defaultListener;
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Called on the ConnectedThread when its read hits end of stream or fails without a cancel.
     */
    @Override
    public void onConnectionLost() {
        Log.i("DefaultTcpIo", "lost connection to device=" + this.address);


        // Listeners receive CONNECTED_UNAVAILABLE here and again after the threads are cancelled.
        setState(ConnectionState.CONNECTED_UNAVAILABLE);

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        this.listener.onStateChanged(ConnectionState.CONNECTED_UNAVAILABLE);

        // Set before connect so the new ConnectThread waits 15 seconds before each attempt and
        // keeps retrying.
        this.reconnecting = true;

        this.connect();
    }
}
