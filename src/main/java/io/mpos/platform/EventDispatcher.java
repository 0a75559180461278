package io.mpos.platform;

/**
 * Delivers events to the listeners on the thread the platform uses for them.
 */
public interface EventDispatcher {

    /**
     * Runs the given event delivery on the dispatching thread.
     */
    void fire(Runnable runnable);
}
