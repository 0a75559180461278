/*
 * Loads the receipt labels and value translations for a locale from a bundled JSON asset, retrying
 * once with a default locale when the first attempt fails.
 */
package io.mpos.receipts;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.payworks.services.response.BackendObjectMapper;
import io.mpos.shared.receipt.ReceiptLocalization;

import java.io.IOException;
import java.util.Locale;

public class ReceiptLocalizationLoader {

    private final AssetsHandler assetsHandler;

    public ReceiptLocalizationLoader(AssetsHandler assetsHandler) {
        this.assetsHandler = assetsHandler;
    }

    /**
     * Uses the locale's toString in the file name; for example, Locale en_US gives
     * i18n/receipts/receipt-en_US.json.
     */
    private String buildLocalizationPath(Locale locale) {
        return "i18n/receipts/receipt-" + locale + ".json";
    }

    /**
     * An MposRuntimeException from the locale check, the asset lookup or the parsing triggers one
     * retry with LocalizationServer.FALLBACK_DEFAULT. An IOException from either attempt becomes
     * an SDK_RESOURCES_NOT_FOUND error naming the locale originally asked for. An
     * MposRuntimeException thrown during the retry propagates unchanged.
     */
    public ReceiptLocalization loadLocalization(Locale locale) {
        try {
            try {
                final Locale checkedLocale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);
                final String resolvedAssetPath = buildLocalizationPath(checkedLocale);
                return new BackendObjectMapper().readValue(assetsHandler.resolveAndCheckAsset(resolvedAssetPath), ReceiptLocalization.class);
            } catch (MposRuntimeException e) {
                final Locale checkedFallbackLocale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(LocalizationServer.FALLBACK_DEFAULT);
                final String resolvedFallbackAssetPath = buildLocalizationPath(checkedFallbackLocale);
                return new BackendObjectMapper().readValue(assetsHandler.resolveAndCheckAsset(resolvedFallbackAssetPath), ReceiptLocalization.class);
            }
        } catch (IOException e) {
            throw new MposRuntimeException(ErrorType.SDK_RESOURCES_NOT_FOUND, "Receipt localizations for language " + locale + " could not be resolved");
        }
    }
}
