package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.bank.iab.IPurchaseVerifier;
import com.ralnevan.stubs.billing.InAppBillingService;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.RequestParams;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credits Google Play receipts one after the other: each is checked, sent to the bank server,
 * which verifies it and credits its Mobacoin once, and then consumed at Google. A receipt that
 * fails a step stays with Google for a later check.
 */
public final class PurchaseProcessor {

	public interface IProcessCallback {
		void onProcessed();
	}

	/** Purchase tokens being credited now, so that two checks do not send one receipt twice. */
	private static final Set<String> inFlight = new HashSet<String>();

	private final InAppBillingService service;
	private final IPurchaseVerifier verifier;
	private final BillingConfig config;
	private final String packageName;

	PurchaseProcessor(InAppBillingService service, IPurchaseVerifier verifier, BillingConfig config, String packageName) {
		this.service = service;
		this.verifier = verifier;
		this.config = config;
		this.packageName = packageName;
	}

	/** Credits each {purchase data, signature} receipt, then calls callback (when not null). */
	void process(List<String[]> receipts, IProcessCallback callback) {
		next(receipts.iterator(), callback);
	}

	private void next(final Iterator<String[]> receipts, final IProcessCallback callback) {
		if (!receipts.hasNext()) {
			if (callback != null) {
				callback.onProcessed();
			}
			return;
		}
		String[] receipt = receipts.next();
		final String token;
		try {
			token = new JSONObject(receipt[0]).getString("purchaseToken");
		} catch (JSONException e) {
			Logger.warn("PurchaseProcessor", "Receipt without a purchase token", e);
			next(receipts, callback);
			return;
		}
		if ((this.config.verifyReceipts() && (this.verifier == null || !this.verifier.verify(this.packageName, receipt[0], receipt[1])))
				|| !start(token)) {
			next(receipts, callback);
			return;
		}
		RequestParams params = new RequestParams();
		params.put("receipt", receipt[0]);
		params.put("signature", receipt[1]);
		HttpRequest request = new HttpRequest();
		request.setMethod("POST");
		request.setPath("bank/credits");
		request.setBody(params);
		Debit.send(request, new RalnevanJsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				Logger.info("PurchaseProcessor", "Receipt credited: " + json);
				if (PurchaseProcessor.this.config.consumeCredited()) {
					int code = PurchaseProcessor.this.service.consumePurchase(3, PurchaseProcessor.this.packageName, token);
					Logger.debug("PurchaseProcessor", "consumePurchase answered " + code);
				}
				finish(token);
				next(receipts, callback);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				Logger.warn("PurchaseProcessor", "Receipt not credited: " + error.getCode());
				finish(token);
				next(receipts, callback);
			}
		});
	}

	private static synchronized boolean start(String token) {
		return inFlight.add(token);
	}

	private static synchronized void finish(String token) {
		inFlight.remove(token);
	}
}
