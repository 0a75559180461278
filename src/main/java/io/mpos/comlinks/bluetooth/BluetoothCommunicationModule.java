/*
 * Opens a Bluetooth socket to a bonded accessory and pumps bytes both ways. connect stores the
 * delegate and callback and runs openConnection on a Bolts background task, so connect returns at
 * once. openConnection tries the candidate devices in turn. For the first device that connects,
 * startReading starts a reader thread that passes each chunk to eventListener and reports the
 * disconnect when the stream ends or fails. eventListener sets the connection state and completes
 * the pending callback. sendData queues writes on one writer thread, and the volatile closing flag
 * tells the reader whether a failed read was asked for.
 */
package io.mpos.comlinks.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.bluetooth.discovery.BluetoothConnectionListener;
import io.mpos.comlinks.bluetooth.discovery.BluetoothDeviceFilter;
import io.mpos.comlinks.bluetooth.discovery.BluetoothHelper;
import io.mpos.comlinks.bluetooth.filters.BluetoothFilterFactory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bluetooth (RFCOMM) link to a bonded accessory. The bonded devices are filtered and ordered by
 * the filters made for the accessory parameters, and the first one that accepts a socket is used.
 * Like the TCP link, one pending SuccessFailureListener serves connect and disconnect.
 */
public class BluetoothCommunicationModule extends CommunicationModule {

    private static final String TAG = "BluetoothCommunicationModule";

    private final BluetoothHelper bluetoothHelper;
    /**
     * A single-thread executor runs writes in the order sendData queued them, and never on the
     * caller's thread.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    /**
     * Filled by connect or disconnect and completed at most once, by notifyConnectSuccess or
     * onError, which clear it before calling it.
     */
    private SuccessFailureListener connectCallback;
    private BluetoothSocket socket;
    private OutputStream output;
    private String deviceName;
    /**
     * Volatile because closeSocket sets it on the caller's or reader's thread, and the reader
     * thread reads it when a read fails.
     */
    private volatile boolean closing;

    public BluetoothCommunicationModule(Context context, AccessoryParameters params) {
        super(params);
        mConnectionType = AccessoryConnectionType.EXTERNAL_ACCESSORY;
        // The same filters both drop unsuitable bonded devices and rank the rest, in
        // openConnection.
        bluetoothHelper = new BluetoothHelper(context, new BluetoothDeviceFilter(BluetoothFilterFactory.createFilters(params)));
        setConnectionState(AccessoryConnectionState.DISCONNECTED);
    }

