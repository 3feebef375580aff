package t;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Holder of the notification builder used by the reminder receivers.
 */
public class NotificationHelper
{
    private NotificationHelper()
    {
    }

    /** A NotificationCompat.Builder for the given channel. */
    public static class Builder extends NotificationCompat.Builder
    {
        public Builder(Context context, String channelId)
        {
            super(context, channelId);
        }
    }
}
