/*
 * Owns a connected socket. run reads it on this thread in chunks of up to 1024 bytes and passes
 * each chunk to a SocketEventListener. write queues outgoing bytes on a separate single-thread
 * executor, so callers never wait on the socket. End of stream, or a read failure not caused by
 * cancel, is reported as a lost connection and ends the thread. cancel sets the cancelled flag and
 * then closes the socket, which unblocks the pending read.
 */
package io.mpos.comlinks.tcp.socket.thread;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ConnectedThread extends Thread {
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private SocketEventListener listener;

    private boolean cancelled;

    /**
     * One worker thread, so writes go out in the order write was called.
     */
    private Executor writer;

    public ConnectedThread(Socket socket, SocketEventListener listener) {
        this.writer = Executors.newSingleThreadExecutor();

        Log.d("ConnectedThread", "create ConnectedThread");
        this.socket = socket;
        this.listener = listener;

        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the socket input and output streams
        try {
            tmpIn = this.socket.getInputStream();
            tmpOut = this.socket.getOutputStream();
        } catch (IOException e) {
            Log.e("ConnectedThread", "temp sockets not created", e);
        }
        // If getting a stream failed, the field stays null; reading it then throws in run and is
        // reported as a lost connection.
        this.input = tmpIn;
        this.output = tmpOut;
    }

    private void reportError(MposError error) {
        listener.onSocketError(error);
    }

    private void reportConnectionLost() {
        listener.onConnectionLost();
    }

    private void reportData(byte[] data) {
        listener.onSocketData(data);
    }

    public void run() {
        Log.i("ConnectedThread", "BEGIN mConnectedThread");
        int bytes; // bytes returned from read()

        byte[] buffer = new byte[1024];

        while (true) {
            try {
                bytes = input.read(buffer);

                // -1 means the peer closed the stream.
                if (bytes == -1) {
                    this.reportConnectionLost();
                    return;
                }

                if (bytes == 0) {
                    continue;
                }

                if (bytes > buffer.length) {
                    this.reportError(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "reading from stream yielded incorrect number of bytes: " + bytes));
                    return;
                }

                Log.d("ConnectedThread", "available bytes= " + bytes);
                // Copied because buffer is reused by the next read; a 300-byte read yields a new
                // 300-byte array of buffer[0..299].
                byte[] data = new byte[bytes];
                System.arraycopy(buffer, 0, data, 0, bytes);

                this.reportData(data);
            } catch (Exception e) {
                // cancel sets the flag before closing the socket, so the read failure it causes
                // ends the thread without a lost-connection report.
                if (cancelled) {
                    Log.d("ConnectedThread", "input stream reading is done.");
                    return;
                } else {
                    this.reportConnectionLost();
                    Log.e("ConnectedThread", "input stream reading is done.", e);
                    return;
                }
            }
        }
    }

    public void cancel() {
        cancelled = true;
        Log.d("ConnectedThread", "ConnectedThread#cancel");
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
            Log.e("ConnectedThread", "close() of connect mSocket failed", e);
        }
    }

    public void write(final byte[] data) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the executor thread; a failed write is only logged and never reaches
                    // the listener.
                    output.write(data);
                } catch (Exception e) {
                        Log.e("ConnectedThread", "Exception during write", e);
                }
            }
        });
    }
}
