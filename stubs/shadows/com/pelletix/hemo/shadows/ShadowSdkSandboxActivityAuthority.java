/*
 * Stand-in for the host: starting an activity through LocalActivityManager asks whether the intent is for the
 * SDK sandbox, which Robolectric cannot answer; no intent of this app is.
 */
package com.pelletix.hemo.shadows;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SdkSandboxActivityAuthority.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class ShadowSdkSandboxActivityAuthority
{
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
    {
        return false;
    }
}
