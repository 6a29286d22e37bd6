/*
 * Tests the balance lookup, the balance button in its callback and returning forms, showing and
 * removing that button, and the bank activity with its refusals. BankTestBase provides the
 * signed-in state with a given balance (signedInWith), the network switch and the test server. The
 * helpers find the shown button by BUTTON_ID in the window's view tree, build the USBankActivity
 * from the next started intent, and record dialog outcomes as strings. The async text updates are
 * awaited before checking.
 */
package com.ralnevan.global.android.bank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.ww.android.bank.ui.USBankActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BankScreenTest extends BankTestBase {
    /**
     * The button() helper looks up this id in the activity window's view tree.
     */
    static final int BUTTON_ID = 543212345;

    @Test
    public void balanceDetailsAndBalanceButtons() throws Exception {
        // Before sign-in both forms refuse with COMMON_APIINVALID_SESSION, and the returning form
        // gives null.
        List<Object> refused = new ArrayList<Object>();
        Service.getBalanceButton(activity, 10, 10, (s, e, b) -> refused.add(e.getCode()));
        assertNull(Service.getBalanceButton(activity, 10, 10, e -> refused.add(e.getCode())));
        assertEquals(List.of(ErrorMap.COMMON_APIINVALID_SESSION, ErrorMap.COMMON_APIINVALID_SESSION), refused);

        signedInWith(100);
        AtomicReference<Object[]> details = new AtomicReference<Object[]>();
        // With a balance of 100 and an argument of 30, the details report "70" and "30", in
        // Mobacoin.
        Service.getCurrentBalanceDetails(30, (s, e, balance, currency, amount, price) ->
                details.set(new Object[] {s, balance, currency, amount, price}));
        assertArrayEquals(new Object[] {SimpleAPIStatus.success, 100, "Mobacoin", "70", "30"}, awaitSet(details));

        AtomicReference<BalanceButton> button = new AtomicReference<BalanceButton>();
        Service.getBalanceButton(activity, 120, 40, (s, e, b) -> button.set(b));
        // The BalanceButton is a TextView whose text is filled in later, so the text is awaited. A
        // second button of another size shows the same balance.
        TextView view = (TextView) button.get();
        await(() -> "100 Mobacoin".equals(view.getText().toString()));
        TextView other = (TextView) Service.getBalanceButton(activity, 60, 20, e -> fail());
        await(() -> "100 Mobacoin".equals(other.getText().toString()));
    }

    @Test
    public void showsAndRemovesTheBalanceButtonAlsoOnLogout() throws Exception {
        signedInWith(42);
        // The button is shown twice. The first round removes it with removeBalanceButton and the
        // second through logout, and both times it must leave the window; the second show also
        // proves that it can return after removal.
        for (int i = 0; i < 2; i++) {
            AtomicReference<SimpleAPIStatus> shown = new AtomicReference<SimpleAPIStatus>();
            Service.__private.showBalanceButton(activity, 5, 5, 80, 30, (s, e) -> shown.set(s));
            await(() -> shown.get() != null && button() != null && "42 Mobacoin".equals(button().getText().toString()));
            assertEquals(SimpleAPIStatus.success, shown.get());
            if (i == 0) {
                Service.__private.removeBalanceButton(activity);
            } else {
                Service.executeLogout((s, e) -> { });
            }
            await(() -> button() == null);
        }
    }

    @Test
    public void opensTheBankScreenUntilClosed() throws Exception {
        signedInWith(75);
        AtomicReference<Object[]> closed = new AtomicReference<Object[]>();
        Service.openBankDialog(activity, (s, e) -> closed.set(new Object[] {s, e}));
        ActivityController<USBankActivity> bank = bankScreen();
        // A second open while the bank screen is up is refused with UI_ACTIVITY_ALREADY_SHOWING.
        assertEquals(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING, openBank());
        ViewGroup layout = (ViewGroup) ((ViewGroup) bank.get().findViewById(android.R.id.content)).getChildAt(0);
        await(() -> "Your balance: 75 Mobacoin".equals(((TextView) layout.getChildAt(0)).getText().toString()));
        // Clicking the layout's second child and tearing the activity down reports success with no
        // error and clears uiVisible.
        layout.getChildAt(1).performClick();
        bank.pause().stop().destroy();
        assertArrayEquals(new Object[] {SimpleAPIStatus.success, null}, closed.get());
        assertFalse(Ralnevan.__private.uiVisible.getValue());

        List<String> told = new ArrayList<String>();
        Service.__private.openBankActivity(activity, recorder, handler(told));
        // Pressing back on the bank activity reports onDismiss to the handler.
        bankScreen().get().onBackPressed();
        assertEquals(List.of("dismiss"), told);

        // With the server's tokens cleared, the screen reports error 401 through onError and
        // uiVisible is cleared again.
        server.tokens.clear();
        Service.openBankDialog(activity, handler(told));
        bankScreen();
        await(() -> told.size() == 2);
        assertEquals("error 401", told.get(1));
        assertFalse(Ralnevan.__private.uiVisible.getValue());
    }

    @Test
    public void bankScreenRefusedBeforeInitializationOrWithoutNetwork() throws Exception {
        // Before sign-in the bank is refused with COMMON_APIINVALID_SESSION. Signed in but without
        // network, it is refused with NETWORK_UNAVAILABLE, no activity starts and uiVisible stays
        // false.
        assertEquals(ErrorMap.COMMON_APIINVALID_SESSION, openBank());
        signedInWith(0);
        noNetwork();
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE, openBank());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Ralnevan.__private.uiVisible.getValue());
    }

    TextView button() {
        return (TextView) activity.getWindow().getDecorView().findViewById(BUTTON_ID);
    }

    ActivityController<USBankActivity> bankScreen() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(USBankActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the bank activity from the very intent the SDK started, and setup carries it
        // through its lifecycle to resumed.
        return Robolectric.buildActivity(USBankActivity.class, intent).setup();
    }

    /**
     * Reads the error right after the call without waiting, so it relies on the refusal being
     * reported before openBankDialog returns.
     */
    int openBank() {
        AtomicReference<Error> error = new AtomicReference<Error>();
        Service.openBankDialog(activity, (s, e) -> error.set(e));
        return error.get().getCode();
    }

    /**
     * Records "dismiss" or "error <code>" in told, in the order the callbacks arrive.
     */
    static IRalnevanHttpResponseHandler.OnDialogResponseHandler handler(List<String> told) {
        return new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
            public void onDismiss() { told.add("dismiss"); }
            public void onError(Error error) { told.add("error " + error.getCode()); }
        };
    }
}
