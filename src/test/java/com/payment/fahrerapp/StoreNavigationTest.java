/*
 * Tests the order list's store navigation button in demo mode with navToStore switched on. With a
 * stored street and zip/city, a click starts a maps VIEW intent with a geo search at once. Without
 * them it first shows a dialog asking for the address, and the dialog's positive button stores
 * both fields and then opens the same kind of search.
 */
package com.payment.fahrerapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The order list's "Zum Store navigieren" button, shown once the settings turned it on. */
@RunWith(RobolectricTestRunner.class)
public class StoreNavigationTest {

    private SharedPreferences settings;

    @Before
    public void storeButtonOn() {
        CurrentDrivenTour.getInstance().setCurrentDrivenTour(null);
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
        settings.edit().putString("modus", "demo").putBoolean("navToStore", true).commit();
    }

    /**
     * The data is a geo:0,0?q= search. Street and zip/city are joined by a space and form-encoded,
     * so "a b" and "c d" give a+b+c+d.
     */
    private static void assertMapsSearch(String expectedQuery, Intent maps) {
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:0,0?q=" + expectedQuery, maps.getData().toString());
    }

    @Test
    public void storedAddressOpensMaps() {
        settings.edit().putString("storeStreet", "Bahnhofstr. 1").putString("storeZipcity", "66606 St. Wendel").commit();
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();

        orders.navigateToStoreButton.performClick();

        assertMapsSearch("Bahnhofstr.+1+66606+St.+Wendel", shadowOf(orders).getNextStartedActivity());
    }

    @Test
    public void withoutAddressTheDialogAsksForItThenOpensMaps() {
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();

        orders.navigateToStoreButton.performClick();

        // No intent is started until the address has been entered.
        assertNull(shadowOf(orders).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputStreet)).setText("Am Markt 2");
        ((EditText) dialog.findViewById(R.id.inputZipcity)).setText("66606 St. Wendel");
        // The positive button is labelled Navigieren; it both saves the address and navigates.
        assertEquals("Navigieren", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog posted, so the settings write and the maps start have happened
        // before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals("Am Markt 2", settings.getString("storeStreet", ""));
        assertEquals("66606 St. Wendel", settings.getString("storeZipcity", ""));
        assertMapsSearch("Am+Markt+2+66606+St.+Wendel", shadowOf(orders).getNextStartedActivity());
    }
}
