package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.ralnevan.global.android.RalnevanResource;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The debit flow's dialogs: progress, confirm and not-enough-Mobacoin. Each activity shows at most
 * one dialog of each kind; showing the confirm or the prompt takes the progress dialog away.
 * None of them is cancelable: the flow ends only through their buttons.
 */
public final class DebitDialog {
	private static final Map<Activity, Dialog> progress = new WeakHashMap<Activity, Dialog>();
	private static final Map<Activity, Dialog> confirm = new WeakHashMap<Activity, Dialog>();
	private static final Map<Activity, Dialog> noMobacoin = new WeakHashMap<Activity, Dialog>();

	private DebitDialog() {
	}

	public static void showProgress(Activity activity) {
		Dialog shown = progress.get(activity);
		if (shown != null && shown.isShowing()) {
			return;
		}
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(text(activity, "ralnevan_please_wait"));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		show(progress, activity, dialog);
	}

	public static void dismissProgress(Activity activity) {
		dismiss(progress, activity);
	}

	/**
	 * Asks the user to confirm buying the billing item's quantity of the item for price times
	 * quantity, next to the balance.
	 */
	public static void showConfirm(Activity activity, BillingItem billingItem, ItemData item, int balance,
			DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
		dismissProgress(activity);
		dismissConfirm(activity);
		String message = text(activity, "ralnevan_bank_confirm_message")
				.replace("__quantity__", String.valueOf(billingItem.getQuantity()))
				.replace("__item__", item.getName())
				.replace("__total__", String.valueOf(item.getPrice() * billingItem.getQuantity()))
				.replace("__balance__", String.valueOf(balance));
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(text(activity, "ralnevan_bank_confirm_title"))
				.setMessage(message)
				.setPositiveButton(text(activity, "ralnevan_bank_buy"), confirmListener)
				.setNegativeButton(text(activity, "ralnevan_bank_cancel"), cancelListener)
				.setCancelable(false)
				.create();
		show(confirm, activity, dialog);
	}

	public static void dismissConfirm(Activity activity) {
		dismiss(confirm, activity);
	}

	/**
	 * Tells the user that the balance is too low for the billing item, with retry and cancel.
	 */
	static void showNoMobacoin(Activity activity, BillingItem billingItem,
			DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener cancelListener) {
		dismissProgress(activity);
		dismissNoMobacoin(activity);
		ItemData item = billingItem.getItem();
		String message = text(activity, "ralnevan_bank_no_mobacoin_message")
				.replace("__item__", item.getName())
				.replace("__total__", String.valueOf(item.getPrice() * billingItem.getQuantity()));
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(text(activity, "ralnevan_bank_no_mobacoin_title"))
				.setMessage(message)
				.setPositiveButton(text(activity, "ralnevan_bank_retry"), retryListener)
				.setNegativeButton(text(activity, "ralnevan_bank_cancel"), cancelListener)
				.setCancelable(false)
				.create();
		show(noMobacoin, activity, dialog);
	}

	public static void dismissNoMobacoin(Activity activity) {
		dismiss(noMobacoin, activity);
	}

	private static String text(Activity activity, String name) {
		return activity.getString(RalnevanResource.getStringId(name));
	}

	private static synchronized void show(Map<Activity, Dialog> kind, Activity activity, Dialog dialog) {
		kind.put(activity, dialog);
		dialog.show();
	}

	private static synchronized void dismiss(Map<Activity, Dialog> kind, Activity activity) {
		Dialog dialog = kind.remove(activity);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
