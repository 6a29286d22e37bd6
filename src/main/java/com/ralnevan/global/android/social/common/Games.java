/*
 * Fetches game records from the backend through CommonGames, checks through the package manager
 * whether a game's package is on the device, and starts a game or its store page with intents.
 * Each public method reports its outcome only through the callback it is given: a SimpleAPIStatus,
 * an Error that is null on success, and a result where there is one. getGame chains the remote
 * lookup into isGameInstalled so that the returned Game carries its installed flag. getCurrentGame
 * reuses getGame with the app key as the game id.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonGames;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.AppStore;

import java.util.List;

/**
 * Provides access to social ralnevan games
 * 
 * 
 */
@PrivateAPI
public class Games {

	/**
	 * Retrieves a list of games.
	 * 
	 * 
	 */
	public static void getGames(final int count, final int startIndex,
			final IGetGamesCallback callback) {

		// The list request is sent only from inside the AppStore load listener, so it always
		// follows the store load, and nothing is requested if that listener never fires.
		AppStore.load(
				Ralnevan.__private.getContext(), new AppStore.OnLoadedListener() {
			public final void onLoaded(AppStore result) {
				// The request, proxy settings and app key are read from the Ralnevan singleton
				// when the store finishes loading, not when getGames was called.
				CommonGames.getGames(count, startIndex,
						Ralnevan.__private.createDefaultRequest(), Ralnevan.__private
								.getSessionConfig().getProxyRequest(),
						Ralnevan.getInstance().getAppKey(),
						new CommonGames.IGetGamesCallback() {
							public final void onComplete(SimpleAPIStatus status,
									com.ralnevan.global.android.lang.Error error, List<Game> games,
									int totalCount, int resultStartIndex) {
								// Status, error and paging values pass through unchanged;
								// resultStartIndex is whatever the service reports, not the
								// caller's startIndex.
								callback.onComplete(status, error, games, totalCount, resultStartIndex);
							}
						});
			}
		});
	}

	/**
	 * Retrieves information corresponding to the game with the given App ID.
	 * 
	 */
	public static void getGame(final String gameId, final IGetGameCallback callback) {
		CommonGames.getGame(gameId, Ralnevan.__private.createDefaultRequest(),
				Ralnevan.__private.getSessionConfig().getProxyRequest(),
				Ralnevan.getInstance().getAppKey(),
				new CommonGames.IGetGameCallback() {
					public final void onComplete(SimpleAPIStatus status,
							com.ralnevan.global.android.lang.Error error, Game result) {
						// Only a successful lookup goes on to the installed check; any other
						// status is reported as error with the service's error and whatever result
						// it gave.
						if (status == SimpleAPIStatus.success) {
							Games.isGameInstalled(
											Ralnevan.__private.getContext(), result, new Games.IIsGameInstalledCallback() {
										public final void onComplete(
												SimpleAPIStatus status,
												com.ralnevan.global.android.lang.Error error,
												boolean installed) {
											// An install-check error counts as not installed, and
											// the lookup is still reported as success with a null
											// error, so callers never see an install-check
											// failure.
											result
													.setInstalled(error != null ? false
															: installed);
											callback.onComplete(SimpleAPIStatus.success, null, result);
										}
									});

						} else {
							callback.onComplete(SimpleAPIStatus.error, error, result);
						}
					}
				});
	}

	/**
	 * Retrieves information about the currently running Game.
	 * 
	 */
	public static void getCurrentGame(final IGetCurrentGameCallback callback) {
		// The app key is passed as the game id, so the current game is the record whose id equals
		// this app's key, with the same installed flag that getGame sets.
		getGame(Ralnevan.getInstance().getAppKey(),
				new Games.IGetGameCallback() {
					public final void onComplete(SimpleAPIStatus status,
							com.ralnevan.global.android.lang.Error error, Game result) {

						callback.onComplete(status, error, result);
					}
				});
	}

