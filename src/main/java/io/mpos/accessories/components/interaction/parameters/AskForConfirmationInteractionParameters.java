package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.ConfirmationKey;

import java.util.EnumSet;

/**
 * Parameter object for asking for a confirmation.
 */
public class AskForConfirmationInteractionParameters {

    private String[] mPrompt;
    private boolean mCenterText;
    private boolean mShowIdleScreen;
    private EnumSet<ConfirmationKey> mConfirmationKeys;

    private AskForConfirmationInteractionParameters() {
    }

    /**
     * Fields are taken as they are, so the prompt array and key set stay shared with the builder
     * and caller.
     */
    private AskForConfirmationInteractionParameters(Builder builder) {
        mPrompt = builder.prompt;
        mCenterText = builder.centerText;
        mShowIdleScreen = builder.showIdleScreen;
        mConfirmationKeys = builder.confirmationKeys;
    }


    /**
     * Returns the keys to confirm the query. By default, {@link io.mpos.accessories.components.interaction.ConfirmationKey#OK} and {@link io.mpos.accessories.components.interaction.ConfirmationKey#CANCEL}.
     *
     * @return the confirmation key.
     */
    public EnumSet<ConfirmationKey> getConfirmationKeys() {
        // Returns the set passed to the builder, or OK and CANCEL if none was passed; it may be
        // null if null was set.
        return mConfirmationKeys;
    }

    /**
     * Returns the prompt that will be displayed.
     *
     * @return the prompt that will be displayed.
     */
    public String[] getPrompt() {
        return mPrompt;
    }

    /**
     * By default, the text which is displayed on the screen is left aligned. If centerText is true, the text will be centered instead.
     *
     * @return boolean deciding on if the text should be centered.
     */
    public boolean isCenterText() {
        return mCenterText;
    }

    /**
     * Option to hide the idle screen if necessary, the default value is "true".
     *
     * @return the boolean deciding on if the idle screen should be displayed or not
     */
    public boolean isShowIdleScreen() {
        return mShowIdleScreen;
    }

    /**
     * Builder for {@link AskForConfirmationInteractionParameters}
     */
    public static class Builder {
        String[] prompt;
        boolean centerText;
        EnumSet<ConfirmationKey> confirmationKeys;
        boolean showIdleScreen;

        /**
         * Constructor
         *
         * @param prompt the prompt that will be displayed, one entry per line.
         */
        public Builder(String[] prompt) {
            this.prompt = prompt;
            // Unlike the other flags, the idle screen defaults to shown; centerText defaults to
            // false.
            this.showIdleScreen = true;
            // Default confirmation keys; confirmationKeys replaces this set rather than adding to
            // it.
            this.confirmationKeys = EnumSet.of(ConfirmationKey.OK, ConfirmationKey.CANCEL);
        }

        /**
         * Creates instance of {@link AskForConfirmationInteractionParameters} with current configuration.
         *
         * @return instance of {@link AskForConfirmationInteractionParameters}
         */
        public AskForConfirmationInteractionParameters build() {
            return new AskForConfirmationInteractionParameters(this);
        }

        /**
         * By default, the text which is displayed on the screen is left aligned. If centerText is true, the text will be centered instead.
         *
         * @param centerText boolean deciding on if the text should be centered.
         * @return {@link AskForConfirmationInteractionParameters.Builder}
         */
        public Builder centerText(boolean centerText) {
            this.centerText = centerText;
            return this;
        }

        /**
         * Sets the keys that can be used on current accessory to confirm the query.
         * By default, {@link io.mpos.accessories.components.interaction.ConfirmationKey#OK} and {@link io.mpos.accessories.components.interaction.ConfirmationKey#CANCEL}.
         *
         * @param confirmationKeys the confirmation keys
         * @return {@link AskForConfirmationInteractionParameters.Builder}
         */
        public Builder confirmationKeys(EnumSet<ConfirmationKey> confirmationKeys) {
            // The set is stored as given, so changing it afterwards alters built parameters too.
            this.confirmationKeys = confirmationKeys;
            return this;
        }

        /**
         * Option to hide the idle screen if necessary, the default value is "true".
         *
         * @param showIdleScreen should the idle screen be displayed
         * @return {@link AskForConfirmationInteractionParameters.Builder}
         */
        public Builder showIdleScreen(boolean showIdleScreen) {
            this.showIdleScreen = showIdleScreen;
            return this;
        }
    }
}