    @Override
    public void connect(CommunicationDelegate delegate, SuccessFailureListener callback) {
        // Only DISCONNECTED is accepted, so a link in CONNECTED_BUT_UNAVAILABLE is rejected as
        // well.
        if (getConnectionState() != AccessoryConnectionState.DISCONNECTED) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_ALREADY_CONNECTED, "Cannot connect to already connected accessory.");
        }
        setCommunicationDelegate(delegate);
        connectCallback = callback;
        // Cleared so that the new connection's reader logs an unexpected loss again after an
        // earlier closeSocket set the flag.
        closing = false;
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                openConnection();
                return null;
            }
        });
    }

    /**
     * Tries the bonded devices that pass the required filters, best score first.
     */
    private void openConnection() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, and the failure reaches
        // the caller through onError and callback.onFailure.
        if (adapter == null || !adapter.isEnabled()) {
            eventListener.onError(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "Bluetooth is not available or not enabled."));
            return;
        }
        // getBondedDevices returns a Set, so it is copied into a list. filterDevices and
        // sortDevices return nothing, so they work on this list.
        List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        bluetoothHelper.filterDevices(devices);
        bluetoothHelper.sortDevices(devices);
        for (BluetoothDevice device : devices) {
            try {
                Log.i(TAG, "connecting to " + bluetoothHelper.describeDevice(device));
                BluetoothSocket candidate = bluetoothHelper.connectSocket(device);
                // A socket that came back unconnected is closed, and the next device is tried.
                if (candidate.isConnected()) {
                    bluetoothHelper.saveLastBondedAddress(device.getAddress());
                    startReading(candidate, device.getName());
                    return;
                }
                candidate.close();
            } catch (Exception e) {
                Log.w(TAG, "connecting to " + bluetoothHelper.describeDevice(device) + " failed", e);
            }
        }
        // Reached when no bonded device passes the filters or none of them connected.
        eventListener.onError(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "No bonded accessory could be connected."));
    }

    /**
     * The socket, streams and name are stored before the thread starts and before onConnected, so
     * sendData finds output once the state is CONNECTED.
     */
    private void startReading(final BluetoothSocket connectedSocket, final String name) throws IOException {
        final InputStream input = connectedSocket.getInputStream();
        output = connectedSocket.getOutputStream();
        socket = connectedSocket;
        deviceName = name;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    int count;
                    // read blocks until data arrives. It returns -1 at the end of the stream and
                    // throws once closeSocket closes the socket, and either case ends the loop.
                    while ((count = input.read(buffer)) != -1) {
                        if (count > 0) {
                            // The bytes are copied because buffer is overwritten by the next read.
                            // For example, a 5-byte read hands on a 5-byte array, not the
                            // 1024-byte buffer.
                            byte[] data = new byte[count];
                            System.arraycopy(buffer, 0, data, 0, count);
                            eventListener.onIncomingData(data);
                        }
                    }
                } catch (Exception e) {
                    // A failure after closeSocket is the expected result of a requested close, so
                    // only an unasked-for loss is logged as an error.
                    if (!closing) {
                        Log.e(TAG, "connection to " + name + " lost", e);
                    }
                }
                // The socket is closed on every exit from the loop. onDisconnected then sets
                // DISCONNECTED and answers a pending disconnect callback with null.
                closeSocket();
                eventListener.onDisconnected(name);
            }
        }, TAG).start();
        // Runs on the connecting background thread after the reader has started. It sets CONNECTED
        // and passes the device name to the connect callback.
        eventListener.onConnected(name);
    }

    /**
     * Synchronized so that disconnect and the exiting reader thread can both call it. The second
     * call finds socket null and does nothing.
     */
    private synchronized void closeSocket() {
        closing = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                Log.w(TAG, "closing the socket failed", e);
            }
            socket = null;
            output = null;
        }
    }

    @Override
    public void disconnect(SuccessFailureListener callback) {
        // The disconnect callback is answered by onDisconnected with onSuccess(null). It replaces
        // any connect callback still pending.
        connectCallback = callback;
        if (socket == null) {
            // nothing is open, so the reader thread will not report the disconnect
            eventListener.onDisconnected(deviceName);
        } else {
            // Closing the socket makes the blocked read fail. The reader thread then reports the
            // disconnect.
            closeSocket();
        }
    }

    @Override
    public void sendData(final byte[] data) {
        if (getConnectionState() != AccessoryConnectionState.CONNECTED) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_NOT_CONNECTED, "Cannot send data to not connected accessory.");
        }
        // The stream is read now, so the queued write goes to the stream that was current when
        // sendData was called.
        final OutputStream target = output;
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    target.write(data);
                    target.flush();
                } catch (Exception e) {
                    // a broken link ends the read loop, which reports the disconnect
                    Log.e(TAG, "Exception during write", e);
                }
            }
        });
    }

    /**
     * The field is cleared before the call, so each callback fires once, and a callback that
     * starts a new connect or disconnect keeps its new one.
     */
    private void notifyConnectSuccess(Object result) {
        if (connectCallback != null) {
            SuccessFailureListener callback = connectCallback;
            connectCallback = null;
            callback.onSuccess(result);
        }
    }

    private BluetoothConnectionListener eventListener = new BluetoothConnectionListener() {

        @Override
        public void onConnected(String name) {
            setConnectionState(AccessoryConnectionState.CONNECTED);
            notifyConnectSuccess(name);
        }

        @Override
        public void onDisconnected(String name) {
            setConnectionState(AccessoryConnectionState.DISCONNECTED);
            // Completing with null here is what ends a disconnect. It also answers a connect
            // callback still pending if the reader stops.
            notifyConnectSuccess(null);
        }

        @Override
        public void onConnectedButUnavailable(String name) {
            setConnectionState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE);
        }

        @Override
        public void onError(MposError error) {
            // With no pending callback the error is dropped. For example, a second onError after
            // one failure is not reported.
            if (connectCallback != null) {
                SuccessFailureListener callback = connectCallback;
                connectCallback = null;
                callback.onFailure(error);
            }
        }

        @Override
        public void onIncomingData(byte[] data) {
            try {
                if (mDelegate != null) {
                    mDelegate.onIncomingData(data);
                }
            } catch (final Exception ex) {
                // The exception is caught so that a delegate failure does not escape into the read
                // loop, where it would end the connection. It is passed to the main thread
                // instead.
                ConcurrentHelper.throwUncaughtExceptionOnMainThread(ex);
            }
        }
    };
}
