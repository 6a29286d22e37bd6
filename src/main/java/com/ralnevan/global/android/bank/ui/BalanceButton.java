package com.ralnevan.global.android.bank.ui;

/**
 * A view that shows the signed-in user's Mobacoin balance (see ww.android.bank.ui.BalanceButtonView).
 */
public interface BalanceButton {
}
