package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.common.android.social.CommonAppdata;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.util.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Appdata class provides functionality for getting, updating
 * and deleting application specific data of the current user.
 * <br><br>
 * Application specific data is specified as key value pairs.
 */
@PublicAPI
public class Appdata extends CommonAPIBase
{
    private static String TAG = "Appdata";
    
	/**
	 * The callback interface for getEntries.
	 */
    @PublicAPI
    public interface IGetEntriesCallback
	{
        /**
         * The callback to handle method results for getEntries.
         * 
         * @param aStatus API return status success or error.
         * @param aError Error object containing the info if failure.
         * @param someValues values of the keys passed to getEntries.
         */
        public abstract void onComplete(SimpleAPIStatus aStatus, Error aError, 
                                        Map<String, String> someValues);
	}
	
	/**
	 * The callback interface for updateEntries.
	 */
    @PublicAPI
    public interface IUpdateEntriesCallback
    {
        /**
         * The callback to handle method results for updateEntries.
         * 
         * @param aStatus API return status success or error.
         * @param aError Error object containing the info if failure.
         * @param someUpdated The list of successfully updated keys.
         */
        public abstract void onComplete(SimpleAPIStatus aStatus, Error aError, 
                                        List<String> someUpdated);
    }
	
	/**
	 * The callback interface for deleteEntries.
	 */
    @PublicAPI
    public interface IDeleteEntriesCallback
    {
        /**
         * The callback to handle method results for deleteEntries.
         * 
         * @param aStatus API return status success or error.
         * @param aError Error object containing the info if failure.
         * @param someDeleted The list of successfully deleted keys.
         */
        public abstract void onComplete(SimpleAPIStatus aStatus, Error aError, 
                                        List<String> someDeleted) ;
    }
		
	/**
	 * (use for private use only)
	 * List based helpers around getEntries and updateEntries.
	 */
    @PrivateAPI
    public static class __private extends CommonAPIBase.__private
    {
        /**
         * (use for private use only)
         * All-lists version of the callback interface for getEntries.
         */
        @PrivateAPI
        public interface IGetEntriesAsListsCallback
        {
            /**
             * The callback to handle method results for getEntriesAsLists.
             * 
             * @param aStatus API return status success or error.
             * @param aError Error object containing the info if failure.
             * @param someKeys keys of successfully obtained values.
             * @param someValues values of the keys passed to getEntries.
             */
            public abstract void onListsReceived(SimpleAPIStatus aStatus, Error aError, 
                                           List<String> someKeys, List<String> someValues);
        }
        
        /**
         * (use for private use only)
         * All-lists version of the callback interface for updateEntries.
         */
        @PrivateAPI
        public interface IUpdateEntriesAsListsCallback
        {
            /**
             * The callback to handle method results for updateEntriesAsLists.
             * 
             * @param aStatus API return status success or error.
             * @param aError Error object containing the info if failure.
             * @param someUpdated The list of successfully updated keys.
             */
            public abstract void onUpdateComplete(SimpleAPIStatus aStatus, Error aError, 
                                            List<String> someUpdated);
        }
        
        /**
         * (use for private use only)
         * Helper method for exposing IGetEntries as lists of keys and values, rather
         * than a Map.
         *
         * @param someKeys keys of the entries to get.
         * @param callback callback function.
         */
        public static void getEntriesAsLists(List<String> someKeys, 
            final IGetEntriesAsListsCallback callback)
        {
            // Keys and values are collected in one pass, so keys[i] always pairs with vals[i]. The
            // order follows the returned map's iteration order, not the order of someKeys.
            getEntries(someKeys, new Appdata.IGetEntriesCallback() {

                @Override
                public void onComplete(SimpleAPIStatus aStatus, Error aError, Map<String, String> someValues)
                {
                    switch (aStatus)
                    {
                    case success:
                        // Both lists are presized to the number of returned entries. Keys that the
                        // result map does not contain are simply absent.
                        int size = someValues.size();
                        List<String> keys = new ArrayList<String>(size);
                        List<String> vals = new ArrayList<String>(size);
                        for (Map.Entry<String,String> e : someValues.entrySet()) {
                            keys.add(e.getKey());
                            vals.add(e.getValue());
                        }
                        callback.onListsReceived(aStatus, aError, keys, vals);
                        break;
                    // On error both lists are null, not empty, so callers must check the status
                    // before using them.
                    case error:
                        callback.onListsReceived(aStatus, aError, null, null);
                        break;
                    // Any status other than success or error reaches no callback at all.
                    default:
                        break;
                    }
                }
            });
        }
        
        /**
         * (use for private use only)
         * Version of updateEntries taking the keys and values as separate lists.
         * 
         * @param someKeys keys that correspond to the values to be set. The first element in
         *      the keys corresponds to the first element in the values.
         * @param someValues values to set. The first element in the values corresponds 
         *      to the first element in the keys.
         * @param callback callback function.
         */
        public static void updateEntriesAsLists(List<String> someKeys, List<String> someValues, 
                                  final IUpdateEntriesAsListsCallback callback)
        {
            // Keys and values are paired by position. For ["a","b"] and ["1","2"] the request
            // carries {a=1, b=2}. The pairing happens before the session check, so it runs even
            // when the update is then refused.
            Map<String,String> lookup = CollectionUtil.toMap(someKeys, someValues);
            updateEntries(lookup, new IUpdateEntriesCallback() {       
                @Override
                public void onComplete(SimpleAPIStatus aStatus, Error aError, List<String> someUpdated)
                {
                    callback.onUpdateComplete(aStatus, aError, someUpdated);
                }
            });        
        }
    }
	
