/*
 * Handles the reminder alarm broadcast by looking up the fired reminder from its "AlarmID" extra
 * and stopping if the stored isPendingAlarm is "false". Otherwise it marks every reminder that
 * shares the same date, hour and minute as not pending and cancels their own scheduled broadcasts,
 * so one alert covers the whole time slot. It then reports the fired id to AgeTracker and shows
 * RemainderActivity. If isAppInBackground finds the app in the foreground, the activity is started
 * directly; otherwise a notification that opens it is posted. Any exception during handling ends
 * the broadcast silently.
 */
package com.pelletix.hemo.reminder;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import database.DatabaseHelper;

import com.pelletix.hemo.R;

import helpers.AgeTracker;

import java.util.List;

import androidx.core.app.NotificationCompat;

public class ReminderReceiver extends BroadcastReceiver
{
    /**
     * Both fields are reassigned on each broadcast and used only within that onReceive call.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    /**
     * A singleton that is told the id of every alarm that gets past the pending check.
     */
    private final AgeTracker config = AgeTracker.getInstance();

    /**
     * Starts from true and turns false only when a process at IMPORTANCE_FOREGROUND lists this
     * app's package in its pkgList; any other importance counts as background.
     */
    public static boolean isAppInBackground(final Context context)
    {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        // null when no process of the app runs in the foreground or background list
        if (runningProcesses == null)
        {
            return isInBackground;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses)
        {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                for (String activeProcess : processInfo.pkgList)
                {
                    if (activeProcess.equals(context.getPackageName()))
                    {
                        isInBackground = false;
                    }
                }
            }
        }
        return isInBackground;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Only the reminder alarm action is handled; any other action does nothing, and a null
            // action throws, which the outer catch absorbs.
            if (intent.getAction().equals("com.pelletix.reminders.broadcast.ALARM"))
            {
                Bundle bundle = intent.getExtras();
                // -1 is used when the intent carries no extras at all.
                int alarmId = -1;
                if (bundle != null)
                {
                    alarmId = bundle.getInt("AlarmID", -1);
                }
                Log.d("TAG ONE", "onReceive: alarm is called");

                // The columns are read below by position: 1 hour, 2 minutes, 3 date, 4
                // isPendingAlarm.
                String query = "select remind_type,hour,minutes,Date,isPendingAlarm from Reminder where _id=" + alarmId
                        + ";";
                DatabaseHelper database = new DatabaseHelper(context);
                database.openDatabase();
                Cursor cursor = database.executeQuery(query);
                // When no reminder row exists for the id, only the cursor is closed; the database
                // is closed further down.
                if (cursor.getCount() == 0 || !cursor.moveToFirst())
                {
                    cursor.close();
                }
                else
                {
                    String hour = "" + cursor.getInt(1);
                    String minutes = "" + cursor.getInt(2);
                    String compareDate = cursor.getString(3);
                    String isPendingAlarm = cursor.getString(4);
                    cursor.close();
                    // A stored "false" means this slot was already handled, for example by an
                    // earlier alarm at the same time; the database is closed here because this
                    // return skips the closing call at the end.
                    if(isPendingAlarm.equalsIgnoreCase("false"))
                    {
                        database.closeDatabase();
                        return;
                    }

                    // Matches every reminder at the same date, hour and minute, the fired one
                    // included.
                    cursor = database.executeQuery("select _id from Reminder where Date ='" + compareDate + "' "+ "AND hour=" + hour + " AND minutes=" + minutes+ ";");
                    if (cursor.moveToFirst())
                    {
                        do
                        {
                            int reminderId = cursor.getInt(0);
                            // Marking each match, the fired one too, as not pending makes any
                            // later broadcast for them stop at the check above.
                            database.updatePendingAlarm(reminderId, "false");
                            if (alarmId != reminderId)
                            {
                                Intent intentRemainderReceiver = new Intent("com.pelletix.reminders.broadcast.ALARM", null, context, ReminderReceiver.class);
                                intentRemainderReceiver.putExtra("AlarmID", reminderId);
                                // FLAG_NO_CREATE returns an existing PendingIntent only when one
                                // with the same action, component and request code (the reminder
                                // id) was registered; cancelling it stops that duplicate alarm
                                // from firing.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminderId, intentRemainderReceiver, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                                if (pendingIntent != null)
                                {
                                    pendingIntent.cancel();
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    // Read from the intent again with the same key, so it equals alarmId whenever
                    // extras were present.
                    int firedAlarmId = intent.getIntExtra("AlarmID", -1);
                    config.onAlarmReceived(firedAlarmId);
                    Intent reminderScreenIntent = new Intent(context, RemainderActivity.class);
                    // NEW_TASK is required to start an activity from a receiver's context.
                    reminderScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    reminderScreenIntent.putExtra("Callfrom", "reminders");
                    reminderScreenIntent.putExtra("come_from", "reminder_service");
                    if (isAppInBackground(context))
                    {
                        final PendingIntent pendingIntent = PendingIntent.getActivity(context,
                                0, reminderScreenIntent, PendingIntent.FLAG_IMMUTABLE);

                        // On API 26 and above a notification must belong to a channel, so the same
                        // "100016" id is given to both the builder and the channel created below.
                        builder = new NotificationCompat.Builder(context, "100016");
                        builder.setSmallIcon(R.drawable.icon);
                        builder.setContentTitle("Hemmobile").setContentText("Reminder").setAutoCancel(true).setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setContentIntent(pendingIntent);

                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            NotificationChannel notificationChannel = new NotificationChannel("100016", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);

                            // Configure the notification channel.
                            notificationChannel.enableLights(true);

                            notificationChannel.setLightColor(Color.RED);

                            notificationChannel.enableVibration(true);

                            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                            builder.setChannelId("100016");
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        // Fixed notification id 1, so a new reminder notification replaces one
                        // that is still showing.
                        notificationManager.notify(1, builder.build());
                    }
                    else
                    {
                        context.startActivity(reminderScreenIntent);
                    }
                }
                // Reached on both the no-row and the handled paths; the early return above closes
                // the database on its own.
                database.closeDatabase();
            }

        }
        catch (Exception e)
        {
            // Failures while handling the alarm are ignored.
        }
    }
}
