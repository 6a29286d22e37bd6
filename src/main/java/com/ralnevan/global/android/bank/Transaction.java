package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A debit transaction of the bank server: its id, its status ("open", "authorized" or
 * "cancelled") and the items it buys.
 * </p>
 */
@PublicAPI
public final class Transaction {
	static final String STATUS_OPEN = "open";

	private final String id;
	private final String status;
	private final List<BillingItem> items = new ArrayList<BillingItem>();

	Transaction(JSONObject json) throws JSONException {
		this.id = json.getString("id");
		this.status = json.getString("status");
		JSONArray entries = json.optJSONArray("items");
		if (entries != null) {
			for (int i = 0; i < entries.length(); ++i) {
				this.items.add(new BillingItem(entries.getJSONObject(i), this));
			}
		}
	}

	public String getId() {
		return this.id;
	}

	public String getStatus() {
		return this.status;
	}

	public List<BillingItem> getItems() {
		return Collections.unmodifiableList(this.items);
	}
}
