/*
 * Contract for one interaction step: start it, query whether it is running, abort it.
 */
package io.mpos.accessories.miura.interaction;

public interface InteractionTask {
    void abort();

    boolean isBusy();

    void start();
}
