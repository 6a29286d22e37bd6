/*
 * Holds only the callback interfaces for sending a notification, setting the enabled flag and
 * reading it. Each receives a SimpleAPIStatus and an Error, and the send and get callbacks also
 * receive their result. The private constructor keeps the class from being instantiated.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

/**
 * Callbacks of the remote notification requests made by
 * {@link com.ralnevan.ww.android.social.RemoteNotificationService}. Each runs on the main looper.
 */
@PrivateAPI
public final class CommonRemoteNotification {

	private CommonRemoteNotification() {
	}

	public interface ISendNotificationCallback {
		public void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
	}

	public interface ISetEnabledCallback {
		public void onComplete(SimpleAPIStatus status, Error error);
	}

	public interface IGetEnabledCallback {
		public void onComplete(SimpleAPIStatus status, Error error, boolean isEnabled);
	}
}
