/*
 * Robolectric tests for the settings drawer of OrdersActivity, run on the demo tour. Each test
 * seeds preferences first and only then calls openSettings, so the activity reads the seeded
 * values when it starts. Switches are then toggled, and the test checks both the stored
 * preferences and the visibility of related views.
 */
package com.payment.fahrerapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsDrawerTest {

    /**
     * The preference file the activity reads; used to seed values before start and to read them
     * back after clicks.
     */
    private SharedPreferences settings;
    private OrdersActivity orders;
    private DrawerLayout drawer;

    @Before
    public void openDemoTour() {
        // The singleton outlives a single test, so it is cleared before the demo tour is stored.
        CurrentDrivenTour.getInstance().setCurrentDrivenTour(null);
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
        settings.edit().putString("modus", "demo").putString("currentDrivenTour", DemoValues.demoTour).commit();
    }

    /** Starts the order list and taps "Einstellungen"; the drawer's slide runs as a frame would run it. */
    private void openSettings() {
        // The activity is built here rather than in setUp, so each test can store its own settings
        // before the activity reads them.
        orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        drawer = (DrawerLayout) orders.findViewById(R.id.drawer_layout);
        shadowOf(orders).clickMenuItem(R.id.settings_action);
        // One second of looper time runs the drawer's posted animation steps. computeScroll then
        // moves the drawer to its resting place, and the last idle runs whatever that posts, so
        // isDrawerOpen reports true.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
    }

    private Switch switchOf(int id) {
        return (Switch) orders.findViewById(id);
    }

    @Test
    public void drawerOpensWithTheStoredSettings() {
        settings.edit().putBoolean("gps", true).commit();

        openSettings();

        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        assertEquals("Gerätename", ((TextView) orders.findViewById(R.id.deviceName)).getText().toString());
        assertTrue(switchOf(R.id.toggleGpsButton).isChecked());
        assertFalse(switchOf(R.id.togglePhoneButton).isChecked());
        // barCheckBox and ecCheckbox are never seeded, so they start checked by default.
        assertTrue(switchOf(R.id.barCheckBox).isChecked());
        assertTrue(switchOf(R.id.ecCheckbox).isChecked());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.reloadDemoTour).getVisibility());
        // The connection mode switch stays hidden unless isEmployeeAppDevice is set, as the later
        // tests show.
        assertEquals(View.GONE, switchOf(R.id.modusButton).getVisibility());
    }

    @Test
    public void switchesStoreTheirSettings() {
        openSettings();

        // Each click flips a switch from its starting state: gps, phone and store navigation start
        // off, while ec starts on.
        switchOf(R.id.toggleGpsButton).performClick();
        switchOf(R.id.togglePhoneButton).performClick();
        switchOf(R.id.ecCheckbox).performClick();
        switchOf(R.id.toggleNavStoreButton).performClick();

        assertTrue(settings.getBoolean("gps", false));
        assertTrue(settings.getBoolean("phone", false));
        // The default is true, so this only passes if the click really stored false.
        assertFalse(settings.getBoolean("ecEnabled", true));
        assertTrue(settings.getBoolean("navToStore", false));
        assertEquals(View.VISIBLE, orders.findViewById(R.id.navigate_to_store).getVisibility());
    }

    @Test
    public void connectionModeSwitchGoesOfflineAndBackOnline() {
        settings.edit().putBoolean("isEmployeeAppDevice", true).commit();
        openSettings();
        Switch modus = switchOf(R.id.modusButton);
        assertEquals(View.VISIBLE, modus.getVisibility());
        // connectionModus is not seeded, and the switch starts checked, which means online.
        assertTrue(modus.isChecked());

        modus.performClick();
        assertFalse(settings.getBoolean("connectionModus", true));
        assertEquals(View.VISIBLE, orders.findViewById(R.id.offlineInfo).getVisibility());

        modus.performClick();
        assertTrue(settings.getBoolean("connectionModus", false));
        // Going back online makes offlineInfo INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, orders.findViewById(R.id.offlineInfo).getVisibility());
    }

    @Test
    public void offlineModeStaysOfflineAfterARestart() {
        settings.edit().putBoolean("isEmployeeAppDevice", true).putBoolean("connectionModus", false).commit();
        openSettings();

        // Opening the drawer must not overwrite the stored offline setting, and the switch must
        // reflect it unchecked.
        assertFalse(settings.getBoolean("connectionModus", true));
        assertFalse(switchOf(R.id.modusButton).isChecked());
    }
}
