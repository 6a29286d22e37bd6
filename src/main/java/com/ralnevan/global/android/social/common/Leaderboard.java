/*
 * Exposes leaderboard and score calls for the calling game as static methods that take a
 * leaderboard object or id and return results through a callback. Each public method passes the
 * leaderboard's id to the nested __private class, which checks the session, builds the list of
 * fields to request and calls LeaderboardService with the default request, proxy settings and app
 * key from the Ralnevan singleton. The get, update and delete methods in __private wrap the
 * service's LeaderboardCallbacks types in adapters that forward status, error and result unchanged
 * to the public callback interfaces declared at the end.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.common.android.LeaderboardCallbacks;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.social.LeaderboardService;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the user's games leaderboards.
 * 
 * 
 */
@PublicAPI
public class Leaderboard extends CommonAPIBase {

	/**
	 * Retrieves information about the leaderboard with the given leaderboardId.
	 * 
	 * 
	 */
	public static void getLeaderboard(String leaderboardId,
			final IGetLeaderboardCallback onComplete) {
		// The adapter forwards everything unchanged, including the session-error case, where the
		// result is null.
		__private.fetchLeaderboard(leaderboardId, new LeaderboardCallbacks.LeaderboardCallback() {
			public void onComplete(SimpleAPIStatus status,
					com.ralnevan.global.android.lang.Error error, GameLeaderboard result) {
				onComplete.onComplete(status, error, result);
			}
		});
	}

	/**
	 * Retrieves information about the leaderboards associated with the given
	 * leaderboardIds.
	 * 
	 * 
	 */
	public static void getLeaderboards(List<String> leaderboardIds,
			final IGetLeaderboardsCallback onComplete) {
		// An empty id list never reaches the service; fetchLeaderboards answers it with an
		// invalid-argument error and a null list.
		__private.fetchLeaderboards(leaderboardIds, new LeaderboardCallbacks.LeaderboardsCallback() {
			public void onComplete(SimpleAPIStatus status,
					com.ralnevan.global.android.lang.Error error, List<GameLeaderboard> result) {
				onComplete.onComplete(status, error, result);
			}
		});
	}

	/**
	 * Retrieves information about all leaderboards associated with the calling
	 * game.
	 * 
	 */
	public static void getAllLeaderboards(
			final IGetAllLeaderboardsCallback onComplete) {
		// No ids are passed; the request carries only the default request, proxy settings, app key
		// and field list.
		__private.fetchAllLeaderboards(new LeaderboardCallbacks.AllLeaderboardsCallback() {
			public void onComplete(SimpleAPIStatus status,
					com.ralnevan.global.android.lang.Error error, List<GameLeaderboard> result) {
				onComplete.onComplete(status, error, result);
			}
		});
	}

	/**
	 * Retrieves scores associated with the given leaderboard.
	 * 
	 * 
	 */
	public static void getScores(GameLeaderboard leaderboard, int count,
			int startIndex, IGetScoresCallback onComplete) {
		// leaderboard.getId() runs before any session check, so a null leaderboard throws here
		// instead of reaching onComplete; count and startIndex go to the service without checks.
		__private.getScores(leaderboard.getId(), count, startIndex, onComplete);
	}

	/**
	 * Retrieves scores associated with current user's friends on the given
	 * leaderboard.
	 * 
	 * 
	 */
	public static void getFriendsScores(GameLeaderboard leaderboard,
			int count, int startIndex, IGetFriendsScoresCallback onComplete) {
		// Takes the same paging arguments as getScores but goes to the friends-scores service
		// call, so it returns only scores from the current user's friends.
		__private.getFriendsScores(leaderboard.getId(), count, startIndex, onComplete);
	}

	/**
	 * Retrieves score associated with the given leaderboard and a user.
	 * 
	 * 
	 */
	public static void getScore(GameLeaderboard leaderboard, User user,
			IGetScoreCallback onComplete) {
		// Both ids are read before the session check, so a null leaderboard or user throws to the
		// caller instead of reaching the callback.
		__private.getScore(leaderboard.getId(), user.getId(), onComplete);
	}

	/**
	 * Updates score on a leaderboard for the current user.
	 * 
	 * @param leaderboard (the leaderboard to update)
	 * @param score
	 *          (the score value)
	 * 
	 * 
	 */
	public static void updateCurrentUserScore(GameLeaderboard leaderboard,
			double score, IUpdateCurrentUserScoreCallback onComplete) {
		// The score goes to the service as a double with no range check, and the callback receives
		// the Score object that the service returns.
		__private.updateCurrentUserScore(leaderboard.getId(), score, onComplete);
	}

