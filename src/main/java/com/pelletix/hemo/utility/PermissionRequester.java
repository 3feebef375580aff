package com.pelletix.hemo.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.pelletix.hemo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for one kind of runtime permission for a screen and reports the outcome to the screen's
 * PermissionUtils.PermissionCallback with the request code. The screen forwards the system answer
 * to onRequestPermissionsResult (or handleResult / handlePermissionResult).
 */
public class PermissionRequester
{
    private static final String PREFS = "permissionRequests";

    private final Activity activity;
    private final PermissionUtils.PermissionCallback callback;
    private int pendingRequestCode = -1;
    private PermissionType pendingType;

    public PermissionRequester(Activity activity)
    {
        this.activity = activity;
        this.callback = activity instanceof PermissionUtils.PermissionCallback
                ? (PermissionUtils.PermissionCallback) activity : null;
    }

    /**
     * @param key             name under which the request is remembered (e.g. "STORAGE_FILE")
     * @param showRationale   explain before asking again when the user declined once
     * @param notifyIfGranted report onPermissionGranted at once when nothing needs asking
     * @param message         explanation text; null for the standard one of the type
     * @param explainFirst    explain before the very first request too
     * @param offerSettings   when the user declined for good, offer the app's settings page
     */
    public void requestPermission(Activity target, PermissionType type, String key, int requestCode,
                                  boolean showRationale, boolean notifyIfGranted, CharSequence message,
                                  boolean explainFirst, boolean offerSettings)
    {
        final String[] missing = missing(type);
        if (missing.length == 0)
        {
            if (notifyIfGranted && callback != null)
            {
                callback.onPermissionGranted(requestCode);
            }
            return;
        }
        SharedPreferences prefs = target.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean askedBefore = prefs.getBoolean(key, false);
        boolean systemRationale = false;
        for (String permission : missing)
        {
            systemRationale |= ActivityCompat.shouldShowRequestPermissionRationale(target, permission);
        }
        CharSequence explanation = message != null ? message : target.getString(rationaleText(type));

        if (askedBefore && !systemRationale && offerSettings)
        {
            // declined with "don't ask again": only the settings page can allow it now
            PermissionUtils.showMessageDialog(target, explanation, null, true, true, true);
            denied(requestCode);
            return;
        }
        prefs.edit().putBoolean(key, true).apply();
        pendingRequestCode = requestCode;
        pendingType = type;
        if ((explainFirst && !askedBefore) || (showRationale && systemRationale))
        {
            explainThenAsk(target, explanation, missing, requestCode);
        }
        else
        {
            ActivityCompat.requestPermissions(target, missing, requestCode);
        }
    }

    public void request(Activity target, PermissionType type, String key, int requestCode,
                        boolean showRationale, boolean notifyIfGranted, CharSequence message,
                        boolean explainFirst, boolean offerSettings)
    {
        requestPermission(target, type, key, requestCode, showRationale, notifyIfGranted, message, explainFirst,
                offerSettings);
    }

    /** The system's answer, forwarded by the screen; answers to other requests are ignored. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != pendingRequestCode)
        {
            return;
        }
        pendingRequestCode = -1;
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted)
        {
            for (int result : grantResults)
            {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (!granted && pendingType != null && missing(pendingType).length == 0)
        {
            granted = true;
        }
        if (granted)
        {
            if (callback != null)
            {
                callback.onPermissionGranted(requestCode);
            }
        }
        else
        {
            denied(requestCode);
        }
    }

    public void handleResult(int requestCode, String[] permissions, int[] grantResults)
    {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void explainThenAsk(final Activity target, CharSequence explanation, final String[] missing,
                                final int requestCode)
    {
        new AlertDialog.Builder(target)
                .setMessage(explanation)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(target, missing, requestCode);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        pendingRequestCode = -1;
                        denied(requestCode);
                    }
                })
                .show();
    }

    private void denied(int requestCode)
    {
        if (callback != null)
        {
            callback.onPermissionDenied(requestCode);
        }
    }

    /** Permissions of the type that this device requires and that are not granted yet. */
    private String[] missing(PermissionType type)
    {
        List<String> missing = new ArrayList<>();
        if (type.isRequired())
        {
            for (String permission : type.getPermissions())
            {
                if (!PermissionUtils.isGranted(activity, permission))
                {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }

    private static int rationaleText(PermissionType type)
    {
        switch (type)
        {
            case CAMERA:
                return R.string.permission_rationale_camera;
            case CALL:
                return R.string.permission_rationale_phone;
            case CONTACTS:
                return R.string.permission_rationale_contacts;
            case ACTIVITY:
                return R.string.permission_rationale_activity;
            case STORAGE:
            default:
                return R.string.permission_rationale_storage;
        }
    }
}
