package com.payment.fahrerapp;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import appserver.AppServer;

import com.google.firebase.iid.FirebaseInitProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's server stand-in (stubs/appserver) on port 443 for one test; the test JVM maps the
 * server's host names to this machine and trusts its certificate (surefire argLine).
 */
public class AppServerRule extends ExternalResource {

    public AppServer server;
    private ServiceController<UploadService> uploadService;

    @Override
    protected void before() throws Exception {
        // 443 is the https default port, so host names mapped to this machine reach the server
        // without a port. The password opens the keystore file.
        server = new AppServer().start(443, "stubs/appserver/server.p12", "appserver".toCharArray());
    }

    @Override
    protected void after() {
        // Only a test that called startUploadService has a service to stop.
        if (uploadService != null) {
            // ends the service's loop and waits (up to 10 s) for its worker to leave
            uploadService.destroy();
            // The server stops only after the worker thread has left or 10 s have passed. An
            // interrupt ends the wait early.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && uploadWorkerAlive(); ) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        server.stop();
    }

    /** Starts the upload service as OrdersActivity does; it is stopped after the test. */
    public void startUploadService() {
        // Flags 0 and start id 1, as for a first start.
        uploadService = Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
    }

    private static boolean uploadWorkerAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // IntentService names its worker thread "IntentService[" plus the name given to its
            // constructor, so this matches only while UploadService passes "UploadService".
            if (t.getName().equals("IntentService[UploadService]")) {
                return true;
            }
        }
        return false;
    }

    /** Idles the main looper until the condition holds, for at most 30 s. */
    public static void await(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            // Each round runs the main thread's posted work before the check, and background
            // threads get 50 ms between rounds.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // An interrupt also ends up here, so it fails the test as well.
        fail("timed out waiting for " + what);
    }

    /**
     * Does what the system does at the app's start and Robolectric leaves out: creates the content
     * providers of the manifest (the push client's among them), then runs the service that the
     * intent the push client sent resolves to. Returns the push token the app then holds.
     */
    @SuppressWarnings("unchecked")
    public static String startPushClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            // Each provider class named in the manifest must be on the classpath, or
            // ClassNotFoundException ends the call.
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        // The push client's event must be the first started service, or the assert fails.
        Intent event = shadowOf(app).getNextStartedService();
        assertEquals(FirebaseInitProvider.INSTANCE_ID_EVENT, event.getAction());
        ResolveInfo service = app.getPackageManager().resolveService(event, 0);
        Robolectric.buildService((Class<? extends Service>) Class.forName(service.serviceInfo.name), event).create().startCommand(0, 1);
        return SharedPrefManager.getInstance(app).getToken();
    }

    /** A tour as the server sends it, with the given orders. */
    public static String tour(int drivenToursId, String... orders) {
        // The orders are inserted as raw JSON and joined with commas. No orders give an empty
        // array.
        return "{\"drivenToursId\":" + drivenToursId + ",\"orders\":[" + String.join(",", orders) + "]}";
    }

    /** An order as the server sends it; more holds further fields, e.g. "\"isPaid\":true". */
    public static String order(int ordersId, int paymentType, String more) {
        // ordersId also serves as the order number, as a string. An empty more adds no comma, so
        // the JSON stays valid.
        return "{\"ordersId\":" + ordersId + ",\"orderNumberEoN\":\"" + ordersId + "\",\"customerStringLong\":\"Max Mustermann, Bahnhofstr. 5, 66606 St. Wendel\","
                + "\"customerAddressString\":\"Bahnhofstr. 5, 66606 St. Wendel\",\"phoneNumbersString\":\"068511234567\",\"email\":\"kunde@mail.example\","
                + "\"sumToPay\":14.6,\"orderItemStringForEShopWithNewline\":\"1x Pizza 7,30 €\\r\\n\",\"requestedDeliveryTime\":1510672542423,"
                + "\"orderDatetime\":1510669645980,\"calculatedTimeAtCustomer\":1510673441477,\"comment\":\"\",\"paymentType\":" + paymentType
                + (more.isEmpty() ? "" : "," + more) + "}";
    }
}
