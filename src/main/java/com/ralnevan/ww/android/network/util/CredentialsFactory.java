package com.ralnevan.ww.android.network.util;

import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.WWRalnevan;

/**
 * Builds credentials for a call made with a session token.
 */
public final class CredentialsFactory {

    private CredentialsFactory() {
    }

    /**
     * @return credentials with this access token and app id, and the consumer key and secret of
     *         the current app config (WWRalnevan), if any
     */
    public static Credentials create(String sessionToken, String appKey) {
        Credentials credentials = new Credentials();
        credentials.setAccessToken(sessionToken);
        credentials.setAppId(appKey);
        AppConfig config = WWRalnevan.getConfig();
        if (config != null) {
            credentials.setConsumerKey(config.getConsumerKey());
            credentials.setConsumerSecret(config.getConsumerSecret());
        }
        return credentials;
    }
}
