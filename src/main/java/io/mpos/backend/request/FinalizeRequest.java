/*
 * Finalizes a transaction session by POSTing a void/finalize payload to that session's finalize
 * endpoint, with localized receipt options in the query. It extends the JSON API request base
 * rather than BackendRequest and takes no ProviderOptions. The constructor computes the path,
 * payload and transaction id up front, and execute only sends them.
 */
package io.mpos.backend.request;

import io.mpos.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.JsonApiRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.transactions.Transaction;

import java.util.Locale;

public final class FinalizeRequest extends JsonApiRequest {
    private ReceiptOptionsBuilder query;
    private final BackendVoidFinalizeTransactionPayloadDTO payload;


    public FinalizeRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, Locale locale, ProviderMode providerMode, BackendCallback callback, Transaction transaction) {
        super(deviceInformation, providerUrls, callback, providerMode);
        query = new ReceiptOptionsBuilder(getMapper());
        path = "transactionSessions/" + transaction.getSessionIdentifier() + "/finalize?" + query.buildLocalizedReceiptOptions(locale);
        // The false flag selects the finalize variant of the shared void/finalize DTO builder;
        // VoidRequest calls the same builder with true.
        payload = new DTOConversionHelper().createVoidFinalizeTransactionPayloadDTOFromTransaction(transaction, false);
        // Stores the transaction's own identifier in the inherited field, which is separate from
        // the session identifier used in the path.
        transactionId = transaction.getIdentifier();
    }

    @Override
    public void execute() {
        post(getUrl(), payload, BackendTransactionServicesResponseDTO.class);
    }
}
