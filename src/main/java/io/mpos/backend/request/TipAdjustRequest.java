/*
 * Adjusts the tip of a referenced transaction by POSTing a tip-adjust payload built from the
 * transaction parameters. Unlike the other requests that call buildLocalizedReceiptOptions, it
 * derives the receipt query itself. It normalizes the locale through LocalizationServer, converts
 * it to API format and adds the device's default time zone. Path and payload are both fixed in the
 * constructor.
 */
package io.mpos.backend.request;

import io.mpos.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTipAdjustTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;
import java.util.TimeZone;

public class TipAdjustRequest extends BackendRequest {

    private ReceiptOptionsBuilder query;
    private BackendTipAdjustTransactionPayloadDTO payload;

    public TipAdjustRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, Locale locale, ProviderMode providerMode, ProviderOptions providerOptions, TransactionParameters transactionParameters, BackendCallback callback) {
        super(deviceInformation, providerUrls, callback, providerMode, providerOptions);
        query = new ReceiptOptionsBuilder(getMapper());

        Locale checkedLocale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);
        String apiLocale = LocalizationServer.getInApiFormat(checkedLocale);
        // The time zone is read once at construction, so a change to the device zone before
        // execute is not reflected.
        String timeZone = TimeZone.getDefault().getID();

        // The same API-formatted locale is passed for both locale arguments of
        // buildReceiptOptions.
        path = "transactions/" + transactionParameters.getReferencedTransactionIdentifier() + "/tipAdjust?" + query.buildReceiptOptions(apiLocale, apiLocale, timeZone);
        payload = new DTOConversionHelper().createTipAdjustTransactionPayloadDTOFromTransactionParameters(transactionParameters);
    }


    @Override
    public void execute() {
        post(getUrl(), payload, BackendTransactionInBodyServicesResponseDTO.class);
    }
}
