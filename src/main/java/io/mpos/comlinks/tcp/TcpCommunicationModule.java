/*
 * Runs an accessory connection over TCP by driving a TcpConnector built on a socket transport and
 * turning its events into connection-state changes and callbacks. connect and disconnect both
 * store their listener in the single connectCallback slot; the event listener fires it once and
 * then clears it. connect is allowed only from DISCONNECTED, and sendData only while CONNECTED.
 * Incoming bytes reach the communication delegate through a Bolts task.
 */
package io.mpos.comlinks.tcp;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.tcp.adapter.TcpConnector;
import io.mpos.comlinks.tcp.socket.TcpSocketTransport;
import io.mpos.comlinks.tcp.socket.TcpTransport;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.concurrent.ConcurrentHelper;

import java.util.concurrent.Callable;

public class TcpCommunicationModule extends CommunicationModule {

    private TcpTransport transport;
    private TcpConnector connector;

    /**
     * Holds one pending one-shot listener shared by connect and disconnect; a new call replaces
     * any listener still waiting.
     */
    private SuccessFailureListener connectCallback;

    /**
     * Holds the id from the last onConnected. It goes to the connect callback and, on disconnect,
     * to the disconnect callback before it is cleared.
     */
    private String connectResult;

    public TcpCommunicationModule(AccessoryParameters params) {
        super(params);

        mConnectionType = AccessoryConnectionType.TCP;

        this.transport = new TcpSocketTransport(params.getTcpRemote(), params.getTcpPort());
        // eventListener is a field initializer, which Java runs right after super(params), so it
        // is already set when it is passed here.
        this.connector = new TcpConnector(this.transport, eventListener);

        setConnectionState(AccessoryConnectionState.DISCONNECTED);
    }

    private void notifyConnectSuccess() {
        if (connectCallback != null) {
            connectCallback.onSuccess(connectResult);
            connectCallback = null;
        }
    }

    private void notifyConnectFailure(final MposError error) {
        if (connectCallback != null) {
            connectCallback.onFailure(error);
            connectCallback = null;
        }
    }

    @Override
    public void connect(CommunicationDelegate delegate, SuccessFailureListener callback) {
        // CONNECTED_BUT_UNAVAILABLE is rejected too, since only DISCONNECTED is accepted.
        if (this.getConnectionState() != AccessoryConnectionState.DISCONNECTED) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_ALREADY_CONNECTED, "Cannot connect to already connected accessory.");
        }

        this.setCommunicationDelegate(delegate);
        this.connectCallback = callback;

        connector.connect();
    }

    @Override
    public void disconnect(SuccessFailureListener callback) {
        this.connectCallback = callback;
        this.connector.disconnect();
    }

    @Override
    public void sendData(byte[] data) {
        if (getConnectionState() != AccessoryConnectionState.CONNECTED) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_NOT_CONNECTED, "Cannot send data to not connected accessory.");
        }

        connector.send(data);
    }

    private TcpEventListener eventListener = new TcpEventListener() {

        @Override
        public void onError(MposError error) {
            // An error only fails the pending callback and leaves the connection state unchanged.
            notifyConnectFailure(error);
        }

        @Override
        public void onConnected(String id) {
            // A repeated connect event is ignored, so connectResult and the state keep their first
            // values.
            if (mConnectionState == AccessoryConnectionState.CONNECTED) {
                return;
            }

            // The state becomes CONNECTED before the callback runs, so the callback may send data.
            connectResult = id;
            setConnectionState(AccessoryConnectionState.CONNECTED);

            notifyConnectSuccess();
        }

        @Override
        public void onIncomingData(final byte[] incomingData) {
            Task.call(new Callable<Void>() {
                public Void deliverIncomingData() {
                    try {
                        if (mDelegate != null) {
                            mDelegate.onIncomingData(incomingData);
                        }
                    } catch (final Exception ex) {
                        // Delegate exceptions are passed to ConcurrentHelper instead of staying
                        // inside the returned Task, which nothing keeps.
                        ConcurrentHelper.throwUncaughtExceptionOnMainThread(ex);
                    }

                    return null;
                }

                @Override
                public Void call() {
                    return deliverIncomingData();
                }
            });
        }

        @Override
        public void onConnectedButUnavailable(String id) {
            // Only the state changes here: no callback fires and connectResult is kept.
            if (mConnectionState == AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
                return;
            }

            setConnectionState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE);
        }

        @Override
        public void onDisconnected(String id) {
            setConnectionState(AccessoryConnectionState.DISCONNECTED);

            // The callback from disconnect gets onSuccess with the id of the ended connection,
            // which is why connectResult is cleared only after this call.
            notifyConnectSuccess();

            connectResult = null;
        }
    };

}
