/*
 * Shows one user's profile for a caller that opened it through open(). open() parks the caller's
 * handler in the static pending map under a random request id and passes the user as a JSON string
 * in the Intent. onCreate continues only if that id is still pending, then rebuilds the user from
 * the JSON. showTab swaps the content area between the profile details and a games list, and the
 * tab row, and with it the games tab, is offered only for the signed-in user. Every exit goes
 * through end, which removes the handler from the map so it is called at most once.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralnevan.global.android.UIProviderRegistry;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.DefaultUIProvider;
import com.ralnevan.us.android.data.MBUParcelableUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A user's profile screen: nickname, gamer tag and id; for the signed-in user also the e-mail
 * address and a games list tab. It ends exactly once, with onDismiss when the user closes it or
 * onError when the user cannot be shown or the games list cannot be loaded.
 */
public class UserProfileUI extends Activity {

    private static final String TAG = "UserProfileUI";

    public static final String PROFILE_TAB = "Profile";

    public static final String GAMES_LIST_TAB = "GamesList";

    static final String EXTRA_REQUEST_ID = "com.ralnevan.profile.requestId";
    /**
     * Holds the user serialized with toJson; onCreate reads it back with fromJson.
     */
    static final String EXTRA_USER = "com.ralnevan.profile.user";
    static final String EXTRA_LOGGED_IN_USER = "com.ralnevan.profile.loggedInUser";
    static final String EXTRA_INITIAL_TAB = "com.ralnevan.profile.initialTab";

    /** Games asked for in the games list. */
    static final int GAMES_COUNT = 50;

    /** Handlers of the profiles opened and not yet ended, by request id. */
    private static final Map<String, IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler> pending = new ConcurrentHashMap<String, IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler>();

    private String requestId;

    private MBUParcelableUser user;

    /**
     * Decides whether the tab row, the games list and the e-mail line are shown.
     */
    private boolean loggedInUser;

    private FrameLayout content;

    /**
     * Set by showTab before the content is built. A games answer that arrives after the user
     * switched away is checked against it and dropped.
     */
    private String currentTab;

