/*
 * Holds only callback types for leaderboard and score requests; each reports a SimpleAPIStatus and
 * an Error, plus the result where there is one.
 */
package com.ralnevan.common.android;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

/**
 * Callbacks of the leaderboard requests made by
 * {@link com.ralnevan.ww.android.social.LeaderboardService}. Each runs on the main looper.
 */
@PrivateAPI
public final class LeaderboardCallbacks {

	/**
	 * The private constructor keeps this holder of nested interfaces from ever being instantiated.
	 */
	private LeaderboardCallbacks() {
	}

	public interface LeaderboardCallback {
		public void onComplete(SimpleAPIStatus status, Error error, GameLeaderboard leaderboard);
	}

	public interface LeaderboardsCallback {
		public void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
	}

	/**
	 * Same signature as LeaderboardsCallback but a separate type, so a lambda's target is fixed by
	 * the parameter it is passed to.
	 */
	public interface AllLeaderboardsCallback {
		public void onComplete(SimpleAPIStatus status, Error error, List<GameLeaderboard> leaderboards);
	}

	public interface ScoresCallback {
		public void onComplete(SimpleAPIStatus status, Error error, List<Score> scores);
	}

	public interface FriendsScoresCallback {
		public void onComplete(SimpleAPIStatus status, Error error, List<Score> scores);
	}

	public interface ScoreCallback {
		public void onComplete(SimpleAPIStatus status, Error error, Score score);
	}

	/**
	 * Same shape as ScoreCallback, kept apart in the same way as the pair above.
	 */
	public interface UpdateScoreCallback {
		public void onComplete(SimpleAPIStatus status, Error error, Score score);
	}

	/**
	 * Carries no result; the status and error alone say whether the delete went through.
	 */
	public interface DeleteScoreCallback {
		public void onComplete(SimpleAPIStatus status, Error error);
	}
}
