/*
 * WebViewClient that relays page events to Unity. Navigation requests, load errors, page starts
 * and page finishes each go to their own UnityCallbackMessage, which stays silent until its target
 * is set. overrideUrlLoading defaults to false, so the WebView loads URLs itself unless
 * OverrideURL(true) is called.
 */
package com.talvirio.unitywebview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewClientImplementation extends WebViewClient {
    
    private boolean overrideUrlLoading = false;
    
    private UnityCallbackMessage urlObserver = new UnityCallbackMessage();
    private UnityCallbackMessage errorObserver = new UnityCallbackMessage();
    private UnityCallbackMessage startedObserver = new UnityCallbackMessage();
    private UnityCallbackMessage finishObserver = new UnityCallbackMessage();
    
    public void SetURLObserver(String objectName, String functionNameToCall)
    {
        this.urlObserver.SetTarget(objectName, functionNameToCall);
    }
    
    public void SetErrorObserver(String objectName, String functionNameToCall)
    {
        this.errorObserver.SetTarget(objectName, functionNameToCall);
    }
    
    public void SetStartObserver(String objectName, String functionNameToCall)
    {
        this.startedObserver.SetTarget(objectName, functionNameToCall);
    }
    
    public void SetFinishObserver(String objectName, String functionNameToCall)
    {
        this.finishObserver.SetTarget(objectName, functionNameToCall);
    }
    
    public void OverrideURL(boolean value)
    {
    	this.overrideUrlLoading = value;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        this.urlObserver.SendMessage(url);
        // The observer is told of every URL either way. Returning true stops the WebView from
        // loading it, leaving navigation to the receiver.
        return this.overrideUrlLoading;
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Builds the JSON text by hand, for example { "code": -2, "description": "...", "url":
        // "..." }, with the strings passed through escape so quotes in them keep the object well
        // formed.
        this.errorObserver.SendMessage("{ \"code\": " + errorCode + ", \"description\": \"" + escape(description) + "\", \"url\": \"" + escape(failingUrl) + "\" }");
    }
    
    private static String escape(String value)
    {
        // Backslashes are doubled first so the ones added before quotes aren't doubled again: a"b\
        // becomes a\"b\\. A null value becomes the text null through String.valueOf.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        this.startedObserver.SendMessage(url);
    }
    
    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        this.finishObserver.SendMessage(url);
    }
}
