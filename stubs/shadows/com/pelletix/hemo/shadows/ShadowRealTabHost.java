/*
 * Stand-in for the host: Robolectric's own TabHost shadow never starts a tab's activity. This empty shadow
 * lets the framework's TabHost (and its TabSpec below) run as on a device, so the main screen's
 * LocalActivityManager starts the tab activities.
 */
package com.pelletix.hemo.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup
{
    /** The framework's TabSpec, unshadowed. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec
    {
    }
}
