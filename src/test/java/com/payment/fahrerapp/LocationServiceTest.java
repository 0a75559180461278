/*
 * Checks that LocationService, created in live mode with both location providers enabled and
 * permitted, queues only accurate enough fixes into the shared AllLocations list. A network fix
 * with 50 m accuracy and a GPS fix with 8 m are simulated. After the main looper runs, only the
 * GPS fix is in the queue.
 */
package com.payment.fahrerapp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Builds a fix at the given latitude and a fixed longitude with speed 10, stamped with the
     * current wall-clock and elapsed-realtime times.
     */
    private static android.location.Location fix(String provider, double latitude, float accuracy) {
        android.location.Location fix = new android.location.Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(7.17);
        fix.setAccuracy(accuracy);
        fix.setSpeed(10f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void onlyAPreciseFixIsQueued() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE).edit()
                .putString("modus", "live").commit();
        // Resetting the singleton makes the queue start empty, so its size counts only what this
        // service added.
        AllLocations.mInstance = null;
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        Robolectric.buildService(LocationService.class).create();
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 49.40, 50f)); // too coarse
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 49.47, 8f));
        // Runs pending main-thread work so the location callbacks have been delivered before the
        // queue is read.
        ShadowLooper.idleMainLooper();

        List<Location> queue = AllLocations.getInstance().allLocations;
        assertEquals(1, queue.size());
        assertEquals(49.47, queue.get(0).latitude, 1e-9);
        // The queued speed is the fix's 10 m/s multiplied by 3.6, giving 36 km/h.
        assertEquals(36.0, queue.get(0).speed, 1e-4);
    }
}
