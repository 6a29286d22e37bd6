package com.ralnevan.ww.android;

import com.ralnevan.ww.android.network.util.Credentials;

/**
 * The app's settings for the platform servers: app key and version, consumer key and secret,
 * and the social and bank server URLs.
 */
public class AppConfig {

    private String appKey;
    private String appVersion;
    private String socialServerUrl;
    private String bankServerUrl;
    private String consumerKey;
    private String consumerSecret;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSocialServerUrl() {
        return socialServerUrl;
    }

    public void setSocialServerUrl(String socialServerUrl) {
        this.socialServerUrl = socialServerUrl;
    }

    public String getBankServerUrl() {
        return bankServerUrl;
    }

    public void setBankServerUrl(String bankServerUrl) {
        this.bankServerUrl = bankServerUrl;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    /**
     * The environment the social calls are built on: the social server URL.
     */
    public String getEnvironment() {
        return socialServerUrl;
    }

    /**
     * The base URL of the proxied social calls: the social server URL.
     */
    public String getProxyRequest() {
        return socialServerUrl;
    }

    /**
     * @return the access token of the shared session (WWRalnevan), or null when there is none
     */
    public String getSessionToken() {
        Session session = WWRalnevan.getSession();
        if (session == null) {
            return null;
        }
        Credentials credentials = session.getCredentials();
        return credentials != null ? credentials.getAccessToken() : null;
    }
}
