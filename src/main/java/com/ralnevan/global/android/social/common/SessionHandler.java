package com.ralnevan.global.android.social.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonSessionHandler;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialAccount;
import com.ralnevan.global.android.util.DeviceUtils;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.RequestFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.RequestParams;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs in to the platform (username and password, guest, social account, stored session),
 * registers users, checks gamer names and emails, resets passwords and logs out. A successful
 * login stores the access token, so the next start can sign in again with it, and runs every
 * login callback in order before the caller's callback; logout runs every logout callback.
 * Every callback reaches the caller on the main looper.
 */
@PrivateAPI
public class SessionHandler extends CommonSessionHandler {

    private static final String TAG = "SessionHandler";

    /** SharedPreferences of the signed-in session */
    private static final String SESSION_PREFS = "ralnevan_session";

    private static final String KEY_ACCESS_TOKEN = "access_token";

    /** SharedPreferences of the guest account (read by MBUUser.getCachedUsername/Password) */
    private static final String GUEST_PREFS = "ralnevan_guest";

    /** The server's code for an access token that is not (or no longer) valid */
    static final int SERVER_CODE_INVALID_TOKEN = 102;

    @PrivateAPI
    public interface ILoginWithExistingSessionCallback extends IOnLoginCallback {
    }

    @PrivateAPI
    public interface ILoginWithUsernameAndPasswordCallback extends IOnLoginCallback {
    }

    @PrivateAPI
    public interface IRegisterNewUserCallback extends IOnLoginCallback {
    }

    @PrivateAPI
    public interface IRegisterNewGuestUserCallback extends IOnLoginCallback {
    }

    /**
     * onUserData runs before onSessionResult, with the data the server keeps of the social
     * account.
     */
    @PrivateAPI
    public interface ILoginWithSocialAccountCallback extends IOnLoginCallback {
        void onUserData(Error error, UserData userData);
    }

    @PrivateAPI
    public interface IForgotPasswordCallback {
        void onPasswordResetResult(SimpleAPIStatus status, Error error);
    }

    private final Context context;

    /** The consumer key and secret, with no access token */
    private final Credentials credentials;

    private final RequestFactory factory;

    private final AppConfig config;

    private final String sessionId;

    private final String sdkVersion;

    /**
     * @throws InvalidConfigurationException when the consumer key or secret, the social server
     *             URL or the request factory is missing
     */
    public SessionHandler(Context context,
                          Credentials credentials,
                          RequestFactory factory,
                          AppConfig config,
                          String sessionId,
                          String sdkVersion,
                          List<IOnLoginCallback> onLoginCallbacks,
                          List<IOnLogoutCallback> onLogoutCallbacks) throws InvalidConfigurationException {
        super(onLoginCallbacks, onLogoutCallbacks);

        if (credentials == null || isEmpty(credentials.getConsumerKey()) || isEmpty(credentials.getConsumerSecret())) {
            throw new InvalidConfigurationException(RalnevanResource.getStringId("ralnevan_missing_consumer_key"));
        }
        if (config == null || isEmpty(config.getSocialServerUrl())) {
            throw new InvalidConfigurationException(RalnevanResource.getStringId("ralnevan_missing_social_server_url"));
        }
        if (factory == null || context == null) {
            throw new InvalidConfigurationException();
        }

        // The application context: the handler outlives the activity it may have been given.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.credentials = credentials.clone();
        this.credentials.setAccessToken(null);
        this.credentials.setAppId(config.getAppKey());
        this.factory = factory;
        this.config = config;
        this.sessionId = sessionId;
        this.sdkVersion = sdkVersion;
    }

