/*
 * Checks the profanity filter, the push notification setting and sends, and the A/B variants
 * through the SDK against the test server. Where a callback alone would not show the result, the
 * test reads it back from the server's record. Each test fills a shared Object array from
 * callbacks and polls it with await. Refusals decided before any request, such as no session or
 * unequal extras lists, are asserted at once.
 */
package com.ralnevan.global.android.social.common;

import static org.junit.Assert.*;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.testing.SdkTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SocialApiTest extends SdkTestBase {

    @Test
    public void checksTextForProfanity() throws Exception {
        initialize();
        signIn("fay", "secret1");
        Object[] r = new Object[4];
        Profanity.checkProfanity("What a bloody mess", (s, e, profane) -> { r[0] = s; r[1] = profane; });
        Profanity.checkProfanity("What a lovely day", (s, e, profane) -> r[2] = profane);
        // A null text is refused as an invalid argument rather than checked.
        Profanity.checkProfanity(null, (s, e, profane) -> r[3] = e);
        await(() -> r[1] != null && r[2] != null && r[3] != null);
        // The status comes only from the first, profane call, and the two flags show one text
        // flagged and one not.
        assertEquals(Arrays.asList(SimpleAPIStatus.success, true, false), Arrays.asList(r[0], r[1], r[2]));
        assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, code(r[3]));
    }

    @Test
    public void sendsNotificationsThatHonourTheRecipientsSetting() throws Exception {
        initialize();
        signIn("gil", "secret1");
        User gil = Ralnevan.__private.getSession().getUser();
        Object[] r = new Object[3];
        // The recipient stores its own setting while signed in as itself; the read below confirms
        // that false stuck.
        RemoteNotification.setRemoteNotificationsEnabled(false, (s, e) -> r[0] = s);
        await(() -> r[0] != null);
        RemoteNotification.getRemoteNotificationsEnabled((s, e, on) -> r[1] = on);
        await(() -> r[1] != null);
        assertEquals(false, r[1]);

        // Signing in as a second user makes it the sender for the three sends that follow.
        signIn("hal", "secret1");
        RemoteNotificationPayload payload = new RemoteNotificationPayload();
        payload.setMessage("Your turn");
        RemoteNotification.send(gil.getId(), payload, (s, e, response) -> r[2] = response);
        await(() -> r[2] != null);
        // The recipient turned notifications off, so the server reports this send as not
        // delivered.
        assertFalse(((RemoteNotificationResponse) r[2]).toJson().getBoolean("delivered"));

        r[2] = null;
        // Extras keys and values come as two lists paired by index. The badge number 2 is stored
        // in the extras too, as the string "2", which the assertions below read back.
        RemoteNotification.__private.sendToRecipientId(gil.getId(), "Come back", 2, "ding", "turns", "big", null,
                Arrays.asList("board"), Arrays.asList("7"), (s, e, response) -> r[2] = s);
        await(() -> r[2] != null);
        r[2] = null;
        RemoteNotification.__private.sendToUser(gil, "Last call", 3, null, null, null, null,
                Collections.<String>emptyList(), Collections.<String>emptyList(), (s, e, response) -> r[2] = s);
        await(() -> r[2] != null);
        assertEquals(SimpleAPIStatus.success, r[2]);
        List<JSONObject> got = server.social.notificationsFor(gil.getId());
        // Each of the three sends is recorded for the recipient, the undelivered first one
        // included, so index 1 is the send that carried extras.
        assertEquals(3, got.size());
        JSONObject extras = got.get(1).getJSONObject("payload").getJSONObject("extras");
        assertEquals("7", extras.getString("board"));
        assertEquals("2", extras.getString("badge"));
    }

    @Test
    public void notificationsRefuseNoSessionUnequalExtrasAndUnknownUsers() throws Exception {
        Object[] r = new Object[4];
        // Before initialize there is no session. The three calls are asserted without await, so
        // their refusals arrive before the calls return.
        RemoteNotification.send("1", new RemoteNotificationPayload(), (s, e, response) -> r[0] = e);
        RemoteNotification.setRemoteNotificationsEnabled(true, (s, e) -> r[1] = e);
        RemoteNotification.getRemoteNotificationsEnabled((s, e, on) -> r[2] = e);
        for (int i = 0; i < 3; i++) {
            assertEquals(ErrorMap.COMMON_APIINVALID_SESSION, code(r[i]));
        }

        initialize();
        signIn("ida", "secret1");
        User ida = Ralnevan.__private.getSession().getUser();
        Arrays.fill(r, null);
        // Two keys against one value is refused with INVALID_DATA without waiting, so before any
        // request, and it leaves nothing in the record checked at the end.
        RemoteNotification.__private.sendToUser(ida, "Hi", 0, null, null, null, null,
                Arrays.asList("a", "b"), Arrays.asList("1"), (s, e, response) -> r[0] = e);
        assertEquals(ErrorMap.INVALID_DATA, code(r[0]));
        RemoteNotification.__private.sendToRecipientId("999999", "Hi", 0, null, null, null, null,
                Arrays.asList("a"), Arrays.asList("1"), (s, e, response) -> { r[1] = s; r[2] = e; });
        await(() -> r[1] != null);
        assertEquals(SimpleAPIStatus.error, r[1]);
        assertEquals(404, code(r[2]));
        assertTrue(server.social.notificationsFor(ida.getId()).isEmpty());
    }

    @Test
    public void getsTheVariantsOfThisRelease() throws Exception {
        initialize();
        signIn("jo", "secret1");
        // The server is told only the daily_bonus variant for release 1.0, but store_layout must
        // come back in the same answer.
        server.social.setVariant("1.0", "daily_bonus", "off");
        Object[] r = new Object[2];
        AB.getServiceVariants((s, e, variants) -> { r[0] = s; r[1] = variants; });
        await(() -> r[0] != null);
        assertEquals(SimpleAPIStatus.success, r[0]);
        JSONObject variants = ((JSONObject) r[1]).getJSONObject("variants");
        assertEquals("list", variants.getString("store_layout"));
        assertEquals("off", variants.getString("daily_bonus"));
    }
}
