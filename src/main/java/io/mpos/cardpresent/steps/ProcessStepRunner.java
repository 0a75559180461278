/*
 * Runs process steps one after another. The factory builds each step from its parameters and
 * starts it with the shared context, and the next step begins only when the previous one reports
 * success. The first failure goes to the listener and stops the run; when no steps are left, the
 * listener is told the run completed. Only the step last started is kept, so abort reaches just
 * that one.
 */
package io.mpos.cardpresent.steps;

import io.mpos.processing.steps.tipping.ProcessStep;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;

import java.util.Iterator;
import java.util.Set;

public class ProcessStepRunner {

    private ProcessStep currentStep;
    private ProcessStepFactory stepFactory;
    private ProcessStepListener listener;

    private ProcessStepContext context;

    public ProcessStepRunner(ProcessStepFactory stepFactory, ProcessStepListener listener, ProcessStepContext context) {
        this.stepFactory = stepFactory;
        this.listener = listener;
        this.context = context;
    }

    /**
     * The success callback recurses into this method with the same iterator, which advances the
     * run by one step; an empty iterator completes at once.
     */
    private void runSteps(final Iterator<ProcessStepParameters> steps) {
        if (steps.hasNext()) {
            SuccessFailureListener stepListener = new SuccessFailureListener() {
                @Override
                public void onFailure(MposError mposError) {
                    listener.onError(mposError);
                }

                @Override
                public void onSuccess(Object whatever) {
                    runSteps(steps);
                }
            };
            ProcessStepParameters parameters = steps.next();
            currentStep = stepFactory.createStep(parameters);
            currentStep.start(context, stepListener);
        } else {
            listener.onCompleted();
        }
    }

    public void abort() {
        if (currentStep != null) {
            currentStep.abort();
        }
    }

    /**
     * Steps run in the set's iteration order, so an unordered set gives no fixed order.
     */
    public void execute(Set<ProcessStepParameters> parametersList) {
        runSteps(parametersList.iterator());
    }

}
