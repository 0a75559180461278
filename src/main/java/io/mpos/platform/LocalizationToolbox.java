package io.mpos.platform;

import java.util.Locale;

/**
 * The localization facade of the SDK.
 */
public interface LocalizationToolbox {

    /**
     * @return the locale texts are localized for
     */
    Locale getLocale();
}
