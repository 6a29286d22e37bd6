/*
 * Drives logout and the Facebook sign-in, registration and guest-upgrade flows against the test
 * server. Each private helper wraps one asynchronous SDK call: its callback packs the arguments
 * into an Object[] held in an AtomicReference, and the helper returns what awaitSet yields, so
 * tests read the status at index 0, the error at 1 and any data at 2. Every test calls initialize
 * first. The Facebook tests sign a user into FacebookStandIn before calling the SDK's Facebook
 * methods, and they check results both through the SDK and in the server's own tables.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.ralnevan.global.android.Ralnevan.__private.RalnevanFacebookGuestUserStatus;
import com.ralnevan.global.android.Ralnevan.__private.RalnevanFacebookLoginStatus;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.stubs.facebook.FacebookStandIn;
import com.ralnevan.testing.SdkTestBase;
import com.ralnevan.us.android.data.MBUUser;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** Logging out, Facebook sign-in, registration and guest upgrade. */
public class LogoutAndFacebookTest extends SdkTestBase {

    /**
     * Package-private so NotificationTest can reuse it; returns {status, error}.
     */
    static Object[] logout() {
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Service.executeLogout((s, e) -> r.set(new Object[] {s, e}));
        return awaitSet(r);
    }

    private static Object[] facebookLogin() {
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Ralnevan.__private.loginWithFacebook((s, e, d) -> r.set(new Object[] {s, e, d}));
        return awaitSet(r);
    }

    private static Object[] facebookDetailStatus() {
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Auth.getFacebookUserDetailStatus((s, e, d) -> r.set(new Object[] {s, e, d}));
        return awaitSet(r);
    }

    /**
     * The gamertag is passed as both of the first two arguments, the next two are null and the
     * flag is true; returns {status, error}.
     */
    private static Object[] registerWithFacebook(String gamertag, String password, String email) {
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Ralnevan.__private.registerUserWithFacebook(gamertag, gamertag, password, email, null, null, true,
                (s, e) -> r.set(new Object[] {s, e}));
        return awaitSet(r);
    }

    /**
     * Only the id and email vary, and the first name is fixed, so a test reading first_name from
     * the details expects "Fay".
     */
    private static FacebookStandIn.User facebookUser(String id, String email) {
        return new FacebookStandIn.User(id, email, "Fay", "Bee", "02/03/1991");
    }

    @Test
    public void logoutEndsTheSessionEverywhere() throws Exception {
        initialize();
        signIn("eve", "pw-eve");
        // Captured before logging out so the server's token map can afterwards be checked for its
        // removal.
        String token = Ralnevan.__private.getSession().getCredentials().getAccessToken();
        FacebookStandIn.signIn(facebookUser("fb-eve", "eve@example.com"), "fb-token");
        // The listener adds 1 and the observer adds 10, so a total of 11 shows that each fired
        // exactly once; a repeat would give 12 or 21.
        AtomicInteger heard = new AtomicInteger();
        Ralnevan.__private.addLogoutListener(new ActivityLifeCycleListener() {
            @Override
            public void onUserLogout() {
                heard.incrementAndGet();
            }
        });
        NotificationCenter.__private.getSharedInstance().addObserver("UserLogout", n -> heard.addAndGet(10));

        assertArrayEquals(new Object[] {SimpleAPIStatus.success, null}, logout());
        // The server-side removal is awaited rather than asserted at once, because it may land
        // after the logout callback.
        await(() -> !server.tokens.containsKey(token));
        assertFalse(Ralnevan.__private.isLoggedIn());
        assertNull(FacebookStandIn.getUser());
        assertEquals(11, heard.get());
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        // A logged-out SDK must not bring the old session back: re-establishing reports
        // LOGINREG_LOGIN_CANCELLED as its error.
        Ralnevan.__private.attemptReestablishSession((s, e, u) -> r.set(new Object[] {s, e, u}));
        assertEquals(ErrorMap.LOGINREG_LOGIN_CANCELLED, code(awaitSet(r)[1]));

        // Logging in again still works, and the new session reports remote notifications as
        // disabled (false).
        assertEquals(SimpleAPIStatus.success, SignInTest.login("eve", "pw-eve")[0]);
        r.set(null);
        RemoteNotification.getRemoteNotificationsEnabled((s, e, on) -> r.set(new Object[] {s, e, on}));
        assertArrayEquals(new Object[] {SimpleAPIStatus.success, null, false}, awaitSet(r));
    }

