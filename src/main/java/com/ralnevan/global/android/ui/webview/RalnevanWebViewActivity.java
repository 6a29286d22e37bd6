/*
 * Opens an SDK web-view screen and forwards its lifecycle to a shard. start packs the config and a
 * response id into the intent, and onCreate reads them back, builds the shard, sets its view and
 * loads the page. Back and destroy are passed on to the shard. The caller learns the outcome only
 * through the shard's broadcast, matched by the response id.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationMode;

/**
 * Hosts a web-view screen of the SDK; the work is done by its RalnevanWebViewActivityShard, which
 * reports the outcome as the local broadcast RalnevanWebViewActivityShard.getResultAction().
 */
public class RalnevanWebViewActivity extends Activity {

    private static final String TAG = "RalnevanWebViewActivity";

    static final String EXTRA_RESPONSE_ID = "com.ralnevan.webview.responseId";

    private RalnevanWebViewActivityShard shard;

    /**
     * Opens the screen over the activity. Without an activity it opens in a new task from the
     * SDK's context; without either, the outcome is an error at once.
     */
    public static void start(Activity activity, RalnevanWebViewConfig config, String responseId) {
        Context context = activity != null ? activity : Ralnevan.getApplicationContext();
        if (context == null || config == null) {
            Logger.error(TAG, "Cannot open the web view: " + (config == null ? "no config" : "no context"));
            // Even without a config, the caller waiting on this response id gets an error
            // broadcast, sent through the SDK's private context when no other context exists.
            Context broadcastContext = context != null ? context : Ralnevan.__private.getContext();
            if (broadcastContext != null) {
                RalnevanWebViewActivityShard.sendResult(broadcastContext, responseId, DismissableAPIStatus.error,
                                                        new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT));
            }
            return;
        }
        Intent intent = new Intent(context, RalnevanWebViewActivity.class);
        config.writeTo(intent);
        intent.putExtra(EXTRA_RESPONSE_ID, responseId);
        if (activity == null) {
            // Starting an activity from a non-activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public RalnevanWebViewActivityShard getShard() {
        return shard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RalnevanWebViewConfig config = RalnevanWebViewConfig.readFrom(getIntent());
        // Window features must be requested before content is added, so this runs before
        // super.onCreate and setContentView.
        if (config.getPresentationMode() == PresentationMode.FullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        shard = new RalnevanWebViewActivityShard(this, config, getIntent().getStringExtra(EXTRA_RESPONSE_ID));
        setContentView(shard.createView());
        shard.load();
    }

    @Override
    public void onBackPressed() {
        // The shard's onBackPressed always returns true, so the system back action runs only when
        // there is no shard.
        if (shard == null || !shard.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (shard != null) {
            // The shard reports a dismiss if the screen closes for good without an outcome, then
            // destroys the web view.
            shard.onDestroy();
        }
        super.onDestroy();
    }
}
