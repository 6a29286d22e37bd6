package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.common.android.social.CommonPeople;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides access to the Global People API, which allows you access
 * to profile information about users and their relationship to the signed in
 * user.
 * 
 */
@PublicAPI
public class People extends CommonAPIBase {

	/**
	 * Used to return the results of a request for friends of a user.
	 * 
	 */
	@PublicAPI
	public interface IGetFriendsCallback {
		/**
		 * This method is called when a friends list has been received.
		 * 
		 * @param status
		 *            The result of the request.
		 * @param error
		 *            Information about the error that occurred. This will be
		 *            null if status is success.
		 * @param users
		 *            The list of friends that were returned for this request
		 */
		public void onComplete(SimpleAPIStatus status, Error error,
				List<User> users, int startOffset, int totalPossibleResultCount);
	}

	/**
	 * Used to return the results of a request for a single user.
	 * 
	 */
	@PublicAPI
	public interface IGetUserCallback {
		/**
		 * This method is called when a user has been retrieved.
		 * 
		 * @param status
		 *            The result of the request.
		 * @param error
		 *            Information about the error that occurred. This will be
		 *            null if status is success.
		 * @param user
		 *            The user that was requested.
		 */
		public void onComplete(SimpleAPIStatus status, Error error, User user);
	}

	/**
	 * Used to return the results of a request for a multiple users.
	 * 
	 */
	@PublicAPI
	public interface IGetUsersCallback {
		/**
		 * This method is called when users have been retrieved.
		 * 
		 * @param status
		 *            The result of the request.
		 * @param error
		 *            Information about the error that occurred. This will be
		 *            null if status is success.
		 * @param users
		 *            The list of users that were retrieved.
		 */
		public void onComplete(SimpleAPIStatus status, Error error,
				List<User> users);
	}

	/**
	 * Used to return the results of a request for the current user.
	 * 
	 */
	@PublicAPI
	public interface IGetCurrentUserCallback {
		/**
		 * This method is called when the current user has been retrieved.
		 * 
		 * @param status
		 *            The result of the request.
		 * @param error
		 *            Information about the error that occurred. This will be
		 *            null if status is success.
		 * @param user
		 *            The current user
		 */
		public void onComplete(SimpleAPIStatus status, Error error, User user);
	}

	/**
	 * 
	 * This method asynchronously retrieves the user object for the currently
	 * logged in user.
	 * 
	 * The locally cached user is returned if present; otherwise the current
	 * user is requested.
	 * 
	 * @param onComplete
	 *            Callback method to handle a response from this method.
	 * @see IGetCurrentUserCallback#onComplete
	 */
	public static void getCurrentUser(final IGetCurrentUserCallback onComplete) {
		// Session state is checked with Ralnevan.__private.isSessionActive here, while the other
		// requests in this class use hasValidSession. On failure the callback runs before this
		// method returns, with a null user.
		if (!Ralnevan.__private.isSessionActive()) {
			Error internalErr = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
			Logger.d("People", "Invalid session", internalErr);
			onComplete.onComplete(SimpleAPIStatus.error, internalErr, null);
			return;
		}
		// A cached current user skips the network call. The callback then fires before this method
		// returns, with success and a null error.
		User user = Ralnevan.__private.getSession().getUser();
		if (user == null) {
			try {
				// On a cache miss the current user is fetched through CommonPeople. This call
				// sends the app ID from the credentials, while the other requests here send
				// Ralnevan.getInstance().getAppKey().
				CommonPeople.getCurrentUser(Ralnevan.__private.getContext(), Ralnevan.__private.getSession().getCredentials()
						.getAccessToken(), Ralnevan.__private.getSession().getCredentials().getAppId(),
						new CommonPeople.IGetCurrentUserCallback() {
							@Override
							public void onComplete(SimpleAPIStatus status, Error error,
									User user) {
								onComplete.onComplete(status, error, user);
							}
						});
			} catch (InvalidCredentialsConfigurationException ie) {
				// Only InvalidCredentialsConfigurationException is caught here. It is reported
				// through the callback as RALNEVAN_NOT_INITIALIZED rather than thrown.
				Error internalErr = new Error(
						ErrorMap.RALNEVAN_NOT_INITIALIZED, ie);
				Logger.d("People", "Ralnevan not initialize",
						internalErr);
				onComplete.onComplete(SimpleAPIStatus.error, internalErr, null);
			}
		} else {
			onComplete.onComplete(SimpleAPIStatus.success, null, user);
		}
	}

