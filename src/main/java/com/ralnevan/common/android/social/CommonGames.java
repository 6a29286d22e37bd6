/*
 * Fetches game records from the server behind the caller's proxy. getGames asks for a page of all
 * games and getGame asks for one game by id. Both check their arguments, open a connection with
 * SocialHttp.connect and send a request naming GAME_FIELDS. An EntriesHandler then turns the
 * answer's entries into Game objects and passes the result or the error to the caller's callback.
 * Anything that stops the request before it is sent goes through fail instead.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.Connection;
import com.ralnevan.ww.android.network.Request;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.SocialHttp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Games known to the social server: GET games/@all (paged) and games/{id}. Errors, including
 * those found before a request is sent, reach the callbacks on the main looper.
 */
@PrivateAPI
public final class CommonGames {

	private static final String TAG = "CommonGames";

	/**
	 * Field names asked for in every request of this class. The static block fills it once, and
	 * both methods share it and only read it.
	 */
	private static final List<String> GAME_FIELDS = new ArrayList<String>();
	static {
		GAME_FIELDS.add("id");
		GAME_FIELDS.add("name");
		GAME_FIELDS.add("packageName");
		GAME_FIELDS.add("iconUrl");
		GAME_FIELDS.add("description");
	}

	public interface IGetGamesCallback {
		public void onComplete(SimpleAPIStatus status, Error error, List<Game> games, int totalCount,
				int startIndex);
	}

	public interface IGetGameCallback {
		public void onComplete(SimpleAPIStatus status, Error error, Game game);
	}

	private CommonGames() {
	}

	public static void getGames(int count, final int startIndex, Request request, String proxy, String appKey,
			final IGetGamesCallback callback) {
		// Zero is a valid count or start. A negative value posts an argument error and sends
		// nothing.
		if (count < 0 || startIndex < 0) {
			fail(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), callback, null);
			return;
		}
		Connection connection;
		try {
			// The access token argument is null here, while CommonPeople passes a token in this
			// position, so these requests carry only the app key.
			connection = SocialHttp.connect(request, proxy + "/games/@all", null, appKey);
		} catch (InvalidCredentialsConfigurationException e) {
			fail(new Error(ErrorMap.INVALID_CONFIGURATION, e), callback, null);
			return;
		}
		connection.send(SocialHttp.pagedRequest(GAME_FIELDS, count, startIndex),
				new SocialHttp.EntriesHandler<List<Game>>() {
					@Override
					protected List<Game> parse(JSONArray entries, JSONObject body) throws Exception {
						return SocialHttp.each(entries, Game::new);
					}

					@Override
					protected void onResult(List<Game> games, JSONObject body) {
						// Paging fields missing from the answer fall back to local values: with
						// startIndex 20 and an answer of 5 entries that has neither totalResults
						// nor startIndex, the callback gets totalCount 5 and startIndex 20. The
						// argument order here is total then start, the reverse of CommonPeople's
						// friends callbacks.
						callback.onComplete(SimpleAPIStatus.success, null, games,
								body.optInt("totalResults", games.size()), body.optInt("startIndex", startIndex));
					}

					@Override
					public void onError(Error error, JSONObject body) {
						callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
					}
				});
	}

	public static void getGame(String appId, Request request, String proxy, String appKey,
			final IGetGameCallback callback) {
		if (SocialHttp.isEmpty(appId)) {
			fail(new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT), null, callback);
			return;
		}
		Connection connection;
		try {
			connection = SocialHttp.connect(request, proxy + "/games/" + SocialHttp.segment(appId), null, appKey);
		} catch (InvalidCredentialsConfigurationException e) {
			fail(new Error(ErrorMap.INVALID_CONFIGURATION, e), null, callback);
			return;
		}
		connection.send(SocialHttp.request("GET", GAME_FIELDS), new SocialHttp.EntriesHandler<Game>() {
			@Override
			protected Game parse(JSONArray entries, JSONObject body) throws Exception {
				// The Game is built from the one entry SocialHttp.first returns.
				return new Game(SocialHttp.first(entries));
			}

			@Override
			protected void onResult(Game game, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.success, null, game);
			}

			@Override
			public void onError(Error error, JSONObject body) {
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		});
	}

	/**
	 * Callers pass exactly one non-null callback. The error goes to games when it is set,
	 * otherwise to game, with null results and zero counts.
	 */
	private static void fail(final Error error, final IGetGamesCallback games, final IGetGameCallback game) {
		Logger.error(TAG, "Games request not sent", error);
		SocialHttp.post(new Runnable() {
			public void run() {
				if (games != null) {
					games.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
				} else {
					game.onComplete(SimpleAPIStatus.error, error, null);
				}
			}
		});
	}
}