    /**
     * Signs in again with the stored access token. Answers cancel when no token is stored; a
     * token that the server no longer accepts is forgotten.
     */
    public void loginWithExistingSession(final ILoginWithExistingSessionCallback callback) {
        String token = getStoredToken();
        if (token == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSessionResult(CancelableAPIStatus.cancel, null, null, null, null);
                }
            });
            return;
        }

        login("POST", "/session/token", newParams(), token, new IOnLoginCallback() {

            @Override
            public void onSessionResult(CancelableAPIStatus status,
                                        Error error,
                                        SessionData data,
                                        Credentials cred,
                                        CookieStore store) {
                if (status == CancelableAPIStatus.error && error != null && error.getCode() == SERVER_CODE_INVALID_TOKEN) {
                    clearStoredToken();
                }
                callback.onSessionResult(status, error, data, cred, store);
            }
        });
    }

    /**
     * Signs in with an account of a social network. The server links the account to a platform
     * user, making one on first use.
     */
    public void loginWithSocialAccount(SocialAccount account,
                                       String accessToken,
                                       String socialServerUrl,
                                       String appKey,
                                       final ILoginWithSocialAccountCallback callback) {
        RequestParams params = newParams();
        params.put("network", account.getSocialNetworkType());
        params.put("user_id", account.getUserId());
        params.put("access_token", accessToken);
        params.put("access_secret", account.getAccessSecret());
        params.put("app_key", appKey);

        final CookieStore store = new BasicCookieStore();
        try {
            send(socialServerUrl, "POST", "/session/social", params, null, store, new RalnevanJsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject answer) {
                    JSONObject userData = answer.optJSONObject("userData");
                    if (userData != null) {
                        callback.onUserData(null, new UserData(userData));
                    }
                    completeLogin(answer, store, callback);
                }

                @Override
                public void onError(Error error, JSONObject body) {
                    callback.onSessionResult(CancelableAPIStatus.error, error, null, null, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            postError(callback, e);
        }
    }

    public void loginWithUsernameAndPassword(String username,
                                             String password,
                                             ILoginWithUsernameAndPasswordCallback callback) {
        RequestParams params = newParams();
        params.put("username", username);
        params.put("password", password);

        login("POST", "/session", params, null, callback);
    }

    /**
     * Registers the user (nickname, password, email, consent) and signs in as that user.
     */
    public void registerNewUser(MBUUser user, IRegisterNewUserCallback callback) {
        JSONObject json = user.toJson();

        RequestParams params = newParams();
        params.put("nickname", user.getNickname());
        params.put("password", user.getPassword());
        params.put("email", json.optString("email", null));
        params.put("consent", json.optBoolean("consent") ? "1" : "0");

        login("POST", "/users", params, null, callback);
    }

    /**
     * Registers a guest (the server picks the name, this device a random password) and signs in
     * as the guest. The guest's name and password are stored so that the guest can be welcomed
     * back, until the guest is upgraded.
     */
    public void registerNewGuestUser(final IRegisterNewGuestUserCallback callback) {
        final String password = newGuestPassword();

        RequestParams params = newParams();
        params.put("password", password);

        final CookieStore store = new BasicCookieStore();
        try {
            send(config.getSocialServerUrl(), "POST", "/users/guest", params, null, store, new RalnevanJsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject answer) {
                    JSONObject user = answer.optJSONObject("user");
                    if (user != null && user.optString("nickname", "").length() > 0) {
                        context.getSharedPreferences(GUEST_PREFS, Context.MODE_PRIVATE)
                               .edit()
                               .putString("username", user.optString("nickname"))
                               .putString("password", password)
                               .commit();
                    }
                    completeLogin(answer, store, callback);
                }

                @Override
                public void onError(Error error, JSONObject body) {
                    callback.onSessionResult(CancelableAPIStatus.error, error, null, null, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            postError(callback, e);
        }
    }

    /**
     * Asks the server to send a password reset to the account with this username or email.
     */
    public void requestPasswordReset(String usernameOrEmail, final IForgotPasswordCallback callback) {
        RequestParams params = new RequestParams();
        params.put("login", usernameOrEmail);

        try {
            send(config.getSocialServerUrl(), "POST", "/password_reset", params, null, new BasicCookieStore(), new RalnevanJsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject answer) {
                    callback.onPasswordResetResult(SimpleAPIStatus.success, null);
                }

                @Override
                public void onError(Error error, JSONObject body) {
                    callback.onPasswordResetResult(SimpleAPIStatus.error, error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            final Error error = new Error(ErrorMap.INVALID_CONFIGURATION, e);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onPasswordResetResult(SimpleAPIStatus.error, error);
                }
            });
        }
    }

    /**
     * Asks the server whether the gamer name is free; when it is taken the handler gets free names
     * to suggest.
     */
    public void validateGamerTag(String gamertag,
                                 final IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler handler) throws InvalidCredentialsConfigurationException {
        HttpRequest req = new HttpRequest();
        req.setMethod("GET");
        req.setPath("/validate/gamertag");
        req.addQueryParam("gamertag", gamertag);

        send(config.getSocialServerUrl(), req, null, new BasicCookieStore(), new RalnevanJsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject answer) {
                if (answer.optBoolean("available")) {
                    handler.onSuccess();
                } else {
                    List<String> suggestions = new ArrayList<String>();
                    JSONArray array = answer.optJSONArray("suggestions");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        suggestions.add(array.optString(i));
                    }
                    handler.onNameTaken(suggestions);
                }
            }

            @Override
            public void onError(Error error, JSONObject body) {
                handler.onError(error);
            }
        });
    }

    /**
     * Asks the server whether the email is valid and free. A taken email comes back as the
     * server's error (code 106).
     */
    public void validateEmail(String email,
                              final IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler handler) throws InvalidCredentialsConfigurationException {
        HttpRequest req = new HttpRequest();
        req.setMethod("GET");
        req.setPath("/validate/email");
        req.addQueryParam("email", email);

        send(config.getSocialServerUrl(), req, null, new BasicCookieStore(), new RalnevanJsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject answer) {
                if (answer.optBoolean("available")) {
                    handler.onSuccess();
                } else {
                    handler.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                }
            }

            @Override
            public void onError(Error error, JSONObject body) {
                handler.onError(error);
            }
        });
    }

    /**
     * Forgets the stored access token, ends the session on the server (the answer is only
     * logged) and runs every logout callback.
     */
    public void logout() {
        String token = getStoredToken();
        clearStoredToken();

        if (token != null) {
            HttpRequest req = new HttpRequest();
            req.setMethod("DELETE");
            req.setPath("/session");
            try {
                send(config.getSocialServerUrl(), req, token, new BasicCookieStore(), new RalnevanJsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject answer) {
                        Logger.debug(TAG, "Logged out on the server");
                    }

                    @Override
                    public void onError(Error error, JSONObject body) {
                        Logger.warn(TAG, "Logout on the server failed", error);
                    }
                });
            } catch (InvalidCredentialsConfigurationException e) {
                Logger.warn(TAG, "Cannot log out on the server", e);
            }
        }

        notifyLogout();
    }

    /**
     * Sends a login call; its answer completes the login.
     */
    private void login(String method, String path, RequestParams params, String accessToken, final IOnLoginCallback callback) {
        final CookieStore store = new BasicCookieStore();
        try {
            send(config.getSocialServerUrl(), method, path, params, accessToken, store, new RalnevanJsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject answer) {
                    completeLogin(answer, store, callback);
                }

                @Override
                public void onError(Error error, JSONObject body) {
                    callback.onSessionResult(CancelableAPIStatus.error, error, null, null, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            postError(callback, e);
        }
    }

    /**
     * Completes a login from the server's answer {"token", "user", "systemMessages"}: stores the
     * access token, runs every login callback, then the caller's callback. An answer without a
     * token or a user is SERVER_UNEXPECTED_RESPONSE.
     */
    void completeLogin(JSONObject answer, CookieStore store, IOnLoginCallback callback) {
        String token = answer.optString("token", "");
        JSONObject user = answer.optJSONObject("user");
        if (token.length() == 0 || user == null) {
            callback.onSessionResult(CancelableAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null, null, null);
            return;
        }

        SessionData data = new SessionData();
        data.user = new MBUUser(user);
        JSONArray messages = answer.optJSONArray("systemMessages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null) {
                data.systemMessages.add(SystemMessage.fromJSON(message));
            }
        }

        Credentials cred = credentials.clone();
        cred.setAccessToken(token);

        storeToken(token);

        notifyLogin(data, cred, store);
        callback.onSessionResult(CancelableAPIStatus.success, null, data, cred, store);
    }

    /**
     * Sends a call to the server at baseUrl + path, with the consumer credentials and, when given,
     * the access token.
     */
    void send(String baseUrl,
              String method,
              String path,
              RequestParams params,
              String accessToken,
              CookieStore store,
              RalnevanJsonHttpResponseHandler handler) throws InvalidCredentialsConfigurationException {
        HttpRequest req = new HttpRequest();
        req.setMethod(method);
        req.setPath(path);
        req.setBody(params);
        send(baseUrl, req, accessToken, store, handler);
    }

    private void send(String baseUrl,
                      HttpRequest req,
                      String accessToken,
                      CookieStore store,
                      RalnevanJsonHttpResponseHandler handler) throws InvalidCredentialsConfigurationException {
        Credentials cred = credentials.clone();
        cred.setAccessToken(accessToken);

        Connection connection = factory.createRequest(cred,
                                                      store,
                                                      sessionId,
                                                      null,
                                                      config.getAppKey(),
                                                      config.getAppVersion(),
                                                      sdkVersion)
                                       .createConnection(1);
        connection.setUrl(baseUrl);
        connection.send(req, handler);
    }

    /**
     * @return the social server URL this handler was built with
     */
    String getSocialServerUrl() {
        return config.getSocialServerUrl();
    }

    /**
     * @return new request fields holding this device's id
     */
    RequestParams newParams() {
        RequestParams params = new RequestParams();
        params.put("device_id", DeviceUtils.getDeviceId(context));
        return params;
    }

    private String getStoredToken() {
        return context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).getString(KEY_ACCESS_TOKEN, null);
    }

    private void storeToken(String token) {
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ACCESS_TOKEN, token).commit();
    }

    private void clearStoredToken() {
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ACCESS_TOKEN).commit();
    }

    private static String newGuestPassword() {
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        StringBuilder password = new StringBuilder();
        for (byte b : bytes) {
            password.append(String.format("%02x", b & 0xff));
        }
        return password.toString();
    }

    private static void postError(final IOnLoginCallback callback, InvalidCredentialsConfigurationException e) {
        Logger.warn(TAG, "Cannot build the request", e);
        final Error error = new Error(ErrorMap.INVALID_CONFIGURATION, e);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSessionResult(CancelableAPIStatus.error, error, null, null, null);
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