    @Test
    public void logoutAndASecondLoginAreRefusedWhileALoginIsInFlight() throws Exception {
        initialize();
        AtomicReference<Error> errors = new AtomicReference<Error>();
        IRalnevanHttpResponseHandler.OnLoginResponseHandler handler = new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
            @Override
            public void onError(Error error) {
                errors.set(error);
            }

            @Override
            public void onComplete(User user) {
            }

            @Override
            public void onCancel() {
            }
        };
        // The first open starts RalnevanWebViewActivity and raises uiVisible; the handler hears
        // nothing from it.
        Ralnevan.__private.openLoginDialog(activity, null, handler);
        await(() -> Ralnevan.__private.uiVisible.getValue());
        assertEquals(RalnevanWebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The second open, while the first page is still up, fails through onError with
        // LOGINREG_ALREADY_IN_FLIGHT, and logout is refused with the same code.
        Ralnevan.__private.openLoginDialog(activity, null, handler);
        assertEquals(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT, awaitSet(errors).getCode());
        assertEquals(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT, code(logout()[1]));
    }

    @Test
    public void aNewFacebookUserRegistersAndAGuestUpgrades() throws Exception {
        initialize();
        FacebookStandIn.signIn(facebookUser("fb-1", "fig@example.com"), "fb-token-1");
        // An unknown Facebook email gives the status newEmailAddress, and the data JSON carries
        // that email.
        Object[] status = facebookDetailStatus();
        assertEquals(RalnevanFacebookGuestUserStatus.newEmailAddress, status[0]);
        assertEquals("fig@example.com", ((JSONObject) status[2]).getString("email"));
        AtomicReference<Object[]> details = new AtomicReference<Object[]>();
        Auth.getFacebookUserDetails((s, e, d) -> details.set(new Object[] {s, e, d}));
        assertEquals("Fay", ((JSONObject) awaitSet(details)[2]).getString("first_name"));

        // Login reports the same case with error code 117 and non-null data; registering then
        // creates the account "fig" and signs it in.
        Object[] first = facebookLogin();
        assertEquals(RalnevanFacebookLoginStatus.newEmailAddress, first[0]);
        assertEquals(117, code(first[1]));
        assertNotNull(first[2]);
        assertEquals(SimpleAPIStatus.success, registerWithFacebook("fig", "pw-fig", "fig@example.com")[0]);
        assertEquals("fig", Ralnevan.__private.getSession().getUser().getNickname());

        logout();
        // After logout the same Facebook id logs straight in, and its data nickname is "fig", so
        // the link made at registration persists.
        FacebookStandIn.signIn(facebookUser("fb-1", "fig@example.com"), "fb-token-1");
        Object[] again = facebookLogin();
        assertEquals(RalnevanFacebookLoginStatus.success, again[0]);
        assertEquals("fig", ((JSONObject) again[2]).getString("nickname"));
        logout();

        // Upgrading the guest raises its grade from 1 to 2, renames it "hal" and clears the cached
        // username. The server links "fb-3" to the guest's own id, so no new account is created.
        MBUUser guest = SignInTest.registerGuest();
        FacebookStandIn.signIn(facebookUser("fb-3", "hal@example.com"), "fb-token-3");
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Auth.upgradeGuestUserWithFacebook("hal", "hal@example.com", "fb-3", "Hal", "Bee", "04/05/1992", true,
                (s, e) -> r.set(new Object[] {s, e}));
        assertArrayEquals(new Object[] {SimpleAPIStatus.success, null}, awaitSet(r));
        assertEquals(2, guest.getGrade());
        assertEquals("hal", guest.getNickname());
        assertNull(MBUUser.getCachedUsername(activity));
        assertEquals(guest.getId(), server.auth.facebookLinks.get("fb-3"));
    }

    @Test
    public void aFacebookEmailOfAnAccountLinksToIt() throws Exception {
        initialize();
        signIn("gus", "pw-gus");
        String id = Ralnevan.__private.getSession().getUser().getId();
        logout();
        FacebookStandIn.signIn(facebookUser("fb-2", "gus@example.com"), "fb-token-2");
        // A Facebook email that belongs to an existing account gives takenEmailAddress, and login
        // fails with code 106, the same code SignInTest gets for a taken email.
        assertEquals(RalnevanFacebookGuestUserStatus.takenEmailAddress, facebookDetailStatus()[0]);
        Object[] first = facebookLogin();
        assertEquals(RalnevanFacebookLoginStatus.takenEmailAddress, first[0]);
        assertEquals(106, code(first[1]));
        // Registering fails with the wrong password. With the account's real password it succeeds,
        // and the session user keeps the existing id instead of getting a new account.
        assertEquals(SimpleAPIStatus.error, registerWithFacebook("gus", "wrong", "gus@example.com")[0]);
        assertEquals(SimpleAPIStatus.success, registerWithFacebook("gus", "pw-gus", "gus@example.com")[0]);
        assertEquals(id, Ralnevan.__private.getSession().getUser().getId());
    }
}
