package com.adobe.target.mobile;

/**
 * Receives the app's foreground/background changes.
 */
class AppStateHandler {
}
