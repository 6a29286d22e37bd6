package com.ralnevan.global.android.bank;

import android.os.Bundle;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.stubs.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the answers of Google Play's in-app billing service.
 */
public final class GoogleResponseHandler {
	public GoogleResponseHandler() {
	}

	boolean isOk(int responseCode) {
		return responseCode == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * The receipts of a getPurchases answer as {purchase data, signature} pairs; none when the
	 * answer is not OK or the two lists do not pair up.
	 */
	List<String[]> getReceipts(Bundle purchases) {
		int code = purchases.getInt(InAppBillingService.RESPONSE_CODE, -1);
		ArrayList<String> data = purchases.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatures = purchases.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
		if (!isOk(code) || data == null || signatures == null || data.size() != signatures.size()) {
			Logger.warn("GoogleResponseHandler", "getPurchases answered " + code);
			return Collections.emptyList();
		}
		List<String[]> receipts = new ArrayList<String[]>();
		for (int i = 0; i < data.size(); ++i) {
			receipts.add(new String[] {data.get(i), signatures.get(i)});
		}
		return receipts;
	}
}
