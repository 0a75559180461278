package io.mpos.internal.event;

/**
 * An event queued for delivery to listeners of type L; the event queue hands it to each
 * registered listener through dispatch.
 */
public abstract class ListenerEvent<L> {

    /**
     * Calls the callback of the listener that matches this event's outcome.
     */
    public abstract void dispatch(L listener);
}
