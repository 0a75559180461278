package com.payment.fahrerapp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import appserver.AppServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static com.payment.fahrerapp.AppServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Rule
    public AppServerRule rule = new AppServerRule();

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
    public void preciseFixReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String deviceId = rule.server.addRegistration("REG-L");
        app.getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE).edit()
                .putString("deviceId", deviceId).putString("modus", "live").commit();
        AllLocations.mInstance = null;
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        Robolectric.buildService(LocationService.class).create();
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 49.40, 50f)); // too coarse
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 49.47, 8f));
        ShadowLooper.idleMainLooper();

        List<Location> queue = AllLocations.getInstance().allLocations;
        assertEquals(1, queue.size());
        assertEquals(49.47, queue.get(0).latitude, 1e-9);
        assertEquals(36.0, queue.get(0).speed, 1e-4);

        rule.startUploadService();
        await("the fix at the server", () -> !rule.server.messages().isEmpty() && queue.isEmpty());

        AppServer.Message sent = rule.server.messages().get(0);
        assertEquals("updateLocation", sent.message);
        assertEquals(deviceId, sent.deviceId);
        JSONObject payload = new JSONObject(sent.payload);
        assertEquals(49.47, payload.getDouble("latitude"), 1e-9);
        assertEquals(8.0, payload.getDouble("accuracy"), 1e-6);
        assertEquals(deviceId, payload.getString("deviceId"));
    }
}
