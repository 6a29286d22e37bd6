/*
 * Supplies the Google Play billing connection by passing the given context to the stub's bind;
 * each create call makes its own bind call.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Context;

import com.ralnevan.stubs.billing.InAppBillingService;

/**
 * Google Play's in-app billing service.
 */
public final class GoogleMarketBillingServiceFactory implements IMarketBillingServiceFactory {
	public GoogleMarketBillingServiceFactory() {
	}

	@Override
	public InAppBillingService create(Context context) {
		return InAppBillingService.bind(context);
	}
}
