/*
 * Prepares a DCC lookup for a pending transaction session. The constructor derives a
 * session-scoped path and a lookup payload from the transaction, and execute posts that payload,
 * expecting a transaction services response DTO.
 */
package io.mpos.backend.request;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDccRequestDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

public class DccLookupRequest extends BackendRequest {

    private BackendDccRequestDTO lookupPayload;

    public DccLookupRequest(DeviceInformation deviceInformation,
                            ProviderUrls providerUrls,
                            ProviderMode providerMode,
                            ProviderOptions providerOptions,
                            BackendCallback callback,
                            Transaction pendingTransaction) {

        super(deviceInformation, providerUrls, callback, providerMode, providerOptions);

        // For example, session identifier "abc" gives transactionSessions/abc/dcc; a null
        // identifier is formatted by String.format as "null".
        this.path = String.format("transactionSessions/%s/dcc", pendingTransaction.getSessionIdentifier());
        // The cast means only DefaultTransaction instances work here; any other Transaction
        // implementation throws ClassCastException in the constructor, before anything is sent.
        this.lookupPayload = new DTOConversionHelper().createDccLookupDTO((DefaultTransaction) pendingTransaction);
    }

    @Override
    public void execute() {
        post(this.getUrl(), lookupPayload, BackendTransactionServicesResponseDTO.class);
    }
}
