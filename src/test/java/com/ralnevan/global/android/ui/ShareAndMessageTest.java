/*
 * Tests the SDK's viral sharing and short messages against the test server that SdkTestBase
 * starts. Each test initializes the SDK first, and the sharing tests also sign a user in, so the
 * expected campaign code can carry that user's id. The viral channel test checks three cases: the
 * code for a known channel, the fallback for an unknown one, and the error when no campaign runs.
 * The share test drives shareGlobalViral twice, once online and once with no network, checking the
 * progress dialog, the chooser intent, the reported share event and the no-network toast.
 */
package com.ralnevan.global.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.testing.SdkTestBase;
import com.ralnevan.us.android.data.RewardCampaignCode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing the game and the SDK's short messages. */
public class ShareAndMessageTest extends SdkTestBase {

    /**
     * Blocks in awaitSet until the callback fires, then returns its arguments in order: status,
     * error, campaign name, RewardCampaignCode and Game at indexes 0 to 4.
     */
    private static Object[] viral(String channel) {
        AtomicReference<Object[]> r = new AtomicReference<Object[]>();
        Service.__private.openOSViralChannel(channel, (s, e, uid, code, game) -> r.set(new Object[] {s, e, uid, code, game}));
        return awaitSet(r);
    }

    @Test
    public void theViralChannelGivesItsCodeTheGlobalOneOrNone() throws Exception {
        initialize();
        signIn("sia", "pw-sia");
        // For a user id of 42 the expected code is "SPRING-42", with the same prefix the finally
        // block gives the campaign it re-adds.
        String code = "SPRING-" + Ralnevan.__private.getSession().getUser().getId();
        Object[] sms = viral("sms");
        assertEquals("spring-invite", sms[2]);
        RewardCampaignCode smsCode = (RewardCampaignCode) sms[3];
        assertEquals("sms " + code, smsCode.getChannel() + " " + smsCode.getCode());
        assertEquals("Ralnevan Demo", ((Game) sms[4]).getName());
        // An unknown channel still gets a code, but its channel is "global" rather than the name
        // asked for.
        assertEquals("global", ((RewardCampaignCode) viral("carrier-pigeon")[3]).getChannel());

        // With no campaign running, the callback is expected to report an error whose code is
        // MISSING_DATA.
        server.social.endCampaigns();
        try {
            Object[] none = viral("sms");
            assertEquals(SimpleAPIStatus.error, none[0]);
            assertEquals(ErrorMap.MISSING_DATA, code(none[1]));
        } finally {
            // The campaign is re-added from one second ago until 86400000 ms (one day) ahead, so
            // later tests, which share the static server, still find one running.
            long now = System.currentTimeMillis();
            server.social.addCampaign("spring-invite", null, now - 1000, now + 86400000L, "SPRING", "Code %s");
        }
    }

    @Test
    public void shareGlobalViralOpensTheChooserAndReportsTheShare() throws Exception {
        initialize();
        signIn("tao", "pw-tao");
        String code = "SPRING-" + Ralnevan.__private.getSession().getUser().getId();
        // Events before this index come from earlier calls; the search below only scans events
        // added after the share.
        int from = server.analytics.events.size();
        Service.__private.shareGlobalViral(activity);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        AtomicReference<Intent> chooser = new AtomicReference<Intent>();
        // getNextStartedActivity consumes the intent, so compareAndSet keeps the first non-null
        // one and the loop retries while it is still null.
        await(() -> chooser.compareAndSet(null, shadowOf(activity).getNextStartedActivity()) && chooser.get() != null);
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_CHOOSER, chooser.get().getAction());
        assertEquals("Play Ralnevan Demo with me!", chooser.get().getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.get().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ralnevan Demo", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        await(() -> {
            // The list is copied first so events arriving during the scan cannot shift the subList
            // bounds.
            List<JSONObject> all = new ArrayList<JSONObject>(server.analytics.events);
            for (JSONObject e : all.subList(from, all.size())) {
                if ("SHR".equals(e.optString("evid")) && e.toString().contains(code)) {
                    return true;
                }
            }
            return false;
        });

        // With no active network the second share must show the no-network toast and start no
        // activity.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Service.__private.shareGlobalViral(activity);
        settle();
        assertTrue(ShadowToast.showedToast(activity.getString(RalnevanResource.getStringId("ralnevan_no_network_message"))));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showMessageShowsTheText() throws Exception {
        initialize();
        Service.__private.showMessage("Your progress is saved.");
        // settle lets the main looper post the toast before its text is read.
        settle();
        assertEquals("Your progress is saved.", ShadowToast.getTextOfLatestToast());
    }
}
