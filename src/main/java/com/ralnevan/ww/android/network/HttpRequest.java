/*
 * Carries the data both request roles use. createConnection checks the context's credentials and
 * the kind before building a Connection. That Connection later reads the context's getters for
 * headers, cookies and the base path, and the call's getters for the method, path, query and body.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.RequestParams;

import org.apache.http.client.CookieStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A platform call. Made by the RequestFactory (7-argument constructor) it is the request context:
 * credentials, cookie store, analytics session id, app key, app and SDK versions; connections are
 * created from it. Made with the no-argument constructor it describes one call: method, path,
 * query parameters and form body.
 */
public class HttpRequest implements Request {

    private final Credentials credentials;
    private final CookieStore cookieStore;
    private final String sessionId;
    private final String appKey;
    private final String appVersion;
    private final String sdkVersion;

    private String path;
    /**
     * Connection uppercases the method, and a null method also ends up as GET.
     */
    private String method = "GET";
    /**
     * Kept in insertion order, duplicates included; Connection encodes each pair.
     */
    private final List<String[]> queryParams = new ArrayList<String[]>();
    private RequestParams body;

    public HttpRequest() {
        // A call built this way has null credentials, so createConnection on it always throws; it
        // is meant to be passed to Connection.send.
        this(null, null, null, null, null, null, null);
    }

    public HttpRequest(Credentials credentials,
                       CookieStore cookieStore,
                       String sessionId,
                       String path,
                       String appKey,
                       String appVersion,
                       String sdkVersion) {
        this.credentials = credentials;
        this.cookieStore = cookieStore;
        this.sessionId = sessionId;
        this.path = path;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
    }

    @Override
    public Connection createConnection(int kind) throws InvalidCredentialsConfigurationException {
        // The credentials are checked before the kind, so a bad kind on a request with no
        // credentials is reported as a credentials error.
        if (credentials == null) {
            throw new InvalidCredentialsConfigurationException("The request has no credentials");
        }
        // An empty consumer key fails just like a missing one. An access token is not required
        // here.
        if (credentials.getConsumerKey() == null || credentials.getConsumerKey().length() == 0) {
            throw new InvalidCredentialsConfigurationException("The credentials have no consumer key");
        }
        // Only 1 and 2 are valid: 1 sends to a URL given with setUrl, 2 to the bank server URL.
        if (kind != 1 && kind != 2) {
            throw new IllegalArgumentException("Unknown connection kind " + kind);
        }
        return new Connection(this, kind);
    }

    @Override
    public Connection createClient(int kind) throws InvalidCredentialsConfigurationException {
        // Same checks and result as createConnection.
        return createConnection(kind);
    }

    /**
     * @param method "GET", "POST", "PUT" or "DELETE"
     */
    public void setMethod(String method) {
        this.method = method;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void addQueryParam(String name, String value) {
        // A null name is stored here but skipped when the query string is built; a null value is
        // sent as an empty value.
        queryParams.add(new String[] {name, value});
    }

    /**
     * The body is sent form-encoded.
     */
    public void setBody(RequestParams body) {
        // For GET, the body text is moved into the query string instead.
        this.body = body;
    }

    Credentials getCredentials() {
        return credentials;
    }

    CookieStore getCookieStore() {
        return cookieStore;
    }

    String getSessionId() {
        return sessionId;
    }

    String getAppKey() {
        return appKey;
    }

    String getAppVersion() {
        return appVersion;
    }

    String getSdkVersion() {
        return sdkVersion;
    }

    String getPath() {
        return path;
    }

    String getMethod() {
        return method;
    }

    List<String[]> getQueryParams() {
        return queryParams;
    }

    RequestParams getBody() {
        return body;
    }
}
