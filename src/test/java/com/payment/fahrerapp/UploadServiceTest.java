/*
 * Runs UploadService against the AppServerRule server and checks what it sends and what it writes
 * to FahrerAppSettings. Each test seeds state through the settings and the CurrentDrivenTour and
 * AllLocations singletons, then starts the service with rule.startUploadService. It waits with
 * await until the server log, the stored tour or the notification shows that a pass has done its
 * work. messages filters the recorded server messages by name, storedOrder reads an order back
 * from the tour JSON in the settings, and notificationText reads the posted tour notification.
 */
package com.payment.fahrerapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import appserver.AppServer;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.payment.fahrerapp.AppServerRule.await;
import static com.payment.fahrerapp.AppServerRule.order;
import static com.payment.fahrerapp.AppServerRule.tour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    @Rule
    public AppServerRule rule = new AppServerRule();

    private Application app;
    private SharedPreferences settings;
    private String deviceId;

    @Before
    public void setUp() {
        // the app makes the tour holder on its main thread (OrdersActivity), before the service runs
        CurrentDrivenTour.mInstance = null;
        // Resetting and then creating the holder gives each test a fresh tour holder that already
        // exists when the service starts.
        CurrentDrivenTour.getInstance();
        // A fresh location queue keeps fixes from earlier tests out of the updateLocation counts.
        AllLocations.mInstance = null;
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
        // A registered device id lets the server accept the messages the service posts.
        deviceId = rule.server.addRegistration("REG-U");
        settings.edit().putString("deviceId", deviceId).putString("modus", "live").commit();
    }

    /**
     * The server's order of arrival is kept, so index 0 is the first message of that name.
     */
    private List<AppServer.Message> messages(String name) {
        List<AppServer.Message> found = new ArrayList<>();
        for (AppServer.Message m : rule.server.messages()) {
            if (m.message.equals(name)) {
                found.add(m);
            }
        }
        return found;
    }

    private Order storedOrder(int ordersId) {
        // Reads the persisted tour, not the in-memory one, so the checks see what has been written
        // back to the settings; returns null when no order has the id.
        DrivenTour stored = new Gson().fromJson(settings.getString("currentDrivenTour", ""), DrivenTour.class);
        for (Order o : stored.orders) {
            if (o.ordersId == ordersId) {
                return o;
            }
        }
        return null;
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(MyNotificationManager.NOTIFICATION_ID);
        // Returns null when no notification with that id has been posted.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void queuedLocationsArePostedAndRemoved() throws Exception {
        List<Location> queue = AllLocations.getInstance().allLocations;
        queue.add(new Location(49.47, 7.17, 5, 300, 90, 36, 1510669645980L, deviceId));
        queue.add(new Location(49.48, 7.18, 8, 301, 95, 30, 1510669655980L, deviceId));

        rule.startUploadService();
        // An empty queue together with two messages shows that each posted fix was removed from
        // the queue after sending.
        await("both locations at the server", () -> messages("updateLocation").size() == 2 && queue.isEmpty());

        AppServer.Message first = messages("updateLocation").get(0);
        assertEquals("msg.delivery.example", first.host);
        assertEquals(deviceId, first.deviceId);
        JSONObject payload = new JSONObject(first.payload);
        // The first message carries the first queued fix, so fixes go out in queue order.
        assertEquals(49.47, payload.getDouble("latitude"), 1e-9);
        assertEquals(deviceId, payload.getString("deviceId"));
    }

    @Test
    public void deliveredOrdersAreReportedPaidOnce() throws Exception {
        // The second argument of order becomes the paymentType, as the payload check on order 1
        // confirms.
        settings.edit().putString("currentDrivenTour", tour(1,
                order(1, 2, "\"isPaid\":true,\"isDelivered\":true"),   // EC, paid and delivered: reported
                order(2, 30, "\"isDelivered\":true"),                  // card, not paid yet: waits
                order(3, 3, "\"isDelivered\":true"),                   // paid on delivery otherwise: reported
                order(4, 1, "\"isPaid\":true"))).commit();             // not delivered: waits

        rule.startUploadService();
        // The isPaidSended flags written back to the settings show that the pass has finished
        // reporting.
        await("orders 1 and 3 stored as sent", () -> storedOrder(1).isPaidSended && storedOrder(3).isPaidSended);

        List<AppServer.Message> paid = messages("orderPaid");
        // Only orders 1 and 3 are reported, in tour order and once each; orders 2 and 4 keep their
        // flag unset.
        assertEquals(2, paid.size());
        assertEquals(1, new JSONObject(paid.get(0).payload).getInt("ordersId"));
        assertEquals(2, new JSONObject(paid.get(0).payload).getInt("paymentType"));
        assertEquals(3, new JSONObject(paid.get(1).payload).getInt("ordersId"));
        assertFalse(storedOrder(2).isPaidSended);
        assertFalse(storedOrder(4).isPaidSended);
    }

    @Test
    public void rejectedPaymentReportLeavesTheOrderUnsent() {
        // without a device id the server refuses the message
        settings.edit().putString("deviceId", "").commit();
        // Apart from the empty device id, this is the same paid and delivered order that would be
        // reported.
        String sent = tour(1, order(1, 2, "\"isPaid\":true,\"isDelivered\":true"));
        settings.edit().putString("currentDrivenTour", sent).commit();

        rule.startUploadService();
        // each pass stores the tour again once the server has answered
        await("a finished pass", () -> !settings.getString("currentDrivenTour", "").equals(sent));

        // A refused report is not marked as sent, either in the stored tour or in the in-memory
        // one.
        assertFalse(storedOrder(1).isPaidSended);
        assertFalse(CurrentDrivenTour.getInstance().getCurrentDrivenTour().orders.get(0).isPaidSended);
        assertTrue(rule.server.messages().isEmpty());
    }

    @Test
    public void updateButtonLoadsTheNewTourKeepingLocalFlags() throws Exception {
        // The push token names the tour at the server, and putTour serves tour 2 under it.
        String token = AppServerRule.startPushClient();
        settings.edit().putString("currentDrivenTour", tour(1,
                order(7, 2, "\"isPaid\":true,\"paymentTypeName\":\"EC\",\"isDelivered\":true,\"isPaidSended\":true"),
                order(8, 1, ""))).commit();
        // Tour 2 repeats orders 7 and 8 and adds order 9, all of them without paid or delivered
        // flags.
        rule.server.putTour(token, tour(2, order(7, 1, ""), order(8, 1, ""), order(9, 1, "")));

        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        // Opening the settings view makes the update-tour button reachable.
        shadowOf(orders).clickMenuItem(R.id.settings_action);
        ((Button) orders.findViewById(R.id.updateTourButton)).performClick();
        // The button stores the tour URL built from the token; the download happens once the
        // service runs.
        assertEquals("https://driverapp.delivery.example/tour/get/" + token, settings.getString("urlString", ""));

        rule.startUploadService();
        // A new tour id together with urlString removed marks a finished download.
        await("the new tour", () -> CurrentDrivenTour.getInstance().getCurrentDrivenTour().drivenToursId == 2
                && !settings.contains("urlString"));

        List<Order> loaded = CurrentDrivenTour.getInstance().getCurrentDrivenTour().orders;
        assertEquals(3, loaded.size());
        Order kept = loaded.get(0);
        assertEquals(7, kept.ordersId);
        // Order 7 keeps its local paid, sent and delivered flags, its paymentType 2 and its name,
        // although the server sent it with type 1 and none of those flags.
        assertTrue(kept.isPaid && kept.isPaidSended && kept.isDelivered);
        assertEquals(2, (int) kept.paymentType);
        assertEquals("EC", kept.paymentTypeName);
        // Order 9, new in tour 2, arrives with no local flags.
        assertFalse(loaded.get(2).isPaid || loaded.get(2).isDelivered);
        assertTrue(storedOrder(7).isPaidSended);
        assertEquals("Die Tour wurde aktualisiert", notificationText());
        assertFalse(settings.getBoolean("manualUpdate", true));
    }

    @Test
    public void deletePushEndsTheTour() {
        // the tour the orders screen shows
        String shown = tour(1, order(1, 1, ""));
        // The tour is placed in both the settings and the singleton, matching the state while the
        // order screen is open.
        settings.edit().putString("currentDrivenTour", shown).commit();
        CurrentDrivenTour.getInstance().setCurrentDrivenTour(new Gson().fromJson(shown, DrivenTour.class));
        Intent push = new Intent().putExtra("action", "delete");
        // The delete push sets deleteCurrentTour in the settings; ending the tour is left to the
        // upload service.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        assertTrue(settings.getBoolean("deleteCurrentTour", false));

        rule.startUploadService();
        await("the tour to end", () -> "Die Tour wurde beendet".equals(notificationText()));
        // two more passes of the service, seen by a location each, must not bring the tour back
        for (int pass = 1; pass <= 2; pass++) {
            // Each added location is posted during a pass, so the count of updateLocation messages
            // shows that the pass has run.
            AllLocations.getInstance().allLocations.add(new Location(49.47, 7.17, 5, 300, 90, 36, 1510669645980L, deviceId));
            // This is an effectively final copy of the loop counter, which the lambda needs.
            int posted = pass;
            await("pass " + pass, () -> messages("updateLocation").size() == posted);
        }

        // The flag is removed once acted on, and neither the stored tour nor the in-memory tour
        // has come back.
        assertFalse(settings.contains("deleteCurrentTour"));
        assertFalse(settings.contains("currentDrivenTour"));
        assertNull(CurrentDrivenTour.getInstance().getCurrentDrivenTour());
    }
}
