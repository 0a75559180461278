/*
 * Voids a transaction in its session by POSTing to the session's void path with localized receipt
 * options. It mirrors FinalizeRequest: it uses the same JSON API base, the same payload DTO type
 * and the same builder. It differs only in the void path segment and the true flag.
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

public final class VoidRequest extends JsonApiRequest {
    private ReceiptOptionsBuilder query;
    /**
     * Package-visible and not final, unlike the payload in FinalizeRequest, so code in this
     * package can replace it before execute.
     */
    BackendVoidFinalizeTransactionPayloadDTO payload;

    public VoidRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, Locale locale, ProviderMode providerMode, BackendCallback callback, Transaction transaction) {
        super(deviceInformation, providerUrls, callback, providerMode);
        query = new ReceiptOptionsBuilder(getMapper());
        path = "transactionSessions/" + transaction.getSessionIdentifier() + "/void?" + query.buildLocalizedReceiptOptions(locale);
        payload = new DTOConversionHelper().createVoidFinalizeTransactionPayloadDTOFromTransaction(transaction, true);
        // Records the transaction's own identifier in the inherited field, while the path uses the
        // session identifier.
        transactionId = transaction.getIdentifier();
    }

    @Override
    public void execute() {
        post(getUrl(), payload, BackendTransactionServicesResponseDTO.class);
    }
}
