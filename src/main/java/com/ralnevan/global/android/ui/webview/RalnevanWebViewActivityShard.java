package com.ralnevan.global.android.ui.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.UIProviderRegistry;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.SessionHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The logic of a web-view screen, hosted by RalnevanWebViewActivity: it builds the web view,
 * loads the site-map page with the config's parameters as query parameters, and turns the page's
 * outcome into the local broadcast {@link #getResultAction()} with the extras "responseId" (the id
 * given to RalnevanWebViewActivity.start) and "array" ([DismissableAPIStatus ordinal, error
 * description, error code]).
 * <p>
 * The page talks to the screen through the JavaScript interface named {@link #JS_INTERFACE_NAME}:
 * <ul>
 * <li>{@code signedIn(accessToken)}: the page signed the user in; the SDK signs in with the
 * token, so the session holds the user before success is broadcast;</li>
 * <li>{@code dismiss()}: the user left the page;</li>
 * <li>{@code fail(code, description)}: the page ended with an error;</li>
 * <li>{@code getParameters()}: the config's parameters as JSON text.</li>
 * </ul>
 * A page that does not load ends the screen with an error; a screen closed without an outcome is
 * a dismiss. Only the first outcome counts.
 */
public class RalnevanWebViewActivityShard {

    private static final String TAG = "RalnevanWebViewActivityShard";

    static final String RESULT_ACTION = "com.ralnevan.global.android.ui.webview.RESULT";

    public static final String EXTRA_RESPONSE_ID = "responseId";

    public static final String EXTRA_ARRAY = "array";

    public static final String JS_INTERFACE_NAME = "RalnevanWebView";

    /** Where the SessionHandler keeps the access token it signs in again with */
    private static final String SESSION_PREFS = "ralnevan_session";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private final Activity activity;

    private final RalnevanWebViewConfig config;

    private final String responseId;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebView webView;

    private TextView statusView;

    private boolean finished;

    private boolean signingIn;

    public RalnevanWebViewActivityShard(Activity activity, RalnevanWebViewConfig config, String responseId) {
        this.activity = activity;
        this.config = config;
        this.responseId = responseId;
    }

    public static String getResultAction() {
        return RESULT_ACTION;
    }

    /**
     * Sends the outcome of a web-view screen as the local result broadcast.
     */
    static void sendResult(Context context, String responseId, DismissableAPIStatus status, Error error) {
        ArrayList<String> array = new ArrayList<String>();
        array.add(String.valueOf(status.ordinal()));
        array.add(error != null && error.getDescription() != null ? error.getDescription() : "");
        array.add(error != null ? String.valueOf(error.getCode()) : "");

        Intent result = new Intent(RESULT_ACTION);
        result.putExtra(EXTRA_RESPONSE_ID, responseId);
        result.putStringArrayListExtra(EXTRA_ARRAY, array);
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }

    public RalnevanWebViewConfig getConfig() {
        return config;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Builds the screen's view: the web view and, with the default style, a loading text over it
     * until the page has loaded.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View createView() {
        FrameLayout frame = new FrameLayout(activity);
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new JavaScriptBridge(), JS_INTERFACE_NAME);
        webView.setWebViewClient(new Client());
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                            ViewGroup.LayoutParams.MATCH_PARENT));
        if (config.isDefaultStyle()) {
            webView.setBackgroundColor(Color.WHITE);
            statusView = UIProviderRegistry.getProvider()
                                           .createText(activity, UIProviderRegistry.getProvider().getString(activity, "ralnevan_loading"));
            statusView.setBackgroundColor(Color.WHITE);
            frame.addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                   ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return frame;
    }

    /**
     * Loads the page. When the site map does not know the page yet, it is downloaded first.
     */
    public void load() {
        String url = SiteMap.getPageUrl(config.getPage());
        if (url != null) {
            loadUrl(url);
            return;
        }
        SiteMap.download(true, "RalnevanWebView", new SiteMap.IDownloadCallback() {

            @Override
            public void onDownloadComplete(SimpleAPIStatus status, Error error) {
                if (finished) {
                    return;
                }
                String pageUrl = SiteMap.getPageUrl(config.getPage());
                if (status != SimpleAPIStatus.success) {
                    finish(DismissableAPIStatus.error, error);
                } else if (pageUrl == null) {
                    Logger.error(TAG, "The site map has no page " + config.getPage());
                    finish(DismissableAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
                } else {
                    loadUrl(pageUrl);
                }
            }
        }, null);
    }

    private void loadUrl(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        JSONObject parameters = config.getParameters();
        Iterator<String> names = parameters.keys();
        while (names.hasNext()) {
            String name = names.next();
            builder.appendQueryParameter(name, parameters.optString(name));
        }
        // The page acts for the signed-in user (the upgrade page upgrades that guest) through the
        // session's cookies, the same that the SDK's own calls send.
        CookieStore cookies = Ralnevan.__private.getSession().getCookieStore();
        for (Cookie cookie : cookies != null ? cookies.getCookies() : new ArrayList<Cookie>()) {
            CookieManager.getInstance().setCookie(url, cookie.getName() + "=" + cookie.getValue());
        }
        webView.loadUrl(builder.build().toString());
    }

    /**
     * The back key goes back in the page's history; on the first page it dismisses the screen
     * when the config allows it. Returns true when the key was used.
     */
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        if (config.isDismissible() && !signingIn) {
            finish(DismissableAPIStatus.dismiss, null);
        }
        return true;
    }

    /**
     * A screen that goes away for good without an outcome is reported as dismissed.
     */
    public void onDestroy() {
        if (!finished && activity.isFinishing() && !activity.isChangingConfigurations()) {
            finished = true;
            sendResult(activity, responseId, DismissableAPIStatus.dismiss, null);
        }
        if (webView != null) {
            webView.removeJavascriptInterface(JS_INTERFACE_NAME);
            webView.destroy();
        }
    }

    /**
     * Broadcasts the outcome, once, and closes the screen.
     */
    void finish(DismissableAPIStatus status, Error error) {
        if (finished) {
            return;
        }
        finished = true;
        if (error != null) {
            Logger.warn(TAG, "The web view ends with an error " + error.getCode() + ": " + error.getDescription());
        }
        sendResult(activity, responseId, status, error);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Signs the SDK in with the access token the page got, through the session handler, whose
     * login callbacks put the user into the session; then broadcasts the outcome.
     */
    void signIn(String accessToken) {
        if (finished || signingIn) {
            return;
        }
        if (accessToken == null || accessToken.length() == 0) {
            finish(DismissableAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
            return;
        }
        signingIn = true;
        try {
            SessionHandler handler = Ralnevan.__private.getSessionHandler();
            // The session handler signs in with the token it has stored; the page's token takes
            // the place of any token stored before.
            SharedPreferences prefs = Ralnevan.__private.getContext().getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).commit();
            handler.loginWithExistingSession(new SessionHandler.ILoginWithExistingSessionCallback() {

                @Override
                public void onSessionResult(CancelableAPIStatus status,
                                            Error error,
                                            SessionData data,
                                            Credentials credentials,
                                            CookieStore store) {
                    signingIn = false;
                    switch (status) {
                        case success:
                            finish(DismissableAPIStatus.success, null);
                            break;
                        case cancel:
                            finish(DismissableAPIStatus.error, new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED));
                            break;
                        default:
                            finish(DismissableAPIStatus.error, error != null ? error : new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                            break;
                    }
                }
            });
        } catch (InvalidConfigurationException e) {
            signingIn = false;
            finish(DismissableAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        } catch (RuntimeException e) {
            // getSessionHandler needs a configured SDK.
            signingIn = false;
            finish(DismissableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    private void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * The page's calls come in on the web view's JavaScript thread and are handled on the main
     * looper.
     */
    public class JavaScriptBridge {

        @JavascriptInterface
        public void signedIn(final String accessToken) {
            onMainThread(new Runnable() {

                @Override
                public void run() {
                    signIn(accessToken);
                }
            });
        }

        @JavascriptInterface
        public void dismiss() {
            onMainThread(new Runnable() {

                @Override
                public void run() {
                    if (!signingIn) {
                        finish(DismissableAPIStatus.dismiss, null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void fail(final int code, final String description) {
            onMainThread(new Runnable() {

                @Override
                public void run() {
                    finish(DismissableAPIStatus.error, new ServerError(code, description != null ? description : ""));
                }
            });
        }

        @JavascriptInterface
        public String getParameters() {
            return config.getParameters().toString();
        }
    }

    private class Client extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (statusView != null) {
                statusView.setVisibility(View.GONE);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.warn(TAG, "The page " + failingUrl + " did not load: " + errorCode + " " + description);
            finish(DismissableAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                finish(DismissableAPIStatus.error, new ServerError(response.getStatusCode(),
                                                                   response.getReasonPhrase() != null ? response.getReasonPhrase() : ""));
            }
        }
    }
}