    /**
     * Opens the profile of the user. initialTab is null (the profile) or "GamesList", which only
     * the signed-in user's profile has.
     */
    public static void open(Activity activity,
                            MBUParcelableUser user,
                            boolean isLoggedInUser,
                            String initialTab,
                            final IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler handler) {
        // A missing activity or user is reported as an invalid argument, posted to the main looper
        // so the handler never runs inside open() itself.
        if (activity == null || user == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    handler.onError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT));
                }
            });
            return;
        }
        String requestId = UUID.randomUUID().toString();
        // The handler is stored before the activity starts so onCreate can find it under the id
        // carried in the Intent.
        pending.put(requestId, handler);
        Intent intent = new Intent(activity, UserProfileUI.class);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_USER, user.toJson().toString());
        intent.putExtra(EXTRA_LOGGED_IN_USER, isLoggedInUser);
        intent.putExtra(EXTRA_INITIAL_TAB, initialTab);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getIntent().getStringExtra(EXTRA_REQUEST_ID);
        // An id that is not pending, such as one already ended, closes the screen without calling
        // a handler.
        if (requestId == null || !pending.containsKey(requestId)) {
            Logger.warn(TAG, "No caller waits for this profile");
            finish();
            return;
        }
        try {
            // A JSON failure or null pointer while rebuilding the user ends the screen with
            // INVALID_DATA instead of crashing it; loggedInUser has not been read yet at that
            // point.
            user = MBUParcelableUser.fromJson(new JSONObject(getIntent().getStringExtra(EXTRA_USER)));
        } catch (JSONException | NullPointerException e) {
            Logger.warn(TAG, "The user to show is unreadable", e);
            end(new Error(ErrorMap.INVALID_DATA, e));
            return;
        }
        loggedInUser = getIntent().getBooleanExtra(EXTRA_LOGGED_IN_USER, false);

        DefaultUIProvider ui = UIProviderRegistry.getProvider();
        LinearLayout layout = ui.createScreenLayout(this, user.getNickname());
        // Without the signed-in flag no tab row is built, so the profile is the only view.
        if (loggedInUser) {
            Button profileTab = ui.createButton(this, ui.getString(this, "ralnevan_profile_tab"), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showTab(PROFILE_TAB);
                }
            });
            Button gamesTab = ui.createButton(this, ui.getString(this, "ralnevan_profile_games_tab"), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showTab(GAMES_LIST_TAB);
                }
            });
            layout.addView(ui.createButtonRow(this, profileTab, gamesTab));
        }
        content = new FrameLayout(this);
        layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(ui.createButton(this, ui.getString(this, "ralnevan_close"), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                end(null);
            }
        }));
        setContentView(layout);

        // The games tab opens first only for the signed-in user with exactly "GamesList" asked
        // for. Null, "Profile", any other text, or a games request for someone else's profile
        // opens the profile.
        showTab(loggedInUser && GAMES_LIST_TAB.equals(getIntent().getStringExtra(EXTRA_INITIAL_TAB))
                ? GAMES_LIST_TAB
                : PROFILE_TAB);
    }

    /**
     * The tab on screen: "Profile" or "GamesList".
     */
    public String getCurrentTab() {
        return currentTab;
    }

    private void showTab(String tab) {
        currentTab = tab;
        // Each switch clears the content and rebuilds it, so the games tab sends a fresh request
        // every time it is shown.
        content.removeAllViews();
        if (GAMES_LIST_TAB.equals(tab)) {
            showGames();
        } else {
            showProfile();
        }
    }

    private void showProfile() {
        DefaultUIProvider ui = UIProviderRegistry.getProvider();
        JSONObject json = user.toJson();
        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.addView(ui.createText(this, ui.getString(this, "ralnevan_profile_nickname") + " " + user.getNickname()));
        // Gamer tag and e-mail are read from the JSON form with empty defaults, so a missing key
        // just leaves its line out.
        String gamertag = json.optString("gamertag", "");
        if (gamertag.length() > 0) {
            details.addView(ui.createText(this, ui.getString(this, "ralnevan_profile_gamertag") + " " + gamertag));
        }
        details.addView(ui.createText(this, ui.getString(this, "ralnevan_profile_id") + " " + user.getId()));
        String email = json.optString("email", "");
        // The e-mail line needs both the signed-in flag and a non-empty address.
        if (loggedInUser && email.length() > 0) {
            details.addView(ui.createText(this, ui.getString(this, "ralnevan_profile_email") + " " + email));
        }
        content.addView(details);
    }

    private void showGames() {
        final DefaultUIProvider ui = UIProviderRegistry.getProvider();
        final LinearLayout games = new LinearLayout(this);
        games.setOrientation(LinearLayout.VERTICAL);
        games.addView(ui.createText(this, ui.getString(this, "ralnevan_loading")));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(games);
        content.addView(scroll);

        // Only the first page, up to GAMES_COUNT games from offset 0, is requested; further games
        // are not fetched.
        Games.getGames(GAMES_COUNT, 0, new Games.IGetGamesCallback() {

            @Override
            public void onComplete(SimpleAPIStatus status, Error error, List<Game> list, int totalCount, int startIndex) {
                if (isFinishing() || !GAMES_LIST_TAB.equals(currentTab)) {
                    return;
                }
                if (status != SimpleAPIStatus.success) {
                    // A failed games load ends the whole screen with onError, not just the tab. A
                    // missing error object becomes an unexpected server response.
                    end(error != null ? error : new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                    return;
                }
                // Clears the loading text before adding either the empty message or one line per
                // game name.
                games.removeAllViews();
                if (list == null || list.isEmpty()) {
                    games.addView(ui.createText(UserProfileUI.this, ui.getString(UserProfileUI.this, "ralnevan_profile_no_games")));
                    return;
                }
                for (Game game : list) {
                    games.addView(ui.createText(UserProfileUI.this, game.getName()));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        end(null);
    }

    @Override
    protected void onDestroy() {
        // A profile closed by the system without an answer counts as dismissed.
        if (isFinishing() && !isChangingConfigurations()) {
            // A handler that already answered is gone from pending, so this adds no second call. A
            // configuration change rebuilds the screen and does not count as a dismissal.
            end(null);
        }
        super.onDestroy();
    }

    /**
     * Ends the screen: onDismiss without an error, onError with one. The handler hears only the
     * first end.
     */
    private void end(Error error) {
        // The atomic remove hands the handler to the first end only. Later calls from onDestroy or
        // a late games error find nothing.
        IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler handler = requestId != null ? pending.remove(requestId) : null;
        if (!isFinishing()) {
            // The screen is closed before the handler hears the result.
            finish();
        }
        if (handler != null) {
            if (error != null) {
                handler.onError(error);
            } else {
                handler.onDismiss();
            }
        }
    }
}
