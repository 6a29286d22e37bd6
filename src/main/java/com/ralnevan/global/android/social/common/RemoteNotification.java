package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.common.android.social.CommonRemoteNotification;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.social.RemoteNotificationService;

import java.util.List;

/**
 * This class provides access to the Global RemoteNotification API, which allows applications to send remote
 * notifications to other users and change the notification settings associated with the current
 * application.
 * 
 */
@PublicAPI
public class RemoteNotification extends CommonAPIBase {
    	
    /**
     * Used to return the results of a request for sending remote notification.
     *
     */
    @PublicAPI
    public interface ISendCallback {
        /**
         * This method is called when sending remote notification has completed.
    	 * 
    	 * @param status
    	 *            The result of the request.
    	 * @param error
    	 *            Information about the error that occurred. This will be
    	 *            null if status is success.
    	 * @param response
    	 *            The response to the remote notification request.
         */
        public void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
    }

    /**
     * Used to return the results of a request for setting remote notifications enabled.
     * 
     */
    @PublicAPI
    public interface ISetRemoteNotificationsEnabledCallback {
        /**
         * This method is called when {@link #setRemoteNotificationsEnabled(boolean, ISetRemoteNotificationsEnabledCallback)} has completed.
    	 * 
    	 * @param status
    	 *            The result of the request.
    	 * @param error
    	 *            Information about the error that occurred. This will be
    	 *            null if status is success.
         */
        public void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Used to return the results of a request for determining if remote notifications are enabled.
     * 
     */
    @PublicAPI
    public interface IGetRemoteNotificationsEnabledCallback {
        /**
         * This method is called when {@link #getRemoteNotificationsEnabled(IGetRemoteNotificationsEnabledCallback)} have completed.
    	 * 
    	 * @param status
    	 *            The result of the request.
    	 * @param error
    	 *            Information about the error that occurred. This will be
    	 *            null if status is success.
    	 * @param isEnabled
    	 *            Whether remote notifications are enabled.
         */
        public void onComplete(SimpleAPIStatus status, Error error, boolean isEnabled);
    }
    
