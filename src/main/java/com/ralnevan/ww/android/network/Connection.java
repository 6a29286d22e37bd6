/*
 * Builds and runs one HTTP call from a request context and a call description. send works out the
 * URL, method, query and body on the caller's thread. perform does the blocking I/O on a pooled
 * daemon thread, and deliver parses the answer and calls the handler on the main looper. The
 * request's cookie store is shared across calls: cookieHeader reads the matching cookies before
 * each call, and storeCookies writes the server's Set-Cookie values back after it. send hands
 * perform a clone of the credentials taken at send time, so a later setCredentials does not reach
 * a call already queued.
 */
package com.ralnevan.ww.android.network;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.WWRalnevan;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection to a platform server, made by {@link Request#createConnection(int)}.
 * <p>
 * {@link #send} runs the HTTP call on a shared background executor and hands the answer to the
 * handler on the main looper. Every call carries the headers {@code Authorization: Bearer <token>}
 * (when there is an access token), {@code X-Consumer-Key}, {@code X-App-Key}, {@code X-App-Version},
 * {@code X-SDK-Version} and {@code X-Session-Id}, and the cookies of the request's cookie store;
 * cookies the server sets are stored there.
 */
public class Connection {

    private static final String TAG = "Connection";

    /**
     * Exceeding either timeout raises an IOException inside perform, which reaches the handler as
     * onFailure.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * One cached pool serves every connection: threads are created on demand and reused while
     * idle. They are daemon threads, so queued calls do not keep the process's JVM alive on their
     * own.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are numbered from 1 in creation order, which makes them easy to tell apart
            // in logs and thread dumps.
            Thread thread = new Thread(runnable, "ralnevan-network-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The request this connection was made from; it supplies the base path, the cookie store and
     * the header values for every send.
     */
    private final HttpRequest context;
    /**
     * 1 sends to the URL given with setUrl, 2 to the configured bank server URL;
     * HttpRequest.createConnection accepts only these two values.
     */
    private final int kind;
    /**
     * Volatile because send may read it on a thread other than the setter's. While it is null, a
     * kind 1 send ends in onFailure.
     */
    private volatile String url;
    /**
     * Starts as the request's credentials and is read once per send.
     */
    private volatile Credentials credentials;

    Connection(HttpRequest context, int kind) {
        this.context = context;
        this.kind = kind;
        this.credentials = context.getCredentials();
    }

    /**
     * Sets the absolute URL of a kind 1 connection.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Replaces the credentials taken from the request.
     */
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Sends the call. Its path is appended to the connection's URL (kind 1: the URL given with
     * setUrl; kind 2: the bank server URL). The handler gets, on the main looper, onSuccess with
     * the JSON object or array of a successful answer, onError with a ServerError for an HTTP
     * status of 400 or more, or onFailure when the server could not be reached.
     */
    public void send(final HttpRequest call, final RalnevanJsonHttpResponseHandler handler) {
        // The bank URL is read from the global config on each send, so a config set after the
        // connection was made still applies.
        final String base = kind == 2 ? bankServerUrl() : url;
        // A null method falls back to GET. Uppercasing with Locale.US makes "post" and "POST"
        // equal regardless of the device locale.
        final String method = call.getMethod() != null ? call.getMethod().toUpperCase(Locale.US) : "GET";
        final String form = call.getBody() != null ? call.getBody().toString() : null;
        // For GET, the form text goes into the query string and no body is sent.
        final boolean formInQuery = form != null && "GET".equals(method);

        StringBuilder query = new StringBuilder();
        // Parameters are added in the order they were given, each name and value URL-encoded.
        for (String[] param : call.getQueryParams()) {
            appendParam(query, param[0], param[1]);
        }
        // The form text is appended as it stands, without being encoded again. Params a=1 plus a
        // form of "b=2" give "a=1&b=2".
        if (formInQuery && form.length() > 0) {
            query.append(query.length() > 0 ? "&" : "").append(form);
        }

        // The context path comes first, then the call's path. When the call is the context itself,
        // its path is not added twice: a context path "/v1" with a call path "bank" gives
        // "/v1/bank".
        String path = join(context.getPath(), call != context ? call.getPath() : null);
        // A missing base URL is not thrown here; perform turns the null target into an
        // IOException, so the handler still hears about it through onFailure.
        final String target = base == null ? null : withQuery(join(base, path), query.toString());
        final String body = formInQuery ? null : form;
        // Snapshot taken on the caller's thread; the background step uses only these final locals.
        final Credentials sent = credentials != null ? credentials.clone() : null;
        final CookieStore cookieStore = context.getCookieStore();

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs the blocking network I/O on a pool thread.
                final Result result = perform(target, method, body, sent, cookieStore);
                // Posting to the main looper makes every handler callback run on the UI thread,
                // whatever the outcome.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, handler);
                    }
                });
            }
        });
    }

    private static String bankServerUrl() {
        AppConfig config = WWRalnevan.getConfig();
        // With no config set, a kind 2 connection has no base URL and its send ends in onFailure.
        return config != null ? config.getBankServerUrl() : null;
    }

    /** Joins URL parts with exactly one slash between them; null or empty parts are skipped. */
    private static String join(String left, String right) {
        if (left == null || left.length() == 0) {
            return right;
        }
        if (right == null || right.length() == 0) {
            return left;
        }
        boolean leftSlash = left.endsWith("/");
        boolean rightSlash = right.startsWith("/");
        if (leftSlash && rightSlash) {
            return left + right.substring(1);
        }
        if (!leftSlash && !rightSlash) {
            return left + "/" + right;
        }
        return left + right;
    }

    private static String withQuery(String url, String query) {
        if (query.length() == 0) {
            return url;
        }
        // If the URL already carries a query string, the new parameters are appended after "&".
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    private static void appendParam(StringBuilder query, String name, String value) {
        // A parameter with a null name is dropped entirely. A null value is sent as an empty
        // value, as in "name=".
        if (name == null) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(encode(name)).append('=').append(value != null ? encode(value) : "");
    }

    private static String encode(String text) {
        try {
            // Form encoding: a space becomes "+" and reserved characters become percent escapes.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so in practice this line is not reached.
            throw new IllegalStateException(e);
        }
    }

    /** The outcome of one HTTP call, computed on the background thread. */
    private static final class Result {
        /**
         * When failure is set, status and text were never filled in; deliver checks it first.
         */
        IOException failure;
        int status;
        String text;
    }

    private Result perform(String target, String method, String body, Credentials sent, CookieStore cookieStore) {
        Result result = new Result();
        HttpURLConnection http = null;
        try {
            // Throwing an IOException here sends the missing URL down the same catch path as a
            // network error.
            if (target == null) {
                throw new IOException("No server URL for this connection");
            }
            URL address = new URL(target);
            http = (HttpURLConnection) address.openConnection();
            http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            http.setReadTimeout(READ_TIMEOUT_MILLIS);
            http.setUseCaches(false);
            http.setRequestMethod(method);
            http.setRequestProperty("Accept", "application/json");

            if (sent != null) {
                // An empty or null access token sends no Authorization header, so the call goes
                // out without a bearer token.
                if (sent.getAccessToken() != null && sent.getAccessToken().length() > 0) {
                    http.setRequestProperty("Authorization", "Bearer " + sent.getAccessToken());
                }
                setHeader(http, "X-Consumer-Key", sent.getConsumerKey());
            }
            // The request's app key wins; the credentials' app id is the fallback.
            setHeader(http, "X-App-Key", context.getAppKey() != null ? context.getAppKey()
                    : (sent != null ? sent.getAppId() : null));
            setHeader(http, "X-App-Version", context.getAppVersion());
            setHeader(http, "X-SDK-Version", context.getSdkVersion());
            setHeader(http, "X-Session-Id", context.getSessionId());
            // setHeader skips an empty string, so when no stored cookie matches, no Cookie header
            // is sent.
            if (cookieStore != null) {
                setHeader(http, "Cookie", cookieHeader(cookieStore, address));
            }

            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // No streaming mode: in it the JDK's client drops the body of a 401 answer.
                OutputStream out = http.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            // getResponseCode performs the exchange. Cookies are stored before the body is read,
            // so a Set-Cookie on an error answer is kept too.
            result.status = http.getResponseCode();
            if (cookieStore != null) {
                storeCookies(cookieStore, address, http.getHeaderFields());
            }
            // An error answer is read from the error stream, which can be null; a null stream
            // becomes empty text.
            InputStream in = result.status >= 400 ? http.getErrorStream() : http.getInputStream();
            result.text = in != null ? read(in) : "";
            Logger.debug(TAG, method + " " + target + " -> " + result.status);
        } catch (IOException e) {
            Logger.warn(TAG, method + " " + target + " failed", e);
            result.failure = e;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        return result;
    }

    private static void setHeader(HttpURLConnection http, String name, String value) {
        if (value != null && value.length() > 0) {
            http.setRequestProperty(name, value);
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8, whatever charset the answer
     * declares. The stream is closed even if reading fails.
     */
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

    private static String cookieHeader(CookieStore cookieStore, URL address) {
        Date now = new Date();
        String host = address.getHost();
        // An empty URL path counts as "/" for the cookie path test.
        String path = address.getPath().length() > 0 ? address.getPath() : "/";
        StringBuilder header = new StringBuilder();
        for (Cookie cookie : cookieStore.getCookies()) {
            if (cookie.isExpired(now)) {
                continue;
            }
            // Secure cookies are only sent over https.
            if (cookie.isSecure() && !"https".equalsIgnoreCase(address.getProtocol())) {
                continue;
            }
            String domain = cookie.getDomain();
            if (domain != null) {
                // A leading dot is ignored. The host must equal the domain or end with "." plus
                // the domain, so "example.com" matches "api.example.com" but not "myexample.com".
                domain = domain.startsWith(".") ? domain.substring(1) : domain;
                if (!host.equalsIgnoreCase(domain)
                        && !host.toLowerCase(Locale.US).endsWith("." + domain.toLowerCase(Locale.US))) {
                    continue;
                }
            }
            // The cookie's path must be a prefix of the request path: a cookie path "/v1" is sent
            // for "/v1/bank".
            if (cookie.getPath() != null && !path.startsWith(cookie.getPath())) {
                continue;
            }
            if (header.length() > 0) {
                header.append("; ");
            }
            // Cookies are joined as name=value pairs separated by "; ".
            header.append(cookie.getName()).append('=').append(cookie.getValue() != null ? cookie.getValue() : "");
        }
        return header.toString();
    }

    private static void storeCookies(CookieStore cookieStore, URL address, Map<String, List<String>> headers) {
        List<String> values = new ArrayList<String>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // The header map keys the status line under null, so null keys are skipped. Header
            // names are matched case-insensitively.
            if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) {
                values.addAll(header.getValue());
            }
        }
        for (String value : values) {
            List<HttpCookie> cookies;
            try {
                // A malformed header is logged and skipped on its own; the other Set-Cookie values
                // are still stored.
                cookies = HttpCookie.parse(value);
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG, "Ignoring a malformed cookie: " + value, e);
                continue;
            }
            for (HttpCookie parsed : cookies) {
                BasicClientCookie cookie = new BasicClientCookie(parsed.getName(), parsed.getValue());
                String domain = parsed.getDomain();
                // With no Domain attribute, the cookie is bound to the host that set it.
                cookie.setDomain(domain != null ? (domain.startsWith(".") ? domain.substring(1) : domain) : address.getHost());
                // With no Path attribute, the cookie applies to the whole host.
                cookie.setPath(parsed.getPath() != null ? parsed.getPath() : "/");
                cookie.setSecure(parsed.getSecure());
                // A max age of -1 means the server gave none, so the cookie gets no expiry date. A
                // max age of 60 expires it 60000 ms from now.
                if (parsed.getMaxAge() >= 0) {
                    // A max age of 0 gives a date in the past: the store then drops the cookie.
                    cookie.setExpiryDate(new Date(System.currentTimeMillis() + parsed.getMaxAge() * 1000L - (parsed.getMaxAge() == 0 ? 1000L : 0L)));
                }
                cookieStore.addCookie(cookie);
            }
        }
    }

    /** Runs on the main looper. */
    private static void deliver(Result result, RalnevanJsonHttpResponseHandler handler) {
        // A failed call never reaches the parsing below.
        if (result.failure != null) {
            handler.onFailure(result.failure, result.failure.getMessage());
            return;
        }
        String text = result.text != null ? result.text.trim() : "";
        Object json = null;
        boolean parsed = true;
        try {
            // The first non-blank character picks the JSON type. Empty text counts as parsed with
            // no value; any other text is unparsed.
            if (text.startsWith("{")) {
                json = new JSONObject(text);
            } else if (text.startsWith("[")) {
                json = new JSONArray(text);
            } else if (text.length() > 0) {
                parsed = false;
            }
        } catch (JSONException e) {
            parsed = false;
        }

        // The status is checked before parse success, so a 404 with an HTML body still gives
        // ServerError(404, "") with a null body.
        if (result.status >= 400) {
            JSONObject body = json instanceof JSONObject ? (JSONObject) json : null;
            JSONObject error = body != null ? body.optJSONObject("error") : null;
            if (error != null) {
                // The error object's code overrides the HTTP status when present; the description
                // defaults to empty.
                handler.onError(new ServerError(error.optInt("code", result.status), error.optString("description", "")), body);
            } else {
                handler.onError(new ServerError(result.status, ""), body);
            }
        } else if (!parsed) {
            // A success status with text that is not JSON is reported as an unexpected response.
            handler.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
        } else if (json instanceof JSONArray) {
            handler.onSuccess((JSONArray) json);
        } else {
            // An empty success body, such as a 204 answer, becomes an empty JSONObject.
            handler.onSuccess(json != null ? (JSONObject) json : new JSONObject());
        }
    }
}
