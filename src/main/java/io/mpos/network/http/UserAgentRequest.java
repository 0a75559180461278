/*
 * Requests against the mode's secondary URL that send only a User-Agent header and append the path
 * directly to the base URL.
 */
package io.mpos.network.http;

import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

public abstract class UserAgentRequest extends BackendRequest2 {
    protected String path;

    public UserAgentRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderMode mode, final BackendCallback callback) {
        super(deviceInformation, providerUrls, mode, callback);
        // The base comes from the secondary URL for the mode, not the primary URL used by JSON requests.
        setBaseUrl(providerUrls.getSecondaryUrl(mode));

    }


    @Override
    protected Map<String, String> buildHeaders() {
        // Unlike JSON requests, no Accept or id headers are added.
        Map<String, String> urlParams = new HashMap<>();

        urlParams.put("User-Agent", buildUserAgent());
        return urlParams;
    }
    public void setPath(String path) {
        this.path = path;
    }


    @Override
    public String getUrl() {
        // No API version segment is inserted, so the path must carry any separator the base URL
        // lacks.
        return getBaseUrl() + path;
    }
}
