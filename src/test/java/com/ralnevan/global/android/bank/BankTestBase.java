package com.ralnevan.global.android.bank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.testing.SdkTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bank test helpers: a signed-in user with a balance, the debit flow and its dialogs. */
abstract class BankTestBase extends SdkTestBase {
    /** The bank analytics events, as "name:transaction:item". */
    final List<String> events = new ArrayList<String>();
    final IBankAnalyticsManager recorder = new IBankAnalyticsManager() {
        public void reportContinueTransactionFail(String t, String i, String reason) { events.add("fail:" + t + ":" + i); }
        public void reportContinueTransactionOk(String t, String i) { events.add("ok:" + t + ":" + i); }
        public void reportMobaIapIntentOk(String s, String i, String c, String p) { }
        public void reportMobaIapIntentCncl(String s, String i, String c, String p) { }
    };

    @After
    public void releaseBank() {
        TransactionLock.unlock();
        Purchase.pendingTransactions.clear();
    }

    /** Initializes, signs in a new user and gives it the balance; returns the user id. */
    String signedInWith(int balance) throws Exception {
        initialize();
        signIn("b" + System.nanoTime() % 1000000000L, "secret1");
        String id = Ralnevan.__private.getSession().getUser().getId();
        server.bank.setBalance(id, balance);
        return id;
    }

    static ItemData item(String id) {
        final AtomicReference<ItemData> item = new AtomicReference<ItemData>();
        Inventory.getItem(id, (status, error, data) -> item.set(data));
        return awaitSet(item);
    }

    /** Starts the debit flow as the game does; the reference gets {status, error, transaction}. */
    static AtomicReference<Object[]> debit(Activity activity, BillingItem billingItem) {
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        Debit.createTransaction(activity, billingItem, (status, error, transaction) -> {
            assertNull("told twice", result.get());
            result.set(new Object[] {status, error, transaction});
        });
        return result;
    }

    /** The latest dialog, once it shows the title. */
    static AlertDialog dialog(String title) {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void noNetwork() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void click(String title, int which) {
        dialog(title).getButton(which).performClick();
    }

    /** An open transaction for a sword, left by a debit flow cancelled at the prompt. */
    String openTransaction() throws Exception {
        BillingItem billingItem = new BillingItem(item("sword"), 1);
        AtomicReference<Object[]> result = debit(activity, billingItem);
        click("Not enough Mobacoin", AlertDialog.BUTTON_NEGATIVE);
        awaitSet(result);
        return billingItem.getTransaction().getId();
    }

    /** The lock and the login listener are released. */
    static void assertReleased() throws Exception {
        assertFalse(TransactionLock.isLocked());
        assertTrue(loginListeners().isEmpty());
    }

    int balance(String userId) {
        return server.bank.getBalance(userId);
    }
}
