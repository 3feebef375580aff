/*
 * Stand-in for the host: Robolectric's activity shadow answers getParent() from its own field, which
 * LocalActivityManager never sets; this one falls back to the parent the framework attached, so the main
 * screen's tab activities reach it as on a device.
 */
package com.pelletix.hemo.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity
{
    @RealObject
    private Activity embedded;

    @Implementation
    @Override
    protected Activity getParent()
    {
        Activity parent = super.getParent();
        return parent != null ? parent : ReflectionHelpers.<Activity>getField(embedded, "mParent");
    }
}
