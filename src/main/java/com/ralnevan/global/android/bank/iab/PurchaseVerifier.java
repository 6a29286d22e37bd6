package com.ralnevan.global.android.bank.iab;

import com.ralnevan.global.android.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks that a receipt is a purchased (purchaseState 0) order of this app with a product, a
 * purchase token and a signature. The signature itself is checked by the bank server, which
 * credits the receipt.
 */
public final class PurchaseVerifier implements IPurchaseVerifier {
	public PurchaseVerifier() {
	}

	@Override
	public boolean verify(String packageName, String purchaseData, String signature) {
		if (purchaseData == null || signature == null || signature.length() == 0) {
			return false;
		}
		try {
			JSONObject purchase = new JSONObject(purchaseData);
			return purchase.getString("packageName").equals(packageName)
					&& purchase.getInt("purchaseState") == 0
					&& purchase.getString("orderId").length() > 0
					&& purchase.getString("productId").length() > 0
					&& purchase.getString("purchaseToken").length() > 0;
		} catch (JSONException e) {
			Logger.warn("PurchaseVerifier", "Malformed receipt", e);
			return false;
		}
	}
}
