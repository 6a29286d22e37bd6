/*
 * Receives the bank's analytics events; Debit.analytics implements it by sending each event with
 * its arguments as a JSON payload, and null arguments become JSON null.
 */
package com.ralnevan.global.android.bank;

/**
 * Receives the bank's analytics events.
 */
public interface IBankAnalyticsManager {
	void reportContinueTransactionFail(String transactionId, String itemId, String reason);

	void reportContinueTransactionOk(String transactionId, String itemId);

	/**
	 * currency and price arrive as text, so the analytics payload carries them unchanged.
	 */
	void reportMobaIapIntentOk(String store, String itemId, String currency, String price);

	void reportMobaIapIntentCncl(String store, String itemId, String currency, String price);
}
