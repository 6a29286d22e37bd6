package com.ralnevan.ww.android;

import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/**
 * The signed-in state shared by the SDK: the credentials (consumer key and the access token of
 * the signed-in user), the user and the cookie store of the platform server.
 */
public class Session {

    private volatile Credentials credentials;
    private volatile User user;
    private volatile CookieStore cookieStore;

    private final TokenStore tokenStore = new TokenStore();

    public synchronized void update(Credentials credentials, User user, CookieStore cookieStore) {
        this.credentials = credentials;
        this.user = user;
        this.cookieStore = cookieStore;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public User getUser() {
        return user;
    }

    /**
     * A session is valid when it holds a consumer key and an access token.
     */
    public boolean isValid() {
        Credentials current = credentials;
        return current != null
                && current.getConsumerKey() != null && current.getConsumerKey().length() > 0
                && current.getAccessToken() != null && current.getAccessToken().length() > 0;
    }

    public TokenStore getTokenStore() {
        return tokenStore;
    }

    /**
     * The tokens the session keeps: the access token and the server's cookies.
     */
    public class TokenStore {

        /**
         * Drops the access token, the cookies and the user, so the session is no longer valid.
         * The consumer key and secret stay.
         */
        public void clearTokens() {
            synchronized (Session.this) {
                if (credentials != null) {
                    credentials.setAccessToken(null);
                }
                if (cookieStore != null) {
                    cookieStore.clear();
                }
                user = null;
            }
        }
    }
}
