package com.payment.fahrerapp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from its launcher activity, MainActivity, and prints what the
 * screen shows. -Dapp.steps="Label;scan:TEXT;wait:SECONDS" runs the steps in turn and prints the
 * screen after each: a label taps the visible view with that text (a switch's label taps the
 * switch), scan: hands TEXT to the scanning screen as a scanned QR code, wait: keeps the app
 * running (its background work) that many seconds, its clock following real time.
 * The services that the app starts or binds run as the system would run them, and the
 * notifications it posts are printed as its toasts are.
 * Not a test: README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private Activity current;
    /**
     * Toasts are only appended, so printing resumes at this count.
     */
    private int toastsSeen;
    /**
     * The manager returns every posted notification on each call, so the ones seen are kept to
     * queue each only once.
     */
    private final List<Notification> notificationsSeen = new ArrayList<>();
    private final List<String> notificationsToPrint = new ArrayList<>();
    /** The services running, by class name: a started one with its controller, a bound one with none. */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * One counter for all started services. Each start command gets the next id, starting at 1.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user grants what the app asks for at its first start
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the system creates the app's providers at its start; the push client's makes the token
        AppServerRule.startPushClient();
        // Robolectric then creates and binds the service that the app binds, and hands over its binder
        System.setProperty("robolectric.bindRealServices", "true");
        // setup() takes the activity through create, start and resume, as for a screen that is
        // shown.
        current = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Follows the activities MainActivity starts, so the first print shows the screen it leads
        // to.
        follow();
        print();
        // An unset property gives one empty step, which is skipped below.
        for (String step : System.getProperty("app.steps", "").split(";")) {
            step = step.trim();
            // A scan step on a screen that takes no scan result falls through and is tapped as the
            // label "scan:TEXT".
            if (step.startsWith("scan:") && current instanceof ZXingScannerView.ResultHandler) {
                System.out.println("> scan " + step.substring(5));
                ((ZXingScannerView.ResultHandler) current).handleResult(new Result(step.substring(5), null, null, BarcodeFormat.QR_CODE));
            } else if (step.startsWith("wait:")) {
                System.out.println("> wait " + step.substring(5) + " s");
                long last = System.currentTimeMillis();
                // The value must be whole seconds, or Long.parseLong throws and ends the run.
                for (long end = last + Long.parseLong(step.substring(5)) * 1000; last < end; ) {
                    Thread.sleep(100);
                    long now = System.currentTimeMillis();
                    // The looper's clock moves on by the real time that passed, e.g. a 100 ms
                    // sleep that took 103 ms advances it 103 ms. Delayed posts then fire when they
                    // would in real time.
                    ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
                    last = now;
                    // Activities and services started while waiting are taken up within the same
                    // round.
                    follow();
                }
            } else if (!step.isEmpty()) {
                System.out.println("> tap \"" + step + "\"");
                // a button before a plain text of the same words (the settings title vs. the menu's "Einstellungen")
                View v = find(root(), step, true);
                // Otherwise any visible text with these words is used.
                v = v != null ? v : find(root(), step, false);
                if (v == null) {
                    System.out.println("  (nothing visible shows \"" + step + "\")");
                    // A step with no match prints no screen.
                    continue;
                }
                switchBeside(v).performClick();
                // The click's posted work runs before the drawers are slid.
                ShadowLooper.idleMainLooper();
                slideDrawers(current.getWindow().getDecorView());
            } else {
                // Empty steps print nothing.
                continue;
            }
            follow();
            print();
        }
    }

    /** Opens each activity the current one starts and runs each service, as the system would. */
    private void follow() {
        // At most 10 hops, so activities that keep starting one another cannot loop forever.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            runServices();
            Intent next = shadowOf(current).getNextStartedActivity();
            // The intent is taken off the queue either way. One without a component is not opened.
            if (next == null || next.getComponent() == null) {
                return;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // The previous activity is neither paused nor finished here.
                current = Robolectric.buildActivity(cls, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the app's services that it started or bound since the last call, and reports them as
     * running, as the system does: a started service is created once and gets each start command
     * (an IntentService's work runs on its own thread); a binding is served by Robolectric's real
     * binding. Stopped services are no longer reported.
     */
    private void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = running.remove(serviceName(stopped));
            // A bound service has no controller, so its stop only removes it from the list.
            if (controller != null) {
                controller.destroy();
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = serviceName(intent);
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                if (!IntentService.class.isAssignableFrom(cls)) {
                    // the app binds its other services
                    running.putIfAbsent(name, null);
                    continue;
                }
                ServiceController<? extends Service> controller = running.get(name);
                // The service is created once, and later start intents reach the same instance.
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    running.put(name, controller);
                }
                // The intent replaces the one the service last got. An IntentService's work runs
                // on its worker thread, so it can finish after this returns.
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            infos.add(info);
        }
        // The activity manager's list is replaced by this set, so the app's check for a running
        // service sees only these.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (!notificationsSeen.contains(n)) {
                notificationsSeen.add(n);
                // A missing title or text prints as "null".
                notificationsToPrint.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** The class of the app's service that the intent resolves to through the manifest. */
    private static String serviceName(Intent intent) {
        // An intent that resolves to no service of the app gives a NullPointerException here.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    private View root() {
        // Only the latest dialog counts. While it shows, taps and prints go to it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current.getWindow().getDecorView();
    }

    private void print() {
        // Compared by reference: a root other than the activity's means the dialog is showing.
        System.out.println("=== " + current.getClass().getSimpleName() + (root() != current.getWindow().getDecorView() ? " (dialog)" : ""));
        List<String> lines = new ArrayList<>();
        collect(root(), lines);
        for (String line : lines) {
            System.out.println("  " + line);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("  toast: " + textOf(toasts.get(toastsSeen)));
        }
        for (String notification : notificationsToPrint) {
            System.out.println("  notification: " + notification);
        }
        // Each notification is printed only once.
        notificationsToPrint.clear();
    }

    private static String textOf(Toast toast) {
        try {
            // The text comes from the shadow's private field. If that field cannot be read, the
            // text of the latest toast is printed, which fits only the last of several toasts.
            java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return String.valueOf(text.get(shadowOf(toast)));
        } catch (ReflectiveOperationException e) {
            return ShadowToast.getTextOfLatestToast();
        }
    }

    private static void collect(View v, List<String> out) {
        // A view that is not visible hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A checkable with empty text is still listed, so an unlabelled switch shows its state.
        if (v instanceof TextView && (((TextView) v).getText().length() > 0 || v instanceof Checkable)) {
            String kind = v instanceof Checkable ? (((Checkable) v).isChecked() ? "[x] " : "[ ] ")
                    : v.isClickable() || v.hasOnClickListeners() ? "[button] " : "";
            out.add(kind + ((TextView) v).getText().toString().replace('\n', ' '));
        } else if (v instanceof EditText && ((EditText) v).getHint() != null) {
            out.add("[field] " + ((EditText) v).getHint());
        }
        // Each view comes before its children, so lines run depth first in layout order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Nothing draws frames here: slides a drawer that the tap opened or closed to its end, as frames would. */
    private static void slideDrawers(View v) {
        if (v instanceof DrawerLayout) {
            // A second of looper time passes, then computeScroll settles the drawer as a drawn
            // frame would. The last idle runs what that posts.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            v.computeScroll();
            ShadowLooper.idleMainLooper();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                slideDrawers(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** A plain label beside a switch stands for the switch: the user taps the switch. */
    private static View switchBeside(View label) {
        // Only a label that is not clickable is redirected, to the first visible Checkable in its
        // row.
        if (!label.isClickable() && label.getParent() instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) label.getParent();
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof Checkable && row.getChildAt(i).getVisibility() == View.VISIBLE) {
                    return row.getChildAt(i);
                }
            }
        }
        return label;
    }

    private static View find(View v, String label, boolean clickable) {
        // The search is depth first and returns the first visible match.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The trimmed text must equal the label exactly, case included.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(label) && (!clickable || v.isClickable())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
