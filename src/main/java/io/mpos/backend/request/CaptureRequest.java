/*
 * Builds a capture call for an earlier transaction. The constructor fixes the request path, with
 * receipt-formatting query options, and turns the transaction parameters into a capture payload.
 * execute later posts that payload and expects a transaction-in-body response DTO.
 */
package io.mpos.backend.request;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCaptureTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;
import java.util.TimeZone;

public class CaptureRequest extends BackendRequest {
    /**
     * Java runs this field initializer after super(...) returns, so getMapper is called on an
     * already built base. The builder is therefore ready when the constructor body uses it to
     * build the path.
     */
    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getMapper());
    private BackendCaptureTransactionPayloadDTO payload;

    public CaptureRequest(final DeviceInformation deviceInformation,
                          final ProviderUrls providerUrls,
                          final Locale pluginLevelLocale,
                          final ProviderMode providerMode,
                          final ProviderOptions providerOptions,
                          final TransactionParameters transactionParameters,
                          final BackendCallback backendCallback) {

        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);

        // The plugin locale is normalized, falling back to its language, and then put into API
        // format. The same string is passed as both locale arguments of the receipt options.
        String apiLocale = LocalizationServer.getInApiFormat(LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(pluginLevelLocale));
        // The device's default time zone ID is read once here, so the query keeps the zone in
        // force at construction even if the default changes before execute.
        String tzDefault = TimeZone.getDefault().getID();

        // The path targets the referenced transaction, so the parameters must carry that
        // identifier; a null one would be concatenated as the text "null".
        path = "transactions/" + transactionParameters.getReferencedTransactionIdentifier() + "/capture?" +
                queryBuilder.buildReceiptOptions(apiLocale, apiLocale, tzDefault);
        payload = new DTOConversionHelper().createCaptureTransactionPayloadDTOFromTransactionParameters(transactionParameters);
    }

    @Override
    public void execute() {
        post(getUrl(), payload, BackendTransactionInBodyServicesResponseDTO.class);
    }
}
