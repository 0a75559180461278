package io.mpos.transactionprovider.processparameters;

import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;
import io.mpos.transactionprovider.processparameters.steps.tipping.TippingProcessStepParameters;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * Some {@link TransactionProcess transaction processes} support additional parameters to perform additional steps before starting a transaction.
 * E.g. entering a tip on the device.
 */
public class TransactionProcessParameters implements Serializable {

    /**
     * A Set, so adding two equal step objects keeps only one; equality is whatever each step class
     * defines, which is identity for the tipping parameters.
     */
    private Set<ProcessStepParameters> mSteps;

    /**
     * No-argument constructor leaves mSteps null; only the builder path guarantees a non-null set.
     */
    private TransactionProcessParameters() {

    }

    private TransactionProcessParameters(Builder builder) {
        // The builder's own set is shared, not copied, so steps added to the same builder after
        // build() also appear in the built object.
        mSteps = builder.steps;
    }

    /**
     * Returns the live set, so callers can modify the parameters' steps through it.
     */
    public Set<ProcessStepParameters> getSteps() {
        return mSteps;
    }

    public static class Builder {

        private Set<ProcessStepParameters> steps = new HashSet<>();

        /**
         * Adds a special tipping step to the {@link TransactionProcessParameters}.
         */
        @Deprecated
        public Builder addAskForTipStep() {
            // Uses the tip-amount variant with its defaults: add-tip confirmation shown, total
            // confirmation hidden, no number format.
            TippingProcessStepParameters stepParameters = new TippingProcessStepParameters.Builder().askForTipAmount().build();
            steps.add(stepParameters);
            return this;
        }

        /**
         * Variant of {@link #addAskForTipStep()}.
         * @param suggestedAmount amount to suggest on the screen
         */
        @Deprecated
        public Builder addAskForTipStep(BigDecimal suggestedAmount) {
            // A null suggestedAmount is passed through unchanged, giving the same result as the
            // no-argument variant.
            TippingProcessStepParameters stepParameters = new TippingProcessStepParameters.Builder().askForTipAmount().suggestedAmount(suggestedAmount).build();
            steps.add(stepParameters);
            return this;
        }

        /**
         * Adds a step to the {@link TransactionProcessParameters}.
         * @see #addAskForTipStep()
         */
        public Builder addStep(ProcessStepParameters parameters) {
            // A null argument is accepted by the HashSet and stored as a step.
            steps.add(parameters);
            return this;
        }

        /**
         * Builds the final parameters object.
         *
         */
        public TransactionProcessParameters build() {
            return new TransactionProcessParameters(this);
        }
    }
}
