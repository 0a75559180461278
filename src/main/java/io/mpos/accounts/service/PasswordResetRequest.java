/*
 * Builds the backend call that asks for a password reset for a profile, posting the application,
 * profile and device identifiers. Unlike the login request, it passes the caller's callback
 * straight to the base class, so the caller gets the backend's reply with no parsing done here.
 */
package io.mpos.accounts.service;

import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.JsonApiRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;

/**
 * A HTTP request used to request a password reset
 */
public class PasswordResetRequest extends JsonApiRequest {
    private HashMap<String, String> parameters;

    public PasswordResetRequest(DeviceInformation deviceInformation, ProviderUrls urls,
                                String applicationIdentifier, String profileIdentifier,
                                ProviderMode providerMode, BackendCallback callback) {
        super(deviceInformation, urls, callback, providerMode);
        this.parameters = new HashMap<String, String>();

        this.path = "accounts/password-reset";

        String deviceIdentifier = deviceInformation.getDeviceIdentifier();

        // A null device identifier is replaced by a fixed placeholder, so the deviceIdentifier key
        // is always sent.
        if (deviceIdentifier == null) {
            deviceIdentifier = "not available";
        }
        this.parameters.put("applicationIdentifier", applicationIdentifier);
        this.parameters.put("profileIdentifier", profileIdentifier);
        this.parameters.put("deviceIdentifier", deviceIdentifier);
    }

    @Override
    public String getUrl() {
        return getBaseUrl()+path;
    }

    @Override
    public void execute() {
        this.post(this.getUrl(), this.parameters);
    }
}
