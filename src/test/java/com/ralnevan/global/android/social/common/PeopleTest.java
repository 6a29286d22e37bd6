/*
 * Exercises the People lookups against the test server. Each test signs in through me, adds server
 * users and friendships, then calls a People method whose callback writes into a shared Object
 * array that the test polls with await before asserting. Answers that need no request are asserted
 * at once, with no await, so those callbacks must run before the method returns. The last test
 * covers refusals for no session, for empty or null ids, and for a server 404 passed through as an
 * error status.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.*;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.testing.SdkTestBase;
import com.ralnevan.ww.android.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PeopleTest extends SdkTestBase {

    /** Signs in as a new user and returns its id. */
    private String me(String name) throws Exception {
        initialize();
        signIn(name, "secret1");
        return Ralnevan.__private.getSession().getUser().getId();
    }

    @SuppressWarnings("unchecked")
    private static List<User> list(Object users) {
        // An unchecked cast: callbacks hand their lists over as Object through the result array,
        // and this lets the assertions call size and get on them.
        return (List<User>) users;
    }

    @Test
    public void looksUpTheCurrentUserAndOthers() throws Exception {
        String me = me("me");
        String pat = addServerUser("pat");
        Object[] r = new Object[3];
        // No await here: the user is already in the session after sign-in, and the next line
        // expects this callback to have run before getCurrentUser returns.
        People.getCurrentUser((s, e, u) -> r[0] = u);
        assertEquals("me", ((User) r[0]).getNickname());
        People.getUser(pat, (s, e, u) -> r[2] = u);
        await(() -> r[2] != null);
        assertEquals("pat", ((User) r[2]).getNickname());
        // The ids are asked for as the added user, then the signed-in one, and the result keeps
        // that order, so index 1 holds the signed-in user.
        People.getUsers(Arrays.asList(pat, me), (s, e, u) -> r[1] = u);
        await(() -> r[1] != null);
        assertEquals(2, list(r[1]).size());
        assertEquals("me", list(r[1]).get(1).getNickname());
        // Signed in but the user not loaded yet: it comes from the server.
        Session session = Ralnevan.__private.getSession();
        // Passing null for the user keeps the credentials and cookie store but empties the loaded
        // user.
        session.update(session.getCredentials(), null, session.getCookieStore());
        r[0] = null;
        People.getCurrentUser((s, e, u) -> r[0] = u);
        await(() -> r[0] != null);
        assertEquals("me", ((User) r[0]).getNickname());
    }

    @Test
    public void pagesFriendsAndFriendsWhoPlay() throws Exception {
        String me = me("mo");
        String rae = addServerUser("rae");
        String sol = addServerUser("sol");
        server.social.addFriends(me, rae);
        server.social.addFriends(me, sol);
        server.social.addFriends(rae, sol);
        server.social.addPlayer(APP_KEY, rae);
        Object[] r = new Object[4];
        // After the id come the page size and the start, as the later calls with 10 and 0 also
        // read. The user has two friends, so size 1 from start 1 returns only the second one
        // added, and the callback reports start 1 and total 2.
        People.getFriends(me, 1, 1, (s, e, f, start, total) -> { r[0] = f; r[1] = start; r[2] = total; });
        await(() -> r[0] != null);
        assertEquals(1, list(r[0]).size());
        assertEquals("sol", list(r[0]).get(0).getNickname());
        assertEquals(Arrays.asList(1, 2), Arrays.asList(r[1], r[2]));
        User solUser = list(r[0]).get(0);
        r[0] = r[1] = r[2] = null;
        People.getFriends(solUser, 10, 0, (s, e, f, start, total) -> r[0] = f);
        // sol's friends who play: rae and mo; mo's: rae.
        People.__private.getFriendsWithGameForUser(solUser, 10, 0, (s, e, f, start, total) -> r[1] = f);
        People.getFriendsWithGame(me, 10, 0, (s, e, f, start, total) -> r[2] = f);
        await(() -> r[0] != null && r[1] != null && r[2] != null);
        assertEquals(2, list(r[0]).size());
        assertEquals(2, list(r[1]).size());
        // Of the signed-in user's two friends only one was added as a player of APP_KEY, so the
        // list holds one user.
        assertEquals(1, list(r[2]).size());
        assertEquals("rae", list(r[2]).get(0).getNickname());
    }

    @Test
    public void invitesFriends() throws Exception {
        String me = me("mu");
        String uma = addServerUser("uma");
        Object[] r = new Object[2];
        People.__private.sendFriendInvite(uma, (s, e) -> { r[0] = s; r[1] = e; });
        await(() -> r[0] != null);
        assertEquals(SimpleAPIStatus.success, r[0]);
        assertEquals(Arrays.asList(me), server.social.invitesTo(uma));
        r[0] = null;
        // The server refuses an invite to oneself with 400, which reaches the callback with the
        // error status.
        People.__private.sendFriendInvite(me, (s, e) -> { r[0] = s; r[1] = e; });
        await(() -> r[0] != null);
        assertEquals(SimpleAPIStatus.error, r[0]);
        assertEquals(400, code(r[1]));
    }

    @Test
    public void refusesWithoutSessionOrIdsAndPassesServerErrors() throws Exception {
        Object[] r = new Object[4];
        // These four calls run before initialize and are checked with no await, so each refusal
        // arrives before its call returns.
        People.getUsers(Arrays.asList("1"), (s, e, u) -> r[0] = e);
        People.getFriends("1", 10, 0, (s, e, f, start, total) -> r[1] = e);
        People.getFriendsWithGame("1", 10, 0, (s, e, f, start, total) -> r[2] = e);
        People.getCurrentUser((s, e, u) -> r[3] = e);
        for (Object e : r) {
            assertEquals(ErrorMap.COMMON_APIINVALID_SESSION, code(e));
        }
        me("ma");
        Arrays.fill(r, null);
        People.getUsers(new ArrayList<String>(), (s, e, u) -> r[0] = e);
        People.getFriends((String) null, 10, 0, (s, e, f, start, total) -> r[1] = e);
        await(() -> r[0] != null && r[1] != null);
        assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, code(r[0]));
        assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, code(r[1]));
        // An id the server does not know: the 404 becomes the error code, alongside the error
        // status.
        People.getUser("999999", (s, e, u) -> { r[2] = s; r[3] = e; });
        await(() -> r[2] != null);
        assertEquals(SimpleAPIStatus.error, r[2]);
        assertEquals(404, code(r[3]));
    }
}
