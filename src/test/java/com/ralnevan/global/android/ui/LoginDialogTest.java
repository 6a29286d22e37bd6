/*
 * Tests the login and upgrade dialogs, which the SDK shows as a web view activity. page() takes
 * the started activity, waits until its WebView has loaded a URL, and returns the JavaScriptBridge
 * registered on it, through which the test acts as the page by calling signedIn, fail or dismiss.
 * The screen and url fields carry the current dialog from page() to the assertions. After an
 * outcome the tests check the callback status and that released() holds, meaning both the UI lock
 * and the login-in-flight flag were dropped. Rec serves as the handler for the login, profile and
 * friend picker screens and is shared with the other UI tests.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivityShard.JavaScriptBridge;
import com.ralnevan.testing.SdkTestBase;
import com.ralnevan.us.android.data.MBUUser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The login and upgrade dialogs, the page played through its JavaScript interface. */
public class LoginDialogTest extends SdkTestBase {

    /** Records what the screens' handlers hear, as text. */
    static class Rec implements IRalnevanHttpResponseHandler.OnLoginResponseHandler,
            IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler,
            IRalnevanHttpResponseHandler.OnFriendPickerResponseHandler {
        /**
         * A copy-on-write list, so entries added from handler threads while await polls and
         * removes do not clash.
         */
        final List<String> heard = new CopyOnWriteArrayList<String>();
        /**
         * Entries read "error", the code and the description separated by single spaces, so
         * callers split on spaces and take the second word as the code.
         */
        public void onError(Error e) { heard.add("error " + e.getCode() + " " + e.getDescription()); }
        public void onComplete(User u) { heard.add("user " + u.getNickname()); }
        public void onCancel() { heard.add("cancel"); }
        public void onDismiss() { heard.add("dismiss"); }
        public void onInviteSent(List<String> ids) { heard.add("invited " + ids); }
        public void onPicked(List<String> ids) { heard.add("picked " + ids); }
        /**
         * Waits until some entry exists, then removes and returns the oldest, so successive calls
         * read outcomes in the order they were heard.
         */
        String await() { SdkTestBase.await(() -> !heard.isEmpty()); return heard.remove(0); }
    }

    private ActivityController<RalnevanWebViewActivity> screen;
    private String url;

    /** Shows the login screen the SDK started, waits for its page, and plays the page. */
    private JavaScriptBridge page() {
        screen = startedActivity(RalnevanWebViewActivity.class);
        WebView web = screen.get().getShard().getWebView();
        // The URL and the bridge are read only once loading has started; before that there is no
        // URL to check.
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        url = shadowOf(web).getLastLoadedUrl();
        // The page's interface is registered under this name, and the cast gives the test the same
        // methods the page calls.
        return (JavaScriptBridge) shadowOf(web).getJavascriptInterface("RalnevanWebView");
    }

    /** Neither the UI lock nor the login flag is held. */
    static boolean released() {
        return !Ralnevan.__private.uiVisible.getValue() && !Ralnevan.__private.loginInFlight.get();
    }

