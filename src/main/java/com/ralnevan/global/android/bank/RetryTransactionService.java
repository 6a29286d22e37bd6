package com.ralnevan.global.android.bank;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Started by the retry alarm. Continues, one after the other, the transactions left in
 * Purchase.pendingTransactions: each is loaded again and, while still open, authorized. A
 * transaction leaves the pending ones once the server has answered for it; one whose balance or
 * transaction could not be loaded stays for the next run. The service stops itself when done,
 * at once when nobody is signed in or a debit flow holds the transaction lock.
 */
public final class RetryTransactionService extends Service {
	private boolean running;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!this.running) {
			if (!Ralnevan.__private.isLoggedIn() || TransactionLock.isLocked() || Purchase.pendingTransactions.isEmpty()) {
				stopSelf();
			} else {
				this.running = true;
				continueNext(new ArrayList<String>(Purchase.pendingTransactions.keySet()).iterator());
			}
		}
		return START_NOT_STICKY;
	}

	private void continueNext(final Iterator<String> ids) {
		if (!ids.hasNext()) {
			this.running = false;
			stopSelf();
			return;
		}
		final String transactionId = ids.next();
		TransactionShard shard = Purchase.pendingTransactions.get(transactionId);
		if (!(shard instanceof DebitContinueTransaction)) {
			continueNext(ids);
			return;
		}
		final DebitContinueTransaction continuation = (DebitContinueTransaction) shard;
		if (continuation.analytics == null) {
			continuation.analytics = Debit.analytics;
		}
		Logger.info("RetryTransactionService", "Continuing transaction " + transactionId);
		continuation.continueTransaction(new DebitContinueTransaction.BalanceResultCallback() {
			@Override
			public void onSuccess(Transaction transaction, int balance) {
				if (!Transaction.STATUS_OPEN.equals(transaction.getStatus())) {
					// Authorized or cancelled already: nothing is left to continue.
					done(transactionId, ids);
					return;
				}
				continuation.authorize(new DebitContinueTransaction.TransactionCallback() {
					@Override
					public void onSuccess(Transaction authorized) {
						done(transactionId, ids);
					}

					@Override
					public void onError(Error error) {
						// authorize has already removed it from the pending transactions.
						TransactionLock.unlock();
						continueNext(ids);
					}
				});
			}

			@Override
			public void onError(Error error) {
				Logger.warn("RetryTransactionService", "Could not load transaction " + transactionId, error);
				TransactionLock.unlock();
				continueNext(ids);
			}
		});
	}

	private void done(String transactionId, Iterator<String> ids) {
		TransactionShard.removePendingTransaction(transactionId);
		TransactionLock.unlock();
		continueNext(ids);
	}
}
