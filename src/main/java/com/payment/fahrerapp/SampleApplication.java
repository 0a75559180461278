/*
 * Application subclass whose onCreate only calls the superclass implementation.
 */
package com.payment.fahrerapp;

import android.app.Application;

public class SampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
