// Plays Unity's part for the web-view plugin under Robolectric: builds the plugin, loads a page,
// plays the page's events and one JavaScript bridge call, and prints what Unity received.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvirio.unitywebview.WebViewJavascriptInterface;
import com.talvirio.unitywebview.WebViewPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    @SuppressWarnings("deprecation")
    public void run() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewPlugin plugin = new WebViewPlugin();
        plugin.SetURLObserver("WebView", "OnURL");
        plugin.SetStartObserver("WebView", "OnPageStarted");
        plugin.SetFinishObserver("WebView", "OnPageFinished");
        plugin.SetErrorObserver("WebView", "OnError");
        String key = plugin.SetGameObject("WebView");
        plugin.RequestURL("https://example.test/");
        plugin.SetVisibility(true);

        // The page: Robolectric's WebView does not render, so call what the plugin registered.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) UnityPlayer.currentActivity
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://example.test/", null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        client.onPageFinished(web, "https://example.test/");
        client.shouldOverrideUrlLoading(web, "https://example.test/next");
        ((WebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("UnityJSInterface")).call(key, "{\"score\":42}");

        // The Unity stand-in printed each UnitySendMessage above as it arrived.
        System.out.println("Unity received " + UnityPlayer.messages.size() + " messages; IsReady: " + plugin.IsReady());
        plugin.Destroy();
    }
}
