package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * The bank screen: shows the signed-in user's Mobacoin balance until the user closes it. It ends
 * with exactly one call to the handler given to start: onDismiss when it is closed, onError when
 * the balance cannot be read.
 */
public class USBankActivity extends Activity {
	private static IRalnevanHttpResponseHandler.OnDialogResponseHandler pendingHandler;

	private IRalnevanHttpResponseHandler.OnDialogResponseHandler handler;
	private TextView balanceView;

	/**
	 * @param analyticsManager Not used by the screen; null from the public entry points.
	 */
	public static void start(Activity activity, IBankAnalyticsManager analyticsManager,
			IRalnevanHttpResponseHandler.OnDialogResponseHandler handler) {
		synchronized (USBankActivity.class) {
			pendingHandler = handler;
		}
		activity.startActivity(new Intent(activity, USBankActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (USBankActivity.class) {
			this.handler = pendingHandler;
			pendingHandler = null;
		}
		setTitle(text("ralnevan_bank_title"));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		this.balanceView = new TextView(this);
		this.balanceView.setText(text("ralnevan_bank_loading"));
		layout.addView(this.balanceView);

		Button close = new Button(this);
		close.setText(text("ralnevan_bank_close"));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				end(null);
			}
		});
		layout.addView(close);
		setContentView(layout);

		Balance.getBalance(new Balance.BalanceListener() {
			@Override
			public void onSuccess(int balance, String currencyName, String currencyImage) {
				USBankActivity.this.balanceView.setText(text("ralnevan_bank_balance")
						.replace("__balance__", String.valueOf(balance))
						.replace("__currency__", currencyName));
			}

			@Override
			public void onError(Error error) {
				end(error);
			}
		});
	}

	@Override
	public void onBackPressed() {
		end(null);
	}

	@Override
	protected void onDestroy() {
		// Closed some other way, for example by the system: still reported once.
		end(null);
		super.onDestroy();
	}

	/** Reports onDismiss (error null) or onError once, and closes the screen. */
	private void end(Error error) {
		IRalnevanHttpResponseHandler.OnDialogResponseHandler toTell = this.handler;
		this.handler = null;
		if (!isFinishing()) {
			finish();
		}
		if (toTell == null) {
			return;
		}
		if (error == null) {
			toTell.onDismiss();
		} else {
			toTell.onError(error);
		}
	}

	private String text(String name) {
		return getString(RalnevanResource.getStringId(name));
	}
}
