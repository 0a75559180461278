/*
 * Holds one process-wide Otto bus that accepts use from any thread and logs each post, register
 * and unregister with the class of the object involved.
 */
package io.mpos.shared.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.mpos.shared.helper.Log;

public final class BusProvider {

    private static final String TAG = "BusProvider";

    /**
     * ThreadEnforcer.ANY turns off Otto's thread check, so callers on any thread can post and
     * register.
     */
    private static final Bus BUS = new LoggingBus(ThreadEnforcer.ANY, "InternalBus");

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    public void post(final Object object) {
        BUS.post(object);
    }

    static class LoggingBus extends Bus {
        public LoggingBus(ThreadEnforcer threadEnforcer, String name) {
            super(threadEnforcer, name);
        }

        @Override
        public void post(Object event) {
            // getClass is called on the event before delegating, so a null event throws
            // NullPointerException here.
            Log.t(TAG, "post: " + event.getClass());
            super.post(event);
        }

        @Override
        public void register(Object object) {
            Log.t(TAG, "register: " + object.getClass());
            super.register(object);
        }

        @Override
        public void unregister(Object object) {
            Log.t(TAG, "unregister: " + object.getClass());
            super.unregister(object);
        }
    }

}
