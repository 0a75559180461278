/*
 * Requests a refund of a referenced transaction by POSTing a flat string map. The constructor puts
 * into the map only those optional fields that are present in the transaction parameters, and
 * execute posts the map as it stands. The API version is supplied by the caller rather than fixed.
 */
package io.mpos.backend.request;

import io.mpos.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RefundRequest extends BackendRequest {

    private ReceiptOptionsBuilder query;
    /**
     * Request body whose keys can only be amount, currency, customIdentifier and subject; a key is
     * absent when its source value was null.
     */
    private Map<String, String> parameters;

    private String apiVersion;

    public RefundRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, Locale locale, ProviderMode providerMode, ProviderOptions providerOptions, String apiVersion, TransactionParameters transactionParameters, BackendCallback callback) {
        super(deviceInformation, providerUrls, callback, providerMode, providerOptions);
        this.parameters = new HashMap<>();
        this.query = new ReceiptOptionsBuilder(getMapper());
        this.apiVersion = apiVersion;

        this.path = "transactions/" + transactionParameters.getReferencedTransactionIdentifier() + "/refunds?" + query.buildLocalizedReceiptOptions(locale);
        // Amount and currency are added together or not at all. With only an amount set, neither
        // key is sent. For an amount of 10.50, toPlainString yields "10.50", and it never produces
        // scientific notation such as 1E+1. The currency is sent as its ISO code through
        // CurrencyWrapper.
        if (transactionParameters.getAmount() != null && transactionParameters.getCurrency() != null) {
            this.parameters.put("amount", transactionParameters.getAmount().toPlainString());
            this.parameters.put("currency", new CurrencyWrapper(transactionParameters.getCurrency()).getIsoCode());
        }

        if (transactionParameters.getCustomIdentifier() != null) {
            this.parameters.put("customIdentifier", transactionParameters.getCustomIdentifier());
        }

        if (transactionParameters.getSubject() != null) {
            this.parameters.put("subject", transactionParameters.getSubject());
        }
    }

    @Override
    public void execute() {
        post(getUrl(), parameters, BackendTransactionInBodyServicesResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        // Returns exactly the version string given to the constructor, so a null argument reaches
        // the base class as null.
        return apiVersion;
    }
}
