package com.payment.fahrerapp;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {

        // Runs when Firebase issues a new token; it is persisted so the stored value follows the
        // current token.
        String temp = FirebaseInstanceId.getInstance().getToken();
        storeToken(temp);
    }

    private void storeToken(String token){
        SharedPrefManager.getInstance(getApplicationContext()).storeToken(token);
    }

}
