/*
 * Runs a friend-picking screen for a caller that started it through start(). start() parks the
 * caller's callback in the static pending map under a random request id and passes that id in the
 * Intent; onCreate builds the screen only if that id is still pending. The friends are loaded page
 * by page and shown as check boxes capped at maxFriends, and invitePicked sends one invite per
 * checked friend. Every way out (cancel, back, system close, load failure, invites finished) goes
 * through deliver, which removes the callback from the map, so it is called at most once.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.UIProviderRegistry;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.DefaultUIProvider;
import com.ralnevan.ww.android.util.RalnevanToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The friend picker: lists the signed-in user's friends, lets the user pick up to the maximum and
 * sends each picked friend an invite. The callback is called exactly once: success with the picked
 * friends and those whose invite went out, dismiss when the user leaves, or error when the friends
 * cannot be loaded.
 */
public class USFriendPickerActivity extends Activity {

    private static final String TAG = "USFriendPickerActivity";

    static final String EXTRA_REQUEST_ID = "com.ralnevan.friendpicker.requestId";

    /**
     * Intent extra carrying the cap; onCreate falls back to 1 if it is absent.
     */
    static final String EXTRA_MAX_FRIENDS = "com.ralnevan.friendpicker.maxFriends";

    /** Friends asked for per request while loading the whole list. */
    static final int PAGE_SIZE = 50;

    /** Callbacks of the pickers started and not yet ended, by request id. */
    private static final Map<String, Service.IOpenFriendPickerCallback> pending = new ConcurrentHashMap<String, Service.IOpenFriendPickerCallback>();

    private String requestId;

    private int maxFriends;

    /**
     * One box per loaded friend, in load order. Each box's tag holds its User, which getPicked
     * reads back.
     */
    private final List<CheckBox> friendBoxes = new ArrayList<CheckBox>();

    private LinearLayout friendList;

    private TextView statusText;

    private Button inviteButton;

    /**
     * Set once the invites start and never cleared. It keeps the invite button off and makes a
     * second invitePicked return at once.
     */
    private boolean sending;

