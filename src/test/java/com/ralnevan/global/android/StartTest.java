/*
 * Covers first-time setup, starting a new process from the saved parameters, and the analytics
 * events sent by the lifecycle and game calls. The events helper lists the test server's analytics
 * events as "sessionKey:eventId" from a given index on. Each test records the event count before
 * acting so that it checks only the events that it caused.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.internal.ErrorEvent;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.ui.webview.SiteMap;
import com.ralnevan.testing.SdkTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Initialize, initialize again from the saved parameters, lifecycle and analytics. */
public class StartTest extends SdkTestBase {

    /** "sessionKey:eventId" of the events the stand-in received from index from on. */
    private static List<String> events(int from) {
        List<String> keys = new ArrayList<String>();
        // The events are copied first so that the slice is taken from a snapshot rather than from
        // the live list.
        List<JSONObject> all = new ArrayList<JSONObject>(server.analytics.events);
        for (JSONObject e : all.subList(from, all.size())) {
            keys.add(e.optString("skey") + ":" + e.optString("evid"));
        }
        return keys;
    }

    @Test
    public void initializeSetsEverythingUpOnce() throws Exception {
        // Granting the C2DM RECEIVE permission in the package info sets up the push-registration
        // service start checked below.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.requestedPermissions = new String[] {"com.google.android.c2dm.permission.RECEIVE"};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        int from = server.analytics.events.size();

        Ralnevan.__private.initializeRalnevan(activity, ServerMode.SANDBOX, APP_KEY, "1.0", "consumer-key", "consumer-secret");
        // Setup is complete once both the boot and setup-session events arrived and the SiteMap
        // has loaded.
        await(() -> events(from).containsAll(Arrays.asList("Ralnevan:ralnevanBoot", "Ralnevan:InitialSetupSession"))
                && SiteMap.isLoaded());

        // Initialize saves its parameters in the "initParams" preferences, sets the consumer key
        // on the credentials, points the login page at the test server, schedules an alarm and
        // starts push registration. In SANDBOX it also shows the development-build toast.
        assertEquals(APP_KEY, activity.getSharedPreferences("initParams", 0).getString("appKey", null));
        assertEquals("consumer-key", Ralnevan.__private.getSession().getCredentials().getConsumerKey());
        assertTrue(SiteMap.getPageUrl(SiteMap.LOGIN_PAGE).startsWith(server.baseUrl()));
        assertNotNull(shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        Intent push = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", push.getAction());
        assertTrue(ShadowToast.showedToast(activity.getString(RalnevanResource.getStringId("ralnevan_development_build"))));

        // A second initialize with other values is ignored: the app key and the server mode stay
        // as before, and the boot event is still counted once.
        Ralnevan.getInstance().initialize(activity, ServerMode.PRODUCTION, "other-app", "2.0", "k2", "s2");
        settle();
        assertEquals(APP_KEY, Ralnevan.getInstance().getAppKey());
        assertEquals(ServerMode.SANDBOX, Ralnevan.getInstance().getServerMode());
        assertEquals(1, Collections.frequency(events(from), "Ralnevan:ralnevanBoot"));
    }

    @Test
    public void aNewProcessStartsFromTheSavedParametersUnlessOneIsMissing() throws Exception {
        initialize();
        freshSdk();
        // Starting from the preferences restores the app key and a social URL of the base URL plus
        // "/social", but isInitialized still reports false.
        Ralnevan.__private.initializeFromPreferences(activity);
        assertEquals(APP_KEY, Ralnevan.getInstance().getAppKey());
        assertEquals(server.baseUrl() + "/social", Ralnevan.__private.getSessionConfig().getSocialServerUrl());
        assertFalse(Ralnevan.isInitialized());

        // With appVersion removed, starting from the preferences throws InvalidParameterException
        // and leaves no session config.
        activity.getSharedPreferences("initParams", 0).edit().remove("appVersion").commit();
        freshSdk();
        assertThrows(InvalidParameterException.class, () -> Ralnevan.__private.initializeFromPreferences(activity));
        assertNull(Ralnevan.__private.getSessionConfig());
    }

    @Test
    public void lifecycleAndGameEventsReachAnalytics() throws Exception {
        initialize();
        int from = server.analytics.events.size();
        Ralnevan ralnevan = Ralnevan.getInstance();
        ralnevan.onResume();
        ralnevan.onPause();
        ralnevan.onStop();
        ralnevan.onRestart();
        ralnevan.onDestroy();
        // Events from the SDK's own lifecycle calls are keyed "Game", those from the "Shop"
        // activity "Shop", and recordEvent uses "Ralnevan". containsAll allows other events in
        // between.
        IAnalyticsActivity shop = ralnevan.newAnalyticsActivity("Shop");
        shop.onResume();
        shop.report(new ErrorEvent("ShopOpened"));
        Ralnevan.__private.recordEvent("LevelUp");
        await(() -> events(from).containsAll(Arrays.asList("Game:SST", "Game:SEN", "Shop:SST", "Shop:ShopOpened",
                "Ralnevan:LevelUp")));
    }
}