	/**
	 * 
	 * This method retrieves user information about a specific user id.
	 * 
	 * @param userId
	 *            The id of the user to retrieve
	 * @param onComplete
	 *            Callback method to call on completion.
	 * 
	 * @see IGetUserCallback
	 */
	public static void getUser(String userId, final IGetUserCallback onComplete) {
		// The single ID is wrapped in a one-element list so the lookup reuses getUsers, including
		// its session check and argument handling.
		List<String> userIds = new ArrayList<String>();
		userIds.add(userId);
		getUsers(userIds, new IGetUsersCallback() {
			public void onComplete(SimpleAPIStatus status, Error error,
					List<User> users) {
				// Only the first returned user is used. A null or empty list still forwards the
				// original status and error, so a success status can arrive with a null user.
				if (users != null && users.size() > 0)
					onComplete.onComplete(status, error, users.get(0));
				else
					onComplete.onComplete(status, error, null);
			}
		});
	}

	/**
	 * 
	 * This method retrieves a list of user objects for a list of given user
	 * IDs.
	 * 
	 * @param userIds
	 *            The IDs of the users to retrieve
	 * @param onComplete
	 *            Callback method to call on completion.
	 * 
	 * @see IGetUsersCallback
	 */
	public static void getUsers(List<String> userIds,
			final IGetUsersCallback onComplete) {
		// Without a valid session no request is made. The callback gets an error status and a null
		// list before this method returns.
		if (!__private.hasValidSession()) {
			Error internalErr = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
			Logger.d("People", "Invalid session", internalErr);
			onComplete.onComplete(SimpleAPIStatus.error, internalErr, null);
			return;
		}
		try {
			// Argument problems reported by CommonPeople.getUsers arrive as
			// InvalidParameterException. They are mapped to COMMON_APIMETHOD_INVALID_ARGUMENT
			// below and never thrown to the caller.
			CommonPeople.getUsers(userIds,
					Ralnevan.__private.getContext(), Ralnevan.__private.getSession().getCredentials()
							.getAccessToken(), Ralnevan.getInstance().getAppKey(),
					new CommonPeople.IGetUsersCallback() {
						@Override
						public void onComplete(SimpleAPIStatus status, Error error,
								List<User> users) {
							onComplete.onComplete(status, error, users);
						}
					});
		} catch (InvalidParameterException e) {
			Error internalErr = new Error(
					ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT,
					e);
			Logger.d("People",
					"Invalid parameters. Missing user id's", internalErr);
			onComplete.onComplete(SimpleAPIStatus.error, internalErr, null);
		}
	}

