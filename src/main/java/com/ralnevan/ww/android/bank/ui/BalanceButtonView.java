/*
 * Shows the balance as the text of a centered label. The label starts with the unknown-balance
 * text. initialize sets its size and fetches the balance. A click opens the bank screen from the
 * hosting activity and fetches again when that screen is dismissed. A successful fetch fills in
 * the balance template; a failed one logs and puts the unknown text back.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * A button that shows the signed-in user's Mobacoin balance, read again on every initialize and
 * after the bank screen it opens is closed.
 */
public class BalanceButtonView extends TextView implements BalanceButton {

	public BalanceButtonView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setText(text("ralnevan_bank_balance_unknown"));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only an Activity can host the bank screen, so with any other context the click
				// does nothing.
				if (!(getContext() instanceof Activity)) {
					return;
				}
				Service.__private.openBankActivity((Activity) getContext(), null, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
					@Override
					public void onDismiss() {
						// The balance may have changed on the bank screen, so it is read again
						// once the screen closes.
						refresh();
					}

					@Override
					public void onError(Error error) {
						// A bank screen error only logs; the label keeps whatever text it had.
						Logger.warn("BalanceButtonView", "Bank screen: " + error.getDescription());
					}
				});
			}
		});
	}

	/**
	 * Sizes the button to width x height pixels and reads the balance.
	 */
	public void initialize(int width, int height) {
		setLayoutParams(new ViewGroup.LayoutParams(width, height));
		refresh();
	}

	private void refresh() {
		Balance.getBalance(new Balance.BalanceListener() {
			@Override
			public void onSuccess(int balance, String currencyName, String currencyImage) {
				// The template's __balance__ and __currency__ markers are replaced by the amount
				// and the currency name, so a balance of 120 shows as the template with 120 in
				// place of __balance__.
				setText(text("ralnevan_bank_balance_button")
						.replace("__balance__", String.valueOf(balance))
						.replace("__currency__", currencyName));
			}

			@Override
			public void onError(Error error) {
				Logger.warn("BalanceButtonView", "No balance: " + error.getDescription());
				setText(text("ralnevan_bank_balance_unknown"));
			}
		});
	}

	private String text(String name) {
		// Looks the string up by resource name, so every name used here must exist among the app's
		// string resources.
		return getContext().getString(RalnevanResource.getStringId(name));
	}
}
