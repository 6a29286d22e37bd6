// Platform server stand-in for the tests and the example (not part of the SDK). It stands in for
// the SDK's platform server (sign-in, people, appdata, leaderboards, bank, analytics, the sitemap
// and the login page): a small HTTP server (the JDK's com.sun.net.httpserver) on the loopback
// address and a free port, keeping its data in memory and computing every answer from the calls.
package com.ralnevan.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The platform server stand-in. {@link #start()} binds the loopback address on a free port, points
 * the SDK's server settings (system properties {@code ralnevan.<mode>.social}, {@code .bank} and
 * {@code ralnevan.<target>.analytics}) at it and registers the routes of the route classes.
 */
public final class PlatformServer {

    private static final String[] MODES = {"sandbox", "development", "staging", "production"};
    private static final String[] ANALYTICS_TARGETS = {"sandbox", "staging", "production"};

    /** Users by id; each user JSON holds "id", "password" and the user's other fields. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();

    /** User ids by access token. */
    public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    public final AuthRoutes auth;
    public final SocialRoutes social;
    public final BankRoutes bank;
    public final ScreenRoutes screens;
    public final AnalyticsRoutes analytics;

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    private final List<Entry> routes = new ArrayList<Entry>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final SecureRandom random = new SecureRandom();

    private static final class Entry {
        final String method;
        final String prefix;
        final Route route;

        Entry(String method, String prefix, Route route) {
            this.method = method;
            this.prefix = prefix;
            this.route = route;
        }
    }

    private PlatformServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "platform-server-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });

        String host = loopback.getHostAddress();
        if (host.indexOf(':') >= 0) {
            host = "[" + host + "]";
        }
        baseUrl = "http://" + host + ":" + http.getAddress().getPort();

        for (String mode : MODES) {
            setProperty("ralnevan." + mode + ".social", baseUrl + "/social");
            setProperty("ralnevan." + mode + ".bank", baseUrl + "/");
        }
        for (String target : ANALYTICS_TARGETS) {
            setProperty("ralnevan." + target + ".analytics", baseUrl + "/analytics");
        }

        auth = new AuthRoutes(this);
        social = new SocialRoutes(this);
        bank = new BankRoutes(this);
        screens = new ScreenRoutes(this);
        analytics = new AnalyticsRoutes(this);
    }

    /**
     * Starts a new server and points the SDK's server settings at it.
     */
    public static PlatformServer start() {
        try {
            PlatformServer server = new PlatformServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Stops the server and clears the settings it set (unless another server replaced them).
     */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            if (property.getValue().equals(System.getProperty(property.getKey()))) {
                System.clearProperty(property.getKey());
            }
        }
    }

    /** For example http://127.0.0.1:PORT (no trailing slash). */
    public String baseUrl() {
        return baseUrl;
    }

    /**
     * Registers a route for a method ("GET", "POST", "PUT", "DELETE") and a path prefix. For a
     * call, the route with the longest matching prefix wins.
     */
    public void route(String method, String pathPrefix, Route r) {
        synchronized (routes) {
            routes.add(new Entry(method.toUpperCase(Locale.US), pathPrefix, r));
        }
    }

    /** A new id: numeric text, unique on this server. */
    public String newId() {
        return Long.toString(ids.incrementAndGet());
    }

    /** Issues a new access token for the user. */
    public String issueToken(String userId) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        tokens.put(token.toString(), userId);
        return token.toString();
    }

    /** A copy of the user for answers, without the password. */
    public JSONObject publicUser(JSONObject user) {
        if (user == null) {
            return null;
        }
        try {
            JSONObject copy = new JSONObject(user.toString());
            copy.remove("password");
            return copy;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setProperty(String key, String value) {
        System.setProperty(key, value);
        properties.put(key, value);
    }

    private Route find(String method, String path) {
        Entry best = null;
        synchronized (routes) {
            for (Entry entry : routes) {
                if (entry.method.equals(method) && path.startsWith(entry.prefix)
                        && (best == null || entry.prefix.length() > best.prefix.length())) {
                    best = entry;
                }
            }
        }
        return best != null ? best.route : null;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                Call call = new Call(this, exchange);
                Route route = find(call.method(), call.path());
                if (route == null) {
                    reply = Reply.error(404, 404, "No route for " + call.method() + " " + call.path());
                } else {
                    reply = route.handle(call);
                    if (reply == null) {
                        reply = Reply.error(500, 500, "No reply for " + call.method() + " " + call.path());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.error(500, 500, String.valueOf(e));
            }
            reply.write(exchange);
        } finally {
            exchange.close();
        }
    }
}
