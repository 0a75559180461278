package io.mpos.android.util;

import android.content.Context;

/**
 * Helpers around the Android {@link Context}.
 */
public final class ContextHelper {

    /**
     * Static helpers only; no instances.
     */
    private ContextHelper() {
    }

    /**
     * Returns the application context, so the SDK never keeps an Activity alive. A context without
     * an application context (e.g. in tests) is returned as it is.
     */
    public static Context getAppContext(Context context) {
        // The result may outlive any Activity that was passed in.
        Context appContext = context.getApplicationContext();
        return appContext != null ? appContext : context;
    }
}
