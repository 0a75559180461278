/*
 * Callback contract with one method for completion and one for an abort.
 */
package io.mpos.callbacks;

public interface AbortableSuccessListener {
    void success();

    void aborted();
}
