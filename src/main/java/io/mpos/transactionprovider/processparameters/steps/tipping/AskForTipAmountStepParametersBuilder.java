package io.mpos.transactionprovider.processparameters.steps.tipping;

import java.math.BigDecimal;

/**
 * A mandatory tip amount is asked on the UI.
 */
public class AskForTipAmountStepParametersBuilder {
    /**
     * Defaults mirror the documented ones: add-tip confirmation on, total confirmation off.
     */
    boolean showAddTipConfirmationScreen = true;
    boolean showTotalAmountConfirmationScreen = false;
    BigDecimal suggestedAmount;
    /**
     * Boxed so null means no number format was set; numberFormat always sets both together.
     */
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
    public AskForTipAmountStepParametersBuilder numberFormat(int integerDigits, int fractionDigits) {
        // Values are stored unchecked, so negative or zero digit counts pass through to the built
        // parameters.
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
    public AskForTipAmountStepParametersBuilder showAddTipConfirmationScreen(boolean showConfirmationScreen) {
        this.showAddTipConfirmationScreen = showConfirmationScreen;
        return this;
    }

    /**
     * Same as {@link #showAddTipConfirmationScreen(boolean)}.
     * @see #showAddTipConfirmationScreen(boolean)
     */
    @Deprecated
    public AskForTipAmountStepParametersBuilder showConfirmationScreen(boolean showConfirmationScreen) {
        // Writes the same field as showAddTipConfirmationScreen, so whichever of the two is called
        // last wins.
        this.showAddTipConfirmationScreen = showConfirmationScreen;
        return this;
    }

    /**
     * When set to true, shows the confirmation screen about the total amount after adding a tip.
     * <br/><br/><i>Default: false</i>
     *
     * @param showTotalAmountConfirmationScreen     should the total amount confirmation screen be shown or not
     */
    public AskForTipAmountStepParametersBuilder showTotalAmountConfirmationScreen(boolean showTotalAmountConfirmationScreen) {
        this.showTotalAmountConfirmationScreen = showTotalAmountConfirmationScreen;
        return this;
    }

    /**
     * The amount that's suggested before entering a new amount for the tip.
     *
     * @param amount    the amount
     */
    public AskForTipAmountStepParametersBuilder suggestedAmount(BigDecimal amount) {
        // Null clears a previously set suggestion.
        this.suggestedAmount = amount;
        return this;
    }
}
