package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.iab.IMarketBillingServiceFactory;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.stubs.billing.InAppBillingService;

/**
 * Credits the Mobacoin of Google Play purchases that were paid but not yet credited: it asks the
 * billing service for the app's owned purchases and hands their receipts to a PurchaseProcessor.
 */
public final class CreditPurchaseCoordinator {
	private final Activity activity;
	private final GoogleResponseHandler responseHandler;
	private final BillingConfig config;
	private final PurchaseProcessor.IProcessCallback listener;

	/**
	 * @param listener Told when checkGoogleReceipt has processed the receipts; may be null.
	 */
	public CreditPurchaseCoordinator(Activity activity, GoogleResponseHandler responseHandler, BillingConfig config,
			PurchaseProcessor.IProcessCallback listener) {
		this.activity = activity;
		this.responseHandler = responseHandler;
		this.config = config;
		this.listener = listener;
	}

	/** Credits the owned purchases when a user is signed in; does nothing otherwise. */
	public void checkGoogleReceipt() {
		if (!Ralnevan.__private.isLoggedIn()) {
			Logger.debug("CreditPurchaseCoordinator", "checkGoogleReceipt - nobody is signed in");
			return;
		}
		checkAndProcessOrphanedReceipt(this.listener);
	}

	/** Credits the owned purchases for the signed-in user, then calls callback (when not null). */
	public void checkAndProcessOrphanedReceipt(PurchaseProcessor.IProcessCallback callback) {
		IMarketBillingServiceFactory factory = Ralnevan.__private.getBillingServiceFactory();
		InAppBillingService service = factory.create(this.activity);
		String packageName = this.activity.getPackageName();
		new PurchaseProcessor(service, Ralnevan.__private.getPurchaseVerifier(), this.config, packageName)
				.process(this.responseHandler.getReceipts(service.getPurchases(3, packageName, InAppBillingService.ITEM_TYPE_INAPP, null)), callback);
	}
}
