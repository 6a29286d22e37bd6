/*
 * Three independent operations, each answering through a callback posted to the main looper. Guest
 * credentials live in a private SharedPreferences file and are removed locally with no network
 * call. Device-associated users and token checks are HTTP requests whose JSON answer reaches the
 * callback, as a JSONObject or as text. Problems found before sending also arrive through a posted
 * callback, except an empty token, which authorizeToken throws at once.
 */
package com.ralnevan.common.android.social;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.Request;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;

import org.json.JSONObject;

/**
 * Guest credentials, device associated accounts and token authorization.
 */
@PrivateAPI
public final class CommonAuth {

    private static final String TAG = "CommonAuth";

    /** SharedPreferences of the guest account, written by the guest registration */
    private static final String GUEST_PREFS = "ralnevan_guest";

    private CommonAuth() {
    }

    @PrivateAPI
    public interface IDeleteGuestCredentialsCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IGetNumberOfDeviceAssociatedUsersCallback {
        void onComplete(SimpleAPIStatus status, Error error, JSONObject userCountInfo);
    }

    @PrivateAPI
    public interface IAuthorizeTokenCallback {
        void onComplete(SimpleAPIStatus status, Error error, String json);
    }

    /**
     * Deletes the stored guest login (username and password) of this device. Before
     * initialization there is no context to delete it from, and the callback gets
     * RALNEVAN_NOT_INITIALIZED.
     */
    public static void deleteGuestCredentials(final IDeleteGuestCredentialsCallback callback) {
        // Returns null before initialization, which is the only case this method reports as an
        // error.
        final Context context = Ralnevan.__private.getContext();
        if (context == null) {
            // Posted rather than called directly, so the callback always runs later on the main
            // thread and never inside this call.
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
                }
            });
            return;
        }

        // Cleared before the success callback is posted, and commit writes synchronously, so by
        // the time the callback runs the username and password are gone.
        clearGuestCredentials(context);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(SimpleAPIStatus.success, null);
            }
        });
    }

    /**
     * Asks the server for the accounts that signed in on this device with this app. The callback
     * gets the server's answer: {"deviceId", "count", "entry": [users]}.
     */
    public static void getNumberOfDeviceAssociatedUsers(final String deviceId,
                                                        final String environment,
                                                        final String appKey,
                                                        final IGetNumberOfDeviceAssociatedUsersCallback callback) {
        // Initialization is checked before the device id, so an uninitialized SDK reports
        // RALNEVAN_NOT_INITIALIZED even when the id is empty.
        if (!Ralnevan.isInitialized()) {
            postError(callback, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }
        if (deviceId == null || deviceId.length() == 0) {
            postError(callback, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT));
            return;
        }

        try {
            // Uses the SDK's default request, whereas authorizeToken uses the request its caller
            // passes in.
            Connection connection = Ralnevan.__private.createDefaultRequest().createConnection(1);
            // environment is the server base, and the path set below is added to it.
            connection.setUrl(environment);

            HttpRequest req = new HttpRequest();
            req.setMethod("GET");
            // Uri.encode escapes reserved characters, so an id such as "a/b" becomes "a%2Fb" and
            // stays one path segment.
            req.setPath("/devices/" + Uri.encode(deviceId) + "/users");
            // The app key goes in the query string because this GET has no body.
            req.addQueryParam("app_key", appKey);
            connection.send(req, new RalnevanJsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject json) {
                    callback.onComplete(SimpleAPIStatus.success, null, json);
                }

                @Override
                public void onError(Error error, JSONObject body) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            // This is thrown while the connection is being built, so nothing was sent; the caller
            // gets INVALID_CONFIGURATION, with the cause, through a posted callback.
            Logger.warn(TAG, "Cannot ask for the device associated users", e);
            postError(callback, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        }
    }

    /**
     * Asks the server whether the token is a valid access token. The callback gets the server's
     * answer as JSON text: {"valid", "token", "userId", "sameUser"}.
     *
     * @throws InvalidParameterException when the token is null or empty
     */
    public static void authorizeToken(final String token,
                                      final Request request,
                                      final String environment,
                                      final String appKey,
                                      final IAuthorizeTokenCallback callback) throws InvalidParameterException {
        // An empty token is a caller error thrown at once, while the configuration errors below
        // arrive through the callback.
        if (token == null || token.length() == 0) {
            throw new InvalidParameterException(RalnevanResource.getStringId("ralnevan_missing_access_token"));
        }

        try {
            Connection connection = request.createConnection(1);
            connection.setUrl(environment);

            // The token and app key go in the POST body, so the token does not appear in the
            // request URL.
            RequestParams params = new RequestParams();
            params.put("token", token);
            params.put("app_key", appKey);

            HttpRequest req = new HttpRequest();
            req.setMethod("POST");
            req.setPath("/tokens/authorize");
            req.setBody(params);
            connection.send(req, new RalnevanJsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject json) {
                    // The answer is passed on as JSON text rather than as an object.
                    callback.onComplete(SimpleAPIStatus.success, null, json.toString());
                }

                @Override
                public void onError(Error error, JSONObject body) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.warn(TAG, "Cannot authorize the token", e);
            final Error error = new Error(ErrorMap.INVALID_CONFIGURATION, e);
            // Posted like every other callback in this class, so the caller never sees the
            // callback run inside authorizeToken.
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        }
    }

    /**
     * Deletes the stored guest login, for example once the guest has been upgraded.
     */
    public static void clearGuestCredentials(Context context) {
        // Only the two keys are removed, and other entries in the file stay. The context must be
        // non-null, because it is dereferenced here.
        context.getSharedPreferences(GUEST_PREFS, Context.MODE_PRIVATE)
               .edit()
               .remove("username")
               .remove("password")
               .commit();
    }

    /**
     * Serves only the device-users callback; the other methods post their own runnables.
     */
    private static void postError(final IGetNumberOfDeviceAssociatedUsersCallback callback, final Error error) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
    }

    private static void post(Runnable runnable) {
        // Creates a new Handler on the main looper for each call; posted runnables run in posting
        // order on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
