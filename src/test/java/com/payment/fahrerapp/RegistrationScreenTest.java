/*
 * Covers the first start without a tour. The launcher MainActivity forwards to
 * RegistrationActivity, whose intro shows its text and two buttons. The demo button switches the
 * app to demo mode and opens the order list with the demo tour. Permissions are granted and the
 * in-memory tour is cleared before each test, so each starts from the same state.
 */
package com.payment.fahrerapp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationScreenTest {

    private Application app;

    @Before
    public void grantPermissions() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CurrentDrivenTour.getInstance().setCurrentDrivenTour(null);
    }

    private RegistrationActivity introScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity starts shows that a device with no tour and no registration is
        // sent to the intro.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
    }

    @Test
    public void launcherOpensIntroWithTextAndButtons() {
        RegistrationActivity intro = introScreen();

        assertEquals(View.VISIBLE, intro.text.getVisibility());
        assertEquals("Scanne den Registrierungscode, um dieses Gerät anzumelden, oder sieh dir die Demo an.", intro.text.getText().toString());
        assertEquals("Registrieren", intro.buttonRegistration.getText().toString());
        assertEquals(View.VISIBLE, intro.buttonRegistration.getVisibility());
        assertEquals("Demo", intro.buttonDemo.getText().toString());
        assertEquals(View.VISIBLE, intro.buttonDemo.getVisibility());
        // INVISIBLE, not GONE: the idle progress bar keeps its space in the layout.
        assertEquals(View.INVISIBLE, intro.progressBar.getVisibility());
    }

    @Test
    public void demoButtonOpensTheOrderListOfTheDemoTour() {
        RegistrationActivity intro = introScreen();

        intro.buttonDemo.performClick();

        // The demo button writes demo mode into the settings as well as starting the order list.
        assertEquals("demo", app.getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE).getString("modus", ""));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(OrdersActivity.class.getName(), next.getComponent().getClassName());
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class, next).setup().get();
        // Idling the looper lets the adapter lay out its rows, so getChildAt returns views.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) orders.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, orders.findViewById(R.id.noDrivenTour).getVisibility());
        // The demo tour holds two orders, and the noDrivenTour hint stays hidden while a tour is
        // shown.
        assertEquals(2, list.getAdapter().getCount());
        View firstRow = list.getChildAt(0);
        assertNotNull(firstRow);
        // Rows show the customer's name and address in capitals and the payment type by its German
        // label.
        assertEquals("MAX MUSTERMANN", ((TextView) firstRow.findViewById(R.id.customer)).getText().toString());
        assertEquals("BAHNHOFSTR. 5, 66606  ST. WENDEL", ((TextView) firstRow.findViewById(R.id.customerAdress)).getText().toString());
        assertEquals("Kartenzahlung", ((TextView) firstRow.findViewById(R.id.paymentType)).getText().toString());
        assertEquals("unten klingeln!!!", ((TextView) firstRow.findViewById(R.id.summaryCommentText)).getText().toString());
    }
}
