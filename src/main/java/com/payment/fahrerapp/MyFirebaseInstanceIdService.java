/*
 * Whenever Firebase issues a new registration token, fetches it and hands it to SharedPrefManager
 * for storage.
 */
package com.payment.fahrerapp;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {

        storeToken(FirebaseInstanceId.getInstance().getToken());
    }

    private void storeToken(String token){
        SharedPrefManager.getInstance(getApplicationContext()).storeToken(token);
    }

}
