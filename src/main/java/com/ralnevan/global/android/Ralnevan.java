/*
 * Acts as the single entry point of an Android SDK. The enum singleton exposes the calls an app
 * makes for lifecycle and analytics, while the nested __private class holds the shared static
 * state and does setup, session login, registration and the login web page flow. Setup runs
 * initialize, then startRalnevan, which saves the launch values to the "initParams" preferences,
 * builds the app config, shared Session and event reporting through configureSession, then tries a
 * stored-session login and starts C2DM registration. Login results pass through a lazily built
 * SessionHandler whose callbacks update the session, analytics user, receipts, system messages and
 * listeners. The loginInFlight and uiVisible flags allow one login page at a time, and that page
 * reports back through a local broadcast matched by a random response id.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter.EventReportException;
import com.ralnevan.android.analytics.internal.AnalyticsActivity;
import com.ralnevan.android.analytics.internal.AnalyticsActivityManager;
import com.ralnevan.android.analytics.internal.ErrorEvent;
import com.ralnevan.android.analytics.internal.EventReporterSessionFactory;
import com.ralnevan.android.analytics.internal.EventReporterSessionFactory.TargetServer;
import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.common.android.social.CommonSessionHandler;
import com.ralnevan.global.android.bank.BillingConfig;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.GoogleResponseHandler;
import com.ralnevan.global.android.bank.PurchaseProcessor;
import com.ralnevan.global.android.bank.RetryTransactionService;
import com.ralnevan.global.android.bank.iab.GoogleMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.IPurchaseVerifier;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier;
import com.ralnevan.global.android.c2dm.C2DMRegistration;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.util.DeviceUtils;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.RalnevanNotifications;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.FacebookSession;
import com.ralnevan.global.android.social.common.FacebookSessionSingleton;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.SessionHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.social.util.SocialAccount;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.global.android.ui.DefaultUIProvider;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivityShard;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationMode;
import com.ralnevan.global.android.ui.webview.SiteMap;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.WWRalnevan;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.UpdatesRequest;
import com.ralnevan.ww.android.util.RalnevanToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ralnevan SDK Interface.
 * 
 */
@PublicAPI
public enum Ralnevan {

    /**
     * The one enum constant. It is constructed when the enum class is first loaded, and its
     * constructor ensures a default request factory exists before any setup call.
     */
    INSTANCE;

    /**
     * Written only by configureSession through getInstance(). It stays null until the first
     * configureSession call, so getServerMode() and the development-build check in startRalnevan
     * depend on setup having run.
     */
    private ServerMode serverMode;

    /**
     * @return the sDKVersion
     */
    public final String getSDKVersion() {
        // Looks up the "ralnevan_sdkVersion" string resource id by name and returns its text. The
        // same value feeds the event reporter factory, every request built by createRequest, the
        // SessionHandler and the startup log lines.
        return RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_sdkVersion"));
    }

