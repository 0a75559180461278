package io.mpos.accessories.components.card.parameters;

/**
 * Parameter object for reading a card.
 */
public class ReadCardParameters {

    /**
     * Fixed once built; there is no setter.
     */
    private boolean mShowIdleScreen;

    /**
     * Only the Builder creates instances.
     */
    private ReadCardParameters(Builder builder) {
        mShowIdleScreen = builder.showIdleScreen;
    }

    /**
     * @return whether the idle screen is shown once the card was read
     */
    public boolean isShowIdleScreen() {
        return mShowIdleScreen;
    }

    /**
     * Builder for {@link ReadCardParameters}
     */
    public static class Builder {

        private boolean showIdleScreen = true;

        /**
         * Sets whether the idle screen is shown once the card was read. <i>Default: true</i>
         */
        public Builder showIdleScreen(boolean showIdleScreen) {
            this.showIdleScreen = showIdleScreen;
            return this;
        }

        /**
         * Each build copies the current value, so changing the builder afterwards leaves built
         * objects as they are.
         */
        public ReadCardParameters build() {
            return new ReadCardParameters(this);
        }
    }
}
