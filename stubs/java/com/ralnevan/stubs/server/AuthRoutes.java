// Part of the platform server stand-in (tests and the example only): sign-in and account routes.
package com.ralnevan.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Sign-in and account routes of the platform server stand-in. Users live in the server's
 * {@code users} (with their password) and {@code tokens}; a user is {"id", "nickname", "gamertag",
 * "email", "grade" (1 guest, 2 registered), "opt_in", "consent", "password"}.
 * <p>
 * A login answers {"token", "user" (without password), "systemMessages"} and sets the cookie
 * "ralnevan_session"; errors are {"error":{"code","description"}} with these codes:
 * 100 a field is missing, 101 wrong username or password, 102 the access token is not valid,
 * 103 the gamer name is taken, 104 the email is not valid, 105 no such account, 106 the email is
 * taken, 107 the passwords differ, 108 the user is not a guest, 109 not this user's account,
 * 118 the Facebook account is linked already. A Facebook sign-in of an unlinked account answers
 * {"registrationRequired":{"code":106 (the email belongs to an account) or 117 (a new email),
 * "description"}, "people":{the Facebook user's details and suggested gamer names}}.
 * <ul>
 * <li>POST /social/session (username, password): sign in with a nickname or email.</li>
 * <li>POST /social/session/token (bearer token): sign in again with a stored token.</li>
 * <li>POST /social/session/social (network, user_id, access_token, access_secret): sign in with a
 * social account, making and linking a user on first use; adds "userData".</li>
 * <li>DELETE /social/session (bearer token): ends the session (the token stops working).</li>
 * <li>POST /social/users (nickname, password, email, consent): registers and signs in.</li>
 * <li>POST /social/users/guest (password): registers a guest named "Guest" + id and signs in.</li>
 * <li>PUT /social/users/{id} (gamertag, opt_in, password, password_confirmation, email): upgrades
 * the calling guest; answers the user.</li>
 * <li>POST /social/password_reset (login): records a reset for the account; answers {"sent"}.</li>
 * <li>GET /social/validate/gamertag?gamertag=: {"available":true} or {"available":false,
 * "suggestions":[3 free names]}.</li>
 * <li>GET /social/validate/email?email=: {"available":true}, or the error 104 or 106.</li>
 * <li>POST /social/tokens/authorize (token): {"valid","token","userId","sameUser"}.</li>
 * <li>GET /social/devices/{deviceId}/users[?app_key=]: the users that signed in on the device
 * (with the app): {"deviceId","count","entry":[users]}.</li>
 * <li>POST /social/facebook/session (fb_user_id, access_token, email, first_name, last_name,
 * birthday): signs in the linked user, or asks for registration.</li>
 * <li>POST /social/facebook/users (the same, with gamertag, password, consent): links the
 * Facebook account to the account of the email (whose password must match) or registers a new
 * user with it, and signs in.</li>
 * <li>POST /social/facebook/upgrade (bearer guest; gamertag, email, opt_in, fb_user_id,
 * access_token, ...): upgrades the guest and links the Facebook account; answers {"user"}.</li>
 * </ul>
 * Every sign-in and registration that sends "device_id" links the user to that device.
 */
public final class AuthRoutes {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /** System messages given with every login answer ({"id","message","timesToDisplay"}); tests add them. */
    public final List<JSONObject> systemMessages = new CopyOnWriteArrayList<JSONObject>();

    /** Every password reset asked for, in order: {"userId","email","login"}. */
    public final List<JSONObject> passwordResets = new CopyOnWriteArrayList<JSONObject>();

    /** User ids by social account ("network:userId"). */
    public final Map<String, String> socialLinks = new ConcurrentHashMap<String, String>();

    /** User ids by Facebook user id. */
    public final Map<String, String> facebookLinks = new ConcurrentHashMap<String, String>();

    /** Per device id: the ids of the users that signed in on it, each with the app keys used. */
    private final Map<String, Map<String, Set<String>>> deviceUsers = new LinkedHashMap<String, Map<String, Set<String>>>();

    private final PlatformServer server;

    public AuthRoutes(PlatformServer server) {
        this.server = server;

        server.route("POST", "/social/session", new Route() {
            @Override
            public Reply handle(Call call) throws Exception {
                if (!call.path().equals("/social/session")) {
                    return notFound(call);
                }
                return login(call);
            }
        });
        server.route("POST", "/social/session/token", this::loginWithToken);
        server.route("POST", "/social/session/social", this::loginWithSocialAccount);
        server.route("DELETE", "/social/session", this::logout);
        server.route("POST", "/social/users", new Route() {
            @Override
            public Reply handle(Call call) throws Exception {
                if (call.path().equals("/social/users")) {
                    return register(call);
                }
                if (call.path().equals("/social/users/guest")) {
                    return registerGuest(call);
                }
                return notFound(call);
            }
        });
        server.route("PUT", "/social/users/", this::upgradeGuest);
        server.route("POST", "/social/password_reset", this::passwordReset);
        server.route("GET", "/social/validate/gamertag", this::validateGamertag);
        server.route("GET", "/social/validate/email", this::validateEmail);
        server.route("POST", "/social/tokens/authorize", this::authorizeToken);
        server.route("GET", "/social/devices/", this::deviceUsers);
        server.route("POST", "/social/facebook/session", this::facebookLogin);
        server.route("POST", "/social/facebook/users", this::facebookRegister);
        server.route("POST", "/social/facebook/upgrade", this::facebookUpgrade);
    }

    private Reply login(Call call) throws Exception {
        String login = call.param("username");
        String password = call.param("password");
        if (isEmpty(login) || isEmpty(password)) {
            return missing("username and password");
        }
        synchronized (server.users) {
            JSONObject user = findByNickname(login);
            if (user == null) {
                user = findByEmail(login);
            }
            if (user == null || !password.equals(user.optString("password"))) {
                return Reply.error(401, 101, "Wrong username or password");
            }
            return loginReply(call, user, server.issueToken(user.getString("id")));
        }
    }

    private Reply loginWithToken(Call call) throws Exception {
        String token = bearer(call);
        synchronized (server.users) {
            JSONObject user = call.user();
            if (token == null || user == null) {
                return invalidToken();
            }
            return loginReply(call, user, token);
        }
    }

    private Reply loginWithSocialAccount(Call call) throws Exception {
        String network = call.param("network");
        String socialUserId = call.param("user_id");
        if (isEmpty(network) || isEmpty(socialUserId) || isEmpty(call.param("access_token"))) {
            return missing("network, user_id and access_token");
        }
        synchronized (server.users) {
            String key = network.toLowerCase(Locale.US) + ":" + socialUserId;
            String userId = socialLinks.get(key);
            boolean isNew = userId == null || !server.users.containsKey(userId);
            JSONObject user;
            if (isNew) {
                user = newUser(freeName(network + socialUserId), call.param("access_secret"), null, 2, false, false);
                socialLinks.put(key, user.getString("id"));
            } else {
                user = server.users.get(userId);
            }
            JSONObject userData = new JSONObject()
                    .put("network", network)
                    .put("userId", socialUserId)
                    .put("isNew", isNew);
            return loginReply(call, user, server.issueToken(user.getString("id")), userData);
        }
    }

    private Reply logout(Call call) throws Exception {
        if (!call.path().equals("/social/session")) {
            return notFound(call);
        }
        String token = bearer(call);
        String userId = token != null ? server.tokens.remove(token) : null;
        if (userId == null) {
            return invalidToken();
        }
        return Reply.ok(new JSONObject().put("loggedOut", true).put("userId", userId))
                    .cookie("ralnevan_session", null);
    }

    private Reply register(Call call) throws Exception {
        String nickname = call.param("nickname");
        String password = call.param("password");
        String email = call.param("email");
        if (isEmpty(nickname) || isEmpty(password) || isEmpty(email)) {
            return missing("nickname, password and email");
        }
        synchronized (server.users) {
            if (findByNickname(nickname) != null) {
                return nameTaken(nickname);
            }
            Reply emailError = checkEmail(email, null);
            if (emailError != null) {
                return emailError;
            }
            JSONObject user = newUser(nickname, password, email, 2, "1".equals(call.param("consent")), false);
            return loginReply(call, user, server.issueToken(user.getString("id")));
        }
    }

    private Reply registerGuest(Call call) throws Exception {
        String password = call.param("password");
        if (isEmpty(password)) {
            return missing("password");
        }
        synchronized (server.users) {
            JSONObject user = newUser(null, password, null, 1, false, false);
            String nickname = freeName("Guest" + user.getString("id"));
            user.put("nickname", nickname).put("gamertag", nickname);
            return loginReply(call, user, server.issueToken(user.getString("id")));
        }
    }

    private Reply upgradeGuest(Call call) throws Exception {
        String id = call.path().substring("/social/users/".length());
        if (id.length() == 0 || id.indexOf('/') >= 0) {
            return notFound(call);
        }
        synchronized (server.users) {
            JSONObject caller = call.user();
            if (caller == null) {
                return invalidToken();
            }
            if (!id.equals(caller.optString("id"))) {
                return Reply.error(403, 109, "Not this user's account");
            }
            if (caller.optInt("grade") != 1) {
                return Reply.error(400, 108, "The user is not a guest");
            }
            String gamertag = call.param("gamertag");
            String password = call.param("password");
            String email = call.param("email");
            if (isEmpty(gamertag) || isEmpty(password)) {
                return missing("gamertag and password");
            }
            if (!password.equals(call.param("password_confirmation"))) {
                return Reply.error(400, 107, "The passwords differ");
            }
            Reply refused = upgrade(call, caller, gamertag, email);
            if (refused != null) {
                return refused;
            }
            caller.put("password", password);
            return Reply.ok(server.publicUser(caller));
        }
    }

    private Reply passwordReset(Call call) throws Exception {
        String login = call.param("login");
        if (isEmpty(login)) {
            return missing("login");
        }
        synchronized (server.users) {
            JSONObject user = findByNickname(login);
            if (user == null) {
                user = findByEmail(login);
            }
            if (user == null) {
                return Reply.error(404, 105, "No such account");
            }
            if (isEmpty(user.optString("email", null))) {
                return Reply.error(400, 104, "The account has no email");
            }
            passwordResets.add(new JSONObject()
                    .put("userId", user.getString("id"))
                    .put("email", user.getString("email"))
                    .put("login", login));
            return Reply.ok(new JSONObject().put("sent", true));
        }
    }

    private Reply validateGamertag(Call call) throws Exception {
        String gamertag = call.query("gamertag");
        if (isEmpty(gamertag)) {
            return missing("gamertag");
        }
        synchronized (server.users) {
            if (findByNickname(gamertag) == null) {
                return Reply.ok(new JSONObject().put("available", true));
            }
            return Reply.ok(new JSONObject().put("available", false).put("suggestions", new JSONArray(suggestions(gamertag))));
        }
    }

    private Reply validateEmail(Call call) throws Exception {
        String email = call.query("email");
        if (isEmpty(email)) {
            return missing("email");
        }
        synchronized (server.users) {
            Reply emailError = checkEmail(email, null);
            return emailError != null ? emailError : Reply.ok(new JSONObject().put("available", true));
        }
    }

    private Reply authorizeToken(Call call) throws Exception {
        String token = call.param("token");
        if (isEmpty(token)) {
            return missing("token");
        }
        String userId = server.tokens.get(token);
        if (userId == null) {
            return invalidToken();
        }
        String callerId = call.userId();
        return Reply.ok(new JSONObject()
                .put("valid", true)
                .put("token", token)
                .put("userId", userId)
                .put("sameUser", userId.equals(callerId)));
    }

    private Reply deviceUsers(Call call) throws Exception {
        String rest = call.path().substring("/social/devices/".length());
        if (!rest.endsWith("/users") || rest.length() == "/users".length()) {
            return notFound(call);
        }
        String deviceId = rest.substring(0, rest.length() - "/users".length());
        String appKey = call.query("app_key");
        JSONArray entry = new JSONArray();
        synchronized (server.users) {
            Map<String, Set<String>> users = deviceUsers.get(deviceId);
            if (users != null) {
                for (Map.Entry<String, Set<String>> user : users.entrySet()) {
                    JSONObject stored = server.users.get(user.getKey());
                    if (stored != null && (isEmpty(appKey) || user.getValue().contains(appKey))) {
                        entry.put(server.publicUser(stored));
                    }
                }
            }
        }
        return Reply.ok(new JSONObject().put("deviceId", deviceId).put("count", entry.length()).put("entry", entry));
    }

    private Reply facebookLogin(Call call) throws Exception {
        String facebookId = call.param("fb_user_id");
        if (isEmpty(facebookId) || isEmpty(call.param("access_token"))) {
            return missing("fb_user_id and access_token");
        }
        synchronized (server.users) {
            JSONObject user = linkedUser(facebookId);
            if (user != null) {
                return loginReply(call, user, server.issueToken(user.getString("id")));
            }

            String email = call.param("email");
            JSONObject people = new JSONObject()
                    .put("id", facebookId)
                    .put("email", email)
                    .put("first_name", call.param("first_name"))
                    .put("last_name", call.param("last_name"))
                    .put("birthday", call.param("birthday"))
                    .put("name", join(call.param("first_name"), call.param("last_name")));
            String base = !isEmpty(call.param("first_name")) ? call.param("first_name") : "Player";
            people.put("suggestions", new JSONArray(freeNames(base, 3, true)));

            JSONObject holder = !isEmpty(email) ? findByEmail(email) : null;
            JSONObject required = new JSONObject();
            if (holder != null) {
                required.put("code", 106).put("description", "The email belongs to an account");
                people.put("nickname", holder.optString("nickname"));
            } else {
                required.put("code", 117).put("description", "A new email: register an account");
            }
            return Reply.ok(new JSONObject().put("registrationRequired", required).put("people", people));
        }
    }

    private Reply facebookRegister(Call call) throws Exception {
        String facebookId = call.param("fb_user_id");
        String email = call.param("email");
        String password = call.param("password");
        if (isEmpty(facebookId) || isEmpty(call.param("access_token")) || isEmpty(email) || isEmpty(password)) {
            return missing("fb_user_id, access_token, email and password");
        }
        synchronized (server.users) {
            if (linkedUser(facebookId) != null) {
                return Reply.error(409, 118, "The Facebook account is linked already");
            }
            JSONObject user = findByEmail(email);
            if (user != null) {
                if (!password.equals(user.optString("password"))) {
                    return Reply.error(401, 101, "Wrong password for the account of this email");
                }
            } else {
                String gamertag = call.param("gamertag");
                if (isEmpty(gamertag)) {
                    return missing("gamertag");
                }
                if (findByNickname(gamertag) != null) {
                    return nameTaken(gamertag);
                }
                Reply emailError = checkEmail(email, null);
                if (emailError != null) {
                    return emailError;
                }
                user = newUser(gamertag, password, email, 2, "1".equals(call.param("consent")), false);
            }
            facebookLinks.put(facebookId, user.getString("id"));
            return loginReply(call, user, server.issueToken(user.getString("id")));
        }
    }

    private Reply facebookUpgrade(Call call) throws Exception {
        synchronized (server.users) {
            JSONObject caller = call.user();
            if (caller == null) {
                return invalidToken();
            }
            if (caller.optInt("grade") != 1) {
                return Reply.error(400, 108, "The user is not a guest");
            }
            String facebookId = call.param("fb_user_id");
            String gamertag = call.param("gamertag");
            String email = call.param("email");
            if (isEmpty(facebookId) || isEmpty(call.param("access_token")) || isEmpty(gamertag)) {
                return missing("fb_user_id, access_token and gamertag");
            }
            if (linkedUser(facebookId) != null) {
                return Reply.error(409, 118, "The Facebook account is linked already");
            }
            Reply refused = upgrade(call, caller, gamertag, email);
            if (refused != null) {
                return refused;
            }
            facebookLinks.put(facebookId, caller.getString("id"));
            return Reply.ok(new JSONObject().put("user", server.publicUser(caller)));
        }
    }

    /**
     * Makes the guest a registered user under the gamer name (and email, when given); answers the
     * refusal, or null once the user is upgraded.
     */
    private Reply upgrade(Call call, JSONObject caller, String gamertag, String email) throws Exception {
        JSONObject holder = findByNickname(gamertag);
        if (holder != null && holder != caller) {
            return nameTaken(gamertag);
        }
        if (!isEmpty(email)) {
            Reply emailError = checkEmail(email, caller);
            if (emailError != null) {
                return emailError;
            }
            caller.put("email", email);
        }
        caller.put("nickname", gamertag)
              .put("gamertag", gamertag)
              .put("opt_in", !"0".equals(call.param("opt_in")) && !isEmpty(call.param("opt_in")))
              .put("grade", 2);
        return null;
    }

    private Reply loginReply(Call call, JSONObject user, String token) throws Exception {
        return loginReply(call, user, token, null);
    }

    /**
     * Links the user to the call's device and answers {"token", "user", "systemMessages"}.
     */
    private Reply loginReply(Call call, JSONObject user, String token, JSONObject userData) throws Exception {
        String deviceId = call.param("device_id");
        if (!isEmpty(deviceId)) {
            Map<String, Set<String>> users = deviceUsers.get(deviceId);
            if (users == null) {
                users = new LinkedHashMap<String, Set<String>>();
                deviceUsers.put(deviceId, users);
            }
            Set<String> appKeys = users.get(user.getString("id"));
            if (appKeys == null) {
                appKeys = new LinkedHashSet<String>();
                users.put(user.getString("id"), appKeys);
            }
            String appKey = call.header("X-App-Key");
            if (!isEmpty(appKey)) {
                appKeys.add(appKey);
            }
        }

        JSONObject answer = new JSONObject()
                .put("token", token)
                .put("user", server.publicUser(user))
                .put("systemMessages", new JSONArray(systemMessages));
        if (userData != null) {
            answer.put("userData", userData);
        }
        return Reply.ok(answer).cookie("ralnevan_session", token);
    }

    private JSONObject newUser(String nickname, String password, String email, int grade, boolean consent, boolean optIn) throws Exception {
        String id = server.newId();
        JSONObject user = new JSONObject()
                .put("id", id)
                .put("nickname", nickname)
                .put("gamertag", nickname)
                .put("email", email)
                .put("grade", grade)
                .put("consent", consent)
                .put("opt_in", optIn)
                .put("password", password);
        server.users.put(id, user);
        return user;
    }

    /**
     * @return null when the email is valid and free (or already the owner's), else the error
     */
    private Reply checkEmail(String email, JSONObject owner) {
        if (!EMAIL.matcher(email).matches()) {
            return Reply.error(400, 104, "The email is not valid");
        }
        JSONObject holder = findByEmail(email);
        if (holder != null && holder != owner) {
            return Reply.error(409, 106, "The email is taken");
        }
        return null;
    }

    /** The user linked to the Facebook account, or null. */
    private JSONObject linkedUser(String facebookId) {
        String userId = facebookLinks.get(facebookId);
        return userId != null ? server.users.get(userId) : null;
    }

    private JSONObject findByNickname(String name) {
        for (JSONObject user : server.users.values()) {
            if (name.equalsIgnoreCase(user.optString("nickname")) || name.equalsIgnoreCase(user.optString("gamertag"))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject findByEmail(String email) {
        for (JSONObject user : server.users.values()) {
            if (email.equalsIgnoreCase(user.optString("email"))) {
                return user;
            }
        }
        return null;
    }

    /** Three free names made of the taken name and a number. */
    private List<String> suggestions(String taken) {
        return freeNames(taken, 3, false);
    }

    private List<String> freeNames(String base, int count, boolean includeBase) {
        String stem = base.replaceAll("[^A-Za-z0-9_]", "");
        if (stem.length() == 0) {
            stem = "Player";
        }
        List<String> names = new ArrayList<String>();
        if (includeBase && findByNickname(stem) == null) {
            names.add(stem);
        }
        for (int i = 1; names.size() < count; i++) {
            if (findByNickname(stem + i) == null) {
                names.add(stem + i);
            }
        }
        return names;
    }

    private String freeName(String base) {
        return freeNames(base, 1, true).get(0);
    }

    private static String bearer(Call call) {
        String authorization = call.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return authorization.substring("Bearer ".length()).trim();
    }

    private static String join(String first, String last) {
        return ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
    }

    private static Reply nameTaken(String name) {
        return Reply.error(409, 103, "The gamer name " + name + " is taken");
    }

    private static Reply missing(String fields) {
        return Reply.error(400, 100, "Required: " + fields);
    }

    private static Reply invalidToken() {
        return Reply.error(401, 102, "The access token is not valid");
    }

    private static Reply notFound(Call call) {
        return Reply.error(404, 404, "No route for " + call.method() + " " + call.path());
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
