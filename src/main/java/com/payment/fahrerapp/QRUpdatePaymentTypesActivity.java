/*
 * Scans a QR code with the camera and parses its text as JSON into AppDeviceResult. It stores the
 * payment and store settings from that result in the private FahrerAppSettings preferences. A scan
 * result, a back press and any pause each start OrdersActivity with FLAG_ACTIVITY_CLEAR_TOP. A
 * scan shows a success or failure toast and a back press shows a cancel toast.
 */
package com.payment.fahrerapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRUpdatePaymentTypesActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mScannerView != null) {
            mScannerView.stopCamera();           // Stop camera on pause
        }
        // Runs on every pause, so leaving the screen in any way here also leads back to
        // OrdersActivity.
        Intent myIntent = new Intent(this, OrdersActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    }

    @Override
    public void handleResult(Result rawResult) {
           try{
               Gson gson = new Gson();
               // Any exception from parsing or from reading details jumps to the catch before
               // commit, so the values put so far are not saved.
               AppDeviceResult details  = gson.fromJson(rawResult.getText(),AppDeviceResult.class);

               SharedPreferences sharedPreferences = getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
               SharedPreferences.Editor editor = sharedPreferences.edit();

               editor.putBoolean("ecEnabled",details.ecEnabled);

               editor.putString("payworksMerchantId",details.payworksMerchantId);
               editor.putString("payworksMerchantSecret",details.payworksMerchantSecret);
               editor.putString("payworksMode",details.payworksMode);

               editor.putString("merchantEmail",details.merchantEmail);
               editor.putString("storeStreet",details.storeStreet);
               editor.putString("storeZipcity",details.storeZipcity);

               editor.putBoolean("isEmployeeAppDevice",details.isEmployeeAppDevice);

               // commit writes synchronously, so the new settings are stored before OrdersActivity
               // is started below.
               editor.commit();

               Toast.makeText(this,"Zahlungsarten erfolgreich aktualisiert",Toast.LENGTH_LONG).show();


           }catch (Exception e){
               Toast.makeText(this,"Nur gültige Aktualisierungscodes können gescannt werden. Bitte erneut versuchen.",Toast.LENGTH_LONG).show();
           }

        // Reached after both success and failure, so an invalid code also leaves the scanner
        // instead of scanning again.
        Intent myIntent = new Intent(this, OrdersActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(this,"Aktualisierung abgebrochen",Toast.LENGTH_LONG).show();
        Intent myIntent = new Intent(this, OrdersActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        // The default back handling finishes this activity after OrdersActivity has been launched.
        super.onBackPressed();
    }
}
