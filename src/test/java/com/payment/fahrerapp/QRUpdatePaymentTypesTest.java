/*
 * Tests the payment-types scanner that is reached from the order list in demo mode. A valid JSON
 * code is written into FahrerAppSettings and an unreadable one is refused. In both cases the
 * scanner returns to OrdersActivity with FLAG_ACTIVITY_CLEAR_TOP. openScanner goes through the
 * settings menu's button, captures the intent it starts and builds the scanner from it. The tests
 * then hand a ZXing Result to handleResult directly, so no camera scan takes place.
 */
package com.payment.fahrerapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRUpdatePaymentTypesTest {

    private SharedPreferences settings;

    @Before
    public void demoTour() {
        // Clearing the in-memory tour makes OrdersActivity load the demo tour from the settings.
        CurrentDrivenTour.getInstance().setCurrentDrivenTour(null);
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
        settings.edit().putString("modus", "demo").putString("currentDrivenTour", DemoValues.demoTour).commit();
    }

    /** Opens the scanner from the settings drawer's "Zahlungsarten aktualisieren". */
    private QRUpdatePaymentTypesActivity openScanner() {
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        // The payment-types button lives in the settings view, so the menu item is clicked first
        // to show it.
        shadowOf(orders).clickMenuItem(R.id.settings_action);
        orders.findViewById(R.id.reloadpaymentTypesButton).performClick();
        Intent next = shadowOf(orders).getNextStartedActivity();
        assertEquals(QRUpdatePaymentTypesActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent passes on whatever extras OrdersActivity put into it.
        return Robolectric.buildActivity(QRUpdatePaymentTypesActivity.class, next).setup().get();
    }

    private static void assertBackToOrders(QRUpdatePaymentTypesActivity scanner) {
        Intent back = shadowOf(scanner).getNextStartedActivity();
        assertEquals(OrdersActivity.class.getName(), back.getComponent().getClassName());
        // With CLEAR_TOP, the order list already on the stack is brought back, and the activities
        // above it are cleared rather than a second list being stacked.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void paymentTypesCodeStoresTheSettings() {
        QRUpdatePaymentTypesActivity scanner = openScanner();

        // Only the Result's text is used here; its raw bytes and result points are null.
        scanner.handleResult(new Result("{\"ecEnabled\":false,\"payworksMerchantId\":\"m-1\",\"payworksMerchantSecret\":\"s-1\","
                + "\"payworksMode\":\"mock\",\"storeEmail\":\"shop@mail.example\",\"storeStreet\":\"Bahnhofstr. 1\","
                + "\"storeZipcity\":\"66606 St. Wendel\",\"isEmployeeAppDevice\":true}", null, null, BarcodeFormat.QR_CODE));

        assertFalse(settings.getBoolean("ecEnabled", true));
        assertEquals("m-1", settings.getString("payworksMerchantId", ""));
        assertEquals("s-1", settings.getString("payworksMerchantSecret", ""));
        assertEquals("mock", settings.getString("payworksMode", ""));
        // The code's storeEmail field is stored under the key merchantEmail, not under its own
        // name.
        assertEquals("shop@mail.example", settings.getString("merchantEmail", ""));
        assertEquals("Bahnhofstr. 1", settings.getString("storeStreet", ""));
        assertEquals("66606 St. Wendel", settings.getString("storeZipcity", ""));
        assertTrue(settings.getBoolean("isEmployeeAppDevice", false));
        assertEquals("Zahlungsarten erfolgreich aktualisiert", ShadowToast.getTextOfLatestToast());
        assertBackToOrders(scanner);
    }

    @Test
    public void unreadableCodeShowsItsMessageAndKeepsTheSettings() {
        QRUpdatePaymentTypesActivity scanner = openScanner();

        scanner.handleResult(new Result("https://shop.example/angebot", null, null, BarcodeFormat.QR_CODE));

        assertEquals("Nur gültige Aktualisierungscodes können gescannt werden. Bitte erneut versuchen.", ShadowToast.getTextOfLatestToast());
        // A refused code writes nothing, so a key that was absent before the scan is still absent.
        assertFalse(settings.contains("payworksMode"));
        assertBackToOrders(scanner);
    }
}
