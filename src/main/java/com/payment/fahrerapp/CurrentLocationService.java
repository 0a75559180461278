/*
 * Shares one service Intent and its ServiceConnection across the app through a lazily created
 * instance. Both fields start as null until callers assign them.
 */
package com.payment.fahrerapp;

import android.content.Intent;
import android.content.ServiceConnection;

/**
 * This class manages the LocationService
 */
public class CurrentLocationService {
    public static CurrentLocationService mInstance= null;
    public Intent currentLocationService;
    public ServiceConnection locationServiceConnection;

    protected CurrentLocationService(){
        currentLocationService = null;
        locationServiceConnection = null;
    }

    /**
     * Synchronized so two first calls cannot each create an instance.
     */
    public static synchronized CurrentLocationService getInstance(){
        if(null == mInstance){
            mInstance = new CurrentLocationService();
        }
        return mInstance;
    }
}
