/*
 * Maps each detailed barcode scan state to the localized prompt whose text becomes the scan
 * details' information lines.
 */
package io.mpos.barcodescan;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.transactionprovider.BarcodeScanStateDetails;

class BarcodeScanPromptMapper {

    public static LocalizationPrompt toPrompt(BarcodeScanStateDetails details) {
        switch (details) {
            case FAILED:
                return LocalizationPrompt.FAILED;
            case ABORTED:
                return LocalizationPrompt.ABORTED;
            case COMPLETED:
                return LocalizationPrompt.COMPLETED;
            case WAITING_FOR_SCAN:
                return LocalizationPrompt.BARCODE_SCANNER_ACTIVE;
            // The three states before the scanner is ready share the connecting prompt, so the
            // user sees one message from start until the scanner reports ready.
            case INITIALIZED:
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_WAITING_FOR_READER:
                return LocalizationPrompt.PROVIDER_ACCESSORY_CONNECTING;
            default:
                // Any state not listed maps to NONE; a null argument fails in the switch itself
                // with a NullPointerException.
                return LocalizationPrompt.NONE;
        }
    }

}
