package com.ralnevan.global.android.bank.iab;

import android.content.Context;

import com.ralnevan.stubs.billing.InAppBillingService;

/**
 * Makes the connection to the market's in-app billing service.
 */
public interface IMarketBillingServiceFactory {
	InAppBillingService create(Context context);
}
