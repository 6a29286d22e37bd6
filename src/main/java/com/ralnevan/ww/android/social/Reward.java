/*
 * Fetches the reward campaigns active for the app from the social server and hands them to a
 * single callback. The connection is built from the session's default Request with no access
 * token, so the request's own credentials are used; a credential failure is logged and posted to
 * the main looper as RALNEVAN_NOT_INITIALIZED.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The reward campaigns running now for the app: GET rewards/campaigns/@app/@active with the
 * session's credentials. The callback runs on the main looper.
 */
@PrivateAPI
public final class Reward {

	private static final String TAG = "Reward";

	public interface IGetActiveCampaignsCallback {
		/**
		 * @param campaigns
		 *            On success, never empty: no running campaign is reported as MISSING_DATA.
		 */
		public void onComplete(SimpleAPIStatus status, Error error, List<RewardCampaign> campaigns);
	}

	private Reward() {
	}

	public static void getActiveCampaigns(final IGetActiveCampaignsCallback callback) {
		Connection connection;
		try {
			connection = SocialHttp.connect(SocialHttp.defaultRequest(),
					SocialHttp.socialServerUrl() + "/rewards/campaigns/@app/@active", null, null);
		} catch (final InvalidCredentialsConfigurationException e) {
			Logger.error(TAG, "Campaign request not sent", e);
			SocialHttp.post(new Runnable() {
				public void run() {
					callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
				}
			});
			// connection is unassigned on this path, so the method must return before send.
			return;
		}
		connection.send(SocialHttp.request("GET", null), new SocialHttp.EntriesHandler<List<RewardCampaign>>() {
			@Override
			protected List<RewardCampaign> parse(JSONArray entries, JSONObject body) throws Exception {
				// Each entry becomes one RewardCampaign in answer order; a missing entry array
				// reaches onError as SERVER_UNEXPECTED_RESPONSE.
				return SocialHttp.each(entries, RewardCampaign::new);
			}

			@Override
			protected void onResult(List<RewardCampaign> campaigns, JSONObject body) {
				// An answer of {"entry":[]} parses without error and is turned into an error here,
				// so success always carries at least one campaign.
				if (campaigns.isEmpty()) {
					callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA), null);
				} else {
					callback.onComplete(SimpleAPIStatus.success, null, campaigns);
				}
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}
}
