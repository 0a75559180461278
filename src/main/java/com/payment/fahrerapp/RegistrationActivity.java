/*
 * Runs device registration for the driver app: onCreate chooses between running a registration
 * from intent extras, forwarding to OrdersActivity when a deviceId is already stored, or showing
 * an idle screen with a registration button and a demo button. The registration button opens a
 * ZXing scanner, and handleResult turns the scanned JSON into extras with registration=true and
 * relaunches this activity, which starts the registration. startRegistration runs the network
 * steps on a worker thread and talks back to the main thread only through mHandler, using arg1
 * codes. On success it saves the settings in the "FahrerAppSettings" preferences and relaunches
 * the activity. permissionsGranted is set by checkPermission and onRequestPermissionsResult, and
 * both buttons check it before acting.
 */
package com.payment.fahrerapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.Result;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class RegistrationActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * Shared between threads: the worker thread in startRegistration assigns each new connection
     * here, handleResult resets it to null, and startRegistration's finally block reads it.
     */
    public HttpURLConnection urlConnection = null;
    public Button buttonRegistration;
    public Button buttonDemo;
    public TextView text;
    public Typeface myCustomFont;
    /**
     * Stays null until the registration button opens the scanner, so onPause and onBackPressed use
     * a non-null value to tell that the scanner is on screen.
     */
    private ZXingScannerView mScannerView;
    public ProgressBar spinner;
    public ProgressBar progressBar;
    public Handler mHandler;
    /**
     * Starts false and changes only through checkPermission or onRequestPermissionsResult; both
     * button listeners read it before they act.
     */
    private boolean permissionsGranted = false;
    /**
     * Tags the request made in requestPermission so onRequestPermissionsResult can recognise the
     * answer in its switch.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_gp);
        // Has to follow setContentView, because findViews looks up ids in that layout, and the
        // handler and the branches below use the fields it fills.
        findViews();

        // Bound to the main looper so the worker thread in startRegistration can change views by
        // posting messages; arg1 1 restores the idle screen, 2 shows the "result" string as a
        // toast, and 3 moves the progress bar to the "progress" value (25, 50 or 75).
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage.arg1 == 1) {
                    spinner.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    text.setVisibility(View.VISIBLE);
                    buttonRegistration.setVisibility(View.VISIBLE);
                    buttonDemo.setVisibility(View.VISIBLE);
                }
                else if(inputMessage.arg1 == 2){
                    Toast.makeText(getApplicationContext(), inputMessage.getData().getString("result"), Toast.LENGTH_SHORT).show();
                }
                else if(inputMessage.arg1 == 3){
                    int progress = inputMessage.getData().getInt("progress");
                    progressBar.setProgress(progress);
                }

            }
        };


        Bundle extras = getIntent().getExtras();

        // The request is asynchronous: the dialog's answer arrives later in
        // onRequestPermissionsResult, and the code below runs without waiting for it.
        if (!checkPermission()) {
            requestPermission();
        }


        //Daten aus Intent für Registrierung auslesen
        boolean registration;
        String regId;
        boolean ecEnabled;
        String payworksMerchantId;
        String payworksMerchantSecret;
        String payworksMode;
        String merchantEmail;
        String storeStreet;
        String storeZipcity;
        boolean isEmployeeAppDevice;
        // Extras arrive from handleResult after a scan; a plain relaunch carries none, so the else
        // branch defaults to the idle path with registration false. Keys read with getString
        // without a default give null when absent.
        if (extras != null) {
            registration = extras.getBoolean("registration", false);
            regId = (extras.getString("regId", ""));
            ecEnabled = extras.getBoolean("ecEnabled", true);
            payworksMerchantId = extras.getString("payworksMerchantId", "");
            payworksMerchantSecret = extras.getString("payworksMerchantSecret", "");
            payworksMode = extras.getString("payworksMode");
            merchantEmail = extras.getString("merchantEmail");
            isEmployeeAppDevice = extras.getBoolean("isEmployeeAppDevice");
            storeStreet = extras.getString("storeStreet");
            storeZipcity = extras.getString("storeZipcity");
        } else {
            registration = false;
            regId = "";
            ecEnabled = true;
            payworksMerchantId = "";
            payworksMerchantSecret = "";
            payworksMode = "";
            merchantEmail = "";
            isEmployeeAppDevice = false;
            storeStreet = "";
            storeZipcity = "";
        }


        //Registrierung, falls ein Registrierunscode in die App geschickt wurde
        if (registration) {
            spinner.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            text.setVisibility(View.INVISIBLE);
            buttonRegistration.setVisibility(View.INVISIBLE);
            buttonDemo.setVisibility(View.INVISIBLE);
            startRegistration(regId,ecEnabled,payworksMerchantId,payworksMerchantSecret,payworksMode,merchantEmail,storeStreet,storeZipcity,isEmployeeAppDevice);
        }

        //Nach Registrierung wird zur Orders gewechselt
        else if (getSharedPreferences("FahrerAppSettings",MODE_PRIVATE).getString("deviceId","")!=""){
            Intent intent = new Intent(this, OrdersActivity.class);
            startActivity(intent);
        }

        else {
            spinner.setVisibility(View.INVISIBLE);
            text.setVisibility(View.VISIBLE);
            buttonRegistration.setVisibility(View.VISIBLE);
            buttonDemo.setVisibility(View.VISIBLE);

            myCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Lato-Light.ttf");

            //Registrierungsbutton, um Code Scanner zu öffnen
            buttonRegistration.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A visible progress bar means a registration is running, so clicks made in
                    // that state are ignored.
                    if(progressBar.getVisibility() == View.INVISIBLE) {
                        if (permissionsGranted) {
                            // The scanner view replaces the whole layout; the decoded code is
                            // delivered to handleResult through setResultHandler.
                            mScannerView = new ZXingScannerView(RegistrationActivity.this);
                            setContentView(mScannerView);
                            // Register ourselves as a handler for scan results.
                            mScannerView.setResultHandler(RegistrationActivity.this);
                            // Start camera
                            mScannerView.startCamera();
                        }
                        else requestPermission();
                    }
                }
            });

            //Demobutton, um eine Bestellungsliste als Beispiel anzuzeigen
            buttonDemo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Demo mode stores the demo merchant credentials, the "test" mode and the demo
                    // tour, then opens the orders screen.
                    SharedPreferences.Editor editor = getSharedPreferences("FahrerAppSettings",MODE_PRIVATE).edit();
                    if(progressBar.getVisibility() == View.INVISIBLE) {
                        if (permissionsGranted) {
                            editor.putString("modus", "demo");
                            editor.putString("payworksMerchantId", DemoValues.demoMERCHANT_ID);
                            editor.putString("payworksMerchantSecret", DemoValues.demoMERCHANT_SECRET);
                            editor.putString("payworksMode", "test");

                            try {
                                // The demo tour JSON is parsed first; if parsing throws, commit is
                                // never reached, so none of the demo values are saved and only the
                                // toast appears.
                                CurrentDrivenTour.getInstance().setCurrentDrivenTour(new Gson().fromJson(DemoValues.demoTour, DrivenTour.class));
                                editor.putString("currentDrivenTour", DemoValues.demoTour);
                                editor.commit();

                                Intent intent = new Intent(RegistrationActivity.this, OrdersActivity.class);
                                startActivity(intent);
                            }

                            catch (Exception e){
                                Toast.makeText(RegistrationActivity.this, "Die Demo konnte nicht gestartet werden.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else requestPermission();
                    }
                }
            });

            text.setTypeface(myCustomFont);
            buttonRegistration.setTypeface(myCustomFont);
            buttonDemo.setTypeface(myCustomFont);

        }


        // Shows the logo as the action bar icon in place of the title text, whichever branch ran
        // above.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.logo2);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }


    /**
     * Asks for all six permissions in one dialog; the order of this array sets the index of each
     * entry in grantResults.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION, CAMERA, ACCESS_COARSE_LOCATION, CALL_PHONE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
    }

    private boolean checkPermission() {
        int fineLocationResult = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_FINE_LOCATION);
        int cameraResult = ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA);
        int coarseLocationResult = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_COARSE_LOCATION);
        int callPhoneResult = ContextCompat.checkSelfPermission(getApplicationContext(), CALL_PHONE);
        int writeStorageResult = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int recordAudioResult = ContextCompat.checkSelfPermission(getApplicationContext(), RECORD_AUDIO);


        // The result is true only when all six permissions are granted, so a single denied one
        // keeps both buttons from working.
        permissionsGranted = fineLocationResult == PackageManager.PERMISSION_GRANTED && cameraResult == PackageManager.PERMISSION_GRANTED && coarseLocationResult == PackageManager.PERMISSION_GRANTED && callPhoneResult == PackageManager.PERMISSION_GRANTED && writeStorageResult == PackageManager.PERMISSION_GRANTED && recordAudioResult == PackageManager.PERMISSION_GRANTED;

        return permissionsGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array means the request was cancelled before the user
                // answered, and it is treated as a refusal.
                if(grantResults.length > 0) {

                    // Indices follow the array in requestPermission: 0 fine location, 1 camera, 2
                    // coarse location, 3 phone calls, 4 external storage.
                    boolean fineLocationAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean cameraAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean coarseLocationAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean callPermissionAccepted = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean writeExternalStorageAccepted = grantResults[4] == PackageManager.PERMISSION_GRANTED;


                    if (fineLocationAccepted && cameraAccepted && coarseLocationAccepted && callPermissionAccepted && writeExternalStorageAccepted) {
                        permissionsGranted = true;
                    }
                    else{
                        Toast.makeText(this, "Berechtigungen nicht erteilt.", Toast.LENGTH_LONG).show();
                        permissionsGranted = false;
                    }
                }
                else {
                    Toast.makeText(this, "Berechtigungen nicht erteilt.", Toast.LENGTH_LONG).show();
                    permissionsGranted = false;
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A non-null scanner means the camera was started by the registration button, so it is
        // released whenever the activity pauses.
        if (mScannerView!= null)
            mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        urlConnection = null;
        Intent endIntent;
        endIntent = new Intent(RegistrationActivity.this, RegistrationActivity.class);
        try {
            AppDeviceResult appDeviceResult;
            appDeviceResult = new Gson().fromJson(rawResult.getText(), AppDeviceResult.class);
            Bundle endExtras = new Bundle();
            endExtras.putBoolean("registration", true);
            endExtras.putString("regId", appDeviceResult.regId);
            endExtras.putBoolean("ecEnabled", appDeviceResult.ecEnabled);
            endExtras.putString("payworksMerchantId", appDeviceResult.payworksMerchantId);
            endExtras.putString("payworksMerchantSecret", appDeviceResult.payworksMerchantSecret);
            endExtras.putString("payworksMode", appDeviceResult.payworksMode);
            endExtras.putString("merchantEmail", appDeviceResult.merchantEmail);
            endExtras.putBoolean("isEmployeeAppDevice", appDeviceResult.isEmployeeAppDevice);
            endExtras.putString("storeStreet", appDeviceResult.storeStreet);
            endExtras.putString("storeZipcity", appDeviceResult.storeZipcity);
            endIntent.putExtras(endExtras);
        }
        catch (Exception e){
            Toast.makeText(this, "Nur gültige Registrierungscodes können gescannt werden. Bitte erneut versuchen.", Toast.LENGTH_LONG).show();
        }

        startActivity(endIntent);


    }



    /**
     * Each step waits one second, then posts progress 25, looks up the deviceId for regId, posts
     * 50, posts a registration message carrying the app token, posts 75, and checks for HTTP 201.
     * Success saves the settings and relaunches the activity; an empty deviceId, another status
     * code or any exception shows "Registrierung fehlgeschlagen" and restores the idle screen.
     */
    public void startRegistration(final String regId, final boolean ecEnabled, final String payworksMerchantId, final String payworksMerchantSecret, final String payworksMode, final String merchantEmail, final String storeStreet, final String storeZipcity, final boolean isEmployeeAppDevice) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    // A single Bundle is reused for every message, so keys build up over the run;
                    // the handler reads only the key that matches each arg1.
                    final Bundle extras = new Bundle();
                    try {
                        Message msg = mHandler.obtainMessage();
                        msg.arg1 = 3; //progress
                        extras.putInt("progress", 25);
                        msg.setData(extras);
                        mHandler.sendMessage(msg);

                        //Abfrage, ob die RegistrierungsId überhaupt registriert ist
                        Thread.sleep(1000);
                        // String.valueOf turns a null regId into the text "null" before it is
                        // URL-encoded into the query.
                        URL url = new URL("https://msg.registration.example/deviceregistration/deviceId?registrationId="+URLEncoder.encode(String.valueOf(regId), "UTF-8"));
                        urlConnection = (HttpURLConnection) url.openConnection();
                        InputStream in = urlConnection.getInputStream();
                        InputStreamReader isw = new InputStreamReader(in);

                        // Reads the response one char at a time until read returns -1 at the end
                        // of the stream, building the whole body as one string.
                        int data = isw.read();
                        String result = "";
                        String deviceId;
                        while (data != -1) {
                            char current = (char) data;
                            result += current;
                            data = isw.read();
                        }

                        // JSONObject parsen
                        JSONObject jObjectData = new JSONObject(result);
                        // getString throws if the deviceId key is absent, which leads to the catch
                        // block. An empty deviceId is reported as a failure and restores the idle
                        // screen.
                        deviceId = jObjectData.getString("deviceId");
                        Thread.sleep(1000);
                        if(!deviceId.isEmpty()) {
                            Message msg2 = mHandler.obtainMessage();
                            msg2.arg1 = 3; //progress
                            extras.putInt("progress", 50);
                            msg2.setData(extras);
                            mHandler.sendMessage(msg2);

                            //Verwendungsbestätigung und Übermittlung des Fahrerapp-Tokens
                            String token = SharedPrefManager.getInstance(RegistrationActivity.this).getToken();
                            url = new URL("https://msg.registration.example/message/?deviceId=" + URLEncoder.encode(deviceId, "UTF-8"));
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setDoOutput(true);
                            urlConnection.setDoInput(true);
                            urlConnection.setRequestProperty("Content-Type", "application/json");
                            urlConnection.setRequestMethod("POST");

                            //Body erstellen
                            JSONObject jsonObjectBody = new JSONObject();
                            JSONObject jsonObjectPayload = new JSONObject();
                            jsonObjectPayload.put("deviceId", deviceId);
                            jsonObjectPayload.put("registrationId", regId);
                            jsonObjectPayload.put("token", token);

                            jsonObjectBody.put("message", "appDeviceRegister");
                            jsonObjectBody.put("payload", jsonObjectPayload.toString());
                            // Send the JSON as a String.
                            Thread.sleep(1000);
                            OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream());
                            osw.write(jsonObjectBody.toString());
                            osw.flush();

                            Message msg3 = mHandler.obtainMessage();
                            msg3.arg1 = 3; //progress
                            extras.putInt("progress", 75);
                            msg3.setData(extras);
                            mHandler.sendMessage(msg3);
                            // Only 201 Created counts as success; any other status, such as 200,
                            // takes the failure branch.
                            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                                // Saves the scanned settings along with modus "live" and an empty
                                // currentDrivenTour, replacing any demo values; the stored
                                // deviceId is what onCreate checks later.
                                SharedPreferences.Editor editor = getSharedPreferences("FahrerAppSettings",MODE_PRIVATE).edit();
                                editor.putString("deviceId", deviceId);
                                editor.putBoolean("ecEnabled", ecEnabled);
                                editor.putString("payworksMerchantId", payworksMerchantId);
                                editor.putString("payworksMerchantSecret", payworksMerchantSecret);
                                editor.putString("payworksMode", payworksMode);
                                editor.putString("merchantEmail", merchantEmail);
                                editor.putString("storeStreet", storeStreet);
                                editor.putString("storeZipcity", storeZipcity);
                                editor.putBoolean("isEmployeeAppDevice", isEmployeeAppDevice);
                                editor.putString("modus", "live");
                                editor.putString("currentDrivenTour", "");
                                editor.commit();

                                Thread.sleep(1000);
                                Message msg4 = mHandler.obtainMessage();
                                msg4.arg1 = 2; //toast
                                extras.putString("result", "Registrierung erfolgreich");
                                msg4.setData(extras);
                                mHandler.sendMessage(msg4);

                                // The relaunch carries no extras, so onCreate finds the stored
                                // deviceId and forwards to OrdersActivity.
                                Intent intent = new Intent(RegistrationActivity.this, RegistrationActivity.class);
                                startActivity(intent);

                            } else {
                                Thread.sleep(1000);
                                Message msg5 = mHandler.obtainMessage();
                                msg5.arg1 = 2; //toast
                                extras.putString("result", "Registrierung fehlgeschlagen");
                                msg5.setData(extras);
                                mHandler.sendMessage(msg5);

                                // arg1 1 hides the progress widgets and shows the buttons again so
                                // the user can scan another code.
                                Message msg6 = mHandler.obtainMessage();
                                msg6.arg1 = 1;
                                mHandler.sendMessage(msg6);
                            }
                        } else {
                            Message msg9 = mHandler.obtainMessage();
                            msg9.arg1 = 2; //toast
                            extras.putString("result", "Registrierung fehlgeschlagen");
                            msg9.setData(extras);
                            mHandler.sendMessage(msg9);

                            Message msg10 = mHandler.obtainMessage();
                            msg10.arg1 = 1;
                            mHandler.sendMessage(msg10);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        SharedPreferences.Editor editor = getSharedPreferences("FahrerAppSettings",MODE_PRIVATE).edit();
                        editor.remove("deviceId");
                        editor.commit();

                        Message msg7 = mHandler.obtainMessage();
                        msg7.arg1 = 2; //toast
                        extras.putString("result", "Registrierung fehlgeschlagen");
                        msg7.setData(extras);
                        mHandler.sendMessage(msg7);

                        Message msg8 = mHandler.obtainMessage();
                        msg8.arg1 = 1;
                        mHandler.sendMessage(msg8);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Binds the widget fields to the registration layout; the fields keep those views even after
     * setContentView swaps in the scanner.
     */
    public void findViews(){
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        text = (TextView) findViewById(R.id.textviewRegistration);
        buttonRegistration = (Button) findViewById(R.id.buttonRegistration);
        buttonDemo = (Button) findViewById(R.id.buttonDemo);
        spinner = (ProgressBar) findViewById(R.id.spinner);
    }

    @Override
    public void onBackPressed ()

    {
        // Back acts only while the scanner has been opened, and it relaunches this activity to
        // return to the registration screen; super is not called, so in every other case back does
        // nothing.
        if (mScannerView!= null){
            Intent intent = new Intent(this, RegistrationActivity.class);
            startActivity(intent);
        }
    }
}
