package io.mpos.transactionprovider.processparameters.steps.tipping;

import java.math.BigDecimal;

/**
 * A mandatory total amount is asked on the UI.
 */
public class AskForTotalAmountStepParametersBuilder {
    /**
     * Same defaults as the tip-amount builder, so both modes start with identical confirmation
     * settings.
     */
    boolean showAddTipConfirmationScreen = true;
    boolean showTotalAmountConfirmationScreen = false;
    /**
     * Defaults to false; only this builder carries it, and the tip-amount path always leaves it
     * false.
     */
    boolean zeroAmountDefaultsToTransactionAmount;
    BigDecimal suggestedAmount;
    Integer integerDigits;
    Integer fractionDigits;

    public TippingProcessStepParameters build() {
        return new TippingProcessStepParameters(this);
    }

    /**
     * Sets the number format on the input screen.
     * @param integerDigits     the number of digits at the beginning
     * @param fractionDigits    the number of digits after the period
     */
    public AskForTotalAmountStepParametersBuilder numberFormat(int integerDigits, int fractionDigits) {
        // Both digit counts are set together and stored unchecked; null for either means no format
        // was configured.
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;
        return this;
    }

    /**
     * When set to true, shows the confirmation screen about the added tip amount.
     * <br/><br/><i>Default: true</i>
     *
     * @param showConfirmationScreen    should add tip confirmation screen be shown or not
     */
    public AskForTotalAmountStepParametersBuilder showAddTipConfirmationScreen(boolean showConfirmationScreen) {
        this.showAddTipConfirmationScreen = showConfirmationScreen;
        return this;
    }

    /**
     * Same as {@link #showAddTipConfirmationScreen(boolean)}.
     * @see #showAddTipConfirmationScreen(boolean)
     */
    @Deprecated
    public AskForTotalAmountStepParametersBuilder showConfirmationScreen(boolean showConfirmationScreen) {
        // Alias writing the same field as showAddTipConfirmationScreen; the last call of either
        // wins.
        this.showAddTipConfirmationScreen = showConfirmationScreen;
        return this;
    }

    /**
     * When set to true, shows the confirmation screen about the total amount.
     * <br/><br/><i>Default: false</i>
     *
     * @param showTotalAmountConfirmationScreen     should the total amount confirmation screen be shown or not
     */
    public AskForTotalAmountStepParametersBuilder showTotalAmountConfirmationScreen(boolean showTotalAmountConfirmationScreen) {
        this.showTotalAmountConfirmationScreen = showTotalAmountConfirmationScreen;
        return this;
    }

    /**
     * The amount that's suggested before entering a new amount.
     *
     * @param amount    the amount
     */
    public AskForTotalAmountStepParametersBuilder suggestedAmount(BigDecimal amount) {
        // Null clears a previously set suggestion.
        this.suggestedAmount = amount;
        return this;
    }

    /**
     * When set to true, a zero amount defaults to the payment/refund amount.
     *
     * @param zeroAmountDefaultsToTransactionAmount     should 0 be used as payment/refund amount
     */
    public AskForTotalAmountStepParametersBuilder zeroAmountDefaultsToTransactionAmount(boolean zeroAmountDefaultsToTransactionAmount) {
        // Only copied into the built parameters by the total-amount constructor.
        this.zeroAmountDefaultsToTransactionAmount = zeroAmountDefaultsToTransactionAmount;
        return this;
    }
}