    public static void start(Activity activity, int maxFriends, final Service.IOpenFriendPickerCallback callback) {
        Error error = null;
        // Arguments are checked before the session, so maxFriends 0 reports an invalid argument
        // even when nobody is signed in.
        if (activity == null || maxFriends < 1) {
            error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
        } else if (!Ralnevan.__private.isLoggedIn()) {
            error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
        }
        if (error != null) {
            final Error startError = error;
            // Errors are posted to the main looper, so the callback never runs inside start()
            // itself.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    callback.onComplete(DismissableAPIStatus.error, startError, null, null);
                }
            });
            return;
        }

        // The callback is stored before the activity starts so onCreate can find it; the random id
        // keeps concurrent pickers apart.
        String requestId = UUID.randomUUID().toString();
        pending.put(requestId, callback);
        Intent intent = new Intent(activity, USFriendPickerActivity.class);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_MAX_FRIENDS, maxFriends);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getIntent().getStringExtra(EXTRA_REQUEST_ID);
        maxFriends = getIntent().getIntExtra(EXTRA_MAX_FRIENDS, 1);
        // An Intent whose id is not pending, for example one whose callback was already delivered,
        // closes the screen without calling anyone.
        if (requestId == null || !pending.containsKey(requestId)) {
            Logger.warn(TAG, "No caller waits for this friend picker");
            finish();
            return;
        }

        DefaultUIProvider ui = UIProviderRegistry.getProvider();
        LinearLayout layout = ui.createScreenLayout(this, ui.getString(this, "ralnevan_friend_picker_title"));
        layout.addView(ui.createText(this, ui.getString(this, "ralnevan_friend_picker_limit")
                                             .replace("__max__", String.valueOf(maxFriends))));
        statusText = ui.createText(this, ui.getString(this, "ralnevan_loading"));
        layout.addView(statusText);

        friendList = new LinearLayout(this);
        friendList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(friendList);
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button cancelButton = ui.createButton(this, ui.getString(this, "ralnevan_cancel"), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deliver(DismissableAPIStatus.dismiss, null, null, null);
            }
        });
        inviteButton = ui.createButton(this, ui.getString(this, "ralnevan_friend_picker_invite"), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                invitePicked();
            }
        });
        // Invite stays off until a friend is checked; the checkbox listener turns it on.
        inviteButton.setEnabled(false);
        layout.addView(ui.createButtonRow(this, cancelButton, inviteButton));
        setContentView(layout);

        loadFriends(0, new ArrayList<User>());
    }

    /**
     * Loads the friends page by page until the server's total is reached.
     */
    private void loadFriends(final int start, final List<User> loaded) {
        // The session user is read again for each page. If it is gone, the picker ends with an
        // invalid-session error.
        User user = Ralnevan.__private.getSession().getUser();
        if (user == null) {
            deliver(DismissableAPIStatus.error, new Error(ErrorMap.COMMON_APIINVALID_SESSION), null, null);
            return;
        }
        People.getFriends(user, PAGE_SIZE, start, new People.IGetFriendsCallback() {

            @Override
            public void onComplete(SimpleAPIStatus status, Error error, List<User> users, int startOffset, int total) {
                // Answers that arrive after the picker was closed are dropped, so no UI is touched
                // and no further page is requested.
                if (isFinishing()) {
                    return;
                }
                if (status != SimpleAPIStatus.success) {
                    deliver(DismissableAPIStatus.error,
                            error != null ? error : new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null, null);
                    return;
                }
                if (users != null) {
                    loaded.addAll(users);
                }
                int next = start + (users != null ? users.size() : 0);
                // Paging stops at the server's total or at the first empty page, so a total larger
                // than the real list cannot loop forever. With total 120 and pages of 50, 50 and
                // 20, next goes 50, 100, 120, and at 120 the loop ends and all 120 friends are
                // shown.
                if (users != null && users.size() > 0 && next < total) {
                    loadFriends(next, loaded);
                } else {
                    showFriends(loaded);
                }
            }
        });
    }

    private void showFriends(List<User> friends) {
        DefaultUIProvider ui = UIProviderRegistry.getProvider();
        // With no friends, the status line shows the empty message and no boxes exist, so invite
        // can never be enabled.
        if (friends.isEmpty()) {
            statusText.setText(ui.getString(this, "ralnevan_friend_picker_empty"));
            return;
        }
        statusText.setVisibility(View.GONE);
        for (User friend : friends) {
            CheckBox box = new CheckBox(this);
            box.setText(friend.getNickname());
            box.setTag(friend);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // The picked list already includes the box just checked, so exceeding the cap
                    // means one too many. With max 2, checking a third box gives 3 > 2, which
                    // unchecks it and shows the limit toast. The setChecked(false) call re-enters
                    // this listener with checked false, which skips the cap check.
                    if (checked && getPicked().size() > maxFriends) {
                        button.setChecked(false);
                        RalnevanToast.fromText(USFriendPickerActivity.this,
                                               UIProviderRegistry.getProvider()
                                                                 .getString(USFriendPickerActivity.this, "ralnevan_friend_picker_limit")
                                                                 .replace("__max__", String.valueOf(maxFriends)))
                                     .show();
                    }
                    inviteButton.setEnabled(!sending && !getPicked().isEmpty());
                }
            });
            friendBoxes.add(box);
            friendList.addView(box);
        }
    }

    /**
     * The checked friends, in list order.
     */
    List<User> getPicked() {
        List<User> picked = new ArrayList<User>();
        for (CheckBox box : friendBoxes) {
            if (box.isChecked()) {
                picked.add((User) box.getTag());
            }
        }
        return picked;
    }

    /**
     * Sends an invite to every picked friend, then ends with the picked friends and those whose
     * invite was sent.
     */
    private void invitePicked() {
        final List<User> picked = getPicked();
        // Guards against a second tap while invites are outstanding and against a tap with nothing
        // checked.
        if (sending || picked.isEmpty()) {
            return;
        }
        sending = true;
        inviteButton.setEnabled(false);
        for (CheckBox box : friendBoxes) {
            box.setEnabled(false);
        }
        statusText.setText(UIProviderRegistry.getProvider().getString(this, "ralnevan_friend_picker_sending"));
        statusText.setVisibility(View.VISIBLE);

        // One flag per picked friend, by position, plus a shared countdown. Arrays are used
        // because the anonymous callbacks can only capture final variables.
        final boolean[] sent = new boolean[picked.size()];
        final int[] outstanding = {picked.size()};
        for (int i = 0; i < picked.size(); i++) {
            final int index = i;
            final User friend = picked.get(i);
            People.__private.sendFriendInvite(friend.getId(), new People.__private.SendFriendInviteCallback() {

                @Override
                public void onInviteResult(SimpleAPIStatus status, Error error) {
                    if (status == SimpleAPIStatus.success) {
                        sent[index] = true;
                    } else {
                        Logger.warn(TAG, "Invite to " + friend.getId() + " failed", error);
                    }
                    // Each answer, success or failure, counts down once, and the answer that
                    // reaches zero builds invited in picked order and delivers success. With three
                    // picked and the second invite failing, invited holds the first and third.
                    // Success is delivered even if every invite failed, with invited empty.
                    outstanding[0]--;
                    if (outstanding[0] == 0) {
                        List<User> invited = new ArrayList<User>();
                        for (int j = 0; j < picked.size(); j++) {
                            if (sent[j]) {
                                invited.add(picked.get(j));
                            }
                        }
                        deliver(DismissableAPIStatus.success, null, picked, invited);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        deliver(DismissableAPIStatus.dismiss, null, null, null);
    }

    @Override
    protected void onDestroy() {
        // A picker closed by the system without an answer counts as dismissed.
        if (isFinishing() && !isChangingConfigurations()) {
            // If deliver already ran, the callback is gone from pending and this call delivers
            // nothing. Configuration changes are excluded because the activity is rebuilt rather
            // than closed.
            deliver(DismissableAPIStatus.dismiss, null, null, null);
        }
        super.onDestroy();
    }

    /**
     * Calls the caller's callback if it was not called yet, then closes the picker. Success passes
     * both lists non-null.
     */
    private void deliver(DismissableAPIStatus status, Error error, List<User> picked, List<User> invited) {
        // ConcurrentHashMap.remove hands the callback to one caller only, which limits it to a
        // single call across the many exit paths.
        Service.IOpenFriendPickerCallback callback = requestId != null ? pending.remove(requestId) : null;
        if (!isFinishing()) {
            // The screen is closed before the callback runs. When called from onDestroy,
            // isFinishing is already true and finish is skipped.
            finish();
        }
        if (callback != null) {
            callback.onComplete(status, error, picked, invited);
        }
    }
}
