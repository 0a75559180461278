// Stand-in for the push service client (instance id part): not served by the registries here.
// It makes the device's push token itself and keeps it in its own preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "push_instance_id";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * Ties the client to the app; FirebaseInitProvider does this when the app starts and
     * FirebaseInstanceIdService when it is created.
     */
    static synchronized FirebaseInstanceId attach(Context context) {
        instance = new FirebaseInstanceId(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            throw new IllegalStateException("push service not started: no FirebaseInstanceIdService has been created");
        }
        return instance;
    }

    /**
     * The current token, or null while none has been made.
     */
    public String getToken() {
        // Only reads the stored token, unlike Firebase, which also starts making one when none
        // exists.
        return preferences().getString(KEY_TOKEN, null);
    }

    /**
     * Makes and keeps a new token, replacing the old one.
     */
    String newToken() {
        String token = UUID.randomUUID().toString();
        preferences().edit().putString(KEY_TOKEN, token).commit();
        return token;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
