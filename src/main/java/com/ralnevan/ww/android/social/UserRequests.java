/*
 * Looks up one user by id with a GET to the people endpoint and turns the first entry of the
 * answer into a User for the handler. An empty id is rejected before any connection is made and is
 * reported as an invalid-argument error through SocialHttp.post. A credentials failure while
 * connecting is thrown to the caller instead of being reported to the handler.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.Request;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user by id: GET people/{id}/@self. The handler gets an
 * {@link com.ralnevan.us.android.data.MBUParcelableUser}, on the main looper.
 */
@PrivateAPI
public final class UserRequests {

	private UserRequests() {
	}

	public static void getUser(Request request, String serverUrl, String appKey, String userId,
			final IRalnevanHttpResponseHandler.OnGetUserResponseHandler handler)
			throws InvalidCredentialsConfigurationException {
		if (SocialHttp.isEmpty(userId)) {
			SocialHttp.post(new Runnable() {
				public void run() {
					handler.onError(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT));
				}
			});
			return;
		}
		Connection connection = SocialHttp.connect(request,
				serverUrl + "/people/" + SocialHttp.segment(userId) + "/@self", null, appKey);
		connection.send(SocialHttp.request("GET", SocialHttp.USER_FIELDS), new SocialHttp.EntriesHandler<User>() {
			@Override
			protected User parse(JSONArray entries, JSONObject body) throws Exception {
				// Only the first entry is used; any further entries in the answer are ignored.
				return SocialHttp.user(SocialHttp.first(entries));
			}

			@Override
			protected void onResult(User user, JSONObject body) {
				handler.onComplete(user);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				handler.onError(error);
			}
		});
	}
}