	/**
	 * Whether or not the given game is installed on this device.
	 * 
	 */
	public static void isGameInstalled(Context context, Game game,
			IIsGameInstalledCallback callback) {
		try {
			// Flags 0 asks for no extra package details; only whether this lookup throws matters.
			context.getPackageManager().getApplicationInfo(game.getPackageName(), 0);
			callback.onComplete(SimpleAPIStatus.success, null, true);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is a normal answer, not a failure, so the status stays success
			// with installed false.
			callback.onComplete(SimpleAPIStatus.success, null, false);
		} catch (Exception e) {
			// Any other exception, such as a NullPointerException from a null game or context,
			// becomes an invalid-argument error with installed false.
			callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(
					ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e), false);
		}
	}

	/**
	 * Attempts to launch the given game from within this app
	 * 
	 * 
	 */
	public static void launchGame(Activity activity, Game game, ILaunchGameCallback callback) {
		try {
			// getLaunchIntentForPackage returns null when the package is absent or has no launcher
			// activity; setFlags then throws, and the catch below reports an invalid-argument
			// error.
			Intent intent = activity.getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(game.getPackageName());
			// NEW_TASK starts the game in its own task, and RESET_TASK_IF_NEEDED resets that task
			// when an existing one is brought forward.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The launch intent's component is kept, so clearing the package leaves the target
			// activity named by the component alone.
			intent.setPackage(null);

			activity.startActivity(intent);
			callback.onComplete(SimpleAPIStatus.success, null);
		} catch (Exception e) {
			Logger.error("Games", "Couldn't launch game: ", e);
			callback.onComplete(SimpleAPIStatus.error,
					new com.ralnevan.global.android.lang.Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e));
		}
	}

	/**
	 * open Game in market app
	 * 
	 */
	public static void openGameInMarket(Context context, Game game,
			IOpenGameInMarketCallback callback) {
		try {
			Intent marketView = new Intent("android.intent.action.VIEW");
			Uri details = new Uri.Builder().scheme("market").authority("details")
					.appendQueryParameter("id", game.getPackageName()).build();
			// When a custom store is in use, its own details URI replaces the market URI built
			// above.
			if (AppStore.isCustomStore(context)) {
				details = AppStore.getDetailsUri(context, game.getPackageName());
			}
			Logger.info("Games", "Open game in market:" + details.toString());
			marketView.setData(details);
			marketView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(marketView);
			callback.onComplete(SimpleAPIStatus.success, null);
		} catch (ActivityNotFoundException e) {
			Logger.error("Games", "Couldn't open game in market:", e);
			callback.onComplete(SimpleAPIStatus.success,
					new com.ralnevan.global.android.lang.Error(ErrorMap.GAME_NOT_OPENED_IN_MARKET, e));
		}
	}

	/**
	 * In isGameInstalled, gameIsInstalled is false whenever the status is error.
	 */
	@PrivateAPI
	public interface IIsGameInstalledCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error, boolean gameIsInstalled);
	}

	/**
	 * Receives only status and error, because a launch has no result object.
	 */
	@PrivateAPI
	public interface ILaunchGameCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error);
	}

	/**
	 * getCurrentGame passes getGame's status, error and game through unchanged.
	 */
	@PrivateAPI
	public interface IGetCurrentGameCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error, Game game);
	}

	/**
	 * On success the game already has its installed flag set; on error the game is whatever the
	 * service returned.
	 */
	@PrivateAPI
	public interface IGetGameCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error, Game game);
	}

	/**
	 * totalCount and startIndex describe the returned page as the service reports them.
	 */
	@PrivateAPI
	public interface IGetGamesCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error, List<Game> games, int totalCount,
				int startIndex);
	}

	/**
	 * Receives the outcome of opening the store page; only ActivityNotFoundException is turned
	 * into an error here.
	 */
	@PrivateAPI
	public static interface IOpenGameInMarketCallback {

		void onComplete(SimpleAPIStatus status,
				com.ralnevan.global.android.lang.Error error);

	}

}
