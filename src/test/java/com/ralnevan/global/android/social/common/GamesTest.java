/*
 * Lists, fetches, launches and opens games through `Games`. `installLauncher` registers a launcher
 * activity with the shadow package manager so that a package counts as installed. The tests check
 * the "installed" flag on fetched games, which activity a launch starts, and the market link built
 * for games that are not installed.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.testing.SdkTestBase;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class GamesTest extends SdkTestBase {

    private static final String DRIFT = "com.ralnevan.stellardrift";

    @Test
    public void pagesAndGetsGamesWithWhetherTheyAreInstalled() throws Exception {
        initialize();
        signIn("lou", "secret1");
        installLauncher(DRIFT);
        Object[] r = new Object[5];
        // Asks for 2 games starting at 1 and records size, first name, total 3 and start 1.
        Games.getGames(2, 1, (s, e, games, total, start) -> r[4] = Arrays.asList(games.size(),
                games.get(0).getName(), total, start));
        Games.getGame("stellar-drift", (s, e, game) -> r[0] = game);
        Games.getCurrentGame((s, e, game) -> r[1] = game);
        Games.getGame("no-such-game", (s, e, game) -> { r[2] = s; r[3] = e; });
        await(() -> r[0] != null && r[1] != null && r[2] != null && r[4] != null);
        assertEquals(Arrays.asList(2, "Stellar Drift", 3, 1), r[4]);
        assertTrue(((Game) r[0]).toJson().getBoolean("installed"));
        // The current game is the demo app, whose package has no launcher, so "installed" is
        // false.
        assertEquals("Ralnevan Demo", ((Game) r[1]).getName());
        assertFalse(((Game) r[1]).toJson().getBoolean("installed"));
        assertEquals(SimpleAPIStatus.error, r[2]);
        assertEquals(404, code(r[3]));
    }

    @Test
    public void launchesInstalledGamesAndOpensOthersInTheMarket() throws Exception {
        initialize();
        installLauncher(DRIFT);
        // Games built from JSON carrying only a package name are enough for the install check,
        // launch and market calls.
        Game drift = new Game(new JSONObject().put("packageName", DRIFT));
        Game harbor = new Game(new JSONObject().put("packageName", "com.ralnevan.harborpuzzles"));
        Object[] r = new Object[4];
        Games.isGameInstalled(activity, harbor, (s, e, installed) -> r[0] = installed);
        // Read at once, so the install check answers synchronously.
        assertEquals(false, r[0]);
        Games.launchGame(activity, drift, (s, e) -> r[1] = s);
        assertEquals(SimpleAPIStatus.success, r[1]);
        // Launching starts an activity in the game's own package.
        assertEquals(DRIFT, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        Games.launchGame(activity, harbor, (s, e) -> r[2] = e);
        // Launching a game that is not installed is refused as an invalid argument instead of
        // falling back to the market.
        assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, code(r[2]));
        Games.openGameInMarket(activity, harbor, (s, e) -> r[3] = s);
        assertEquals(SimpleAPIStatus.success, r[3]);
        // The market link is built from the package name alone.
        assertEquals("market://details?id=com.ralnevan.harborpuzzles",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    /**
     * Adds a MAIN/LAUNCHER intent filter for `<package>.Main`, which makes the package resolvable
     * as installed.
     */
    private void installLauncher(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
