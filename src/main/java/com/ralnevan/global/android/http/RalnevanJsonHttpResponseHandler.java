package com.ralnevan.global.android.http;

import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;

/**
 * A response handler that keeps the connection and the call it answers.
 */
public abstract class RalnevanJsonHttpResponseHandler extends com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler {

    protected final Connection connection;
    protected final HttpRequest request;

    public RalnevanJsonHttpResponseHandler(Connection connection, HttpRequest request) {
        this.connection = connection;
        this.request = request;
    }
}
