/*
 * Lists leaderboards and submits, ranks, pages and deletes scores through `Leaderboard`. Scores
 * are seeded on the server for a signed-in user, a friend and an extra server user. The tests
 * check ranks, paging and friend filtering, and compare result order by user id through `users`.
 * They also check that a missing session, an empty id list and server errors (404, 409) reach the
 * callbacks unchanged.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.*;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.testing.SdkTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class LeaderboardTest extends SdkTestBase {

    /**
     * Pulls each score's "userId" from its JSON, keeping order so expected sequences can be
     * compared.
     */
    private static List<String> users(Object scores) throws Exception {
        List<String> users = new ArrayList<String>();
        for (Object score : (List<?>) scores) {
            users.add(((Score) score).toJson().getString("userId"));
        }
        return users;
    }

    @Test
    public void listsTheGamesLeaderboards() throws Exception {
        initialize();
        signIn("max", "secret1");
        Object[] r = new Object[3];
        Leaderboard.getAllLeaderboards((s, e, lbs) -> r[0] = lbs);
        Leaderboard.getLeaderboards(Arrays.asList("fastest-lap", "high-score"), (s, e, lbs) -> r[1] = lbs);
        Leaderboard.getLeaderboard("fastest-lap", (s, e, lb) -> r[2] = lb);
        await(() -> r[0] != null && r[1] != null && r[2] != null);
        assertEquals(3, ((List<?>) r[0]).size());
        // Leaderboards come back in the order their ids were requested.
        assertEquals("fastest-lap", ((GameLeaderboard) ((List<?>) r[1]).get(0)).getId());
        // "fastest-lap" carries the "reverse" flag.
        assertTrue(((GameLeaderboard) r[2]).toJson().getBoolean("reverse"));
    }

    @Test
    public void keepsRanksAndDeletesTheUsersScores() throws Exception {
        initialize();
        signIn("ned", "secret1");
        User ned = Ralnevan.__private.getSession().getUser();
        // Signing in again makes "oli" the current user for every later call; "ned" is only a
        // score owner.
        signIn("oli", "secret1");
        User oli = Ralnevan.__private.getSession().getUser();
        server.social.setScore("high-score", ned.getId(), 500);
        // `top` holds 900, so later ranks count from that score.
        server.social.setScore("high-score", addServerUser("top"), 900);
        server.social.addFriends(oli.getId(), ned.getId());
        GameLeaderboard hs = new GameLeaderboard(new JSONObject().put("id", "high-score"));

        Object[] r = new Object[4];
        Leaderboard.updateCurrentUserScore(hs, 700, (s, e, score) -> r[0] = score);
        await(() -> r[0] != null);
        JSONObject mine = ((Score) r[0]).toJson();
        // 700 sits between 900 and 500, so oli ranks 2; the display value appends " points".
        assertEquals(2, mine.getInt("rank"));
        assertEquals("700 points", mine.getString("displayValue"));

        // Two scores from offset 1 skip "top" and yield oli (700) then ned (500).
        Leaderboard.getScores(hs, 2, 1, (s, e, scores) -> r[1] = scores);
        Leaderboard.getFriendsScores(hs, 10, 0, (s, e, scores) -> r[2] = scores);
        Leaderboard.getScore(hs, ned, (s, e, score) -> r[3] = score);
        await(() -> r[1] != null && r[2] != null && r[3] != null);
        assertEquals(Arrays.asList(oli.getId(), ned.getId()), users(r[1]));
        // Friend scores include the current user alongside the friend, in score order.
        assertEquals(Arrays.asList(oli.getId(), ned.getId()), users(r[2]));
        // Ned's 500 ranks 3rd behind 900 and 700.
        assertEquals(3, ((Score) r[3]).toJson().getInt("rank"));

        Arrays.fill(r, null);
        Leaderboard.deleteCurrentUserScore(hs, (s, e) -> r[0] = s);
        await(() -> r[0] != null);
        assertEquals(SimpleAPIStatus.success, r[0]);
        Leaderboard.getScore(hs, oli, (s, e, score) -> { r[1] = s; r[2] = e; });
        await(() -> r[1] != null);
        assertEquals(SimpleAPIStatus.error, r[1]);
        // After deletion the current user's score is gone, so fetching it fails with 404.
        assertEquals(404, code(r[2]));
    }

    @Test
    public void refusesWithoutSessionOrIdsAndPassesServerErrors() throws Exception {
        GameLeaderboard hs = new GameLeaderboard(new JSONObject().put("id", "high-score"));
        Object[] r = new Object[4];
        Leaderboard.getAllLeaderboards((s, e, lbs) -> r[0] = e);
        Leaderboard.getScores(hs, 10, 0, (s, e, scores) -> r[1] = e);
        Leaderboard.updateCurrentUserScore(hs, 1, (s, e, score) -> r[2] = e);
        Leaderboard.deleteCurrentUserScore(hs, (s, e) -> r[3] = e);
        // No await precedes these checks, so the session errors are synchronous.
        for (Object e : r) {
            assertEquals(ErrorMap.COMMON_APIINVALID_SESSION, code(e));
        }
        initialize();
        signIn("pia", "secret1");
        Arrays.fill(r, null);
        Leaderboard.getLeaderboards(new ArrayList<String>(), (s, e, lbs) -> r[0] = e);
        // An empty id list fails on the client at once.
        assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, code(r[0]));
        Leaderboard.getLeaderboard("no-such-board", (s, e, lb) -> r[1] = e);
        Leaderboard.updateCurrentUserScore(new GameLeaderboard(new JSONObject().put("id", "season-one")), 5,
                (s, e, score) -> r[2] = e);
        Leaderboard.deleteCurrentUserScore(hs, (s, e) -> r[3] = e);
        await(() -> r[1] != null && r[2] != null && r[3] != null);
        assertEquals(404, code(r[1]));
        // The server answers 404 for an unknown board and 409 for the score update on
        // "season-one".
        assertEquals(409, code(r[2]));
        // "pia" has no score to delete, so the server's 404 is passed through.
        assertEquals(404, code(r[3]));
    }
}
