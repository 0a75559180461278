package com.payment.fahrerapp;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationManagerTest {

    @Test
    public void showsTitleAndTextAndOpensTheGivenActivity() {
        Application app = RuntimeEnvironment.getApplication();

        new MyNotificationManager(app).showNotification("FahrerApp", "Neue Tour", new Intent(app, RegistrationActivity.class));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(MyNotificationManager.NOTIFICATION_ID);
        assertEquals("FahrerApp", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Neue Tour", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowPendingIntent opens = shadowOf(notification.contentIntent);
        assertTrue(opens.isActivityIntent());
        assertEquals(RegistrationActivity.class.getName(), opens.getSavedIntent().getComponent().getClassName());
    }
}