    @Test
    public void openLoginDialogSignsInOnThePageThenWithTheStoredSession() throws Exception {
        initialize();
        String id = addServerUser("lena");
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Service.openLoginDialog(activity, (s, e, u) -> r.set(new Object[] {s, e, u}));
        JavaScriptBridge page = page();
        assertTrue(url, url.startsWith(server.baseUrl() + "/social/pages/login"));
        // A token the server issued for the added user, which the dialog turns into that user
        // before reporting success.
        page.signedIn(server.issueToken(id));
        assertEquals(CancelableAPIStatus.success, awaitSet(r)[0]);
        assertEquals(id, ((User) r.get()[2]).getId());
        assertTrue(screen.get().isFinishing() && released());

        r.set(null);
        // With the session now stored, a second call answers with the user and starts no activity,
        // as the empty next started activity shows.
        Service.openLoginDialog(activity, (s, e, u) -> r.set(new Object[] {s, e, u}));
        assertEquals("lena", ((User) awaitSet(r)[2]).getNickname());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachLoginFormHearsDismissErrorAndSuccess() throws Exception {
        initialize();
        Rec rec = new Rec();
        Ralnevan.__private.openLoginDialog(activity, null, rec);
        // The page's failure reaches onError with the code and description it passed.
        page().fail(403, "Account locked");
        assertEquals("error 403 Account locked", rec.await());

        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Service.executeLogin(activity, (s, e) -> r.set(new Object[] {s, e}));
        page().dismiss();
        assertEquals(CancelableAPIStatus.cancel, awaitSet(r)[0]);

        r.set(null);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("LOGIN_OPTIONALITY", "required");
        Service.executeLoginWithParams(activity, params, (s, e) -> r.set(new Object[] {s, e}));
        JavaScriptBridge page = page();
        // The parameters reach the page twice: as JSON through getParameters and as a query
        // parameter of the loaded URL.
        assertEquals("required", new JSONObject(page.getParameters()).getString("LOGIN_OPTIONALITY"));
        assertTrue(url, url.contains("LOGIN_OPTIONALITY=required"));
        // A token the server cannot read is refused, and the callback gets error code 102.
        page.signedIn("not-a-token");
        assertEquals(102, code(awaitSet(r)[1]));

        r.set(null);
        // Keys and values come as two lists paired by index, so source and menu become source=menu
        // in the URL.
        Service.__private.executeLoginWithParamLists(activity, Arrays.asList("source"), Arrays.asList("menu"),
                (s, e) -> r.set(new Object[] {s, e}));
        page = page();
        assertTrue(url, url.contains("source=menu"));
        page.signedIn(server.issueToken(addServerUser("mara")));
        assertEquals(CancelableAPIStatus.success, awaitSet(r)[0]);
        // A successful login replaces the session's user with the newly signed-in one.
        assertEquals("mara", Ralnevan.__private.getSession().getUser().getNickname());
        assertTrue(released());
    }

    @Test
    public void aSecondLoginDialogInFlightIsRefused() throws Exception {
        initialize();
        Rec first = new Rec();
        Rec second = new Rec();
        Ralnevan.__private.openLoginDialog(activity, null, first);
        page();
        // The second open comes while the first page is still up and loginInFlight is still held.
        Ralnevan.__private.openLoginDialog(activity, null, second);
        // The trailing space makes the prefix cover the whole code, so a longer code starting with
        // the same digits cannot pass. The heard list serves as the assertion message.
        assertTrue(second.heard.toString(), second.await().startsWith("error " + ErrorMap.LOGINREG_ALREADY_IN_FLIGHT + " "));
        // Closed by the system without an outcome: a dismiss, and the next dialog may open.
        screen.get().finish();
        screen.destroy();
        assertEquals("cancel", first.await());
        assertTrue(released());
    }

    /** Plays the stand-in's upgrade page: an HTTP call carrying the web view's cookies. */
    private static String http(String method, String target, String cookie, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
        c.setRequestMethod(method);
        // The web view's cookies go in the Cookie header so the server sees the same session the
        // dialog holds.
        c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            // setDoOutput has to be set before getOutputStream opens the request body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // For status 400 and above HttpURLConnection's getInputStream throws, so the body is read
        // from the error stream instead. The result is the status code, a space, then the body.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theUpgradeDialogUpgradesTheGuest() throws Exception {
        initialize();
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Ralnevan.__private.registerGuestUser((s, e) -> r.set(new Object[] {s, e}));
        awaitSet(r);
        String guestId = Ralnevan.__private.getSession().getUser().getId();

        r.set(null);
        Auth.executeUserUpgrade(activity, (s, e) -> r.set(new Object[] {s, e}));
        JavaScriptBridge page = page();
        // The upgrade opens the same kind of page, with UPGRADE_EXPERIENCE=upgrade in its query.
        assertTrue(url, url.contains("UPGRADE_EXPERIENCE=upgrade"));
        String cookie = CookieManager.getInstance().getCookie(url);
        String usersPath = "/social/users/" + guestId;
        // The page served at the dialog's URL holds a PUT to the guest's own user path, which the
        // next call performs with the form.
        assertTrue(http("GET", url, cookie, null).contains("'PUT', '" + usersPath + "'"));
        String answer = http("PUT", server.baseUrl() + usersPath, cookie,
                "gamertag=Nova&email=nova@example.com&password=pw1&password_confirmation=pw1");
        assertTrue(answer, answer.startsWith("200"));
        // The regex keeps only the ralnevan_session cookie's value, up to the next semicolon, and
        // hands it to the page as the signed-in token.
        page.signedIn(cookie.replaceAll(".*ralnevan_session=([^;]+).*", "$1"));
        assertEquals(CancelableAPIStatus.success, awaitSet(r)[0]);
        MBUUser user = (MBUUser) Ralnevan.__private.getSession().getUser();
        // Joining id, nickname and grade lets one assertion check all three: the id stays the
        // guest's while the nickname and grade change.
        assertEquals(guestId + " Nova 2", user.getId() + " " + user.getNickname() + " " + user.getGrade());

        Rec rec = new Rec();
        Ralnevan.__private.openUpgradeDialog(activity, rec);
        // Dismissing the upgrade page reports cancel and must also free the UI lock.
        page().dismiss();
        assertEquals("cancel", rec.await());
        assertFalse(Ralnevan.__private.uiVisible.getValue());
    }
}
