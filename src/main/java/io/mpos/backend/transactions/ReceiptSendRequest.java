/*
 * Backend request that asks for a transaction's receipt to be sent to a recipient. The constructor
 * fixes the relative path from the transaction identifier, the locale in API format and the JVM
 * default time zone. The locale string fills both the path segment and the region parameter. The
 * constructor also builds the JSON payload from the recipient. execute then POSTs that payload to
 * getUrl() and expects a data-status response.
 */
package io.mpos.backend.transactions;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendSendReceiptServicePayloadDTO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class ReceiptSendRequest extends BackendRequest {

    BackendSendReceiptServicePayloadDTO payload;
    String transactionIdentifier;
    String recipient;

    public ReceiptSendRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderMode providerMode, ProviderOptions
            providerOptions, String transactionIdentifier, String recipient, Locale locale, BackendCallback callback) {
        super(deviceInformation, providerUrls, callback, providerMode, providerOptions);
        String timeZone = TimeZone.getDefault().getID();
        this.transactionIdentifier = transactionIdentifier;
        this.recipient = recipient;
        // transactionIdentifier must be assigned before this call, because buildReceiptUrl reads
        // the field. If UTF-8 encoding fails, path becomes null.
        path = buildReceiptUrl(locale, timeZone);
        payload = new BackendSendReceiptServicePayloadDTO(recipient);
    }

    private String buildReceiptUrl(Locale locale, String timeZone) {
        try {
            String localeString = LocalizationServer.getInApiFormat(locale);
            // Zone IDs contain '/', so they are encoded before going into the query; for example,
            // America/New_York becomes America%2FNew_York.
            timeZone = URLEncoder.encode(timeZone, "UTF-8");
            return "transactions/" + transactionIdentifier + "/receipts/" + localeString + "?" + "timezone=" + timeZone + "&region=" + localeString;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public void execute() {
        post(getUrl(), payload, BackendDataStatusResponseDTO.class);
    }
}
