/*
 * Covers the periodic retry of pending debit transactions and the receipt check that credits
 * Google Play in-app purchases. `fireAlarm` takes the repeating alarm set up by `initialize`,
 * fires it, and builds `RetryTransactionService` from the started intent so its start command runs
 * inside the test. The extra `@After` clears the billing purchases on top of the base cleanup.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.stubs.billing.InAppBillingService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class RetryAndReceiptTest extends BankTestBase {

    @After
    public void forgetPurchases() {
        InAppBillingService.clear();
    }

    @Test
    public void alarmContinuesThePendingTransactions() throws Exception {
        String user = signedInWith(0);
        // Two open sword transactions; "done" is authorized directly (120 − 50 = 70) while it is
        // still listed as pending.
        String open = openTransaction(), done = openTransaction();
        server.bank.setBalance(user, 120);
        for (String id : new String[] {open, done}) {
            Purchase.pendingTransactions.put(id, new DebitContinueTransaction(id, Debit.analytics));
        }
        assertNotNull(DebitTest.authorize(new DebitContinueTransaction(done, recorder)));
        assertEquals(70, balance(user));

        RetryTransactionService service = fireAlarm();
        await(() -> Purchase.pendingTransactions.isEmpty());
        // The retry authorizes only "open": 70 − 50 = 20, so "done" is dropped from pending
        // without a second charge.
        assertEquals(20, balance(user));
        assertEquals("authorized", DebitTest.transaction(open).getStatus());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(TransactionLock.isLocked());
    }

    @Test
    public void retryLeavesPendingAloneWhileAFlowRunsOrNobodyIsSignedIn() throws Exception {
        initialize();
        Purchase.pendingTransactions.put("1", new DebitContinueTransaction("1", Debit.analytics));
        // With nobody signed in, the service stops itself and leaves the entry in place.
        assertTrue(shadowOf(fireAlarm()).isStoppedBySelf());

        signedInWith(0);
        AtomicReference<Object[]> flow = debit(activity, new BillingItem(item("sword"), 1));
        dialog("Not enough Mobacoin");
        assertTrue(TransactionLock.isLocked());
        // While a debit flow holds the lock, the retry also stops without touching pending work.
        assertTrue(shadowOf(fireAlarm()).isStoppedBySelf());
        settle();
        // `settle` lets any background work finish, so the single entry surviving proves the retry
        // skipped it.
        assertEquals(1, Purchase.pendingTransactions.size());
        // Cancelling the prompt releases the lock before the test ends.
        click("Not enough Mobacoin", AlertDialog.BUTTON_NEGATIVE);
        awaitSet(flow);
    }

    @Test
    public void receiptChecksAfterSignInCreditPaidPurchasesOnly() throws Exception {
        String user = signedInWith(0);
        assertEquals("the stand-in answers unpaid", 0, balance(user));

        String app = activity.getPackageName();
        InAppBillingService.setPurchase(app, "mobacoin_100");
        InAppBillingService.setPurchase("other.app", "mobacoin_500");
        AtomicReference<Object> restored = new AtomicReference<Object>();
        Ralnevan.__private.attemptReestablishSession((status, error, restoredUser) -> restored.set(status));
        // Restoring the session runs the receipt check: this app's 100-coin purchase is credited
        // and consumed, so none stays owned.
        await(() -> restored.get() != null && balance(user) == 100 && owned(app) == 0);
        // A purchase under another package name is neither credited nor consumed.
        assertEquals(1, owned("other.app"));

        InAppBillingService.setPurchase(app, "mobacoin_500");
        signIn("r" + System.nanoTime() % 1000000, "secret1");
        String second = Ralnevan.__private.getSession().getUser().getId();
        // Signing in a second user credits the new 500-coin purchase to that user only; the first
        // user stays at 100.
        await(() -> balance(second) == 500 && owned(app) == 0);
        settle();
        assertEquals(100, balance(user));
    }

    int owned(String app) {
        // Counts entries in the purchase data list for the package's in-app purchases; 0 means the
        // purchase was consumed.
        return InAppBillingService.bind(activity).getPurchases(3, app, "inapp", null)
                .getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST).size();
    }

    /** Fires the retry alarm that initialize set; the receiver starts the service, run here. */
    RetryTransactionService fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        // Firing only runs the receiver; `settle` lets it start the service before the intent is
        // read.
        settle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RetryTransactionService.class.getName(), started.getComponent().getClassName());
        // Creates the service from the intent and delivers one start command with flags 0 and
        // start id 1.
        return Robolectric.buildService(RetryTransactionService.class, started).create().startCommand(0, 1).get();
    }
}
