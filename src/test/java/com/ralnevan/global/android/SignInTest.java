/*
 * Covers password and social sign-in, refusals before initialization and for a wrong password,
 * guest registration, password reset, name and email checks, and restoring a stored session. The
 * login and registerGuest helpers are package-private and are also used by LogoutAndFacebookTest
 * and NotificationTest. Each test prepares server state, drives Ralnevan.__private and then
 * inspects the session, the server's records or the shown toasts.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.*;

import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.testing.SdkTestBase;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.CookieStore;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, registration and account checks, restoring the stored session. */
public class SignInTest extends SdkTestBase {

    /**
     * Returns {status, error} from a username and password login.
     */
    static Object[] login(String name, String password) {
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Ralnevan.__private.loginWithUsernameAndPassword(name, password, (s, e) -> r.set(new Object[] {s, e}));
        return awaitSet(r);
    }

    /**
     * Asserts success and then returns the session's live user, cast to MBUUser.
     * LogoutAndFacebookTest reads the upgraded grade and nickname through this same object.
     */
    static MBUUser registerGuest() {
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Ralnevan.__private.registerGuestUser((s, e) -> r.set(new Object[] {s, e}));
        assertEquals(SimpleAPIStatus.success, awaitSet(r)[0]);
        return (MBUUser) Ralnevan.__private.getSession().getUser();
    }

    @Test
    public void signsInWithAPasswordAndWithASocialAccount() throws Exception {
        initialize();
        // The server user "ann" is then logged in with the password "secret".
        addServerUser("ann");
        assertArrayEquals(new Object[] {SimpleAPIStatus.success, null}, login("ann", "secret"));
        assertTrue(Ralnevan.__private.isLoggedIn());
        assertEquals("ann", Ralnevan.__private.getSession().getUser().getNickname());

        AtomicReference<UserData> data = new AtomicReference<UserData>();
        AtomicReference<CancelableAPIStatus> status = new AtomicReference<CancelableAPIStatus>();
        // Social login reports through two callbacks. The test waits on the session status from
        // onSessionResult and then expects onUserData to have already stored its data.
        Ralnevan.__private.loginWithSocialAccount("tw-42", "twitter", "tw-token", "tw-secret",
                new Ralnevan.__private.ILoginWithSocialAccountCallback() {
                    @Override
                    public void onUserData(Error error, UserData userData) {
                        data.set(userData);
                    }

                    @Override
                    public void onSessionResult(CancelableAPIStatus s, Error e, SessionData d, Credentials c, CookieStore st) {
                        status.set(s);
                    }
                });
        assertEquals(CancelableAPIStatus.success, awaitSet(status));
        assertNotNull(data.get());
        // The server keys the link as "twitter:tw-42" and maps it to the signed-in user's id.
        assertEquals(server.auth.socialLinks.get("twitter:tw-42"), Ralnevan.__private.getSession().getUser().getId());
    }

