package com.payment.fahrerapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push token in the app's preferences. MyFirebaseInstanceIdService stores each new
 * token; registration and the tour URL read it.
 */
public class SharedPrefManager {

    /**
     * The same file CheckoutActivity reads its merchant settings from.
     */
    private static final String SETTINGS_NAME = "FahrerAppSettings";
    private static final String KEY_TOKEN = "token";
    private static SharedPrefManager mInstance;
    private final Context context;

    private SharedPrefManager(Context context) {
        this.context = context;
    }

    public static synchronized SharedPrefManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Only the application context is held, never the passed activity; a different application
        // context replaces the instance.
        if (mInstance == null || mInstance.context != appContext) {
            mInstance = new SharedPrefManager(appContext);
        }
        return mInstance;
    }

    /**
     * Null until the push service has handed out a token.
     */
    public String getToken() {
        return preferences().getString(KEY_TOKEN, null);
    }

    public boolean storeToken(String token) {
        // commit writes at once and returns whether the write succeeded.
        return preferences().edit().putString(KEY_TOKEN, token).commit();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }
}
