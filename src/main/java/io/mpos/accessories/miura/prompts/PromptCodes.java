package io.mpos.accessories.miura.prompts;

import io.mpos.accessories.components.interaction.InteractionPrompt;

import java.text.Normalizer;

/**
 * Prompt index lists for number entries and text preparation for the reader's display.
 */
public final class PromptCodes {

    private PromptCodes() {
    }

    /**
     * Explicit prompt indexes win; otherwise the prompt is shown on the third line, under the
     * amount line when an amount is displayed. Returns null when neither is given.
     */
    public static int[] getCodes(InteractionPrompt prompt, int[] promptIndexes, boolean displayAmount) {
        // The caller's own array is returned, not a copy, and the other arguments are then
        // ignored.
        if (promptIndexes != null) {
            return promptIndexes;
        }
        if (prompt == null) {
            return null;
        }
        EntryOption firstLine = displayAmount ? EntryOption.AMOUNT : EntryOption.EMPTY;
        // With an amount and ENTER_TIP this gives {0x01, 0x00, 0x3C}. It throws for prompts
        // PromptMapper cannot map.
        return new int[]{firstLine.getId(), EntryOption.EMPTY.getId(), PromptMapper.map(prompt).getId()};
    }

    /**
     * Brings each line into composed (NFC) form in place, so that a letter with an accent is one
     * character and the line width and UTF-8 bytes match what the reader shows.
     */
    public static void prepareUtf8Lines(String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            // Null lines stay null.
            if (lines[i] != null) {
                lines[i] = Normalizer.normalize(lines[i], Normalizer.Form.NFC);
            }
        }
    }
}
