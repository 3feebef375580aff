/*
 * This Robolectric test starts the service and checks that it enters the foreground with its
 * notification. It checks the sticky return value, the notification id, title and text, the small
 * icon and the registered channel. It then checks that destroying the service leaves the
 * foreground.
 */
package com.adobe.target.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NaradaClientServiceTest {
    @Test
    public void startedServicePostsItsForegroundNotification() {
        NaradaClientService service = Robolectric.buildService(NaradaClientService.class).create().get();
        // The intent is null, as when the system restarts a sticky service, so onStartCommand must
        // work without one.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1555, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Adobe Target Authoring", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Authoring In Progress", notification.extras.getString(Notification.EXTRA_TEXT));
        // Android refuses a foreground notification without a small icon.
        assertNotNull(notification.getSmallIcon());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 on, a notification posted to a channel that was never created is not
        // shown, so the service must create the channel first.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        service.onDestroy();
        assertEquals(true, shadowOf(service).isForegroundStopped());
    }
}
