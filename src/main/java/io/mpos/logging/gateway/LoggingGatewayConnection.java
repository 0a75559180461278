/*
 * Base for connections to the logging gateway. It picks a gateway base URL from the provider mode,
 * builds the full URL from base, API version and a subclass path, and builds the request headers.
 * connect, send and disconnect delegate to the supplied LogConnection.
 */
package io.mpos.logging.gateway;

import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

public abstract class LoggingGatewayConnection {

    private String path;
    private String baseUrl;
    private ProviderMode mode;
    private LogConnection connection;
    private String token;
    private final DeviceInformation deviceInfo;

    public LoggingGatewayConnection(DeviceInformation deviceInfo, ProviderMode mode, String token, LogConnection connection) {
        this.deviceInfo = deviceInfo;
        this.mode = mode;
        this.token = token;
        // TEST and TEST_FIXED share one host, LIVE and LIVE_FIXED share another, and JUNGLE has
        // its own. Any other mode leaves baseUrl unset.
        switch (this.mode) {
            case TEST:
            case TEST_FIXED:
                baseUrl = "wss://logginggateway.test.pwtx.info/";
                break;

            case LIVE:
            case LIVE_FIXED:
                baseUrl = "wss://logginggateway.api.pwtx.info/";
                break;
            case JUNGLE:
                baseUrl = "wss://logginggateway.qa.payworks.io/";
                break;
            default:
                break;
        }
        this.connection = connection;
    }

    /**
     * Returns the path field, which is never assigned here. Subclasses override this to supply
     * their endpoint.
     */
    public String getPath() {
        return this.path;
    }

    public void send(String payload){
        connection.send(payload);
    }

    /**
     * Builds a new mutable map on each call, so overriding subclasses can add their own entries.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", getUserAgent());
        headers.put("X-Device-Id", deviceInfo.getDeviceIdentifier());
        // The token is sent as a bearer credential.
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    public void connect(){
        connection.connect(buildUrl(), getHeaders());
    }

    public void disconnect(){
        connection.close();
    }

    public String buildUrl() {
        String apiVersion = getApiVersion();
        // Makes sure exactly one separator sits between version and path. For example, "v1"
        // becomes "v1/", and with path "log" the result is the base URL followed by "v1/log".
        if (!apiVersion.endsWith("/")){
            apiVersion = apiVersion + "/";
        }
        return getBaseUrl() + apiVersion + getPath();
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getApiVersion() {
        return "v1";
    }

    /**
     * The user agent packs the SDK version, device id, provider mode, OS and device version into
     * one string for the gateway.
     */
    protected String getUserAgent() {
        return "payworks.mpos.android/" + deviceInfo.getSdkInformation().getVersion()
                + " (client: " + deviceInfo.getDeviceIdentifier()
                + ", mode: " + mode
                + ", os: " + deviceInfo.getOperatingSystem().toString()
                + ", version: " + deviceInfo.getVersion() + ")";
    }
}
