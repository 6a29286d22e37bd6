// Part of the platform server stand-in (tests and the example only): the analytics events route.
package com.ralnevan.stubs.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * {@code POST /analytics/events}: takes one event JSON per request, as the SDK's EventTransport
 * posts it, keeps it in {@link #events} (in arrival order) and answers {"status":"ok"}.
 * A body that is not a JSON object is refused with 400 and not kept.
 */
public final class AnalyticsRoutes {

    /** Every event received so far, in arrival order. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();

    public AnalyticsRoutes(PlatformServer server) {
        server.route("POST", "/analytics/events", new Route() {
            @Override
            public Reply handle(Call call) throws Exception {
                JSONObject body = call.jsonBody();
                if (body == null) {
                    return Reply.error(400, 400, "The body must be one event as a JSON object");
                }
                events.add(body);
                return Reply.ok(new JSONObject().put("status", "ok"));
            }
        });
    }
}
