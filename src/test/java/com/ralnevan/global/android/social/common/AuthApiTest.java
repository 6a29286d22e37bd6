/*
 * Covers the `Auth` calls that check an access token's owner, upgrade a guest account, count a
 * device's users and delete cached guest credentials. Each test signs in through the shared base
 * and waits on callback slots. The assertions check callback status and codes, server records, and
 * the username and password cached by `MBUUser`.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.*;

import android.provider.Settings;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.testing.SdkTestBase;
import com.ralnevan.us.android.data.MBUUser;

import org.json.JSONObject;
import org.junit.Test;

public class AuthApiTest extends SdkTestBase {

    @Test
    public void authorizeTokenTellsWhoseTokenItIs() throws Exception {
        initialize();
        signIn("ava", "secret1");
        String token = Ralnevan.__private.getSession().getCredentials().getAccessToken();
        Object[] r = new Object[3];
        Auth.authorizeToken(token, (s, e, json) -> { r[0] = s; r[2] = json; });
        await(() -> r[0] != null);
        assertEquals(SimpleAPIStatus.success, r[0]);
        JSONObject answer = new JSONObject((String) r[2]);
        // The answer is a JSON string saying whether the token belongs to the signed-in user, and
        // naming that user's id.
        assertTrue(answer.getBoolean("sameUser"));
        assertEquals(Ralnevan.__private.getSession().getUser().getId(), answer.getString("userId"));
    }

    @Test
    public void authorizeTokenRefusesNoSessionEmptyAndUnknownTokens() throws Exception {
        Object[] r = new Object[2];
        Auth.authorizeToken("x", (s, e, json) -> r[1] = e);
        // The session check comes first and answers synchronously, before any request.
        assertEquals(ErrorMap.COMMON_APIINVALID_SESSION, code(r[1]));
        initialize();
        signIn("bo", "secret1");
        Auth.authorizeToken("", (s, e, json) -> r[1] = e);
        // An empty token is rejected on the client, also without waiting.
        assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, code(r[1]));
        r[1] = null;
        Auth.authorizeToken("no-such-token", (s, e, json) -> { r[0] = s; r[1] = e; });
        await(() -> r[1] != null);
        assertEquals(SimpleAPIStatus.error, r[0]);
        // An unknown token is sent to the server, and its error code 102 is passed through.
        assertEquals(102, code(r[1]));
    }

    @Test
    public void guestUpgradesOnceAndLeavesNoGuestLogin() throws Exception {
        initialize();
        Object[] r = new Object[2];
        Ralnevan.__private.registerGuestUser((s, e) -> r[0] = s);
        await(() -> r[0] != null);
        MBUUser user = (MBUUser) Ralnevan.__private.getSession().getUser();
        // A new guest is grade 1, and its generated login is cached on the device.
        assertEquals(1, user.getGrade());
        assertNotNull(MBUUser.getCachedUsername(activity));

        r[0] = null;
        Auth.upgradeGuestUser("upgraded", "secret2", "up@example.com", 1, (s, e) -> { r[0] = s; r[1] = e; });
        await(() -> r[0] != null);
        assertEquals(SimpleAPIStatus.success, r[0]);
        assertEquals(2, user.getGrade());
        assertEquals("upgraded", user.getNickname());
        assertEquals(2, server.users.get(user.getId()).getInt("grade"));
        // The upgrade sets grade 2 and the nickname on both the local user and the server record,
        // and removes the cached guest username.
        assertNull(MBUUser.getCachedUsername(activity));

        // Another grade: refused without a request.
        Auth.upgradeGuestUser("again", "secret3", null, 0, (s, e) -> r[1] = e);
        assertEquals(ErrorMap.INVALID_DATA, code(r[1]));
        // The server nickname is unchanged, which shows the refused upgrade sent nothing.
        assertEquals("upgraded", server.users.get(user.getId()).getString("nickname"));

        // No user.
        Ralnevan.__private.getSession().getTokenStore().clearTokens();
        Auth.upgradeGuestUser("again", "secret3", null, 0, (s, e) -> r[1] = e);
        assertEquals(ErrorMap.MISSING_DATA, code(r[1]));
    }

    @Test
    public void deviceCountsItsUsersAndForgetsTheGuestLogin() throws Exception {
        // A fixed device id lets the server link both accounts created below to this device.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-cy");
        initialize();
        signIn("cy", "secret1");
        Object[] r = new Object[2];
        Ralnevan.__private.registerGuestUser((s, e) -> r[0] = s);
        await(() -> r[0] != null);
        assertNotNull(MBUUser.getCachedPassword(activity));
        Auth.__private.getNumberOfDeviceAssociatedUsers((s, e, info) -> r[1] = info);
        await(() -> r[1] != null);
        // The count is 2: the signed-in "cy" and the guest registered after it.
        assertEquals(2, ((JSONObject) r[1]).getInt("count"));
        r[0] = null;
        Auth.__private.deleteGuestCredentials((s, e) -> r[0] = s);
        await(() -> r[0] != null);
        assertEquals(SimpleAPIStatus.success, r[0]);
        // Deleting the guest credentials clears both the cached username and the cached password.
        assertNull(MBUUser.getCachedUsername(activity));
        assertNull(MBUUser.getCachedPassword(activity));
    }
}
