// Platform server stand-in for the tests and the example (not part of the SDK): see PlatformServer.
package com.ralnevan.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the platform server stand-in to one call.
 */
public final class Reply {

    private final int status;
    private final String contentType;
    private final String body;
    private final List<String> cookies = new ArrayList<String>();

    private Reply(int status, String contentType, String body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /**
     * 200 with a JSON object or array.
     */
    public static Reply ok(Object jsonObjectOrArray) {
        return new Reply(200, "application/json; charset=utf-8",
                jsonObjectOrArray != null ? jsonObjectOrArray.toString() : "{}");
    }

    /**
     * An error answer: the HTTP status and the body {"error":{"code":N,"description":"..."}}.
     */
    public static Reply error(int httpStatus, int code, String description) {
        JSONObject error = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            error.put("code", code);
            error.put("description", description != null ? description : "");
            body.put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(httpStatus, "application/json; charset=utf-8", body.toString());
    }

    /**
     * 200 with an HTML page.
     */
    public static Reply html(String html) {
        return new Reply(200, "text/html; charset=utf-8", html != null ? html : "");
    }

    /**
     * Sets a cookie (path "/") with the answer; a null value deletes the cookie.
     */
    public Reply cookie(String name, String value) {
        if (value != null) {
            cookies.add(name + "=" + value + "; Path=/");
        } else {
            cookies.add(name + "=; Path=/; Max-Age=0");
        }
        return this;
    }

    void write(HttpExchange exchange) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        for (String cookie : cookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
    }
}
