/*
 * Unity-facing bridge that builds and drives an Android WebView laid over the current Unity
 * activity. Every public call wraps its work in a Runnable handed to runOnUiThread, so a call from
 * Unity's thread may return before its work has run, while the work itself runs in call order. The
 * constructor builds the web view, a horizontal progress bar and a frame layout holding both, then
 * adds the frame to the activity. isReady is set by the chrome client when loading reaches 100 and
 * is read directly from any thread.
 */
package com.talvirio.unitywebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

@SuppressWarnings("deprecation")
public class WebViewPlugin {

    private WebView _webView;
    private WebViewClientImplementation _webViewClient;
    private ProgressBar _progressBar;
    private FrameLayout _frameLayout;
    /**
     * Volatile because it is written on the UI thread in onProgressChanged and read by IsReady
     * from the caller's thread. It is never reset, so it stays true after the first complete load.
     */
    private volatile boolean isReady;
    
    public WebViewPlugin() {
		// Captured once; all views are created against this activity even if
		// UnityPlayer.currentActivity changes later.
		final Activity currentActivity = this.getUnityActivity();
		isReady = false;
    	
        // The order matters: setUp and addContent use the web view, progress bar and frame layout
        // created by the first three steps.
        Runnable run = new Runnable() {
			@Override
            public void run() {
            	createWebView();
            	createProgressBar();
            	createFrameLayout();
            	setUp();
            	addContent();
            }
            
            private void createWebView()
            {
                WebViewPlugin.this._webView = new WebView(currentActivity);
                WebViewPlugin.this._webView.setInitialScale(1);
                // Starts hidden and unfocusable until SetVisibility(true).
                WebViewPlugin.this._webView.setVisibility(View.GONE);
                WebViewPlugin.this._webView.setFocusable(false);
                WebViewPlugin.this._webView.setFocusableInTouchMode(false);
            }
            
            private void createProgressBar()
            {
            	WebViewPlugin.this._progressBar = new ProgressBar(currentActivity, null, android.R.attr.progressBarStyleHorizontal);
                // A maximum of 100 matches the progress values reported to onProgressChanged
                // below.
                WebViewPlugin.this._progressBar.setMax(100);
            }
            
            private void createFrameLayout()
            {
            	WebViewPlugin.this._frameLayout = new FrameLayout(currentActivity);
            	WebViewPlugin.this._frameLayout.setFocusable(true);
            	WebViewPlugin.this._frameLayout.setFocusableInTouchMode(true);
            }
            
            @SuppressLint("SetJavaScriptEnabled")
            private void setUp()
            {
            	WebViewPlugin.this._webView.setWebChromeClient(new WebChromeClient() {
            		@Override
                    public void onProgressChanged(WebView view, int progress) {
                        // Below 100 the bar is shown at that value, for example 40 of 100. At 100
                        // it is hidden and the plugin is marked ready.
                        if (progress < 100) {
                        	WebViewPlugin.this._progressBar.setVisibility(ProgressBar.VISIBLE);
                        	WebViewPlugin.this._progressBar.setProgress(progress);
                        } else {
                        	WebViewPlugin.this._progressBar.setVisibility(ProgressBar.GONE);
                        	isReady = true;
                        }
                    }
            	});
            	
            	// Setup the webview to call methods to our own webview client implementation.
            	WebViewPlugin.this._webViewClient = new WebViewClientImplementation();
            	// Kept in a field so the observer and OverrideURL calls can reach it later.
            	WebViewPlugin.this._webView.setWebViewClient(WebViewPlugin.this._webViewClient);

            	WebSettings webSettings = WebViewPlugin.this._webView.getSettings();

            	webSettings.setSupportZoom(true);
                DisplayMetrics metrics = new DisplayMetrics();
                currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                
                // Low density maps to CLOSE, medium to MEDIUM and high to FAR; any other density,
                // such as DENSITY_XHIGH, falls back to MEDIUM.
                switch(metrics.densityDpi){
                	case DisplayMetrics.DENSITY_LOW:
                		webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                		break;
                	case DisplayMetrics.DENSITY_MEDIUM:
                		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                		break;
                	case DisplayMetrics.DENSITY_HIGH:
                		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                		break;
                	default:
                		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                		break;
                }

                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                
            	webSettings.setJavaScriptEnabled(true);
                webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            }
            
            private void addContent()
            {
            	// The web view is added first and the progress bar second, so the 5-pixel bar is
            	// drawn on top of the page at its top edge.
            	WebViewPlugin.this._frameLayout.addView(WebViewPlugin.this._webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
            	WebViewPlugin.this._frameLayout.addView(WebViewPlugin.this._progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
                // The frame fills the window over the existing Unity content.
                currentActivity.addContentView(WebViewPlugin.this._frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        };

        this.callRunnable(run);
    }

    public String SetGameObject(final String gameObject)
    {
    	// Created on the caller's thread so getSecurityKey can be returned at once, before the
    	// posted registration has run.
    	final WebViewJavascriptInterface jsInterface = new WebViewJavascriptInterface(gameObject);
      	
    	Runnable run = new Runnable() {
            @Override
            public void run() {
                // Pages see the object under the JavaScript name "UnityJSInterface".
                WebViewPlugin.this._webView.addJavascriptInterface(jsInterface, "UnityJSInterface");
            }
        };
        
        this.callRunnable(run);
        return jsInterface.getSecurityKey();
    }
    
    public void Destroy()
    {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // The null check makes a repeated Destroy do nothing. The frame layout itself
                // stays attached to the activity.
                if (WebViewPlugin.this._webView != null) {
                	WebViewPlugin.this._frameLayout.removeView(WebViewPlugin.this._webView);
                	WebViewPlugin.this._frameLayout.removeView(WebViewPlugin.this._progressBar);
                    WebViewPlugin.this._webView.destroy();
                    WebViewPlugin.this._webView = null;
                }
            }
        };
        
        this.callRunnable(run);
    }
    
    public void RequestURL(final String url)
    {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                WebViewPlugin.this._webView.loadUrl(url);
            }
        };
        
        this.callRunnable(run);
    }
    
