/*
 * Robolectric tests that feed data messages to MyFirebaseMessagingService and check what follows.
 * The checks cover values stored in the FahrerAppSettings preferences and the notification posted
 * under MyNotificationManager.NOTIFICATION_ID. Each test sends one or more messages through push,
 * then inspects the preferences or the shadow NotificationManager.
 */
package com.payment.fahrerapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private MyFirebaseMessagingService service;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        // setupService creates the service and runs its creation lifecycle, so onMessageReceived
        // can be called on it directly.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The same preference file and mode the tests expect the service to write; tests both seed
        // and read values through this handle.
        settings = service.getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
    }

    private void push(String action, String payload) {
        Map<String, String> data = new HashMap<>();
        // The action key is always put, so a null action is stored as a null value rather than
        // left out.
        data.put("action", action);
        // A null payload leaves the payload key out entirely, which the delete test relies on.
        if (payload != null) {
            data.put("payload", payload);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    private Notification shownNotification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted under that id, which the offline and no-action
        // tests assert.
        return shadowOf(manager).getNotification(MyNotificationManager.NOTIFICATION_ID);
    }

    @Test
    public void deleteMarksTheCurrentTourForDeletion() {
        push("delete", null);

        assertTrue(settings.getBoolean("deleteCurrentTour", false));
    }

    @Test
    public void newOrUpdateStoresTheTourUrl() {
        push("newOrUpdate", "https://driverapp.delivery.example/tour/get/abc");

        assertEquals("https://driverapp.delivery.example/tour/get/abc", settings.getString("urlString", ""));
    }

    @Test
    public void updateDeviceNameStoresTheNameAndNotifies() {
        push("updateDeviceName", "Fahrer 3");

        assertEquals("Fahrer 3", settings.getString("deviceName", ""));
        assertEquals("Gerätename wurde geändert", shownNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messageNotifiesWithItsText() {
        push("message", "Bitte Filiale anrufen");

        assertEquals("Die Nachricht lautet Bitte Filiale anrufen", shownNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void nothingHappensWhenOffline() {
        // With connectionModus false, neither a delete nor a message may leave any trace: no
        // stored flag and no notification.
        settings.edit().putBoolean("connectionModus", false).commit();

        push("delete", null);
        push("message", "Hallo");

        // contains is used rather than getBoolean, so even a stored false value would fail the
        // check.
        assertFalse(settings.contains("deleteCurrentTour"));
        assertNull(shownNotification());
    }

    @Test
    public void aMessageWithoutActionIsIgnored() {
        push(null, "Hallo");

        assertNull(shownNotification());
    }
}