    @Test
    public void refusesBeforeInitializationAndAWrongPassword() throws Exception {
        // Lifecycle calls alone don't initialize the SDK: both password and Facebook login then
        // fail with RALNEVAN_NOT_INITIALIZED.
        Ralnevan.getInstance().onResume();
        Ralnevan.getInstance().onPause();
        assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED, code(login("ann", "pw-ann")[1]));
        AtomicReference<Object[]> fb = new AtomicReference<Object[]>();
        Ralnevan.__private.loginWithFacebook((s, e, d) -> fb.set(new Object[] {s, e}));
        assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED, code(awaitSet(fb)[1]));

        initialize();
        addServerUser("bob");
        // A wrong password fails with code 101 and leaves nobody logged in.
        Object[] wrong = login("bob", "wrong");
        assertEquals(SimpleAPIStatus.error, wrong[0]);
        assertEquals(101, code(wrong[1]));
        assertFalse(Ralnevan.__private.isLoggedIn());
    }

    @Test
    public void registersUsersAndGuestsResetsPasswordsAndChecksNames() throws Exception {
        initialize();
        signIn("cara", "pw-cara");
        // A guest registered after a normal sign-in has grade 1, and its nickname is cached as the
        // username.
        MBUUser guest = registerGuest();
        assertEquals(1, guest.getGrade());
        assertEquals(guest.getNickname(), MBUUser.getCachedUsername(activity));

        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        // The reset request for "cara" is recorded by the server with that account's email.
        Ralnevan.__private.requestPasswordReset("cara", (s, e) -> r.set(new Object[] {s, e}));
        assertEquals(SimpleAPIStatus.success, awaitSet(r)[0]);
        assertEquals("cara@example.com", server.auth.passwordResets.get(0).optString("email"));

        r.set(null);
        // A taken name fails with LOGINREG_NAME_TAKEN and returns a list of three entries as data,
        // while a free name succeeds.
        Ralnevan.__private.testRemoteGamername("cara", (s, e, d) -> r.set(new Object[] {s, e, d}));
        Object[] taken = awaitSet(r);
        assertEquals(ErrorMap.LOGINREG_NAME_TAKEN, code(taken[1]));
        assertEquals(3, ((List<?>) taken[2]).size());
        r.set(null);
        Ralnevan.__private.testRemoteGamername("dora", (s, e, d) -> r.set(new Object[] {s, e, d}));
        assertEquals(SimpleAPIStatus.success, awaitSet(r)[0]);

        r.set(null);
        // A taken email fails with code 106, while a free one succeeds.
        Ralnevan.__private.testRemoteEmailAddress("cara@example.com", (s, e) -> r.set(new Object[] {s, e}));
        assertEquals(106, code(awaitSet(r)[1]));
        r.set(null);
        Ralnevan.__private.testRemoteEmailAddress("dora@example.com", (s, e) -> r.set(new Object[] {s, e}));
        assertEquals(SimpleAPIStatus.success, awaitSet(r)[0]);
    }

    @Test
    public void restoresTheStoredSessionAndWelcomesBackAGuest() throws Exception {
        initialize();
        String guest = registerGuest().getNickname();
        // After freshSdk, initialize is expected to restore the guest's stored session by itself
        // and show the welcome-back toast, with __guestusername__ replaced by the guest's
        // nickname.
        freshSdk();
        AtomicInteger restored = new AtomicInteger();
        NotificationCenter.__private.getSharedInstance().addObserver("UserSessionReestablished", n -> restored.incrementAndGet());

        initialize();
        await(() -> Ralnevan.__private.isLoggedIn());
        assertEquals(guest, Ralnevan.__private.getSession().getUser().getNickname());
        String welcome = RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_welcome_back_guest_username"));
        assertTrue(ShadowToast.showedToast(welcome.replaceAll("__guestusername__", guest)));

        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Ralnevan.__private.attemptReestablishSession((s, e, u) -> r.set(new Object[] {s, e, u}));
        assertArrayEquals(new Object[] {SimpleAPIStatus.success, null, true}, awaitSet(r));
        // The count is 2: one from the automatic restore during initialize and one from the
        // explicit re-establish call, which reports true as its third value.
        assertEquals(2, restored.get());

        freshSdk(); // a process set up from the saved parameters alone has no activity
        // Toasts are reset so the welcome toast checked next must come from the restore through
        // loginWithExistingSession.
        ShadowToast.reset();
        Ralnevan.__private.initializeFromPreferences(activity);
        AtomicReference<CancelableAPIStatus> status = new AtomicReference<CancelableAPIStatus>();
        Ralnevan.__private.loginWithExistingSession((s, e, d, c, st) -> status.set(s));
        assertEquals(CancelableAPIStatus.success, awaitSet(status));
        assertTrue(ShadowToast.showedToast(welcome.replaceAll("__guestusername__", guest)));
    }
}
