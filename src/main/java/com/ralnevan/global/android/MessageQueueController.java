package com.ralnevan.global.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.CpiOfferMessage;
import com.ralnevan.us.android.data.QueueableMessage;
import com.ralnevan.us.android.data.SystemMessage;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Shows the queued server system messages and CPI offers to the user, one dialog at a time, in the
 * order they were queued. The next message is shown when the user closes the current one. A
 * message queued while no activity is at hand waits until a later enqueue brings one.
 */
public final class MessageQueueController {

    private static final String TAG = "MessageQueueController";

    private static final MessageQueueController instance = new MessageQueueController();

    private final BlockingQueue<QueueableMessage> queue = new LinkedBlockingQueue<QueueableMessage>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The activity given with the latest enqueue; read and written on the main looper only. */
    private WeakReference<Activity> hostActivity = new WeakReference<Activity>(null);

    /** The dialog on screen and its activity, or null; main looper only. */
    private AlertDialog showing;

    private Activity showingOn;

    private MessageQueueController() {
    }

    public static MessageQueueController getInstance() {
        return instance;
    }

    /**
     * Queues the message and shows it on the activity once the messages before it are closed.
     * A null activity falls back to the activity Ralnevan was initialized with.
     */
    public void enqueue(final Activity activity, QueueableMessage message) throws InterruptedException {
        if (message == null) {
            return;
        }
        queue.put(message);
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (activity != null) {
                    hostActivity = new WeakReference<Activity>(activity);
                }
                showNext();
            }
        });
    }

    private void showNext() {
        if (showing != null) {
            // A dialog whose activity went away without closing it no longer holds the queue.
            if (showing.isShowing() && usableActivity(showingOn) != null) {
                return;
            }
            showing = null;
            showingOn = null;
        }
        Activity activity = usableActivity(hostActivity.get());
        if (activity == null) {
            activity = usableActivity(Ralnevan.__private.currentActivity);
        }
        if (activity == null) {
            Logger.debug(TAG, "No activity to show " + queue.size() + " queued message(s) on");
            return;
        }
        QueueableMessage message = queue.poll();
        if (message == null) {
            return;
        }

        String title;
        String text;
        if (message instanceof CpiOfferMessage) {
            title = string(activity, "ralnevan_cpi_offer_title");
            text = ((CpiOfferMessage) message).getMessage();
        } else if (message instanceof SystemMessage) {
            title = string(activity, "ralnevan_system_message_title");
            text = ((SystemMessage) message).getMessage();
        } else {
            Logger.warn(TAG, "Unknown message type " + message.getClass().getName());
            showNext();
            return;
        }
        if (text == null || text.length() == 0) {
            Logger.warn(TAG, "Skipped a message without text");
            showNext();
            return;
        }

        AlertDialog dialog = UIProviderRegistry.getProvider()
                                               .createDialogBuilder(activity)
                                               .setTitle(title)
                                               .setMessage(text)
                                               .setPositiveButton(string(activity, "ralnevan_message_ok"), null)
                                               .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface d) {
                if (showing == d) {
                    showing = null;
                    showingOn = null;
                }
                showNext();
            }
        });
        showing = dialog;
        showingOn = activity;
        dialog.show();
    }

    private static Activity usableActivity(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    private static String string(Activity activity, String name) {
        return UIProviderRegistry.getProvider().getString(activity, name);
    }
}
