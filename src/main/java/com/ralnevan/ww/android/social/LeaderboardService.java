/*
 * Turns leaderboard and score operations into HTTP calls on the social server and reports each
 * outcome through typed callbacks. Each public method validates its arguments, builds the URL from
 * the proxy prefix, obtains a Connection through connect, and sends a request whose EntriesHandler
 * parses the entry array into the callback's result type. Validation and connection failures skip
 * the network and go through fail, which logs the error and posts it to the main looper instead of
 * calling back directly. The list and score calls share sendLeaderboards, sendScores and
 * scoreHandler, with small adapter callbacks bridging the different callback interfaces.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.LeaderboardCallbacks;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.Request;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Leaderboards of the app and their scores on the social server:
 * leaderboards/@app/{ids|@all} and scores/@app/{leaderboard}/{@all|@friends|user|@me}.
 * Every outcome, including an error found before a request is sent, reaches the callback on the
 * main looper.
 */
@PrivateAPI
public final class LeaderboardService {

	private static final String TAG = "LeaderboardService";

	private LeaderboardService() {
	}

	public static void getLeaderboards(Request request, String proxy, String appKey, List<String> ids,
			List<String> fields, final LeaderboardCallbacks.LeaderboardsCallback callback) {
		if (SocialHttp.isEmpty(ids)) {
			fail(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), callback);
			return;
		}
		sendLeaderboards(request, proxy + "/leaderboards/@app/" + SocialHttp.segment(ids), appKey, fields,
				new LeaderboardCallbacks.AllLeaderboardsCallback() {
					public void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> result) {
						callback.onComplete(status, error, result);
					}
				});
	}

	public static void getLeaderboard(Request request, String proxy, String appKey, String id, List<String> fields,
			final LeaderboardCallbacks.LeaderboardCallback callback) {
		if (SocialHttp.isEmpty(id)) {
			fail(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), callback);
			return;
		}
		// The single id is escaped as one segment, so a comma in it is sent as %2C rather than
		// read as a list separator.
		Connection connection = connect(request, proxy + "/leaderboards/@app/" + SocialHttp.segment(id), appKey,
				callback);
		// connect has already posted the failure, so returning here keeps the callback from being
		// called twice.
		if (connection == null) {
			return;
		}
		connection.send(SocialHttp.request("GET", fields), new SocialHttp.EntriesHandler<GameLeaderboard>() {
			@Override
			protected GameLeaderboard parse(JSONArray entries, JSONObject body) throws Exception {
				// The answer is a list; only its first entry is used, and an empty list makes
				// first throw, which EntriesHandler reports as SERVER_UNEXPECTED_RESPONSE.
				return new GameLeaderboard(SocialHttp.first(entries));
			}

			@Override
			protected void onResult(GameLeaderboard leaderboard, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.success, null, leaderboard);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	public static void getAllLeaderboards(Request request, String proxy, String appKey, List<String> fields,
			LeaderboardCallbacks.AllLeaderboardsCallback callback) {
		// No argument checks are made here, so only a connection failure can report an error
		// before sending.
		sendLeaderboards(request, proxy + "/leaderboards/@app/@all", appKey, fields, callback);
	}

	public static void getScores(Request request, String proxy, String appKey, String leaderboardId,
			List<String> fields, int count, int startIndex, final LeaderboardCallbacks.ScoresCallback callback) {
		// sendScores takes a FriendsScoresCallback, so the ScoresCallback is wrapped; only the
		// group segment differs from getFriendsScores.
		sendScores(request, proxy, appKey, leaderboardId, "@all", fields, count, startIndex,
				new LeaderboardCallbacks.FriendsScoresCallback() {
					public void onComplete(SimpleAPIStatus status, Error error, List<Score> result) {
						callback.onComplete(status, error, result);
					}
				});
	}

	/**
	 * The scores of the current user and of the user's friends, ranked among all players.
	 */
	public static void getFriendsScores(Request request, String proxy, String appKey, String leaderboardId,
			List<String> fields, int count, int startIndex, LeaderboardCallbacks.FriendsScoresCallback callback) {
		sendScores(request, proxy, appKey, leaderboardId, "@friends", fields, count, startIndex, callback);
	}

	public static void getScore(Request request, String proxy, String appKey, String leaderboardId, String userId,
			List<String> fields, LeaderboardCallbacks.ScoreCallback callback) {
		// Both ids are required, and the user id is escaped as one segment to form
		// P/scores/@app/{leaderboard}/{user}.
		if (SocialHttp.isEmpty(leaderboardId) || SocialHttp.isEmpty(userId)) {
			fail(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), callback);
			return;
		}
		Connection connection = connect(request, scoresUrl(proxy, leaderboardId, SocialHttp.segment(userId)), appKey, callback);
		if (connection != null) {
			// scoreHandler gets the score callback and null for update, so deliver routes every
			// outcome to score.
			connection.send(SocialHttp.request("GET", fields), scoreHandler(callback, null));
		}
	}

	/**
	 * Submits a score of the current user. The answer is the score the leaderboard keeps for the
	 * user, which is the better one of the old and the new unless the leaderboard allows lower
	 * scores.
	 */
	public static void updateCurrentUserScore(Request request, String proxy, String appKey, String leaderboardId,
			double value, final LeaderboardCallbacks.UpdateScoreCallback callback) {
		// NaN and infinite values are rejected before any connection is made; finite values of
		// either sign pass.
		if (SocialHttp.isEmpty(leaderboardId) || Double.isNaN(value) || Double.isInfinite(value)) {
			fail(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), callback);
			return;
		}
		Connection connection = connect(request, scoresUrl(proxy, leaderboardId, "@me"), appKey, callback);
		if (connection != null) {
			HttpRequest req = SocialHttp.request("PUT", null);
			RequestParams params = new RequestParams();
			// Double.toString gives Java's textual form, so 1500 is sent as value=1500.0 and 1e7
			// as value=1.0E7.
			params.put("value", Double.toString(value));
			req.setBody(params);
			// Only update is given to scoreHandler, so deliver falls through to update for both
			// success and error.
			connection.send(req, scoreHandler(null, callback));
		}
	}

	public static void deleteCurrentUserScore(Request request, String proxy, String appKey, String leaderboardId,
			final LeaderboardCallbacks.DeleteScoreCallback callback) {
		if (SocialHttp.isEmpty(leaderboardId)) {
			fail(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), callback);
			return;
		}
		Connection connection = connect(request, scoresUrl(proxy, leaderboardId, "@me"), appKey, callback);
		if (connection == null) {
			return;
		}
		connection.send(SocialHttp.request("DELETE", null), new SocialHttp.EntriesHandler<Object>() {
			@Override
			protected Object parse(JSONArray entries, JSONObject body) throws Exception {
				// parse only returns the entries, but the answer still needs an entry array,
				// because EntriesHandler reads it before calling parse; that array may be empty.
				return entries;
			}

			@Override
			protected void onResult(Object result, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.success, null);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error);
			}
		});
	}

	/** who: "@all", "@friends", "@me" or an escaped user id. */
	private static String scoresUrl(String proxy, String leaderboardId, String who) {
		// Leaderboard "lb 1" with who "@me" gives P/scores/@app/lb%201/@me; who is appended
		// unescaped, so callers escape user ids themselves.
		return proxy + "/scores/@app/" + SocialHttp.segment(leaderboardId) + "/" + who;
	}

	/**
	 * Shared by getLeaderboards and getAllLeaderboards; only the URL differs, and each entry
	 * becomes one GameLeaderboard in answer order.
	 */
	private static void sendLeaderboards(Request request, String url, String appKey, List<String> fields,
			final LeaderboardCallbacks.AllLeaderboardsCallback callback) {
		Connection connection = connect(request, url, appKey, callback);
		if (connection == null) {
			return;
		}
		connection.send(SocialHttp.request("GET", fields), new SocialHttp.EntriesHandler<List<GameLeaderboard>>() {
			@Override
			protected List<GameLeaderboard> parse(JSONArray entries, JSONObject body) throws Exception {
				return SocialHttp.each(entries, GameLeaderboard::new);
			}

			@Override
			protected void onResult(List<GameLeaderboard> leaderboards, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.success, null, leaderboards);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	private static void sendScores(Request request, String proxy, String appKey, String leaderboardId, String group,
			List<String> fields, int count, int startIndex, final LeaderboardCallbacks.FriendsScoresCallback callback) {
		// count and startIndex may be zero but not negative; pagedRequest sends both as query
		// parameters together with any fields.
		if (SocialHttp.isEmpty(leaderboardId) || count < 0 || startIndex < 0) {
			fail(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), callback);
			return;
		}
		Connection connection = connect(request, scoresUrl(proxy, leaderboardId, group), appKey, callback);
		if (connection == null) {
			return;
		}
		connection.send(SocialHttp.pagedRequest(fields, count, startIndex), new SocialHttp.EntriesHandler<List<Score>>() {
			@Override
			protected List<Score> parse(JSONArray entries, JSONObject body) throws Exception {
				return SocialHttp.each(entries, Score::new);
			}

			@Override
			protected void onResult(List<Score> scores, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.success, null, scores);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	/**
	 * Serves both getScore and updateCurrentUserScore, whose calls each pass exactly one non-null
	 * callback; deliver picks score when it is set.
	 */
	private static SocialHttp.EntriesHandler<Score> scoreHandler(final LeaderboardCallbacks.ScoreCallback score,
			final LeaderboardCallbacks.UpdateScoreCallback update) {
		return new SocialHttp.EntriesHandler<Score>() {
			@Override
			protected Score parse(JSONArray entries, JSONObject body) throws Exception {
				return new Score(SocialHttp.first(entries));
			}

			@Override
			protected void onResult(Score result, JSONObject body) {
				deliver(SimpleAPIStatus.success, null, result, score, update);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				deliver(SimpleAPIStatus.error, error, null, score, update);
			}
		};
	}

	private static void deliver(SimpleAPIStatus status, Error error, Score result,
			LeaderboardCallbacks.ScoreCallback score, LeaderboardCallbacks.UpdateScoreCallback update) {
		if (score != null) {
			score.onComplete(status, error, result);
		} else {
			update.onComplete(status, error, result);
		}
	}

	/** The connection, or null after the failure has been posted to the callback. */
	private static Connection connect(Request request, String url, String appKey, Object callback) {
		try {
			// The access token is null, so SocialHttp.connect leaves the request's own credentials
			// on the connection and only sets the URL.
			return SocialHttp.connect(request, url, null, appKey);
		} catch (InvalidCredentialsConfigurationException e) {
			// Missing credentials or a missing consumer key are reported as INVALID_CONFIGURATION,
			// with the exception as cause.
			fail(new Error(ErrorMap.INVALID_CONFIGURATION, e), callback);
			return null;
		}
	}

	/** Posts an error to whichever leaderboard callback is given. */
	private static void fail(final Error error, final Object callback) {
		// Logs on the calling thread before the callback is queued on the main looper.
		Logger.error(TAG, "Leaderboard request not sent", error);
		SocialHttp.post(new Runnable() {
			public void run() {
				// The instanceof chain takes the first matching type; the adapters built in
				// getLeaderboards and getScores match AllLeaderboardsCallback and
				// FriendsScoresCallback. An object of none of these types receives nothing, and
				// DeleteScoreCallback takes no result argument.
				if (callback instanceof LeaderboardCallbacks.LeaderboardCallback) {
					((LeaderboardCallbacks.LeaderboardCallback) callback).onComplete(SimpleAPIStatus.error, error, null);
				} else if (callback instanceof LeaderboardCallbacks.LeaderboardsCallback) {
					((LeaderboardCallbacks.LeaderboardsCallback) callback).onComplete(SimpleAPIStatus.error, error, null);
				} else if (callback instanceof LeaderboardCallbacks.AllLeaderboardsCallback) {
					((LeaderboardCallbacks.AllLeaderboardsCallback) callback).onComplete(SimpleAPIStatus.error, error, null);
				} else if (callback instanceof LeaderboardCallbacks.ScoresCallback) {
					((LeaderboardCallbacks.ScoresCallback) callback).onComplete(SimpleAPIStatus.error, error, null);
				} else if (callback instanceof LeaderboardCallbacks.FriendsScoresCallback) {
					((LeaderboardCallbacks.FriendsScoresCallback) callback).onComplete(SimpleAPIStatus.error, error, null);
				} else if (callback instanceof LeaderboardCallbacks.ScoreCallback) {
					((LeaderboardCallbacks.ScoreCallback) callback).onComplete(SimpleAPIStatus.error, error, null);
				} else if (callback instanceof LeaderboardCallbacks.UpdateScoreCallback) {
					((LeaderboardCallbacks.UpdateScoreCallback) callback).onComplete(SimpleAPIStatus.error, error, null);
				} else if (callback instanceof LeaderboardCallbacks.DeleteScoreCallback) {
					((LeaderboardCallbacks.DeleteScoreCallback) callback).onComplete(SimpleAPIStatus.error, error);
				}
			}
		});
	}
}
