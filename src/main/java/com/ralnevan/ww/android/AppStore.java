package com.ralnevan.ww.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.logging.Logger;

/**
 * The app store this app was installed from, known by the installer package. Google Play (or an
 * unknown installer, such as a sideload) is the default store, reached with market:// links; the
 * Amazon Appstore is a custom store with its own details links.
 */
@PrivateAPI
public final class AppStore {

	private static final String TAG = "AppStore";

	/** The installer package of the Amazon Appstore. */
	public static final String AMAZON_INSTALLER = "com.amazon.venezia";

	public interface OnLoadedListener {
		public void onLoaded(AppStore store);
	}

	private final String installer;

	private AppStore(String installer) {
		this.installer = installer;
	}

	private boolean isCustom() {
		return AMAZON_INSTALLER.equals(installer);
	}

	/**
	 * Finds the store and hands it to the listener on the main looper, after this call returns.
	 */
	public static void load(Context context, final OnLoadedListener listener) {
		final AppStore store = new AppStore(installerOf(context));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onLoaded(store);
			}
		});
	}

	public static boolean isCustomStore(Context context) {
		return new AppStore(installerOf(context)).isCustom();
	}

	/**
	 * The details page of the package in the store this app came from.
	 */
	public static Uri getDetailsUri(Context context, String packageName) {
		if (isCustomStore(context)) {
			return new Uri.Builder().scheme("amzn").authority("apps").path("android")
					.appendQueryParameter("p", packageName).build();
		}
		return new Uri.Builder().scheme("market").authority("details").appendQueryParameter("id", packageName)
				.build();
	}

	@SuppressWarnings("deprecation")
	private static String installerOf(Context context) {
		try {
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (RuntimeException e) {
			Logger.warn(TAG, "Installer not known", e);
			return null;
		}
	}
}
