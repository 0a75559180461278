package io.mpos.accessories.components.card.parameters;

/**
 * Class representing parameter objects for the card component.
 */
public class CardParameters {

    /**
     * Only a holder for the Builder, so it is never instantiated.
     */
    private CardParameters() {
    }

    /**
     * Builder for {@link CardParameters}
     */
    public static class Builder {

        /**
         * Creates builder for parameter object for reading a card.
         *
         * @return {@link ReadCardParameters.Builder}
         */
        public ReadCardParameters.Builder readCard() {
            // Each call gives a fresh builder, so settings do not carry over between reads.
            return new ReadCardParameters.Builder();
        }
    }
}
