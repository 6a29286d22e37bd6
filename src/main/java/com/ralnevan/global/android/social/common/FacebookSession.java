/*
 * Links Facebook sign-in, read through FacebookStandIn, to the platform's account server.
 * facebookUser turns the Facebook user and token into a JSON object of id, email, names and
 * birthday, and every entry point except upgradeGuestUser and logout starts from it; a null result
 * ends the call as cancelled or with an error. Login and registration send those details through
 * the shared SessionHandler and give a successful answer to its completeLogin, which stores the
 * token and runs the login callbacks before this class's callback. Failures found before a request
 * is sent are posted through SessionHandler.post, mostly via the post helpers at the end.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonAuth;
import com.ralnevan.common.android.social.CommonSessionHandler;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.stubs.facebook.FacebookStandIn;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.RequestParams;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's part of Facebook sign-in. The Facebook user and access token come from Facebook's
 * sign-in (here its stand-in, FacebookStandIn); with them this class signs in to the platform,
 * registers the user when the server asks for it (code 106: the email belongs to an account,
 * 117: a new email), upgrades a guest and logs out of Facebook. Every callback reaches the
 * caller on the main looper.
 */
@PrivateAPI
public class FacebookSession {

    /**
     * Log tag for the warning facebookUser writes when the details cannot be put into JSON.
     */
    private static final String TAG = "FacebookSession";

    /**
     * Receives logout's result; logout always reports success with a null error, since signOut has
     * no failure path here.
     */
    @PrivateAPI
    public interface ILogoutCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface ILoginToRalnevanWithFacebookCallback {
        void onLoginResult(CancelableAPIStatus status,
                           Error error,
                           JSONObject user,
                           SessionData sessionData,
                           Credentials credentials,
                           CookieStore cookies);

        /**
         * The Facebook user has no platform account yet. The error's code is 106 when the email
         * belongs to an account, 117 when it is new; people holds the Facebook user's details and
         * the gamer names the server suggests.
         */
        void onRegistrationRequired(Error error, JSONObject people);
    }

    /**
     * Package-private, so outside this package the shared instance comes from
     * FacebookSessionSingleton.
     */
    FacebookSession() {
    }

