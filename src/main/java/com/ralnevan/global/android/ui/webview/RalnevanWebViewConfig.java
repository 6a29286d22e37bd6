/*
 * Carries the settings of one web-view screen and moves them across an Intent: writeTo stores each
 * setting as an extra under the keys below, and readFrom builds a new config back from them. The
 * setters replace a null mode with FullScreen and null parameters with an empty object, so
 * presentationMode and parameters are never null, while page may be. The mode travels as its enum
 * name and the parameters as JSON text, and readFrom keeps the defaults when an extra is missing
 * or cannot be parsed.
 */
package com.ralnevan.global.android.ui.webview;

import android.content.Intent;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a web-view screen shows and how: the site-map page, the presentation mode, the parameters
 * handed to the page, the default style and whether the user may dismiss the screen with the back
 * key. Every setter returns this config, so calls can be chained.
 */
public class RalnevanWebViewConfig {

    private static final String TAG = "RalnevanWebViewConfig";

    /**
     * writeTo and readFrom must use the same keys; if one is renamed, readFrom falls back to the
     * default for that setting.
     */
    static final String EXTRA_PAGE = "com.ralnevan.webview.page";
    static final String EXTRA_MODE = "com.ralnevan.webview.mode";
    static final String EXTRA_PARAMETERS = "com.ralnevan.webview.parameters";
    static final String EXTRA_DEFAULT_STYLE = "com.ralnevan.webview.defaultStyle";
    static final String EXTRA_DISMISSIBLE = "com.ralnevan.webview.dismissible";

    private String page;
    private PresentationMode presentationMode = PresentationMode.FullScreen;
    private JSONObject parameters = new JSONObject();
    private boolean defaultStyle;
    private boolean dismissible = true;

    public RalnevanWebViewConfig setPage(String page) {
        this.page = page;
        return this;
    }

    public RalnevanWebViewConfig setPresentationMode(PresentationMode presentationMode) {
        this.presentationMode = presentationMode != null ? presentationMode : PresentationMode.FullScreen;
        return this;
    }

    public RalnevanWebViewConfig setParameters(JSONObject parameters) {
        this.parameters = parameters != null ? parameters : new JSONObject();
        return this;
    }

    public RalnevanWebViewConfig useDefaultStyle() {
        this.defaultStyle = true;
        return this;
    }

    public RalnevanWebViewConfig setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    public String getPage() {
        return page;
    }

    public PresentationMode getPresentationMode() {
        return presentationMode;
    }

    public JSONObject getParameters() {
        return parameters;
    }

    public boolean isDefaultStyle() {
        return defaultStyle;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    void writeTo(Intent intent) {
        intent.putExtra(EXTRA_PAGE, page);
        // This cannot fail on null, because the mode setter already replaced null with FullScreen.
        intent.putExtra(EXTRA_MODE, presentationMode.name());
        intent.putExtra(EXTRA_PARAMETERS, parameters.toString());
        intent.putExtra(EXTRA_DEFAULT_STYLE, defaultStyle);
        intent.putExtra(EXTRA_DISMISSIBLE, dismissible);
    }

    static RalnevanWebViewConfig readFrom(Intent intent) {
        RalnevanWebViewConfig config = new RalnevanWebViewConfig();
        config.setPage(intent.getStringExtra(EXTRA_PAGE));
        String mode = intent.getStringExtra(EXTRA_MODE);
        if (mode != null) {
            try {
                // valueOf needs the exact constant name, so a name such as "Popup" throws and the
                // mode stays FullScreen.
                config.setPresentationMode(PresentationMode.valueOf(mode));
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG, "Unknown presentation mode " + mode);
            }
        }
        String parameters = intent.getStringExtra(EXTRA_PARAMETERS);
        if (parameters != null) {
            try {
                // If the text cannot be parsed, the empty parameters object from the field
                // initializer is kept.
                config.setParameters(new JSONObject(parameters));
            } catch (JSONException e) {
                Logger.warn(TAG, "Unreadable parameters " + parameters, e);
            }
        }
        // This is assigned directly because useDefaultStyle can only set true; the fallbacks false
        // and true match the field initializers, so an Intent without these extras gives a default
        // config.
        config.defaultStyle = intent.getBooleanExtra(EXTRA_DEFAULT_STYLE, false);
        config.setDismissible(intent.getBooleanExtra(EXTRA_DISMISSIBLE, true));
        return config;
    }
}
