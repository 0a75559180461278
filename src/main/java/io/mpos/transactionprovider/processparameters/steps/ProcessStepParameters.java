package io.mpos.transactionprovider.processparameters.steps;

import java.io.Serializable;

/**
 * Parameters of an additional step of a transaction process, identified by its {@link ProcessStepParametersType type}.
 */
public interface ProcessStepParameters extends Serializable {
    /**
     * Lets the process dispatch on step kind without checking concrete classes.
     */
    ProcessStepParametersType getType();
}
