package com.payment.fahrerapp;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIdServiceTest {

    @Test
    public void newTokenEndsUpInTheAppsPreferences() {
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        assertEquals(token, SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).getToken());
    }
}
