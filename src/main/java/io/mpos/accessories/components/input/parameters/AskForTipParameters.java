package io.mpos.accessories.components.input.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

/**
 * Parameters for asking for a tip on the accessory, either as the tip amount or as the new total amount.
 */
public class AskForTipParameters {

    /**
     * There are no setters; other values come only through the copy constructor.
     */
    private BigDecimal transactionAmount;
    private Currency currency;
    private boolean askForTotalAmount;
    private boolean showAddTipConfirmationScreen;
    private boolean showTotalAmountConfirmationScreen;
    /**
     * Only the total-amount builder sets this, so tip-amount parameters always hold false.
     */
    private boolean zeroAmountDefaultsToTransactionAmount;
    private BigDecimal suggestedAmount;
    private Integer integerDigits;
    private Integer fractionDigits;

    AskForTipParameters(AskForTipAmountBuilder builder) {
        // This mode has no zero-amount option, so that field keeps its default false.
        askForTotalAmount = false;
        transactionAmount = builder.transactionAmount;
        currency = builder.currency;
        suggestedAmount = builder.suggestedAmount;
        showAddTipConfirmationScreen = builder.showAddTipConfirmationScreen;
        showTotalAmountConfirmationScreen = builder.showTotalAmountConfirmationScreen;
        integerDigits = builder.integerDigits;
        fractionDigits = builder.fractionDigits;
    }

    AskForTipParameters(AskForTotalAmountBuilder builder) {
        askForTotalAmount = true;
        transactionAmount = builder.transactionAmount;
        currency = builder.currency;
        suggestedAmount = builder.suggestedAmount;
        showAddTipConfirmationScreen = builder.showAddTipConfirmationScreen;
        showTotalAmountConfirmationScreen = builder.showTotalAmountConfirmationScreen;
        zeroAmountDefaultsToTransactionAmount = builder.zeroAmountDefaultsToTransactionAmount;
        integerDigits = builder.integerDigits;
        fractionDigits = builder.fractionDigits;
    }

    /**
     * Copies the given parameters with another suggested amount, e.g. to ask again.
     */
    public AskForTipParameters(AskForTipParameters parameters, BigDecimal suggestedAmount) {
        // Every setting, the mode included, is kept; only suggestedAmount changes and may be null.
        transactionAmount = parameters.transactionAmount;
        currency = parameters.currency;
        askForTotalAmount = parameters.askForTotalAmount;
        showAddTipConfirmationScreen = parameters.showAddTipConfirmationScreen;
        showTotalAmountConfirmationScreen = parameters.showTotalAmountConfirmationScreen;
        zeroAmountDefaultsToTransactionAmount = parameters.zeroAmountDefaultsToTransactionAmount;
        integerDigits = parameters.integerDigits;
        fractionDigits = parameters.fractionDigits;
        this.suggestedAmount = suggestedAmount;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public boolean isAskForTotalAmount() {
        return askForTotalAmount;
    }

    public boolean isShowAddTipConfirmationScreen() {
        return showAddTipConfirmationScreen;
    }

    public boolean isShowTotalAmountConfirmationScreen() {
        return showTotalAmountConfirmationScreen;
    }

    public boolean isZeroAmountDefaultsToTransactionAmount() {
        return zeroAmountDefaultsToTransactionAmount;
    }

    public BigDecimal getSuggestedAmount() {
        return suggestedAmount;
    }

    /**
     * @return the number of digits before the period, or null if no number format was set
     */
    public Integer getIntegerDigits() {
        return integerDigits;
    }

    /**
     * @return the number of digits after the period, or null if no number format was set
     */
    public Integer getFractionDigits() {
        return fractionDigits;
    }

    /**
     * Entry point: the chosen method fixes whether the tip or the total is asked for.
     */
    public static class Builder {

        /**
         * Asks for the tip amount that is added to the transaction amount.
         */
        public AskForTipAmountBuilder askForTipAmount(BigDecimal transactionAmount, Currency currency) {
            // Each call gives a new builder with the defaults of AskForTipAmountBuilder.
            return new AskForTipAmountBuilder(transactionAmount, currency);
        }

        /**
         * Asks for the new total amount, transaction amount and tip together.
         */
        public AskForTotalAmountBuilder askForTotalAmount(BigDecimal transactionAmount, Currency currency) {
            // Each call gives a new builder with the defaults of AskForTotalAmountBuilder.
            return new AskForTotalAmountBuilder(transactionAmount, currency);
        }
    }
}
