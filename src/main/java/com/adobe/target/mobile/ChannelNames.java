package com.adobe.target.mobile;

import android.content.Context;

/**
 * Names of the notification channels the authoring service posts to.
 */
class ChannelNames {

    private ChannelNames() {
    }

    /** The user-visible name of the authoring channel: the app's label plus " Authoring". */
    static CharSequence getChannelName(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label + " Authoring";
    }
}
