// Platform server stand-in for the tests and the example (not part of the SDK): see PlatformServer.
package com.ralnevan.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One call to the platform server stand-in: method, path, query, form or JSON body, headers and
 * the user of its bearer token.
 */
public final class Call {

    private final PlatformServer server;
    private final String method;
    private final String path;
    private final Map<String, String> query;
    private final Map<String, String> form;
    private final JSONObject json;
    private final HttpExchange exchange;

    Call(PlatformServer server, HttpExchange exchange) throws IOException {
        this.server = server;
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase(Locale.US);
        this.path = exchange.getRequestURI().getPath();
        this.query = parseForm(exchange.getRequestURI().getRawQuery());

        String body = read(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        contentType = contentType != null ? contentType.toLowerCase(Locale.US) : "";
        String trimmed = body.trim();
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            this.form = parseForm(body);
            this.json = null;
        } else if (contentType.startsWith("application/json") || trimmed.startsWith("{")) {
            this.form = new LinkedHashMap<String, String>();
            this.json = parseJson(trimmed);
        } else {
            this.form = new LinkedHashMap<String, String>();
            this.json = null;
        }
    }

    public String method() {
        return method;
    }

    /** The path, without the query. */
    public String path() {
        return path;
    }

    /** A query parameter, or null. */
    public String query(String name) {
        return query.get(name);
    }

    /** A field of the form body; when the body has no such field, the query parameter of that name. */
    public String param(String name) {
        String value = form.get(name);
        return value != null ? value : query.get(name);
    }

    /** The JSON object body, or null when the body is not a JSON object. */
    public JSONObject jsonBody() {
        return json;
    }

    /** A request header (any case), or null. */
    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The stored user of the call's bearer token (else of its "ralnevan_session" cookie), or null. */
    public JSONObject user() {
        String authorization = header("Authorization");
        String token = null;
        if (authorization != null && authorization.startsWith("Bearer ")) {
            token = authorization.substring("Bearer ".length()).trim();
        } else if (header("Cookie") != null) {
            for (String cookie : header("Cookie").split(";")) {
                if (cookie.trim().startsWith("ralnevan_session=")) {
                    token = cookie.trim().substring("ralnevan_session=".length());
                }
            }
        }
        String userId = token != null ? server.tokens.get(token) : null;
        return userId != null ? server.users.get(userId) : null;
    }

    /** The id of {@link #user()}, or null. */
    public String userId() {
        JSONObject user = user();
        return user != null ? user.optString("id", null) : null;
    }

    private static JSONObject parseJson(String text) {
        if (!text.startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.length() == 0) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = decode(equals >= 0 ? pair.substring(0, equals) : pair);
            String value = equals >= 0 ? decode(pair.substring(equals + 1)) : "";
            if (!fields.containsKey(name)) {
                fields.put(name, value);
            }
        }
        return fields;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
