package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the bank's transaction flows. A transaction whose authorization was sent but whose
 * outcome is unknown stays in Purchase.pendingTransactions until RetryTransactionService
 * continues it.
 */
public class TransactionShard extends ActivityLifeCycleListener {
	IBankAnalyticsManager analytics;
	String itemId;

	/**
	 * Authorizes an open transaction of the signed-in user; the bank server debits the total from
	 * the user's balance, or refuses when it is too low. Authorizing an authorized transaction
	 * answers it unchanged.
	 */
	static void processTransaction(String transactionId, final Debit.OnProcessTransactionComplete callback) {
		HttpRequest request = new HttpRequest();
		request.setMethod("POST");
		request.setPath("bank/transactions/" + transactionId + "/authorize");
		Debit.send(request, new RalnevanJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				Transaction transaction;
				try {
					transaction = new Transaction(json);
				} catch (JSONException e) {
					callback.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
					return;
				}
				callback.onSuccess(transaction);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				Logger.info("TransactionShard", "processTransaction error " + error.getCode());
				callback.onError(error);
			}
		});
	}

	static void removePendingTransaction(String transactionId) {
		Purchase.pendingTransactions.remove(transactionId);
	}
}
