package com.pelletix.hemo.utility;

import android.Manifest;
import android.os.Build;

/**
 * Runtime permissions the app asks for, with the API levels on which each one must be granted.
 */
public enum PermissionType
{
    /** Pictures and exports on shared storage; apps keep to their own folders from Android 10. */
    STORAGE(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1, Build.VERSION_CODES.P),
    CAMERA(new String[]{Manifest.permission.CAMERA}, 1, Integer.MAX_VALUE),
    /** Phone state, asked before calls and for the device id. */
    CALL(new String[]{Manifest.permission.READ_PHONE_STATE}, 1, Integer.MAX_VALUE),
    CONTACTS(new String[]{Manifest.permission.READ_CONTACTS}, 1, Integer.MAX_VALUE),
    /** Activity recognition, a runtime permission from Android 10. */
    ACTIVITY(new String[]{"android.permission.ACTIVITY_RECOGNITION"}, Build.VERSION_CODES.Q, Integer.MAX_VALUE);

    private final String[] permissions;
    private final int minSdk;
    private final int maxSdk;

    PermissionType(String[] permissions, int minSdk, int maxSdk)
    {
        this.permissions = permissions;
        this.minSdk = minSdk;
        this.maxSdk = maxSdk;
    }

    public String[] getPermissions()
    {
        return permissions.clone();
    }

    /** Whether this device must grant the permission at run time. */
    public boolean isRequired()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT >= minSdk && Build.VERSION.SDK_INT <= maxSdk;
    }
}
