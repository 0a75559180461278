/*
 * Translates the SDK's interaction prompts into the reader's entry line indexes, which PromptCodes
 * puts on the third line of a number entry. Only four prompts have a reader line.
 */
package io.mpos.accessories.miura.prompts;

import io.mpos.accessories.components.interaction.InteractionPrompt;

/**
 * Maps the SDK's interaction prompts onto the reader's entry lines.
 */
public final class PromptMapper {

    private PromptMapper() {
    }

    public static EntryOption map(InteractionPrompt prompt) {
        switch (prompt) {
            case ENTER_TIP:
                return EntryOption.ENTER_TIP;
            case ENTER_TOTAL_AMOUNT:
                return EntryOption.ENTER_TOTAL_AMOUNT;
            case ENTER_STREET:
                return EntryOption.ENTER_STREET;
            case ENTER_ZIPCODE:
                return EntryOption.ENTER_ZIPCODE;
            default:
                // Any other prompt ends here with its name in the message. A null prompt fails
                // earlier, in the switch itself, with a NullPointerException.
                throw new IllegalArgumentException("No reader prompt for " + prompt);
        }
    }
}
