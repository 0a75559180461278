/*
 * Builds URLs and headers for versioned JSON endpoints on the mode's primary URL. The URL is base
 * URL, then API version with a trailing slash, then path. Accept and User-Agent are always sent.
 * Accessory and transaction ids are sent only when set.
 */
package io.mpos.network.http;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

public abstract class JsonApiRequest extends BackendRequest2 {

    /**
     * One mapper is shared by all instances and handed out by getMapper.
     */
    private static ObjectMapper MAPPER = new ObjectMapper();
    protected String path;

    protected String accessorySerialNumber;
    protected String transactionId;

    public JsonApiRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, final BackendCallback callback, ProviderMode mode) {
        super(deviceInformation, providerUrls, mode, callback);
        setBaseUrl(providerUrls.getPrimaryUrl(mode));
    }

    @Override
    protected Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("User-Agent", buildUserAgent());

        // Null and empty values are both skipped, so the header is never sent blank.
        if(accessorySerialNumber != null && !accessorySerialNumber.isEmpty()){
            headers.put("X-Accessory-Id", accessorySerialNumber);
        }

        if(transactionId != null && !transactionId.isEmpty()){
            headers.put("X-Transaction-Id", transactionId);
        }
        return headers;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The accessory requests name their path the endpoint. */
    public void setEndpoint(String endpoint) {
        setPath(endpoint);
    }

    @Override
    public String getUrl() {
        String version = getApiVersion();
        // A version of "v2" becomes "v2/", so with path "transactions" the URL is base +
        // "v2/transactions". No slash is added between base and version.
        if (!version.endsWith("/")) {
            version+="/";
        }
        return getBaseUrl() + version + path;
    }

    protected String getApiVersion() {
        return "v2";
    }

    protected ObjectMapper getMapper(){
        return MAPPER;
    }
}
