// Plays Unity's part under Robolectric. The web-view plugin: builds the plugin, loads a page, plays
// the page's events and one JavaScript bridge call, and prints what Unity received. The game SDK:
// starts the platform server stand-in, initializes the SDK from the game's activity, signs in, asks
// for the game's leaderboards and prints what came back.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.stubs.server.PlatformServer;
import com.talvirio.unitywebview.WebViewJavascriptInterface;
import com.talvirio.unitywebview.WebViewPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    @SuppressWarnings("deprecation")
    public void run() throws Exception {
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

        // The game's use of the SDK, against the platform server stand-in on this machine.
        PlatformServer server = PlatformServer.start();
        try {
            final List<String> out = new ArrayList<String>();
            Ralnevan.getInstance().initialize(UnityPlayer.currentActivity, ServerMode.SANDBOX, "ralnevan-demo", "1.0",
                    "consumer-key", "consumer-secret");
            Ralnevan.__private.registerNewUser("unityplayer", "secret1", "player@example.com", 1,
                    (status, error) -> out.add("Signed in: " + status + (error == null ? "" : " " + error.getMessage())));
            waitFor(out, 1);
            System.out.println(out.get(0) + " as " + Ralnevan.__private.getSession().getUser().getNickname());
            Leaderboard.getAllLeaderboards((status, error, boards) -> {
                StringBuilder ids = new StringBuilder();
                for (GameLeaderboard board : boards) {
                    ids.append(' ').append(board.getId());
                }
                out.add("Leaderboards: " + status + ids);
            });
            waitFor(out, 2);
            System.out.println(out.get(1));
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper while the SDK's network calls run, until the list holds n answers. */
    private static void waitFor(List<String> out, int n) throws InterruptedException {
        for (int i = 0; i < 1000 && out.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
