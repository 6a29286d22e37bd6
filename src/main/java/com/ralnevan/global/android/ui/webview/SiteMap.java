package com.ralnevan.global.android.ui.webview;

import android.os.Handler;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The map of the platform's web pages: page name to absolute URL. It is downloaded from
 * {@code <social server URL>/sitemap}, whose answer is a JSON object with one string member per
 * page, and kept in memory for the web-view screens.
 */
public final class SiteMap {

    private static final String TAG = "SiteMap";

    /** The sign-in page that the login dialog shows. */
    public static final String LOGIN_PAGE = "login";

    static final String SITEMAP_PATH = "/sitemap";

    public interface IDownloadCallback {
        void onDownloadComplete(SimpleAPIStatus status, Error error);
    }

    private static volatile Map<String, String> pages = Collections.emptyMap();

    /** The social server URL the pages were downloaded from. */
    private static volatile String downloadedFrom;

    private SiteMap() {
    }

    /**
     * The URL of the page, or null when the page is unknown or the map is not downloaded yet.
     */
    public static String getPageUrl(String page) {
        return page == null || !isLoaded() ? null : pages.get(page);
    }

    /**
     * Whether a map is held that was downloaded from the social server now configured.
     */
    public static boolean isLoaded() {
        AppConfig config = Ralnevan.__private.getSessionConfig();
        String serverUrl = config != null ? config.getSocialServerUrl() : null;
        return !pages.isEmpty() && serverUrl != null && serverUrl.equals(downloadedFrom);
    }

    /**
     * Downloads the map and reports the result once. Without force, a map already downloaded is
     * kept and success is reported without a request.
     *
     * @param force          download again even when a map is already held
     * @param source         who asked, for the log
     * @param callback       may be null
     * @param callbackHandler the handler the callback runs on; null means the main looper
     */
    public static void download(boolean force,
                                final String source,
                                final IDownloadCallback callback,
                                final Handler callbackHandler) {
        if (!force && isLoaded()) {
            deliver(callbackHandler, callback, SimpleAPIStatus.success, null);
            return;
        }

        AppConfig config = Ralnevan.__private.getSessionConfig();
        if (config == null || config.getSocialServerUrl() == null || Ralnevan.__private.getNetworkFactory() == null
                || Ralnevan.__private.getSessionReporter() == null) {
            deliver(callbackHandler, callback, SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }

        Logger.debug(TAG, "Downloading the site map for " + source);
        final String serverUrl = config.getSocialServerUrl();
        try {
            HttpRequest request = (HttpRequest) Ralnevan.__private.createDefaultRequest();
            request.setMethod("GET");
            Connection connection = request.createConnection(1);
            connection.setUrl(serverUrl + SITEMAP_PATH);
            connection.send(request, new RalnevanJsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject response) {
                    Map<String, String> downloaded = new HashMap<String, String>();
                    Iterator<String> names = response.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        String url = response.optString(name, null);
                        if (url != null && url.length() > 0 && !(response.opt(name) instanceof JSONObject)) {
                            downloaded.put(name, url);
                        }
                    }
                    if (downloaded.isEmpty()) {
                        Logger.warn(TAG, "The site map names no page: " + response);
                        deliver(callbackHandler, callback, SimpleAPIStatus.error,
                                new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                        return;
                    }
                    synchronized (SiteMap.class) {
                        pages = Collections.unmodifiableMap(downloaded);
                        downloadedFrom = serverUrl;
                    }
                    deliver(callbackHandler, callback, SimpleAPIStatus.success, null);
                }

                @Override
                public void onError(Error error, JSONObject body) {
                    deliver(callbackHandler, callback, SimpleAPIStatus.error, error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            deliver(callbackHandler, callback, SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        }
    }

    private static void deliver(Handler handler,
                                final IDownloadCallback callback,
                                final SimpleAPIStatus status,
                                final Error error) {
        if (callback == null) {
            return;
        }
        Runnable run = new Runnable() {

            @Override
            public void run() {
                callback.onDownloadComplete(status, error);
            }
        };
        if (handler != null) {
            handler.post(run);
        } else {
            new Handler(android.os.Looper.getMainLooper()).post(run);
        }
    }
}
