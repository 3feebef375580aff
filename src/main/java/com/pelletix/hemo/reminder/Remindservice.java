/*
 * One receiver handles four broadcasts, each matched by its own action check. After boot it
 * reschedules every alarm through RemainderActivity.rescheduleAllAlarms. Screen-off and screen-on
 * events update the shared static timing fields in HemMobile, and a screen-on after more than 30
 * seconds off launches PassCodeCheck. The factor alarm action posts a notification built from the
 * "title" and "msg" extras that opens NavigationActivity. Both screen events act only while
 * HemMobile.pendingCount is 0, and any exception is logged through FileUtils.e.
 */
package com.pelletix.hemo.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.profile.NavigationActivity;
import com.pelletix.hemo.resources.PassCodeCheck;

import util.FileUtils;
import j4.Logger;

import androidx.core.app.NotificationCompat;

public class Remindservice extends BroadcastReceiver
{
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
            {
                //Calls If Device On
                try
                {
                    // This has its own try so a rescheduling failure is logged under the same tag
                    // without reaching the outer handler.
                    RemainderActivity.rescheduleAllAlarms(context);
                }
                catch (Exception e)
                {
                    FileUtils.e(e, Remindservice.class.getSimpleName());
                }
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                // The off time recorded here is what the screen-on branch subtracts from; counters
                // are reset only when nothing is pending.
                if (HemMobile.pendingCount == 0)
                {
                    HemMobile.resetCounters();
                    HemMobile.screenOffTime = System.currentTimeMillis();
                    HemMobile.isScreenOn = false;
                }
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                if (HemMobile.pendingCount == 0)
                {
                    HemMobile.screenOnTime = System.currentTimeMillis();
                    // The duration is in milliseconds, and integer division truncates it to
                    // seconds: 30999 ms gives 30, which does not prompt, while 31000 ms gives 31,
                    // which launches PassCodeCheck.
                    HemMobile.screenOffDuration = HemMobile.screenOnTime - HemMobile.screenOffTime;
                    HemMobile.isScreenOn = true;
                    if ((HemMobile.screenOffDuration / 1000) > 30)
                    {
                        Intent i = new Intent(context, PassCodeCheck.class);
                        // NEW_TASK is required to start an activity from a receiver's context.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }
            }
            if (intent.getAction().equals("com.pelletix.factor.broadcast.ALARM"))
            {
                Bundle bundle = intent.getExtras();
                String msg = "";
                String title = "";
                // The id is used only in the log message below; it stays 0 if parsing fails, while
                // msg and title keep the values already read.
                int alarmId = 0;
                if (bundle != null)
                {
                    try
                    {
                        msg = bundle.getString("msg");
                        title = bundle.getString("title");
                        // The id arrives as a string extra; when it is missing,
                        // Integer.parseInt(null) throws NumberFormatException, which is logged.
                        alarmId = Integer.parseInt(bundle.getString("alarmID"));
                    }
                    catch (NumberFormatException e)
                    {
                        Logger.i("Unable to process alarm with id: " + alarmId);
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // The notification is posted even when there are no extras, in which case its
                // title and text are empty.
                Intent navigationIntent = new Intent(context, NavigationActivity.class);
                navigationIntent.putExtra("Callfrom", "reminders");
                final PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        0, navigationIntent, PendingIntent.FLAG_IMMUTABLE);

                builder = new NotificationCompat.Builder(context, "100013");
                builder.setSmallIcon(R.drawable.icon);
                // Auto-cancel is off, so tapping the notification opens NavigationActivity but
                // leaves the notification in place.
                builder.setContentTitle(title).setContentText(msg).setAutoCancel(false).setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentIntent(pendingIntent);

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Uses channel "100013", which is separate from the channel ReminderReceiver
                    // uses for reminder alerts.
                    NotificationChannel notificationChannel = new NotificationChannel("100013", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
                    // Configure the notification channel.
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    builder.setChannelId("100013");
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                // Fixed id 0: each factor alarm replaces the previous one, and it does not clash
                // with the id 1 used by ReminderReceiver.
                notificationManager.notify(0, builder.build());
            }
        }
        catch (Exception e)
        {
            FileUtils.e(e, Remindservice.class.getSimpleName());
        }
    }
}