    public void ExecuteJS(final String js)
    {
        // Runs script by loading a javascript: URL; for example, ExecuteJS("f(1)") loads
        // "javascript:f(1)" through the same queued path.
        this.RequestURL("javascript:" + js);
    }
    
    public void SetOffset(int offsetLeft, int offsetTop, int offsetRight, int offsetBottom)
    {
    	// The parameters are built on the caller's thread and applied on the UI thread, with
    	// margins in pixels. SetOffset(0,100,0,50) insets the page 100 from the top and 50 from
    	// the bottom.
    	final FrameLayout.LayoutParams myParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
    	myParams.setMargins(offsetLeft, offsetTop, offsetRight, offsetBottom);
    	
    	final FrameLayout.LayoutParams myProgressParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
    	// The bar keeps its 5-pixel height and follows the top, left and right offsets, so with a
    	// top offset of 100 it sits just above the page's top edge. Its bottom margin is 0 because
    	// its height is fixed.
    	myProgressParams.setMargins(offsetLeft, offsetTop, offsetRight, 0);
    
        Runnable run = new Runnable() {
            @Override
            public void run() {
            	WebViewPlugin.this._webView.setLayoutParams(myParams);
            	WebViewPlugin.this._progressBar.setLayoutParams(myProgressParams);
            }
        };
        
        this.callRunnable(run);
    }
    
    public void SetVisibility(final boolean visibility)
    {
        Runnable run = new Runnable(){
            @Override
            public void run() {
                if (visibility) {
                	WebViewPlugin.this._webView.setVisibility(View.VISIBLE);
                	WebViewPlugin.this._webView.setFocusable(true);
                	WebViewPlugin.this._webView.setFocusableInTouchMode(true);
                	// The frame is focused first and then the web view, so focus ends on the web
                	// view.
                	_frameLayout.requestFocus();
                	WebViewPlugin.this._webView.requestFocus();
                } else {
                	WebViewPlugin.this._webView.setVisibility(View.GONE);
                	WebViewPlugin.this._webView.setFocusable(false);
                	WebViewPlugin.this._webView.setFocusableInTouchMode(false);
                }
            }
        };
        
        this.callRunnable(run);
    }

    /**
     * Reads the volatile flag directly instead of going through the UI thread.
     */
    public boolean IsReady() {
        return isReady;
    }
    
    /**
     * Applied on the UI thread, the same thread that runs the client's callbacks, so the observer
     * fields are written and read on one thread.
     */
    public void SetURLObserver(final String objectName, final String functionNameToCall)
    {
        Runnable run = new Runnable(){
            @Override
            public void run() {
            	WebViewPlugin.this._webViewClient.SetURLObserver(objectName, functionNameToCall);
            }
        };
        
        this.callRunnable(run);
    }
    
    public void SetErrorObserver(final String objectName, final String functionNameToCall)
    {
        Runnable run = new Runnable(){
            @Override
            public void run() {
            	WebViewPlugin.this._webViewClient.SetErrorObserver(objectName, functionNameToCall);
            }
        };
        
        this.callRunnable(run);
    }
    
    public void SetStartObserver(final String objectName, final String functionNameToCall)
    {
        Runnable run = new Runnable(){
            @Override
            public void run() {
            	WebViewPlugin.this._webViewClient.SetStartObserver(objectName, functionNameToCall);
            }
        };
        
        this.callRunnable(run);
    }
    
    public void SetFinishObserver(final String objectName, final String functionNameToCall)
    {
        Runnable run = new Runnable(){
            @Override
            public void run() {
            	WebViewPlugin.this._webViewClient.SetFinishObserver(objectName, functionNameToCall);
            }
        };
        
        this.callRunnable(run);
    }
    
    /**
     * Takes effect for navigations that happen after the posted runnable has run.
     */
    public void OverrideURL(final boolean value)
    {
        Runnable run = new Runnable(){
            @Override
            public void run() {
            	WebViewPlugin.this._webViewClient.OverrideURL(value);
            }
        };
        
        this.callRunnable(run);
    }
    
    private Activity getUnityActivity() {
        // Read on every call, so callRunnable uses whichever activity is current at that moment.
        return UnityPlayer.currentActivity;
   }

    private void callRunnable(Runnable runnable) {
        // runOnUiThread runs the task at once when called on the UI thread; otherwise it queues
        // the task behind earlier ones, which keeps them in call order.
        this.getUnityActivity().runOnUiThread(runnable);
    }
}
