package com.ralnevan.global.android.ui;

import android.app.Activity;

/**
 * Receives the SDK's login and logout events and the lifecycle of the activity that hosts an SDK
 * screen. Every method does nothing here, so a listener overrides only the ones it needs.
 * Ralnevan calls onRalnevanLogin() and onUserLogout() on its login and logout listeners; an
 * ActivityLifeCycleEmitter calls onResume(), onPause() and onNetworkUnavailable(Activity).
 */
public class ActivityLifeCycleListener {

    public void onRalnevanLogin() {
    }

    public void onUserLogout() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onNetworkUnavailable(Activity activity) {
    }
}
