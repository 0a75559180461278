/*
 * Holds the settings of one tipping step of a transaction process, filled in by one of two
 * package-private constructors that each copy the fields of one of the two builders in this
 * package. The nested Builder hands out a fresh builder of either kind, and that builder's build
 * method calls back into the matching constructor here. Which constructor ran is kept in
 * askForTotalAmount, while getType reports TIPPING in both cases.
 */
package io.mpos.transactionprovider.processparameters.steps.tipping;

import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;
import io.mpos.transactionprovider.processparameters.steps.ProcessStepParametersType;

import java.math.BigDecimal;

public class TippingProcessStepParameters implements ProcessStepParameters {
    /**
     * True only when built from AskForTotalAmountStepParametersBuilder and false from the
     * tip-amount builder; it is the only field that tells the two flows apart.
     */
    private boolean askForTotalAmount;
    private boolean showAddTipConfirmationScreen;
    private boolean showTotalAmountConfirmationScreen;
    /**
     * Stays false when built from the tip-amount builder, because that constructor never assigns
     * it.
     */
    private boolean zeroAmountDefaultsToTransactionAmount;
    private BigDecimal suggestedAmount;
    /**
     * Boxed so that null means no number format was set; numberFormat on either builder sets both
     * digit counts together.
     */
    private Integer integerDigits;
    private Integer fractionDigits;

    private TippingProcessStepParameters() {

    }

    TippingProcessStepParameters(AskForTipAmountStepParametersBuilder builder) {
        askForTotalAmount = false;
        suggestedAmount = builder.suggestedAmount;
        showAddTipConfirmationScreen = builder.showAddTipConfirmationScreen;
        showTotalAmountConfirmationScreen = builder.showTotalAmountConfirmationScreen;
        integerDigits = builder.integerDigits;
        fractionDigits = builder.fractionDigits;
    }

    TippingProcessStepParameters(AskForTotalAmountStepParametersBuilder builder) {
        askForTotalAmount = true;
        suggestedAmount = builder.suggestedAmount;
        showAddTipConfirmationScreen = builder.showAddTipConfirmationScreen;
        showTotalAmountConfirmationScreen = builder.showTotalAmountConfirmationScreen;
        zeroAmountDefaultsToTransactionAmount = builder.zeroAmountDefaultsToTransactionAmount;
        integerDigits = builder.integerDigits;
        fractionDigits = builder.fractionDigits;
    }

    @Override
    public ProcessStepParametersType getType() {
        return ProcessStepParametersType.TIPPING;
    }

    public boolean isAskForTotalAmount() {
        return askForTotalAmount;
    }

    public boolean isShowAddTipConfirmationScreen() {
        return showAddTipConfirmationScreen;
    }

    /**
     * Deprecated alias that reads the same flag as isShowAddTipConfirmationScreen.
     */
    @Deprecated
    public boolean isShowConfirmationScreen() {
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

    public Integer getIntegerDigits() {
        return integerDigits;
    }

    public Integer getFractionDigits() {
        return fractionDigits;
    }

    /**
     * Each call returns a new, independent builder that starts with the add-tip confirmation
     * screen on and the total-amount confirmation screen off.
     */
    public static class Builder {
        /**
         * Builds the configuration for asking for a tip amount.
         */
        public AskForTipAmountStepParametersBuilder askForTipAmount() {
            return new AskForTipAmountStepParametersBuilder();
        }

        /**
         * Builds the configuration for asking for a total amount.
         */
        public AskForTotalAmountStepParametersBuilder askForTotalAmount() {
            return new AskForTotalAmountStepParametersBuilder();
        }
    }
}
