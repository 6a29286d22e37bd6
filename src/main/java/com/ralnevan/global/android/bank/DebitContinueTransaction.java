/*
 * Resumes an existing debit transaction, identified by its id, in two phases. First,
 * continueTransaction locks the id, reads the user's balance, fetches the transaction and hands
 * both to the caller. Then authorize processes the transaction and reports the outcome to
 * analytics. The first item of the fetched transaction fills billingItem and the inherited itemId,
 * so authorize reports a real itemId only after continueTransaction has fetched a transaction that
 * has items.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;

public final class DebitContinueTransaction extends TransactionShard {

	/**
	 * Receives the fetched transaction together with the balance read before it; onError covers a
	 * failure of either request.
	 */
	public interface BalanceResultCallback {
		void onSuccess(Transaction transaction, int balance);

		void onError(Error error);
	}

	public interface TransactionCallback {
		void onSuccess(Transaction transaction);

		void onError(Error error);
	}
	
	/**
	 * Id given at construction; it keys the lock, the fetch, the processing call and every
	 * analytics report.
	 */
	private String transactionId;
	/**
	 * First item of the fetched transaction; it stays null when the transaction has no items.
	 */
	private BillingItem billingItem;
 
	public DebitContinueTransaction(String transId, IBankAnalyticsManager am) {
		this.transactionId = transId;
		this.analytics = am;
	}
	
	protected final void continueTransaction(final BalanceResultCallback callback) {
		// The lock is taken before any request is sent, keyed by this transaction's id.
		TransactionLock.lock(this.transactionId);

		/// --- 1 --- GET THE BALANCE
        Logger.debug("DebitContinueTransaction", "continueTransaction - get balance");
        // The transaction is fetched only inside the balance success path, so the balance handed
        // to the caller is always read before the transaction.
        Balance.getBalance(new Balance.BalanceListener() {
            @Override
            public final void onSuccess(int balance, String currencyName, String currencyImage) {
                Logger.debug("DebitContinueTransaction", "continueTransaction - balance success");
 
                /// --- 2 --- FETCH THE TRANSACTION
                Debit.getTransaction(DebitContinueTransaction.this.transactionId, new Debit.IGetTransactionCallback() {
                    @Override
                    public final void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                        // Only the error status is routed to onError; any other status is treated
                        // as success.
                        if (status == SimpleAPIStatus.error) {
                        	Logger.warn("DebitContinueTransaction", "continueTransaction - transaction error", error);
                        	
                            callback.onError(error);
                        } else {
                            // With an empty item list, billingItem and itemId keep their earlier
                            // values; with several items, only the first is used.
                            if (transaction.getItems().size() > 0) {
                            	DebitContinueTransaction.this.billingItem = transaction.getItems().get(0);
                            	DebitContinueTransaction.this.itemId = DebitContinueTransaction.this.billingItem.getItem().getId(); 
                            }
                            
                            callback.onSuccess(transaction, balance);
                        }
                    }
                });
            }
            
            @Override
            public final void onError(Error error) {
            	Logger.debug("DebitContinueTransaction", "continueTransaction - balance error");
                // On balance failure the transaction is never fetched, so itemId here holds
                // whatever was set before this call.
                DebitContinueTransaction.this.analytics.reportContinueTransactionFail(
                    DebitContinueTransaction.this.transactionId, DebitContinueTransaction.this.itemId, "Failed to get balance" + error.getMessage());
                
                callback.onError(error);
            }
        });
    }
	
	protected final void authorize(final TransactionCallback callback) {
		processTransaction(this.transactionId, new Debit.OnProcessTransactionComplete() {
			@Override
            public final void onError(Error error) {
            	Logger.debug("DebitContinueTransaction", "continueTransaction - authorize error");
                
            	DebitContinueTransaction.this.analytics.reportContinueTransactionFail(
                		DebitContinueTransaction.this.transactionId, 
                		DebitContinueTransaction.this.itemId, 
                		"Failed to authorize when user confirmed. " + error.getMessage());
              
	            // On authorization failure the id is passed to removePendingTransaction before the
	            // caller is told; the success path does not make this call.
	            TransactionShard.removePendingTransaction(DebitContinueTransaction.this.transactionId);
              
	            callback.onError(error);
            }

            @Override
            public final void onSuccess(Transaction trans) {
            	Logger.debug("DebitContinueTransaction", "continueTransaction - authorize success");
                DebitContinueTransaction.this.analytics.reportContinueTransactionOk(
                		DebitContinueTransaction.this.transactionId,	
                		DebitContinueTransaction.this.itemId);
            
                callback.onSuccess(trans);
            }
        });
	}
}
