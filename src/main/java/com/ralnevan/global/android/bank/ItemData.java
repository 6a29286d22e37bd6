package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * An item of the app's bank inventory, as the bank server describes it.
 * </p>
 */
@PublicAPI
public final class ItemData {
	private String id;
	private String name;
	private int value;
	private String description;
	private String imageUrl;
	private boolean iapEnabled;

	public ItemData() {
	}

	/**
	 * Reads the item fields of a bank inventory entry: id, name, value (the price in Mobacoin),
	 * description, imageUrl and iapEnabled. Only id is required.
	 */
	public void setFromJson(JSONObject json) throws JSONException {
		this.id = json.getString("id");
		this.name = json.optString("name", "");
		this.value = json.optInt("value", 0);
		this.description = json.optString("description", "");
		this.imageUrl = json.optString("imageUrl", "");
		this.iapEnabled = json.optBoolean("iapEnabled", false);
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	/** The unit price in Mobacoin (the entry's "value"). */
	public int getPrice() {
		return this.value;
	}

	public String getDescription() {
		return this.description;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public boolean isIapEnabled() {
		return this.iapEnabled;
	}
}