    /**
     * @return the ralnevanRetryTimer
     */
    public final int getRalnevanRetryTimer() {
        // The resource holds a whole number of minutes, parsed with Integer.valueOf, so a
        // non-numeric value throws NumberFormatException. initialize turns it into milliseconds
        // for the retry alarm. For example, "15" becomes 15 * 60 * 1000 = 900000 ms.
        return Integer.valueOf(RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_retry_timer_mins")));
    }

    public final String getAppVersion() {
        // Reads from the AppConfig that configureSession builds. sessionConfig is null before the
        // first configureSession call, so calling this earlier throws NullPointerException.
        return __private.sessionConfig.getAppVersion();
    }

    public final String getAppKey() {
        // Same source as getAppVersion. The value is the app key passed to initialize or
        // startRalnevan, or the one restored by initializeFromPreferences. createRequest sends it
        // with each request, and processSystemMessages sends it to the updates fetch.
        return __private.sessionConfig.getAppKey();
    }

    /** Class Tag */
    public static final String TAG = "Ralnevan";

    /**
     * Get the single Ralnevan instance
     * 
     * @return the single Ralnevan instance
     */
    public static Ralnevan getInstance() {
        // Returns the same enum constant on every call, so any state reached through it is
        // process-wide.
        return INSTANCE;
    }

    public static boolean isInitialized() {
        // Reflects only the flag that startRalnevan sets. A process set up through
        // initializeFromPreferences alone reports false here, so the lifecycle forwards,
        // isLoggedIn and isSessionActive treat it as not initialized.
        return __private.initialized.get();
    }

    /**
     * Private constructor
     */
    private Ralnevan() {
        // Referencing __private here runs its static initializers, including the shared Session
        // and the default billing factory. A factory passed to startRalnevan later replaces the
        // one created here, and a null one keeps it.
        __private.ensureNetworkFactory();
    }

    /**
     * Initialization for Ralnevan This must be called before any other Ralnevan api is called.
     * 
     * @param activity
     *            the hosting activity
     * @param serverMode
     *            which server to run on
     * @param appKeyParam
     *            the application key
     * @param appVersionParam
     *            the application version
     * @param socialConsumerKey
     *            to use for Ralnevan
     * @param socialConsumerSecret
     *            to use for Ralnevan
     * @throws EventReportException
     * @throws InvalidParameterException
     */

    public final void initialize(final Activity activity,
                                 final ServerMode serverMode,
                                 final String appKeyParam,
                                 final String appVersionParam,
                                 final String socialConsumerKey,
                                 final String socialConsumerSecret) throws EventReportException, InvalidParameterException {

        // Set before startRalnevan, which reads currentActivity for the development toast and for
        // receipt checks.
        __private.currentActivity = activity;

        // initialize itself has no guard. On a repeated call, startRalnevan returns early, but
        // currentActivity, the sitemap download and a new alarm are still set up again.
        __private.startRalnevan(activity,
                              serverMode,
                              appKeyParam,
                              appVersionParam,
                              socialConsumerKey,
                              socialConsumerSecret,
                              null,
                              null);

        // download the sitemap
        __private.downloadSiteMap();

        // schedule alarm retry transaction
        __private.alarm = new RalnevanAlarm(RalnevanAlarmReceiver.class.getName(), RetryTransactionService.class.getName());
        // The interval is the retry timer in minutes converted to milliseconds. A timer of 30
        // gives 30 * 60 * 1000 = 1800000 ms. The alarm is handed the application context of the
        // activity, not the activity itself.
        __private.alarm.initialize(activity.getApplicationContext(), getRalnevanRetryTimer() * 60 * 1000, true);

        // Logged after startRalnevan, the sitemap request and the alarm setup have all been
        // started without throwing.
        Logger.info(TAG, "Initializing ralnevan NDK version: " + getSDKVersion());

    }

    /**
     * Forwards to AnalyticsActivityManager only once startRalnevan has set the initialized flag.
     * Before that, the call is only logged, so analytics activities registered through
     * createAnalyticsActivity are not paused.
     */
    public final void onPause() {
        if (isInitialized()) {
            AnalyticsActivityManager.getInstance().pause();
        } else {
            Logger.info(TAG, "Ralnevan has not been initialized yet.");
        }
    }

    /**
     * Same guard as onPause. After initialization it asks AnalyticsActivityManager to resume the
     * analytics activities added through createAnalyticsActivity.
     */
    public final void onResume() {
        if (isInitialized()) {
            AnalyticsActivityManager.getInstance().resume();
        } else {
            Logger.info(TAG, "Ralnevan has not been initialized yet.");
        }
    }

    /**
     * Same guard as onPause. After initialization it forwards stop() to AnalyticsActivityManager.
     */
    public final void onStop() {
        if (isInitialized()) {
            AnalyticsActivityManager.getInstance().stop();
        } else {
            Logger.info(TAG, "Ralnevan has not been initialized yet.");
        }
    }

    /**
     * After initialization this forwards the same stop() call that onStop uses. No other SDK
     * state, such as the session or the alarm, is touched here.
     */
    public final void onDestroy() {
        if (isInitialized()) {
            AnalyticsActivityManager.getInstance().stop();
        } else {
            Logger.info(TAG, "Ralnevan has not been initialized yet.");
        }
    }

    /**
     * Same guard as onPause. After initialization it forwards restart() to
     * AnalyticsActivityManager.
     */
    public final void onRestart() {
        if (isInitialized()) {
            AnalyticsActivityManager.getInstance().restart();
        } else {
            Logger.info(TAG, "Ralnevan has not been initialized yet.");
        }
    }

    /**
     * Returns false on every call without reading or changing any SDK state.
     */
    public final boolean onBackPressed() {
        return false;
    }

    public final IAnalyticsActivity newAnalyticsActivity() {
        // Uses an empty string as the screen id.
        return newAnalyticsActivity("");
    }

    public final IAnalyticsActivity newAnalyticsActivity(String activityName) {
        // Delegates to createAnalyticsActivity, which throws RuntimeException until
        // configureSession has created the event reporter factory or one has been set through
        // setEventReporterSessionFactory.
        return __private.createAnalyticsActivity(activityName);
    }

    public final ServerMode getServerMode() {
        // Null until configureSession stores a mode. initializeFromPreferences restores it from
        // the saved ordinal.
        return serverMode;
    }

    public static Context getApplicationContext() {
        // appContext is set by setContext, from startRalnevan or initializeFromPreferences. Before
        // either runs it is null and this returns null. initialize passes its activity as the
        // context, so the stored value can be an Activity, and this unwraps it to the application
        // context.
        Context context = __private.getContext();

        return (context == null)
                ? null
                : context.getApplicationContext();
    }

    public static ActivityLifeCycleEmitter registerAsUIHostingActivity(final Activity activity) {
        // Reuses the emitter already known for this activity through getEmitterForHostActivity.
        // Only when none is found is a new ActivityLifeCycleEmitter built around the activity.
        ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        if (emitter == null) {
            emitter = new ActivityLifeCycleEmitter(activity);
        }
        return emitter;
    }

    @PrivateAPI
    public static class __private {

        @PrivateAPI
        public interface IAttemptToReestablishSessionCallback {
            void onReestablishResult(SimpleAPIStatus status, Error error, boolean restoredUser);
        }

        @PrivateAPI
        public interface ILoginWithSocialAccountCallback extends SessionHandler.ILoginWithSocialAccountCallback {
        };

        @PrivateAPI
        public interface ILoginWithUsernameAndPasswordCallback {
            void onLoginResult(SimpleAPIStatus status, Error error);
        }

        public interface RegisterUserCallback {
            /**
             * Result of registerNewUser. It uses the same mapping from CancelableAPIStatus to
             * SimpleAPIStatus as the login methods.
             */
            void onRegisterNewUserResult(SimpleAPIStatus status, Error error);
        }

        @PrivateAPI
        public interface IRegisterGuestUserCallback {
            void onGuestRegisterResult(SimpleAPIStatus status, Error error);
        }

        @PrivateAPI
        public interface IForgotPasswordForEmailCallback extends SessionHandler.IForgotPasswordCallback {
        };

        /**
         * Statuses that loginWithFacebook reports. A success maps to success and a cancel to
         * cancelled. Registration-required error codes 106 and 117 map to takenEmailAddress and
         * newEmailAddress, and everything else maps to error.
         */
        public enum RalnevanFacebookLoginStatus {
            success, error, newEmailAddress, takenEmailAddress, cancelled
        }

        public enum RalnevanFacebookGuestUserStatus {
            error, newEmailAddress, takenEmailAddress, cancelled
        }

        @PrivateAPI
        public interface ILoginToRalnevanWithFacebookCallback {
            /**
             * onData carries the user JSON on success and the people JSON for the two
             * registration-required codes. It is null for cancel and for the other error cases.
             */
            void onLoginResult(RalnevanFacebookLoginStatus onStatus, Error onError, JSONObject onData);
        }

        @PrivateAPI
        public interface IRegisterUserWithFacebookCallback {
            /**
             * Passed straight to FacebookSessionSingleton.registerUser by
             * registerUserWithFacebook, so that class decides when it is called.
             */
            void onRegisterResult(SimpleAPIStatus onStatus, Error onError);
        }

        @PrivateAPI
        public interface ITestRemoteGamernameCallback {
            /**
             * onData is filled only when the name is taken, and then holds a copy of the suggested
             * gamertags. It is null on success and on other errors.
             */
            void onGamernameResult(SimpleAPIStatus onStatus, Error onError, List<String> onData);
        }

        @PrivateAPI
        public interface ITestRemoteEmailAddressCallback {
            /**
             * Result of testRemoteEmailAddress. Success carries a null error.
             */
            void onEmailAddressResult(SimpleAPIStatus onStatus, Error onError);
        }

        /**
         * Replaces the app config and rebinds WWRalnevan, ErrorMap and the shared session on every
         * call. The event reporter factory, the session reporter and the delegated analytics
         * activity are created only on the first call.
         */
        public static void configureSession(ServerMode serverMode,
                                            String appKeyParam,
                                            String appVersionParam,
                                            String socialConsumerKey,
                                            String socialConsumerSecret) throws InvalidParameterException,
                                                                        EventReportException {

            // An exception while storing the mode is logged and rethrown as
            // InvalidParameterException carrying the missing-server-mode string id. Nothing else
            // has been changed at that point.
            try {
                Ralnevan.getInstance().serverMode = serverMode;
            } catch (Exception e) {
                Logger.warn(TAG, "Received exception", e);
                throw new InvalidParameterException(RalnevanResource.getStringId("ralnevan_missing_server_mode"));
            }

            // A new AppConfig is built on every call and replaces the previous one. getAppKey,
            // getAppVersion, getSessionConfig and the social login read it.
            sessionConfig = new com.ralnevan.ww.android.AppConfig();

            /* set the app values */
            sessionConfig.setAppKey(appKeyParam);
            sessionConfig.setAppVersion(appVersionParam);

            /* Social and bank servers */
            sessionConfig.setSocialServerUrl(Ralnevan.getInstance().getServerMode().getSocialServerUrl());
            // Both endpoint URLs come from the ServerMode just stored, so switching the mode
            // switches the social and bank servers together.
            sessionConfig.setBankServerUrl(Ralnevan.getInstance().getServerMode().getBankServerUrl());

            /* set the consumer values */
            sessionConfig.setConsumerKey(socialConsumerKey);
            sessionConfig.setConsumerSecret(socialConsumerSecret);

            // WWRalnevan receives the new config object on each call, so it sees the same values
            // as sessionConfig.
            WWRalnevan.setConfig(sessionConfig);

            // ErrorMap needs appContext, so every caller must call setContext first.
            // initializeFromPreferences and startRalnevan both do.
            ErrorMap.Init(appContext);

            // The credentials carry only the consumer key and secret from the config. No user
            // token is set here.
            Credentials credentials = new Credentials();
            credentials.setConsumerKey(sessionConfig.getConsumerKey());
            credentials.setConsumerSecret(sessionConfig.getConsumerSecret());

            // The shared Session is updated with a null user and a new empty BasicCookieStore. The
            // object stays the same one that getSession and WWRalnevan hold.
            session.update(credentials, null, new BasicCookieStore());

            // Hands WWRalnevan the same shared Session instance on every call.
            WWRalnevan.setSession(session);

            // Event Reporter ->
            String app_id = sessionConfig.getAppKey();
            String app_version = sessionConfig.getAppVersion();
            ServerMode mode = Ralnevan.getInstance().getServerMode();
            // Chosen from the stored ServerMode and used only if the event reporter factory has
            // not yet been created.
            TargetServer target_server;
            // Both SANDBOX and DEVELOPMENT report to the sandbox target. Any other mode throws
            // here. By then the config, WWRalnevan and the shared session above have already been
            // updated.
            if (mode == ServerMode.SANDBOX || mode == ServerMode.DEVELOPMENT) {
                target_server = TargetServer.sandbox;
            } else if (mode == ServerMode.STAGING) {
                target_server = TargetServer.staging;
            } else if (mode == ServerMode.PRODUCTION) {
                target_server = TargetServer.production;
            } else {
                throw new InvalidParameterException(RalnevanResource.getStringId("ralnevan_invalid_server_mode"));
            }

            if (eventReporterSessionFactory == null) {
            // Built once with the target server, the fixed region "US", the app key and version,
            // the SDK version and a device id read from appContext. A later call with a different
            // mode or app key keeps this first factory. A factory injected earlier through
            // setEventReporterSessionFactory is kept as well.
            eventReporterSessionFactory = new EventReporterSessionFactory(target_server,
                                                                          "US",
                                                                          app_id,
                                                                          app_version,
                                                                          Ralnevan.getInstance().getSDKVersion(),
                                                                          DeviceUtils.getDeviceId(appContext),
                                                                          appContext);
            }

            // The session reporter is also created once, so "ralnevanBoot" is reported at most once
            // per process.
            if (sessionReporter == null) {
                // Named "Ralnevan". Its session id is later passed to every request from
                // createRequest and to the SessionHandler constructor, so both need
                // configureSession to have run first.
                sessionReporter = eventReporterSessionFactory.createSession("Ralnevan");
                sessionReporter.report(new ErrorEvent("ralnevanBoot"));
            }

            if (analyticsActivity == null) {
                // Goes through newAnalyticsActivity, which needs the factory created just above.
                // The analytics activity is named "Game", registered with AnalyticsActivityManager
                // and started only once per process.
                analyticsActivity = Ralnevan.getInstance().newAnalyticsActivity("Game");
                analyticsActivity.onStart();
            }
            // Event Reporter <-

        }

        /**
         * Rebuilds the configuration from the values startRalnevan saved. This serves a process that
         * starts without initialize. Any missing value throws InvalidParameterException before
         * anything is configured. This path does not go through startRalnevan, so it never sets
         * initialized, and isInitialized() stays false afterwards.
         */
        public static void initializeFromPreferences(final Context context) throws InvalidParameterException, EventReportException {
            // The preferences are read through the context passed here. startRalnevan writes them
            // through the application context, and both use the same "initParams" file name.
            setContext(context);

            SharedPreferences settings = context.getSharedPreferences("initParams", Context.MODE_PRIVATE);

            // The default of -1 marks a missing value, since a stored ordinal is never negative.
            int serverModeInt = settings.getInt("serverMode", -1);
            String appKey = settings.getString("appKey", null);
            String appVersion = settings.getString("appVersion", null);
            String socialConsumerKey = settings.getString("socialConsumerKey", null);
            String socialConsumerSecret = settings.getString("socialConsumerSecret", null);

            if (serverModeInt == -1 || appKey == null || appVersion == null || socialConsumerKey == null
                    || socialConsumerSecret == null) {
                throw new InvalidParameterException();
            }

            // The stored int is the ServerMode.ordinal() that startRalnevan wrote. Reordering or
            // inserting ServerMode constants makes saved preferences map to a different mode. A
            // stored value past the last constant throws ArrayIndexOutOfBoundsException.
            ServerMode serverMode = ServerMode.values()[serverModeInt];

            // From here the same path as startRalnevan's configuration runs. The purchase
            // verifier, request factory choice, stored-session login and C2DM steps are not
            // repeated.
            Ralnevan.__private.configureSession(serverMode, appKey, appVersion, socialConsumerKey, socialConsumerSecret);
        }

        public static void startRalnevan(final Context context,
                                       final ServerMode serverMode,
                                       final String appKeyParam,
                                       final String appVersionParam,
                                       final String socialConsumerKey,
                                       final String socialConsumerSecret,
                                       final IMarketBillingServiceFactory billingServiceFactory,
                                       final com.ralnevan.ww.android.network.RequestFactory networkFactory) throws EventReportException,
                                                                                             InvalidParameterException {

            // Only the first call gets past this point. Later calls return at once, and their
            // arguments are ignored, including a different server mode or app key. The flag is set
            // before any setup step runs; if the session configuration below throws, it is cleared
            // again, so a later call retries the setup.
            if (!initialized.compareAndSet(false, true)) {
                return;
            }

            // Must come before configureSession, whose ErrorMap and device id lookups read
            // appContext.
            setContext(context);
            // The launch values are saved before configureSession runs, so even a setup that
            // throws leaves them for initializeFromPreferences. commit() writes synchronously, and
            // its boolean result is not checked.
            SharedPreferences.Editor settings = context.getApplicationContext().getSharedPreferences("initParams",
                                                                                                    Context.MODE_PRIVATE)
                                                      .edit();
            // Stored as the enum ordinal that initializeFromPreferences indexes back into
            // ServerMode.values().
            settings.putInt("serverMode", serverMode.ordinal());
            settings.putString("appKey", appKeyParam);
            settings.putString("appVersion", appVersionParam);
            settings.putString("socialConsumerKey", socialConsumerKey);
            settings.putString("socialConsumerSecret", socialConsumerSecret);

            settings.commit();

            // Create purchase verifier
            purchaseVerifier = new PurchaseVerifier();

            try {
                Ralnevan.__private.configureSession(serverMode,
                                                  appKeyParam,
                                                  appVersionParam,
                                                  socialConsumerKey,
                                                  socialConsumerSecret);
            } catch (EventReportException | InvalidParameterException | RuntimeException e) {
                // The multi-catch rethrows the original exception, so callers see the same
                // EventReportException, InvalidParameterException or runtime exception type.
                initialized.set(false);
                throw e;
            }

            try {
                // log an event as the beginning of the intial session
                Ralnevan.__private.getSessionReporter().report(new ErrorEvent("InitialSetupSession"));
            } catch (EventReportException reportException) {
                Logger.warn("Ralnevan", reportException.getMessage(), reportException);
            }

            // An injected factory replaces the one made when the enum loaded. With null,
            // ensureNetworkFactory keeps any existing factory. This must happen before the login
            // below, because getSessionHandler hands networkFactory to the SessionHandler when it
            // first builds it.
            if (networkFactory != null) {
                __private.networkFactory = networkFactory;
            } else {
                Ralnevan.__private.ensureNetworkFactory();
            }

            // try to login with an existing session
            Ralnevan.__private.loginWithExistingSession(new SessionHandler.ILoginWithExistingSessionCallback() {
                @Override
                public void onSessionResult(CancelableAPIStatus cancelableAPIStatus,
                             Error error,
                             SessionData onData,
                             Credentials cred,
                             CookieStore store) {

                }
            });

            // The development-build notice is shown only outside PRODUCTION, and only when
            // initialize stored an activity. Callers that use startRalnevan directly with no
            // activity get no notice.
            if (Ralnevan.getInstance().getServerMode() != ServerMode.PRODUCTION && currentActivity != null) {
                // Copied into a final local so the Runnable does not read the static field, which
                // a later initialize call can replace. The toast is shown on the activity's UI
                // thread.
                final Activity activity = currentActivity;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        RalnevanToast.fromResource(activity, RalnevanResource.getStringId("ralnevan_development_build")).show();
                    }
                });
            }

