/*
 * Runs as a background Android IntentService whose loop posts each queued location fix as an
 * "updateLocation" JSON message and drops the fixes the server answers with HTTP 201. Each loop
 * pass also may start two worker threads, each skipped while its own flag shows one running. One
 * downloads a tour from a URL stored in preferences and merges the current tour's payment and
 * delivery flags into it. The other reports delivered orders with "orderPaid" messages. The tour
 * is shared as the CurrentDrivenTour singleton and as JSON under "currentDrivenTour" in the
 * "FahrerAppSettings" preferences, both read and written by these threads. onStartCommand sets
 * running and onDestroy clears it, which ends the loop at its next check.
 */
package com.payment.fahrerapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {

    /**
     * Checked at the top of every loop pass; onStartCommand sets it true and onDestroy sets it
     * false.
     */
    private boolean running = true;
    /**
     * Set and cleared inside the download worker itself, so a pass that finds it true starts no
     * download and does not handle a pending tour delete.
     */
    private boolean tourDownloadRunning = false;
    /**
     * Set and cleared inside the status worker; while it is true, checkDrivenTourStatus starts no
     * new worker.
     */
    private boolean statusSyncRunning = false;

    /**
     * Assigned the very list held by the AllLocations singleton, so removing a fix here removes it
     * from that shared list too.
     */
    public List<Location> allLocations;

    public UploadService() {
        super("UploadService");
    }
    public UploadService(String name) {
        super(name);
    }

    /**
     * Retry budget for a manual tour update: set to 3 when manualUpdate is on and the counter is
     * 0, lowered on each failed download, reset to 0 on success. With three failures it goes 3, 2,
     * 1, 0, and the third failure drops the request.
     */
    private int downloadCounter = 0;

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try {
            uploadLocations();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The super call queues the intent for onHandleIntent; running is reset to true so a
        // restart after onDestroy loops again. START_NOT_STICKY keeps the system from recreating
        // the service after it is killed.
        super.onStartCommand(intent, flags, startId);
        running = true;

        return START_NOT_STICKY;
    }

    public void uploadLocations() throws InterruptedException {
        // deviceId is read once, so a later change is seen only after the service starts again.
        SharedPreferences settings = getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
        String deviceId = settings.getString("deviceId", "");

        while (running) {
            try {
                // Fetched again on every pass so fixes added since the last pass are sent.
                allLocations = AllLocations.getInstance().allLocations;

                if (allLocations.size() > 0) {
                    // One POST per fix; a fix that fails to send stays in the list and is tried on
                    // a later pass.
                    for (int i = 0; i < allLocations.size(); i++) {
                        HttpURLConnection urlConnection = null;
                        try {
                            // The query parameter uses the deviceId read from preferences; each
                            // fix also carries its own deviceId inside the payload.
                            URL url = new URL("https://msg.delivery.example/message/?deviceId=" + deviceId);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setDoOutput(true);
                            urlConnection.setDoInput(true);
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.setRequestMethod("POST");

                            JSONObject sendObject = new JSONObject();

                            // utitlity structure
                            JSONObject jsonObject = new JSONObject();

                            // location object
                            jsonObject.put("latitude", allLocations.get(i).latitude);
                            jsonObject.put("longitude", allLocations.get(i).longitude);
                            jsonObject.put("accuracy", allLocations.get(i).accuracy);
                            jsonObject.put("altitude", allLocations.get(i).altitude);
                            jsonObject.put("bearing", allLocations.get(i).bearing);
                            jsonObject.put("speed", allLocations.get(i).speed);
                            jsonObject.put("timeOfFix", allLocations.get(i).timeOfFix);
                            jsonObject.put("deviceId", allLocations.get(i).deviceId);

                            // location object to send
                            sendObject.put("message", "updateLocation");
                            // The location goes as a JSON string inside the outer object, e.g.
                            // {"message":"updateLocation","payload":"{\"latitude\":...}"}, not as
                            // a nested object.
                            sendObject.put("payload", jsonObject.toString());

                            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                            out.write(sendObject.toString());
                            out.flush();

                            // Only 201 counts as delivered; any other status or an exception
                            // leaves the fix queued.
                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                                allLocations.remove(i);
                            }
                        } catch (Exception e) {
                        } finally {
                            // Runs after success, failure or exception, so every opened connection
                            // is released.
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                }

                // Both checks start their own threads and return at once; this loop does not wait
                // for them. The tour check goes first, so a delete it handles is done before the
                // status pass reads and stores the tour (else that pass brings the tour back).
                checkNewDrivenTour();
                checkDrivenTourStatus(deviceId);

                // One-second pause between passes; an exception anywhere in the pass takes the
                // 15-second pause below instead.
                Thread.sleep(1000);
            } catch (Exception e) {
                // If this sleep is interrupted, the InterruptedException leaves uploadLocations
                // and onHandleIntent only prints it, ending the loop.
                Thread.sleep(15000);
            }
        }
    }

    private void checkNewDrivenTour() {

        if (!tourDownloadRunning) {

            final SharedPreferences settings = getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();

            final String urlString = settings.getString("urlString", "");
            final Boolean manualUpdate = settings.getBoolean("manualUpdate", false);

            // A manual update gets a fresh budget of three attempts only when no budget is left
            // over from before.
            if (manualUpdate) {
                if (downloadCounter == 0) {
                    downloadCounter = 3;
                }
            }
            // Read here on the calling thread; the delete below is done at once, not inside the
            // worker.
            final boolean deleteCurrentTour = settings.getBoolean("deleteCurrentTour", false);

            // With no stored URL, nothing is downloaded on this pass.
            if (urlString != "") {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tourDownloadRunning = true;

                            URL url = new URL(urlString);
                            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                            InputStream in = urlConnection.getInputStream();
                            InputStreamReader isw = new InputStreamReader(in);

                            // Reads the body one character at a time until the stream reports -1
                            // and appends each to result.
                            int data = isw.read();
                            String result = "";

                            while (data != -1) {
                                char current = (char) data;
                                data = isw.read();
                                result += current;
                            }

                            // The response must be a JSON object whose "drivenTour" field holds
                            // the tour as a JSON string, parsed again by Gson.
                            JSONObject jsonObject = new JSONObject(result);
                            Gson gson = new Gson();
                            DrivenTour newDrivenTour = gson.fromJson(jsonObject.getString("drivenTour"), DrivenTour.class);

                            DrivenTour drivenTour = CurrentDrivenTour.getInstance().getCurrentDrivenTour();
                            String drivenTourString = jsonObject.getString("drivenTour");

                            // Carries over flags only as true: if old order 17 is paid and new
                            // order 17 is not, the new one gets isPaid and the old payment fields.
                            // Orders missing from the new tour are dropped, and with no current
                            // tour the server string is stored unchanged.
                            if (drivenTour != null && drivenTour.orders != null) {
                                for (Order tempOrder : drivenTour.orders) {
                                    // Werte in neuen newDrivenTour übernehmen
                                    for (Order order : newDrivenTour.orders) {
                                        if (tempOrder.ordersId == order.ordersId) {
                                            if (tempOrder.isPaid) {
                                                order.isPaid = true;
                                                order.paymentType = tempOrder.paymentType;
                                                order.paymentTypeName = tempOrder.paymentTypeName;
                                            }

                                            if (tempOrder.isPaidSended) {
                                                order.isPaidSended = true;
                                            }

                                            if (tempOrder.isDelivered) {
                                                order.isDelivered = true;
                                            }
                                        }
                                    }
                                }

                                // Serialised again so the merged flags, not the server's copy, are
                                // what gets stored.
                                drivenTourString = new Gson().toJson(newDrivenTour);

                                notifyUser("FahrerApp", "Die Tour wurde aktualisiert");

                            } else {
                                notifyUser("FahrerApp", "Neue Tour wurde geladen");
                            }

                            editor.putString("currentDrivenTour", drivenTourString);
                            CurrentDrivenTour.getInstance().setCurrentDrivenTour(newDrivenTour);
                            // Removing the URL and resetting manualUpdate and the counter keeps
                            // the next pass from downloading the same tour again.
                            editor.remove("urlString");
                            editor.putBoolean("manualUpdate", false);
                            downloadCounter = 0;
                            editor.commit();
                        } catch (Exception e) {
                            notifyUser("FahrerApp", "Tour konnte nicht geladen werden");

                            downloadCounter--;

                            if (downloadCounter <= 0) {
                                // Only a manual update is given up once its budget is spent; a URL
                                // stored without manualUpdate stays and is tried again on each
                                // later pass.
                                if (manualUpdate) {
                                    editor.remove("urlString");
                                    editor.putBoolean("manualUpdate", false);
                                    editor.commit();
                                    downloadCounter = 0;
                                }
                            }
                        } finally {
                            // Cleared in finally so a failed download does not block later ones.
                            tourDownloadRunning = false;
                        }
                    }
                });
                thread.start();
            }
            // Clears the tour from the singleton and from preferences, removes any pending URL,
            // and removes the delete flag itself so the delete runs once.
            if (deleteCurrentTour) {
                CurrentDrivenTour.getInstance().setCurrentDrivenTour(null);
                editor.remove("currentDrivenTour");
                editor.remove("urlString");
                editor.remove("deleteCurrentTour");
                editor.commit();

                notifyUser("FahrerApp", "Die Tour wurde beendet");
            }
        }
    }

    /**
     * The exceptions it declares are not thrown by its own body; errors inside the worker end that
     * worker's pass silently.
     */
    public void checkDrivenTourStatus(final String deviceId) throws IOException, JSONException {

        if (!statusSyncRunning) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        statusSyncRunning = true;

                        SharedPreferences settings = getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        // After a restart the singleton may be empty, so the stored JSON is loaded
                        // first; an empty stored string means no tour and the worker returns, with
                        // finally still clearing the flag.
                        if (CurrentDrivenTour.getInstance().getCurrentDrivenTour() == null) {
                            String drivenTourString = settings.getString("currentDrivenTour", "");

                            if (drivenTourString == "") {
                                return;
                            }

                            DrivenTour drivenTour = new Gson().fromJson(drivenTourString, DrivenTour.class);
                            CurrentDrivenTour.getInstance().setCurrentDrivenTour(drivenTour);
                        }

                        if (CurrentDrivenTour.getInstance().getCurrentDrivenTour() != null
                                && CurrentDrivenTour.getInstance().getCurrentDrivenTour().orders != null) {
                            for (Order order : CurrentDrivenTour.getInstance().getCurrentDrivenTour().orders) {
                                // Orders with paymentType 1, 2 or 30 are reported only once paid;
                                // e.g. a delivered, unpaid order with paymentType 5 is sent with
                                // isPaid false, one with type 2 waits.
                                if (order.isPaid || (order.paymentType != 1 && order.paymentType != 2 && order.paymentType != 30)) {

                                    // Each qualifying order is sent once it is delivered and until
                                    // the server confirms it.
                                    if (order.isDelivered && !order.isPaidSended) {
                                        HttpURLConnection urlConnection = null;

                                        URL url = new URL("https://msg.delivery.example/message/?deviceId=" + deviceId);
                                        urlConnection = (HttpURLConnection) url.openConnection();
                                        urlConnection.setDoOutput(true);
                                        urlConnection.setDoInput(true);
                                        urlConnection.setRequestProperty("Content-Type", "application/json");
                                        urlConnection.setRequestMethod("POST");
                                        JSONObject sendObject = new JSONObject();

                                        // utitlity structure
                                        JSONObject jsonObject = new JSONObject();

                                        // payment object
                                        jsonObject.put("ordersId", order.ordersId);

                                        // A missing tip is sent as the string "0".
                                        if (order.tip == null) {
                                            jsonObject.put("tip", "0");
                                        } else {
                                            jsonObject.put("tip", order.tip);
                                        }

                                        // payment object to send
                                        sendObject.put("message", "orderPaid");
                                        jsonObject.put("paymentType", order.paymentType);
                                        jsonObject.put("isPaid", order.isPaid);
                                        sendObject.put("payload", jsonObject.toString());

                                        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                                        out.write(sendObject.toString());
                                        out.flush();

                                        // Only a 201 marks the order as sent; otherwise it is sent
                                        // again on a later pass. An exception here ends the pass
                                        // before the tour is written back below.
                                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                                            order.setOrderIsPaidSended();
                                        }
                                    }
                                }
                            }

                            // Writes the whole tour back after each pass so the sent flags survive
                            // a restart.
                            String drivenTourString = new Gson().toJson(CurrentDrivenTour.getInstance().getCurrentDrivenTour());
                            editor.putString("currentDrivenTour", drivenTourString);
                            editor.commit();
                        } else {
                            // A tour without an orders list is discarded and stored as an empty
                            // string.
                            CurrentDrivenTour.getInstance().setCurrentDrivenTour(null);
                            editor.putString("currentDrivenTour", "");
                            editor.commit();
                        }

                    } catch (Exception e) {

                    } finally {
                        // Cleared in finally, so early returns and exceptions still let the next
                        // pass start a worker.
                        statusSyncRunning = false;
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Also called from the worker threads; each call builds a notification on the application
     * context whose intent targets OrdersActivity.
     */
    public void notifyUser(String title, String text) {
        Context context = getApplicationContext();

        MyNotificationManager notificationManager = new MyNotificationManager(context);
        notificationManager.showNotification(title, text, new Intent(context, OrdersActivity.class));
    }
}
