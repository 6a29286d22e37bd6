package com.ralnevan.global.android.bank;

/**
 * Told once when a shard has ended, after it released the transaction lock and its listener.
 */
public interface CompletionCallback {
	void onFinished(TransactionShard shard);
}