    /**
     * Tells whether the signed-in Facebook user's email is new (newEmailAddress) or belongs to an
     * account (takenEmailAddress), with the Facebook user's details; cancelled when no one is
     * signed in to Facebook.
     */
    public void getUserDetailStatus(final Auth.IGetFacebookUserDetailStatusCallback callback) {
        // Checked first, so an uninitialized SDK answers error before Facebook is read at all.
        if (!Ralnevan.isInitialized()) {
            postStatusError(callback, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }
        final JSONObject details = facebookUser();
        // No Facebook user or no token is answered as cancelled rather than error, with
        // LOGINREG_LOGIN_CANCELLED and no details.
        if (details == null) {
            SessionHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.cancelled,
                                        new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED),
                                        null);
                }
            });
            return;
        }
        // The empty default makes an absent email and an empty one both end in MISSING_DATA; a
        // null email from Facebook leaves no key, since org.json put drops null values.
        if (details.optString("email", "").length() == 0) {
            postStatusError(callback, new Error(ErrorMap.MISSING_DATA));
            return;
        }

        try {
            // Both the handler lookup and validateEmail can throw configuration exceptions, and
            // both catches below post INVALID_CONFIGURATION. The email checked is the Facebook
            // one, not one the caller supplies.
            Ralnevan.__private.getSessionHandler().validateEmail(details.optString("email"),
                    new IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler() {

                        @Override
                        public void onSuccess() {
                            // A free email gives newEmailAddress together with the details.
                            callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.newEmailAddress, null, details);
                        }

                        @Override
                        public void onError(Error error) {
                            // Code 106 means the email belongs to an account: takenEmailAddress
                            // passes both the error and the details, while any other code gives
                            // error with no details.
                            if (error.getCode() == 106) {
                                callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.takenEmailAddress, error, details);
                            } else {
                                callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, error, null);
                            }
                        }
                    });
        } catch (InvalidConfigurationException e) {
            postStatusError(callback, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        } catch (InvalidCredentialsConfigurationException e) {
            postStatusError(callback, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        }
    }

    /**
     * Gives the signed-in Facebook user's details: id, email, first_name, last_name, birthday.
     */
    public void getUserDetails(final Auth.IGetFacebookUserDetailsCallback callback) {
        // Read on the calling thread before posting, so the callback sees the Facebook user as it
        // was when the call was made.
        final JSONObject details = facebookUser();
        SessionHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null snapshot (no user or no token) is MISSING_DATA here, not cancel as in
                // getUserDetailStatus and loginToRalnevan.
                if (details == null) {
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
                } else {
                    callback.onComplete(SimpleAPIStatus.success, null, details);
                }
            }
        });
    }

    /**
     * Upgrades the signed-in guest to a registered user linked to the Facebook account. On
     * success the stored guest login is deleted and the session's user takes the new details.
     */
    public void upgradeGuestUser(final String nickname,
                                 final String email,
                                 String facebookUserId,
                                 String firstName,
                                 String lastName,
                                 String birthday,
                                 final int optIn,
                                 final Auth.IUpgradeGuestUserWithFacebookCallback callback) {
        // Needs an initialized SDK with a signed-in session; otherwise the call ends with
        // COMMON_APIINVALID_SESSION.
        if (!CommonAPIBase.__private.hasValidSession()) {
            postUpgradeError(callback, new Error(ErrorMap.COMMON_APIINVALID_SESSION));
            return;
        }
        // The session's own user object is cast and kept, so onSuccess below updates it in place.
        final MBUUser user = (MBUUser) Ralnevan.__private.getSession().getUser();
        // Only a user of grade 1 may go on; any other grade ends with INVALID_DATA before a
        // request is made.
        if (user.getGrade() != 1) {
            postUpgradeError(callback, new Error(ErrorMap.INVALID_DATA));
            return;
        }
        // The Facebook token is required even though every other field comes from the caller;
        // without one the call ends as LOGINREG_LOGIN_CANCELLED.
        String facebookToken = FacebookStandIn.getAccessToken();
        if (facebookToken == null) {
            postUpgradeError(callback, new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED));
            return;
        }

        RequestParams params = new RequestParams();
        params.put("gamertag", nickname);
        params.put("email", email);
        params.put("fb_user_id", facebookUserId);
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("birthday", birthday);
        // Sent as text: an optIn of 1 goes as the string 1.
        params.put("opt_in", "" + optIn);
        params.put("access_token", facebookToken);

        try {
            // Unlike login and registration, this request is built from Ralnevan's default request
            // instead of SessionHandler.send, and is aimed at the session config's social server
            // URL.
            Connection connection = Ralnevan.__private.createDefaultRequest().createConnection(1);
            connection.setUrl(Ralnevan.__private.getSessionConfig().getSocialServerUrl());

            HttpRequest req = new HttpRequest();
            req.setMethod("POST");
            req.setPath("/facebook/upgrade");
            req.setBody(params);
            connection.send(req, new RalnevanJsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject answer) {
                    // Order matters: the stored guest login is deleted first, then the session's
                    // user takes the new names, email, opt-in and grade 2, and only then is the
                    // caller told.
                    CommonAuth.clearGuestCredentials(Ralnevan.__private.getContext());
                    user.setGamertag(nickname);
                    user.setNickname(nickname);
                    user.setEmail(email);
                    // Any nonzero optIn counts as opted in, e.g. 2 gives true.
                    user.setOptIn(optIn != 0);
                    user.setGrade(2);
                    callback.onComplete(SimpleAPIStatus.success, null);
                }

                @Override
                public void onError(Error error, JSONObject body) {
                    // The server's error is passed on and the session's user is left unchanged.
                    callback.onComplete(SimpleAPIStatus.error, error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            // A configuration failure while building the connection is posted as
            // INVALID_CONFIGURATION.
            postUpgradeError(callback, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        }
    }

    /**
     * Logs out of Facebook: the Facebook session and its token are closed.
     */
    public void logout(final ILogoutCallback callback) {
        // Signs out before posting, and the reported result is always success.
        FacebookStandIn.signOut();
        SessionHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(SimpleAPIStatus.success, null);
            }
        });
    }

    /**
     * Signs in to the platform with the signed-in Facebook user's token. A linked account signs
     * in (the login callbacks run as for every login); otherwise the server asks for
     * registration. Cancel when no one is signed in to Facebook.
     */
    public void loginToRalnevan(final ILoginToRalnevanWithFacebookCallback callback) {
        if (!Ralnevan.isInitialized()) {
            postLoginResult(callback, CancelableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }
        JSONObject details = facebookUser();
        if (details == null) {
            // No Facebook user or token gives cancel with a null error, posted like every other
            // early answer here.
            postLoginResult(callback, CancelableAPIStatus.cancel, null);
            return;
        }

        try {
            final SessionHandler handler = Ralnevan.__private.getSessionHandler();
            // newParams starts with this device's id; the Facebook details and token are added to
            // it.
            RequestParams params = handler.newParams();
            putDetails(params, details);
            // Read again rather than taken from facebookUser, which only checked that a token
            // exists.
            params.put("access_token", FacebookStandIn.getAccessToken());

            // A fresh cookie store per request; completeLogin passes it to the login callbacks and
            // to the caller along with the session.
            final CookieStore store = new BasicCookieStore();
            handler.send(handler.getSocialServerUrl(), "POST", "/facebook/session", params, null, store, new RalnevanJsonHttpResponseHandler() {

                @Override
                public void onSuccess(final JSONObject answer) {
                    // A registrationRequired object means no linked account. Its code and
                    // description become a ServerError (0 and an empty description when absent,
                    // from the optInt and optString defaults), and completeLogin is never reached,
                    // so no token is stored.
                    JSONObject required = answer.optJSONObject("registrationRequired");
                    if (required != null) {
                        callback.onRegistrationRequired(new ServerError(required.optInt("code"), required.optString("description")),
                                                        answer.optJSONObject("people"));
                        return;
                    }
                    // completeLogin stores the token and runs every login callback before this
                    // one; an answer without a token or a user comes back as
                    // SERVER_UNEXPECTED_RESPONSE.
                    handler.completeLogin(answer, store, new CommonSessionHandler.IOnLoginCallback() {

                        @Override
                        public void onSessionResult(CancelableAPIStatus status,
                                                    Error error,
                                                    SessionData data,
                                                    Credentials credentials,
                                                    CookieStore cookies) {
                            // The answer's user JSON is passed only on success; every other status
                            // gives null.
                            callback.onLoginResult(status,
                                                   error,
                                                   status == CancelableAPIStatus.success ? answer.optJSONObject("user") : null,
                                                   data,
                                                   credentials,
                                                   cookies);
                        }
                    });
                }

                @Override
                public void onError(Error error, JSONObject body) {
                    callback.onLoginResult(CancelableAPIStatus.error, error, null, null, null, null);
                }
            });
        } catch (InvalidConfigurationException e) {
            postLoginResult(callback, CancelableAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        } catch (InvalidCredentialsConfigurationException e) {
            postLoginResult(callback, CancelableAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        }
    }

    /**
     * Registers the signed-in Facebook user and signs in. When the email belongs to an account
     * (code 106), the password is that account's and the Facebook account is linked to it;
     * otherwise a new account is made with the gamer name, password and email.
     */
    public void registerUser(String name,
                             String gamertag,
                             String password,
                             String email,
                             String token,
                             String secret,
                             boolean consent,
                             final Ralnevan.__private.IRegisterUserWithFacebookCallback callback) {
        // Same initialization and Facebook checks as loginToRalnevan, but a missing Facebook user
        // is an error with LOGINREG_LOGIN_CANCELLED rather than cancel.
        if (!Ralnevan.isInitialized()) {
            postRegisterError(callback, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            return;
        }
        JSONObject details = facebookUser();
        if (details == null) {
            postRegisterError(callback, new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED));
            return;
        }

        try {
            final SessionHandler handler = Ralnevan.__private.getSessionHandler();
            RequestParams params = handler.newParams();
            putDetails(params, details);
            params.put("name", name);
            params.put("gamertag", gamertag);
            params.put("password", password);
            params.put("email", email);
            // The caller's token takes precedence; a null one falls back to the current Facebook
            // token.
            params.put("access_token", token != null ? token : FacebookStandIn.getAccessToken());
            params.put("access_secret", secret);
            // The consent flag goes as 1 or 0.
            params.put("consent", consent ? "1" : "0");

            final CookieStore store = new BasicCookieStore();
            handler.send(handler.getSocialServerUrl(), "POST", "/facebook/users", params, null, store, new RalnevanJsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject answer) {
                    // Registration ends in a full login: the same completeLogin path stores the
                    // token and runs the login callbacks.
                    handler.completeLogin(answer, store, new CommonSessionHandler.IOnLoginCallback() {

                        @Override
                        public void onSessionResult(CancelableAPIStatus status,
                                                    Error error,
                                                    SessionData data,
                                                    Credentials credentials,
                                                    CookieStore cookies) {
                            // Only success maps to success; error and cancel both become error,
                            // keeping whatever error completeLogin gave.
                            callback.onRegisterResult(status == CancelableAPIStatus.success
                                    ? SimpleAPIStatus.success
                                    : SimpleAPIStatus.error, error);
                        }
                    });
                }

                @Override
                public void onError(Error error, JSONObject body) {
                    callback.onRegisterResult(SimpleAPIStatus.error, error);
                }
            });
        } catch (InvalidConfigurationException e) {
            postRegisterError(callback, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        } catch (InvalidCredentialsConfigurationException e) {
            postRegisterError(callback, new Error(ErrorMap.INVALID_CONFIGURATION, e));
        }
    }

    /**
     * @return the signed-in Facebook user as {"id", "email", "first_name", "last_name",
     *         "birthday"}, or null when no one is signed in to Facebook
     */
    private static JSONObject facebookUser() {
        FacebookStandIn.User user = FacebookStandIn.getUser();
        // Both are needed: a user without a token counts as no one signed in, and so does a token
        // without a user.
        if (user == null || FacebookStandIn.getAccessToken() == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", user.id);
            json.put("email", user.email);
            json.put("first_name", user.firstName);
            json.put("last_name", user.lastName);
            json.put("birthday", user.birthday);
        } catch (JSONException e) {
            // Logged, and the object is still returned holding whichever keys were put before the
            // failure.
            Logger.warn(TAG, "Cannot read the Facebook user", e);
        }
        return json;
    }

    private static void putDetails(RequestParams params, JSONObject details) {
        // A null default makes an absent key give null rather than an empty string.
        params.put("fb_user_id", details.optString("id", null));
        params.put("email", details.optString("email", null));
        params.put("first_name", details.optString("first_name", null));
        params.put("last_name", details.optString("last_name", null));
        params.put("birthday", details.optString("birthday", null));
    }

    /**
     * Posted on the main looper with error status and no details, so even early failures reach the
     * caller only after the entry point has returned.
     */
    private static void postStatusError(final Auth.IGetFacebookUserDetailStatusCallback callback, final Error error) {
        SessionHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, error, null);
            }
        });
    }

    /**
     * Posted like the other early failures, with error status.
     */
    private static void postUpgradeError(final Auth.IUpgradeGuestUserWithFacebookCallback callback, final Error error) {
        SessionHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(SimpleAPIStatus.error, error);
            }
        });
    }

    /**
     * Posted like the other early failures; registration reports only a status and an error.
     */
    private static void postRegisterError(final Ralnevan.__private.IRegisterUserWithFacebookCallback callback, final Error error) {
        SessionHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRegisterResult(SimpleAPIStatus.error, error);
            }
        });
    }

    /**
     * Only the status and the error vary; the user, session data, credentials and cookies are
     * always null.
     */
    private static void postLoginResult(final ILoginToRalnevanWithFacebookCallback callback,
                                        final CancelableAPIStatus status,
                                        final Error error) {
        SessionHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoginResult(status, error, null, null, null, null);
            }
        });
    }
}
