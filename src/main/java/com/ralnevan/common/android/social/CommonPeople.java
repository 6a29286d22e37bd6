/*
 * Looks up users and friend lists and sends friend invites for the caller's session. Each public
 * method builds a URL from SocialHttp.socialServerUrl() and connects with the given access token
 * and app key (or app id). It then sends either a GET naming SocialHttp.USER_FIELDS or a POST with
 * a form body, and an EntriesHandler parses the answer's entries and reports success or error to
 * the callback. Bad arguments are thrown as InvalidParameterException before any connection is
 * made. getFriends and getFriendsWithGame share sendFriends and differ only in the path group they
 * append.
 */
package com.ralnevan.common.android.social;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;
import com.ralnevan.ww.android.social.SocialHttp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * People requests to the social server, made with the access token and app key the caller hands:
 * GET people/@me/@self, people/{ids}/@self, people/{id}/@friends(/@app) and
 * POST people/@me/@invites. Callbacks run on the main looper.
 */
@PrivateAPI
public final class CommonPeople {

	public interface IGetCurrentUserCallback {
		public void onComplete(SimpleAPIStatus status, Error error, User user);
	}

	public interface IGetUsersCallback {
		public void onComplete(SimpleAPIStatus status, Error error, List<User> users);
	}

	public interface IGetFriendsCallback {
		public void onComplete(SimpleAPIStatus status, Error error, List<User> users, int startIndex,
				int totalResults);
	}

	public interface IGetFriendsWithGameCallback {
		public void onComplete(SimpleAPIStatus status, Error error, List<User> users, int startIndex,
				int totalResults);
	}

	public interface ISendFriendInviteToUserIfPossibleCallback {
		public void onComplete(SimpleAPIStatus status, Error error);
	}

	private CommonPeople() {
	}

