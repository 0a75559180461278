package com.payment.fahrerapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from its launcher activity, MainActivity, and prints what the
 * screen shows. -Dapp.click="Label1,Label2" taps the visible views with those texts in turn,
 * printing the screen after each tap. Not a test: README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private Activity current;

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // the user grants what the app asks for at its first start
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        current = Robolectric.buildActivity(MainActivity.class).setup().get();
        follow();
        print();
        String clicks = System.getProperty("app.click", "");
        for (String label : clicks.split(",")) {
            if (label.trim().isEmpty()) {
                continue;
            }
            System.out.println("> tap \"" + label.trim() + "\"");
            View v = find(root(), label.trim());
            if (v == null) {
                System.out.println("  (nothing visible shows \"" + label.trim() + "\")");
                continue;
            }
            v.performClick();
            ShadowLooper.idleMainLooper();
            follow();
            print();
        }
    }

    /** Opens each activity the current one starts, as the system would. */
    private void follow() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = Robolectric.buildActivity(cls, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current.getWindow().getDecorView();
    }

    private void print() {
        System.out.println("=== " + current.getClass().getSimpleName() + (root() != current.getWindow().getDecorView() ? " (dialog)" : ""));
        List<String> lines = new ArrayList<>();
        collect(root(), lines);
        for (String line : lines) {
            System.out.println("  " + line);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String kind = v instanceof Checkable ? (((Checkable) v).isChecked() ? "[x] " : "[ ] ")
                    : v.isClickable() || v.hasOnClickListeners() ? "[button] " : "";
            out.add(kind + ((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(label)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
