/*
 * Builds a POST that executes a transaction inside its existing transaction session. The
 * constructor does all the preparation: it fixes the path from the session identifier plus
 * localized receipt query options, and it converts the transaction to a payload DTO once. execute
 * then only posts that stored payload to the URL the base class assembles, and expects a
 * transaction-services response DTO.
 */
package io.mpos.backend.request;

import io.mpos.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

import java.util.Locale;

public class ExecuteInternalRouteRequest extends BackendRequest {

    private ReceiptOptionsBuilder query;
    private BackendExecuteTransactionPayloadDTO payload;

    public ExecuteInternalRouteRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, Locale locale, ProviderMode providerMode, ProviderOptions providerOptions, BackendCallback callback, Transaction transaction) {
        super(deviceInformation, providerUrls, callback, providerMode, providerOptions);
        query = new ReceiptOptionsBuilder(getMapper());
        path = "transactionSessions/" + transaction.getSessionIdentifier() + "/payment?" + query.buildLocalizedReceiptOptions(locale);
        // The cast means the transaction must be a DefaultTransaction. Any other Transaction
        // implementation throws ClassCastException during construction, before any network call is
        // made.
        payload = new DTOConversionHelper().createExecuteTransactionDTO((DefaultTransaction) transaction);
    }

    @Override
    public void execute() {
        post(getUrl(), payload, BackendTransactionServicesResponseDTO.class);

    }
}
