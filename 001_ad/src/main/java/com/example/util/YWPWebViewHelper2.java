package com.example.util;

import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.example.sgf.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Joins the YWPWebView2 views in MainActivity's content layout to the engine. The views' page
 * events go to the engine through the `_` methods and this class's natives. The engine's custom
 * font (handed over by RawPixelImage.getTypeface) is written to a file while a page loads it.
 * The engine opens, shows, hides and removes the views by id; those calls run on the UI thread.
 * State is static: the engine reaches it through the statics only.
 */
public class YWPWebViewHelper2 {
    private static FrameLayout container;
    private static byte[] fontBytes;
    private static final SparseArray<YWPWebView2> webViews = new SparseArray<>();

    public YWPWebViewHelper2(FrameLayout container) {
        YWPWebViewHelper2.container = container;
    }

    /** True when a web view takes the back key: one is showing a full-screen custom view. */
    public static boolean onKeyDownBack() {
        boolean handled = false;
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof YWPWebView2 && ((YWPWebView2) child).onKeyDownBack()) {
                handled = true;
            }
        }
        return handled;
    }

    /** Opens url in a new web view of the id, placed at the rect in the container. */
    public static void openWebView(int id, String url, int left, int top, int width, int height) {
        MainActivity.getInstance().runOnUiThread(() -> {
            YWPWebView2 web = new YWPWebView2(MainActivity.getInstance(), id, container);
            web.setWebViewRect(left, top, width, height);
            container.addView(web);
            webViews.put(id, web);
            web.loadUrl(url);
        });
    }

    public static void setWebViewVisible(int id, boolean visible) {
        MainActivity.getInstance().runOnUiThread(() -> {
            YWPWebView2 web = webViews.get(id);
            if (web != null) web.setGVisibility(visible);
        });
    }

    /** Takes the web view of the id out of the container and destroys it. */
    public static void removeWebView(int id) {
        MainActivity.getInstance().runOnUiThread(() -> {
            YWPWebView2 web = webViews.get(id);
            if (web == null) return;
            webViews.remove(id);
            container.removeView(web);
            web.destroy();
        });
    }

    /** Keeps the bytes of the font file at fontPath for the web views. */
    public static void setFontByteAry(String fontPath) {
        try (InputStream in = new FileInputStream(fontPath)) {
            byte[] buffer = new byte[(int) new File(fontPath).length()];
            int read = 0;
            for (int n; read < buffer.length && (n = in.read(buffer, read, buffer.length - read)) > 0; ) {
                read += n;
            }
            fontBytes = buffer;
        } catch (IOException e) {
            fontBytes = null;
        }
    }

    /** The absolute path the pages' @font-face reads the font from. */
    static String getCustomFontFileName() {
        return new File(MainActivity.getInstance().getCacheDir(), "ywpwebview_font").getAbsolutePath();
    }

    static void createCustomFont() {
        if (fontBytes == null) return;
        try (OutputStream out = new FileOutputStream(getCustomFontFileName())) {
            out.write(fontBytes);
        } catch (IOException e) {
            // The page then shows in its own fonts.
        }
    }

    static void removeCustomFont() {
        new File(getCustomFontFileName()).delete();
    }

    /** exeGMBrowser: the URL opens in the device's browser. The first argument is always 0. */
    static void showOutsideBrowser(int id, String url) {
        YWPHttpURLConnection.openURL(url);
    }

    static void _didFinishLoading(int id, String url) {
        didFinishLoading(id, url);
    }

    /** False sends the page back: the engine answers whether it rejects the page. */
    static boolean _onPageStarted(int id, String url) {
        return !rejectPage(id, url);
    }

    static void _didFailLoading(int id, String description) {
        didFailLoading(id, description);
    }

    static void _soundPlay(int id, String name) {
        soundPlay(id, name);
    }

    static void _closeWebView(int id) {
        closeWebView(id);
    }

    static void _errorWebView(int id) {
        errorWebView(id);
    }

    static void _getUrlHash(int id) {
        getUrlHash(id);
    }

    /** True when the engine handled the URL itself, so the web view does not load it. */
    static boolean _shouldStartLoading(int id, String url) {
        return handleUrl(id, url);
    }

    private static native void didFinishLoading(int id, String url);
    private static native boolean rejectPage(int id, String url);
    private static native void didFailLoading(int id, String description);
    private static native void soundPlay(int id, String name);
    private static native void closeWebView(int id);
    private static native void errorWebView(int id);
    private static native void getUrlHash(int id);
    private static native boolean handleUrl(int id, String url);
}
