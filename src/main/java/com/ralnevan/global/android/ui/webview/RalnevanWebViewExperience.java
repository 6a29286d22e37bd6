package com.ralnevan.global.android.ui.webview;

/**
 * How a web-view screen of the SDK is presented.
 */
public final class RalnevanWebViewExperience {

    private RalnevanWebViewExperience() {
    }

    public enum PresentationMode {
        /** The page fills the whole screen, without a title bar. */
        FullScreen,
        /** The page is shown in a window over the game. */
        Dialog
    }
}
