/*
 * Turns step parameters into a runnable step. Only the tipping type is handled; every other input
 * ends in an IllegalArgumentException.
 */
package io.mpos.cardpresent.steps;

import io.mpos.processing.steps.tipping.ProcessStep;
import io.mpos.processing.steps.tipping.TippingProcessStep;
import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;
import io.mpos.transactionprovider.processparameters.steps.tipping.TippingProcessStepParameters;

public class ProcessStepFactory {
    public ProcessStep createStep(ProcessStepParameters parameters) {
        // Null parameters or a null type skip the switch and reach the final throw, as does any
        // type that has no case.
        if (parameters != null && parameters.getType() != null) {
            switch (parameters.getType()) {
                case TIPPING:
                    // A tipping type carried by a different parameter class is rejected instead of
                    // being cast.
                    if (parameters instanceof TippingProcessStepParameters) {
                        return new TippingProcessStep((TippingProcessStepParameters) parameters);
                    } else {
                        throw new IllegalArgumentException("ParametersStep type doesn't correspond to its class");
                    }
            }
        }
        throw new IllegalArgumentException("Don't know how to build " + parameters);
    }
}
