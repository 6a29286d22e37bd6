package com.ralnevan.global.android.bank;

/**
 * How Google Play receipts are handled: whether they are checked on the device before the bank
 * server credits them, and whether a credited purchase is consumed at Google.
 */
public final class BillingConfig {
	private static final BillingConfig instance = new BillingConfig(true, true);

	private final boolean verifyReceipts;
	private final boolean consumeCredited;

	private BillingConfig(boolean verifyReceipts, boolean consumeCredited) {
		this.verifyReceipts = verifyReceipts;
		this.consumeCredited = consumeCredited;
	}

	public static BillingConfig getInstance() {
		return instance;
	}

	public BillingConfig create(boolean verifyReceipts, boolean consumeCredited) {
		return new BillingConfig(verifyReceipts, consumeCredited);
	}

	boolean verifyReceipts() {
		return this.verifyReceipts;
	}

	boolean consumeCredited() {
		return this.consumeCredited;
	}
}