	/**
	 * Retrieves a user's entries associated with the provided keys.
	 * 
	 * @param someKeys keys of the entries to get.
	 * @param aCallback callback function.
	 */
	public static void getEntries(List<String> someKeys, final IGetEntriesCallback aCallback)
    {
	    // Without a valid session, no request is made. The callback runs at once with
	    // COMMON_APIINVALID_SESSION and null values.
	    if (!__private.hasValidSession())
        {
	        Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
	        aCallback.onComplete(SimpleAPIStatus.error, error, null);
        }
	    else 
	    {
	        // Entries are read for the current session user only.
	        String userId = Ralnevan.__private.getSession().getUser().getId();
	        try {
	            CommonAppdata.getEntries(userId, 
	                someKeys, 
	                Ralnevan.__private.createDefaultRequest(),
	                Ralnevan.__private.getSessionConfig().getEnvironment(), 
	                Ralnevan.getInstance().getAppKey(),
	                new CommonAppdata.IGetEntriesCallback() {

                        @Override
                        public void onComplete(SimpleAPIStatus aStatus,
                                      Error aError,
                                      HashMap<String, String> someValues)
                        {
                            // The HashMap from the common layer is handed on unchanged as a Map.
                            aCallback.onComplete(aStatus, aError, someValues);
                        }
                    }
	            );
	        } catch (InvalidParameterException e) {
	            // An invalid argument is reported with its exception attached as the cause.
	            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
	            Logger.error(TAG, error.getDescription(), error);
	            aCallback.onComplete(SimpleAPIStatus.error, error, null);
	        } catch (InvalidCredentialsConfigurationException e) {
                // A credentials configuration problem is reported as RALNEVAN_NOT_INITIALIZED,
                // without the original exception.
                Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
                Logger.error(TAG, error.getDescription(), error);
                aCallback.onComplete(SimpleAPIStatus.error, error, null);
	        }
	    }
    }
    
	/**
     * Adds a user's entries associated with the keys provided in the input dictionary.
     * 
     * @param someKeyValues dictionary of keys/values.
     * @param aCallback callback function.
     */
    public static void updateEntries(Map<String, String> someKeyValues, final IUpdateEntriesCallback aCallback)
    {
        // Same session rule as getEntries: no valid session means no request, and the callback
        // gets a null list.
        if (!__private.hasValidSession())
        {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            aCallback.onComplete(SimpleAPIStatus.error, error, null);
        }
        else 
        {
            try {
                // Unlike getEntries, no user id is passed here.
                CommonAppdata.updateEntries(someKeyValues, 
                    Ralnevan.__private.createDefaultRequest(),
                    Ralnevan.__private.getSessionConfig().getEnvironment(), 
                    Ralnevan.getInstance().getAppKey(),
                    new CommonAppdata.IUpdateEntriesCallback() {
                         
                        @Override
                        public void onComplete(SimpleAPIStatus aStatus,
                                      Error aError,
                                      ArrayList<String> someUpdated)
                        {
                            // The updated-key list from the common layer is passed through
                            // unchanged. It can hold fewer keys than were sent.
                            aCallback.onComplete(aStatus, aError, someUpdated);
                        }
                    }
                );
            } catch (InvalidParameterException e) {
                Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
                Logger.error(TAG, error.getDescription(), error);
                aCallback.onComplete(SimpleAPIStatus.error, error, null);
            } catch (InvalidCredentialsConfigurationException e) {
                Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
                Logger.error(TAG, error.getDescription(), error);
                aCallback.onComplete(SimpleAPIStatus.error, error, null);
            }
        }
    }
    
	/**
     * Deletes a user's entries associated with the keys provided as input.
     * 
     * @param someKeys array of keys.
     * @param aCallback callback function.
     */
    public static void deleteEntries(List<String> someKeys, final IDeleteEntriesCallback aCallback)
    {
        // Same session rule as getEntries: no valid session means no request, and the callback
        // gets a null list.
        if (!__private.hasValidSession())
        {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            aCallback.onComplete(SimpleAPIStatus.error, error, null);
        }
        else 
        {
            try {
                CommonAppdata.deleteEntries(someKeys, 
                    Ralnevan.__private.createDefaultRequest(),
                    Ralnevan.__private.getSessionConfig().getEnvironment(), 
                    Ralnevan.getInstance().getAppKey(),
                    new CommonAppdata.IDeleteEntriesCallback() {

                        @Override
                        public void onComplete(SimpleAPIStatus aStatus,
                                      Error aError,
                                      ArrayList<String> someDeleted)
                        {
                            // The deleted-key list from the common layer is passed through
                            // unchanged.
                            aCallback.onComplete(aStatus, aError, someDeleted);                        
                        }
                    } 
                );
            } catch (InvalidParameterException e) {
                Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
                Logger.error(TAG, error.getDescription(), error);
                aCallback.onComplete(SimpleAPIStatus.error, error, null);
            } catch (InvalidCredentialsConfigurationException e) {
                Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
                Logger.error(TAG, error.getDescription(), error);
                aCallback.onComplete(SimpleAPIStatus.error, error, null);
            }
        }
    }
}
