package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A quantity of one inventory item to be bought with Mobacoin. Once a debit flow has created the
 * bank transaction for it, getTransaction returns that transaction.
 * </p>
 */
@PublicAPI
public final class BillingItem {
	private final ItemData item;
	private final int quantity;
	private Transaction transaction;

	public BillingItem(ItemData item, int quantity) {
		this.item = item;
		this.quantity = quantity;
	}

	/** One entry of a transaction's "items": {"item":{...},"quantity":n}. */
	BillingItem(JSONObject json, Transaction transaction) throws JSONException {
		this.item = new ItemData();
		this.item.setFromJson(json.getJSONObject("item"));
		this.quantity = json.getInt("quantity");
		this.transaction = transaction;
	}

	public ItemData getItem() {
		return this.item;
	}

	public int getQuantity() {
		return this.quantity;
	}

	/** The transaction this item is bought in, or null before one was created. */
	public Transaction getTransaction() {
		return this.transaction;
	}

	void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}
}
