/*
 * Four constants naming the input prompts an interaction can show.
 */
package io.mpos.accessories.components.interaction;

public enum InteractionPrompt {
    ENTER_TIP, ENTER_TOTAL_AMOUNT, ENTER_STREET, ENTER_ZIPCODE;
}
