package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.CredentialsFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Spending Mobacoin: buying an item through the debit flow, and reading a debit transaction.
 * </p>
 */
@PublicAPI
public final class Debit {

	/**
	 * The one debit flow that may run at a time, or null. Its completion callback clears it.
	 */
	private static DebitCreateTransactionShard activeShard;

	/**
	 * Sends the bank's analytics events to the analytics session as {"evid":...,"evpl":{...}}.
	 */
	static final IBankAnalyticsManager analytics = new IBankAnalyticsManager() {
		@Override
		public void reportContinueTransactionFail(String transactionId, String itemId, String reason) {
			report("ContinueTransactionFail", "transactionid", transactionId, "itemid", itemId, "reason", reason);
		}

		@Override
		public void reportContinueTransactionOk(String transactionId, String itemId) {
			report("ContinueTransactionOk", "transactionid", transactionId, "itemid", itemId);
		}

		@Override
		public void reportMobaIapIntentOk(String store, String itemId, String currency, String price) {
			report("MobaIapIntentOk", "store", store, "itemid", itemId, "currency", currency, "price", price);
		}

		@Override
		public void reportMobaIapIntentCncl(String store, String itemId, String currency, String price) {
			report("MobaIapIntentCncl", "store", store, "itemid", itemId, "currency", currency, "price", price);
		}

		private void report(String eventId, String... keysAndValues) {
			IEventReporterSession reporter = Ralnevan.__private.getSessionReporter();
			if (reporter == null) {
				Logger.warn("Debit", "No analytics session for " + eventId);
				return;
			}
			try {
				JSONObject payload = new JSONObject();
				for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
					payload.put(keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
				}
				reporter.reportJson(new JSONObject().put("evid", eventId).put("evpl", payload).toString());
			} catch (Exception e) {
				Logger.warn("Debit", "Could not report " + eventId, e);
			}
		}
	};

	/**
	 * <p>
	 * Buys a billing item with the user's Mobacoin. Shows the progress dialog, then either the
	 * confirm dialog (item, quantity, total and balance) or the not-enough-Mobacoin prompt, and
	 * authorizes the transaction when the user confirms. The flow follows the activity's pause
	 * and resume through its ActivityLifeCycleEmitter. Without a signed-in user it reports
	 * COMMON_APIINVALID_SESSION, and while another debit flow runs UI_ACTIVITY_ALREADY_SHOWING.
	 * </p>
	 *
	 * @param activity    The activity that shows the dialogs.
	 * @param billingItem The item and quantity to buy.
	 * @param callback    Told once: success with the authorized transaction, cancel, or error.
	 */
	public static void createTransaction(Activity activity, BillingItem billingItem,
			ICreateTransactionCallback callback) {
		if (!Ralnevan.__private.isLoggedIn()) {
			callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIINVALID_SESSION), null);
			return;
		}
		final ActivityLifeCycleEmitter emitter = Ralnevan.registerAsUIHostingActivity(activity);
		DebitCreateTransactionShard shard;
		synchronized (Debit.class) {
			if (activeShard != null || TransactionLock.isLocked()) {
				callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING), null);
				return;
			}
			shard = new DebitCreateTransactionShard(activity, billingItem, "", analytics, new CompletionCallback() {
				@Override
				public void onFinished(TransactionShard finished) {
					emitter.removeListener(finished);
					synchronized (Debit.class) {
						if (activeShard == finished) {
							activeShard = null;
						}
					}
				}
			});
			shard.gameCallback = callback;
			activeShard = shard;
		}
		emitter.addListener(shard);
		shard.advance();
	}

	/**
	 * <p>
	 * Callback used to provide the result of createTransaction.
	 * </p>
	 */
	@PublicAPI
	public interface ICreateTransactionCallback {
		/**
		 * @param status      success, cancel (the user cancelled) or error.
		 * @param error       The error when status is error, else null.
		 * @param transaction The authorized transaction on success, else null.
		 */
		void onComplete(CancelableAPIStatus status, Error error, Transaction transaction);
	}

	/**
	 * Reads one of the user's debit transactions from the bank server.
	 */
	public static void getTransaction(String transactionId, final IGetTransactionCallback callback) {
		HttpRequest request = new HttpRequest();
		request.setMethod("GET");
		request.setPath("bank/transactions/" + transactionId);
		send(request, new RalnevanJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				try {
					callback.onComplete(SimpleAPIStatus.success, null, new Transaction(json));
				} catch (JSONException e) {
					callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), null);
				}
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	public interface IGetTransactionCallback {
		/** When status is error, error is set and transaction is null. */
		void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
	}

	/**
	 * Result of TransactionShard.processTransaction; exactly one method is called.
	 */
	public interface OnProcessTransactionComplete {
		void onError(Error error);

		void onSuccess(Transaction transaction);
	}

	/**
	 * Sends a request to the bank server (relative path "bank/...") with the session's token and
	 * the app key. The handler runs on the main looper, also when no client could be made.
	 */
	static void send(HttpRequest request, final RalnevanJsonHttpResponseHandler handler) {
		Connection network;
		try {
			network = Ralnevan.__private.createDefaultRequest().createClient(2);
		} catch (final InvalidCredentialsConfigurationException e) {
			Logger.error("Debit", "send exception:", e);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					handler.onError(new Error(ErrorMap.INVALID_CONFIGURATION, e), null);
				}
			});
			return;
		}
		network.setCredentials(CredentialsFactory.create(Ralnevan.__private.getSessionConfig().getSessionToken(), Ralnevan.getInstance().getAppKey()));
		network.send(request, handler);
	}
}
