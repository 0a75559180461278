package io.mpos.network.http;

import bolts.Continuation;
import bolts.Task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.TlsVersion;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.ProviderUrls;
import io.mpos.net.tls.TlsSocketFactoryProvider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.BackendObjectMapper;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendErrorDTO;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class OkHttpRequestExecutor implements RequestExecutor {

    private static OkHttpClient client;

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private ObjectMapper mapper = new BackendObjectMapper();
    private boolean sslPinningFailed;
    private Exception sslException;
    private ProviderUrls config;

    public OkHttpRequestExecutor(boolean forceTls12, ProviderUrls config) {
        this.config = config;
        if (client == null) {
            client = new OkHttpClient();
            Cache cache = new Cache(new File("/cacheDir"), 1024 * 1024);
            client.setCache(cache);
            client.networkInterceptors().add(new LoggingInterceptor());

            client.setConnectTimeout(10, TimeUnit.SECONDS);
            client.setReadTimeout(30, TimeUnit.SECONDS);
            client.setWriteTimeout(30, TimeUnit.SECONDS);
            try {
                TlsSocketFactoryProvider provider = new TlsSocketFactoryProvider();
                if (forceTls12) {
                    client.setSslSocketFactory(provider.createTls12SocketFactory());
                    ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build();
                    client.setConnectionSpecs(Collections.singletonList(spec));
                } else {
                    client.setSslSocketFactory(provider.createSocketFactory());
                }
            } catch (KeyStoreException | CertificateException | IOException | KeyManagementException | NoSuchAlgorithmException e) {
                Log.w("OkHttpWrapper", "SSL pinning failed: " + e.getMessage());
                sslPinningFailed = true;
                sslException = e;
                client = null;
            }
        }
    }



    @Override
    public void execute(HttpMethod method, String url, BackendCallback<String> callback, Map<String, String> headers, Map<String, String> payload) {
        Log.i("OkHttpWrapper", "Starting request=" + method + " url=" + url);
        Log.d("OkHttpWrapper", "payload= " + payload);
        Request request = buildRequest(method, url, callback, headers, payload);
        if(request==null){
            Log.w("OkHttpWrapper", "Unable to create request");
            return;
        }
        Log.d("OkHttpWrapper", "Request:" + request.toString());
        enqueueString(request, callback);
    }

    @Override
    public <T> void execute(HttpMethod method, String url, Class<T> responseClass, BackendCallback<T> callback, Map<String, String> headers, Object body) {
        Log.i("OkHttpWrapper", "Starting JSON request=" + method + " url=" + url);
        Request request = buildJsonRequest(method, url, responseClass, callback, headers, body);
        if(request==null){
            Log.w("OkHttpWrapper", "Unable to create request");
            return;
        }

        Log.d("OkHttpWrapper", "Request:" + request.toString());
        enqueueJson(request, responseClass, callback);
    }



    private RequestBody buildFormBody(Map<String, String> bodyParams) {
        if (bodyParams != null) {
            FormEncodingBuilder builder = new FormEncodingBuilder();

            for (Map.Entry<String, String> bodyParam : bodyParams.entrySet()) {
                if (bodyParam.getKey() != null && bodyParam.getValue() != null) {

                    String name = bodyParam.getKey().trim();
                    String value = bodyParam.getValue().trim();

                    if (name.length() != 0 && name.indexOf('\u0000') == -1 && value.indexOf('\u0000') == -1) {
                        builder.add(name, value);
                    } else {
                        throw new IllegalArgumentException("Unexpected body param: " + name + ": " + value);
                    }
                } else {
                    throw new IllegalArgumentException("Body params cannot be null");
                }
            }

            return builder.build();
        } else {
            throw new IllegalArgumentException("Expected map with body names and values");
        }
    }

    private String methodName(HttpMethod method) {
        switch (method) {
            case GET:
                return "GET";
            case POST:
                return "POST";
            case PUT:
                return "PUT";
            case DELETE:
                return "DELETE";
            case PATCH:
                return "PATCH";
            default:
                return "GET";
        }
    }

    public static MposError errorFromResponse(Response response) {

        Log.w("OkHttpWrapper", "Request failed: " + response + " ");
        String error = response.code() + ": " + response.message();


        if (response.code() == 504 || response.code() == 408) {
            return new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Service timeout, error=" + error);
        } else if (response.message() != null && response.message().contains("authentication challenges")) {
            return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Authentication failed. Have you provided the correct merchant id and merchant secret?, error=" + error);
        } else if (response.code() == 401) {
            return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Authentication failed. Have you provided the correct merchant id and merchant secret?, error=" + error);
        } else if (response.code() == 503) {
            return new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Service unavailable, error= "+ error);
        }

        String responseBody = null;
        try {
            responseBody = response.body().string();
            ObjectMapper mapper = new BackendObjectMapper();
            BackendErrorDTO errorDTO = mapper.readValue(responseBody, BackendErrorDTO.class);
            MposError mposError = new DTOConversionHelper().createMposError(errorDTO);
            return mposError;
        } catch (Exception e) {
            Log.w("OkHttpWrapper","result of error mapping: "+e.getLocalizedMessage());
        }

        return new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Invalid response from server="+ responseBody);

    }

    public static MposError errorFromException(Exception e) {

        Log.w("OkHttpWrapper", "Request failed: " + e + " " + Arrays.toString(e.getStackTrace()));

        if (e instanceof SSLHandshakeException || e instanceof CertificateException) {
            return new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED, "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend. error=" + e);
        }

        if (e instanceof SocketTimeoutException) {
            return new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Server timeout, error=" + e);
        }

        DefaultMposError error = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Server unavailable, error=" + e);
        error.add(e);
        return error;
    }

    private <T> void enqueueString(Request request, final BackendCallback<String> callback) {
        if (request == null) {
            return;
        }
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(final Request request, final IOException e) {
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() {
                        callback.onError(null, errorFromException(e));
                        return null;
                    }
                }).continueWith(new TaskContinuation(callback));
            }

            @Override
            public void onResponse(final Response response) {
                if (response.isSuccessful()) {
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() throws IOException {
                            callback.onResponse(null, response.body().string());
                            return null;
                        }
                    }).continueWith(new TaskContinuation<String>(callback));
                } else {
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() {
                            callback.onError(null, errorFromResponse(response));
                            return null;
                        }
                    }).continueWith(new TaskContinuation<String>(callback));
                }
            }
        });
    }

    private <T> void enqueueJson(Request request, final Class<T> responseClass, final BackendCallback<T> callback) {
        if (request == null) {
            return;
        }
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(final Request request, final IOException e) {
                Log.d("OkHttpWrapper","Failed:"+ e.getLocalizedMessage());
                e.printStackTrace();
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() {
                        callback.onError(null, errorFromException(e));
                        return null;
                    }
                }).continueWith(new TaskContinuation(callback));
            }

            @Override
            public void onResponse(final Response response) {
                if (response.isSuccessful()) {
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() throws IOException {
                            String jsonBodyStr = response.body().string();
                            Log.d("OkHttpWrapper", "Response body: " +  (jsonBodyStr.length() > 1000 ? (jsonBodyStr.substring(0,1000) + "...") : jsonBodyStr));
                            callback.onResponse(null, mapper.readValue(jsonBodyStr, responseClass));
                            return null;
                        }
                    }).continueWith(new TaskContinuation<T>(callback));
                } else {
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() {
                            callback.onError(null, errorFromResponse(response));
                            return null;
                        }
                    }).continueWith(new TaskContinuation<T>(callback));
                }
            }
        });
    }

    private <T> void notifyPinningFailure(BackendCallback<T> callback) {
        DefaultMposError err = new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED, "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend.");
        err.add(sslException);
        callback.onError(null, err);
    }


    private Request buildRequest(HttpMethod method, String url, BackendCallback<String> callback, Map<String, String> headers, Map<String, String> payload) {

        if (sslPinningFailed) {
            notifyPinningFailure(callback);
            return null;
        } else if (method==HttpMethod.GET || (payload == null && method==HttpMethod.DELETE)) {
            return  new Request.Builder().url(url).headers(Headers.of(headers)).method(methodName(method), null).build();
        }else{
            return  new Request.Builder().url(url).headers(Headers.of(headers)).method(methodName(method), buildFormBody(payload)).build();
        }

    }


    private<T> Request buildJsonRequest(HttpMethod method, String url, Class<T> responseClass, BackendCallback<T> callback, Map<String, String> headers, Object requestBodyObject) {

        if (sslPinningFailed) {
            Log.w("OkHttpWrapper","An SSLException has occurred");
            notifyPinningFailure(callback);
            return null;
        }

        String body = null;
        ObjectMapper mapper = new BackendObjectMapper();
        try {
            body = mapper.writeValueAsString(requestBodyObject);
        } catch (JsonProcessingException e) {
            Log.e("OkHttpWrapper","json mapping error",e);
            callback.onError(null, errorFromException(e));
        }

        if(body == null){
            callback.onError(null, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE,"Error mapping json"));
            return null;
        }

        Log.d("OkHttpWrapper", "Request Body: " +body);
        if (method == HttpMethod.GET) {
            return  new Request.Builder().url(url).headers(Headers.of(headers)).method(methodName(method), null).build();
        } else {
            return  new Request.Builder().url(url).headers(Headers.of(headers)).method(methodName(method), RequestBody.create(JSON_MEDIA_TYPE, body)).build();
        }

    }

    private class TaskContinuation<T> implements Continuation<Object, Object> {
        private BackendCallback<T> callback;

        public TaskContinuation(BackendCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public Object then(Task<Object> task) {
            if (task.isCancelled() || task.isFaulted()) {
                DefaultMposError error = new DefaultMposError(ErrorType.SERVER_ERROR, "HTTP request failed with error:" + task.getError());
                error.add(task.getError());

                callback.onError(null, error);
            }
            return null;
        }
    }

    private class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            Log.i("OkHttpWrapper",String.format("Sending request %s on %s", request.url(), chain.connection()));
            // keep the merchant credentials out of the log
            Headers loggedHeaders = request.headers();
            if (loggedHeaders.get("Authorization") != null) {
                loggedHeaders = loggedHeaders.newBuilder().set("Authorization", "<redacted>").build();
            }
            Log.d("OkHttpWrapper",String.format("Headers:%s", loggedHeaders));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            Log.i("OkHttpWrapper",String.format("Received response for %s in %.1fms", response.request().url(), (t2 - t1) / 1e6d));
            Log.d("OkHttpWrapper",String.format("Response headers: %s", response.headers()));

            return response;
        }
    }
}
