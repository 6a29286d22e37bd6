package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

/**
 * A request context (credentials, cookies, session id, app key and versions) from which
 * connections to the platform servers are made.
 */
public interface Request {

    /**
     * @param kind 1: absolute URL given with setUrl; 2: the bank server URL. The path of the
     *             sent HttpRequest is appended to the URL in both cases.
     * @throws InvalidCredentialsConfigurationException when there are no credentials or no consumer key
     */
    Connection createConnection(int kind) throws InvalidCredentialsConfigurationException;

    /**
     * The same as {@link #createConnection(int)}.
     */
    Connection createClient(int kind) throws InvalidCredentialsConfigurationException;
}
