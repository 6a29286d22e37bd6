/*
 * Drives the friend picker, the user profile and the community screen as a user would. A Service
 * call starts the screen, the test takes the started activity, finds views by walking its view
 * tree, clicks them, and checks the status the callback reports. The views, texts and click
 * helpers search the window's whole decor view, so they see every TextView on screen, buttons and
 * check boxes included, since both extend TextView. Each test ends by leaving the screen and
 * checking that the uiVisible lock was released.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.testing.SdkTestBase;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.social.ui.UserProfileUI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** The friend picker, the user profile and the community UI. */
public class FriendPickerAndProfileTest extends SdkTestBase {

    /** The views of the type on the screen, in layout order. */
    static <V extends View> List<V> views(View root, Class<V> type, List<V> found) {
        // Depth first, each parent before its children and the children in index order, which
        // gives layout order. Matches are added to the found list passed in, and that same list is
        // returned.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    /** The texts on the screen, each on a line. */
    static String texts(Activity screen) {
        StringBuilder all = new StringBuilder();
        for (TextView text : views(screen.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            // Each text ends with a newline, so a contains check cannot match across the end of
            // one text and the start of the next.
            all.append(text.getText()).append('\n');
        }
        return all.toString();
    }

    static void click(Activity screen, String stringName) {
        // The label is looked up by its resource name, so the click follows whatever the string
        // resource holds.
        String label = screen.getString(RalnevanResource.getStringId(stringName));
        for (TextView view : views(screen.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            // Every view whose text equals the label is clicked, not only the first, and
            // contentEquals compares the CharSequence by its characters.
            if (label.contentEquals(view.getText())) {
                view.performClick();
            }
        }
    }

    private static String me() {
        return Ralnevan.__private.getSession().getUser().getId();
    }

    @Test
    public void theFriendPickerPicksInvitesAndIsDismissed() throws Exception {
        initialize();
        signIn("pia", "pw-pia");
        List<String> friends = new ArrayList<String>();
        for (String name : new String[] {"ada", "bo", "cy"}) {
            friends.add(addServerUser(name));
            // Each new user becomes a friend of the signed-in one in creation order, the order the
            // invited ids are compared against later.
            server.social.addFriends(me(), friends.get(friends.size() - 1));
        }
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        // At most 2 may be picked. The callback's status, error, picked list and invited list are
        // stored together as one array.
        Service.openFriendPicker(activity, 2, (s, e, picked, invited) -> r.set(new Object[] {s, e, picked, invited}));
        USFriendPickerActivity picker = startedActivity(USFriendPickerActivity.class).get();
        assertEquals("Pick friends", String.valueOf(picker.getTitle()));
        List<CheckBox> boxes = new ArrayList<CheckBox>();
        await(() -> views(picker.getWindow().getDecorView(), CheckBox.class, boxes).size() == 3);
        // Clicking all three checks the first two, and the third click is ignored because it would
        // pass the maximum.
        for (CheckBox box : boxes) {
            box.performClick();
        }
        assertFalse("the third is over the maximum", boxes.get(2).isChecked());
        click(picker, "ralnevan_friend_picker_invite");
        assertEquals(DismissableAPIStatus.success, awaitSet(r)[0]);
        List<String> ids = new ArrayList<String>();
        // Entry 3 of the stored array is the invited list of User objects, and its ids must be the
        // first two friends in order.
        for (Object user : (List<?>) r.get()[3]) {
            ids.add(((User) user).getId());
        }
        assertEquals(friends.subList(0, 2), ids);
        assertEquals(2, ((List<?>) r.get()[2]).size()); // all picked were invited

        LoginDialogTest.Rec rec = new LoginDialogTest.Rec();
        // A maximum of 1 this time. The back press leaves without a pick, which the handler hears
        // as a dismiss.
        Service.openFriendPicker(activity, 1, rec);
        startedActivity(USFriendPickerActivity.class).get().onBackPressed();
        assertEquals("dismiss", rec.await());
        assertFalse(Ralnevan.__private.uiVisible.getValue());
    }

    @Test
    public void profilesOfTheUserAndOfAnotherOne() throws Exception {
        initialize();
        signIn("otto", "pw-otto");
        AtomicReference<Object> r = new AtomicReference<Object>();
        Service.openUserProfile(activity, me(), (s, e) -> r.set(s));
        UserProfileUI profile = startedActivity(UserProfileUI.class).get();
        assertEquals(UserProfileUI.PROFILE_TAB, profile.getCurrentTab());
        assertEquals("Profile", String.valueOf(profile.getTitle()));
        // The player's own profile shows its email, while another player's profile below shows the
        // id but not the email.
        assertTrue(texts(profile).contains("otto@example.com"));
        profile.onBackPressed();
        assertEquals(Service.IOpenUserProfileCallback.APIStatus.dismiss, awaitSet(r));

        String vera = addServerUser("vera");
        LoginDialogTest.Rec rec = new LoginDialogTest.Rec();
        Service.openUserProfile(activity, vera, rec);
        profile = startedActivity(UserProfileUI.class).get();
        assertTrue(texts(profile).contains(vera));
        assertFalse("no email of others", texts(profile).contains("vera@example.com"));
        click(profile, "ralnevan_close");
        assertEquals("dismiss", rec.await());

        // This form takes a User built from JSON with only id and nickname, and it has no
        // callback, so only the lock's release is checked.
        Service.openUserProfile(activity, new User(new JSONObject().put("id", vera).put("nickname", "vera")));
        profile = startedActivity(UserProfileUI.class).get();
        assertTrue(texts(profile).contains(vera));
        profile.onBackPressed();
        assertFalse(Ralnevan.__private.uiVisible.getValue());
    }

    @Test
    public void theCommunityUIShowsTheGames() throws Exception {
        initialize();
        signIn("cara", "pw-cara");
        AtomicReference<Object> r = new AtomicReference<Object>();
        Service.showCommunityUI(activity, (s, e) -> r.set(s));
        UserProfileUI community = startedActivity(UserProfileUI.class).get();
        assertEquals(UserProfileUI.GAMES_LIST_TAB, community.getCurrentTab());
        // The games list fills in after the screen opens, so the test waits for a game title to
        // appear.
        await(() -> texts(community).contains("Stellar Drift"));
        community.onBackPressed();
        assertEquals(DismissableAPIStatus.dismiss, awaitSet(r));

        // The private open has no callback either, so the close button is checked only by the
        // freed lock.
        Service.__private.openCommunityUI(activity);
        UserProfileUI again = startedActivity(UserProfileUI.class).get();
        assertEquals(UserProfileUI.GAMES_LIST_TAB, again.getCurrentTab());
        click(again, "ralnevan_close");
        assertFalse(Ralnevan.__private.uiVisible.getValue());
    }
}
