package com.pelletix.hemo.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelletix.hemo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Static permission helpers: asking the system, telling the user a permission is needed, and the
 * callback that PermissionRequester reports to.
 */
public class PermissionUtils
{
    /** Request code of the requests made by requestPermissions(). */
    public static final int REQUEST_CODE = 100;

    /**
     * Answers of a PermissionRequester. Confirmed/cancelled are other names of granted/denied:
     * implement either name.
     */
    public interface PermissionCallback
    {
        default void onPermissionGranted(int requestCode)
        {
            onPermissionConfirmed(requestCode);
        }

        default void onPermissionDenied(int requestCode)
        {
            onPermissionCancelled(requestCode);
        }

        default void onPermissionConfirmed(int requestCode)
        {
        }

        default void onPermissionCancelled(int requestCode)
        {
        }

        /** Lets a screen ask for the camera its own way. */
        default void requestCameraPermission(int requestCode)
        {
        }
    }

    private PermissionUtils()
    {
    }

    public static boolean isGranted(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the system for the permissions (the answer comes with REQUEST_CODE); with onlyMissing,
     * only for those not granted yet, and not at all when all are granted.
     */
    public static void requestPermissions(Activity activity, boolean onlyMissing, String[] permissions)
    {
        List<String> ask = new ArrayList<>();
        for (String permission : permissions)
        {
            if (!onlyMissing || !isGranted(activity, permission))
            {
                ask.add(permission);
            }
        }
        if (!ask.isEmpty())
        {
            ActivityCompat.requestPermissions(activity, ask.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public static void requestPermission(Activity activity, boolean onlyMissing, String[] permissions)
    {
        requestPermissions(activity, onlyMissing, permissions);
    }

    /**
     * Tells the user that a denied permission is needed (a toast, so it outlives a screen that
     * closes), naming where to allow it when mentionSettings is true.
     */
    public static void handlePermissionDenied(Activity activity, boolean mentionSettings, String[] permissions)
    {
        String names = permissionNames(activity, permissions);
        String text = activity.getString(R.string.permission_required_message, names);
        if (mentionSettings)
        {
            text = text + " " + activity.getString(R.string.permission_allow_in_settings);
        }
        Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    public static void showPermissionDenied(Activity activity, boolean mentionSettings, String[] permissions)
    {
        handlePermissionDenied(activity, mentionSettings, permissions);
    }

    public static void showPermissionDeniedDialog(Activity activity, boolean mentionSettings, String[] permissions)
    {
        handlePermissionDenied(activity, mentionSettings, permissions);
    }

    public static void showPermissionRequiredPrompt(Activity activity, boolean mentionSettings, String[] permissions)
    {
        handlePermissionDenied(activity, mentionSettings, permissions);
    }

    /**
     * A message dialog with OK; optionally Cancel, and a Settings button that opens this app's
     * system settings page.
     */
    public static void showMessageDialog(final Activity activity, CharSequence message, CharSequence title,
                                         boolean cancelable, boolean showCancel, boolean offerSettings)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.ok, null);
        if (title != null)
        {
            builder.setTitle(title);
        }
        if (showCancel)
        {
            builder.setNegativeButton(R.string.cancel, null);
        }
        if (offerSettings)
        {
            builder.setNeutralButton(R.string.permission_settings_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    openAppSettings(activity);
                }
            });
        }
        builder.show();
    }

    /** Opens the system page of this app, where permissions can be allowed. */
    public static void openAppSettings(Activity activity)
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    private static String permissionNames(Context context, String[] permissions)
    {
        StringBuilder names = new StringBuilder();
        for (String permission : permissions)
        {
            String name;
            if (permission.endsWith("CAMERA"))
            {
                name = context.getString(R.string.permission_name_camera);
            }
            else if (permission.endsWith("EXTERNAL_STORAGE"))
            {
                name = context.getString(R.string.permission_name_storage);
            }
            else if (permission.endsWith("PHONE_STATE"))
            {
                name = context.getString(R.string.permission_name_phone);
            }
            else if (permission.endsWith("CONTACTS"))
            {
                name = context.getString(R.string.permission_name_contacts);
            }
            else if (permission.endsWith("ACTIVITY_RECOGNITION"))
            {
                name = context.getString(R.string.permission_name_activity);
            }
            else
            {
                name = permission.substring(permission.lastIndexOf('.') + 1);
            }
            if (names.indexOf(name) < 0)
            {
                if (names.length() > 0)
                {
                    names.append(", ");
                }
                names.append(name);
            }
        }
        return names.toString();
    }
}
