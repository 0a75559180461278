/*
 * Marks whether a workflow fragment should carry on or has been aborted.
 */
package io.mpos.workflow.fragment;

public enum FragmentState {
    CONTINUE,
    ABORT
}