	/**
	 * 
	 * Retrieves the friends for the given user ID.
	 * 
	 * @param userId
	 *            The id of the user for which to retrieve the friends.
	 * @param pageSize
	 *            The number of friends to retrieve in this request
	 * @param start
	 *            The offset from start to return friends at.
	 * @param onComplete
	 *            Callback method to call on completion.
	 * 
	 * @see IGetFriendsCallback
	 */
	public static void getFriends(String userId, final int pageSize,
			final int start, final IGetFriendsCallback onComplete) {

		// No request is made on an invalid session, so the paging values are reported as 0 and 0.
		if (!__private.hasValidSession()) {
			Error internalErr = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
			Logger.d("People", "Invalid session", internalErr);
			onComplete.onComplete(SimpleAPIStatus.error, internalErr, null, 0,
					0);
			return;
		}
		try {
			// pageSize and start are passed through unchecked. Any validation happens in
			// CommonPeople.getFriends and comes back as InvalidParameterException.
			CommonPeople.getFriends(userId, pageSize, start,
					Ralnevan.__private.getContext(),
					Ralnevan.__private.getSession().getCredentials().getAccessToken(),
					Ralnevan.getInstance().getAppKey(),
					new CommonPeople.IGetFriendsCallback() {
						@Override
						public void onComplete(SimpleAPIStatus status, Error error,
								List<User> friends, int startIndex,
								int totalResults) {
							// The offset and total are forwarded exactly as received, not
							// recomputed from pageSize and start.
							onComplete.onComplete(status, error, friends,
									startIndex, totalResults);
						}
					});
		} catch (InvalidParameterException e) {
			Error internalErr = new Error(
					ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
			Logger.d("People", "Missing user id", internalErr);
			// Every error path of this method reports a null list, offset 0 and total 0.
			onComplete.onComplete(SimpleAPIStatus.error, internalErr, null, 0,
					0);
		} catch (InvalidCredentialsConfigurationException ie) {
			// A missing credentials configuration maps to RALNEVAN_NOT_INITIALIZED, although the log
			// text says invalid session.
			Error internalErr = new Error(
					ErrorMap.RALNEVAN_NOT_INITIALIZED, ie);
			Logger.d("People", "Invalid session", internalErr);
			onComplete.onComplete(SimpleAPIStatus.error, internalErr, null, 0,
					0);
		}
	}

	/**
	 * 
	 * Retrieves the friends for the given user
	 * 
	 * @param user
	 *            The user for which to retrieve the friends.
	 * @param pageSize
	 *            The number of friends to retrieve in this request
	 * @param start
	 *            The offset from start to return friends at.
	 * @param onComplete
	 *            Callback method to call on completion.
	 * 
	 * @see IGetFriendsCallback
	 * 
	 */
	public static void getFriends(User user, final int pageSize,
			final int start, final IGetFriendsCallback onComplete) {
		// user must be non-null. Its ID is read before any session check, so a null user throws
		// NullPointerException instead of reaching the callback.
		getFriends(user.getId(), pageSize, start, onComplete);
	}

	/**
	 * Interface definition for callback to be invoked when
	 * {@link #getFriendsWithGame(String, int, int, IGetFriendsWithGameCallback)} complete.
	 */
	@PublicAPI
	public interface IGetFriendsWithGameCallback {
		/**
		 * Called when {@link #getFriendsWithGame(String, int, int, IGetFriendsWithGameCallback)} complete.
		 * 
		 * @param status
		 *            The result of the request.
		 * @param error
		 *            Information about the error that occurred or {@code null}
		 *            if no error occurred.
		 * @param users
		 *            The playing friends.
		 * @param startIndex
		 * 			  The start index of response.
		 * @param totalResults
		 * 			  Number of friends who also plays the same game
		 * 
		 * @see People#getFriendsWithGame(String, int, int,
		 *      IGetFriendsWithGameCallback)
		 */
		public void onComplete(SimpleAPIStatus status, Error error,
				List<User> users, int startIndex, int totalResults);
	}

	/**
	 * 
	 * This method retrieves Ralnevan players who are friends of the indicated
	 * user ID and also are playing this application.
	 * 
	 * @param userId		The ID of the user whose friends to retrieve.
	 * @param pageSize		The number of friends to retrieve in this request.
	 * @param start		The offset from start to return friends at.
	 * @param onComplete	This method is called when a friends list has been received.
	 * 
	 * @see IGetFriendsWithGameCallback
	 * 
	 */
	public static void getFriendsWithGame(String userId,
			final int pageSize, final int start,
			final IGetFriendsWithGameCallback onComplete) {

		// Same rule as getFriends: an error status, a null list, 0 and 0, delivered before this
		// method returns.
		if (!__private.hasValidSession()) {
			Error internalErr = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
			Logger.d("People", "Invalid session", internalErr);
			onComplete.onComplete(SimpleAPIStatus.error, internalErr, null,
					0, 0);
			return;
		}
		try {
			// Validation and credential failures from CommonPeople are caught below and turned
			// into callback errors, so this method does not throw them.
			CommonPeople
					.getFriendsWithGame(userId, pageSize, start, Ralnevan.__private
							.getContext(), Ralnevan.__private.getSession().getCredentials()
							.getAccessToken(), Ralnevan.getInstance().getAppKey(),
							new CommonPeople.IGetFriendsWithGameCallback() {
								@Override
								public void onComplete(
										SimpleAPIStatus status,
										Error error, List<User> users,
										int startIndex, int totalResults) {
									onComplete.onComplete(status, error, users,
											startIndex, totalResults);
								}
							});
		} catch (InvalidParameterException e) {
			Error internalErr = new Error(
					ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
			Logger.d("People", "Missing user id", internalErr);
			onComplete.onComplete(SimpleAPIStatus.error, internalErr, null,
					0, 0);
		} catch (InvalidCredentialsConfigurationException ie) {
			Error internalErr = new Error(
					ErrorMap.RALNEVAN_NOT_INITIALIZED, ie);
			Logger.d("People", "Invalid session", internalErr);
			onComplete.onComplete(SimpleAPIStatus.error, internalErr, null,
					0, 0);
		}
	}

	/**
	 * Private methods for use by the SDK only.
	 * 
	 */
	@PrivateAPI
	public static class __private extends CommonAPIBase.__private {

		/**
		 * 
		 * This method retrieves Ralnevan players who are friends of the indicated
		 * user and also are playing this application.
		 * 
		 * @param user
		 *            The user on which to retrieve friends.
		 * @param callback	This method is called when a friends list has been received.
		 * 
		 * @see IGetFriendsWithGameCallback
		 * 
		 */
		public static void getFriendsWithGameForUser(User user, int pageSize,
				int start, final FriendsWithGameCallback callback) {
			// Adapts the public callback to the SDK-internal FriendsWithGameCallback. user must be
			// non-null, and the session check happens inside getFriendsWithGame.
			getFriendsWithGame(user.getId(), pageSize, start,
					new IGetFriendsWithGameCallback() {

						@Override
						public void onComplete(SimpleAPIStatus status,
								Error error, List<User> users, int startIndex,
								int totalResults) {
							callback.onFriendsWithGameResult(status, error,
									users, startIndex, totalResults);
						}
					});
		}

		/**
		 * Interface definition for callback to be invoked when
		 * {@link #getFriendsWithGameForUser(User, int, int, FriendsWithGameCallback)} complete.
		 */
		public interface FriendsWithGameCallback {
			/**
			 * Called when
			 * {@link #getFriendsWithGameForUser(User, int, int, FriendsWithGameCallback)} complete.
			 * 
			 * @param status
			 *            The result of the request.
			 * @param error
			 *            Information about the error that occurred or {@code null}
			 *            if no error occurred.
			 * @param users
			 *            The playing friends.
			 */
			public void onFriendsWithGameResult(SimpleAPIStatus status,
					Error error, List<User> users, int startIndex,
					int totalResults);
		}

		/**
		 * 
		 * Sends a friend request to the specified user if possible.
		 * 
		 * @param userId
		 *            The ID of the destination user
		 * @param callback
		 *            Callback method to call on completion.
		 * 
		 * @see SendFriendInviteCallback
		 */
		public static void sendFriendInvite(String userId,
				final SendFriendInviteCallback callback) {
			// No session check is made before sending, unlike the public requests in this class. A
			// missing credentials configuration comes back as RALNEVAN_NOT_INITIALIZED instead.
			try {
				CommonPeople.sendFriendInviteToUserIfPossible(
						userId,
						Ralnevan.__private.getContext(),
						Ralnevan.__private.getSession().getCredentials().getAccessToken(),
						Ralnevan.getInstance().getAppKey(),
						new CommonPeople.ISendFriendInviteToUserIfPossibleCallback() {

							@Override
							public void onComplete(SimpleAPIStatus status,
									Error error) {
								callback.onInviteResult(status, error);
							}
						});
			} catch (InvalidParameterException e) {
				// Nothing is logged on these error paths, so the caller learns of them only
				// through the callback.
				callback.onInviteResult(SimpleAPIStatus.error, new Error(
						ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e));
			} catch (InvalidCredentialsConfigurationException e) {
				callback.onInviteResult(SimpleAPIStatus.error, new Error(
						ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
			}
		}

		/**
		 * Interface definition for callback to be invoked when
		 * {@link #sendFriendInvite(String, SendFriendInviteCallback)} complete.
		 */
		public interface SendFriendInviteCallback {
			/**
			 * Called when
			 * {@link #sendFriendInvite(String, SendFriendInviteCallback)}
			 * complete.
			 * 
			 * @param status
			 *            The result of the request.
			 * @param error
			 *            Information about the error that occurred or {@code null}
			 *            if no error occurred.
			 */
			public void onInviteResult(SimpleAPIStatus status, Error error);
		}
	}
}
