package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.InteractionPrompt;

/**
 * Class representing parameter objects for interaction component.
 */
public class InteractionParameters {

    /**
     * Only a holder for the Builder, so it is never instantiated.
     */
    private InteractionParameters() {
    }

    /**
     * Builder for {@link InteractionParameters}
     */
    public static class Builder {

        /**
         * Creates builder for parameter object for asking for a confirmation.
         *
         * @param prompt the prompt that will be displayed, one entry per line.
         * @return {@link AskForConfirmationInteractionParameters.Builder}
         */
        public AskForConfirmationInteractionParameters.Builder askForConfirmation(String[] prompt) {
            return new AskForConfirmationInteractionParameters.Builder(prompt);
        }

        /**
         * Creates builder for parameter object for asking for a number.
         *
         * @param prompt the InteractionPrompt (number) that can be passed here
         * @return {@link AskForNumberInteractionParameters.Builder}
         */
        public AskForNumberInteractionParameters.Builder askForNumber(InteractionPrompt prompt) {
            return new AskForNumberInteractionParameters.Builder(prompt);
        }

        /**
         * Creates builder for parameter object for asking for a number.
         *
         * @param promptIndex the prompt indexes that can be passed here
         * @return {@link AskForNumberInteractionParameters.Builder}
         */
        public AskForNumberInteractionParameters.Builder askForNumber(int[] promptIndex) {
            return new AskForNumberInteractionParameters.Builder(promptIndex);
        }
    }
}
