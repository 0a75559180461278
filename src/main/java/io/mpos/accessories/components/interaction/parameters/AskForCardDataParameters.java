package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.CardDataPrompt;

import java.util.Arrays;

/**
 * Parameter object for asking for card data.
 */
public class AskForCardDataParameters {

    private CardDataPrompt[] cardDataPrompts;
    private boolean showIdleScreen;

    private AskForCardDataParameters(Builder builder) {
        // The array is shared with the builder and the caller, not copied, so later changes to it
        // show through this object.
        this.cardDataPrompts = builder.cardDataPrompts;
        this.showIdleScreen = builder.showIdleScreen;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AskForCardDataParameters)) return false;

        AskForCardDataParameters that = (AskForCardDataParameters) o;

        // Compares the flag before the arrays, since it is the cheaper check; prompts are compared
        // element by element.
        if (showIdleScreen != that.showIdleScreen) return false;
        return Arrays.equals(cardDataPrompts, that.cardDataPrompts);

    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals: same prompts in the same order and same flag give the
        // same hash.
        int result = Arrays.hashCode(cardDataPrompts);
        result = 31 * result + (showIdleScreen ? 1 : 0);
        return result;
    }

    /**
     * The prompts shown to the user, which card data attributes should be read
     * @return An array of card data prompts
     */
    public CardDataPrompt[] getCardDataPrompts() {
        return cardDataPrompts;
    }

    /**
     * Should the idle screen be displayed while card data is prompted.
     * @return true, if the idle screen should be displayed, otherwise false.
     */
    public boolean isShowIdleScreen() {
        return showIdleScreen;
    }

    @Override
    public String toString() {
        return "AskForCardDataParameters{" +
                "cardDataPrompts=" + Arrays.toString(cardDataPrompts) +
                ", showIdleScreen=" + showIdleScreen +
                '}';
    }

    /**
     * Builder for {@link AskForCardDataParameters}
     */
    public static class Builder {
        private CardDataPrompt[] cardDataPrompts;
        private boolean showIdleScreen;

        /**
         * Constructor
         *
         * @param cardDataPrompts The card data prompts that are used for requesting certain card data attributes
         */
        public Builder(CardDataPrompt[] cardDataPrompts) {
            // A null array is accepted; equals, hashCode and toString all handle null arrays.
            this.cardDataPrompts = cardDataPrompts;
        }

        /**
         * Creates instance of {@link AskForCardDataParameters} with current configuration.
         *
         * @return instance of {@link AskForCardDataParameters}
         */
        public AskForCardDataParameters build() {
            return new AskForCardDataParameters(this);
        }

        /**
         * Sets the flag for showing the idle screen.
         *
         * @return {@link AskForCardDataParameters.Builder}
         */
        public Builder showIdleScreen() {
            // The flag can only be switched on; a builder that never calls this leaves it false.
            this.showIdleScreen = true;
            return this;
        }
    }
}
