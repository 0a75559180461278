/*
 * A unit of work that is started with a shared context, reports to a listener, and can be aborted.
 */
package io.mpos.processing.steps.tipping;

import io.mpos.cardpresent.steps.ProcessStepContext;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

public interface ProcessStep {
    void start(ProcessStepContext context, SuccessFailureListener listener);

    void abort();
}
