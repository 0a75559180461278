/*
 * Represents PIN entry state as a status and a digit count, with value equality on both. A static
 * helper turns any PinInformation into localized display lines.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PinInformation;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;

import java.util.Locale;

public class DefaultPinInformation implements PinInformation {

    PinInformationStatus mPinInformationStatus;
    int mDigits;

    public DefaultPinInformation(PinInformationStatus status, int digits) {
        mPinInformationStatus = status;
        mDigits = digits;
    }

    /**
     * The digit count and "*" are passed to Helper.fillStringWithCharacter to build the prompt
     * argument; a count of 0 or less leaves it empty. The status picks the prompt, and STARTED and
     * UPDATED share PIN_STATUS. For example, UPDATED with 4 digits passes that asterisk string to
     * PIN_STATUS. LocalizationServer then renders the prompt centered for the given locale and
     * line width.
     */
    public static String[] constructPINEntryText(PinInformation pinInformation, int lineWidth, Locale locale) {
        String asterisks = "";
        if (pinInformation.getDigits() > 0) {
            asterisks = Helper.fillStringWithCharacter(pinInformation.getDigits(), "*");
        }

        LocalizationPrompt localizationPrompt = null;
        // A null status throws NullPointerException from this switch.
        switch (pinInformation.getStates()) {
            case STARTED:
            case UPDATED:
                localizationPrompt = LocalizationPrompt.PIN_STATUS;
                break;
            case INCORRECT:
                localizationPrompt = LocalizationPrompt.PIN_INCORRECT;
                break;
            case LAST_TRY:
                localizationPrompt = LocalizationPrompt.PIN_LAST_TRY;
                break;
            case COMPLETED:
                localizationPrompt = LocalizationPrompt.PIN_OK;
                break;
        }

        return LocalizationServer.getInstance().getCenteredLocalizationArray(
                new LocalizationPromptParameters.Builder(localizationPrompt).
                        locale(locale).
                        lineWidth(lineWidth).
                        arguments(asterisks).
                        build()
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a DefaultPinInformation.
        if (o == null || getClass() != o.getClass()) return false;

        DefaultPinInformation that = (DefaultPinInformation) o;

        if (mDigits != that.mDigits) return false;
        return mPinInformationStatus == that.mPinInformationStatus;

    }

    @Override
    public int getDigits() {
        return mDigits;
    }

    @Override
    public PinInformationStatus getStates() {
        return mPinInformationStatus;
    }

    /**
     * Uses the same two fields as equals, with 0 for a null status, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        int result = mPinInformationStatus != null ? mPinInformationStatus.hashCode() : 0;
        result = 31 * result + mDigits;
        return result;
    }

    @Override
    public String toString() {
        return "DefaultPinInformation{" +
                "mPinInformationStatus=" + mPinInformationStatus +
                ", mDigits=" + mDigits +
                '}';
    }
}
