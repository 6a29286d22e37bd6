/*
 * Declares how a caller obtains a Request, the context that carries credentials, a cookie store,
 * session id, path, app key and the app and SDK versions.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/**
 * Makes the request context of each platform call.
 */
public interface RequestFactory {

    Request createRequest(Credentials credentials,
                          CookieStore store,
                          String sessionId,
                          String path,
                          String appKey,
                          String appVersion,
                          String sdkVersion);
}
