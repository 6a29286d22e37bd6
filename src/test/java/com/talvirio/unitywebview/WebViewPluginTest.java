/*
 * Tests WebViewPlugin by calling its public methods the way Unity would, then checking the WebView
 * it builds and the messages it sends through UnityPlayer. Before each test the recorded messages
 * are cleared and a fresh activity becomes UnityPlayer.currentActivity. Constructing the plugin
 * then adds a FrameLayout holding the WebView as the first child of the content view. Page events
 * are simulated by calling the WebViewClient and WebChromeClient that the plugin installed on the
 * WebView. received() turns the recorded messages into text so each test can compare them against
 * one expected string.
 */
package com.talvirio.unitywebview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {

    private WebViewPlugin plugin;
    private FrameLayout frame;
    private WebView webView;

    @Before
    public void unityBuildsThePlugin() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new WebViewPlugin();
        // The plugin's views are found by position: child 0 of the content view is the frame, and
        // child 0 of the frame is the WebView.
        frame = (FrameLayout) ((ViewGroup) UnityPlayer.currentActivity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) frame.getChildAt(0);
    }

    private String received() {
        StringBuilder all = new StringBuilder();
        // Each message array becomes one "target|method|text" line, so an empty string means
        // nothing was sent.
        for (String[] m : UnityPlayer.messages) all.append(String.join("|", m)).append('\n');
        return all.toString();
    }

    @Test
    public void showsAPage() {
        plugin.RequestURL("https://example.test/");
        assertEquals("https://example.test/", shadowOf(webView).getLastLoadedUrl());
        // Of the four offsets, the second (20) is asserted as the WebView's top margin.
        plugin.SetOffset(10, 20, 30, 40);
        assertEquals(20, ((FrameLayout.LayoutParams) webView.getLayoutParams()).topMargin);
        plugin.SetVisibility(true);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // IsReady stays false until the chrome client reports a progress of 100.
        assertFalse(plugin.IsReady());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertTrue(plugin.IsReady());
        // A second plugin is built before Destroy; the first plugin must still destroy its own
        // WebView and leave its frame with no children.
        new WebViewPlugin();
        plugin.Destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals("a second plugin keeps the first one's layout", 0, frame.getChildCount());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void tellsUnityAboutThePage() {
        plugin.SetURLObserver("Web", "OnURL");
        plugin.SetStartObserver("Web", "OnStart");
        plugin.SetFinishObserver("Web", "OnFinish");
        plugin.SetErrorObserver("Web", "OnError");
        // With overriding on, shouldOverrideUrlLoading is expected to return true and report the
        // URL to the URL observer.
        plugin.OverrideURL(true);
        WebViewClient page = shadowOf(webView).getWebViewClient();
        page.onPageStarted(webView, "https://a.test/", null);
        assertTrue(page.shouldOverrideUrlLoading(webView, "https://b.test/"));
        page.onPageFinished(webView, "https://a.test/");
        page.onReceivedError(webView, -2, "host lookup", "https://c.test/");
        // Load errors reach the error observer as JSON carrying the error code, description and
        // failing URL.
        assertEquals("Web|OnStart|https://a.test/\nWeb|OnURL|https://b.test/\nWeb|OnFinish|https://a.test/\n"
                + "Web|OnError|{ \"code\": -2, \"description\": \"host lookup\", \"url\": \"https://c.test/\" }\n", received());
    }

    @Test
    public void anObserverWithAnEmptyTargetSendsNothing() {
        // An empty target name means the start event is not sent at all.
        plugin.SetStartObserver("", "OnStart");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://a.test/", null);
        assertEquals("", received());
    }

    @Test
    public void bridgesJavaScriptAndUnity() {
        // The key returned by SetGameObject must be passed to the JavaScript interface's call; the
        // text then reaches "Bridge" as CallFromJS.
        String key = plugin.SetGameObject("Bridge");
        ((WebViewJavascriptInterface) shadowOf(webView).getJavascriptInterface("UnityJSInterface")).call(key, "hello");
        assertEquals("Bridge|CallFromJS|hello\n", received());
        plugin.ExecuteJS("go()");
        // ExecuteJS runs the script by loading it as a "javascript:" URL.
        assertEquals("javascript:go()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aWrongKeyReachesNobody() {
        // The returned key is ignored here, so a call made with any other key must send no
        // message.
        plugin.SetGameObject("Bridge");
        ((WebViewJavascriptInterface) shadowOf(webView).getJavascriptInterface("UnityJSInterface")).call("guess", "hello");
        assertEquals("", received());
    }
}
