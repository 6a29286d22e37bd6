/*
 * Runs one debit purchase in steps that share this creator's fields and the billing item's
 * transaction. The first process() fetches the item through Inventory and keeps it, then reuses an
 * open transaction or posts a new one, stores it on the billing item and locks its id.
 * checkMobacoin needs that kept item and records whether the balance covers the total; the next
 * process() then sends the authorization, which is registered as pending before it goes out. A
 * failed authorization clears the verdict, so the following process() runs the fetch again.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bank server steps of one debit purchase. process() first reads the item and creates the
 * transaction (an open one is reused); once checkMobacoin has found the balance enough for the
 * total, the next process() authorizes it.
 */
public final class TransactionCreator {

	public interface TransactionCallback {
		void onSuccess(ItemData item);

		void onSuccess(ItemData item, String bundleId, String description);

		void onError(Error error);

		void onError(Error error, int balance, String currencyName, String currencyImage);
	}

	public interface CancelCallback {
		void onCancelled();

		void onError(Error error);
	}

	public interface MobacoinCheckCallback {
		void onEnoughMobacoin();

		void onNotEnoughMobacoin();

		void onError(Error error);
	}

	private final BillingItem billingItem;
	private final String comment;
	private final IBankAnalyticsManager analytics;
	/**
	 * Set by the first process(); checkMobacoin and a successful authorization read it, so
	 * checkMobacoin must follow a process() that got the item.
	 */
	private ItemData item;
	private int balance;
	/**
	 * Set only by checkMobacoin and cleared by a failed authorization; it alone picks which branch
	 * process() takes.
	 */
	private boolean enoughMobacoin;

	public TransactionCreator(Activity activity, BillingItem billingItem, String comment, IBankAnalyticsManager analytics) {
		this.billingItem = billingItem;
		this.comment = comment;
		this.analytics = analytics;
	}

	/** The balance that the last checkMobacoin read. */
	int getBalance() {
		return this.balance;
	}

	public void process(final TransactionCallback callback) {
		if (this.enoughMobacoin) {
			authorize(callback);
			return;
		}
		Inventory.getItemForId(this.billingItem.getItem().getId(), new Inventory.IGetItemForIdCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, final ItemData fetched) {
				// On failure the item is not kept and no transaction is created.
				if (status == SimpleAPIStatus.error) {
					callback.onError(error);
					return;
				}
				TransactionCreator.this.item = fetched;
				Transaction open = TransactionCreator.this.billingItem.getTransaction();
				// An open transaction is reused as it is: no request is sent and no lock is taken
				// here.
				if (open != null && Transaction.STATUS_OPEN.equals(open.getStatus())) {
					callback.onSuccess(fetched);
				} else {
					create(fetched, callback);
				}
			}
		});
	}

	private void create(final ItemData fetched, final TransactionCallback callback) {
		RequestParams params = new RequestParams();
		params.put("item_id", fetched.getId());
		// The quantity goes as decimal text, for example 3 becomes "3".
		params.put("quantity", String.valueOf(this.billingItem.getQuantity()));
		// A null comment is sent as an empty string.
		params.put("comment", this.comment == null ? "" : this.comment);
		HttpRequest request = new HttpRequest();
		request.setMethod("POST");
		request.setPath("bank/transactions");
		request.setBody(params);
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
				TransactionCreator.this.billingItem.setTransaction(transaction);
				// Locked only after the transaction is stored, so the locked id matches the
				// billing item's transaction.
				TransactionLock.lock(transaction.getId());
				callback.onSuccess(fetched);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onError(error);
			}
		});
	}

	private void authorize(final TransactionCallback callback) {
		// Needs the billing item to hold a transaction, as it does after a process() that
		// succeeded.
		final String transactionId = this.billingItem.getTransaction().getId();
		// Until the server answers, the transaction is pending: if the answer is lost, the retry
		// service continues it.
		Purchase.pendingTransactions.put(transactionId, new DebitContinueTransaction(transactionId, this.analytics));
		TransactionShard.processTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Transaction transaction) {
				// The entry is dropped before the callback runs, so a completed transaction is no
				// longer pending when the caller hears of it.
				TransactionShard.removePendingTransaction(transactionId);
				TransactionCreator.this.billingItem.setTransaction(transaction);
				callback.onSuccess(TransactionCreator.this.item);
			}

			@Override
			public void onError(Error error) {
				// The server's refusal is final; without an answer the transaction stays pending.
				if (error instanceof ServerError) {
					TransactionShard.removePendingTransaction(transactionId);
				}
				// With the verdict cleared, the next process() fetches the item again and reuses
				// the transaction only if it is still open.
				TransactionCreator.this.enoughMobacoin = false;
				callback.onError(error);
			}
		});
	}

	public void cancel(final CancelCallback callback) {
		Transaction transaction = this.billingItem.getTransaction();
		// Without a transaction there is nothing to cancel on the server, so success is reported
		// at once.
		if (transaction == null) {
			callback.onCancelled();
			return;
		}
		HttpRequest request = new HttpRequest();
		request.setMethod("POST");
		request.setPath("bank/transactions/" + transaction.getId() + "/cancel");
		Debit.send(request, new RalnevanJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				// The billing item keeps its transaction and the lock is not released here.
				callback.onCancelled();
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onError(error);
			}
		});
	}

	/**
	 * Compares the user's balance with the item's price times the quantity.
	 */
	public void checkMobacoin(final MobacoinCheckCallback callback) {
		Balance.getBalance(new Balance.BalanceListener() {
			@Override
			public void onSuccess(int balance, String currencyName, String currencyImage) {
				// Kept even when it is too low, for getBalance.
				TransactionCreator.this.balance = balance;
				// For price 120 and quantity 3 the total is 360: a balance of 360 is enough, 359
				// is not.
				int total = TransactionCreator.this.item.getPrice() * TransactionCreator.this.billingItem.getQuantity();
				TransactionCreator.this.enoughMobacoin = balance >= total;
				Logger.debug("TransactionCreator", "checkMobacoin balance " + balance + " total " + total);
				if (TransactionCreator.this.enoughMobacoin) {
					callback.onEnoughMobacoin();
				} else {
					callback.onNotEnoughMobacoin();
				}
			}

			@Override
			public void onError(Error error) {
				callback.onError(error);
			}
		});
	}
}
