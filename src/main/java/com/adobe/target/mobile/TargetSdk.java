package com.adobe.target.mobile;

/**
 * Process-wide state of the Target authoring client.
 */
public class TargetSdk {

    private static volatile boolean initialized;

    /** Marks the client as set up; later calls do nothing. */
    public static synchronized void initialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
