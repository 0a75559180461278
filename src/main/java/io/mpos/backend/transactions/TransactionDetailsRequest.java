/*
 * Backend GET request for one transaction's details, asking the backend to include merchant and
 * customer receipts rendered for the given locale. The path is built once in the constructor, and
 * execute only issues the GET against getUrl() and maps the response.
 */
package io.mpos.backend.transactions;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;

import java.util.Locale;

public final class TransactionDetailsRequest extends BackendRequest {
    private ReceiptOptionsBuilder queryBuilder;

    public TransactionDetailsRequest(final DeviceInformation deviceInformation, ProviderUrls providerUrls, Locale locale, ProviderMode providerMode,
                                     ProviderOptions providerOptions, final String transactionIdentifier, BackendCallback backendCallback) {
        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);
        // Receipt options are serialized with the same mapper the request itself uses, obtained
        // from the superclass.
        queryBuilder = new ReceiptOptionsBuilder(getMapper());

        // The identifier is inserted as given. The receipt options form the whole query, for
        // example transactions/ID?fields[]=merchantReceipt...&fields[]=customerReceipt....
        String transactionDetailPath = "transactions/" + transactionIdentifier + "?" + queryBuilder.buildLocalizedReceiptOptions(locale);

        setPath(transactionDetailPath);
    }

    @Override
    public void execute() {
        get(getUrl(), BackendTransactionInBodyServicesResponseDTO.class);
    }
}
