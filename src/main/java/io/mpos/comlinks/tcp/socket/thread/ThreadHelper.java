/*
 * Sleeps the current thread, logging an interruption instead of throwing it and without restoring
 * the interrupt flag.
 */
package io.mpos.comlinks.tcp.socket.thread;

import io.mpos.shared.helper.Log;

public class ThreadHelper {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.e("ThreadHelper", "Sleep failed");
        }
    }
}