            // The billing factory is replaced only when one is passed in. initialize passes null,
            // so the GoogleMarketBillingServiceFactory default stays.
            if (billingServiceFactory != null) {
                Ralnevan.__private.billingServiceFactory = billingServiceFactory;

                Ralnevan.getInstance().getRalnevanRetryTimer();
            }

            // Installs DefaultUIProvider on every successful first start.
            UIProviderRegistry.setProvider(new DefaultUIProvider());

            // ECLAIR_MR1 is API level 7, so devices at level 7 or lower skip push registration and
            // only log an error.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
                Logger.error("C2DMReceiver",
                    "Android API Level needs to be 8 or higher for push notifications to work - disabeling");
            } else {
                // Registration runs only if the app holds the C2DM RECEIVE permission. Without it
                // an error is logged and no intent is sent.
                if (context.getPackageManager()
                           .checkPermission("com.google.android.c2dm.permission.RECEIVE", context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    Logger.error("C2DMReceiver", "Expected to have permission com.google.android.c2dm.permission.RECEIVE");
                } else {
                    // Builds the C2DM registration request aimed at the "com.google.android.gsf"
                    // package. The "app" extra is an immutable broadcast PendingIntent that
                    // identifies the calling app, and the "sender" extra names the sender id.
                    Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
                    registrationIntent.setPackage("com.google.android.gsf"); // service intents must be explicit
                    registrationIntent.putExtra("app",
                                                PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                    registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
                    context.startService(registrationIntent);
                    Logger.debug("C2DMReceiver", "Started registration intent");
                }
            }

            // Called only for its side effect; the returned instance is discarded.
            FacebookSessionSingleton.getInstance();

            int sdkVersionId = RalnevanResource.getStringId("ralnevan_sdkVersion");
            // Reads the same resource as getSDKVersion and logs it under the literal tag
            // "Ralnevan".
            String sdkVersion = RalnevanResource.getString(sdkVersionId);
            Logger.info("Ralnevan", "Ralnevan SDK Version: " + sdkVersion);
        }

        /**
         * CopyOnWriteArrayList lets the login callback iterate over a snapshot. Listeners may be
         * added or removed during dispatch without ConcurrentModificationException.
         */
        static List<ActivityLifeCycleListener> loginListeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();

        /**
         * Same copy-on-write list type, iterated by the second logout callback in
         * getSessionHandler.
         */
        static List<ActivityLifeCycleListener> logoutListeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();

        public static void addLoginListener(ActivityLifeCycleListener listener) {
            // Duplicates are kept, so a listener added twice is called twice per login.
            loginListeners.add(listener);
        }

        public static void removeLoginListener(ActivityLifeCycleListener listener) {
            // Removes one occurrence per call, matched with equals.
            loginListeners.remove(listener);
        }

        public static void addLogoutListener(ActivityLifeCycleListener listener) {
            // Duplicates are kept here too, so a listener added twice gets onUserLogout twice.
            logoutListeners.add(listener);
        }

        public static void removeLogoutListener(ActivityLifeCycleListener listener) {
            // Removes one occurrence per call, matched with equals.
            logoutListeners.remove(listener);
        }

        public static void initializeRalnevan(final Activity activity,
                                            final ServerMode serverMode,
                                            final String appKeyParam,
                                            final String appVersionParam,
                                            final String socialConsumerKey,
                                            final String socialConsumerSecret) {
            // Any exception from initialize, checked or unchecked, is wrapped in a
            // RuntimeException with the original as its cause.
            try {
                Ralnevan.getInstance()
                      .initialize(activity,
                                  serverMode,
                                  appKeyParam,
                                  appVersionParam,
                                  socialConsumerKey,
                                  socialConsumerSecret);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public static void downloadSiteMap() {
            Logger.info(TAG, "Downloading site map.");
            // The request is started with the flag true and the source tag "RalnevanInitialize".
            // The callback only logs the outcome, so initialize does not wait for the sitemap and
            // carries on whether or not it loads.
            SiteMap.download(true, "RalnevanInitialize", new SiteMap.IDownloadCallback() {

                @Override
                public void onDownloadComplete(SimpleAPIStatus status, Error error) {
                    if (status == SimpleAPIStatus.success) {
                        Logger.info(TAG, "Sitemap was downloaded.");
                    } else {
                        Logger.error(TAG, "Error downloading sitemap: " + error.getMessage());
                    }

                }

            }, null);
        }

        /**
         * Set only through setContext. Because initialize passes its activity, this can hold an
         * Activity, not the application context.
         */
        private static Context appContext;

        /**
         * Null until configureSession. Replaced on every configureSession call.
         */
        private static com.ralnevan.ww.android.AppConfig sessionConfig;

        /**
         * Package-visible and replaceable through setEventReporterSessionFactory. configureSession
         * creates it only while it is null. Analytics creation, the login callbacks that set the
         * user and retry failed requests, and the logout callback all use it.
         */
        static EventReporterSessionFactory eventReporterSessionFactory;

        // This should hold the only sessionReporter
        private static IEventReporterSession sessionReporter;

        // This should hold the only delegated analytics activity
        private static IAnalyticsActivity analyticsActivity;

        /**
         * Only startRalnevan sets this flag. It clears the flag again only when its session
         * configuration throws.
         */
        private static AtomicBoolean initialized = new AtomicBoolean(false);

        /**
         * Keeps WWRalnevan's context in step with appContext.
         */
        private static void setContext(Context context) {
            // Keeps appContext and WWRalnevan's context on the same object.
            appContext = context;

            WWRalnevan.setContext(context);
        }

        public static void setEventReporterSessionFactory(EventReporterSessionFactory factory) {
            // Set before configureSession, this factory is kept, because configureSession builds
            // its own only when the field is null. The session reporter is then created from it.
            eventReporterSessionFactory = factory;
        }

        public static EventReporterSessionFactory getEventReporterSessionFactory() {
            return eventReporterSessionFactory;
        }

        public static IEventReporterSession getSessionReporter() {
            // Null before the first configureSession call.
            return sessionReporter;
        }

        public static void attemptReestablishSession(final IAttemptToReestablishSessionCallback callback) {

            // Maps CancelableAPIStatus to SimpleAPIStatus. A cancel becomes error with
            // LOGINREG_LOGIN_CANCELLED, and restoredUser is true only on success. Any other status
            // throws RuntimeException on whichever thread delivers the result.
            loginWithExistingSession(new SessionHandler.ILoginWithExistingSessionCallback() {

                @Override
                public void onSessionResult(CancelableAPIStatus status,
                             Error error,
                             SessionData data,
                             Credentials cred,
                             CookieStore store) {

                    switch (status) {
                        case success:
                            callback.onReestablishResult(SimpleAPIStatus.success, null, true);
                            break;
                        case cancel:
                            callback.onReestablishResult(SimpleAPIStatus.error,
                                                         new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED),
                                                         false);
                            break;
                        case error:
                            callback.onReestablishResult(SimpleAPIStatus.error, error, false);
                            break;
                        default:
                            throw new RuntimeException("Unexpected API Status");
                    }

                }

            });
        }

        /**
         * Held while a login page flow is open. openLoginDialog and openUpgradeDialog take it with
         * compareAndSet. It is released on openLoginDialog's stored-session success, on each early
         * exit of showLoginActivity and in the result receiver.
         */
        public static final AtomicBoolean loginInFlight = new AtomicBoolean(false);

        public static void loginWithExistingSession(final SessionHandler.ILoginWithExistingSessionCallback callback) {
            // Callers get the caller's callback invoked on both paths: through the wrapper below,
            // or directly when the session handler cannot be built.
            Logger.debug(TAG, "Attempting to login with existing session");

            try {
                // The wrapper runs the SDK's side effects first and then passes the unchanged
                // result to the caller's callback.
                getSessionHandler().loginWithExistingSession(new SessionHandler.ILoginWithExistingSessionCallback() {

                    @Override
                    public void onSessionResult(CancelableAPIStatus status,
                                 Error error,
                                 SessionData data,
                                 Credentials cred,
                                 CookieStore store) {
                        // Any non-null error is logged, whatever the status.
                        if (error != null) {
                            Logger.warn(TAG, "Failed to login with existing session - " + error.getDescription(), error);
                        }

                        if (status == CancelableAPIStatus.success) {
                            // A success is expected to carry data with a user, which is
                            // dereferenced without a null check.
                            Logger.debug(TAG, "User from existing session was " + data.user.getNickname());

                            // Cached guest credentials are read from appContext for the
                            // welcome-back check.
                            String cachedUsername = MBUUser.getCachedUsername(appContext);
                            final String cachedPassword = MBUUser.getCachedPassword(appContext);

                            // The toast shows only when both cached values are non-empty and the
                            // cached name equals the session user's nickname. For example, cached
                            // "guest42" with nickname "guest42" shows it; nickname "bob" or an
                            // empty password does not.
                            if (cachedUsername != null && cachedPassword != null && cachedUsername.length() > 0
                                    && cachedPassword.length() > 0 && cachedUsername.equals(data.user.getNickname())) {

                                final String wrappedText = RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_welcome_back_guest_username"));
                                // The resource text has a "__guestusername__" marker, and every
                                // occurrence is replaced with the cached name.
                                final String text = wrappedText.replace("__guestusername__", cachedUsername);

                                final Context context = appContext;
                                // The toast is posted to the main thread, so this also works when
                                // initialize stored no activity.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    @Override
                                    public void run() {
                                        RalnevanToast toast = RalnevanToast.fromText(context, text);
                                        toast.show();

                                    }
                                });
                            }

                            try {
                                // The notification is posted before the event is reported. If
                                // reporting throws, the notification has still gone out, and the
                                // failure is only logged.
                                NotificationCenter.__private.getSharedInstance()
                                                            .postNotification(AuthNotifications.UserSessionReestablished.__private.create());

                                // Log Return User
                                ErrorEvent userRegEvent = new ErrorEvent("ReturningUserLoggedIn");
                                getSessionReporter().report(userRegEvent);
                            } catch (EventReportException e) {
                                Logger.error(TAG, e.getMessage());
                            }
                        }

                        // Runs for every status, not only success, whenever initialize has stored
                        // an activity. It checks for a receipt through CreditPurchaseCoordinator
                        // with a GoogleResponseHandler and a config from
                        // BillingConfig.create(true, true).
                        if (currentActivity != null) {
                            CreditPurchaseCoordinator coord = new CreditPurchaseCoordinator(
                                    currentActivity,
                                    new GoogleResponseHandler(),
                                    BillingConfig.getInstance().create(true, true),
                                    null);
                            coord.checkGoogleReceipt();
                        }

                        // The caller hears the result only after the toast post, notification and
                        // receipt check have been started.
                        callback.onSessionResult(status, error, data, cred, store);
                    }

                });
            } catch (InvalidConfigurationException e) {
                // A configuration failure becomes an error result with NO_CONSUMER_KEY and the
                // exception as cause. No session data, credentials or cookies are passed.
                callback.onSessionResult(CancelableAPIStatus.error,
                           new Error(ErrorMap.NO_CONSUMER_KEY, e),
                           null,
                           null,
                           null);
            }

        }

        /**
         * Set by the enum constructor, startRalnevan or setNetworkFactory. createRequest reads it
         * on each call, while the SessionHandler keeps the factory it was built with.
         */
        private static com.ralnevan.ww.android.network.RequestFactory networkFactory;

        public static void ensureNetworkFactory() {
            // Creates the default only when no factory is set, so an injected one is never
            // overwritten here.
            if (networkFactory == null) {
                networkFactory = new com.ralnevan.ww.android.network.RequestFactory() {

                    @Override
                    public com.ralnevan.ww.android.network.Request createRequest(Credentials credentials,
                                                               CookieStore store,
                                                               String sessionId,
                                                               String path,
                                                               String appKey,
                                                               String appVersion,
                                                               String sdkVersion) {
                        // Each request is a new HttpRequest given every argument unchanged.
                        return new HttpRequest(credentials, store, sessionId, path, appKey, appVersion, sdkVersion);
                    }

                };
            }
        }

        public static void recordEvent(String eventId) {
            try {
                // sessionReporter is null before configureSession, and only EventReportException
                // is caught, so an early call throws NullPointerException to the caller.
                sessionReporter.reportEvent(eventId);
            } catch (EventReportException e) {
                Logger.warn(TAG, "Event could not be recorded.", e);
            }

        }

        public static com.ralnevan.ww.android.AppConfig getSessionConfig() {
            return sessionConfig;
        }

        public static boolean isLoggedIn() {
            // True only when the initialized flag is set, the shared session reports valid and it
            // carries a user. After initializeFromPreferences alone this is false, since that path
            // leaves the flag clear.
            return Ralnevan.isInitialized()
                    && __private.getSession() != null
                    && __private.getSession().isValid()
                    && __private.getSession().getUser() != null;
        }

        /**
         * The SDK is initialized and its session's credentials are valid, whether or not the user
         * is loaded yet.
         */
        public static boolean isSessionActive() {
            return Ralnevan.isInitialized() && session != null && session.isValid();
        }

        public static Session getSession() {
            // Always returns the same final Session instance; its contents change through update.
            return session;
        }

        @PrivateAPI
        public static class RalnevanUIBoolean {

            /**
             * An atomic flag that posts a RalnevanUIVisible notification. setValue posts on every
             * call, even when the value stays the same. compareAndSetValue posts only when it
             * actually changed the value.
             */
            private AtomicBoolean value;

            public RalnevanUIBoolean(boolean initialValue) {
                value = new AtomicBoolean(initialValue);
            }

            public void setValue(boolean newValue) {
                value.set(newValue);

                // create() is cast to RalnevanUIVisible so that setVisible can carry the new
                // value.
                RalnevanNotifications.RalnevanUIVisible notification = (RalnevanNotifications.RalnevanUIVisible) RalnevanNotifications.RalnevanUIVisible.__private.create();
                notification.setVisible(newValue);
                NotificationCenter.__private.getSharedInstance().postNotification(notification);
            }

            public boolean compareAndSetValue(boolean expect, boolean update) {
                // Only the caller whose compareAndSet succeeds posts. With the value false, two
                // calls to compareAndSetValue(false, true) return true and post, then return false
                // and post nothing.
                boolean changed = value.compareAndSet(expect, update);

                if (changed) {
                    RalnevanNotifications.RalnevanUIVisible notification = (RalnevanNotifications.RalnevanUIVisible) RalnevanNotifications.RalnevanUIVisible.__private.create();
                    notification.setVisible(update);
                    NotificationCenter.__private.getSharedInstance().postNotification(notification);
                }

                return changed;
            }

            public boolean getValue() {
                // Reads the flag without posting anything.
                return value.get();
            }

        }

        /**
         * Shared flag for whether a Ralnevan UI is showing. showLoginActivity uses it to allow only
         * one login page at a time.
         */
        public static final RalnevanUIBoolean uiVisible = new RalnevanUIBoolean(false);

        /**
         * The one Session shared by the SDK and WWRalnevan. configureSession, the first login
         * callback and social login update its contents; it is never replaced.
         */
        static final Session session = new Session();

        /**
         * Default billing factory. startRalnevan replaces it only when given a non-null one.
         */
        private static IMarketBillingServiceFactory billingServiceFactory = new GoogleMarketBillingServiceFactory();

        /**
         * Replaced with a new RalnevanAlarm on every initialize call.
         */
        private static RalnevanAlarm alarm;

        /**
         * Null until the first successful startRalnevan call.
         */
        private static IPurchaseVerifier purchaseVerifier;

        /**
         * Set only by initialize. The development toast, the receipt checks and system message
         * enqueueing read it. It stays null when setup goes through startRalnevan directly or
         * initializeFromPreferences.
         */
        static android.app.Activity currentActivity = null;

        public static IPurchaseVerifier getPurchaseVerifier() {
            return purchaseVerifier;
        }

        public static boolean hasNetwork() {
            // Returns false in three cases: no context, no ConnectivityManager, or no active
            // network. Otherwise it returns whether the active network reports connected.
            if (appContext == null) {
                Logger.error(TAG, "hasNetwork - context is null. Please call Ralnevan.initialize first");
                return false;
            }

            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }

            return networkInfo.isConnected();
        }

        public static AnalyticsActivity createAnalyticsActivity(String screenId) {
            // Refuses to build before the event reporter factory exists, which configureSession or
            // setEventReporterSessionFactory provides.
            if (eventReporterSessionFactory == null) {
                throw new RuntimeException("Ralnevan is not fully initialized.");
            }

            AnalyticsActivity activity = new AnalyticsActivity(screenId, eventReporterSessionFactory);
            // Added to AnalyticsActivityManager, the same manager that the enum's onPause,
            // onResume, onStop, onDestroy and onRestart forward to.
            AnalyticsActivityManager.getInstance().add(activity);
            return activity;
        }

        public static Context getContext() {
            // Returns the raw stored context, which can be the Activity passed to initialize.
            // Ralnevan.getApplicationContext unwraps it.
            return appContext;
        }

        public static com.ralnevan.ww.android.network.Request createRequest(String path) {
            com.ralnevan.ww.android.network.RequestFactory factory = Ralnevan.__private.getNetworkFactory();
            // Every request carries the shared session's credentials and cookies, the session
            // reporter's id, the app key and version, and the SDK version. This needs
            // configureSession to have run. A null path comes from createDefaultRequest.
            return factory.createRequest(Ralnevan.__private.getSession().getCredentials(),
                               Ralnevan.__private.getSession().getCookieStore(),
                               Ralnevan.__private.getSessionReporter().getSessionId(),
                               path,
                               Ralnevan.getInstance().getAppKey(),
                               Ralnevan.getInstance().getAppVersion(),
                               Ralnevan.getInstance().getSDKVersion());
        }

        public static com.ralnevan.ww.android.network.Request createDefaultRequest() {
            // Passes a null path to createRequest.
            return createRequest(null);
        }

        public static com.ralnevan.ww.android.network.RequestFactory getNetworkFactory() {
            // Returns whichever factory is current, which can differ from the one the
            // SessionHandler was built with.
            return networkFactory;
        }

        public static IMarketBillingServiceFactory getBillingServiceFactory() {
            // The GoogleMarketBillingServiceFactory default unless startRalnevan was given
            // another.
            return billingServiceFactory;
        }

        /**
         * Built once by getSessionHandler and kept for the rest of the process.
         */
        private static SessionHandler sessionHandler = null;

        public static void setNetworkFactory(com.ralnevan.ww.android.network.RequestFactory networkFactory) {
            // Changes what createRequest uses. A SessionHandler already built keeps the factory it
            // received.
            __private.networkFactory = networkFactory;
        }

        public static synchronized SessionHandler getSessionHandler() throws InvalidConfigurationException {
            // Built on first use under the class lock. The handler gets the context, current
            // session credentials, request factory, config, session reporter id, SDK version and
            // the callback lists below, all read at this moment. Calling this before
            // configureSession throws NullPointerException on the session reporter.
            if (sessionHandler == null) {
                List<CommonSessionHandler.IOnLoginCallback> onLoginCallbacks = new ArrayList<CommonSessionHandler.IOnLoginCallback>();
                List<CommonSessionHandler.IOnLogoutCallback> onLogoutCallbacks = new ArrayList<CommonSessionHandler.IOnLogoutCallback>();

                // Added first. On success it stores onCredentials.clone(), the user and the cookie
                // store into the shared session, but only once the initialized flag is set.
                // Otherwise it logs an error and leaves the session unchanged.
                onLoginCallbacks.add(new SessionHandler.IOnLoginCallback() {

                    @Override
                    public void onSessionResult(CancelableAPIStatus onStatus,
                                 Error onError,
                                 SessionData onData,
                                 Credentials onCredentials,
                                 CookieStore onStore) {
                        if (onStatus == CancelableAPIStatus.success) {
                            if (Ralnevan.isInitialized()) {
                                session.update(onCredentials.clone(), onData.user, onStore);
                            } else {
                                Logger.error(TAG, RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_cannot_insert_cred_and_user_data")));
                            }
                        }
                    }

                });

                onLoginCallbacks.add(new SessionHandler.IOnLoginCallback() {

                    @Override
                    public void onSessionResult(CancelableAPIStatus onStatus,
                                 Error onError,
                                 SessionData onData,
                                 Credentials onCredentials,
                                 CookieStore onStore) {
                        if (onStatus == CancelableAPIStatus.success) {
                            if (onData.user != null) {
                                // The user id string is parsed as a long for the analytics user,
                                // so a non-numeric id throws NumberFormatException. For example,
                                // "12345" becomes 12345L.
                                Long userId = Long.parseLong(onData.user.getId());
                                eventReporterSessionFactory.setUser(userId, onData.user.getNickname());
                            }
                        }
                    }
                });

                onLoginCallbacks.add(new SessionHandler.IOnLoginCallback() {

                    @Override
                    public void onSessionResult(CancelableAPIStatus onStatus,
                                 Error onError,
                                 SessionData onData,
                                 Credentials onCredentials,
                                 CookieStore onStore) {

                        if (onStatus == CancelableAPIStatus.success) {
                            // The orphaned-receipt check runs only when initialize has stored an
                            // activity, and its completion callback does nothing.
                            if (currentActivity != null) {
                                CreditPurchaseCoordinator coord = new CreditPurchaseCoordinator(
                                        currentActivity,
                                        new GoogleResponseHandler(),
                                        BillingConfig.getInstance().create(true, true),
                                        null);
                                coord.checkAndProcessOrphanedReceipt(new PurchaseProcessor.IProcessCallback() {

                                    @Override
                                    public void onProcessed() {

                                    }
                                });
                            }

                            Logger.info(TAG, "Retrying previously failed requests");
                            try {
                                // Failed event reports are retried after every successful login,
                                // whether or not an activity is stored.
                                eventReporterSessionFactory.getReporter().retryFailedRequests();
                            } catch (EventReportException e) {
                                Logger.warn(TAG, "Exception while retrying failed requests", e);
                            }
                        }
                    }

                });

                onLoginCallbacks.add(new SessionHandler.IOnLoginCallback() {

                    @Override
                    public void onSessionResult(CancelableAPIStatus onStatus,
                                 Error onError,
                                 SessionData onData,
                                 Credentials onCredentials,
                                 CookieStore onStore) {

                        if (onStatus == CancelableAPIStatus.success) {
                            // update system message
                            try {
                                // Enqueues each system message from the login data with
                                // currentActivity, which may be null. An interrupt ends the loop,
                                // restores the interrupt flag and skips the remaining messages.
                                for (SystemMessage systemMessage : onData.systemMessages) {
                                    MessageQueueController.getInstance()
                                                          .enqueue(currentActivity,
                                                                   systemMessage);
                                }
                            } catch (InterruptedException e) {
                                // Restore the interrupted status
                                Thread.currentThread().interrupt();
                            }

                            // Runs after the login data's messages are queued. It fetches further
                            // updates from the server.
                            processSystemMessages();
                        }
                    }
                });

                onLoginCallbacks.add(new SessionHandler.IOnLoginCallback() {

                    @Override
                    public void onSessionResult(CancelableAPIStatus onStatus,
                                 Error onError,
                                 SessionData onData,
                                 Credentials onCredentials,
                                 CookieStore onStore) {

                        if (onStatus == CancelableAPIStatus.success) {
                            // Starts C2DM registration on every successful login.
                            C2DMRegistration.register(getContext());
                        }
                    }
                });

                onLoginCallbacks.add(new SessionHandler.IOnLoginCallback() {

                    @Override
                    public void onSessionResult(CancelableAPIStatus onStatus,
                                 Error onError,
                                 SessionData onData,
                                 Credentials onCredentials,
                                 CookieStore onStore) {

                        if (onStatus == CancelableAPIStatus.success) {
                            // The UserLogin notification is posted first, then each registered
                            // login listener is called in insertion order.
                            NotificationCenter.__private.getSharedInstance()
                                                        .postNotification(AuthNotifications.UserLogin.__private.create());
                            for (ActivityLifeCycleListener loginListener : __private.loginListeners) {
                                loginListener.onRalnevanLogin();
                            }
                        }
                    }
                });

                onLogoutCallbacks.add(new SessionHandler.IOnLogoutCallback() {

                    @Override
                    public void onLogout() {
                        // Clears the analytics user when the factory exists. Otherwise it only
                        // logs an error.
                        if (eventReporterSessionFactory != null) {
                            eventReporterSessionFactory.clearUser();
                        } else {
                            Logger.error(TAG, "EventReporterSessionFactory is null");
                        }
                    }
                });

                onLogoutCallbacks.add(new SessionHandler.IOnLogoutCallback() {

                    @Override
                    public void onLogout() {
                        // The UserLogout notification is posted first, then each logout listener
                        // is called in insertion order.
                        NotificationCenter.__private.getSharedInstance()
                                                    .postNotification(AuthNotifications.UserLogout.__private.create());
                        for (ActivityLifeCycleListener logoutListener : __private.logoutListeners) {
                            logoutListener.onUserLogout();
                        }
                    }
                });

                sessionHandler = new SessionHandler(
                        getContext(),
                        session.getCredentials(),
                        networkFactory,
                        __private.getSessionConfig(),
                        __private.getSessionReporter().getSessionId(),
                        Ralnevan.getInstance().getSDKVersion(),
                        onLoginCallbacks,
                        onLogoutCallbacks);
            }
            return sessionHandler;
        }

        /**
         * Before initialization, the callback gets RALNEVAN_NOT_INITIALIZED. After that, an
         * InvalidConfigurationException from getSessionHandler propagates to the caller instead of
         * reaching the callback.
         */
        public static void loginWithSocialAccount(String userId,
                                                  String socialNetworkType,
                                                  String accessToken,
                                                  String accessSecret,
                                                  final ILoginWithSocialAccountCallback callback) throws InvalidConfigurationException {

            if (!initialized.get()) {
                callback.onSessionResult(CancelableAPIStatus.error,
                           new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED),
                           null,
                           null,
                           null);
            } else {

                SessionHandler sessionHandler = getSessionHandler();
                // SocialAccount is built with the network type, the user id and the access secret.
                // The access token, social server URL and app key are passed separately.
                sessionHandler.loginWithSocialAccount(new SocialAccount(socialNetworkType,
                                                                                                                                userId,
                                                                                                                                accessSecret),
                                                                accessToken,
                                                                sessionConfig.getSocialServerUrl(),
                                                                sessionConfig.getAppKey(),
                                                                new SessionHandler.ILoginWithSocialAccountCallback() {

                                                                    @Override
                                                                    public void onUserData(Error onError,
                                                                                 UserData onUserData) {
                                                                        // User data is forwarded unchanged.
                                                                        callback.onUserData(onError, onUserData);
                                                                    }

                                                                    @Override
                                                                    public void onSessionResult(CancelableAPIStatus onStatus,
                                                                                 Error onError,
                                                                                 SessionData onData,
                                                                                 Credentials onCredentials,
                                                                                 CookieStore onStore) {
                                                                        if (onStatus == CancelableAPIStatus.success) {
                                                                            // On success the shared session receives the
                                                                            // credentials object as passed, not a clone, and
                                                                            // then the caller is told.
                                                                            getSession().update(onCredentials, onData.user, onStore);
                                                                        }
                                                                        callback.onSessionResult(onStatus,
                                                                                   onError,
                                                                                   onData,
                                                                                   onCredentials,
                                                                                   onStore);
                                                                    }
                                                                });

            }
        }

        public static void loginWithUsernameAndPassword(String username,
                                                        String password,
                                                        final ILoginWithUsernameAndPasswordCallback callback) {

            // Before initialization, the callback gets RALNEVAN_NOT_INITIALIZED and no request is
            // made.
            if (!initialized.get()) {
                callback.onLoginResult(SimpleAPIStatus.error,
                                       new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            } else {
                try {
                    // With the initialized flag set, a handler that cannot be built becomes error
                    // with INVALID_DATA and the exception as cause.
                    getSessionHandler().loginWithUsernameAndPassword(username,
                                                                            password,
                                                                            new SessionHandler.ILoginWithUsernameAndPasswordCallback() {

                                                                                @Override
                                                                                public void onSessionResult(CancelableAPIStatus status,
                                                                                             Error error,
                                                                                             SessionData data,
                                                                                             Credentials cred,
                                                                                             CookieStore store) {
                                                                                    // A cancel maps to error with
                                                                                    // LOGINREG_LOGIN_CANCELLED. An unknown status throws
                                                                                    // RuntimeException.
                                                                                    switch (status) {
                                                                                        case success:
                                                                                            callback.onLoginResult(SimpleAPIStatus.success,
                                                                                                                   null);
                                                                                            break;
                                                                                        case cancel:
                                                                                            callback.onLoginResult(SimpleAPIStatus.error,
                                                                                                                   new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED));
                                                                                            break;
                                                                                        case error:
                                                                                            callback.onLoginResult(SimpleAPIStatus.error,
                                                                                                                   error);
                                                                                            break;
                                                                                        default:
                                                                                            throw new RuntimeException("Unexpected API Status");
                                                                                    }
                                                                                }
                                                                            });
                } catch (InvalidConfigurationException icex) {
                    callback.onLoginResult(SimpleAPIStatus.error,
                                           new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA, icex));
                }
            }
        }

        /**
         * Has no initialized check, unlike the login methods. It calls getSessionHandler directly.
         */
        public static void registerNewUser(String name,
                                           String pass,
                                           String email,
                                           int consent,
                                           final RegisterUserCallback callback) {

            MBUUser newUser = new MBUUser();
            newUser.setNickname(name);
            newUser.setPassword(pass);
            newUser.setEmail(email);
            // Any non-zero consent counts as given. For example, 2 becomes true and 0 becomes
            // false.
            newUser.setConsent(consent != 0);

            try {
                getSessionHandler().registerNewUser(newUser,
                                                                                          new SessionHandler.IRegisterNewUserCallback() {

                                                                                              @Override
                                                                                              public void onSessionResult(CancelableAPIStatus status,
                                                                                                           Error error,
                                                                                                           SessionData data,
                                                                                                           Credentials cred,
                                                                                                           CookieStore store) {
                                                                                                  // Same status mapping as
                                                                                                  // loginWithUsernameAndPassword. A cancel becomes
                                                                                                  // error with LOGINREG_LOGIN_CANCELLED.
                                                                                                  switch (status) {
                                                                                                      case success:
                                                                                                          callback.onRegisterNewUserResult(SimpleAPIStatus.success,
                                                                                                                                           null);
                                                                                                          break;
                                                                                                      case cancel:
                                                                                                          callback.onRegisterNewUserResult(SimpleAPIStatus.error,
                                                                                                                                           new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED));
                                                                                                          break;
                                                                                                      case error:
                                                                                                          callback.onRegisterNewUserResult(SimpleAPIStatus.error,
                                                                                                                                           error);
                                                                                                          break;
                                                                                                      default:
                                                                                                          throw new RuntimeException("Unexpected API Status");
                                                                                                  }
                                                                                              }
                                                                                          });
            } catch (InvalidConfigurationException ex) {
                // A handler that cannot be built becomes error with INVALID_DATA and the exception
                // as cause.
                callback.onRegisterNewUserResult(SimpleAPIStatus.error,
                                                 new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA, ex));
            }
        }

        public static void registerGuestUser(final IRegisterGuestUserCallback callback) {

            try {
                // Also has no initialized check. The result mapping matches registerNewUser.
                getSessionHandler().registerNewGuestUser(new SessionHandler.IRegisterNewGuestUserCallback() {

                    @Override
                    public void onSessionResult(CancelableAPIStatus status,
                                 Error error,
                                 SessionData data,
                                 Credentials cred,
                                 CookieStore store) {
                        switch (status) {
                            case success:
                                callback.onGuestRegisterResult(SimpleAPIStatus.success, null);
                                break;
                            case cancel:
                                callback.onGuestRegisterResult(SimpleAPIStatus.error,
                                                               new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED));
                                break;
                            case error:
                                callback.onGuestRegisterResult(SimpleAPIStatus.error, error);
                                break;
                            default:
                                throw new RuntimeException("Unexpected API Status");
                        }
                    }
                });
            } catch (InvalidConfigurationException ex) {
                callback.onGuestRegisterResult(SimpleAPIStatus.error,
                                               new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA, ex));
            }
        }

        public static void requestPasswordReset(String username, final IForgotPasswordForEmailCallback callback) {

            try {
                // The caller's callback goes straight to the handler, which is possible because
                // the SDK callback extends SessionHandler's type. Only a configuration failure is
                // answered here, with INVALID_DATA.
                getSessionHandler().requestPasswordReset(username, callback);
            } catch (InvalidConfigurationException icex) {
                callback.onPasswordResetResult(SimpleAPIStatus.error,
                           new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA, icex));
            }
        }

        /* Facebook */
        public static void loginWithFacebook(final ILoginToRalnevanWithFacebookCallback callback) {
            // Unlike the username login, there is no initialized check. The result mapping is done
            // entirely in the adapter below.
            FacebookSessionSingleton.getInstance()
                                    .loginToRalnevan(new FacebookSession.ILoginToRalnevanWithFacebookCallback() {

                                        @Override
                                        public void onLoginResult(CancelableAPIStatus status,
                                                     Error error,
                                                     JSONObject user,
                                                     SessionData sessionData,
                                                     Credentials credentials,
                                                     CookieStore cookies) {
                                            switch (status) {
                                                case success:
                                                    // On success the error from FacebookSession is
                                                    // passed through as is, along with the user JSON.
                                                    callback.onLoginResult(RalnevanFacebookLoginStatus.success,
                                                                           error,
                                                                           user);
                                                    break;
                                                case cancel:
                                                    callback.onLoginResult(RalnevanFacebookLoginStatus.cancelled,
                                                                           new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED),
                                                                           null);
                                                    break;
                                                case error:
                                                    callback.onLoginResult(RalnevanFacebookLoginStatus.error, error, null);
                                                    break;
                                                default:
                                                    throw new RuntimeException("Unexpected API Status");
                                            }
                                        }

                                        @Override
                                        public void onRegistrationRequired(Error error, JSONObject people) {
                                            // Registration is needed here. Code 106 reports
                                            // takenEmailAddress and code 117 reports
                                            // newEmailAddress, both with the people JSON. Any
                                            // other code reports error with null data.
                                            switch (error.getCode()) {
                                                case 106:
                                                    callback.onLoginResult(RalnevanFacebookLoginStatus.takenEmailAddress,
                                                                           error,
                                                                           people);
                                                    break;
                                                case 117:
                                                    callback.onLoginResult(RalnevanFacebookLoginStatus.newEmailAddress,
                                                                           error,
                                                                           people);
                                                    break;
                                                default:
                                                    callback.onLoginResult(RalnevanFacebookLoginStatus.error,
                                                                           error,
                                                                           null);
                                            }
                                        }

                                    });
        }

        public static void registerUserWithFacebook(String name,
                                                    String gamertag,
                                                    String password,
                                                    String email,
                                                    String token,
                                                    String secret,
                                                    boolean consent,
                                                    IRegisterUserWithFacebookCallback callback) {
            // The caller's callback is handed directly to FacebookSessionSingleton.registerUser,
            // with every argument unchanged.
            FacebookSessionSingleton.getInstance()
                                    .registerUser(name, gamertag, password, email, token, secret, consent, callback);
        }

        public static void testRemoteGamername(String name, final ITestRemoteGamernameCallback callback) {

            try {
                // There are three outcomes: available gives success, taken gives
                // LOGINREG_NAME_TAKEN with suggestions, and other errors pass through.
                getSessionHandler().validateGamerTag(name,
                                                                                new IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler() {

                                                                                    @Override
                                                                                    public void onSuccess() {
                                                                                        callback.onGamernameResult(SimpleAPIStatus.success,
                                                                                                                   null,
                                                                                                                   null);

                                                                                    }

                                                                                    @Override
                                                                                    public void onNameTaken(Collection<String> suggestedGamertags) {
                                                                                        // Copies the suggestions into a new ArrayList to
                                                                                        // match the List type of the callback.
                                                                                        callback.onGamernameResult(SimpleAPIStatus.error,
                                                                                                                   new Error(ErrorMap.LOGINREG_NAME_TAKEN),
                                                                                                                   new ArrayList<String>(suggestedGamertags));
                                                                                    }

                                                                                    @Override
                                                                                    public void onError(Error error) {
                                                                                        callback.onGamernameResult(SimpleAPIStatus.error,
                                                                                                                   error,
                                                                                                                   null);
                                                                                    }
                                                                                });
            } catch (InvalidConfigurationException e) {
                // The two configuration exceptions map to different codes: INVALID_DATA for the
                // handler and RALNEVAN_NOT_INITIALIZED for credentials. Both keep the exception as
                // cause.
                callback.onGamernameResult(SimpleAPIStatus.error,
                                           new Error(ErrorMap.INVALID_DATA, e),
                                           null);
            } catch (InvalidCredentialsConfigurationException e) {
                callback.onGamernameResult(SimpleAPIStatus.error,
                                           new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e),
                                           null);
            }
        }

        public static void testRemoteEmailAddress(String emailAddress,
                                                  final ITestRemoteEmailAddressCallback callback) {
            try {
                // The response handler maps success and error directly to the SimpleAPIStatus
                // result.
                getSessionHandler().validateEmail(emailAddress,
                                                                        new IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler() {

                                                                            @Override
                                                                            public void onSuccess() {
                                                                                callback.onEmailAddressResult(SimpleAPIStatus.success,
                                                                                                              null);
                                                                            }

                                                                            @Override
                                                                            public void onError(Error error) {
                                                                                callback.onEmailAddressResult(SimpleAPIStatus.error,
                                                                                                              error);
                                                                            }
                                                                        });
            } catch (InvalidConfigurationException e) {
                // The exception is printed, not attached, so the error passed on has no cause.
                e.printStackTrace();
                callback.onEmailAddressResult(SimpleAPIStatus.error,
                                              new Error(ErrorMap.INVALID_DATA));
            } catch (InvalidCredentialsConfigurationException e) {
                e.printStackTrace();
                callback.onEmailAddressResult(SimpleAPIStatus.error,
                                              new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }

        static void processSystemMessages() {
            // Fetches updates through a default request, so it needs the session, session reporter
            // and config from configureSession. Entries are handled only on success, and a failed
            // fetch is dropped silently.
            UpdatesRequest.fetch(createDefaultRequest(),
                                                                        getSessionConfig().getSocialServerUrl(),
                                                                        Ralnevan.getInstance().getAppKey(),
                                                                        new UpdatesRequest.IUpdatesCallback() {

                                                                            @Override
                                                                            public void onUpdates(SimpleAPIStatus status, JSONArray update) {
                                                                                if (status == SimpleAPIStatus.success) {
                                                                                    // A new set for each response, so CPI offers are
                                                                                    // deduplicated within one update batch only.
                                                                                    Set<String> cpiMessagesAlreadyProcessed = new HashSet<String>();

                                                                                    for (int i = 0; i < update.length(); i++) {
                                                                                        // Entries that are not JSON objects come back as
                                                                                        // null and are skipped.
                                                                                        JSONObject message = update.optJSONObject(i);

                                                                                        if (message != null) {
                                                                                            com.ralnevan.us.android.data.QueueableMessage systemMessage = null;
                                                                                            // optString returns an empty string, not null, when
                                                                                            // "key" is absent. Such an entry matches none of the
                                                                                            // branches below and is logged as not queued.
                                                                                            String messageKey = message.optString("key");
                                                                                            JSONObject json = message.optJSONObject("data");

                                                                                            if (json != null && messageKey != null) {
                                                                                                if (messageKey.equals("com.plusplus.system_message")) {
                                                                                                    systemMessage = SystemMessage.fromJSON(json);
                                                                                                    // Compares the cached display count with the
                                                                                                    // message's limit. With timesToDisplay 3, a count of
                                                                                                    // 2 queues the message and records the display; a
                                                                                                    // count of 3 drops it.
                                                                                                    long currentMessageCount = SystemMessage.getMessageDisplayedCountFromCache(appContext,
                                                                                                                                                                               ((SystemMessage) systemMessage).getId());

                                                                                                    if (currentMessageCount < ((SystemMessage) systemMessage).getTimesToDisplay()) {
                                                                                                        Logger.debug(TAG, "System message will be displayed to the user");
                                                                                                        ((SystemMessage) systemMessage).storeMessageDisplayedCountIntoCache(appContext);
                                                                                                    } else {
                                                                                                        Logger.debug(TAG, "stops displaying because the times to display is reached");
                                                                                                        systemMessage = null;
                                                                                                    }

                                                                                                } else if (messageKey.equals("com.ralnevan.cpi.offer")) {
                                                                                                    // Offers are compared by offer id. If two entries in
                                                                                                    // one batch share id "A", the first is queued and
                                                                                                    // the second is logged and skipped.
                                                                                                    systemMessage = com.ralnevan.us.android.data.CpiOfferMessage.fromJSON(json);

                                                                                                    // Filter out duplicate CPI messages.
                                                                                                    if (cpiMessagesAlreadyProcessed.contains(((com.ralnevan.us.android.data.CpiOfferMessage) systemMessage).getOfferId())) {
                                                                                                        Logger.info(TAG, "Skipped CPI message. Already seen:" + json.toString());
                                                                                                        systemMessage = null;
                                                                                                    } else {
                                                                                                        cpiMessagesAlreadyProcessed.add(((com.ralnevan.us.android.data.CpiOfferMessage) systemMessage).getOfferId());
                                                                                                    }
                                                                                                } else if (messageKey.equals("com.ralnevan.cpi.redeem")) {
                                                                                                    // Redeem entries are parsed as SystemMessage but
                                                                                                    // skip the display-count limit.
                                                                                                    systemMessage = SystemMessage.fromJSON(json);
                                                                                                }
                                                                                            }

                                                                                            if (systemMessage != null) {
                                                                                                try {
                                                                                                    // Queued with currentActivity, which may be null. An
                                                                                                    // interrupt is logged and the flag is restored, and
                                                                                                    // the loop goes on with the next entry.
                                                                                                    MessageQueueController.getInstance()
                                                                                                                          .enqueue(currentActivity,
                                                                                                                                   systemMessage);
                                                                                                } catch (InterruptedException e) {
                                                                                                    Logger.warn(TAG, "Interrupted", e);
                                                                                                    Thread.currentThread().interrupt();
                                                                                                }

                                                                                            } else {
                                                                                                // Covers unknown keys, missing data, limits reached
                                                                                                // and duplicate offers.
                                                                                                Logger.debug(TAG, "No message enqueue for update" + message.toString());
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        });
        }

        public static void openLoginDialog(final android.app.Activity activity,
                                           final HashMap<String, String> options,
                                           final IRalnevanHttpResponseHandler.OnLoginResponseHandler handler) {

            // Fails at once with COMMON_APIINVALID_SESSION before the flag is taken, so nothing
            // has to be released.
            if (!Ralnevan.isInitialized()) {
                handler.onError(new Error(ErrorMap.COMMON_APIINVALID_SESSION));
                return;
            }

            // Only one login flow at a time. A second caller gets LOGINREG_ALREADY_IN_FLIGHT, and
            // the flag stays with the first.
            if (!loginInFlight.compareAndSet(false, true)) {
                handler.onError(new Error(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT));
                return;
            }

            // Invoked below only with a success status, which leads to fetchCurrentUser and then
            // the handler's onComplete or onError.
            final SessionHandler.IOnLoginCallback loginCallback = new SessionHandler.IOnLoginCallback() {

                @Override
                public void onSessionResult(CancelableAPIStatus onStatus,
                             Error onError,
                             SessionData onData,
                             Credentials onCredentials,
                             CookieStore onStore) {
                    switch (onStatus) {
                        case success:
                            Logger.debug(TAG, "InternalOnLoginResponseHandler: onComplete");
                            fetchCurrentUser(handler);
                            break;
                        case cancel:
                            Logger.debug(TAG, "InternalOnLoginResponseHandler: onCancel");
                            handler.onCancel();
                            break;
                        case error:
                            Logger.warn(TAG, "InternalOnLoginResponseHandler: error: ", onError);
                            handler.onError(onError);
                            break;
                        default:
                            // Other statuses are ignored, and the handler is not called.
                            break;
                    }
                }
            };

            loginWithExistingSession(new SessionHandler.ILoginWithExistingSessionCallback() {

                @Override
                public void onSessionResult(CancelableAPIStatus onStatus,
                             Error onError,
                             SessionData onData,
                             Credentials onCredentials,
                             CookieStore onStore) {
                    // If the stored session works, the flag is released here and no login page
                    // opens.
                    if (onStatus == CancelableAPIStatus.success) {
                        Logger.debug(TAG, "OpenLoginDialog success");
                        loginInFlight.set(false);
                        loginCallback.onSessionResult(onStatus, onError, onData, onCredentials, onStore);
                    } else {
                        Logger.warn(TAG, "tryReestablishSession reports: " + onStatus + ";. Ignoring and opening login activity", onError);
                        // Any other status, including a cancel or a missing-configuration error,
                        // opens the login page. loginInFlight stays held until showLoginActivity
                        // or its receiver releases it.
                        showLoginActivity(activity, options, handler);
                    }
                }
            });

        }

        public static void openUpgradeDialog(final android.app.Activity activity, final IRalnevanHttpResponseHandler.OnLoginResponseHandler handler) {
            if (!Ralnevan.isInitialized()) {
                handler.onError(new Error(ErrorMap.COMMON_APIINVALID_SESSION));
                return;
            }

            // Takes loginInFlight like openLoginDialog, since showLoginActivity clears it on its
            // exits. The upgrade options reach the login page as parameters.
            if (!loginInFlight.compareAndSet(false, true)) {
                handler.onError(new Error(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT));
                return;
            }
            // These options become login page parameters through the JSON built in
            // showLoginActivity.
            HashMap<String, String> options = new HashMap<String, String>();
            options.put("UPGRADE_EXPERIENCE", "upgrade");
            options.put("LOGIN_OPTIONALITY", "optional");

            showLoginActivity(activity, options, handler);
        }

        /**
         * Callers must already hold loginInFlight. Each early exit here releases it, and the
         * broadcast receiver releases it once the page reports back.
         */
        private static void showLoginActivity(android.app.Activity activity,
                                              HashMap<String, String> options,
                                              final IRalnevanHttpResponseHandler.OnLoginResponseHandler handler) {
            // Checked before the UI flag is touched, so a missing network leaves uiVisible
            // unchanged.
            if (!hasNetwork()) {
                loginInFlight.set(false);
                handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
                return;
            }

            // Prevents two Ralnevan UIs from showing at once. The flag is set here and cleared by
            // the receiver below when the web view reports back. Each change posts a
            // RalnevanUIVisible notification.
            if (!uiVisible.compareAndSetValue(false, true)) {
                loginInFlight.set(false);
                handler.onError(new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
                return;
            }

            // Listens only for the web view's result action. Other launches' results on the same
            // action are filtered by responseId.
            IntentFilter filter = new IntentFilter();
            filter.addAction(RalnevanWebViewActivityShard.getResultAction());

            // A new random id per launch is passed to the web view and compared in the receiver,
            // so each receiver handles only its own result.
            final String responseIdValue = UUID.randomUUID()
                                                .toString();

            BroadcastReceiver receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String responseId = intent.getStringExtra("responseId");

                    if (responseId == null || !responseId.equals(responseIdValue)) {
                        // This is not my broadcast. Ignore it.
                        return;
                    }

                    Logger.verbose(TAG, "Received broadcast result.");

                    List<String> responseParts = intent.getStringArrayListExtra("array");
                    // Both flags are released before the result is parsed, so a malformed result
                    // still frees the login flow.
                    loginInFlight.set(false);
                    uiVisible.setValue(false);
                    int status = -1;

                    if (responseParts != null && responseParts.size() > 0) {
                        // The first element is taken as the DismissableAPIStatus ordinal. A
                        // missing or empty list leaves -1, which is treated as dismiss, and a
                        // non-numeric first element throws NumberFormatException.
                        status = Integer.parseInt(responseParts.get(0));
                    }

                    DismissableAPIStatus dismissStatus = status != -1
                            ? DismissableAPIStatus.values()[status]
                            : DismissableAPIStatus.dismiss;
                    switch (dismissStatus) {
                        case success:
                            Logger.verbose(TAG, "Success!");
                            fetchCurrentUser(handler);
                            break;
                        case dismiss:
                            Logger.verbose(TAG, "Dismiss!");
                            handler.onCancel();
                            break;
                        case error:
                            // Element 1 is the description and element 2 the code, defaulting to
                            // "" and "-1". For example, ["e", "Bad password", "42"] gives
                            // ServerError(42, "Bad password"); a two-element list gives code -1.
                            String errorDesc = responseParts != null && responseParts.size() > 1
                                    ? responseParts.get(1)
                                    : "";
                            String errStr = responseParts != null && responseParts.size() > 2
                                    ? responseParts.get(2)
                                    : "-1";
                            Logger.verbose(TAG, "Failure!");
                            Logger.verbose(TAG, "   Error code: " + errStr);
                            Logger.verbose(TAG, "   Error desc: " + errorDesc);
                            int errorCode = -1;

                            try {
                                // A non-numeric code keeps -1 and is logged, and the handler still
                                // gets a ServerError.
                                errorCode = Integer.parseInt(errStr);
                            } catch (NumberFormatException ex) {
                                // we have an unrecognized error code!
                                Logger.error(TAG, "WebView sent an error code we didn't expect! (" + errStr + ")");
                            }

                            handler.onError(new ServerError(errorCode, errorDesc));

                            break;
                        default:
                    }

                    // Unregistered only after a matching result, so each launch's receiver handles
                    // one result. Broadcasts with another id return early and leave it registered.
                    LocalBroadcastManager.getInstance(context)
                                         .unregisterReceiver(this);
                }

            };

            // Registered before the web view starts, so an early result is not missed.
            LocalBroadcastManager.getInstance(getContext())
                                 .registerReceiver(receiver, filter);

            JSONObject params = new JSONObject();

            // Each option becomes a string field of the page parameters. A JSONException is logged
            // and leaves any fields already added.
            if (options != null) {
                try {
                    for (String key : options.keySet()) {
                        params.put(key, options.get(key));
                    }
                } catch (JSONException je) {
                    Logger.warn(TAG, "Error creating options json", je);
                }
            }

            // The login page opens full screen with the default style and cannot be dismissed by
            // the user.
            RalnevanWebViewConfig webViewConfig = new RalnevanWebViewConfig()
                    .setPage(SiteMap.LOGIN_PAGE)
                    .setPresentationMode(PresentationMode.FullScreen)
                    .setParameters(params)
                    .useDefaultStyle()
                    .setDismissible(false);

            // The response id rides with the launch so the page's result broadcast can be matched
            // by the receiver.
            RalnevanWebViewActivity.start(activity,
                                    webViewConfig,
                                    responseIdValue);
        }

        private static void fetchCurrentUser(final IRalnevanHttpResponseHandler.OnLoginResponseHandler handler) {
            // Any status other than error, success included, goes to onComplete with the returned
            // user.
            People.getCurrentUser(new People.IGetCurrentUserCallback() {

                @Override
                public void onComplete(SimpleAPIStatus status,
                                       Error error,
                                       User user) {
                    if (status == SimpleAPIStatus.error) {
                        handler.onError(error);
                    } else {
                        handler.onComplete(user);
                    }
                }

            });
        }
    }

}
