/*
 * Runs as a bound Android service that listens to both the GPS and the network location provider
 * and keeps only fixes more accurate than 20 metres. Each accepted fix becomes an app Location
 * record that is appended to the list reached through AllLocations.getInstance() and also cached
 * as the latest position. Bound clients reach this instance through LocalBinder.getService() and
 * read it with the getters. Listeners are registered in onCreate and removed in onDestroy, so
 * updates flow only while the service exists.
 */
package com.payment.fahrerapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Calendar;

/**
 * Sammeln von geofixes und übergabe an AllLocations Singleton
 */

public class LocationService extends Service
{
    /**
     * Together with LOCATION_INTERVAL (10000 ms), this is passed to requestLocationUpdates as the
     * minimum distance and time, so each provider reports at most about once per 10 m and 10 s.
     */
    private static final float LOCATION_DISTANCE = 10f;
    private static final int LOCATION_INTERVAL = 10000;
    private LocationManager mLocationManager = null;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Null until the first fix passes the accuracy filter; after that it is always the most recent
     * accepted record from either provider.
     */
    public Location  mLastLocation;
    public String mProvider = "default";
    public String errorLog = "";

    /**
     * Index 0 serves GPS and index 1 the network provider; onCreate and onDestroy rely on this
     * order.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener("gps"),
            new LocationListener("network")
    };

    public Location getCurrentLocation(){
        return mLastLocation;
    }

    public String getProvider(){
        return mProvider;
    }

    public String getErrorLog(){
        return errorLog;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        initializeLocationManager();
        try {
            // Network is registered first and its exceptions are ignored, so a failure here leaves
            // errorLog untouched; only the GPS registration below records its exception message.
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            errorLog = ex.getMessage();
        } catch (IllegalArgumentException ex) {
            errorLog = ex.getMessage();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            // Each removal has its own try, so a failure for one listener still lets the other be
            // removed.
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {

                }
            }
        }
    }

    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private class LocationListener implements android.location.LocationListener
    {
        String prov;

        public LocationListener(String provider) {
            prov = provider;
        }

        @Override
        public void onLocationChanged(android.location.Location location) {

            // Accuracy is the estimated radius in metres: a fix reporting 15 is stored, while one
            // reporting 25 is discarded without touching mProvider or mLastLocation.
            if(location.getAccuracy() < 20.0) {
                mProvider = prov;

                SharedPreferences sharedPreferences = getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);

                String deviceId  = sharedPreferences.getString("deviceId","");

                // Geschwindigkeit von m/s in km/h
                Location currentLocation = new Location(location.getLatitude(),location.getLongitude(),location.getAccuracy(),location.getAltitude(),location.getBearing(),location.getSpeed()*3.6,Calendar.getInstance().getTimeInMillis(),deviceId);
                AllLocations.getInstance().allLocations.add(currentLocation);
                mLastLocation = currentLocation;
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {

        }


        @Override
        public void onProviderEnabled(String provider)
        {

        }


        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    }
}
