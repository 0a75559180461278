/*
 * Two ways a workflow run can end: normally or by abort.
 */
package io.mpos.resolvecard;

public enum WorkflowOutcome {
    NORMAL,
    ABORT
}
