/*
 * Adds merchant credentials to the JSON API requests. The identifier and secret key are read once
 * from the provider options at construction and sent with every request in the Authorization
 * header.
 */
package io.mpos.network.http;

import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;

import java.util.Map;

public abstract class BackendRequest extends JsonApiRequest {


    private String merchantSecretKey;
    private String merchantIdentifier;



    public BackendRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, final BackendCallback callback, ProviderMode mode, ProviderOptions options) {
        super(deviceInformation, providerUrls, callback, mode);
        this.merchantIdentifier = options.getMerchantIdentifier();
        this.merchantSecretKey = options.getMerchantSecretKey();
    }


    @Override
    protected Map<String, String> buildHeaders() {
        // Extending the parent's map keeps Accept, User-Agent and the optional accessory and
        // transaction headers alongside Authorization.
        Map<String, String> headers = super.buildHeaders();
        headers.put("Authorization", "payworks-merchantIdentifier merchantIdentifier=" + merchantIdentifier + ",merchantSecretKey=" + merchantSecretKey);

        return headers;
    }

    public String getMerchantIdentifier() {
        return merchantIdentifier;
    }
}
