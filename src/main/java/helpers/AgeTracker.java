package helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelletix.hemo.common.HemMobile;

/**
 * Device settings kept across runs (SharedPreferences "deviceSettings"): the reminder alarm being
 * handled, the storage choice (local or Dropbox), the device id and the backup path.
 */
public class AgeTracker
{
    private static final String PREFS = "deviceSettings";

    private static AgeTracker instance;

    /** Used while the application object is not there yet. */
    private int alarmId = -1;

    public AgeTracker()
    {
    }

    public static synchronized AgeTracker getInstance()
    {
        if (instance == null)
        {
            instance = new AgeTracker();
        }
        return instance;
    }

    private SharedPreferences prefs()
    {
        Context context = HemMobile.getInstance();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void putString(String key, String value)
    {
        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            prefs.edit().putString(key, value).apply();
        }
    }

    /** Id of the reminder alarm that went off and is not handled yet, -1 if none. */
    public int getAlarmId()
    {
        SharedPreferences prefs = prefs();
        return prefs == null ? alarmId : prefs.getInt("alarmId", -1);
    }

    public void setAlarmId(int id)
    {
        alarmId = id;
        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            prefs.edit().putInt("alarmId", id).commit();
        }
    }

    /** A reminder alarm went off: keeps its id for the reminder screen. */
    public void onAlarmReceived(int id)
    {
        setAlarmId(id);
    }

    /** "local" or "dropbox". */
    public void setStorageType(String type)
    {
        putString("storageType", type);
    }

    public void setDeviceId(String deviceId)
    {
        putString("deviceId", deviceId);
    }

    public void saveUserId(String deviceId)
    {
        setDeviceId(deviceId);
    }

    /** Dropbox base path of the backups, before the device id is appended. */
    public void setStoragePath(String path)
    {
        putString("storagePath", path);
    }

    public void savePath(String path)
    {
        setStoragePath(path);
    }
}
