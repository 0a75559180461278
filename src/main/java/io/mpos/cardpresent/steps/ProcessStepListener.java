/*
 * Receives the end result of a whole run of process steps.
 */
package io.mpos.cardpresent.steps;

import io.mpos.errors.MposError;

public interface ProcessStepListener {
    void onCompleted();
    void onError(MposError mposError);
}
