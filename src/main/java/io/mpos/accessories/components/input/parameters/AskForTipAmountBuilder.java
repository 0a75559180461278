/*
 * Collects the options for a tip-amount prompt and passes itself to AskForTipParameters, whose
 * constructor copies every field and sets askForTotalAmount to false. The constructor is
 * package-private; AskForTipParameters.Builder.askForTipAmount creates instances. Each setter
 * returns this, so calls can be chained before build.
 */
package io.mpos.accessories.components.input.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

/**
 * Builds {@link AskForTipParameters} that ask for the tip amount.
 */
public class AskForTipAmountBuilder {

    final BigDecimal transactionAmount;
    final Currency currency;
    boolean showAddTipConfirmationScreen = true;
    boolean showTotalAmountConfirmationScreen = false;
    /**
     * Stays null unless suggestedAmount is called.
     */
    BigDecimal suggestedAmount;
    /**
     * Both stay null until numberFormat sets them together; the built parameters then report null
     * as no number format.
     */
    Integer integerDigits;
    Integer fractionDigits;

    AskForTipAmountBuilder(BigDecimal transactionAmount, Currency currency) {
        this.transactionAmount = transactionAmount;
        this.currency = currency;
    }

    public AskForTipParameters build() {
        return new AskForTipParameters(this);
    }

    /**
     * @param integerDigits     the number of digits before the period
     * @param fractionDigits    the number of digits after the period
     */
    public AskForTipAmountBuilder numberFormat(int integerDigits, int fractionDigits) {
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;
        return this;
    }

    /**
     * <i>Default: true</i>
     */
    public AskForTipAmountBuilder showAddTipConfirmationScreen(boolean showAddTipConfirmationScreen) {
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    /**
     * <i>Default: false</i>
     */
    public AskForTipAmountBuilder showTotalAmountConfirmationScreen(boolean showTotalAmountConfirmationScreen) {
        this.showTotalAmountConfirmationScreen = showTotalAmountConfirmationScreen;
        return this;
    }

    public AskForTipAmountBuilder suggestedAmount(BigDecimal suggestedAmount) {
        this.suggestedAmount = suggestedAmount;
        return this;
    }
}
