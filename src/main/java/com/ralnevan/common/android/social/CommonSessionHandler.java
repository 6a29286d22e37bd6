package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the session handlers: keeps the callbacks that run on every login and every logout.
 */
@PrivateAPI
public abstract class CommonSessionHandler {

    /**
     * Runs on every successful login, in the order given to the handler.
     */
    @PrivateAPI
    public interface IOnLoginCallback {
        void onSessionResult(CancelableAPIStatus status,
                             Error error,
                             SessionData data,
                             Credentials credentials,
                             CookieStore store);
    }

    /**
     * Runs on every logout, in the order given to the handler.
     */
    @PrivateAPI
    public interface IOnLogoutCallback {
        void onLogout();
    }

    private final List<IOnLoginCallback> onLoginCallbacks;

    private final List<IOnLogoutCallback> onLogoutCallbacks;

    protected CommonSessionHandler(List<IOnLoginCallback> onLoginCallbacks, List<IOnLogoutCallback> onLogoutCallbacks) {
        this.onLoginCallbacks = onLoginCallbacks != null
                ? new ArrayList<IOnLoginCallback>(onLoginCallbacks)
                : new ArrayList<IOnLoginCallback>();
        this.onLogoutCallbacks = onLogoutCallbacks != null
                ? new ArrayList<IOnLogoutCallback>(onLogoutCallbacks)
                : new ArrayList<IOnLogoutCallback>();
    }

    /**
     * Runs every login callback, in order, with a successful login's result.
     */
    protected void notifyLogin(SessionData data, Credentials credentials, CookieStore store) {
        for (IOnLoginCallback callback : onLoginCallbacks) {
            callback.onSessionResult(CancelableAPIStatus.success, null, data, credentials, store);
        }
    }

    /**
     * Runs every logout callback, in order.
     */
    protected void notifyLogout() {
        for (IOnLogoutCallback callback : onLogoutCallbacks) {
            callback.onLogout();
        }
    }
}
