package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.http.RalnevanJsonHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.CredentialsFactory;
import com.ralnevan.ww.android.network.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class provides methods to retrieve information about Inventory Items
 * </p>
 */
@PublicAPI
public final class Inventory {
    
	/**
     * <p>
     * Returns an item from available Ralnevan bank Items.
     * </p>
     *
     * @param iid  Item Id of Item
     * @param callback Callback to provide the Item (passes the Item object to the completion block, or null on failure.)
     */	
	public static void getItem(String iid, final IGetItemCallback callback) {
		// Forwards the getItemForId result unchanged; the item is null on failure.
		getItemForId(iid, new IGetItemForIdCallback() {
			@Override
			public final void onComplete(SimpleAPIStatus status, Error error, ItemData item) {
				callback.onComplete(status, error, item);
			}
		});
	}
	
	/**
     * <p>
     * Returns an item from available Ralnevan bank Items.
     * </p>
     *
     * @param iid  Item Id of Item
     * @param callback Callback to provide the Item (passes the Item object to the completion block, or null on failure.)
     */
	public static void getItemForId(String iid, final IGetItemForIdCallback callback) {
		Connection network;
		// iid is appended as given and is not checked for null or empty here.
		String path = "bank/inventory/@app/" + iid;
		
		try {
			// A bad credentials configuration is thrown to the caller as an unchecked exception.
			// It is not reported through the callback.
			network = Ralnevan.__private.createDefaultRequest().createClient(2);
		} catch (InvalidCredentialsConfigurationException e) {
			Logger.error("Inventory", "getItem exception:", e);
			throw new RuntimeException("Credentials are invalid");
		}
		
		// Each call builds a new client, so the session token and app key are set every time.
		network.setCredentials(CredentialsFactory.create(Ralnevan.__private.getSessionConfig().getSessionToken(), Ralnevan.getInstance().getAppKey()));
		
		// Build request and send
		HttpRequest request = new HttpRequest();
		// Only these fields are requested. They are joined into the single "fields" query
		// parameter.
		String[] fieldsArray = {"id", "name", "value", "description", "imageUrl", "iapEnabled"};

		request.setMethod("GET");
		request.setPath(path);
		request.addQueryParam("fields", StringUtil.join(Arrays.asList(fieldsArray)));
		
		network.send(request, new RalnevanJsonHttpResponseHandler(network,request) {
			@Override
			public final void onSuccess(JSONObject json) {
				Logger.debug("RalnevanJsonHttpResponseHandler", 
					 "getItem onSuccess " + ((json != null)?json.toString():"with a null response value"));
				try {
					// The reply holds an "entry" array even for one id, and only its first element
					// is used. A missing or empty array throws JSONException, which is reported as
					// SERVER_UNEXPECTED_RESPONSE with a null item.
					JSONObject json_item = json.getJSONArray("entry").getJSONObject(0);
					ItemData item = new ItemData();
					item.setFromJson(json_item);
					callback.onComplete(SimpleAPIStatus.success, null, item);
				}
				catch (JSONException e1) {
					Logger.warn("RalnevanJsonHttpResponseHandler", "getItem onSuccess with exception:", e1);
					callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e1), null);
				}
			}
			
			@Override
			public final void onError(Error error, JSONObject responseBody) {
				Logger.error("RalnevanJsonHttpResponseHandler", "onError " + error.getCode());
				callback.onComplete(SimpleAPIStatus.error, error, null);

			};

		});
	}
	
	/**
     * <p>
     * Returns one or more items from available Ralnevan bank Items.
     * </p>
     *
     * @param iids  List of Item Ids of Item
     * @param callback Callback to provide the Items (passes the list of Item objects to the completion block.)
     */
	public static void getItemsForIds(List<String> iids, final IGetItemsForIdsCallback callback) {
		Connection network;
		
		// A null or empty list is rejected through the callback, with an empty list, before any
		// network work.
		if (iids == null || iids.isEmpty()) {
			callback.onComplete(SimpleAPIStatus.error, 
								new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, null),
								new ArrayList<ItemData>());
			return;
		}
		
		try {
			// As in getItemForId, invalid credentials throw instead of reaching the callback.
			network = Ralnevan.__private.createDefaultRequest().createClient(2);
		} catch (InvalidCredentialsConfigurationException e) {
			Logger.warn("Inventory", "getItemsForIds exception:", e);
			throw new RuntimeException("Credentials are invalid");
		}
		
		// Ids are joined with commas and the substring drops the trailing one; ["a","b"] gives
		// "a,b". The check above guarantees at least one id.
		StringBuilder iid = new StringBuilder();
		for (String id : iids) {
			iid.append(id + ",");
		}
		String path = "bank/inventory/@app/" + iid.substring(0, iid.length() - 1);
		
		network.setCredentials(CredentialsFactory.create(Ralnevan.__private.getSessionConfig().getSessionToken(), Ralnevan.getInstance().getAppKey()));

		// Build request and send
		HttpRequest request = new HttpRequest();
		String[] fieldsArray = {"id", "name", "value", "description", "imageUrl", "iapEnabled"};

		request.setMethod("GET");
		request.setPath(path);
		request.addQueryParam("fields", StringUtil.join(Arrays.asList(fieldsArray)));
		
		network.send(request, new RalnevanJsonHttpResponseHandler(network,request) {
			@Override
			public final void onSuccess(JSONObject json) {
				List<ItemData> itemList = new ArrayList<ItemData>();
				
		        Logger.debug("RalnevanJsonHttpResponseHandler", 
		                "getItemsForIds onSuccess " + ((json != null)?json.toString():"with a null response value"));

		        JSONObject json_items_entry = null;
		        
				try {
					JSONArray json_items = json.getJSONArray("entry");
					
					// Items are parsed in server order. If parsing fails, the callback gets the
					// items parsed so far together with the error.
					for (int i = 0; i< json_items.length(); ++i) {
						json_items_entry = json_items.getJSONObject(i);
						ItemData item = new ItemData();
						item.setFromJson(json_items_entry);
						itemList.add(item);
					}
					callback.onComplete(SimpleAPIStatus.success, null, itemList);
				}
				catch (JSONException e1) {
					Logger.error("RalnevanJsonHttpResponseHandler", "getItemsForIds success response with parsing error ", e1);
					Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e1);
					callback.onComplete(SimpleAPIStatus.error, error, itemList);
				}
				
			}
			
			@Override
			public final void onError(Error error, JSONObject responseBody) {
				Logger.error("RalnevanJsonHttpResponseHandler", "onError " + error.getCode());
				// A network error reports a new empty list, never null.
				callback.onComplete(SimpleAPIStatus.error, error, new ArrayList<ItemData>());
			};

		});
	}
	
	/**
	 * <p>Callback used to provide results from getItem.</p>
	 */
	@PublicAPI
	public static interface IGetItemCallback {
		/**
		 * <p>Invoked upon getItem completion.</p>
		 *
		 * @param status Result status of the request.
		 * @param error  Error Object error in case of result status error.
		 * @param item  Item Object matching the item Id if request was successful, otherwise null.
		 */
		public void onComplete(SimpleAPIStatus status, Error error, ItemData item);
	}
	
	/**
	 * <p>Callback used to provide results from getItemForId.</p>
	 */
	@PublicAPI
	public static interface IGetItemForIdCallback {
		/**
		 * <p>Invoked upon getItemForId async completion.</p>
		 *
		 * @param status Result status of the request.
		 * @param error  Error Object error in case of result status error.
		 * @param item  Item Object matching the item Id if request was successful, otherwise null.
		 */
		public void onComplete(SimpleAPIStatus status, Error error, ItemData item);
	}
	
	/**
	 * <p>Callback used to provide results from getItemsForIds.</p>
	 */
	@PublicAPI
	public static interface IGetItemsForIdsCallback {
		/**
		 * <p>Invoked upon getItemsForIds async completion.</p>
		 *
		 * @param status Result status of the request.
		 * @param error  Error Object matching the error in case of result status error.
		 * @param items  List of Item Objects in case of success; on error the items parsed so far, or an empty list.
		 */
		public void onComplete(SimpleAPIStatus status, Error error, List<ItemData> items);
	}
}
