/*
 * Implements Application.ActivityLifecycleCallbacks with every per-activity callback left empty.
 * App-level foreground and background events go instead to the inner BackgroundObserver, whose
 * annotated methods androidx.lifecycle invokes on ON_CREATE, ON_START and ON_STOP. The observer
 * reaches the AppStateHandler through its callbacks field, which must be assigned before ON_START
 * or ON_STOP arrives.
 */
package com.adobe.target.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

class TargetActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private AppStateHandler appStateHandler;

    static {
        TargetSdk.initialize();
    }

    /**
     * This is an inner class, tied to an enclosing instance, yet it reads the handler through its
     * own callbacks field rather than through the implicit outer reference.
     */
    class BackgroundObserver implements LifecycleObserver {
        TargetActivityLifecycleCallbacks callbacks;

        BackgroundObserver() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        void onCreate() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onForeground() {
            AppStateHandler handler = callbacks.appStateHandler;
            throw null;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onBackground() {
            AppStateHandler handler = callbacks.appStateHandler;
            throw null;
        }
    }

    TargetActivityLifecycleCallbacks() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
