package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;

/**
 * A debit flow that the user sees: it reports its one outcome to the game and can prompt for
 * Mobacoin. Login, resume, pause and network loss reach it as an ActivityLifeCycleListener.
 */
public abstract class DebitTransactionShard extends TransactionShard {

	public interface RetryCallback {
		void onRetry();
	}

	/** Told of the outcome; set by Debit.createTransaction. */
	Debit.ICreateTransactionCallback gameCallback;

	/** Ends the flow: dismisses its dialogs and releases the lock and the listener. */
	protected abstract void cleanup();

	void notifyCancel(Activity activity) {
		report(CancelableAPIStatus.cancel, null, null);
	}

	void notifyError(Activity activity, Error error) {
		report(CancelableAPIStatus.error, error, null);
	}

	void notifySuccess(Activity activity, Transaction transaction) {
		report(CancelableAPIStatus.success, null, transaction);
	}

	private void report(CancelableAPIStatus status, Error error, Transaction transaction) {
		// The game hears of one outcome only, however the flow ends.
		Debit.ICreateTransactionCallback callback = this.gameCallback;
		this.gameCallback = null;
		if (callback == null) {
			Logger.debug("DebitTransactionShard", "No game callback for " + status);
			return;
		}
		callback.onComplete(status, error, transaction);
	}

	/**
	 * Shows the not-enough-Mobacoin prompt. Retry calls retryCallback.onRetry(); cancel tells the
	 * game of the cancel and ends the flow.
	 *
	 * @return false when the activity is finishing, so no prompt could be shown.
	 */
	boolean promptForMobacoin(final Activity activity, BillingItem billingItem, IBankAnalyticsManager analytics,
			final RetryCallback retryCallback) {
		if (activity.isFinishing()) {
			return false;
		}
		DebitDialog.showNoMobacoin(activity, billingItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DebitDialog.dismissNoMobacoin(activity);
				retryCallback.onRetry();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.debug("DebitTransactionShard", "noMobacoin - User selected cancel");
				notifyCancel(activity);
				cleanup();
			}
		});
		return true;
	}
}
