/*
 * Builds the receipt query string that is appended to backend transaction URLs. Locale, region and
 * time zone are serialized to JSON with the injected Jackson mapper, URL-encoded as UTF-8, and
 * attached to both a merchantReceipt and a customerReceipt field. Both public entry points go
 * through encodeReceiptOptions. The localized variant first normalizes a Locale and uses its API
 * string for both locale and region. A serialization failure leaves both fields without
 * parameters, while an encoding failure returns an empty string; both are logged and neither
 * throws.
 */
package io.mpos.backend.receipts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.payworks.services.response.dto.util.ReceiptParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class ReceiptOptionsBuilder {
    private ObjectMapper mapper;

    public ReceiptOptionsBuilder(ObjectMapper jacksonMapper) {
        mapper = jacksonMapper;
    }

    private String encodeReceiptOptions(String locale, String region, String timeZone) {
        try {
            String encodedReceiptParams = URLEncoder.encode(serializeReceiptParams(locale, region, timeZone), "UTF-8");
            // The same encoded JSON follows each field name directly, with no '=' between name and
            // value, giving fields[]=merchantReceipt%7B...%7D&fields[]=customerReceipt%7B...%7D.
            return "fields[]=merchantReceipt" + encodedReceiptParams + "&fields[]=customerReceipt" + encodedReceiptParams;
        } catch (UnsupportedEncodingException e) {
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
            return "";
        }
    }

    private String serializeReceiptParams(String locale, String region, String timeZone) {
        try {
            ReceiptParams receiptParams = new ReceiptParams(locale, region, timeZone);
            return mapper.writeValueAsString(receiptParams);
        } catch (JsonProcessingException e) {
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
            return "";
        }
    }


    public String buildReceiptOptions(String locale, String region, String timeZone) {
        return encodeReceiptOptions(locale, region, timeZone);
    }

    public String buildLocalizedReceiptOptions(Locale locale) {
        String localeString = LocalizationServer.getInApiFormat(LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale));
        // The normalized locale string is used as both locale and region. The time zone is the JVM
        // default zone ID, read at call time.
        return encodeReceiptOptions(localeString, localeString, TimeZone.getDefault().getID());
    }
}
