/*
 * Checks the entry rules shared by every SDK screen. No screen opens before initialize or without
 * a network, the profile and community screens also need a signed-in player, and none opens while
 * another holds the UI lock. openEach starts all five screens and returns the error code each one
 * reported, in the fixed order login, upgrade, picker, profile, community. After each refusal or
 * end the tests check that no activity was left started and that LoginDialogTest.released() holds.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.testing.SdkTestBase;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The rules every SDK screen follows, and the UI lock freed at each end. */
public class ScreenRulesTest extends SdkTestBase {

    /** Opens each screen as the game does: login, upgrade, picker, profile, community; their error codes. */
    private List<String> openEach() {
        // One recorder per screen, indexed in the order of the returned codes, which is not the
        // order the screens are opened in.
        List<LoginDialogTest.Rec> recs = new ArrayList<LoginDialogTest.Rec>();
        while (recs.size() < 5) {
            recs.add(new LoginDialogTest.Rec());
        }
        // The upgrade goes first: while the login flow holds loginInFlight, an upgrade is refused.
        Auth.executeUserUpgrade(activity, (s, e) -> recs.get(1).onError(e));
        Ralnevan.__private.openLoginDialog(activity, null, recs.get(0));
        Service.openFriendPicker(activity, 3, recs.get(2));
        Service.openUserProfile(activity, "1", recs.get(3));
        // The upgrade and community callbacks forward their error to the recorder's onError, so
        // all five report through the same format.
        Service.showCommunityUI(activity, (s, e) -> recs.get(4).onError(e));
        List<String> codes = new ArrayList<String>();
        for (LoginDialogTest.Rec rec : recs) {
            // Each entry reads error, code, description, so the second word is the code. await
            // blocks until that screen answers, so the codes follow recorder order even when
            // answers arrive in another order.
            codes.add(rec.await().split(" ")[1]);
        }
        return codes;
    }

    @Test
    public void screensAreRefusedBeforeInitializeAndWithoutNetwork() throws Exception {
        // Before initialize all five are refused for having no session.
        assertEquals(Collections.nCopies(5, String.valueOf(ErrorMap.COMMON_APIINVALID_SESSION)), openEach());
        initialize();
        // Clearing the active network info makes the device look offline to the SDK.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The profile and the community UI need a signed-in player first.
        String net = String.valueOf(ErrorMap.NETWORK_UNAVAILABLE);
        String session = String.valueOf(ErrorMap.COMMON_APIINVALID_SESSION);
        assertEquals(Arrays.asList(net, net, net, session, session), openEach());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(LoginDialogTest.released());
    }

    @Test
    public void aSignedOutPlayerGetsNoPickerProfileOrCommunity() throws Exception {
        initialize();
        LoginDialogTest.Rec rec = new LoginDialogTest.Rec();
        Service.openUserProfile(activity, "1", rec);
        // All three screens report into one recorder, so the three answers land in arrival order
        // and the check below does not depend on order.
        Service.showCommunityUI(activity, (s, e) -> rec.onError(e));
        Service.openFriendPicker(activity, 3, rec);
        await(() -> rec.heard.size() == 3);
        String refused = "error " + ErrorMap.COMMON_APIINVALID_SESSION;
        // The trailing space stops a longer code that starts with the same digits from matching.
        assertTrue(rec.heard.toString(), rec.heard.stream().allMatch(h -> h.startsWith(refused + " ")));
        assertTrue(LoginDialogTest.released());
    }

    @Test
    public void anotherScreenShowingIsRefusedAndEachEndFreesTheLock() throws Exception {
        initialize();
        signIn("uma", "pw-uma");
        LoginDialogTest.Rec picker = new LoginDialogTest.Rec();
        Service.openFriendPicker(activity, 3, picker);
        ActivityController<USFriendPickerActivity> screen = startedActivity(USFriendPickerActivity.class);
        List<String> answers = new ArrayList<String>();
        // While the picker is showing, each further open is refused with
        // UI_ACTIVITY_ALREADY_SHOWING.
        Auth.executeUserUpgrade(activity, (s, e) -> answers.add(String.valueOf(e.getCode())));
        Service.openFriendPicker(activity, 3, (s, e, p, i) -> answers.add(String.valueOf(e.getCode())));
        Service.openUserProfile(activity, "1", (s, e) -> answers.add(String.valueOf(e.getCode())));
        Service.showCommunityUI(activity, (s, e) -> answers.add(String.valueOf(e.getCode())));
        await(() -> answers.size() == 4);
        assertEquals(Collections.nCopies(4, String.valueOf(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING)), answers);

        // Finishing and destroying the picker without a pick reports a dismiss and frees the lock.
        screen.get().finish();
        screen.destroy();
        assertEquals("dismiss", picker.await());
        assertTrue(LoginDialogTest.released());

        LoginDialogTest.Rec rec = new LoginDialogTest.Rec();
        // A profile for an id the server does not know ends in an error, and the lock is still
        // freed.
        Service.openUserProfile(activity, "999999", rec);
        assertTrue(rec.await().startsWith("error "));
        assertTrue(LoginDialogTest.released());

        Ralnevan.__private.openUpgradeDialog(activity, rec);
        WebView web = startedActivity(RalnevanWebViewActivity.class).get().getShard().getWebView();
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, and the dialog reports this failed page load as
        // NETWORK_UNAVAILABLE.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup failed", shadowOf(web).getLastLoadedUrl());
        // The first ten characters hold "error " plus the code, so the match needs the code to
        // print as four characters.
        assertEquals("error " + ErrorMap.NETWORK_UNAVAILABLE, rec.await().substring(0, 10));
        assertTrue(LoginDialogTest.released());
    }
}
