package io.mpos.net.tls;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;

/**
 * Turns prompts into the information lines of the process details: the prompt is localized into
 * the centered lines an accessory display shows, and those lines are then freed of the centering
 * padding for the integrator.
 */
public final class DisplayTextHelper {

    private DisplayTextHelper() {
    }

    public static String[] localize(LocalizationPrompt prompt) {
        // Builds parameters from the bare prompt, leaving every other builder setting at its
        // default.
        return localize(new LocalizationPromptParameters.Builder(prompt).build());
    }

    public static String[] localize(LocalizationPromptParameters parameters) {
        // The lines keep their centering padding; formatForDisplay strips it.
        return LocalizationServer.getInstance().getCenteredLocalizationArray(parameters);
    }

    /**
     * Trims every line; null lines stay null and a null array gives null.
     */
    public static String[] formatForDisplay(String[] lines) {
        if (lines == null) {
            return null;
        }
        // A new array; the caller's array is not changed.
        String[] formatted = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            formatted[i] = lines[i] != null ? lines[i].trim() : null;
        }
        return formatted;
    }
}