	public static void getCurrentUser(Context context, String accessToken, String appId,
			final IGetCurrentUserCallback callback) throws InvalidCredentialsConfigurationException {
		// There is no argument check here, and a credential problem from connect is thrown to the
		// caller rather than sent to the callback.
		Connection connection = SocialHttp.connect(SocialHttp.defaultRequest(),
				SocialHttp.socialServerUrl() + "/people/@me/@self", accessToken, appId);
		connection.send(SocialHttp.request("GET", SocialHttp.USER_FIELDS), new SocialHttp.EntriesHandler<User>() {
			@Override
			protected User parse(JSONArray entries, JSONObject body) throws Exception {
				// The user is built from the one entry SocialHttp.first returns.
				return SocialHttp.user(SocialHttp.first(entries));
			}

			@Override
			protected void onResult(User user, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.success, null, user);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	/**
	 * Users unknown to the server are left out of the list; when none is known the server answers
	 * an error.
	 */
	public static void getUsers(List<String> ids, Context context, String accessToken, String appKey,
			final IGetUsersCallback callback) throws InvalidParameterException {
		// An empty id list is thrown synchronously, and the callback is not called.
		if (SocialHttp.isEmpty(ids)) {
			throw new InvalidParameterException();
		}
		Connection connection;
		try {
			// The whole id list goes through SocialHttp.segment into a single path segment, so one
			// request covers every id.
			connection = SocialHttp.connect(SocialHttp.defaultRequest(),
					SocialHttp.socialServerUrl() + "/people/" + SocialHttp.segment(ids) + "/@self", accessToken,
					appKey);
		} catch (final InvalidCredentialsConfigurationException e) {
			// Callers catch only the argument error here, so this one goes to the callback.
			SocialHttp.post(new Runnable() {
				public void run() {
					// This path reports RALNEVAN_NOT_INITIALIZED, not the INVALID_CONFIGURATION
					// code CommonGames uses for the same exception.
					callback.onComplete(SimpleAPIStatus.error,
							new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
				}
			});
			return;
		}
		connection.send(SocialHttp.request("GET", SocialHttp.USER_FIELDS), new SocialHttp.EntriesHandler<List<User>>() {
			@Override
			protected List<User> parse(JSONArray entries, JSONObject body) throws Exception {
				return SocialHttp.users(entries);
			}

			@Override
			protected void onResult(List<User> users, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.success, null, users);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	public static void getFriends(String userId, int pageSize, int start, Context context, String accessToken,
			String appKey, final IGetFriendsCallback callback)
			throws InvalidParameterException, InvalidCredentialsConfigurationException {
		// IGetFriendsCallback and IGetFriendsWithGameCallback have the same signature but are
		// distinct types. This adapter forwards every argument unchanged so that both paths can
		// share sendFriends.
		sendFriends(userId, "/@friends", pageSize, start, accessToken, appKey, new IGetFriendsWithGameCallback() {
			public void onComplete(SimpleAPIStatus status, Error error, List<User> users, int startIndex,
					int totalResults) {
				callback.onComplete(status, error, users, startIndex, totalResults);
			}
		});
	}

	/**
	 * The friends of the user who play the app of the app key.
	 */
	public static void getFriendsWithGame(String userId, int pageSize, int start, Context context,
			String accessToken, String appKey, final IGetFriendsWithGameCallback callback)
			throws InvalidParameterException, InvalidCredentialsConfigurationException {
		sendFriends(userId, "/@friends/@app", pageSize, start, accessToken, appKey, callback);
	}

	private static void sendFriends(String userId, String group, final int pageSize, final int start,
			String accessToken, String appKey, final IGetFriendsWithGameCallback callback)
			throws InvalidParameterException, InvalidCredentialsConfigurationException {
		// This check runs before connect, so a bad argument is thrown even when the credentials
		// would also fail. A pageSize or start of 0 is accepted.
		if (SocialHttp.isEmpty(userId) || pageSize < 0 || start < 0) {
			throw new InvalidParameterException();
		}
		// For userId "u1" and group "/@friends/@app", the URL is socialServerUrl() + "/people/" +
		// segment("u1") + "/@friends/@app".
		Connection connection = SocialHttp.connect(SocialHttp.defaultRequest(),
				SocialHttp.socialServerUrl() + "/people/" + SocialHttp.segment(userId) + group, accessToken, appKey);
		connection.send(SocialHttp.pagedRequest(SocialHttp.USER_FIELDS, pageSize, start),
				new SocialHttp.EntriesHandler<List<User>>() {
					@Override
					protected List<User> parse(JSONArray entries, JSONObject body) throws Exception {
						return SocialHttp.users(entries);
					}

					@Override
					protected void onResult(List<User> users, JSONObject body) {
						// Paging fields missing from the answer fall back to local values: with
						// start 10 and 3 users and no startIndex or totalResults, the callback
						// gets startIndex 10 and totalResults 3.
						callback.onComplete(SimpleAPIStatus.success, null, users, body.optInt("startIndex", start),
								body.optInt("totalResults", users.size()));
					}

					@Override
					public void onError(Error error, JSONObject body) {
						// On error the list is null and both counts are 0, so callers must check
						// status before reading them.
						callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
					}
				});
	}

	/**
	 * Invites the user to be a friend of the current user. Success also when no invite was needed
	 * (already friends, or already invited); the server answers an error for an unknown user or
	 * for the current user.
	 */
	public static void sendFriendInviteToUserIfPossible(String userId, Context context, String accessToken,
			String appKey, final ISendFriendInviteToUserIfPossibleCallback callback)
			throws InvalidParameterException, InvalidCredentialsConfigurationException {
		// This check runs before connecting, so an empty id throws even when the credentials would
		// fail.
		if (SocialHttp.isEmpty(userId)) {
			throw new InvalidParameterException();
		}
		Connection connection = SocialHttp.connect(SocialHttp.defaultRequest(),
				SocialHttp.socialServerUrl() + "/people/@me/@invites", accessToken, appKey);
		// No field list is sent with this POST. The target user goes in the form body as "userId".
		HttpRequest req = SocialHttp.request("POST", null);
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		req.setBody(params);
		connection.send(req, new SocialHttp.EntriesHandler<JSONObject>() {
			@Override
			protected JSONObject parse(JSONArray entries, JSONObject body) throws Exception {
				return SocialHttp.first(entries);
			}

			@Override
			protected void onResult(JSONObject invite, JSONObject body) {
				// The parsed invite entry is not passed on, so callers learn only success or error
				// and not whether an invite was actually created.
				callback.onComplete(SimpleAPIStatus.success, null);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error);
			}
		});
	}
}
