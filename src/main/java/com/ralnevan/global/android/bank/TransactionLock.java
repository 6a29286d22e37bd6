package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.logging.Logger;

/**
 * One process-wide lock on the transaction being worked on. While it is held, no new debit flow
 * starts and the retry service leaves the pending transactions alone.
 */
public final class TransactionLock {
	private static String transactionId;

	private TransactionLock() {
	}

	public static synchronized void lock(String id) {
		Logger.debug("TransactionLock", "lock " + id);
		transactionId = id;
	}

	/** Safe to call when nothing is locked. */
	public static synchronized void unlock() {
		transactionId = null;
	}

	static synchronized boolean isLocked() {
		return transactionId != null;
	}
}