	/**
	 * Deletes score on a leaderboard for the current user.
	 * 
	 * 
	 */
	public static void deleteCurrentUserScore(GameLeaderboard leaderboard,
			IDeleteCurrentUserScoreCallback onComplete) {
		// Deletion reports only status and error; there is no result object.
		__private.deleteCurrentUserScore(leaderboard.getId(), onComplete);
	}

	/**
	 * Holds the session checks and service calls behind the public methods; because these methods
	 * are public and take raw ids, they can be called without GameLeaderboard or User objects.
	 */
	@PrivateAPI
	public static class __private extends CommonAPIBase.__private {
		public static void fetchLeaderboards(List<String> leaderboardIds,
				LeaderboardCallbacks.LeaderboardsCallback callback) {
			// The session check comes first, so without a valid session no argument check or
			// request runs; the callback gets error status, a session error and a null list.
			if (!__private.hasValidSession()) {
				com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard",
								RalnevanResource.getString(RalnevanResource
										.getStringId("ralnevan_invalid_session")), error);
				callback.onComplete(SimpleAPIStatus.error, error, null);
				return;
			}
			// An empty list is rejected with an invalid-argument error; a null list throws
			// NullPointerException here instead of reaching the callback.
			if (leaderboardIds.size() == 0) {
				com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
				Logger.error("Leaderboard",
								RalnevanResource.getString(RalnevanResource
										.getStringId("ralnevan_missing_entries")), error);
				callback.onComplete(SimpleAPIStatus.error, error, null);
				return;
			}
			List<String> fields = new ArrayList<String>();
			// These 13 names are repeated in fetchLeaderboard and fetchAllLeaderboards. Keep the
			// three lists identical so leaderboards request the same fields whichever call fetched
			// them.
			String leaderboardsArr[] = { "id", "appId", "title", "unit",
					"scoreFormat", "scorePrecision", "iconUrl",
					"allowLowerScore", "reverse", "defaultScore", "archived",
					"published", "updated" };
			// The service receives the field names in the same order as the array.
			for (int i = 0; i < leaderboardsArr.length; i++) {
				fields.add(leaderboardsArr[i]);
			}

			// The caller's callback goes straight to the service, so the service alone decides the
			// status and result reported for a valid request.
			LeaderboardService.getLeaderboards(
					Ralnevan.__private.createDefaultRequest(),
					Ralnevan.__private.getSessionConfig().getProxyRequest(),
					Ralnevan.getInstance().getAppKey(), leaderboardIds, fields, callback);

		}

		/**
		 * Unlike fetchLeaderboards, this does no argument check; the id goes to the service as
		 * given.
		 */
		public static void fetchLeaderboard(String leaderboardId,
				LeaderboardCallbacks.LeaderboardCallback callback) {

			// The session failure path matches fetchLeaderboards: it logs, calls back with error
			// and null, and sends no request.
			if (!__private.hasValidSession()) {
				com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard",
								RalnevanResource.getString(RalnevanResource
										.getStringId("ralnevan_invalid_session")), error);
				callback.onComplete(SimpleAPIStatus.error, error, null);
				return;
			}
			List<String> fields = new ArrayList<String>();
			String leaderboardsArr[] = { "id", "appId", "title", "unit",
					"scoreFormat", "scorePrecision", "iconUrl",
					"allowLowerScore", "reverse", "defaultScore", "archived",
					"published", "updated" };
			for (int i = 0; i < leaderboardsArr.length; i++) {
				fields.add(leaderboardsArr[i]);
			}

