/*
 * Keeps one shared Intent for the current upload service. It stays null until a caller assigns it,
 * and getInstance creates the holder lazily under the class lock.
 */
package com.payment.fahrerapp;

import android.content.Intent;

/**
 * Singleton für den aktuellen Uploadservice
 */

public class CurrentUploadService {

    public static CurrentUploadService mInstance;
    public Intent currentUploadService;

    protected CurrentUploadService(){
        currentUploadService = null;
    }

    public static synchronized CurrentUploadService getInstance() {
        if(null == mInstance){
            mInstance = new CurrentUploadService();
        }
        return mInstance;
    }
}
