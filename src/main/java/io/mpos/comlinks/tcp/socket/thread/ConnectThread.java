/*
 * Opens a TCP socket on its own thread and reports each outcome through a ConnectCallback. In
 * normal mode it makes one attempt with a 5-second timeout. In reconnecting mode it sleeps 15
 * seconds before every attempt and loops until it connects or is cancelled. Each failed attempt is
 * mapped to an error type and reported. A refused connection outside reconnecting mode is reported
 * as busy and ends the thread. cancel sets a flag that run checks at several points, and closes
 * the socket being opened, which aborts a blocking connect.
 */
package io.mpos.comlinks.tcp.socket.thread;

import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ConnectThread extends Thread {
    private Socket socket;
    private ConnectCallback callback;
    private String address;
    private int port;
    private boolean reconnecting;
    private boolean cancelled;

    private int attempts;
    /**
     * Example: with reconnecting false and attempts at 0, one pass runs, attempts becomes 1, and 1
     * < 1 ends the loop. With reconnecting true the count never stops the loop.
     */
    private final int maxAttempts = 1;

    public ConnectThread(String address, int port, boolean reconnecting, ConnectCallback callback) {
        this.address = address;
        this.port = port;
        this.reconnecting = reconnecting;
        this.callback = callback;
    }

    /**
     * Only ACCESSORY_BUSY and ACCESSORY_NOT_FOUND get their own messages; any other type becomes
     * ACCESSORY_ERROR, with the causing exception attached.
     */
    private void reportError(ErrorType errorType, Exception e) {
        DefaultMposError error;
        if (errorType == ErrorType.ACCESSORY_BUSY) {
            error = new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Connecting failed! Accessory is busy/already in use");
        } else if (errorType == ErrorType.ACCESSORY_NOT_FOUND) {
            error = new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "Connecting failed! Perhaps the device(s) is/are off. " +
                    "You may also want to check if you have specified the right remote and port");
        } else {
            error = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Connecting failed! There was an error connecting to the device. " +
                    "Check the exception for more information on this.");
        }
        error.add(e);

        this.callback.onConnectError(error);
    }

    private void reportConnected(Socket socket) {
        this.callback.onConnected(socket);
    }

    public void cancel() {
        // The flag is set before closing, so run sees it once the aborted connect returns control.
        cancelled = true;

        Log.d("ConnectThread", "ConnectThread#cancel");
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
            Log.e("ConnectThread", "close() of connect socket failed", e);
        }
    }

    public void run() {
        Log.i("ConnectThread", "BEGIN mConnectThread");
        setName("ConnectThread");

        ErrorType errorType;
        Exception exception;

        // Taken once before the loop, so the logged silence counts from thread start: at least 15
        // seconds on the first reconnect attempt and 30 on the second.
        long lastContactMillis = System.currentTimeMillis();

        while (reconnecting || attempts < maxAttempts) {
            if (cancelled) {
                return;
            }

            attempts++;

            if (reconnecting) {
                ThreadHelper.sleep(15000); //wait for 15 seconds before trying to reconnect
            }

            Log.i("ConnectThread", reconnecting ? "Trying to connect after a connection loss, device=" + this.address + ":" + this.port + ". No signs of life since=" + (System.currentTimeMillis() - lastContactMillis) / 1000 : "Trying to connect. device=" + this.address + ":" + this.port + " attempts=[" + this.attempts + "/" + maxAttempts + "]");

            try {
                if (cancelled) {
                    return;
                }

                this.socket = new Socket();
                InetSocketAddress endPoint = new InetSocketAddress(address, port);
                // Blocks up to 5000 ms; a timeout raises SocketTimeoutException, which is mapped
                // below to ACCESSORY_NOT_FOUND.
                this.socket.connect(endPoint, 5000);

                // A cancel that arrived while connect completed closes the new socket instead of
                // handing it over.
                if (cancelled) {
                    if (this.socket != null) {
                        this.socket.close();
                    }

                    return;
                }

                // The callback runs on this thread and takes over the socket.
                this.reportConnected(socket);
                return;
            } catch (ConnectException e) {
                exception = e;
                errorType = ErrorType.ACCESSORY_NOT_FOUND;

                Log.e("ConnectThread", "connect failed. error=" + e.getLocalizedMessage());

                // Refusal is recognised by the message text. While reconnecting it stays
                // ACCESSORY_NOT_FOUND and the loop retries.
                if (e.getMessage().contains("refused") && !reconnecting) {
                    errorType = ErrorType.ACCESSORY_BUSY;
                    this.reportError(errorType, exception);
                    return;
                }
            } catch (SocketTimeoutException e) {
                exception = e;
                errorType = ErrorType.ACCESSORY_NOT_FOUND;

                Log.e("ConnectThread", "connect failed. error=" + e.getLocalizedMessage());
            } catch (IOException e) {
                exception = e;
                errorType = ErrorType.ACCESSORY_ERROR;

                Log.e("ConnectThread", "connect failed. error=" + e.getLocalizedMessage());
            }

            // every failed attempt is reported; the loop goes on while reconnecting
            this.reportError(errorType, exception);
        }
    }
}
