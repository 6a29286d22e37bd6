/*
 * Runs the Mobacoin debit flow against the bank on `server`. Each test signs in a user with a
 * balance, starts `Debit.createTransaction` through `debit`, and drives the progress, confirm and
 * not-enough-coin dialogs by clicking their buttons. It then checks the `{status, error,
 * transaction}` triple, the server balance, and that `assertReleased` finds the lock and login
 * listeners freed. The last two tests resume an open transaction with `DebitContinueTransaction`;
 * the `load` and `authorize` helpers turn its two-branch callbacks into plain values. The
 * inherited `@After` unlocks `TransactionLock` and clears the pending map, so a failing test does
 * not block the next one.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DebitTest extends BankTestBase {
    /**
     * `dialog` and `click` match these titles exactly, so any change to the dialog titles must be
     * copied here.
     */
    static final String CONFIRM = "Confirm purchase", NO_MOBACOIN = "Not enough Mobacoin";

    @Test
    public void buysAnItemWithMobacoin() throws Exception {
        String user = signedInWith(200);
        AtomicReference<Object[]> result = debit(activity, new BillingItem(item("sword"), 3));
        // The progress dialog is already up when `createTransaction` returns, before the confirm
        // dialog loads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AlertDialog confirm = dialog(CONFIRM);
        String message = String.valueOf(shadowOf(confirm).getMessage());
        // 3 swords at 50 each cost 150, and the message quotes the balance before the debit.
        assertTrue(message, message.contains("3 × Sword for 150 Mobacoin") && message.contains("balance: 200"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(CancelableAPIStatus.success, awaitSet(result)[0]);
        Transaction transaction = (Transaction) result.get()[2];
        assertEquals("authorized", transaction.getStatus());
        // 200 − 150 = 50, so the server took the full quantity times price.
        assertEquals(50, balance(user));
        // After success, no dialog is left showing and no pending transaction remains for the
        // retry service.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Purchase.pendingTransactions.isEmpty());
        assertReleased();
    }

    @Test
    public void cancelOnConfirmCancelsTheTransaction() throws Exception {
        String user = signedInWith(200);
        BillingItem billingItem = new BillingItem(item("shield"), 1);
        AtomicReference<Object[]> result = debit(activity, billingItem);
        click(CONFIRM, AlertDialog.BUTTON_NEGATIVE);
        // Cancelling at confirm gives the cancel status, leaves the balance at 200, and marks the
        // server transaction cancelled.
        assertEquals(CancelableAPIStatus.cancel, awaitSet(result)[0]);
        assertEquals(200, balance(user));
        assertEquals("cancelled", transaction(billingItem.getTransaction().getId()).getStatus());
        assertReleased();
    }

    @Test
    public void notEnoughMobacoinThenRetryAfterTopUpOrCancel() throws Exception {
        String user = signedInWith(20);
        AtomicReference<Object[]> result = debit(activity, new BillingItem(item("sword"), 1));
        String message = String.valueOf(shadowOf(dialog(NO_MOBACOIN)).getMessage());
        // A balance of 20 is below the sword's price of 50, so the flow prompts for coins instead
        // of confirming.
        assertTrue(message, message.contains("50 Mobacoin to buy Sword"));
        assertTrue("no login listener while the prompt shows", loginListeners().isEmpty());
        // Topping up before pressing the positive button lets the retry succeed: 60 − 50 leaves
        // 10.
        server.bank.setBalance(user, 60);
        click(NO_MOBACOIN, AlertDialog.BUTTON_POSITIVE);
        click(CONFIRM, AlertDialog.BUTTON_POSITIVE);
        assertEquals(CancelableAPIStatus.success, awaitSet(result)[0]);
        assertEquals(10, balance(user));
        assertReleased();

        // With 10 left, a second sword again triggers the prompt, and the negative button ends the
        // flow with cancel.
        AtomicReference<Object[]> second = debit(activity, new BillingItem(item("sword"), 1));
        click(NO_MOBACOIN, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(CancelableAPIStatus.cancel, awaitSet(second)[0]);
        assertReleased();
    }

    @Test
    public void confirmComesBackAfterPauseAndNetworkLossEndsTheFlow() throws Exception {
        String user = signedInWith(100);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        AtomicReference<Object[]> result = debit(controller.get(), new BillingItem(item("sword"), 1));
        AlertDialog first = dialog(CONFIRM);
        // Pausing dismisses the confirm dialog and resuming builds a new one; the callback stays
        // unset meanwhile.
        controller.pause();
        assertFalse(first.isShowing());
        controller.resume();
        AlertDialog again = dialog(CONFIRM);
        assertNotSame(first, again);
        assertNull(result.get());

        noNetwork();
        // With no active network, the pause/resume cycle ends the flow with `NETWORK_UNAVAILABLE`,
        // closes all dialogs and leaves the balance at 100.
        controller.pause().resume();
        assertEquals(CancelableAPIStatus.error, awaitSet(result)[0]);
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE, code(result.get()[1]));
        assertFalse(again.isShowing() || ShadowDialog.getLatestDialog().isShowing());
        assertEquals(100, balance(user));
        assertReleased();
    }

    @Test
    public void refusedWithoutSignInOrWhileAnotherFlowRuns() throws Exception {
        initialize();
        // Read without `awaitSet`, so the missing-session error is delivered before `debit`
        // returns.
        AtomicReference<Object[]> anonymous = debit(activity, new BillingItem(new ItemData(), 1));
        assertEquals(ErrorMap.COMMON_APIINVALID_SESSION, code(anonymous.get()[1]));

        signedInWith(0);
        AtomicReference<Object[]> first = debit(activity, new BillingItem(item("potion"), 1));
        // The first flow still holds the lock, so the second is refused at once; the first is then
        // cancelled at its prompt.
        AtomicReference<Object[]> second = debit(activity, new BillingItem(item("potion"), 1));
        assertEquals(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING, code(second.get()[1]));
        click(NO_MOBACOIN, AlertDialog.BUTTON_NEGATIVE);
        awaitSet(first);
        assertReleased();
    }

    @Test
    public void continuesAnUnfinishedTransaction() throws Exception {
        String user = signedInWith(0);
        String id = openTransaction();
        server.bank.setBalance(user, 70);
        // `openTransaction` leaves an open sword transaction; after the top-up to 70, `load`
        // returns it together with that balance and holds the lock.
        DebitContinueTransaction shard = new DebitContinueTransaction(id, recorder);
        Object[] loaded = load(shard);
        assertTrue(TransactionLock.isLocked());
        assertEquals("open", ((Transaction) loaded[0]).getStatus());
        assertEquals(70, loaded[1]);
        // Authorizing charges 50, so 70 becomes 20, and records one ok event keyed by transaction
        // id and item "sword".
        assertEquals("authorized", ((Transaction) authorize(shard)).getStatus());
        assertEquals(20, balance(user));
        assertEquals("[ok:" + id + ":sword]", events.toString());
    }

    @Test
    public void continueFailuresReportToTheBankAnalytics() throws Exception {
        signedInWith(0);
        String id = openTransaction();
        Purchase.pendingTransactions.put(id, new DebitContinueTransaction(id, recorder));
        // With a balance of 0, authorize fails with 402 and removes the entry from
        // `pendingTransactions`.
        assertEquals(402, code(authorize((DebitContinueTransaction) Purchase.pendingTransactions.get(id))));
        assertTrue(Purchase.pendingTransactions.isEmpty());

        server.tokens.clear();
        // Clearing the server tokens makes the load itself fail with 401; both failures are
        // reported with a null item.
        assertEquals(401, code(load(new DebitContinueTransaction(id, recorder))[0]));
        assertEquals("[fail:" + id + ":null, fail:" + id + ":null]", events.toString());
    }

    static Transaction transaction(String id) {
        AtomicReference<Transaction> found = new AtomicReference<Transaction>();
        // Reads the server's current view of the transaction, used to check its status after a
        // cancel or a retry.
        Debit.getTransaction(id, (status, error, t) -> found.set(t));
        return awaitSet(found);
    }

    /** Loads the balance and the transaction; gives {transaction, balance} or {error}. */
    static Object[] load(DebitContinueTransaction shard) {
        // Both branches fill the same reference; callers tell them apart by array length: 2 means
        // success, 1 means error.
        AtomicReference<Object[]> loaded = new AtomicReference<Object[]>();
        shard.continueTransaction(new DebitContinueTransaction.BalanceResultCallback() {
            public void onSuccess(Transaction t, int balance) { loaded.set(new Object[] {t, balance}); }
            public void onError(Error error) { loaded.set(new Object[] {error}); }
        });
        return awaitSet(loaded);
    }

    /** Authorizes; gives the transaction, or the error. */
    static Object authorize(DebitContinueTransaction shard) {
        // Holds either a `Transaction` or an `Error`; callers cast the result or pass it to
        // `code`.
        AtomicReference<Object> done = new AtomicReference<Object>();
        shard.authorize(new DebitContinueTransaction.TransactionCallback() {
            public void onSuccess(Transaction t) { done.set(t); }
            public void onError(Error error) { done.set(error); }
        });
        return awaitSet(done);
    }
}
