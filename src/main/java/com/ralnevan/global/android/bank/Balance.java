package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's Mobacoin balance, read from the bank server.
 */
public final class Balance {

	public interface BalanceListener {
		void onSuccess(int balance, String currencyName, String currencyImage);

		void onError(Error error);
	}

	/**
	 * Reads the balance with the currency's name and image URL.
	 */
	public static void getBalance(final BalanceListener listener) {
		HttpRequest request = new HttpRequest();
		request.setMethod("GET");
		request.setPath("bank/balance");
		Debit.send(request, new RalnevanJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				int balance;
				String currencyName;
				try {
					balance = json.getInt("balance");
					currencyName = json.getString("currencyName");
				} catch (JSONException e) {
					listener.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
					return;
				}
				listener.onSuccess(balance, currencyName, json.optString("currencyImage", ""));
			}

			@Override
			public void onError(Error error, JSONObject body) {
				listener.onError(error);
			}
		});
	}

	public interface IGetCurrentBalanceDetailsCallback {
		/**
		 * @param balance  The balance, 0 on error.
		 * @param currency The currency's name.
		 * @param amount   What the balance would be after paying the price, as text (negative when
		 *                 it falls short).
		 * @param price    The price, as text.
		 */
		void onComplete(SimpleAPIStatus status, Error error, int balance, String currency, String amount, String price);
	}

	/**
	 * Reads the balance and relates a price to it.
	 */
	public static void getCurrentBalanceDetails(int price, final IGetCurrentBalanceDetailsCallback callback) {
		HttpRequest request = new HttpRequest();
		request.setMethod("GET");
		request.setPath("bank/balance/details");
		request.addQueryParam("price", String.valueOf(price));
		Debit.send(request, new RalnevanJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				int balance;
				String currency;
				String amount;
				String priceText;
				try {
					balance = json.getInt("balance");
					currency = json.getString("currency");
					amount = json.getString("amount");
					priceText = json.getString("price");
				} catch (JSONException e) {
					callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), 0, null, null, null);
					return;
				}
				callback.onComplete(SimpleAPIStatus.success, null, balance, currency, amount, priceText);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, 0, null, null, null);
			}
		});
	}
}
