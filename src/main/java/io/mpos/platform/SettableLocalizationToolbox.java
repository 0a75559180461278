package io.mpos.platform;

import java.util.Locale;

/**
 * A {@link LocalizationToolbox} whose locale can be changed.
 */
public interface SettableLocalizationToolbox extends LocalizationToolbox {

    /**
     * Changes the locale that getLocale reports and texts are localized for.
     */
    void setLocale(Locale locale);
}
