/*
 * Adapts an OkHttp WebSocket to LogConnection and reports lifecycle events to ConnectionCallbacks.
 * The constructor sets timeouts and the TLS socket factory, and any setup failure is recorded
 * rather than thrown. connect starts an asynchronous WebSocket call; open and socket are set only
 * later in onOpen, and cleared through resetState when the socket closes. send and close check
 * open before acting, so calls before onOpen or after closing do nothing.
 */
package io.mpos.logging.gateway;

import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.TlsVersion;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import io.mpos.errors.ErrorType;
import io.mpos.net.tls.TlsSocketFactoryProvider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

public class WebSocketOkHttpWrapper implements WebSocketListener, LogConnection {

    private ConnectionCallbacks callbacks;
    private OkHttpClient client;
    /**
     * Volatile because it is written on OkHttp's callback thread and read on the caller's thread.
     */
    private volatile boolean open;
    private volatile WebSocket socket;
    /**
     * Set when the TLS setup fails. connect then reports pinningError instead of connecting.
     */
    private boolean pinningFailed;
    private Exception pinningError;

    public WebSocketOkHttpWrapper(boolean supportsTls12, OkHttpClient client, ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
        this.client = client;
        this.client.setConnectTimeout(4000, TimeUnit.MILLISECONDS);
        this.client.setWriteTimeout(4000, TimeUnit.MILLISECONDS);
        // A read timeout of 0 means no timeout, so an idle WebSocket is not dropped for lack of
        // incoming data.
        this.client.setReadTimeout(0, TimeUnit.MILLISECONDS);
        try {
            TlsSocketFactoryProvider factoryProvider = new TlsSocketFactoryProvider();
            if(supportsTls12){
                this.client.setSslSocketFactory(factoryProvider.createTls12SocketFactory());
                // With TLS 1.2 support, connections are limited to the modern cipher set with TLS
                // 1.2 as the only protocol version.
                this.client.setConnectionSpecs(Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build()));

            }else{
                this.client.setSslSocketFactory(factoryProvider.createSocketFactory());
            }
        } catch (KeyStoreException | CertificateException | IOException | KeyManagementException | NoSuchAlgorithmException e) {
            Log.w("WebSocketOkHttpWrapper", "SSL pinning failed: " + e.getMessage());
            pinningFailed = true;
            pinningError = e;
        }
    }

    /**
     * Wraps the stored setup exception in a pinning error and hands it to the callbacks.
     */
    private <T> void reportPinningFailure(ConnectionCallbacks callbacks) {
        DefaultMposError error = new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED, "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend.");
        error.add(pinningError);
        callbacks.onFailure(error);
    }

    /**
     * Clears the connection state and notifies the callbacks. It runs on a server close and on a
     * failed local close.
     */
    private void resetState(){
        this.open = false;
        this.socket = null;
        this.callbacks.onClose();
    }

    @Override
    public void close() {
        // Nothing to close if the socket never opened or is already closed.
        if(!this.open){
            return;
        }
        String message = "WebSocket already closed";
        try {
            // open is cleared first, so concurrent send calls stop using the socket while it
            // closes.
            this.open = false;
            this.socket.close(1001,"CLIENT_CLOSED");
            // After a successful close frame, the state is reset later, when onClose arrives from
            // the socket.
            return;
        } catch (IOException e) {
            message = "Unable to write the close message to the WebSocket.";
        } catch (IllegalStateException e){

        }
        Log.d("WebSocketOkHttpWrapper", message);
        resetState();
    }

    @Override
    public <T> void send(T data) {
        // Copies the volatile field once, so a concurrent resetState cannot set it to null between
        // the check and the send.
        WebSocket socket = this.socket;
        if(!this.open || socket == null){
            return;
        }
        // Sends data as a text frame, using toString.
        RequestBody body = RequestBody.create(WebSocket.TEXT, data.toString());
        try {
            socket.sendMessage(body);
        } catch (IOException e) {
            Log.d("WebSocketOkHttpWrapper", "Unable to write message. Closing the WebSocket");
            // A write failure tears the connection down. An IllegalStateException below only logs,
            // because the socket may be closing or busy.
            close();
        } catch (IllegalStateException e){
            Log.d("WebSocketOkHttpWrapper", "Unable to write message. WebSocket was not connected/closed or another writer is active.");
        }
    }

    @Override
    public void connect(String url, Map<String, String> headers) {
        // The stored pinning failure is reported again on every connect call.
        if(this.pinningFailed){
            reportPinningFailure(this.callbacks);
            return;
        }
        if (this.open) {
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .build();
        // Asynchronous: the outcome arrives through onOpen or onFailure on OkHttp's thread.
        WebSocketCall.create(this.client, request).enqueue(this);
    }

    @Override
    public void onClose(int code, String reason) {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onClose - Code: " +  code + " Reason: " + reason);
        resetState();
    }

    @Override
    public void onFailure(IOException e, Response response) {
        this.callbacks.onFailure(new DefaultMposError(ErrorType.SERVER_ERROR, "Error during live logging: " + e));
        // The failure is reported first. close then does nothing if the socket never opened.
        close();
        Log.d("WebSocketOkHttpWrapper", "WebSocket onFailure : " + e);
    }

    @Override
    public void onMessage(ResponseBody message) throws IOException {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onMessage");
        // Reads the whole body as text and closes it before passing the text on.
        String data = message.string();
        message.close();
        this.callbacks.onMessage(data);
    }

    @Override
    public void onOpen(WebSocket socket, Response response) {
        Log.d("WebSocketOkHttpWrapper", "WebSocket onOpen");
        // Sets open before socket. send checks both, so it waits until the socket is stored.
        this.open = true;
        this.socket = socket;
        this.callbacks.onOpen();
    }

    @Override
    public void onPong(Buffer buffer) {
        Log.d("WebSocketOkHttpWrapper", "onPong");
        // The pong payload is discarded but closed, to release its buffer.
        buffer.close();
        this.callbacks.onPong();
    }
}
