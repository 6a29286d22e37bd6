package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.common.android.social.CommonProfanity;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;

/**
 * This class provides access to the Global Profanity API, which is used to filter strings for profanity
 * 
 */
@PublicAPI
public class Profanity extends CommonAPIBase {
	
    
	/**
	 * Used to return whether the text scanned is profane.
	 * 
	 */
	@PublicAPI
	public interface ICheckProfanityCallback { 
		/**
	     * This method is called after completion of profanity scan.
		 * 
		 * @param status
		 *            The result of the request.
		 * @param error
		 *            Information about the error that occurred. This will be null if status is success.
	     * @param isProfane
	     *             Whether profanity is detected on the text scanned.
	     */
	   public void onComplete(SimpleAPIStatus status, Error error, boolean isProfane);
	}
	


	/**
     * This asynchronous function scans the text for profane content. Whether profane content
     * was detected is then sent to the callback function.
     *
     * @param text String to be scanned for profane content.
     * @param onComplete Callback method to call on completion.
     *  
     * @see ICheckProfanityCallback
     */
	public static void checkProfanity(final String text, final ICheckProfanityCallback onComplete) {

		// No session check is made here. Only InvalidParameterException is caught, so any other
		// exception from CommonProfanity.checkProfanity propagates to the caller.
		try {
			CommonProfanity.checkProfanity(
					text,
					Ralnevan.__private.getContext(),
					Ralnevan.__private.getSession().getCredentials()
							.getAccessToken(), Ralnevan.getInstance().getAppKey(),
					new CommonProfanity.ICheckProfanityCallback() {

						@Override
						public void onComplete(
								SimpleAPIStatus status,
								Error error, boolean isProfane) {
							onComplete.onComplete(status, error, isProfane);
						}
					});
		} catch (InvalidParameterException e) {
			Error error = new Error(
					ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
			// On error isProfane is reported as false. Callers must check the status before
			// reading the boolean as a scan result.
			onComplete.onComplete(SimpleAPIStatus.error, error, false);
		}

	}
	
}
