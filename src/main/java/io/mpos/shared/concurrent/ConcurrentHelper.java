/*
 * Routes an exception to the default uncaught exception handler from inside a Bolts task, logging
 * it first.
 */
package io.mpos.shared.concurrent;

import bolts.Task;

import io.mpos.shared.helper.Log;

import java.util.concurrent.Callable;

public class ConcurrentHelper {

    private static final String TAG = "ConcurrentHelper";

    /**
     * Hands the given exception to the default uncaught exception handler.
     */
    public static void throwUncaughtExceptionOnMainThread(final Exception e) {
        Task.call(new Callable<Object>() {
            @Override
            public Object call() {
                Log.e(TAG, " Oops. An uncaught exception=", e);
                // Passes the thread the Bolts task runs on, together with the original exception.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                return null;
            }
        });
    }
}
