/*
 * Tests registration by scanned code against the AppServerRule server. scan feeds a text to a
 * fresh RegistrationActivity through handleResult and returns the intent it starts. open builds
 * the screen that intent relaunches, which then carries out the registration asynchronously. A
 * known regId stores the device id and shop settings, posts appDeviceRegister with the push token,
 * and leads on to the orders. An unknown one removes the stored device id and posts nothing, and
 * text that is not a code is refused with a relaunch that carries no extras.
 */
package com.payment.fahrerapp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import appserver.AppServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * This is the registration code template: %s takes the regId, and the other fields are the
     * shop settings the scan stores.
     */
    private static final String CODE = "{\"regId\":\"%s\",\"ecEnabled\":false,\"payworksMerchantId\":\"merchant-1\","
            + "\"payworksMerchantSecret\":\"secret-1\",\"payworksMode\":\"test\",\"storeEmail\":\"laden@example.org\","
            + "\"storeStreet\":\"Hauptstr. 1\",\"storeZipcity\":\"10115 Berlin\",\"isEmployeeAppDevice\":true}";

    @Rule
    public AppServerRule rule = new AppServerRule();

    private SharedPreferences settings;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // the user granted what the app asks for at its first start
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The tests read these settings back to see what the registration wrote.
        settings = app.getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
    }

    /** Hands the text to the intro screen as a scanned code; returns the intent it starts. */
    private Intent scan(String text) {
        RegistrationActivity intro = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Calls the scan callback directly with a ZXing Result, so no camera is involved.
        intro.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return shadowOf(intro).getNextStartedActivity();
    }

    private static RegistrationActivity open(Intent intent) {
        return Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
    }

    @Test
    public void scannedCodeRegistersTheDeviceAndOpensTheOrders() throws Exception {
        // The push client is started before the scan, so a token exists to be sent with the
        // registration message.
        String token = AppServerRule.startPushClient();
        String deviceId = rule.server.addRegistration("REG-1");

        RegistrationActivity running = open(scan(String.format(CODE, "REG-1")));
        // A next started activity marks the end of the background registration.
        AppServerRule.await("the registration", () -> shadowOf(running).peekNextStartedActivity() != null);

        assertEquals("Registrierung erfolgreich", ShadowToast.getTextOfLatestToast());
        // The id returned by addRegistration is the one stored on the device.
        assertEquals(deviceId, settings.getString("deviceId", ""));
        assertEquals("merchant-1", settings.getString("payworksMerchantId", ""));
        // As with the payment-types update, storeEmail is stored under merchantEmail.
        assertEquals("laden@example.org", settings.getString("merchantEmail", ""));
        assertEquals("live", settings.getString("modus", ""));
        assertFalse(settings.getBoolean("ecEnabled", true));
        assertTrue(settings.getBoolean("isEmployeeAppDevice", false));

        List<AppServer.Message> messages = rule.server.messages();
        // Registering sends exactly one message, and only the regId and push token are checked in
        // its payload.
        assertEquals(1, messages.size());
        assertEquals("msg.registration.example", messages.get(0).host);
        assertEquals(deviceId, messages.get(0).deviceId);
        assertEquals("appDeviceRegister", messages.get(0).message);
        JSONObject payload = new JSONObject(messages.get(0).payload);
        assertEquals("REG-1", payload.getString("registrationId"));
        assertNotNull(token);
        assertEquals(token, payload.getString("token"));

        // the relaunched screen goes on to the orders, as the device is registered now
        RegistrationActivity registered = open(shadowOf(running).getNextStartedActivity());
        assertEquals(OrdersActivity.class.getName(), shadowOf(registered).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownRegistrationIdFailsAndForgetsTheDevice() {
        // The device id is planted after the scan and before the relaunch, so its removal comes
        // from the failed registration.
        Intent relaunch = scan(String.format(CODE, "REG-UNKNOWN"));
        settings.edit().putString("deviceId", "stale").commit();

        RegistrationActivity running = open(relaunch);
        // The registration button becoming visible again marks that the failed attempt has
        // finished.
        AppServerRule.await("the failure", () -> running.buttonRegistration.getVisibility() == View.VISIBLE);

        assertEquals("Registrierung fehlgeschlagen", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.contains("deviceId"));
        assertTrue(rule.server.messages().isEmpty());
        assertNull(shadowOf(running).getNextStartedActivity());
    }

    @Test
    public void unreadableCodeIsRejected() {
        Intent relaunch = scan("kein Registrierungscode");

        assertEquals("Nur gültige Registrierungscodes können gescannt werden. Bitte erneut versuchen.", ShadowToast.getTextOfLatestToast());
        assertEquals(RegistrationActivity.class.getName(), relaunch.getComponent().getClassName());
        // A refused code relaunches the intro without extras, so the relaunched screen has nothing
        // to register.
        assertNull(relaunch.getExtras());
    }
}
