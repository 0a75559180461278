package io.mpos.accessories.components.input.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

/**
 * Builds {@link AskForTipParameters} that ask for the new total amount.
 */
public class AskForTotalAmountBuilder {

    /**
     * Package-private so AskForTipParameters can copy them when built.
     */
    final BigDecimal transactionAmount;
    final Currency currency;
    /**
     * The same confirmation defaults as AskForTipAmountBuilder.
     */
    boolean showAddTipConfirmationScreen = true;
    boolean showTotalAmountConfirmationScreen = false;
    /**
     * False unless zeroAmountDefaultsToTransactionAmount is called.
     */
    boolean zeroAmountDefaultsToTransactionAmount;
    BigDecimal suggestedAmount;
    /**
     * Both stay null until numberFormat is called, which sets them together.
     */
    Integer integerDigits;
    Integer fractionDigits;

    /**
     * Package-private: obtained through AskForTipParameters.Builder.askForTotalAmount.
     */
    AskForTotalAmountBuilder(BigDecimal transactionAmount, Currency currency) {
        this.transactionAmount = transactionAmount;
        this.currency = currency;
    }

    /**
     * Gives parameters with askForTotalAmount true, carrying the zero-amount flag.
     */
    public AskForTipParameters build() {
        return new AskForTipParameters(this);
    }

    /**
     * @param integerDigits     the number of digits before the period
     * @param fractionDigits    the number of digits after the period
     */
    public AskForTotalAmountBuilder numberFormat(int integerDigits, int fractionDigits) {
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;
        return this;
    }

    /**
     * <i>Default: true</i>
     */
    public AskForTotalAmountBuilder showAddTipConfirmationScreen(boolean showAddTipConfirmationScreen) {
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    /**
     * <i>Default: false</i>
     */
    public AskForTotalAmountBuilder showTotalAmountConfirmationScreen(boolean showTotalAmountConfirmationScreen) {
        this.showTotalAmountConfirmationScreen = showTotalAmountConfirmationScreen;
        return this;
    }

    public AskForTotalAmountBuilder suggestedAmount(BigDecimal suggestedAmount) {
        this.suggestedAmount = suggestedAmount;
        return this;
    }

    /**
     * @param zeroAmountDefaultsToTransactionAmount whether an entered 0 stands for the transaction amount
     */
    public AskForTotalAmountBuilder zeroAmountDefaultsToTransactionAmount(boolean zeroAmountDefaultsToTransactionAmount) {
        this.zeroAmountDefaultsToTransactionAmount = zeroAmountDefaultsToTransactionAmount;
        return this;
    }
}
