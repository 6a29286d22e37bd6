package com.ralnevan.global.android.bank.iab;

/**
 * Checks a Google Play receipt before it is sent to the bank server for credit.
 */
public interface IPurchaseVerifier {
	/**
	 * @return true when purchaseData is a paid purchase of packageName with a signature.
	 */
	boolean verify(String packageName, String purchaseData, String signature);
}
