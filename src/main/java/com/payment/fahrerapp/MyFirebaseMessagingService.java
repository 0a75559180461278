/*
 * Handles Firebase data messages by dispatching on their "action" field. Depending on the action,
 * it sets a tour-deletion flag, stores a URL or device name in the FahrerAppSettings preferences
 * for other parts of the app to read, or shows a notification.
 */
package com.payment.fahrerapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> message = remoteMessage.getData();

        // Messages without a data payload, such as pure notification messages, are ignored.
        if (remoteMessage.getData().size() > 0) {

            SharedPreferences sharedPreferences = getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // With connectionModus set to false every incoming action is dropped; when the key was
            // never written it counts as true.
            Boolean connectionModus  = sharedPreferences.getBoolean("connectionModus",true);
            if(!connectionModus){
                return;
            }

            String payload  = message.get("payload");
            String action  = message.get("action");
            // Without an action nothing is written, and unknown action values also fall through
            // every branch with no effect.
            if(action == null){
                return;
            }


            if(action.equals("delete")){
                editor.putBoolean("deleteCurrentTour",true);
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
            else if(action.equals("newOrUpdate")){
                editor.putString("urlString",payload);
                editor.commit();
            }
            else if(action.equals("updateDeviceName")){
                if(payload != null){
                    editor.putString("deviceName",payload);
                    editor.commit();
                    notifyUser("FahrerApp","Gerätename wurde geändert");
                }
            }
            else if(action.equals("message")){
                // A missing payload is concatenated as the text null.
                notifyUser("FahrerApp","Die Nachricht lautet "+payload);
            }
        }
    }

    /**
     * Tapping the notification opens RegistrationActivity.
     */
    public void notifyUser(String title,String text){
        MyNotificationManager mNotificationManager = new MyNotificationManager(getApplicationContext());
        mNotificationManager.showNotification(title, text,
                new Intent(getApplicationContext(), RegistrationActivity.class)
        );
    }

}
