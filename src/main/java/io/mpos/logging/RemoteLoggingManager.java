/*
 * Assembles the remote transaction logging chain and attaches it to the shared Log facility. The
 * constructor wires an OkHttp WebSocket wrapper into a transaction log connection, that connection
 * into a queue worker, and the worker into an async logger. start registers the logger under a
 * fixed key and stop removes it.
 */
package io.mpos.logging;

import com.squareup.okhttp.OkHttpClient;

import io.mpos.errors.MposError;
import io.mpos.logging.gateway.ConnectionCallbacks;
import io.mpos.logging.gateway.TransactionLogConnection;
import io.mpos.logging.gateway.WebSocketOkHttpWrapper;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.helper.Log;

public class RemoteLoggingManager {

    private AsyncLogger logger;
    /**
     * Connection events are only written to the local debug log. Incoming messages and pongs are
     * ignored.
     */
    private ConnectionCallbacks callbacks = new ConnectionCallbacks() {
        @Override
        public void onOpen() {
            Log.d("RemoteLoggingManager", "onOpen");
        }

        @Override
        public void onFailure(MposError error) {
            Log.d("RemoteLoggingManager", "onFailure:" + error.getInfo());
        }

        @Override
        public <T> void onMessage(T data) {

        }

        @Override
        public void onClose() {
            Log.d("RemoteLoggingManager", "onClose");
        }

        @Override
        public void onPong() {

        }
    };


    public RemoteLoggingManager(String token, String transactionId, DeviceInformation deviceInfo, ProviderOptions options) {
        OkHttpClient client = new OkHttpClient();
        // The TLS 1.2 flag comes from the device, so the socket setup matches what the device
        // supports.
        WebSocketOkHttpWrapper connection = new WebSocketOkHttpWrapper(deviceInfo.supportsTls12(), client, callbacks);
        // The token and transaction id end up as the bearer and X-Transaction-Id headers of the
        // connection request.
        TransactionLogConnection transactionLogging = new TransactionLogConnection(token, transactionId, deviceInfo, options, connection);
        LogQueueWorker worker = new LogQueueWorker(transactionLogging);
        logger = new AsyncLogger(worker);
    }

    public void start() {
        // Uses a fixed key, so a second start replaces the earlier registration instead of adding
        // a duplicate.
        Log.addOrReplace("REMOTE_LOGGER", logger);
    }

    public void stop() {
        Log.remove("REMOTE_LOGGER");
    }
}
