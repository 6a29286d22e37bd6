// Part of the platform server stand-in (tests and the example only): the site map and the web
// pages the SDK shows in its web view (the login page).
package com.ralnevan.stubs.server;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@code GET /social/sitemap}: the site map, page name to absolute URL on this server, e.g.
 * {"login": "http://127.0.0.1:PORT/social/pages/login"}.
 * <p>
 * {@code GET /social/pages/login}: a plain sign-in page. Its script posts the form's username and
 * password to the sign-in route {@code POST /social/session} and hands the SDK the answer's access
 * token through the web view's JavaScript interface {@code RalnevanWebView}: {@code signedIn(token)}.
 * A wrong username or password is shown on the page; the Cancel button calls {@code dismiss()}; a
 * sign-in route that cannot be reached or answers otherwise calls {@code fail(code, description)}.
 * The query parameter UPGRADE_EXPERIENCE=upgrade changes the page's heading; when the call's
 * "ralnevan_session" cookie is a guest's, the page is instead a form that upgrades that guest
 * ({@code PUT /social/users/{id}}) and then hands the SDK the session's token.
 */
public final class ScreenRoutes {

    /** The sign-in route the login page posts to (relative to this server). */
    public static final String SIGN_IN_PATH = "/social/session";

    /** Page name to path on this server. */
    public final Map<String, String> pages = new LinkedHashMap<String, String>();

    private final PlatformServer server;

    public ScreenRoutes(PlatformServer server) {
        this.server = server;
        pages.put("login", "/social/pages/login");

        server.route("GET", "/social/sitemap", new Route() {
            @Override
            public Reply handle(Call call) throws Exception {
                JSONObject sitemap = new JSONObject();
                for (Map.Entry<String, String> page : pages.entrySet()) {
                    sitemap.put(page.getKey(), ScreenRoutes.this.server.baseUrl() + page.getValue());
                }
                return Reply.ok(sitemap);
            }
        });

        server.route("GET", "/social/pages/login", new Route() {
            @Override
            public Reply handle(Call call) throws Exception {
                boolean upgrade = "upgrade".equals(call.query("UPGRADE_EXPERIENCE"));
                JSONObject guest = upgrade ? call.user() : null;
                if (guest != null && guest.optInt("grade") == 1) {
                    return Reply.html(loginPage("Save your progress", "PUT", "/social/users/" + guest.getString("id"),
                            "gamertag", "email", "password", "password_confirmation"));
                }
                return Reply.html(loginPage(upgrade ? "Save your progress: sign in" : "Sign in", "POST", SIGN_IN_PATH,
                        "username", "password"));
            }
        });
    }

    static String loginPage(String heading, String method, String path, String... fields) {
        StringBuilder inputs = new StringBuilder();
        StringBuilder body = new StringBuilder("''");
        for (String name : fields) {
            inputs.append("<p><label>").append(name).append(" <input id=\"").append(name).append("\" name=\"").append(name)
                  .append(name.startsWith("password") ? "\" type=\"password\"></label></p>\n" : "\"></label></p>\n");
            body.append(" + '&").append(name).append("=' + field('").append(name).append("')");
        }
        return "<!DOCTYPE html>\n"
                + "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + heading + "</title></head>\n"
                + "<body>\n"
                + "<h1>" + heading + "</h1>\n"
                + "<form id=\"login\">\n"
                + inputs
                + "<p id=\"message\"></p>\n"
                + "<p><button type=\"submit\">Sign in</button> <button type=\"button\" id=\"cancel\">Cancel</button></p>\n"
                + "</form>\n"
                + "<script>\n"
                + "var sdk = window.RalnevanWebView;\n"
                + "function field(name) { return encodeURIComponent(document.getElementById(name).value); }\n"
                + "document.getElementById('cancel').onclick = function () { sdk.dismiss(); };\n"
                + "document.getElementById('login').onsubmit = function (event) {\n"
                + "  event.preventDefault();\n"
                + "  var xhr = new XMLHttpRequest();\n"
                + "  xhr.open('" + method + "', '" + path + "');\n"
                + "  xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
                + "  xhr.onload = function () {\n"
                + "    var answer = {};\n"
                + "    try { answer = JSON.parse(xhr.responseText); } catch (e) {}\n"
                + "    var error = answer.error || {};\n"
                + "    var token = answer.token || (document.cookie.match(/ralnevan_session=([^;]+)/) || [])[1];\n"
                + "    if (xhr.status < 400 && token) { sdk.signedIn(token); }\n"
                + "    else if (xhr.status === 400 || xhr.status === 401 || xhr.status === 403) {\n"
                + "      document.getElementById('message').textContent = error.description || 'Wrong username or password.';\n"
                + "    } else { sdk.fail(error.code || xhr.status, error.description || ('HTTP ' + xhr.status)); }\n"
                + "  };\n"
                + "  xhr.onerror = function () { sdk.fail(-1, 'The sign-in service cannot be reached.'); };\n"
                + "  xhr.send((" + body + ").substring(1));\n"
                + "};\n"
                + "</script>\n"
                + "</body></html>\n";
    }
}
