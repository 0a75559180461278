/*
 * Fetches a single transaction session by its identifier with a GET and parses the reply as a
 * transaction-services response. The provider mode comes from the passed options, and the path is
 * set through setPath rather than by assigning the field.
 */
package io.mpos.backend.request;

import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;

public final class LookupSessionRequest extends BackendRequest {

    public LookupSessionRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderOptions providerOptions, String sessionIdentifier, BackendCallback callback) {
        super(deviceInformation, providerUrls, callback, providerOptions.getProviderMode(), providerOptions);
        setPath("transactionSessions/" + sessionIdentifier);
    }

    @Override
    public void execute() {
        get(getUrl(), BackendTransactionServicesResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        // Pins the API version this request reports to v2.1 instead of inheriting it.
        return "v2.1";
    }
}
