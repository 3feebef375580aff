/*
 * Runs an Android bound service that can be promoted to the foreground with an ongoing
 * notification, and that shuts itself down once its client unbinds. onStartCommand creates the
 * notification channel before building the notification, because on Android O and later a
 * notification must name a channel that already exists. Registered StateListeners receive
 * connection-state changes through notifyState. shutdown reports DISCONNECTED to them, then
 * empties the listener and item lists, cancels the timer and stops the service.
 */
package com.adobe.target.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;

import androidx.core.app.NotificationCompat;

public class NaradaClientService extends Service {
    private static final TargetSdk sdkConfig = null;
    private static boolean foregroundDisabled;
    private final IBinder binder = new LocalBinder();
    private ArrayList<StateListener> listeners = new ArrayList<>();
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Duration and tick interval are both 2000 ms. shutdown cancels this timer so that it cannot
     * finish after the service has stopped.
     */
    private CountDownTimer timeoutTimer = new CountDownTimer(2000L, 2000L) {
        @Override
        public void onFinish() {
            TargetSdk sdk = NaradaClientService.sdkConfig;
            throw null;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };
    /**
     * The id comes from this instance's toString. createNotificationChannel and buildNotification
     * must use the same id, or the notification would be posted to a channel that was never
     * registered.
     */
    String channelId = toString();

    enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
        SELECT,
        SELECTED,
        DESELECTED
    }

    interface StateListener {
        void onStateChanged(ConnectionState connectionState);
    }

    static {
        // Runs once, when the class is first loaded, before any service instance exists.
        TargetSdk.initialize();
        Executors.newSingleThreadExecutor();
        foregroundDisabled = false;
        new DebugMode();
    }

    private void notifyState(ConnectionState connectionState) {
        dispatchState(connectionState);
    }

    /**
     * Null entries are skipped. A listener that adds or removes listeners during its callback
     * would make the ArrayList iterator throw ConcurrentModificationException.
     */
    private void dispatchState(ConnectionState connectionState) {
        Iterator<StateListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            StateListener next = it.next();
            if (next != null) {
                next.onStateChanged(connectionState);
            }
        }
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26. On older versions the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(this.channelId, ChannelNames.getChannelName(getApplicationContext()), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Target Mobile notifications");
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, this.channelId).setSmallIcon(getApplicationInfo().icon).setOngoing(true).setContentTitle("Adobe Target Authoring").setContentText("Authoring In Progress").build();
    }

    private void disconnect() {
        resetConnection();
        notifyState(ConnectionState.DISCONNECTED);
    }

    private void resetConnection() {
    }

    private void clearListeners() {
        this.listeners.clear();
    }

    private void clearItems() {
        this.items.clear();
    }

    /**
     * disconnect must run before clearListeners, or the listeners would never receive
     * DISCONNECTED. stopSelf comes last, after all state is released.
     */
    public void shutdown() {
        disconnect();
        clearListeners();
        clearItems();
        this.timeoutTimer.cancel();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the ongoing notification posted by startForeground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        // When foreground mode is allowed, the service is promoted with notification id 1555 and
        // the notification built above.
        if (!foregroundDisabled) {
            startForeground(1555, buildNotification());
            // START_STICKY: the system may restart the service after killing it. Both branches
            // return the same value.
            return START_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding triggers a full shutdown, so the service does not outlive its bound client.
        shutdown();
        return super.onUnbind(intent);
    }

    class LocalBinder extends Binder {
        LocalBinder() {
        }
    }
}
