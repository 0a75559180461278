// Stand-in for the push service client (instance id part): not served by the registries here.
// When the service is created and the device has no token yet, it makes one and calls
// onTokenRefresh().
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId instanceId = FirebaseInstanceId.attach(this);
        if (instanceId.getToken() == null) {
            instanceId.newToken();
            onTokenRefresh();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called after a new token was made; FirebaseInstanceId.getInstance().getToken() returns it.
     */
    public void onTokenRefresh() {
    }
}