    /**
	 * This method sends a remote notification to another user.
	 * 
	 * @param recipientId
	 *            The ID of the remote notification recipient.
	 * 
	 * @param data
	 *            The remote notification payload.
	 * 
	 * @param callback
	 *            This method is called when sending remote notification has
	 *            completed.
	 */
    public static void send(final String recipientId, final RemoteNotificationPayload data,
			final ISendCallback callback) {
		// The session check lives in __private.sendPayload. Every send path, including the
		// SDK-internal ones, passes through it.
		__private.sendPayload(recipientId, data, new CommonRemoteNotification.ISendNotificationCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response) {
				callback.onComplete(status, error, response);
			}
		});
    }
    
	/**
	 * Sets the remote notification enabled / disabled state for the current
	 * user/ application.
	 * 
	 * @param enabled
	 *            Desired enabled / disabled state.
	 * @param callback
	 *            This method is called when setting Remote Notification status
	 *            has been completed.
	 */
	public static void setRemoteNotificationsEnabled(final boolean enabled, final ISetRemoteNotificationsEnabledCallback callback) {
		// The session check and its error callback live in
		// __private.updateRemoteNotificationsEnabled.
		__private.updateRemoteNotificationsEnabled(enabled, new CommonRemoteNotification.ISetEnabledCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error) {
				callback.onComplete(status, error);
			}
		});
    }
    
    /**
     * 
     * Queries whether or not remote notifications have been enabled for the current application and user. 
     * 
     * @param callback This method is called when querying Remote Notification status has completed.
     * 
     * @see IGetRemoteNotificationsEnabledCallback
     * 
     */
    public static void getRemoteNotificationsEnabled(final IGetRemoteNotificationsEnabledCallback callback) {
    	// On an invalid session the callback reports false. There, false means no answer was
    	// obtained, not that notifications are disabled.
    	__private.queryRemoteNotificationsEnabled(new CommonRemoteNotification.IGetEnabledCallback() {

			@Override
			public void onComplete(SimpleAPIStatus status, Error error, boolean isEnabled) {
				callback.onComplete(status, error, isEnabled);
			}
		});
    }

    /**
     * Private methods for use by the SDK only.
     * 
     */
    @PrivateAPI
    public static class __private extends CommonAPIBase.__private {
    	
    	/**
    	 * Shared by getRemoteNotificationsEnabled. The log message is looked up by the resource
    	 * name ralnevan_invalid_session.
    	 */
    	public static void queryRemoteNotificationsEnabled(final CommonRemoteNotification.IGetEnabledCallback callback) {
    		if (!__private.hasValidSession()) {
                Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.d("RemoteNotification", RalnevanResource.getString(
                        RalnevanResource.getStringId("ralnevan_invalid_session")), error);
                callback.onComplete(SimpleAPIStatus.error, error, false);
    		} else {
    			RemoteNotificationService.getRemoteNotificationsEnabled(
    					Ralnevan.__private.getSession().getCredentials().getAccessToken(),
    					Ralnevan.getInstance().getAppKey(),
    					Ralnevan.__private.getContext(),
    					callback);
    		}
    	}
    	
		/**
		 * The payload is built before anything is sent. If extrasKeys and extrasValues differ in
		 * length, the callback gets INVALID_DATA with a null response before this method returns,
		 * and nothing is sent.
		 */
		public static void sendToRecipientId(final String recipientId, final String message, final int badgeCount, final String soundId, final String collapseKey, final String style, final String iconUrl, final List<String> extrasKeys, final List<String> extrasValues, final ISendToRecipientCallback callback) {
			RemoteNotificationPayload rnpayload = buildPayload(
					message, badgeCount, soundId, collapseKey, style, iconUrl, extrasKeys, extrasValues);			
			if (null == rnpayload) {
				callback.onSent(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
			} else {
				// This goes through the public send, so the session check in sendPayload still
				// applies.
				RemoteNotification.send(recipientId, rnpayload, new ISendCallback() {
                    @Override
                    public void onComplete(SimpleAPIStatus status, Error error,
                            RemoteNotificationResponse response) {
                        callback.onSent(status, error, response);		
                    }
                });
			}			
		}		
		
		/**
		 * Works like sendToRecipientId but addresses the user by user.getId(). user must be
		 * non-null, though it is only dereferenced once the payload has been built.
		 */
		public static void sendToUser(final User user, final String message, final int badgeCount, final String soundId, final String collapseKey, final String style, final String iconUrl, final List<String> extrasKeys, final List<String> extrasValues, final ISendToRecipientCallback callback) {
			RemoteNotificationPayload rnpayload = buildPayload(
					message, badgeCount, soundId, collapseKey, style, iconUrl, extrasKeys, extrasValues);			
			if (null == rnpayload) {
				callback.onSent(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
			} else {
				RemoteNotification.send(user.getId(), rnpayload, new ISendCallback() {					
                    @Override
                    public void onComplete(SimpleAPIStatus status, Error error,
                            RemoteNotificationResponse response) {
                        callback.onSent(status, error, response);						
                    }					
				});
			}
		}
				
		public static void sendPayload(final String userId, final RemoteNotificationPayload payload,
				final CommonRemoteNotification.ISendNotificationCallback callback) {
			// Without a valid session nothing is sent. The callback gets an error and a null
			// response before this method returns.
			if (!__private.hasValidSession()) {
				Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.d("RemoteNotification", RalnevanResource.getString(
						RalnevanResource.getStringId("ralnevan_invalid_session")), error);
				callback.onComplete(SimpleAPIStatus.error, error, null);
			} else {
				RemoteNotificationService.send(userId, payload,
						Ralnevan.__private.getSession().getCredentials().getAccessToken(),
						Ralnevan.getInstance().getAppKey(),
						Ralnevan.__private.getContext(), callback);
			}
		}

		public static void updateRemoteNotificationsEnabled(boolean isEnabled, final CommonRemoteNotification.ISetEnabledCallback callback) {
			if (!__private.hasValidSession()) {
				Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.d("RemoteNotification", RalnevanResource.getString(
						RalnevanResource.getStringId("ralnevan_invalid_session")), error);
				callback.onComplete(SimpleAPIStatus.error, error);
			} else {
				RemoteNotificationService.setRemoteNotificationsEnabled(isEnabled, Ralnevan.__private.getSession().getCredentials().getAccessToken(), Ralnevan
						.getInstance().getAppKey(), Ralnevan.__private.getContext(), callback);
			}
		}
		
		/**
		 * Fixed fields are set first, then badge and sound are added as string extras, then the
		 * caller's extras. extrasKeys and extrasValues must both be non-null, because their sizes
		 * are read.
		 */
		private static RemoteNotificationPayload buildPayload(String message,
				int badgeCount, String soundId, String collapseKey, String style,
				String iconUrl, List<String> extrasKeys, List<String> extrasValues) {
			RemoteNotificationPayload rnpayload = new RemoteNotificationPayload();
			rnpayload.setMessage(message);
			rnpayload.setStyle(style);
			rnpayload.setIconUrl(iconUrl);
			rnpayload.setCollapseKey(collapseKey);
			// Numbers travel as text, so a badgeCount of 3 becomes "3". By string concatenation, a
			// null soundId becomes "null".
			rnpayload.putExtra("badge", badgeCount + "");
			rnpayload.putExtra("sound", soundId + "");
			// The length check runs after the fixed fields are set. A mismatch discards the whole
			// payload, so no partly built payload is returned.
			if (extrasKeys.size() != extrasValues.size()) {
				Logger.e("RemoteNotification", "extrasKeys and extrasValues do not have equal length");
				return null;
			}
			// Keys and values pair by index: keys [a, b] with values [x, y] give a=x and b=y.
			for (int i = 0; i < extrasKeys.size(); i++) {
				rnpayload.putExtra(extrasKeys.get(i), extrasValues.get(i));
			}
			return rnpayload;
		}
		
		/**
		 * This interface is the callback interface for use only by community modules implementing
		 * the remote notification framework. 
		 *
		 */
		@PrivateAPI
		public interface ISendToRecipientCallback {
			/**
			 * The status, error and response are forwarded from send. The response is null when
			 * the payload could not be built or the session was invalid.
			 */
			public void onSent(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
		}
		
		
    }
}
