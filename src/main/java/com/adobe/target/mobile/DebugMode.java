package com.adobe.target.mobile;

/**
 * Whether authoring runs in debug mode; off unless the app's debug flag is set.
 */
class DebugMode {

    final boolean enabled;

    DebugMode() {
        this.enabled = Boolean.getBoolean("target.debug");
    }
}