			// The id, which may be null or unknown, goes to the service with the same field list
			// as fetchLeaderboards, and the service answers through the caller's callback.
			LeaderboardService.getLeaderboard(
					Ralnevan.__private.createDefaultRequest(),
					Ralnevan.__private.getSessionConfig().getProxyRequest(),
					Ralnevan.getInstance().getAppKey(), leaderboardId, fields,
					callback);
		}

		/**
		 * Uses the same session check and field list as fetchLeaderboard but passes no id, so
		 * there is no argument to validate.
		 */
		public static void fetchAllLeaderboards(LeaderboardCallbacks.AllLeaderboardsCallback callback) {

			if (!__private.hasValidSession()) {
				com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard",
								RalnevanResource.getString(RalnevanResource
										.getStringId("ralnevan_invalid_session")), error);
				callback.onComplete(SimpleAPIStatus.error, error, null);
				return;
			}
			List<String> fields = new ArrayList<String>();
			String leaderboardsArr[] = { "id", "appId", "title", "unit",
					"scoreFormat", "scorePrecision", "iconUrl",
					"allowLowerScore", "reverse", "defaultScore", "archived",
					"published", "updated" };
			for (int i = 0; i < leaderboardsArr.length; i++) {
				fields.add(leaderboardsArr[i]);
			}

			LeaderboardService.getAllLeaderboards(
					Ralnevan.__private.createDefaultRequest(),
					Ralnevan.__private.getSessionConfig().getProxyRequest(),
					Ralnevan.getInstance().getAppKey(), fields, callback);
		}

		/**
		 * Fetches one page of scores for a leaderboard; count and startIndex are forwarded to the
		 * service exactly as given.
		 */
		public static void fetchScores(String leaderboardId,
				int count, int startIndex, LeaderboardCallbacks.ScoresCallback callback) {

			if (!__private.hasValidSession()) {
				com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard",
								RalnevanResource.getString(RalnevanResource
										.getStringId("ralnevan_invalid_session")), error);
				callback.onComplete(SimpleAPIStatus.error, error, null);
				return;
			}
			List<String> fields = new ArrayList<String>();
			// Score requests use these five fields, not the leaderboard list; fetchFriendsScores
			// and fetchScore request the same five in the same order.
			String leaderboardsArr[] = { "userId", "value", "displayValue",
					"rank", "updated" };
			for (int i = 0; i < leaderboardsArr.length; i++) {
				fields.add(leaderboardsArr[i]);
			}

			LeaderboardService.getScores(
					Ralnevan.__private.createDefaultRequest(),
					Ralnevan.__private.getSessionConfig().getProxyRequest(),
					Ralnevan.getInstance().getAppKey(), leaderboardId, fields,
					count, startIndex, callback);
		}

		/**
		 * Wraps the caller's IGetScoresCallback in a ScoresCallback that forwards each argument
		 * unchanged.
		 */
		public static void getScores(String leaderboardId, int count,
				int startIndex, final IGetScoresCallback callback) {
			fetchScores(leaderboardId, count, startIndex, new LeaderboardCallbacks.ScoresCallback() {
				public void onComplete(SimpleAPIStatus status,
						com.ralnevan.global.android.lang.Error error, List<Score> result) {
					callback.onComplete(status, error, result);
				}
			});

		}

		/**
		 * Differs from fetchScores only in calling LeaderboardService.getFriendsScores; the
		 * session check, fields and paging arguments are the same.
		 */
		public static void fetchFriendsScores(String leaderboardId,
				int count, int startIndex, LeaderboardCallbacks.FriendsScoresCallback callback) {

			if (!__private.hasValidSession()) {
				com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard",
								RalnevanResource.getString(RalnevanResource
										.getStringId("ralnevan_invalid_session")), error);
				callback.onComplete(SimpleAPIStatus.error, error, null);
				return;
			}
			List<String> fields = new ArrayList<String>();
			String leaderboardsArr[] = { "userId", "value", "displayValue",
					"rank", "updated" };
			for (int i = 0; i < leaderboardsArr.length; i++) {
				fields.add(leaderboardsArr[i]);
			}

			LeaderboardService.getFriendsScores(
					Ralnevan.__private.createDefaultRequest(),
					Ralnevan.__private.getSessionConfig().getProxyRequest(),
					Ralnevan.getInstance().getAppKey(), leaderboardId, fields,
					count, startIndex, callback);
		}

		/**
		 * Adapter only: forwards the friends-scores status, error and list to the public callback.
		 */
		public static void getFriendsScores(String leaderboardId,
				int count, int startIndex,
				final IGetFriendsScoresCallback callback) {
			fetchFriendsScores(leaderboardId, count, startIndex,
					new LeaderboardCallbacks.FriendsScoresCallback() {
						public void onComplete(SimpleAPIStatus status,
								com.ralnevan.global.android.lang.Error error, List<Score> result) {
							callback.onComplete(status, error, result);
						}
					});
		}

		/**
		 * Asks for one user's score on one leaderboard with the same five score fields; the userId
		 * goes to the service unchecked.
		 */
		public static void fetchScore(String leaderboardId, String userId,
				LeaderboardCallbacks.ScoreCallback callback) {

			if (!__private.hasValidSession()) {
				com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard",
								RalnevanResource.getString(RalnevanResource
										.getStringId("ralnevan_invalid_session")), error);
				callback.onComplete(SimpleAPIStatus.error, error, null);
				return;
			}
			List<String> fields = new ArrayList<String>();
			String leaderboardsArr[] = { "userId", "value", "displayValue",
					"rank", "updated" };
			for (int i = 0; i < leaderboardsArr.length; i++) {
				fields.add(leaderboardsArr[i]);
			}

			LeaderboardService.getScore(
					Ralnevan.__private.createDefaultRequest(),
					Ralnevan.__private.getSessionConfig().getProxyRequest(),
					Ralnevan.getInstance().getAppKey(), leaderboardId, userId,
					fields, callback);
		}

		/**
		 * Adapter only: forwards the single Score, or null after a session failure.
		 */
		public static void getScore(String leaderboardId, String userId,
				final IGetScoreCallback callback) {
			fetchScore(leaderboardId, userId, new LeaderboardCallbacks.ScoreCallback() {
				public void onComplete(SimpleAPIStatus status,
						com.ralnevan.global.android.lang.Error error, Score result) {
					callback.onComplete(status, error, result);
				}
			});
		}

		/**
		 * Unlike the read methods, this sends no field list; only the leaderboard id and value go
		 * to the service, after the usual session check.
		 */
		public static void fetchUpdatedScore(String leaderboardId,
				double value, LeaderboardCallbacks.UpdateScoreCallback callback) {

			if (!__private.hasValidSession()) {
				com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard",
								RalnevanResource.getString(RalnevanResource
										.getStringId("ralnevan_invalid_session")), error);
				// On a session failure the Score argument is null and no update is sent.
				callback.onComplete(SimpleAPIStatus.error, error, null);
				return;
			}
			LeaderboardService.updateCurrentUserScore(
					Ralnevan.__private.createDefaultRequest(),
					Ralnevan.__private.getSessionConfig().getProxyRequest(),
					Ralnevan.getInstance().getAppKey(), leaderboardId, value,
					callback);
		}

		/**
		 * Adapter only: the Score the service returns after the update reaches the public callback
		 * unchanged.
		 */
		public static void updateCurrentUserScore(String leaderboardId,
				double value, final IUpdateCurrentUserScoreCallback callback) {
			fetchUpdatedScore(leaderboardId, value, new LeaderboardCallbacks.UpdateScoreCallback() {
				public void onComplete(SimpleAPIStatus status,
						com.ralnevan.global.android.lang.Error error, Score result) {
					callback.onComplete(status, error, result);
				}
			});
		}

		/**
		 * Sends no field list; deletion needs only the leaderboard id and the app key that the
		 * request carries.
		 */
		public static void fetchDeleteScore(String leaderboardId,
				LeaderboardCallbacks.DeleteScoreCallback callback) {

			if (!__private.hasValidSession()) {
				com.ralnevan.global.android.lang.Error error = new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard",
								RalnevanResource.getString(RalnevanResource
										.getStringId("ralnevan_invalid_session")), error);
				// The delete callback takes no result, so the failure path passes only status and
				// error.
				callback.onComplete(SimpleAPIStatus.error, error);
				return;
			}
			LeaderboardService.deleteCurrentUserScore(
					Ralnevan.__private.createDefaultRequest(),
					Ralnevan.__private.getSessionConfig().getProxyRequest(),
					Ralnevan.getInstance().getAppKey(), leaderboardId,
					callback);
		}

		/**
		 * Adapter only: forwards the two-argument outcome of the delete.
		 */
		public static void deleteCurrentUserScore(String leaderboardId,
				final IDeleteCurrentUserScoreCallback callback) {
			fetchDeleteScore(leaderboardId, new LeaderboardCallbacks.DeleteScoreCallback() {
				public void onComplete(SimpleAPIStatus status,
						com.ralnevan.global.android.lang.Error error) {
					callback.onComplete(status, error);
				}
			});
		}
	}

	/**
	 * The leaderboard is null when the session check fails.
	 */
	@PublicAPI
	public interface IGetLeaderboardCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error, GameLeaderboard leaderboard);
	}

	/**
	 * The list is null when the session check fails or the id list is empty.
	 */
	@PublicAPI
	public interface IGetLeaderboardsCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error, List<GameLeaderboard> leaderboards);
	}

	/**
	 * The list is null when the session check fails.
	 */
	@PublicAPI
	public interface IGetAllLeaderboardsCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error, List<GameLeaderboard> leaderboards);
	}

	/**
	 * The scores list is null when the session check fails.
	 */
	@PublicAPI
	public interface IGetScoresCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error, List<Score> scores);
	}

	/**
	 * The friends' scores list is null when the session check fails.
	 */
	@PublicAPI
	public interface IGetFriendsScoresCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error, List<Score> scores);
	}

	/**
	 * The score is null when the session check fails.
	 */
	@PublicAPI
	public interface IGetScoreCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error, Score score);
	}

	/**
	 * The score is null when the session check fails; otherwise it is the object the service
	 * returns after the update.
	 */
	@PublicAPI
	public interface IUpdateCurrentUserScoreCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error, Score score);
	}

	/**
	 * Only status and error are reported, because a deletion has no result.
	 */
	@PublicAPI
	public interface IDeleteCurrentUserScoreCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error);
	}
}
