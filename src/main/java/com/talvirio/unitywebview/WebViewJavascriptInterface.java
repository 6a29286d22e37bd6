package com.talvirio.unitywebview;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

/**
 * Added to the web view as "UnityJSInterface". A page sends Unity a message with
 * UnityJSInterface.call(key, message); it reaches the game object's CallFromJS method only
 * when the key is the one SetGameObject handed to Unity.
 */
public class WebViewJavascriptInterface {

    private final String gameObject;
    private final String securityKey = UUID.randomUUID().toString();

    public WebViewJavascriptInterface(String gameObject) {
        this.gameObject = gameObject;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    @JavascriptInterface
    public void call(String key, String message) {
        if (securityKey.equals(key)) {
            UnityPlayer.UnitySendMessage(gameObject, "CallFromJS", message);
        }
    }
}
