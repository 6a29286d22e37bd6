// Part of the platform server stand-in (tests and the example only): the social routes.
package com.ralnevan.stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The social part of the stand-in: people and friends, appdata, profanity, remote notifications,
 * variants, games, leaderboards and scores, reward campaigns and updates. Lists are answered as
 * {"entry":[..]} (paged lists add "startIndex" and "totalResults"), single things as a one-entry
 * list; "fields=a,b" keeps only those fields of each entry. "@me" is the user of the bearer token,
 * "@app" the app of the X-App-Key header. Every call made with a token counts its user as a player
 * of that app. Calls that need a user answer 401 without a valid token.
 * <ul>
 * <li>{@code GET /social/people/@me/@self}: the signed-in user.</li>
 * <li>{@code GET /social/people/{id1},{id2}/@self}: the known ones of these users (without the
 * email of others); 404 when none is known.</li>
 * <li>{@code GET /social/people/{id|@me}/@friends[/@app]?count=&startIndex=}: the user's friends
 * (with /@app: those who play the app), paged; 404 for an unknown user.</li>
 * <li>{@code POST /social/people/@me/@invites} (userId): {"entry":[{"userId","status"}]}, status
 * "sent", "pending" (invited before) or "friends" (already friends, or the other user had invited
 * the signed-in one: the invite is accepted); 404 for an unknown user, 400 for oneself.</li>
 * <li>{@code GET /social/appdata/{id|@me}/@self/@app?fields=k1,k2}: [{"key","value"}] for the keys
 * that have a value.</li>
 * <li>{@code PUT /social/appdata/@me/@self/@app?fields=k1,k2} (form: k1=v1&k2=v2): the keys stored
 * (a key of other than letters, digits, '_', '-', '.' or longer than 64 is refused).</li>
 * <li>{@code DELETE /social/appdata/@me/@self/@app?fields=k1,k2}: the keys that had a value.</li>
 * <li>{@code POST /social/profanity/@check} (text): [{"profane","words":[the listed words found]}];
 * no token needed.</li>
 * <li>{@code GET|PUT /social/notifications/@me/@app/settings} (PUT: enabled=true|false):
 * [{"enabled"}], true until the user turns it off.</li>
 * <li>{@code POST /social/notifications/{userId}/@app} (payload: the payload JSON, with a
 * "message"): [{"id","recipientId","senderId","delivered"}]; delivered is false when the recipient
 * turned notifications off for the app. Kept in {@link #notificationsFor}.</li>
 * <li>{@code GET /social/variants/@app?release_id=R}: {"releaseId":R,"variants":{..}}, the default
 * variants overridden by those set for the release; no token needed.</li>
 * <li>{@code GET /social/games/@all?count=&startIndex=} (paged) and {@code GET /social/games/{id}}
 * (404 when unknown): {"id","name","packageName","iconUrl","description"}; no token needed.</li>
 * <li>{@code GET /social/leaderboards/@app/{id1},{id2}} (404 when none is the app's) and
 * {@code GET /social/leaderboards/@app/@all}: the app's leaderboards.</li>
 * <li>{@code GET /social/scores/@app/{lb}/@all|@friends?count=&startIndex=}: scores
 * {"userId","value","displayValue","rank","updated"}, best first (lowest first on a "reverse"
 * leaderboard), rank among all players; @friends holds the signed-in user and the user's
 * friends.</li>
 * <li>{@code GET /social/scores/@app/{lb}/{userId|@me}}: one score; 404 when the user has none.</li>
 * <li>{@code PUT /social/scores/@app/{lb}/@me} (value): keeps the new value when the user had
 * none, when it is better, or when the leaderboard allows lower scores; answers the kept score.
 * 409 on an archived leaderboard.</li>
 * <li>{@code DELETE /social/scores/@app/{lb}/@me}: the deleted score; 404 when there was none.</li>
 * <li>{@code GET /social/rewards/campaigns/@app/@active}: the campaigns running now (for the app
 * or for every app), {"uid","codes":[{"channel","code","marketingCopy"}]}, each code made for the
 * signed-in user.</li>
 * <li>{@code GET /social/updates/@me/@app}: a JSON array of {"key","data"}: the system messages
 * ("com.plusplus.system_message", {"id","message","timesToDisplay"}) for everyone and for the
 * user, the user's CPI offers ("com.ralnevan.cpi.offer", {"offerId","message"}) and the user's
 * queued redeems ("com.ralnevan.cpi.redeem", {"id","message"}), which are sent once.</li>
 * </ul>
 * Seeded: three games and three leaderboards of the app {@link #DEMO_APP_KEY}, two reward
 * campaigns (one running, one over), default variants and a small profanity list.
 */
public final class SocialRoutes {
    /** The app key of the seeded game and leaderboards. */
    public static final String DEMO_APP_KEY = "ralnevan-demo";

    static final String SYSTEM_MESSAGE = "com.plusplus.system_message";
    static final String CPI_OFFER = "com.ralnevan.cpi.offer";
    static final String CPI_REDEEM = "com.ralnevan.cpi.redeem";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final PlatformServer server;
    /** user id -> friend ids (both ways). */
    private final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
    /** invited user id -> ids of the users who invited. */
    private final Map<String, Set<String>> invites = new HashMap<String, Set<String>>();
    /** app key -> ids of the users who play it. */
    private final Map<String, Set<String>> players = new HashMap<String, Set<String>>();
    /** app key + "/" + user id -> appdata. */
    private final Map<String, Map<String, String>> appdata = new HashMap<String, Map<String, String>>();
    private final Set<String> profaneWords = new LinkedHashSet<String>();
    /** app key + "/" + user id -> remote notifications on or off. */
    private final Map<String, Boolean> notificationSettings = new HashMap<String, Boolean>();
    /** recipient id -> notifications sent to the user. */
    private final Map<String, List<JSONObject>> notifications = new HashMap<String, List<JSONObject>>();
    private final Map<String, String> defaultVariants = new LinkedHashMap<String, String>();
    /** release id -> variants that differ from the defaults. */
    private final Map<String, Map<String, String>> releaseVariants = new HashMap<String, Map<String, String>>();
    private final Map<String, JSONObject> games = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> leaderboards = new LinkedHashMap<String, JSONObject>();
    /** leaderboard id -> user id -> {"userId","value","updated"}. */
    private final Map<String, Map<String, JSONObject>> scores = new HashMap<String, Map<String, JSONObject>>();
    private final List<JSONObject> campaigns = new ArrayList<JSONObject>();
    /** system messages for every user. */
    private final List<JSONObject> systemMessages = new ArrayList<JSONObject>();
    /** user id -> system messages for the user. */
    private final Map<String, List<JSONObject>> userSystemMessages = new HashMap<String, List<JSONObject>>();
    private final Map<String, List<JSONObject>> cpiOffers = new HashMap<String, List<JSONObject>>();
    private final Map<String, List<JSONObject>> redeems = new HashMap<String, List<JSONObject>>();
    private long lastUpdated;

    public SocialRoutes(PlatformServer server) {
        this.server = server;
        addGame(DEMO_APP_KEY, "Ralnevan Demo", "com.ralnevan.demo");
        addGame("stellar-drift", "Stellar Drift", "com.ralnevan.stellardrift");
        addGame("harbor-puzzles", "Harbor Puzzles", "com.ralnevan.harborpuzzles");
        addLeaderboard(DEMO_APP_KEY, "high-score", "High Score", "points", 0, false, false);
        addLeaderboard(DEMO_APP_KEY, "fastest-lap", "Fastest Lap", "s", 2, true, false);
        addLeaderboard(DEMO_APP_KEY, "season-one", "Season One", "points", 0, false, false);
        put(leaderboards.get("season-one"), "archived", true);
        long now = System.currentTimeMillis();
        addCampaign("spring-invite", null, now - DAY_MILLIS, now + 30 * DAY_MILLIS, "SPRING",
                "Play with me and we both get 100 Mobacoin! My code: %s");
        addCampaign("winter-invite", null, now - 90 * DAY_MILLIS, now - 60 * DAY_MILLIS, "WINTER",
                "Winter is here: play with me, code %s");
        defaultVariants.put("store_layout", "grid");
        defaultVariants.put("daily_bonus", "on");
        setVariant("1.0", "store_layout", "list");
        for (String word : new String[] {"damn", "crap", "bastard", "bloody", "shit"}) {
            profaneWords.add(word);
        }

        server.route("GET", "/social/people/", this::people);
        server.route("POST", "/social/people/@me/@invites", this::invite);
        Route appdataRoute = this::appdata;
        server.route("GET", "/social/appdata/", appdataRoute);
        server.route("PUT", "/social/appdata/", appdataRoute);
        server.route("DELETE", "/social/appdata/", appdataRoute);
        server.route("POST", "/social/profanity/@check", this::profanity);
        Route settingsRoute = this::notificationSetting;
        server.route("GET", "/social/notifications/@me/@app/settings", settingsRoute);
        server.route("PUT", "/social/notifications/@me/@app/settings", settingsRoute);
        server.route("POST", "/social/notifications/", this::sendNotification);
        server.route("GET", "/social/variants/@app", this::variants);
        server.route("GET", "/social/games/", this::games);
        server.route("GET", "/social/leaderboards/@app/", this::leaderboards);
        Route scoresRoute = this::scores;
        server.route("GET", "/social/scores/@app/", scoresRoute);
        server.route("PUT", "/social/scores/@app/", scoresRoute);
        server.route("DELETE", "/social/scores/@app/", scoresRoute);
        server.route("GET", "/social/rewards/campaigns/@app/@active", this::activeCampaigns);
        server.route("GET", "/social/updates/@me/@app", this::updates);
    }

    // ---- Calls that tests and the example make on the stand-in ----

    /** Makes the two users friends of each other. */
    public synchronized void addFriends(String userId, String friendId) {
        set(friends, userId).add(friendId);
        set(friends, friendId).add(userId);
    }

    /** Counts the user as a player of the app. */
    public synchronized void addPlayer(String appKey, String userId) {
        set(players, appKey).add(userId);
    }

    /** The ids of the users who invited the user and were not yet accepted. */
    public synchronized List<String> invitesTo(String userId) {
        return new ArrayList<String>(set(invites, userId));
    }

    /** Copies of the notifications sent to the user, oldest first. */
    public synchronized List<JSONObject> notificationsFor(String userId) {
        List<JSONObject> copies = new ArrayList<JSONObject>();
        for (JSONObject notification : list(notifications, userId)) {
            copies.add(copy(notification));
        }
        return copies;
    }

    /** Adds a word to the profanity list. */
    public synchronized void addProfaneWord(String word) {
        profaneWords.add(word.toLowerCase(Locale.US));
    }

    /** Sets a variant for one release. */
    public synchronized void setVariant(String releaseId, String name, String value) {
        Map<String, String> variants = releaseVariants.get(releaseId);
        if (variants == null) {
            variants = new LinkedHashMap<String, String>();
            releaseVariants.put(releaseId, variants);
        }
        variants.put(name, value);
    }

    public synchronized JSONObject addGame(String id, String name, String packageName) {
        JSONObject game = new JSONObject();
        put(game, "id", id);
        put(game, "name", name);
        put(game, "packageName", packageName);
        put(game, "iconUrl", server.baseUrl() + "/social/images/games/" + id + ".png");
        put(game, "description", name + " on Ralnevan");
        games.put(id, game);
        return game;
    }

    /**
     * Adds a published leaderboard of the app. reverse: lower scores are better; allowLowerScore:
     * a new score replaces the old one even when it is worse.
     */
    public synchronized JSONObject addLeaderboard(String appKey, String id, String title, String unit,
            int scorePrecision, boolean reverse, boolean allowLowerScore) {
        JSONObject leaderboard = new JSONObject();
        put(leaderboard, "id", id);
        put(leaderboard, "appId", appKey);
        put(leaderboard, "title", title);
        put(leaderboard, "unit", unit);
        put(leaderboard, "scoreFormat", "number");
        put(leaderboard, "scorePrecision", scorePrecision);
        put(leaderboard, "iconUrl", server.baseUrl() + "/social/images/leaderboards/" + id + ".png");
        put(leaderboard, "allowLowerScore", allowLowerScore);
        put(leaderboard, "reverse", reverse);
        put(leaderboard, "defaultScore", 0);
        put(leaderboard, "archived", false);
        put(leaderboard, "published", true);
        put(leaderboard, "updated", timestamp());
        leaderboards.put(id, leaderboard);
        return leaderboard;
    }

    /** Sets the user's score on the leaderboard, as a test's own call (no rule applied). */
    public synchronized void setScore(String leaderboardId, String userId, double value) {
        storeScore(leaderboardId, userId, value);
    }

    /**
     * Adds a reward campaign, for one app (or every app when appKey is null), running from start
     * to end (epoch milliseconds). Each user gets the codes prefix + "-" + user id for the
     * channels "global", "facebook" and "sms"; the marketing copy is a format with one %s (the
     * code).
     */
    public synchronized void addCampaign(String uid, String appKey, long start, long end, String prefix,
            String marketingCopy) {
        JSONObject campaign = new JSONObject();
        put(campaign, "uid", uid);
        put(campaign, "appId", appKey);
        put(campaign, "start", start);
        put(campaign, "end", end);
        put(campaign, "prefix", prefix);
        put(campaign, "marketingCopy", marketingCopy);
        campaigns.add(campaign);
    }

    /** Ends every campaign now. */
    public synchronized void endCampaigns() {
        for (JSONObject campaign : campaigns) {
            put(campaign, "end", System.currentTimeMillis());
        }
    }

    /** Adds a system message, for one user or for everyone when userId is null. */
    public synchronized void addSystemMessage(String userId, String id, String message, int timesToDisplay) {
        JSONObject data = new JSONObject();
        put(data, "id", id);
        put(data, "message", message);
        put(data, "timesToDisplay", timesToDisplay);
        if (userId == null) {
            systemMessages.add(data);
        } else {
            list(userSystemMessages, userId).add(data);
        }
    }

    /** Adds a CPI offer for the user; it is sent with every update until removed. */
    public synchronized void addCpiOffer(String userId, String offerId, String message) {
        JSONObject data = new JSONObject();
        put(data, "offerId", offerId);
        put(data, "message", message);
        list(cpiOffers, userId).add(data);
    }

    public synchronized void removeCpiOffer(String userId, String offerId) {
        List<JSONObject> offers = list(cpiOffers, userId);
        for (int i = offers.size() - 1; i >= 0; i--) {
            if (offerId.equals(offers.get(i).optString("offerId"))) {
                offers.remove(i);
            }
        }
    }

    /** Queues a redeem message for the user; it is sent with the next update only. */
    public synchronized void queueRedeem(String userId, String id, String message) {
        JSONObject data = new JSONObject();
        put(data, "id", id);
        put(data, "message", message);
        list(redeems, userId).add(data);
    }

    // ---- People ----

    private synchronized Reply people(Call call) throws JSONException {
        String me = signedIn(call);
        if (me == null) {
            return notSignedIn();
        }
        String[] parts = parts(call, "/social/people/");
        if (parts.length < 2) {
            return unknownPath(call);
        }
        String who = parts[0];
        String group = parts[1];
        boolean app = parts.length > 2 && "@app".equals(parts[2]);
        if ("@self".equals(group) && parts.length == 2) {
            JSONArray entry = new JSONArray();
            for (String id : who.split(",")) {
                String userId = "@me".equals(id) ? me : id;
                JSONObject user = server.users.get(userId);
                if (user != null) {
                    entry.put(pick(view(user, me), call.query("fields")));
                }
            }
            if (entry.length() == 0) {
                return Reply.error(404, 404, "No such user: " + who);
            }
            return Reply.ok(paged(entry, 0, entry.length()));
        }
        if ("@friends".equals(group) && (parts.length == 2 || (app && parts.length == 3))) {
            String userId = "@me".equals(who) ? me : who;
            if (!server.users.containsKey(userId)) {
                return Reply.error(404, 404, "No such user: " + who);
            }
            String appKey = null;
            if (app) {
                appKey = call.header("X-App-Key");
                if (appKey == null) {
                    return noAppKey();
                }
            }
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (String friendId : set(friends, userId)) {
                JSONObject friend = server.users.get(friendId);
                if (friend != null && (appKey == null || set(players, appKey).contains(friendId))) {
                    list.add(pick(view(friend, me), call.query("fields")));
                }
            }
            return page(call, list);
        }
        return unknownPath(call);
    }

    private synchronized Reply invite(Call call) throws JSONException {
        String me = signedIn(call);
        if (me == null) {
            return notSignedIn();
        }
        String userId = call.param("userId");
        if (userId == null || userId.length() == 0) {
            return Reply.error(400, 400, "userId is missing");
        }
        if (!server.users.containsKey(userId)) {
            return Reply.error(404, 404, "No such user: " + userId);
        }
        if (userId.equals(me)) {
            return Reply.error(400, 400, "A user cannot invite themselves");
        }
        String status;
        if (set(friends, me).contains(userId)) {
            status = "friends";
        } else if (set(invites, me).remove(userId)) {
            // The other user had invited this one: the invite is accepted.
            addFriends(me, userId);
            status = "friends";
        } else if (!set(invites, userId).add(me)) {
            status = "pending";
        } else {
            status = "sent";
        }
        return Reply.ok(entries(new JSONObject().put("userId", userId).put("status", status)));
    }

    // ---- Appdata ----

    private synchronized Reply appdata(Call call) throws JSONException {
        String me = signedIn(call);
        if (me == null) {
            return notSignedIn();
        }
        String[] parts = parts(call, "/social/appdata/");
        if (parts.length != 3 || !"@self".equals(parts[1]) || !"@app".equals(parts[2])) {
            return unknownPath(call);
        }
        String userId = "@me".equals(parts[0]) ? me : parts[0];
        String appKey = call.header("X-App-Key");
        if (appKey == null) {
            return noAppKey();
        }
        List<String> keys = fields(call);
        if (keys.isEmpty()) {
            return Reply.error(400, 400, "fields (the keys) is missing");
        }
        if (!"GET".equals(call.method()) && !userId.equals(me)) {
            return Reply.error(403, 403, "Only the user's own appdata can be changed");
        }
        if (!server.users.containsKey(userId)) {
            return Reply.error(404, 404, "No such user: " + userId);
        }
        String storeKey = appKey + "/" + userId;
        Map<String, String> data = appdata.get(storeKey);
        if (data == null) {
            data = new LinkedHashMap<String, String>();
            appdata.put(storeKey, data);
        }
        JSONArray entry = new JSONArray();
        for (String key : keys) {
            if ("GET".equals(call.method())) {
                if (data.containsKey(key)) {
                    entry.put(new JSONObject().put("key", key).put("value", data.get(key)));
                }
            } else if ("PUT".equals(call.method())) {
                String value = call.param(key);
                if (value != null && key.length() <= 64 && key.matches("[A-Za-z0-9_.\\-]+")) {
                    data.put(key, value);
                    entry.put(key);
                }
            } else if (data.remove(key) != null) {
                entry.put(key);
            }
        }
        return Reply.ok(new JSONObject().put("entry", entry));
    }

    // ---- Profanity ----

    private synchronized Reply profanity(Call call) throws JSONException {
        signedIn(call);
        String text = call.param("text");
        if (text == null) {
            return Reply.error(400, 400, "text is missing");
        }
        JSONArray words = new JSONArray();
        for (String word : text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
            if (profaneWords.contains(word)) {
                words.put(word);
            }
        }
        return Reply.ok(entries(new JSONObject().put("profane", words.length() > 0).put("words", words)));
    }

    // ---- Remote notifications ----

    private synchronized Reply notificationSetting(Call call) throws JSONException {
        String me = signedIn(call);
        if (me == null) {
            return notSignedIn();
        }
        String appKey = call.header("X-App-Key");
        if (appKey == null) {
            return noAppKey();
        }
        if ("PUT".equals(call.method())) {
            String enabled = call.param("enabled");
            if (!"true".equals(enabled) && !"false".equals(enabled)) {
                return Reply.error(400, 400, "enabled must be true or false");
            }
            notificationSettings.put(appKey + "/" + me, Boolean.valueOf(enabled));
        }
        return Reply.ok(entries(new JSONObject().put("enabled", notificationsEnabled(appKey, me))));
    }

    private synchronized Reply sendNotification(Call call) throws JSONException {
        String me = signedIn(call);
        if (me == null) {
            return notSignedIn();
        }
        String[] parts = parts(call, "/social/notifications/");
        if (parts.length != 2 || !"@app".equals(parts[1])) {
            return unknownPath(call);
        }
        String appKey = call.header("X-App-Key");
        if (appKey == null) {
            return noAppKey();
        }
        String recipientId = "@me".equals(parts[0]) ? me : parts[0];
        if (!server.users.containsKey(recipientId)) {
            return Reply.error(404, 404, "No such user: " + parts[0]);
        }
        JSONObject payload;
        try {
            payload = new JSONObject(call.param("payload"));
        } catch (JSONException | NullPointerException e) {
            return Reply.error(400, 400, "payload must be a JSON object");
        }
        if (payload.optString("message", "").length() == 0) {
            return Reply.error(400, 400, "The payload has no message");
        }
        JSONObject notification = new JSONObject()
                .put("id", server.newId())
                .put("recipientId", recipientId)
                .put("senderId", me)
                .put("appId", appKey)
                .put("delivered", notificationsEnabled(appKey, recipientId))
                .put("payload", payload);
        list(notifications, recipientId).add(notification);
        JSONObject answer = copy(notification);
        answer.remove("payload");
        answer.remove("appId");
        return Reply.ok(entries(answer));
    }

    private boolean notificationsEnabled(String appKey, String userId) {
        Boolean enabled = notificationSettings.get(appKey + "/" + userId);
        return enabled == null || enabled.booleanValue();
    }

    // ---- Variants ----

    private synchronized Reply variants(Call call) throws JSONException {
        signedIn(call);
        String releaseId = call.query("release_id");
        if (releaseId == null || releaseId.length() == 0) {
            return Reply.error(400, 400, "release_id is missing");
        }
        JSONObject variants = new JSONObject();
        for (Map.Entry<String, String> variant : defaultVariants.entrySet()) {
            variants.put(variant.getKey(), variant.getValue());
        }
        Map<String, String> release = releaseVariants.get(releaseId);
        if (release != null) {
            for (Map.Entry<String, String> variant : release.entrySet()) {
                variants.put(variant.getKey(), variant.getValue());
            }
        }
        return Reply.ok(new JSONObject().put("releaseId", releaseId).put("variants", variants));
    }

    // ---- Games ----

    private synchronized Reply games(Call call) throws JSONException {
        signedIn(call);
        String[] parts = parts(call, "/social/games/");
        if (parts.length != 1) {
            return unknownPath(call);
        }
        if ("@all".equals(parts[0])) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject game : games.values()) {
                list.add(pick(game, call.query("fields")));
            }
            return page(call, list);
        }
        JSONObject game = games.get(parts[0]);
        if (game == null) {
            return Reply.error(404, 404, "No such game: " + parts[0]);
        }
        return Reply.ok(entries(pick(game, call.query("fields"))));
    }

    // ---- Leaderboards and scores ----

    private synchronized Reply leaderboards(Call call) throws JSONException {
        if (signedIn(call) == null) {
            return notSignedIn();
        }
        String appKey = call.header("X-App-Key");
        if (appKey == null) {
            return noAppKey();
        }
        String[] parts = parts(call, "/social/leaderboards/@app/");
        if (parts.length != 1) {
            return unknownPath(call);
        }
        JSONArray entry = new JSONArray();
        if ("@all".equals(parts[0])) {
            for (JSONObject leaderboard : leaderboards.values()) {
                if (appKey.equals(leaderboard.optString("appId"))) {
                    entry.put(pick(leaderboard, call.query("fields")));
                }
            }
            return Reply.ok(new JSONObject().put("entry", entry));
        }
        for (String id : parts[0].split(",")) {
            JSONObject leaderboard = appLeaderboard(appKey, id);
            if (leaderboard != null) {
                entry.put(pick(leaderboard, call.query("fields")));
            }
        }
        if (entry.length() == 0) {
            return Reply.error(404, 404, "No such leaderboard: " + parts[0]);
        }
        return Reply.ok(new JSONObject().put("entry", entry));
    }

    private synchronized Reply scores(Call call) throws JSONException {
        String me = signedIn(call);
        if (me == null) {
            return notSignedIn();
        }
        String appKey = call.header("X-App-Key");
        if (appKey == null) {
            return noAppKey();
        }
        String[] parts = parts(call, "/social/scores/@app/");
        if (parts.length != 2) {
            return unknownPath(call);
        }
        JSONObject leaderboard = appLeaderboard(appKey, parts[0]);
        if (leaderboard == null) {
            return Reply.error(404, 404, "No such leaderboard: " + parts[0]);
        }
        String id = parts[0];
        String who = parts[1];
        String fields = call.query("fields");
        if ("GET".equals(call.method()) && ("@all".equals(who) || "@friends".equals(who))) {
            List<JSONObject> ranked = ranked(leaderboard);
            List<JSONObject> list = new ArrayList<JSONObject>();
            Set<String> group = null;
            if ("@friends".equals(who)) {
                group = new LinkedHashSet<String>(set(friends, me));
                group.add(me);
            }
            for (JSONObject score : ranked) {
                if (group == null || group.contains(score.optString("userId"))) {
                    list.add(pick(score, fields));
                }
            }
            return page(call, list);
        }
        String userId = "@me".equals(who) ? me : who;
        if ("PUT".equals(call.method())) {
            if (!userId.equals(me)) {
                return Reply.error(403, 403, "Only the user's own score can be changed");
            }
            if (leaderboard.optBoolean("archived")) {
                return Reply.error(409, 409, "The leaderboard is archived");
            }
            double value;
            try {
                value = Double.parseDouble(call.param("value"));
            } catch (NumberFormatException | NullPointerException e) {
                return Reply.error(400, 400, "value must be a number");
            }
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return Reply.error(400, 400, "value must be a number");
            }
            JSONObject old = map(scores, id).get(me);
            boolean reverse = leaderboard.optBoolean("reverse");
            if (old == null || leaderboard.optBoolean("allowLowerScore")
                    || (reverse ? value < old.getDouble("value") : value > old.getDouble("value"))) {
                storeScore(id, me, value);
            }
        }
        JSONObject stored = map(scores, id).get(userId);
        if (stored == null) {
            return Reply.error(404, 404, "No score of user " + userId + " on " + id);
        }
        JSONObject answer = null;
        for (JSONObject score : ranked(leaderboard)) {
            if (userId.equals(score.optString("userId"))) {
                answer = score;
            }
        }
        if ("DELETE".equals(call.method())) {
            if (!userId.equals(me)) {
                return Reply.error(403, 403, "Only the user's own score can be deleted");
            }
            map(scores, id).remove(me);
        }
        return Reply.ok(entries(pick(answer, fields)));
    }

    private JSONObject appLeaderboard(String appKey, String id) {
        JSONObject leaderboard = leaderboards.get(id);
        return leaderboard != null && appKey.equals(leaderboard.optString("appId")) ? leaderboard : null;
    }

    private void storeScore(String leaderboardId, String userId, double value) {
        JSONObject score = new JSONObject();
        put(score, "userId", userId);
        put(score, "value", value);
        put(score, "updated", timestamp());
        map(scores, leaderboardId).put(userId, score);
    }

    /** The scores of the leaderboard, best first, each with its displayValue and rank. */
    private List<JSONObject> ranked(JSONObject leaderboard) throws JSONException {
        final boolean reverse = leaderboard.optBoolean("reverse");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject score : map(scores, leaderboard.getString("id")).values()) {
            list.add(copy(score));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int order = Double.compare(a.optDouble("value"), b.optDouble("value"));
                if (order == 0) {
                    return a.optString("updated").compareTo(b.optString("updated"));
                }
                return reverse ? order : -order;
            }
        });
        int precision = leaderboard.optInt("scorePrecision");
        String unit = leaderboard.optString("unit", "");
        for (int i = 0; i < list.size(); i++) {
            JSONObject score = list.get(i);
            String display = String.format(Locale.US, "%." + precision + "f", score.getDouble("value"));
            score.put("displayValue", unit.length() > 0 ? display + " " + unit : display);
            score.put("rank", i + 1);
        }
        return list;
    }

    // ---- Reward campaigns ----

    private synchronized Reply activeCampaigns(Call call) throws JSONException {
        String me = signedIn(call);
        if (me == null) {
            return notSignedIn();
        }
        String appKey = call.header("X-App-Key");
        long now = System.currentTimeMillis();
        JSONArray entry = new JSONArray();
        for (JSONObject campaign : campaigns) {
            String campaignApp = campaign.optString("appId", null);
            if (campaign.getLong("start") > now || campaign.getLong("end") <= now
                    || (campaignApp != null && !campaignApp.equals(appKey))) {
                continue;
            }
            JSONArray codes = new JSONArray();
            String code = campaign.getString("prefix") + "-" + me;
            for (String channel : new String[] {"global", "facebook", "sms"}) {
                codes.put(new JSONObject()
                        .put("channel", channel)
                        .put("code", code)
                        .put("marketingCopy", String.format(Locale.US, campaign.getString("marketingCopy"), code)));
            }
            entry.put(new JSONObject()
                    .put("uid", campaign.getString("uid"))
                    .put("startsAt", campaign.getLong("start"))
                    .put("endsAt", campaign.getLong("end"))
                    .put("codes", codes));
        }
        return Reply.ok(new JSONObject().put("entry", entry));
    }

    // ---- Updates ----

    private synchronized Reply updates(Call call) throws JSONException {
        String me = signedIn(call);
        if (me == null) {
            return notSignedIn();
        }
        JSONArray updates = new JSONArray();
        for (JSONObject data : systemMessages) {
            updates.put(update(SYSTEM_MESSAGE, data));
        }
        for (JSONObject data : list(userSystemMessages, me)) {
            updates.put(update(SYSTEM_MESSAGE, data));
        }
        for (JSONObject data : list(cpiOffers, me)) {
            updates.put(update(CPI_OFFER, data));
        }
        for (JSONObject data : list(redeems, me)) {
            updates.put(update(CPI_REDEEM, data));
        }
        list(redeems, me).clear();
        return Reply.ok(updates);
    }

    private static JSONObject update(String key, JSONObject data) throws JSONException {
        return new JSONObject().put("key", key).put("data", copy(data));
    }

    // ---- Helpers ----

    /** The id of the call's user, counted as a player of the call's app; null without a user. */
    private String signedIn(Call call) {
        String userId = call.userId();
        String appKey = call.header("X-App-Key");
        if (userId != null && appKey != null) {
            set(players, appKey).add(userId);
        }
        return userId;
    }

    /** The user as others see it (without password, and without email unless it is the caller). */
    private JSONObject view(JSONObject user, String me) {
        JSONObject copy = server.publicUser(user);
        if (!copy.optString("id").equals(me)) {
            copy.remove("email");
        }
        return copy;
    }

    /** The path segments after the prefix. */
    private static String[] parts(Call call, String prefix) {
        String rest = call.path().substring(prefix.length());
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        return rest.length() == 0 ? new String[0] : rest.split("/");
    }

    private static List<String> fields(Call call) {
        List<String> fields = new ArrayList<String>();
        String text = call.query("fields");
        if (text != null) {
            for (String field : text.split(",")) {
                if (field.length() > 0) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** A copy with only the fields asked for (all fields when none is asked for). */
    private static JSONObject pick(JSONObject source, String fields) throws JSONException {
        if (fields == null || fields.length() == 0) {
            return copy(source);
        }
        JSONObject picked = new JSONObject();
        for (String field : fields.split(",")) {
            if (source.has(field)) {
                picked.put(field, source.get(field));
            }
        }
        return picked;
    }

    /** One page of the list: count (default: all) from startIndex (default 0). */
    private static Reply page(Call call, List<JSONObject> list) throws JSONException {
        int startIndex;
        int count;
        try {
            startIndex = call.query("startIndex") != null ? Integer.parseInt(call.query("startIndex")) : 0;
            count = call.query("count") != null ? Integer.parseInt(call.query("count")) : list.size();
        } catch (NumberFormatException e) {
            return Reply.error(400, 400, "count and startIndex must be whole numbers");
        }
        if (startIndex < 0 || count < 0) {
            return Reply.error(400, 400, "count and startIndex must not be negative");
        }
        JSONArray entry = new JSONArray();
        for (int i = startIndex; i < list.size() && i < (long) startIndex + count; i++) {
            entry.put(list.get(i));
        }
        return Reply.ok(paged(entry, startIndex, list.size()));
    }

    private static JSONObject paged(JSONArray entry, int startIndex, int totalResults) throws JSONException {
        return new JSONObject().put("entry", entry).put("startIndex", startIndex).put("totalResults", totalResults);
    }

    private static JSONObject entries(JSONObject single) throws JSONException {
        return new JSONObject().put("entry", new JSONArray().put(single));
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An ISO-8601 time, later than every one given before. */
    private String timestamp() {
        long now = Math.max(System.currentTimeMillis(), lastUpdated + 1);
        lastUpdated = now;
        return java.time.Instant.ofEpochMilli(now).toString();
    }

    private static Set<String> set(Map<String, Set<String>> map, String key) {
        Set<String> set = map.get(key);
        if (set == null) {
            set = new LinkedHashSet<String>();
            map.put(key, set);
        }
        return set;
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> map, String key) {
        List<JSONObject> list = map.get(key);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            map.put(key, list);
        }
        return list;
    }

    private static Map<String, JSONObject> map(Map<String, Map<String, JSONObject>> map, String key) {
        Map<String, JSONObject> inner = map.get(key);
        if (inner == null) {
            inner = new LinkedHashMap<String, JSONObject>();
            map.put(key, inner);
        }
        return inner;
    }

    private static Reply notSignedIn() {
        return Reply.error(401, 401, "Not signed in");
    }

    private static Reply noAppKey() {
        return Reply.error(400, 400, "X-App-Key is missing");
    }

    private static Reply unknownPath(Call call) {
        return Reply.error(404, 404, "No route for " + call.method() + " " + call.path());
    }
}
