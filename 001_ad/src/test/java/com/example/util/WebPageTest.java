/*
 * Checks the in-game web view that the engine opens, restyles, shows, hides and closes through
 * YWPWebViewHelper2, using the shadow of YWPWebView2 to play the web view's callbacks by hand.
 * open has the engine create view 1 from its own thread and returns the container's last child.
 * The tests then feed page events, links and errors to that view's WebViewClient and read the
 * engine calls, each tagged with view id 1, back from the log. The tests follow a page from load
 * to its reload in the game's font, the engine's visibility and removal calls, and the back key
 * while the page shows a full-screen video.
 */
package com.example.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.example.sgf.MainActivity;
import com.example.sgf.SgfApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    @Rule public final SgfApp app = new SgfApp();

    @Test
    public void aPageShowsInTheGameFontAndItsEventsAndCommandsReachTheEngine() throws Exception {
        MainActivity activity = app.start(null);
        File font = new File(activity.getFilesDir(), "game.ttf");
        // The font's content is only compared byte for byte later, so three bytes are enough.
        Files.write(font.toPath(), new byte[] {1, 2, 3});
        // The font path is set before the page opens, so the copy made when the source arrives
        // takes it.
        YWPWebViewHelper2.setFontByteAry(font.getPath());
        String url = "https://game.example/notice/1";
        YWPWebView2 web = open(activity, url);
        app.clearLog();

        // What the web view does as the page loads: started, finished; then the script the view asked
        // for hands over the page's source, which is shown again with the game's font.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The load is played in the order a real one takes: started, then finished.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // Finishing the page makes the view run a javascript: URL that calls
        // window.ywpwebview.getSource; the test then calls getSource itself with a source such as
        // that script would pass.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.ywpwebview.getSource("));
        web.getSource("<html><head></head><body>news</body></html>", "");
        // getCustomFontFileName names the copy made for the page, whose bytes must equal the font
        // file set above.
        File pageFont = new File(YWPWebViewHelper2.getCustomFontFileName());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(pageFont.toPath()));
        assertEquals("https://game.example", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src: url('file://" + pageFont.getPath() + "')"));
        // A second source, as a frame in the page could send, is not shown in the page's place.
        web.getSource("<html><head></head><body>frame</body></html>", "");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("news"));
        // The next page finish deletes the copied font file.
        client.onPageFinished(web, url);
        assertFalse(pageFont.exists());

        // The page's links: engine commands, an outside link, a plain one the view loads itself.
        for (String command : new String[] {"playaudio::se_ok", "closewebview::", "errorwebview::", "geturlhash::",
                "exeGMBrowser::https://game.example/help"}) {
            // Each coresng::command:: link is taken over by the view, so the web view does not
            // navigate; these lead to soundPlay, closeWebView, errorWebView, getUrlHash and a
            // browser start for the help URL.
            assertTrue(client.shouldOverrideUrlLoading(web, "coresng::command::" + command));
        }
        // A plain https link returns false, leaving the load to the web view, while the engine
        // still hears of it through handleUrl.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://game.example/notice/2"));
        // Only the error's description reaches the engine, in didFailLoading.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://game.example/notice/2");

        // exeGMBrowser is the one command here that starts an activity, showing its URL outside
        // the game.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://game.example/help", browser.getDataString());
        // Only lines containing "(1," or "(1)" are compared, in order; the first two come from the
        // load steps before any command.
        assertEquals(List.of("rejectPage(1, \"" + url + "\")", "didFinishLoading(1, \"" + url + "\")",
                "soundPlay(1, \"se_ok\")", "closeWebView(1)", "errorWebView(1)", "getUrlHash(1)",
                "handleUrl(1, \"https://game.example/notice/2\")", "didFailLoading(1, \"net::ERR_NAME_NOT_RESOLVED\")"),
                app.log().stream().filter(l -> l.contains("(1,") || l.contains("(1)")).toList());
    }

    /** The engine opens url in web view 1 at (10, 20), 300 x 400. */
    private YWPWebView2 open(MainActivity activity, String url) throws InterruptedException {
        // fromEngine runs openWebView on a thread of its own, as the engine would.
        app.fromEngine(() -> YWPWebViewHelper2.openWebView(1, url, 10, 20, 300, 400));
        FrameLayout container = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The new web view is taken as the container's last child, on top of the game's views.
        return (YWPWebView2) container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void theEngineOpensShowsHidesAndClosesAPage() throws Exception {
        MainActivity activity = app.start(null);
        String url = "https://game.example/notice/1";
        YWPWebView2 web = open(activity, url);
        // The rectangle becomes the view's FrameLayout margins and size, and the URL is loaded
        // right away.
        FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(List.of(10, 20, 300, 400, url),
                List.of(rect.leftMargin, rect.topMargin, rect.width, rect.height, shadowOf(web).getLastLoadedUrl()));
        app.clearLog();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "coresng::command::playaudio::se_ok"));
        assertTrue(app.log().contains("soundPlay(1, \"se_ok\")"));

        // Hiding sets GONE, so the view takes no space; showing sets VISIBLE again.
        app.fromEngine(() -> YWPWebViewHelper2.setWebViewVisible(1, false));
        assertEquals(View.GONE, web.getVisibility());
        app.fromEngine(() -> YWPWebViewHelper2.setWebViewVisible(1, true));
        assertEquals(View.VISIBLE, web.getVisibility());
        app.fromEngine(() -> YWPWebViewHelper2.removeWebView(1));
        // Removing the view detaches it from its parent.
        assertNull(web.getParent());
    }

    @Test
    public void backClosesAFullScreenVideoThenGoesToTheEngine() throws Exception {
        MainActivity activity = app.start(null);
        YWPWebView2 web = open(activity, "https://game.example/video");
        View video = new View(activity);
        AtomicBoolean hidden = new AtomicBoolean();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Showing a custom view, as a page does for a full-screen video, hides the web view and
        // puts the video in the web view's parent; the callback records its dismissal.
        chrome.onShowCustomView(video, () -> hidden.set(true));
        assertEquals(List.of(View.GONE, web.getParent()), List.of(web.getVisibility(), video.getParent()));
        app.clearLog();
        // The first back key only leaves full screen: it runs the hide callback, shows the page
        // again and removes the video, and the engine gets no doEvent(4).
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(app.log().contains("doEvent(4)"));
        assertEquals(List.of(true, View.VISIBLE), List.of(hidden.get(), web.getVisibility()));
        assertNull(video.getParent());
        // With no video up, the second back key reaches the engine as doEvent(4).
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(app.log().contains("doEvent(4)"));
    }
}
