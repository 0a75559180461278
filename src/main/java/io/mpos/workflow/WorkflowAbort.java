package io.mpos.workflow;

import io.mpos.callbacks.FailureSuccessListener;

/**
 * A running workflow that can be aborted, either on request or because its accessory went away.
 */
public interface WorkflowAbort {

    /**
     * The outcome of the abort request is reported to the listener.
     */
    void abort(FailureSuccessListener listener);

    /**
     * Unlike abort, this takes no listener for the result.
     */
    void abortAsResultOfAccessoryDisconnect();

    boolean canBeAborted();
}
