package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

/**
 * Parameter object for asking for a number.
 */
public class AskForNumberInteractionParameters {

    private InteractionPrompt mInteractionPrompt;
    private Integer mIntegerDigits;
    private Integer mFractionDigits;
    private BigDecimal mDefaultNumber;
    private boolean mAutoConfirm;
    private BigDecimal mAmount;
    private Currency mCurrency;
    private boolean mShowIdleScreen;
    private int[] mPromptIndexes;

    private AskForNumberInteractionParameters() {
    }

    /**
     * Values are copied one by one; a builder can be reused, but prompt index arrays stay shared.
     */
    private AskForNumberInteractionParameters(Builder builder) {
        mInteractionPrompt = builder.interactionPrompt;
        mIntegerDigits = builder.integerDigits;
        mFractionDigits = builder.fractionDigits;
        mDefaultNumber = builder.defaultNumber;
        mAutoConfirm = builder.autoConfirm;
        mAmount = builder.amount;
        mCurrency = builder.currency;
        mShowIdleScreen = builder.showIdleScreen;
        mPromptIndexes = builder.promptIndexes;
    }

    /**
     * Returns the amount to be displayed on top of the screen, or null if none is supposed to be shown.
     *
     * @return the amount to be displayed on top of the screen, or null if none is supposed to be shown.
     */
    public BigDecimal getAmount() {
        return mAmount;
    }

    /**
     * Returns the currency of the amount to be displayed on top of the screen, {@link Currency#UNKNOWN} if none was set.
     *
     * @return the currency of the amount to be displayed on top of the screen.
     */
    public Currency getCurrency() {
        return mCurrency;
    }

    /**
     * The default number when opening the interface.
     *
     * @return The default number
     */
    public BigDecimal getDefaultNumber() {
        return mDefaultNumber;
    }

    /**
     * Returns the amount of fraction digits used for entry and display (the number of digits after the comma).
     * E.g. "42.987" would have {@link AskForNumberInteractionParameters#mFractionDigits} of 3.
     *
     * @return the amount of fraction digits used for entry and display.
     */
    public Integer getFractionDigits() {
        return mFractionDigits;
    }

    /**
     * Returns the the amount of integer digits used for entry and display (the number of digits before the comma).
     * E.g. "42.987" would have {@link AskForNumberInteractionParameters#mIntegerDigits} of 2.
     *
     * @return the amount of integer digits used for entry and display.
     */
    public Integer getIntegerDigits() {
        return mIntegerDigits;
    }

    /**
     * The {@link InteractionPrompt} which will be used for requesting the number from the customer.
     * @return The prompt
     */
    public InteractionPrompt getInteractionPrompt() {
        return mInteractionPrompt;
    }

    /**
     * The PromptIndexes which will be used for requesting the number from the customer.
     * @return The PromptIndexes
     */
    public int[] getPromptIndexes() {
        return mPromptIndexes;
    }

    /**
     * By default, the interface will only confirm on the user pressing OK (enter),
     * or cancelling it by pressing cancel (X). If enabled, Auto-Confirm will skip the OK event.
     *
     * @return should the form skip to confirm on reach of amount digits
     */
    public boolean isAutoConfirm() {
        return mAutoConfirm;
    }

    /**
     * @return true, if an amount and its respective currency was set, otherwise false
     */
    public boolean isDisplayAmount() {
        // Currency defaults to UNKNOWN in the builder, so in practice this is true once an amount
        // is set, unless a null currency was passed.
        return mAmount != null && mCurrency != null;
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
     * Exactly one of interactionPrompt and promptIndexes is set, depending on the constructor
     * used; the other stays null.
     */
    public static class Builder {
        InteractionPrompt interactionPrompt;
        /**
         * Boxed so that null means no number format was given; numberFormat always sets both
         * together.
         */
        Integer integerDigits;
        Integer fractionDigits;
        BigDecimal defaultNumber;
        boolean autoConfirm;
        BigDecimal amount;
        /**
         * Non-null default, so getCurrency returns UNKNOWN rather than null when no amount was
         * shown.
         */
        Currency currency = Currency.UNKNOWN;
        boolean showIdleScreen;
        int[] promptIndexes;

        /**
         * Constructor
         *
         * @param interactionPrompt the InteractionPrompt (number) that can be passed here
         */
        public Builder(InteractionPrompt interactionPrompt) {
            this.interactionPrompt = interactionPrompt;
            // Both constructors must set this, since the field declaration has no initializer and
            // would default to false.
            this.showIdleScreen = true;
        }

        /**
         * Constructor
         *
         * @param promptIndexes the prompt indexes that can be passed here
         */
        public Builder(int[] promptIndexes) {
            this.promptIndexes = promptIndexes;
            // Kept equal to the other constructor so the choice of prompt form does not change the
            // idle screen default.
            this.showIdleScreen = true;
        }

        /**
         * By default, the interface will only confirm on the user pressing OK (enter),
         * or cancelling it by pressing cancel (X). If enabled, Auto-Confirm will skip the OK event.
         *
         * @param autoConfirm defaults to "false"
         * @return {@link io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters.Builder}
         */
        public Builder autoConfirm(boolean autoConfirm) {
            this.autoConfirm = autoConfirm;
            return this;
        }

        /**
         * Creates instance of {@link AskForNumberInteractionParameters} with current configuration.
         *
         * @return instance of {@link AskForNumberInteractionParameters}
         */
        public AskForNumberInteractionParameters build() {
            return new AskForNumberInteractionParameters(this);
        }

        /**
         * The default value being pre-loaded in the display
         *
         * @param defaultNumber the default number
         * @return {@link io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters.Builder}
         */
        public Builder defaultNumber(BigDecimal defaultNumber) {
            this.defaultNumber = defaultNumber;
            return this;
        }

        /**
         * displays an amount and its currency on top of the screen (if you don't want to, just don't call this method).
         *
         * @param amount   the amount in the defined currency
         * @param currency the currency, e.g. {@link io.mpos.transactions.Currency#EUR}
         * @return {@link io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters.Builder}
         */
        public Builder displayAmountOnTop(BigDecimal amount, Currency currency) {
            this.amount = amount;
            // Passing a null amount or currency turns the amount display off, as isDisplayAmount
            // checks both.
            this.currency = currency;
            return this;
        }

        /**
         * The amount of integer and fraction digits to be entered and displayed.
         *
         * @param integerDigits  the number of digits before the comma
         * @param fractionDigits the number of digits after the comma
         * @return {@link io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters.Builder}
         */
        public Builder numberFormat(int integerDigits, int fractionDigits) {
            // For "42.987" this would be numberFormat(2, 3).
            this.integerDigits = integerDigits;
            this.fractionDigits = fractionDigits;
            return this;
        }

        /**
         * Option to hide the idle screen if necessary, the default value is "true".
         *
         * @param showIdleScreen should the idle screen be displayed
         * @return {@link io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters.Builder}
         */
        public Builder showIdleScreen(boolean showIdleScreen) {
            this.showIdleScreen = showIdleScreen;
            return this;
        }
    }

}
