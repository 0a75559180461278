/*
 * Backend GET request for one page of a merchant's transactions. Paging and an optional
 * custom-identifier filter are encoded through OkHttp's HttpUrl builder, and receipt options can
 * be appended. The result is stored as the path under the merchant identifier from the provider
 * options. execute just performs the GET and maps the list response.
 */
package io.mpos.backend.transactions;

import com.squareup.okhttp.HttpUrl;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;

import java.util.Locale;

public final class TransactionListRequest extends BackendRequest {
    private ReceiptOptionsBuilder queryBuilder;

    public TransactionListRequest(final DeviceInformation deviceInformation, ProviderUrls providerUrls, Locale locale, ProviderMode providerMode,
                                  ProviderOptions providerOptions, FilterParameters filterParameters, boolean includeReceiptOptions, int offset, int limit,
                                  BackendCallback backendCallback) {
        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);
        queryBuilder = new ReceiptOptionsBuilder(getMapper());

        // placeholder base URL, only used to encode the query string
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder().scheme("http").host("localhost");

        // offset and limit are always sent as given, with no range check; for example, offset 20
        // and limit 10 start the query as offset=20&limit=10.
        httpBuilder.addQueryParameter("offset",String.valueOf(offset));
        httpBuilder.addQueryParameter("limit",String.valueOf(limit));

        // The filter is sent only when set. A null filterParameters would throw here.
        if(filterParameters.getCustomIdentifier() != null) {
            httpBuilder.addQueryParameter("customIdentifier", filterParameters.getCustomIdentifier());
        }

        // Only the query part of the placeholder URL is kept; its scheme and host are discarded.
        String path = httpBuilder.build().query();

        if(includeReceiptOptions) {
            // Receipt options are a ready-built fragment, so they are appended as raw text after
            // the paging parameters rather than added through the builder.
            path += "&" + queryBuilder.buildLocalizedReceiptOptions(locale);
        }

        // Resulting path, for example
        // merchants/M1/transactions?offset=0&limit=20&fields[]=merchantReceipt....
        setPath("merchants/" + providerOptions.getMerchantIdentifier() + "/transactions?" + path);
    }

    @Override
    public void execute() {
        get(getUrl(), BackendTransactionListResponseDTO.class);
    }
}
