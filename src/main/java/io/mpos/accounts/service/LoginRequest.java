/*
 * Sends the authentication call for a profile and turns the backend's JSON reply into an
 * account-services response object. The constructor fills a form-parameter map and sets the path,
 * and execute() posts that map to getUrl(). The base request delivers the raw body to this
 * object's own onResponse or onError. Those methods parse or forward it and then call the callback
 * the caller gave the constructor, which is the only way the caller sees the outcome.
 */
package io.mpos.accounts.service;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest2;
import io.mpos.network.http.JsonApiRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.BackendObjectMapper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccountServicesResponseDTO;

import java.util.HashMap;

/**
 * A HTTP request used to authenticate with the profile credentials
 */
public class LoginRequest extends JsonApiRequest implements BackendCallback<String> {
    /**
     * Form parameters posted by execute(). The constructor fills it with five keys, and no shown
     * code changes it afterwards.
     */
    private HashMap<String, String> parameters;

    /**
     * Used only as the log tag when the raw response body is logged.
     */
    private final String serviceName = "LoginService";

    /**
     * Receives the final outcome. Both onError and every branch of onResponse end by calling it.
     */
    private BackendCallback<BackendAccountServicesResponseDTO> responseCallback;

    public LoginRequest(DeviceInformation deviceInformation, ProviderUrls urls,
                        String applicationIdentifier, String profileIdentifier,
                        String profileSecret, ProviderMode providerMode,
                        BackendCallback callback) {
        super(deviceInformation, urls, null, providerMode);
        this.parameters = new HashMap<String, String>();

        // The request registers itself as the base-class callback so the raw String body is parsed
        // here before responseCallback sees it. This is why the base constructor is given null.
        this.callback = this;
        this.responseCallback = callback;

        this.path = "accounts/authenticate";

        String deviceIdentifier = deviceInformation.getDeviceIdentifier();

        // A missing device identifier is replaced by a fixed placeholder, so the deviceIdentifier
        // key is always sent with a value.
        if (deviceIdentifier == null) {
            deviceIdentifier = "not available";
        }
        this.parameters.put("applicationIdentifier", applicationIdentifier);
        this.parameters.put("profileIdentifier", profileIdentifier);
        this.parameters.put("profileSecret", profileSecret);
        this.parameters.put("deviceIdentifier", deviceIdentifier);
        // The token type is the same for every login request and does not come from the caller.
        this.parameters.put("tokenType", "APP");
    }

    /**
     * Transport errors reach the caller unchanged, together with the original request object.
     */
    @Override
    public void onError(BackendRequest2 request, MposError error) {
        this.responseCallback.onError(request, error);
    }

    @Override
    public void onResponse(BackendRequest2 request, String backendResponse) {
        // Each path below ends in exactly one call to responseCallback, either onError or onResponse, and
        // then returns.
        if (backendResponse == null) {
            DefaultMposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE,
                    "No response received!"
            );
            this.responseCallback.onError(this, error);
            return;
        }
        BackendAccountServicesResponseDTO accountServicesResponse = null;
        try {
            BackendObjectMapper mapper = new BackendObjectMapper();
            Log.t(serviceName, "Response JSON: " + backendResponse);
            accountServicesResponse = mapper.readValue(backendResponse, BackendAccountServicesResponseDTO.class);
        }
        catch (Exception e){
            // A body that the mapper cannot read as the DTO ends up here. The error message
            // carries both the raw body and the exception text, and the exception itself is
            // attached to the error.
            DefaultMposError error = new DefaultMposError(
                    ErrorType.SERVER_INVALID_RESPONSE,
                    "Weird response:"+backendResponse + " Exception thrown "+e.getLocalizedMessage()
            );
            error.add(e);
            this.responseCallback.onError(this, error);
            return;
        }

        // A parse that finishes without an exception but yields no object is still reported as an
        // invalid server response, rather than handed on as null.
        if (accountServicesResponse == null) {
            this.responseCallback.onError(this, new DefaultMposError(
                    ErrorType.SERVER_INVALID_RESPONSE,
                    "Could not parse server response:"+backendResponse
            ));
            return;
        }
        this.responseCallback.onResponse(this,accountServicesResponse);
    }

    @Override
    public String getUrl() {
        // The base URL and the relative path are joined with no separator, so the base URL must
        // already end with one for the path to start a new segment.
        return getBaseUrl()+path;
    }

    @Override
    public void execute() {
        // The reply comes back to onResponse or onError above, because this object was registered
        // as the base-class callback.
        this.post(this.getUrl(), this.parameters);
    }
}
