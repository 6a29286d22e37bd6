/*
 * Keeps at most one emitter per activity in a static weak-keyed map, so SDK screens can look up
 * the emitter of their host with getEmitterForHostActivity. Each emitter registers one set of
 * application-wide lifecycle callbacks, which see every activity's events and act only on its own
 * activity's resume, pause and destroy. Resume and pause fan out to the listeners. Destroy removes
 * the map entry, unregisters the callbacks and drops the listeners, after which the emitter emits
 * nothing more.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.logging.Logger;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Attached to one hosting activity, it hands that activity's resume and pause to its listeners.
 * On a resume without a connected network, the listeners also get onNetworkUnavailable. The
 * emitter follows the activity through the application's activity lifecycle callbacks and
 * detaches itself when the activity is destroyed.
 */
@PublicAPI
public class ActivityLifeCycleEmitter {

    private static final String TAG = "ActivityLifeCycleEmitter";

    /**
     * Weak keys let a finished activity be collected without an explicit removal; the map itself
     * is not thread-safe, so every access synchronizes on it.
     */
    private static final Map<Activity, ActivityLifeCycleEmitter> emitters = new WeakHashMap<Activity, ActivityLifeCycleEmitter>();

    private final Activity activity;

    /**
     * A copy-on-write list lets a listener add or remove listeners from inside a callback: each
     * loop in emitResume and emitPause walks a snapshot and never throws
     * ConcurrentModificationException.
     */
    private final List<ActivityLifeCycleListener> listeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
            // The callbacks are registered on the whole application, so events for other
            // activities arrive here too and are dropped by this identity check.
            if (a == activity) {
                emitResume();
            }
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a == activity) {
                emitPause();
            }
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == activity) {
                detach();
            }
        }
    };

    /**
     * Attaches a new emitter to the activity, replacing any emitter attached before.
     */
    public ActivityLifeCycleEmitter(Activity activity) {
        this.activity = activity;
        ActivityLifeCycleEmitter previous;
        synchronized (emitters) {
            // The previous emitter is unregistered outside the lock; otherwise both emitters would
            // keep reacting to this activity's events.
            previous = emitters.put(activity, this);
        }
        if (previous != null) {
            previous.unregisterCallbacks();
        }
        Application application = activity.getApplication();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(callbacks);
        } else {
            Logger.warn(TAG, "The activity has no application; its lifecycle cannot be followed.");
        }
    }

    /**
     * Returns the emitter attached to the activity, or null when there is none.
     */
    public static ActivityLifeCycleEmitter getEmitterForHostActivity(Activity activity) {
        if (activity == null) {
            return null;
        }
        synchronized (emitters) {
            return emitters.get(activity);
        }
    }

    public void addListener(ActivityLifeCycleListener listener) {
        // Null and duplicates are ignored, so a listener added twice still gets one onResume per
        // resume.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ActivityLifeCycleListener listener) {
        listeners.remove(listener);
    }

    void emitResume() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onResume();
        }
        // The check runs after the onResume loop, so each listener sees onResume before
        // onNetworkUnavailable on the same resume.
        if (!isNetworkConnected()) {
            for (ActivityLifeCycleListener listener : listeners) {
                listener.onNetworkUnavailable(activity);
            }
        }
    }

    void emitPause() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onPause();
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void detach() {
        synchronized (emitters) {
            // A newer emitter may have replaced this one for the same activity; only this
            // emitter's own entry is removed.
            if (emitters.get(activity) == this) {
                emitters.remove(activity);
            }
        }
        unregisterCallbacks();
        listeners.clear();
    }

    private void unregisterCallbacks() {
        Application application = activity.getApplication();
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
    }
}
