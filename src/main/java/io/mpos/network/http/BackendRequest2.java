/*
 * Base for backend HTTP calls. Subclasses supply headers and an execute method, then call get,
 * post or put. These hand the URL, headers and body to one executor shared by every request. Each
 * call starts an HTTP profiler measurement. The inner adapter ends that measurement when the
 * executor reports back, then forwards the outcome to this request's callback with this request as
 * the source.
 */
package io.mpos.network.http;

import io.mpos.errors.MposError;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.helper.Profiler;

import java.util.Map;

public abstract class BackendRequest2 {

    String baseUrl;
    Profiler profiler = Profiler.getInstance();
    protected BackendCallback callback;
    DeviceInformation deviceInformation;
    ProviderUrls providerUrls;

    /**
     * Created by the first request constructed and reused by all later ones, so a later request's
     * TLS support or provider URLs do not change the executor.
     */
    static RequestExecutor sharedExecutor;

    String modeName;
    /**
     * Static and overwritten by every constructor call, so the User-Agent of any request carries
     * the identifier of the most recently constructed request's device.
     */
    static String deviceIdentifier;

    public BackendRequest2(DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderMode mode, final BackendCallback callback) {
        this.callback = callback;
        this.deviceInformation = deviceInformation;
        this.providerUrls = providerUrls;
        if (sharedExecutor == null) {
            sharedExecutor = new OkHttpRequestExecutor(this.deviceInformation.supportsTls12(), this.providerUrls);
        }
        modeName = mode.name();
        deviceIdentifier = deviceInformation.getDeviceIdentifier();
    }

    protected abstract Map<String, String> buildHeaders();

    public abstract void execute();

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    protected <T> void get(String url, Class<T> responseClass) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "GET '" + url + "'");
        // Headers are rebuilt on every call, so field changes made before the call, such as a
        // transaction id, are picked up.
        sharedExecutor.execute(RequestExecutor.HttpMethod.GET, url, responseClass, new CallbackAdapter<T>(), buildHeaders(), null);
    }

    protected <T> void post(String url, Object body, Class<T> responseClass) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "POST '" + url + "'");
        sharedExecutor.execute(RequestExecutor.HttpMethod.POST, url, responseClass, new CallbackAdapter<T>(), buildHeaders(), body);
    }

    // sends the payload form-encoded
    protected void post(String url, Map<String, String> payload) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "POST '" + url + "'");
        // Unlike the other calls, this one takes no response class, so the callback receives the
        // raw body string.
        sharedExecutor.execute(RequestExecutor.HttpMethod.POST, url, new CallbackAdapter<String>(), buildHeaders(), payload);
    }

    protected <T> void put(String url, Object body, Class<T> responseClass) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "PUT '" + url + "'");
        sharedExecutor.execute(RequestExecutor.HttpMethod.PUT, url, responseClass, new CallbackAdapter<T>(), buildHeaders(), body);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns only the base URL here; subclasses override it to append their path, and the success
     * measurement label uses this value.
     */
    public String getUrl() {
        return baseUrl;
    }

    protected String buildUserAgent() {
        String sdkVersion = deviceInformation.getSdkInformation().getVersion();
        String devId = deviceIdentifier;
        String mode = modeName;
        String platform = deviceInformation.getOperatingSystem().toString();
        String platfVer = deviceInformation.getVersion();

        // With version 2.5, mode TEST and os ANDROID this yields "payworks.mpos.android/2.5
        // (client: <device id>, mode: TEST, os: ANDROID, version: <os version>)".
        String msg = "payworks.mpos.android/" + sdkVersion + " (client: " + devId + ", mode: " + mode + ", os: "
                + platform + ", version: " + platfVer + ")";
        return msg;

    }

    // ends the profiler measurement and forwards the result to this request's callback
    class CallbackAdapter<T> implements BackendCallback<T> {

        @Override
        public void onError(BackendRequest2 request, MposError error) {
            profiler.endMeasurementWithError(Profiler.Category.HTTP, error.toString());
            // Forwards the enclosing request instead of the request argument, so the callback
            // still gets the originating request when the executor passes none.
            callback.onError(BackendRequest2.this, error);
        }

        @Override
        public void onResponse(BackendRequest2 request, T response) {
            profiler.endMeasurement(Profiler.Category.HTTP, "'" + getUrl() + "' (success)");
            callback.onResponse(BackendRequest2.this, response);
        }
    }

}
