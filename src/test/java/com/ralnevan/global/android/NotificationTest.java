/*
 * Checks that NotificationCenter delivers named notifications to observers, both those added by
 * name and those added under a numeric id. It also checks that a login notification is held back
 * while the login page is showing, and which server messages appear as dialogs after each sign-in.
 * Observer callbacks append to heard, a CopyOnWriteArrayList, so entries can be added while the
 * test reads the list.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.testing.SdkTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Notifications to observers, and the server's messages shown after sign-in. */
public class NotificationTest extends SdkTestBase {

    private final List<String> heard = new CopyOnWriteArrayList<String>();

    /**
     * Returns the Observer so a test can remove it later; each callback records only the
     * notification's name.
     */
    private Observer listen(String name) {
        return NotificationCenter.__private.getSharedInstance().addObserver(name, n -> heard.add(n.name()));
    }

    /** Reads and closes the message dialogs one after another until count were shown. */
    private static List<String> shownMessages(int count) {
        List<String> shown = new ArrayList<String>();
        // The lambda runs on every poll: each showing dialog has its message recorded and is then
        // dismissed so the next one can appear, and polling stops once count messages were seen.
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                shown.add(shadowOf(dialog).getMessage().toString());
                dialog.dismiss();
            }
            return shown.size() >= count;
        });
        // After settling no dialog may still be showing, so a message beyond count fails the test
        // instead of being ignored.
        settle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shown;
    }

    @Test
    public void observersHearLoginLogoutAndIdKeyedOnesStopWhenRemoved() throws Exception {
        initialize();
        Observer login = listen("UserLogin");
        Observer logout = listen("UserLogout");
        // This id-keyed observer records "42:UserLogin" so its entries can be told apart from the
        // name-keyed ones.
        NotificationCenter.__private.addRalnevanNotificationObserver(42, "UserLogin",
                (id, n) -> heard.add(id + ":" + ((Notification) n).name()));
        signIn("ivy", "pw-ivy");
        // It is removed after the first sign-in, so the second login must not add another "42:"
        // entry.
        NotificationCenter.__private.removeRalnevanNotificationObserver(42);
        LogoutAndFacebookTest.logout();
        SignInTest.login("ivy", "pw-ivy");
        NotificationCenter.__private.getSharedInstance().removeObserver(login);
        NotificationCenter.__private.getSharedInstance().removeObserver(logout);
        // Sorted so the comparison doesn't depend on delivery order. The expected list is one
        // id-keyed login, two named logins (signIn and then login) and one logout.
        List<String> sorted = new ArrayList<String>(heard);
        Collections.sort(sorted);
        assertEquals(Arrays.asList("42:UserLogin", "UserLogin", "UserLogin", "UserLogout"), sorted);
    }

    @Test
    public void aNotificationWaitsWhileTheLoginPageIsShowing() throws Exception {
        initialize();
        listen("UserLogin");
        AtomicBoolean cancelled = new AtomicBoolean();
        Ralnevan.__private.openLoginDialog(activity, null, new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
            @Override
            public void onError(Error error) {
            }

            @Override
            public void onComplete(User user) {
            }

            @Override
            public void onCancel() {
                cancelled.set(true);
            }
        });
        await(() -> Ralnevan.__private.uiVisible.getValue());
        // The responseId of the started login page is needed to address the result broadcast to
        // it.
        String responseId = shadowOf(activity).getNextStartedActivity().getStringExtra("com.ralnevan.webview.responseId");

        signIn("jay", "pw-jay");
        // Signing in while the page is visible must not deliver UserLogin yet.
        assertTrue(heard.isEmpty());
        // A RESULT broadcast carrying the page's responseId and the array ["1"] ends the dialog
        // through onCancel. Only then is the held UserLogin delivered.
        Intent result = new Intent("com.ralnevan.global.android.ui.webview.RESULT").putExtra("responseId", responseId)
                .putStringArrayListExtra("array", new ArrayList<String>(Arrays.asList("1")));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(result);
        await(cancelled::get);
        assertEquals(Arrays.asList("UserLogin"), heard);
        // Clearing uiVisible again must not deliver the held notification a second time, so the
        // count stays 1.
        Ralnevan.__private.uiVisible.setValue(false);
        assertEquals(1, heard.size());
    }

    @Test
    public void serverMessagesAreShownWithinTheirCountsWithoutDuplicates() throws Exception {
        initialize();
        // One message goes in as raw JSON with timesToDisplay 1, and the other is added with a
        // count of 2.
        server.auth.systemMessages.add(new JSONObject().put("id", "hello").put("message", "Hello!").put("timesToDisplay", 1));
        server.social.addSystemMessage(null, "maint", "Maintenance tonight", 2);
        signIn("kim", "pw-kim");
        assertEquals(Arrays.asList("Hello!", "Maintenance tonight"), shownMessages(2));

        String id = Ralnevan.__private.getSession().getUser().getId();
        // The same offer is added twice but must appear once per round. The redeem message appears
        // only in the round after it was queued.
        server.social.addCpiOffer(id, "o1", "Try Stellar Drift");
        server.social.addCpiOffer(id, "o1", "Try Stellar Drift");
        server.social.queueRedeem(id, "r1", "Your reward is here");
        LogoutAndFacebookTest.logout();
        SignInTest.login("kim", "pw-kim");
        assertEquals(Arrays.asList("Hello!", "Maintenance tonight", "Try Stellar Drift", "Your reward is here"),
                shownMessages(4));

        LogoutAndFacebookTest.logout();
        SignInTest.login("kim", "pw-kim");
        // In the third round "Maintenance tonight" is gone after two showings, and the redeem
        // message is not shown again; "Hello!" and the offer remain.
        assertEquals(Arrays.asList("Hello!", "Try Stellar Drift"), shownMessages(2));
        server.auth.systemMessages.clear();
    }
}
