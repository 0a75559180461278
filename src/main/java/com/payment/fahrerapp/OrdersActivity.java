/*
 * Shows the driver's current tour as an order list, restoring the tour from the
 * "FahrerAppSettings" preferences as JSON through Gson into the CurrentDrivenTour singleton. A
 * Handler loop runs every 3 seconds. onResume posts it and onStop clears it. On each tick it
 * refreshes the adapter, loads a tour that has appeared in preferences, switches between the list
 * and the empty-state text, and binds or stops LocationService and starts UploadService in "live"
 * mode. The options menu fills and opens a right-side settings drawer whose controls write
 * straight to those preferences. Store-address dialogs and map navigation read the same
 * preferences. When the payment singletons are set, onCreate offers to email a receipt and clears
 * them afterwards.
 */
package com.payment.fahrerapp;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.SendReceiptListener;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class OrdersActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Filled in by locationServiceConnection once the bound LocationService connects, through the
     * cast of its binder.
     */
    LocationService locationService;
    /**
     * Preferences file read and written throughout this activity. uploadCustomerComment,
     * uploadCustomerEmail and initHandler spell the same name out as a literal, so a rename must
     * touch those places too.
     */
    public static final String SETTINGS_NAME = "FahrerAppSettings";

    /**
     * Adapter over the current tour's orders. It is created either in onCreate or by the refresh
     * loop when the list has no adapter, and the loop calls updateOrders on it every tick while it
     * is non-null.
     */
    public myOrderItemAdapter adapter;
    /**
     * Static typefaces loaded from assets in onCreate. They are null until onCreate has run once.
     */
    public static Typeface myCustomFont;
    public static Typeface myCustomFontBold;

    /**
     * Shown only while the "navToStore" preference is true. The settings switch also changes its
     * visibility directly, so the main screen updates without a restart.
     */
    public Button navigateToStoreButton;

    /**
     * Set true when the location service connects and false when the system reports it
     * disconnected.
     */
    boolean locationServiceBound = false;

    public Object object;
    /**
     * Banner for offline mode. The connection-mode switch in the settings drawer shows it when
     * turned off and hides it when turned on.
     */
    public TextView offlineInfo;

    /**
     * Main-thread handler that drives the 3-second refresh loop. onStop removes every callback
     * posted to it, and onResume posts a new loop.
     */
    public final Handler handler = new Handler();

    /**
     * The binding connection handed to bindService in initHandler. It is also stored in
     * CurrentLocationService, so a later tick can unbind with exactly the same connection object.
     */
    private ServiceConnection locationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            //cast the IBinder and get LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) iBinder;
            // The cast holds only when the bound service returns its LocalBinder from onBind.
            locationService = binder.getService();
            locationServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this when the service's process is lost. A normal unbindService
            // call does not trigger it.
            locationServiceBound = false;
        }
    };

    /**
     * Builds the order screen. It warns if GPS is off, sets fonts and the toolbar, and writes the
     * connectionModus default. It restores the tour from preferences when the singleton is empty,
     * then shows either the list or the empty-state text. Finally it wires store navigation and,
     * when a payment has just finished, opens the receipt dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_gp);

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked. Network-based location being on does not suppress the
        // warning dialog.
        boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (statusOfGPS == false) {
            showGPSDisabledAlertToUser();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        //disable drawer swiping, only can be opened via menu
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        //get custom fonts for ui
        myCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Lato-Light.ttf");
        // Both fonts have to load before the view setup below uses them. createFromAsset throws a
        // RuntimeException if the asset path does not exist.
        myCustomFontBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Semibold.ttf");

        //offline info
        offlineInfo = (TextView) findViewById(R.id.offlineInfo);
        offlineInfo.setTypeface(myCustomFontBold);

        //set toolbar and toolbar icon
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the activity theme has no action bar, so these
        // calls require a theme that provides one.
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setIcon(R.drawable.logo2);
        supportActionBar.setDisplayShowTitleEnabled(false);

        //title in odersActivity
        AutoFitTextView orderListHeader = (AutoFitTextView) findViewById(R.id.orderListHeader);
        orderListHeader.setText("DEINE AKTUELLEN BESTELLUNGEN");

        navigateToStoreButton = (Button) findViewById(R.id.navigate_to_store);

        TextView noDrivenTour = (TextView) findViewById(R.id.noDrivenTour);
        noDrivenTour.setTypeface(myCustomFont);

        orderListHeader.setTypeface(myCustomFont);
        Button reloadButton = (Button) findViewById(R.id.reloadButton);
        navigateToStoreButton.setTypeface(myCustomFont);

        //set up adapter
        ListView listView = (ListView) findViewById(R.id.listView);

        //modus
        SharedPreferences sharedPref = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        // One editor collects the defaults written here. Nothing is persisted until the commit
        // further down.
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        //init modus in case its empty
        if (!sharedPref.contains("connectionModus")) {
            // The default is true, the online mode. The settings drawer reads the same key with
            // the same default, so both agree before the user ever touches the switch.
            sharedPrefEditor.putBoolean("connectionModus", true);
        }

        sharedPref.getString("urlString", "");

        // The navToStore flag defaults to false. The button then uses GONE rather than INVISIBLE,
        // so it takes no layout space.
        Boolean navToStore = sharedPref.getBoolean("navToStore", false);

        if (navToStore == true) {
            navigateToStoreButton.setVisibility(View.VISIBLE);
        } else {
            navigateToStoreButton.setVisibility(View.GONE);
        }

        // The reload button is always hidden here and is not shown anywhere in this class.
        reloadButton.setVisibility(View.INVISIBLE);

        // A synchronous commit stores the connectionModus default before the settings drawer can
        // read it.
        sharedPrefEditor.commit();

        //check if current driver tour exists
        if (CurrentDrivenTour.getInstance().getCurrentDrivenTour() == null) {
            // The key holds the tour as a JSON string. A missing key yields the empty default.
            String drivenTour = sharedPref.getString("currentDrivenTour", "");

            if (drivenTour != "") {
                Gson gson = new Gson();
                // Gson maps the stored JSON onto DrivenTour. Malformed JSON throws
                // JsonSyntaxException, which is not caught here and would end onCreate.
                DrivenTour driverTour = gson.fromJson(drivenTour, DrivenTour.class);
                CurrentDrivenTour.getInstance().setCurrentDrivenTour(driverTour);
            }
        }

        //check if current driver tour exists (update)
        if (CurrentDrivenTour.getInstance().getCurrentDrivenTour() != null && CurrentDrivenTour.getInstance().getCurrentDrivenTour().orders != null) {
            // Both the tour and its orders list must be non-null. A tour without an orders list
            // falls to the empty-state branch.
            adapter = new myOrderItemAdapter(this, CurrentDrivenTour.getInstance().getCurrentDrivenTour().orders);
            CurrentDrivenTour.getInstance().getCurrentDrivenTour();
            listView.setVisibility(View.VISIBLE);
            orderListHeader.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the hidden views' layout space, so the list and the empty text
            // overlap in place when swapped.
            noDrivenTour.setVisibility(View.INVISIBLE);
            listView.setAdapter(adapter);
        } else {
            listView.setVisibility(View.INVISIBLE);
            orderListHeader.setVisibility(View.INVISIBLE);
            noDrivenTour.setVisibility(View.VISIBLE);
        }

        //on click for navigating to store address
        navigateToStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getStoreAddress returns "" only when both the street and the zip/city are empty.
                // The dialog then asks for them and, because startNavigation is true, navigates
                // right after saving.
                if (getStoreAddress().equals("")) {
                    showStoreAddressDialog(true, "Navigieren");
                } else {
                    try {
                        // A 0,0 position with a q parameter asks the maps app to search by text.
                        // For example, street "Ring 4" and zip/city "10 X" give
                        // "geo:0,0?q=Ring+4+10+X".
                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + getStoreAddress());

                        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                        // Attempt to start an activity that can handle the Intent
                        startActivity(mapIntent);
                    } catch (Exception e) {
                        // startActivity throws ActivityNotFoundException when no installed app
                        // handles geo URIs. The catch reports it and reopens the address dialog so
                        // the address can be edited.
                        Toast.makeText(OrdersActivity.this, "Fehler in der Store Adresse. Aktualisiere die Daten!", Toast.LENGTH_LONG).show();
                        showStoreAddressDialog(true, "Navigieren");
                    }
                }
            }
        });

        //show customer email dialog when payment was finished
        if (CurrentMposUi.getInstance().currentMposUi != null && CurrentTransactionIdentifier.getInstance().currentTransactionIdentifier != "" && CurrentOrder.getInstance().currentOrder != null) {
            // The dialog reads CurrentOrder.currentOrder right away. onResume runs after onCreate
            // and sets it to null, so the order has to be captured here, before onResume runs.
            showCustomerEmailDialog();
        }
    }

    /**
     * Prefills a two-field dialog from the saved "storeStreet" and "storeZipcity" values and saves
     * both on the positive button. It then either opens maps, when startNavigation is true, or
     * confirms with a toast. positiveTextString labels that button and is passed on when the
     * dialog reopens after a failed navigation.
     */
    private void showStoreAddressDialog(boolean startNavigation, String positiveTextString) {
        //get saved store data
        final SharedPreferences sharedPref = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        // The button listener uses this editor. Its values are committed only when the user
        // confirms, so cancelling leaves the stored address as it was.
        final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        String storeStreet = sharedPref.getString("storeStreet", "");
        String storeZipcity = sharedPref.getString("storeZipcity", "");

        //set store address via dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflated with no parent because the dialog supplies its own container for the view.
        View view = inflater.inflate(R.layout.store_address_dialog, null);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setTitle("Store Adresse eingeben");

        final EditText inputStreet = (EditText) view.findViewById(R.id.inputStreet);
        final EditText inputStoreZipcity = (EditText) view.findViewById(R.id.inputZipcity);

        //check if address is already set in shared pref
        if(!storeStreet.equals("")) {
            inputStreet.setText(storeStreet);
        }

        if(!storeZipcity.equals("")) {
            inputStoreZipcity.setText(storeZipcity);
        }

        alertDialogBuilder.setPositiveButton(positiveTextString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both fields are saved even when empty. Clearing both makes getStoreAddress
                // return "" again, so the next tap on the store button asks for the address.
                sharedPrefEditor.putString("storeStreet", inputStreet.getText().toString());
                sharedPrefEditor.putString("storeZipcity", inputStoreZipcity.getText().toString());
                sharedPrefEditor.commit();

                //navigate to given store address directly
                if(startNavigation == true) {
                    try {
                        // getStoreAddress re-reads preferences after the commit above, so the
                        // address just entered is the one searched.
                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + getStoreAddress());

                        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                        // Attempt to start an activity that can handle the Intent
                        startActivity(mapIntent);
                    } catch (Exception e) {
                        Toast.makeText(OrdersActivity.this, "Fehler in der Store Adresse. Aktualisiere die Daten!", Toast.LENGTH_LONG).show();
                        // A failure reopens this same dialog with navigation on. The user can
                        // correct the address and retry as often as needed, or cancel.
                        showStoreAddressDialog(true, positiveTextString);
                    }
                } else {
                    Toast.makeText(OrdersActivity.this, "Store Adresse aktualisiert", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Cancelling leaves the editor uncommitted, so anything typed is dropped.
        alertDialogBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //nothing on cancel
            }
        });

        alertDialogBuilder
                .show();
    }

    /**
     * Returns "" only when both parts are empty. Otherwise it joins street and zip/city with "+"
     * and turns every space into "+". If only one part is set, the result starts or ends with "+".
     * For example, street "" and zip/city "10 X" give "+10+X".
     */
    private String getStoreAddress() {
        //get saved store address
        final SharedPreferences sharedPref = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        String storeStreet = sharedPref.getString("storeStreet", "");
        String storeZipcity = sharedPref.getString("storeZipcity", "");

        //check if address is set in settings
        if(storeStreet.equals("") && storeZipcity.equals("")) {
            return "";
        } else {
            //join street and zip/city and replace spaces for the geo query
            String storeAdress = storeStreet + "+" + storeZipcity;
            // String.replace swaps every occurrence, not only the first. For example, "Ring 4+10
            // X" becomes "Ring+4+10+X".
            storeAdress = storeAdress.replace(" ", "+");

            return storeAdress;
        }
    }

    private void uploadCustomerComment(final Order order, final String customerComment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //get device token
                final SharedPreferences sharedPref = getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
                String deviceId = sharedPref.getString("deviceId", "");

                //upload comment
                try {
                    HttpURLConnection httpcon = (HttpURLConnection) ((new URL("https://msg.delivery.example/message/?deviceId=" + deviceId).openConnection()));
                    httpcon.setDoOutput(true);
                    httpcon.setDoInput(true);
                    httpcon.setRequestProperty("Content-Type", "application/json");
                    httpcon.setRequestMethod("POST");

                    JSONObject jsonMain = new JSONObject();
                    JSONObject json = new JSONObject();
                    json.put("ordersId", order.ordersId);
                    json.put("comment", customerComment);

                    jsonMain.put("message", "changeOrderComment");
                    jsonMain.put("payload", json.toString());

                    OutputStreamWriter writer = new OutputStreamWriter(httpcon.getOutputStream());
                    writer.write(jsonMain.toString());
                    writer.flush();

                    int response = httpcon.getResponseCode();

                    if (response == HttpURLConnection.HTTP_CREATED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OrdersActivity.this, "Kommentar erfolgreich hochgeladen", Toast.LENGTH_SHORT).show();
                            }
                        });

                        //save customer comment
                        if(order.externalComment != null && order.externalComment != "") {
                            order.externalComment += "/" + customerComment;
                        } else {
                            order.externalComment = customerComment;
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OrdersActivity.this, "Fehler beim Hochladen des Kommentar. Erneut versuchen.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //show to user
                            Toast.makeText(OrdersActivity.this, "Fehler beim Hochladen des Kommentar. Erneut versuchen.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts a "changeCustomerEmail" message for the order on a new thread, keeping network I/O off
     * the main thread. The payload is the inner JSON turned into a string. The body therefore
     * carries an escaped JSON string, such as
     * {"message":"changeCustomerEmail","payload":"{\"ordersId\":...,\"email\":\"...\"}"}.
     */
    private void uploadCustomerEmail(final Order order, final String customerEmail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //get device token
                final SharedPreferences sharedPref = getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
                // The device id is read from preferences, with "" when never set, and appended to
                // the URL as the deviceId query parameter.
                String deviceId = sharedPref.getString("deviceId", "");

                //upload email
                try {
                    HttpURLConnection httpcon = (HttpURLConnection) ((new URL("https://msg.delivery.example/message/?deviceId=" + deviceId).openConnection()));
                    // setDoOutput(true) is required before getOutputStream can be used to write
                    // the POST body.
                    httpcon.setDoOutput(true);
                    httpcon.setDoInput(true);
                    httpcon.setRequestProperty("Content-Type", "application/json");
                    httpcon.setRequestMethod("POST");

                    // jsonMain is the envelope that names the message type. json carries the order
                    // id and the new address.
                    JSONObject jsonMain = new JSONObject();
                    JSONObject json = new JSONObject();
                    json.put("ordersId", order.ordersId);
                    json.put("email", customerEmail);

                    jsonMain.put("message", "changeCustomerEmail");
                    jsonMain.put("payload", json.toString());

                    OutputStreamWriter writer = new OutputStreamWriter(httpcon.getOutputStream());
                    writer.write(jsonMain.toString());
                    writer.flush();

                    // Reading the response code is what completes the exchange and waits for the
                    // server's reply. The value itself is discarded, and the caller gets no result
                    // either way.
                    httpcon.getResponseCode();
                } catch (final Exception e) {
                    //ignore failed upload
                }
            }
        }).start();
    }

    /**
     * Back only closes the left drawer when it is open. super is not called, so back never leaves
     * this screen from here, and the right-side settings drawer is not closed by it.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }


    /**
     * Removing all callbacks with a null token stops the pending refresh tick, so no tick runs
     * while the screen is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        //stop handler
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets CurrentOrder.currentOrder to null each time the screen returns to the foreground, then
     * posts the refresh loop through initHandler before calling super.
     */
    @Override
    protected void onResume() {
        CurrentOrder.getInstance().currentOrder = null;
        initHandler();
        super.onResume();
    }

    /**
     * Posts a runnable that first runs after 3000 ms and reposts itself at the end of every run.
     * Each tick refreshes the adapter and loads a tour newly stored in preferences. It shows the
     * list or the empty text, stops LocationService when there is no tour and GPS is off, binds
     * LocationService in live mode when GPS is on or a tour exists, and starts UploadService in
     * live mode.
     */
    private void initHandler()
    {
        //periodically refresh the tour list and keep location/upload services running
        handler.postDelayed(new Runnable() {
            // The preferences object is fetched once, when the runnable is built, and reused on
            // every tick.
            final SharedPreferences sharedPref = getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
            @Override
            public void run() {
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

                //modus
                String modus = sharedPref.getString("modus", "demo");

                //reload adapter
                if (adapter != null) {
                    // This runs before the tour reload below. A tour loaded on this same tick gets
                    // its list through the new adapter created further down, not through
                    // updateOrders.
                    adapter.updateOrders();
                }

                //check if current driver tour exists (new drivertour was uploaded)
                if (CurrentDrivenTour.getInstance().getCurrentDrivenTour() == null) {
                    String drivenTour = sharedPref.getString("currentDrivenTour", "");

                    if (drivenTour != "") {
                        Gson gson = new Gson();
                        DrivenTour driverTour = gson.fromJson(drivenTour, DrivenTour.class);

                        CurrentDrivenTour.getInstance().setCurrentDrivenTour(driverTour);
                    }
                }

                // The views are looked up again on every tick rather than kept in fields.
                ListView listView = (ListView) findViewById(R.id.listView);
                TextView noDrivenTour = (TextView) findViewById(R.id.noDrivenTour);
                AutoFitTextView orderListHeader = (AutoFitTextView) findViewById(R.id.orderListHeader);

                //driver tour exists (load it)
                boolean gps = sharedPref.getBoolean("gps", false);
                if (CurrentDrivenTour.getInstance().getCurrentDrivenTour() != null && CurrentDrivenTour.getInstance().getCurrentDrivenTour().orders != null) {
                    //check if listview already has adapter
                    if (listView.getAdapter() == null) {
                        adapter = new myOrderItemAdapter(OrdersActivity.this, CurrentDrivenTour.getInstance().getCurrentDrivenTour().orders);
                        listView.setAdapter(adapter);
                    }

                    listView.setVisibility(View.VISIBLE);
                    orderListHeader.setVisibility(View.VISIBLE);
                    noDrivenTour.setVisibility(View.INVISIBLE);
                } else {
                    //no driver tour set
                    sharedPrefEditor.putString("currentDrivenTour", "");
                    // Detaching the adapter here ensures a tour that appears later gets a fresh
                    // adapter built from its own orders list.
                    listView.setAdapter(null);
                    listView.setVisibility(View.INVISIBLE);
                    orderListHeader.setVisibility(View.INVISIBLE);
                    noDrivenTour.setVisibility(View.VISIBLE);

                    //unbind current service (if gps is deactivated)
                    if (gps == false) {
                        // Unbinding uses the connection stored in CurrentLocationService, and
                        // stopService uses the stored Intent. Both are set in the bind step below,
                        // and the inner null check requires that step to have run at least once.
                        if(isMyServiceRunning(LocationService.class) == true) {
                            if(CurrentLocationService.getInstance().currentLocationService != null) {
                                getApplicationContext().unbindService(CurrentLocationService.getInstance().locationServiceConnection);
                                getApplicationContext().stopService(CurrentLocationService.getInstance().currentLocationService);
                            }
                        }
                    }
                }

                //bind location service again (gps is activated or tour was uploaded)
                if ((gps == true || CurrentDrivenTour.getInstance().getCurrentDrivenTour() != null) && modus.equals("live")) {
                    // The running-service check keeps ticks from binding again while the service
                    // is already up.
                    if(isMyServiceRunning(LocationService.class) == false) {
                        if(CurrentLocationService.getInstance().currentLocationService == null) {
                            // The Intent and the connection are created once and kept in the
                            // CurrentLocationService singleton. Later ticks then unbind exactly
                            // the binding that was made.
                            CurrentLocationService.getInstance().currentLocationService = new Intent(OrdersActivity.this, LocationService.class);
                            CurrentLocationService.getInstance().locationServiceConnection = locationServiceConnection;
                        }
                        // Binding through the application context ties the binding to the app
                        // rather than to this activity. BIND_AUTO_CREATE creates the service if it
                        // is not already running.
                        getApplicationContext().bindService(CurrentLocationService.getInstance().currentLocationService, CurrentLocationService.getInstance().locationServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                }

                //start upload service with auto start
                if (isMyServiceRunning(UploadService.class) == false && modus.equals("live")) {
                    if (CurrentUploadService.getInstance().currentUploadService == null) {
                        CurrentUploadService.getInstance().currentUploadService = new Intent(OrdersActivity.this, UploadService.class);
                    }

                    // startService on a service that is already running would deliver another
                    // start command. The running check above avoids that.
                    getApplicationContext().startService(CurrentUploadService.getInstance().currentUploadService);
                }

                // Reposting at the end means each 3-second wait counts from the end of the
                // previous tick.
                handler.postDelayed(this, 3000);    // make it loop
            }
        }, 3000);    // runs this every three seconds
    }

    /**
     * Inflates the settings menu. Returning true makes the menu appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_gp, menu);
        return true;
    }

    /**
     * For the settings item, this toggles the right drawer. If the drawer is open it closes it.
     * Otherwise it closes the left drawer, attaches fresh listeners to every control, loads the
     * stored preference values into the switches, and opens the right drawer. Each opening
     * replaces the listeners set on the previous opening. Every other item goes straight to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        //open settings menu
        if (id == R.id.settings_action) {
            //get drawer layout object
            final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

            // The settings controls are looked up through the drawer, since the panel lives inside
            // drawer_layout.
            TextView gpsSettingsHeader = (TextView) drawer.findViewById(R.id.gpsSettingsHeader);
            TextView tourSettingsHeader = (TextView) drawer.findViewById(R.id.tourSettingsHeader);
            TextView phoneSettingsHeader = (TextView) drawer.findViewById(R.id.phoneSettingsHeader);
            TextView paymentTypesSettingsHeader = (TextView) drawer.findViewById(R.id.paymentTypesSettingsHeader);
            TextView modusSettingsHeader = (TextView) drawer.findViewById(R.id.modusSettingsHeader);
            TextView storeAddressSettingsHeader = (TextView) drawer.findViewById(R.id.storeAddressSettingsHeader);
            TextView navStoreSettingsHeader = (TextView) drawer.findViewById(R.id.navStoreSettingsHeader);
            TextView clearPaySettingsHeader = (TextView) drawer.findViewById(R.id.clearPaySettingsHeader);
            TextView deviceName = (TextView) drawer.findViewById(R.id.deviceName);

            final Switch modusButton = (Switch) drawer.findViewById(R.id.modusButton);

            Button deleteTourButton = (Button) drawer.findViewById(R.id.deleteTourButton);
            Button updateTourButton = (Button) drawer.findViewById(R.id.updateTourButton);
            Button reloadDemoTourButton = (Button) drawer.findViewById(R.id.reloadDemoTour);
            Button reloadPaymentTypesButton = (Button) drawer.findViewById(R.id.reloadpaymentTypesButton);
            Button storeAddressButton = (Button) drawer.findViewById(R.id.storeAddressButton);
            Button clearPayButton = (Button) drawer.findViewById(R.id.settingsClearPayButton);

            Switch barCheckBox = (Switch) drawer.findViewById(R.id.barCheckBox);
            Switch geniusPayCheckBox = (Switch) drawer.findViewById(R.id.geniusPayCheckBox);
            TextView modusText = (TextView) drawer.findViewById(R.id.modusText);

            final Switch ecSwitch = (Switch) drawer.findViewById(R.id.ecCheckbox);

            TextView barText = (TextView) drawer.findViewById(R.id.barText);
            TextView geniusPayText = (TextView) drawer.findViewById(R.id.geniusPayText);
            TextView ecText = (TextView) drawer.findViewById(R.id.ecText);

            TextView staticGpsText = (TextView) drawer.findViewById(R.id.staticGpsText);

            TextView settingsTextView = (TextView) drawer.findViewById(R.id.settingsTextView);
            TextView staticPhoneText = (TextView) drawer.findViewById(R.id.staticPhoneText);
            TextView staticNavStoreText = (TextView) drawer.findViewById(R.id.staticNavStoreText);

            final Switch toggleGPS = (Switch) drawer.findViewById(R.id.toggleGpsButton);

            final Switch togglePhoneSwitch = (Switch) drawer.findViewById(R.id.togglePhoneButton);

            final Switch toggleNavStoreSwitch = (Switch) drawer.findViewById(R.id.toggleNavStoreButton);

            //close settings drawer (on right side)
            if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                drawer.closeDrawer(GravityCompat.END);
                return true;
            }

            //close drawer (on left side)
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(GravityCompat.START);
            }

            // sharedPref and sharedPrefEditor are final so the listeners below can use them.
            // Several listeners take a fresh editor from sharedPref instead.
            final SharedPreferences sharedPref = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            String savedDeviceName = sharedPref.getString("deviceName", "");
            boolean gps = sharedPref.getBoolean("gps", false);
            boolean phone = sharedPref.getBoolean("phone", false);
            boolean connectionModus = sharedPref.getBoolean("connectionModus", true);
            final Boolean navToStore = sharedPref.getBoolean("navToStore", false);

            //show demo button only in demo modus
            String modus = sharedPref.getString("modus", "");
            if (modus.equals("demo")) {
                reloadDemoTourButton.setVisibility(View.VISIBLE);
            } else {
                reloadDemoTourButton.setVisibility(View.GONE);
            }

            //device name
            if (savedDeviceName == "") {
                deviceName.setText("Gerätename");
            } else {
                deviceName.setText(savedDeviceName);
            }

            //modus switch only for employee app devices
            boolean isEmployeeAppDevice = sharedPref.getBoolean("isEmployeeAppDevice", false);

            gpsSettingsHeader.setVisibility(View.VISIBLE);

            toggleGPS.setVisibility(View.VISIBLE);
            staticGpsText.setVisibility(View.VISIBLE);

            if (isEmployeeAppDevice == false) {
                modusButton.setVisibility(View.GONE);
                modusSettingsHeader.setVisibility(View.GONE);
                modusText.setVisibility(View.GONE);
            } else {
                modusButton.setVisibility(View.VISIBLE);
                modusSettingsHeader.setVisibility(View.VISIBLE);
                modusText.setVisibility(View.VISIBLE);
            }

            // The payment credentials are read again at click time, not taken from the values read
            // when the drawer opened.
            clearPayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final SharedPreferences sharedPref = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
                    final String payworksMerchantId = sharedPref.getString("payworksMerchantId", "");
                    final String payworksMerchantSecret = sharedPref.getString("payworksMerchantSecret", "");
                    final String payworksMode = sharedPref.getString("payworksMode", "");

                    if (payworksMerchantId != "" && payworksMerchantSecret != "" && payworksMode != "") {
                        Intent intent = new Intent(OrdersActivity.this, CheckoutActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(OrdersActivity.this, "Payworks Anmeldedaten nicht vorhanden", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Deleting clears the singleton and removes the stored JSON. The next refresh tick
            // then finds no tour, shows the empty text, and stops location tracking if GPS is off.
            deleteTourButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OrdersActivity.this);

                    builder.setMessage("Soll die aktuelle Tour wirklich gelöscht werden?")
                            .setCancelable(true)
                            .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    //set current driven tour to null
                                    CurrentDrivenTour.getInstance().setCurrentDrivenTour(null);

                                    //pre-edit
                                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                    sharedPrefEditor.remove("currentDrivenTour");
                                    sharedPrefEditor.commit();

                                    Toast.makeText(OrdersActivity.this, "Aktuelle Tour wurde erfolgreich gelöscht", Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //do nothing here
                                }
                            });
                    AlertDialog alert = builder.create();

                    alert.show();
                }
            });

            updateTourButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The token from SharedPrefManager becomes the last path segment of the tour
                    // URL. Nothing is fetched in this listener: it only stores "urlString" and
                    // sets "manualUpdate" to true.
                    String urlString = SharedPrefManager.getInstance(OrdersActivity.this).getToken();

                    //pre-edit
                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                    sharedPrefEditor.putString("urlString", "https://driverapp.delivery.example/tour/get/" + urlString);
                    sharedPrefEditor.putBoolean("manualUpdate", true);
                    sharedPrefEditor.commit();

                    Toast.makeText(OrdersActivity.this, "Tourdaten werden vom Server geladen", Toast.LENGTH_LONG).show();
                }
            });

            reloadDemoTourButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OrdersActivity.this);

                    builder.setMessage("Soll die Demo-Tour neu geladen werden?")
                            .setCancelable(true)
                            .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    //create new list
                                    CurrentDrivenTour.getInstance().setCurrentDrivenTour(new Gson().fromJson(DemoValues.demoTour, DrivenTour.class));

                                    //pre-edit
                                    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                                    sharedPrefEditor.putString("currentDrivenTour", DemoValues.demoTour);
                                    sharedPrefEditor.commit();

                                    Toast.makeText(OrdersActivity.this, "Demo-Tour wurde erfolgreich geladen", Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //do nothing here
                                }
                            });
                    AlertDialog alert = builder.create();

                    alert.show();
                }
            });

            modusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked already reflects the toggle made by this click. Unchecked means
                    // offline: connectionModus becomes false and the banner is shown.
                    if (!modusButton.isChecked()) {
                        sharedPrefEditor.putBoolean("connectionModus", false);
                        sharedPrefEditor.commit();
                        offlineInfo.setVisibility(View.VISIBLE);
                    } else {
                        sharedPrefEditor.putBoolean("connectionModus", true);
                        sharedPrefEditor.commit();
                        offlineInfo.setVisibility(View.INVISIBLE);
                    }
                }
            });

            reloadPaymentTypesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrdersActivity.this, QRUpdatePaymentTypesActivity.class);
                    startActivity(intent);
                }
            });

            storeAddressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //show dialog and save address
                    showStoreAddressDialog(false, "Speichern");
                }
            });

            // Each switch commits its own key as soon as it is clicked. The refresh loop reads
            // "gps" again on its next tick.
            toggleGPS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("gps", toggleGPS.isChecked());
                    editor.commit();
                }
            });

            togglePhoneSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("phone", togglePhoneSwitch.isChecked());
                    editor.commit();
                }
            });

            ecSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("ecEnabled", ecSwitch.isChecked());
                    editor.commit();
                }
            });

            // This is the only switch that also changes the main screen, showing or hiding the
            // store button at once.
            toggleNavStoreSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("navToStore", toggleNavStoreSwitch.isChecked());

                    //set visibility on main ui
                    if (toggleNavStoreSwitch.isChecked() == true) {
                        navigateToStoreButton.setVisibility(View.VISIBLE);
                    } else {
                        navigateToStoreButton.setVisibility(View.GONE);
                    }
                    editor.commit();
                }
            });

            //set toggle buttons value
            toggleGPS.setChecked(gps);
            modusButton.setChecked(connectionModus);
            togglePhoneSwitch.setChecked(phone);
            toggleNavStoreSwitch.setChecked(navToStore);

            //payment types
            //ec auto enabled
            String payworksMerchantId = sharedPref.getString("payworksMerchantId", "");
            String payworksMerchantSecret = sharedPref.getString("payworksMerchantSecret", "");
            String payworksMode = sharedPref.getString("payworksMode", "");
            // "ecEnabled" defaults to true, unlike the other switch values, which default to
            // false.
            Boolean ecEnabled = sharedPref.getBoolean("ecEnabled", true);

            //geni pay check
            if (payworksMerchantId != "" && payworksMerchantSecret != "" && payworksMode != "") {
                geniusPayCheckBox.setChecked(true);
            }

            //ec check
            ecSwitch.setChecked(ecEnabled);

            //bar always checked
            barCheckBox.setChecked(true);
            // The cash switch is fixed on and cannot be toggled. geniusPayCheckBox below is
            // display-only as well, and this code only ever sets it checked, never unchecked.
            barCheckBox.setClickable(false);

            geniusPayCheckBox.setClickable(false);

            //fonts
            barCheckBox.setTypeface(myCustomFont);
            ecSwitch.setTypeface(myCustomFont);
            geniusPayCheckBox.setTypeface(myCustomFont);
            gpsSettingsHeader.setTypeface(myCustomFont);
            tourSettingsHeader.setTypeface(myCustomFont);
            modusSettingsHeader.setTypeface(myCustomFont);
            phoneSettingsHeader.setTypeface(myCustomFont);
            navStoreSettingsHeader.setTypeface(myCustomFont);
            clearPaySettingsHeader.setTypeface(myCustomFont);
            storeAddressSettingsHeader.setTypeface(myCustomFont);
            deviceName.setTypeface(myCustomFont);
            paymentTypesSettingsHeader.setTypeface(myCustomFont);
            modusButton.setTypeface(myCustomFont);
            deleteTourButton.setTypeface(myCustomFont);
            updateTourButton.setTypeface(myCustomFont);
            clearPayButton.setTypeface(myCustomFont);
            storeAddressButton.setTypeface(myCustomFont);
            reloadDemoTourButton.setTypeface(myCustomFont);
            reloadPaymentTypesButton.setTypeface(myCustomFont);
            staticGpsText.setTypeface(myCustomFont);
            staticPhoneText.setTypeface(myCustomFont);
            staticNavStoreText.setTypeface(myCustomFont);
            settingsTextView.setTypeface(myCustomFont);
            barText.setTypeface(myCustomFont);
            geniusPayText.setTypeface(myCustomFont);
            ecText.setTypeface(myCustomFont);

            //open drawer
            drawer.openDrawer(Gravity.RIGHT);
        }

        // super's result is returned for the settings item too, after the drawer work is done.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scans the running services and returns true as soon as one's class name equals
     * serviceClass's fully qualified name. Integer.MAX_VALUE puts no limit on how many entries are
     * returned.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Items in the navigation drawer are accepted with no action.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Shows an alert offering the system location settings. setCancelable(false) means back or an
     * outside tap won't close it, so only one of the two buttons closes it.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("GPS is deaktviert. Für Auslieferungen bitte aktivieren.")
                .setCancelable(false)
                .setPositiveButton("Einstellungen",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Abbrechen",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Creates the buttons with null listeners and replaces those listeners in onShow, so a tap no
     * longer dismisses the dialog by itself. The dialog closes only after a successful send or on
     * cancel, which lets the user retry after an error.
     */
    private void showCustomerEmailDialog() {
        LayoutInflater inflater = this.getLayoutInflater();

        //email dialog
        final View view = inflater.inflate(R.layout.email_dialog, null);

        final AlertDialog emailDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle("Beleg senden?")
                .setPositiveButton("Senden", null)
                .setNegativeButton("Abbrechen", null)
                .create();

        final EditText inputEmail = (EditText) view.findViewById(R.id.inputEmail);

        //remember customer email that was already set
        final String customerEmailOld = CurrentOrder.getInstance().currentOrder.email;
        final Order order = CurrentOrder.getInstance().currentOrder;

        inputEmail.setText(CurrentOrder.getInstance().currentOrder.email);

        emailDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // getButton returns the dialog's buttons only after it has been shown, which is
                // why they are wired inside onShow.
                Button sendButton = emailDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                sendButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        //send rechnungsbeleg to customer
                        try {
                            //send email with payworks sdk
                            CurrentMposUi.getInstance().currentMposUi.getTransactionProvider().getTransactionModule().sendCustomerReceiptForTransaction(CurrentTransactionIdentifier.getInstance().currentTransactionIdentifier, inputEmail.getText().toString(), new SendReceiptListener() {
                                @Override
                                public void onCompleted(String transactionIdentifier, MposError error) {
                                    // On error the dialog stays open and the singletons stay set,
                                    // so the address can be fixed and sent again.
                                    if (error != null) {
                                        Toast.makeText(OrdersActivity.this, "Fehler beim Senden des Rechnungsbeleges an den Kunden", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Toast.makeText(OrdersActivity.this, "Rechnungsbeleg erfolgreich gesendet", Toast.LENGTH_SHORT).show();

                                    //check if customer email was edited
                                    if(!inputEmail.getText().toString().equals(customerEmailOld)) {
                                        uploadCustomerEmail(order, inputEmail.getText().toString());
                                    }

                                    // Clearing the three singletons means the check in onCreate no
                                    // longer opens this dialog.
                                    CurrentMposUi.getInstance().currentMposUi = null;
                                    CurrentTransactionIdentifier.getInstance().currentTransactionIdentifier = "";
                                    CurrentOrder.getInstance().currentOrder = null;

                                    emailDialog.dismiss();
                                }
                            });
                        } catch (Exception e) {
                            //show to customer
                            Toast.makeText(OrdersActivity.this, "Fehler beim Senden des Rechnungsbeleges an den Kunden", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                Button btnCancel = emailDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Cancel clears the same three singletons as a successful send, but
                        // without sending, so the receipt offer is not repeated.
                        CurrentMposUi.getInstance().currentMposUi = null;
                        CurrentTransactionIdentifier.getInstance().currentTransactionIdentifier = "";
                        CurrentOrder.getInstance().currentOrder = null;

                        emailDialog.dismiss();
                    }
                });
            }
        });

        emailDialog.show();
    }
}
