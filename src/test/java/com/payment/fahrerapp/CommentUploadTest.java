/*
 * Drives the order list of a live tour through adding a driver comment, then checks both the local
 * order and the message posted to the test server. The setup registers a device at the
 * AppServerRule server and stores its id with a one-order tour in the settings. It then clears the
 * in-memory tour so OrdersActivity loads that tour. The test clicks through the first row, waits
 * for the asynchronous upload and inspects the first recorded message.
 */
package com.payment.fahrerapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import appserver.AppServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.payment.fahrerapp.AppServerRule.await;
import static com.payment.fahrerapp.AppServerRule.order;
import static com.payment.fahrerapp.AppServerRule.tour;
import static org.junit.Assert.assertEquals;

/** Changes the driver makes to an order, posted to the servers. */
@RunWith(RobolectricTestRunner.class)
public class CommentUploadTest {

    @Rule
    public AppServerRule rule = new AppServerRule();

    private String deviceId;
    private OrdersActivity orders;

    @Before
    public void openTour() {
        // Registering at the rule's server gives the posted message a device id that the server
        // knows.
        deviceId = rule.server.addRegistration("REG-C");
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
        settings.edit().putString("deviceId", deviceId).putString("modus", "live")
                .putString("currentDrivenTour", tour(5, order(11, 1, "\"externalComment\":\"Hintereingang\""))).commit();
        // Clearing the singleton makes the activity read the tour just written to the settings
        // instead of one left over from an earlier test.
        CurrentDrivenTour.getInstance().setCurrentDrivenTour(null);
        orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private Order order11() {
        return CurrentDrivenTour.getInstance().getCurrentDrivenTour().orders.get(0);
    }

    @Test
    public void commentFromTheOrderRowIsPostedAndAppended() throws Exception {
        ListView list = (ListView) orders.findViewById(R.id.listView);
        list.getChildAt(0).findViewById(R.id.infoButton).performClick();
        ((EditText) list.getChildAt(0).findViewById(R.id.externalCommentEdit)).setText("Bitte klingeln");
        list.getChildAt(0).findViewById(R.id.addExternalCommentButton).performClick();

        // The new text is joined to the existing comment with a slash ("Hintereingang" then "Bitte
        // klingeln"). The toast follows the upload, so both are awaited together.
        await("the comment", () -> "Hintereingang/Bitte klingeln".equals(order11().externalComment)
                && "Kommentar erfolgreich hochgeladen".equals(ShadowToast.getTextOfLatestToast()));

        AppServer.Message sent = rule.server.messages().get(0);
        assertEquals("msg.orders.example", sent.host);
        assertEquals(deviceId, sent.deviceId);
        assertEquals("changeOrderComment", sent.message);
        // The payload names the order by its id and carries only the newly typed text, not the
        // joined comment.
        JSONObject payload = new JSONObject(sent.payload);
        assertEquals(11, payload.getInt("ordersId"));
        assertEquals("Bitte klingeln", payload.getString("comment"));
    }
}
