/*
 * Fetches the service variants for the running app over HTTP and hands them to a callback.
 * getServiceVariants builds a connection from the default request and points it at the variants
 * URL for the session environment and app key. It then sends a GET carrying the app version as
 * release_id. The response handler reports success with the JSON object, or an error with an Error
 * when the JSON can't be read or the request fails. A credentials configuration problem is
 * reported through the same callback as INVALID_CONFIGURATION.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service Variants API class.
 *
 */
public final class AB
{
	/**
	 * Callback interface for getServiceVariants function.
	 */
	@PrivateAPI
	public static interface IGetVariantsCallback
	{
		/**
		 * On the error paths in this file the variants are null, and on the success paths the
		 * Error is null.
		 */
		public void onVariantsReceived(final SimpleAPIStatus aStatus, final Error aError, final JSONObject someVariants);
	}
	
	/**
	 * (use for private use only)
	 * Callback interface for getServiceVariants function.
	 */
	@PrivateAPI
	public static interface IGetServiceVariantsCallback extends IGetVariantsCallback
	{
		/* intentionally empty */
	}
	
	/**
	 * (use for private use only)
	 * Callback interface for getUserSpecificDynamicConfiguration function.
	 */
	@PrivateAPI
	public static interface IGetUserSpecificDynamicConfigurationCallback
	{
		public void onUserConfiguration(final SimpleAPIStatus aStatus, final Error aError, final JSONObject someDynamicConfig);
	}
	
	/**
	 * Get Service Variants.
	 * 
	 * @param aServiceVariantsCallback callback function.
	 */
	public static void getServiceVariants(final IGetServiceVariantsCallback aServiceVariantsCallback)
	{
	    
	    try
		{
	        // Create a JSON request with get parameter
	        final Connection connection = 
	            Ralnevan.__private.createDefaultRequest().createConnection(1);
	        connection.setUrl(UrlBuilder.variantsUrl(Ralnevan.__private.getSessionConfig().getEnvironment(), Ralnevan.getInstance().getAppKey()));
	        HttpRequest req = new HttpRequest();
	        req.setMethod("GET");
	        // release_id is the app version, so the variants requested depend on the app release.
	        req.addQueryParam("release_id", Ralnevan.getInstance().getAppVersion());
	        
	        // Name of a field to unwrap from the response; the whole response is passed when null
	        String key = null;	        
	        // The handler methods run when the response arrives, which can be after
	        // getServiceVariants has returned.
	        connection.send(req, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onSuccess(org.json.JSONObject aJSONObject)
                {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "Response: " + aJSONObject.toString());
                    try {
                        // When key is set, getJSONObject throws JSONException if that field is
                        // missing or is not an object, and the catch below handles it.
                        if (key != null) {
                            aServiceVariantsCallback.onVariantsReceived(SimpleAPIStatus.success, null, aJSONObject.getJSONObject(key));
                        } else {
                            aServiceVariantsCallback.onVariantsReceived(SimpleAPIStatus.success, null, aJSONObject);
                        }
                    } catch (JSONException exception) {
                        Logger.error("RalnevanJsonHttpResponseHandler", "Couldn't get variants", exception);
                        // A JSON read failure becomes SERVER_UNEXPECTED_RESPONSE wrapping the
                        // exception, with null variants.
                        aServiceVariantsCallback.onVariantsReceived(SimpleAPIStatus.error, 
                                                   new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, exception), 
                                                   null);
                    }       
                }
                
                @Override 
	            public void onError(Error aError, JSONObject aJSONObject)
                {
                    // Only the Error reaches the caller; the error body in aJSONObject is dropped.
                    aServiceVariantsCallback.onVariantsReceived(SimpleAPIStatus.error, aError, null);
                }  
            });	                        
		}
		catch(InvalidCredentialsConfigurationException e)
	    {
	        // If this exception is thrown, the callback runs synchronously, before
	        // getServiceVariants returns.
	        Logger.error("AB", "Error getting variants: ", e);
	        aServiceVariantsCallback.onVariantsReceived(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e), null);
	    }
	}
}
