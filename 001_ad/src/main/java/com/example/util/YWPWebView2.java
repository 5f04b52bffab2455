/*
 * Hosts web content inside a FrameLayout and, when custom fonts are on, rewrites each loaded page
 * so it uses a font file supplied by YWPWebViewHelper2. After a page finishes, LoadStateClient
 * runs a script that sends the page's outerHTML and location hash back through the ywpwebview
 * bridge to getSource. getSource inserts a @font-face style after <head>, adds a scroll-to-anchor
 * script when there is a hash, and reloads the result with loadDataWithBaseURL; the second finish
 * then shows the view and reports completion. Flags shared by the client and the view decide which
 * stage each onPageFinished call belongs to, and URLs containing METHOD_KEY are dispatched as
 * commands instead of being loaded. The view is visible only while both gVisible (cleared during
 * fullscreen video) and lVisible (cleared while a page loads or fails) are true.
 */
package com.example.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.example.sgf.MainActivity;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

/**
 * カスタムURLスキームとカスタムフォントに対応したWebView
 */
public class YWPWebView2 extends WebView {
    private static final String TAG = "YWPWebView2";
    private static final boolean DEBUG = false;
    /** プロトコルスキーム  */
    public static final String METHOD_KEY = "coresng::command::";
    /** メソッド区切り子 */
    public static final String METHOD_SEPARATER = "::";
    /** exeGMBrowserメソッド */
    public static final String CUSTOMURLSCHEME_EXEGMBROWSER = "exeGMBrowser::";
    /** playaudioメソッド */
    public static final String CUSTOMURLSCHEME_PLAYAUDIO = "playaudio::";
    /** closewebviewメソッド */
    public static final String CUSTOMURLSCHEME_CLOSEWV = "closewebview::";
    /** errorwebviewメソッド */
    public static final String CUSTOMURLSCHEME_ERRORWV = "errorwebview::";
    /** passmedalmissionメソッド */
    public static final String CUSTOMURLSCHEME_PASSMEDALMISSION = "passmedalmission::";
    /** geturlhashメソッド */
    public static final String CUSTOMURLSCHEME_GETURLHASH = "geturlhash::";
    /**
     * Parent FrameLayout given at construction; fullscreen video views are added to and removed
     * from it, and the copying constructor shares it with the new view.
     */
    private final FrameLayout container;
    private CustomViewChromeClient chromeClient;
    private final LoadStateClient pageClient;
    /**
     * Base URL passed to loadDataWithBaseURL for the rewritten page so relative links resolve
     * against the first page's host; updateBaseUrl sets it at each page start when custom fonts
     * are on, and it becomes null for URLs without an http or https prefix.
     */
    private String baseUrl="";
    /**
     * setGVisibility combines gVisible and lVisible: the view is VISIBLE only while both are true.
     */
    private boolean gVisible = true;
    private boolean lVisible = true;
    private boolean customFontEnabled = true;
    /**
     * When true, the font file is kept after a rewritten page finishes, and once urlHashAllowed
     * has been cleared, later pages are shown without being rewritten.
     */
    private boolean oneLoadCustomFont = false;
    /**
     * Cleared by onPageFinished when it starts the first source rewrite; with oneLoadCustomFont
     * set, clearing it turns later rewrites off.
     */
    private boolean urlHashAllowed = true;
    // set custom setting
    private int rectLeft = 0;
    /**
     * Last rectangle given to setWebViewRect, kept so the no-argument overload and the copying
     * constructor can reuse it.
     */
    private int rectTop = 0;
    private int rectWidth = 0;
    private int rectHeight = 0;
    // 全画面動画の再生
    private View customView = null;
    /**
     * Callback that came with customView; onHideCustomView calls it once the view has been
     * removed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * -1 when built through the two-argument constructor; passed to each YWPWebViewHelper2
     * callback to identify this view.
     */
    private final int webViewId;
    /**
     * True once getSource has loaded rewritten HTML for the current request; reset whenever a new
     * source request starts, it blocks duplicate getSource answers and gates the geturlhash
     * command.
     */
    private boolean sourceLoaded = false;

    public YWPWebView2(Context context, FrameLayout newGroup){
        this(context,-1,newGroup);
    }

    /**
     * YWPWebViewコンストラクタメソッド
     */
    @SuppressLint("SetJavaScriptEnabled")
    public YWPWebView2(Context context,int id,FrameLayout newGroup)
    {
        super(context);
        webViewId = id;

        setFocusable(true);
        setFocusableInTouchMode(true);

        getSettings().setSupportZoom(false);

        // JavaScriptの実行許可
        getSettings().setJavaScriptEnabled(true);

        // callback关联YWPWebView
        addJavascriptInterface(this, "ywpwebview");

        // 背景を透明にする
        setBackgroundColor(Color.TRANSPARENT);

        // ロングクリック無効化
        setLongClickable(false);
        setOnLongClickListener(new View.OnLongClickListener() {
            // 長押しされた場合は何もさせない
            @Override
            public boolean onLongClick(View view) {
                return true;    //falseを返すと、コピペメニューが表示される
            }
        });

        // Looks up removeJavascriptInterface by reflection and removes the interface named
        // searchBoxJavaBridge_; any exception, such as the method being absent, is ignored so
        // construction continues.
        try {
            Method m = this.getClass().getMethod("removeJavascriptInterface",
                    String.class);
            m.invoke(this, "searchBoxJavaBridge_");
        } catch (Exception ex) {
            // do nothing
        }

        // 親となるGroupを登録
        container = newGroup;

        // The client holds a reference back to this view so it can set the base URL and
        // visibility; it must exist before the copying constructor calls copyStateFrom on it.
        pageClient = new LoadStateClient(this);      //init with page state
        setWebViewClient(pageClient);

        // Kept in a field so onKeyDownBack can close fullscreen video through it.
        setWebChromeClient(chromeClient = new CustomViewChromeClient());

        getSettings().setAllowContentAccess(true);
        getSettings().setAllowFileAccess(true);
    }

    /**
     * Builds a replacement view that shares the old container and takes over its settings,
     * rectangle and load-state flags; the base URL, fullscreen view and page content are not
     * carried over, and the copied rectangle is applied only when setWebViewRect() is called.
     */
    public YWPWebView2(Context context, int id, YWPWebView2 old) {
        this(context, id, old.container);
        gVisible = old.gVisible;
        lVisible = old.lVisible;
        customFontEnabled = old.customFontEnabled;
        oneLoadCustomFont = old.oneLoadCustomFont;
        urlHashAllowed = old.urlHashAllowed;
        rectLeft = old.rectLeft;
        rectTop = old.rectTop;
        rectWidth = old.rectWidth;
        rectHeight = old.rectHeight;
        sourceLoaded = old.sourceLoaded;
        pageClient.copyStateFrom(old.pageClient);
    }


    /**
     * カスタムフォントを有効にするか
     */
    public void enableCustomFont(boolean enable)
    {
        customFontEnabled = enable;
    }

    public boolean getEnableCustomFont()
    {
        return customFontEnabled;
    }


    /**
     * javascriptコール先（ページソースの取得）
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void getSource(final String data, final String hash)
    {
        // UIスレッドの開始
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            // Bridge calls arrive off the UI thread, so the rewrite and the reload are posted to
            // it; the guard is checked there, after any earlier answer may already have set
            // sourceLoaded.
            public void run() {
                // Only the one answer to the view's own request is shown; other calls, for
                // example from a frame in the page, are ignored.
                if (!pageClient.sourceRequested || sourceLoaded) return;
                String source = data;

                // ページ読み込みの最初（headタグの次）に追加
                String tag1 = "<head>";
                tag1 += "\n";
                tag1 += "<style type=\"text/css\">";
                tag1 += "\n";
                String fname = YWPWebViewHelper2.getCustomFontFileName();
                tag1 += "@font-face{font-family: 'SeuratProN-B';src: url('file://" + fname + "');}";
                tag1 += "\n";
                tag1 += "</style>";
                tag1 += "\n";
                // 元々あったjsの末に追加
                String tag2 = "</script>";
                tag2 += "\n";
                tag2 += "<script>";
                tag2 += "\n";
                tag2 += "\twindow.addEventListener('DOMContentLoaded', ()=>{";
                tag2 += "\n";
                // The hash is escaped because it lands inside a double-quoted JavaScript string in
                // an inline script; replace removes every #, not only the leading one.
                tag2 += "\t\tconst element = document.getElementsByName(\"" + toJsStringContent(hash.replace("#", "")) + "\");";
                tag2 += "\n";
                tag2 += "\t\tif(element[0]){";
                tag2 += "\n";
                tag2 += "\t\t\telement[0].scrollIntoView();";
                tag2 += "\n";
                tag2 += "\t}";
                tag2 += "\n";
                tag2 += "\t})";
                tag2 += "\n";
                tag2 += "</script>";
                tag2 += "\n";

                // URL付ドキュメント時、組み込みのスクリプトを追加する
                if (!hash.isEmpty()){
                    // Matcher.quoteReplacement keeps the backslashes produced by toJsStringContent
                    // literal; without it, replaceFirst would treat them as escapes. Only the
                    // first </script> is extended, and nothing is added if the page has none.
                    source = source.replaceFirst("</script>", Matcher.quoteReplacement(tag2));
                }
                // Matches only the exact text <head>, so a head tag with attributes gets no style
                // block.
                source = source.replaceFirst("<head>", tag1);

                // The font file is created before the rewritten page loads; onPageFinished removes
                // it after that load unless oneLoadCustomFont is set.
                YWPWebViewHelper2.createCustomFont();

                // Set before loading, so a second getSource answer queued on the UI thread is
                // rejected by the guard above.
                sourceLoaded = true;
                loadDataWithBaseURL(baseUrl, source, "text/html", "utf-8", null);     //load未発行なのでloadDataで発行
            }
        });
    }

    private static String toJsStringContent(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c == '/' || c < 0x20 || c == 0x2028 || c == 0x2029) {
                String hex = Integer.toHexString(c);
                sb.append("\\u").append("0000".substring(hex.length())).append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void getSource2(final String data)
    {
    }

    /**
     * 保持しているサイズでWebViewの位置とサイズを再設定します.
     */
    public void setWebViewRect()
    {
        setWebViewRect(rectLeft,rectTop,rectWidth,rectHeight);
    }/* setWebViewRect() */

    /**
     * WebViewのサイズを指定してください.
     * @param left is the distance from left
     * @param top is the distance from top
     * @param width is the width of the frame
     * @param height is the height of the frame
     */
    public void setWebViewRect(int left, int top, int width, int height) {
        // Stored so setWebViewRect() can reapply the same rectangle later.
        rectLeft = left;
        rectTop = top;
        rectWidth = width;
        rectHeight = height;

        // Width and height replace the WRAP_CONTENT placeholders, and LEFT|TOP gravity makes the
        // margins act as an offset from the parent's top-left corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = rectLeft;
        params.topMargin = rectTop;
        params.width = rectWidth;
        params.height = rectHeight;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        setLayoutParams(params);
    }/* setWebViewRect() */

    /**
     * Tracks each load through four flags. On each page start and finish it decides whether the
     * event is an error, a page swallowed after an error, a page to rewrite, the rewritten page
     * itself or a page to step back from.
     */
    class LoadStateClient extends WebViewClient{
        private boolean errorOccurred =false;
        private boolean redirectPending =false;
        private boolean sourceRequested =false;
        private boolean goBackPending =false;
        private YWPWebView2 owner;

        public LoadStateClient(YWPWebView2 owner){
            this.owner=owner;
        }

        /**
         * Used by the copying constructor so a replacement view continues with the same pending
         * stages.
         */
        public void copyStateFrom(LoadStateClient other){
            errorOccurred = other.errorOccurred;
            redirectPending = other.redirectPending;
            sourceRequested = other.sourceRequested;
            goBackPending = other.goBackPending;
        }

        /**
         * 指定したURLからベースのURLを抽出します.
         * @param srcurl is source URL
         */
        public void updateBaseUrl(String srcurl) {
            int start = -1;
            start = srcurl.indexOf("http://");
            if (start == 0) {
                start += 7;
            }
            if (start == -1) {
                start = srcurl.indexOf("https://");
                if (start == 0) {
                    start += 8;
                }
            }
            if (start != -1) {
                start = srcurl.indexOf("/",start);
                if (start != -1) {
                    owner.setBaseUrl(srcurl.substring(0, start));
                }
                else {
                    owner.setBaseUrl(srcurl);
                }
            }
            else {
                owner.setBaseUrl(null);
            }
        }

        /**
         * ロード完了時のコールバック
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // After an error, onPageStarted set redirectPending, so this finish loads about:blank
            // and clears only errorOccurred. The blank page's start then returns early on
            // redirectPending, and its finish clears that flag in the next branch without
            // notifying the helper.
            if(errorOccurred && redirectPending){   //didfail
                view.loadUrl("about:blank");
                errorOccurred =false;
                return;
            }

            if(redirectPending){        //redirect
                redirectPending =false;
                return;
            }

            if(errorOccurred){      //didfail
                view.loadUrl("about:blank");
                errorOccurred =false;
                return;
            }

            // Second finish of a rewrite, where the loaded page is the HTML from getSource:
            // webVisible shows the view after a delay, the font file is dropped unless it should
            // persist, and only now is the load reported.
            if(sourceRequested){
                sourceRequested =false;
                owner.webVisible();
                super.onPageFinished(view, url);
                // フォント削除
                if(!oneLoadCustomFont) {
                    YWPWebViewHelper2.removeCustomFont();
                }
                YWPWebViewHelper2._didFinishLoading(webViewId, url);
                return;
            }

            // Set when YWPWebViewHelper2._onPageStarted rejected the page; once it finishes, the
            // view moves two entries back in history and no completion is reported.
            if(goBackPending){
                goBackPending =false;

                super.onPageFinished(view,url);
                view.goBackOrForward(-2);
                YWPWebViewHelper2.removeCustomFont();
                return;
            }

            // カスタムフォント化OFFのとき
            if (! isCustomFontEnabled(YWPWebView2.this)) {
                applyLVisibility(owner, View.VISIBLE);
                super.onPageFinished(view,url);
                YWPWebViewHelper2._didFinishLoading(webViewId, url);
                return;
            }

            // ソース取得済みでフォントを一度だけ読み込む場合はそのまま表示
            if (! urlHashAllowed && oneLoadCustomFont) {
                applyLVisibility(owner, View.VISIBLE);
                super.onPageFinished(view,url);
                YWPWebViewHelper2._didFinishLoading(webViewId, url);
                return;
            }

            // カスタムフォント化
            urlHashAllowed = false;
            // ソース取得
            sourceRequested = true;
            // Cleared so the next getSource answer is accepted; the javascript: URL below calls
            // getSource through the ywpwebview bridge with the page's outerHTML and hash.
            owner.sourceLoaded = false;
            // Only URLs containing http are rewritten; for any other URL the request is withdrawn
            // and the page is reported finished as it is.
            if (url.contains("http")) {
                view.loadUrl("javascript:window.ywpwebview.getSource(document.documentElement.outerHTML, window.location.hash);" );
                return;
            }

            sourceRequested =false;
            super.onPageFinished(view, url);      //call system webview
            YWPWebViewHelper2._didFinishLoading(webViewId, url);
        }

        /**
         * ロード開始時時のコールバック
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // While an error is pending, each new start is marked as a redirect and returns before
            // the helper is told, so the about:blank load from onPageFinished does not start
            // another cycle.
            if(errorOccurred){      //didfail
                redirectPending =true;
            }

            if(errorOccurred || redirectPending) {  //not looping
                return;
            }

            // A false answer from the helper does not stop the load here; it only marks the page
            // to be stepped back from when it finishes.
            if (!YWPWebViewHelper2._onPageStarted(webViewId, url)) {
                goBackPending = true;
            }

            //カスタムフォント化ON
            if (isCustomFontEnabled(YWPWebView2.this)) {
                // With custom fonts, the page stays hidden until its rewritten form is shown, and
                // this URL supplies the base for the later loadDataWithBaseURL.
                updateBaseUrl(url);
                applyLVisibility(owner,View.GONE);
            }
        }

        /**
         * ロード失敗時のコールバック
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            // Subresource failures are ignored; only a main-frame failure hides the view and makes
            // onPageFinished load about:blank.
            if(req.isForMainFrame()){
                applyLVisibility(owner, View.GONE);
                errorOccurred =true;

                YWPWebViewHelper2._didFailLoading(webViewId, (String) error.getDescription());
            }
        }

        /**
         * ロード失敗時のコールバック
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older overload; it sets the same state without any frame check.
            applyLVisibility(owner, View.GONE);
            errorOccurred =true;

            YWPWebViewHelper2._didFailLoading(webViewId, description);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String perseUrl = "";
            int start = request.getUrl().toString().indexOf(METHOD_KEY);
            // A URL containing METHOD_KEY is a command from the page: it is handled here, and true
            // is returned so WebView never loads it. Names are tested in order, so the first match
            // wins.
            if (start != -1) {
                perseUrl = request.getUrl().toString().substring(METHOD_KEY.length());
                String method = "";

                start = perseUrl.indexOf(CUSTOMURLSCHEME_EXEGMBROWSER);
                if (start != -1) {
                    // Splits the whole URL on ::, so METHOD_KEY followed by exeGMBrowser:: and a
                    // target gives coresng, command, exeGMBrowser and the target; pram[3] is cut
                    // at any further ::.
                    String [] pram = request.getUrl().toString().split(METHOD_SEPARATER);
                    if (pram.length >= 3 && pram[2].equals("exeGMBrowser")) {
                        if (pram.length >= 4) {
                            String url = pram[3];
                            if (url != null) {
                                YWPWebViewHelper2.showOutsideBrowser(0,url);
                            }
                        }
                    }
                }
                else {
                    start = perseUrl.indexOf(CUSTOMURLSCHEME_PLAYAUDIO);
                    if (start != -1) {
                        // Everything after playaudio:: is passed to the helper as the sound
                        // argument.
                        method = perseUrl.substring(CUSTOMURLSCHEME_PLAYAUDIO.length());
                        YWPWebViewHelper2._soundPlay(webViewId, method);
                    }
                    else {
                        start = perseUrl.indexOf(CUSTOMURLSCHEME_CLOSEWV);
                        if (start != -1) {
                            YWPWebViewHelper2._closeWebView(webViewId);
                        }
                        else {
                            start = perseUrl.indexOf(CUSTOMURLSCHEME_ERRORWV);
                            if (start != -1) {
                                YWPWebViewHelper2._errorWebView(webViewId);
                            }
                            else {
                                start = perseUrl.indexOf(CUSTOMURLSCHEME_GETURLHASH);
                                // geturlhash is answered only after getSource has loaded rewritten
                                // HTML; before that, the command is dropped but still consumed.
                                if (start != -1 && isSourceLoaded(YWPWebView2.this)) {
                                    YWPWebViewHelper2._getUrlHash(webViewId);
                                }
                            }
                        }
                    }
                }
                return true;
            }

            // For ordinary URLs the helper decides: true cancels the navigation, and false lets
            // WebView load it.
            boolean retValue = YWPWebViewHelper2._shouldStartLoading(webViewId,request.getUrl().toString());
            // Hides the view when a rewrite will follow this load, that is, with custom fonts on
            // and either no one-time font or a one-time font not yet used; this mirrors the checks
            // in onPageFinished that show a page directly.
            if(!retValue && ((isCustomFontEnabled(YWPWebView2.this) && !oneLoadCustomFont) || (isCustomFontEnabled(YWPWebView2.this) && urlHashAllowed && oneLoadCustomFont))){
                applyLVisibility(owner,View.GONE);
            }

            return retValue;
        }

        /**
         * Same dispatch as the request overload, taking the URL as a String.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String perseUrl = "";
            int start = url.indexOf(METHOD_KEY);
            if (start != -1) {
                perseUrl = url.substring(METHOD_KEY.length());
                String method = "";

                start = perseUrl.indexOf(CUSTOMURLSCHEME_EXEGMBROWSER);
                if (start != -1) {
                    String [] pram = url.split(METHOD_SEPARATER);

                    if (pram.length >= 3 && pram[2].equals("exeGMBrowser")) {

                        if (pram.length >= 4) {
                            String url2 = pram[3];
                            if (url2 != null) {
                                YWPWebViewHelper2.showOutsideBrowser(0,url2);
                            }
                        }
                    }
                }

                else {
                    start = perseUrl.indexOf(CUSTOMURLSCHEME_PLAYAUDIO);
                    if (start != -1) {
                        method = perseUrl.substring(CUSTOMURLSCHEME_PLAYAUDIO.length());
                        YWPWebViewHelper2._soundPlay(webViewId, method);
                    }
                    else {
                        start = perseUrl.indexOf(CUSTOMURLSCHEME_CLOSEWV);
                        if (start != -1) {
                            YWPWebViewHelper2._closeWebView(webViewId);
                        }
                        else {
                            start = perseUrl.indexOf(CUSTOMURLSCHEME_ERRORWV);
                            if (start != -1) {
                                YWPWebViewHelper2._errorWebView(webViewId);
                            }
                            else {
                                start = perseUrl.indexOf(CUSTOMURLSCHEME_GETURLHASH);
                                if (start != -1 && isSourceLoaded(YWPWebView2.this)) {
                                    YWPWebViewHelper2._getUrlHash(webViewId);
                                }
                            }
                        }
                    }
                }
                return true;
            }

            /* メソッド実装不要の場合 */
            boolean retValue = YWPWebViewHelper2._shouldStartLoading(webViewId, url);

            if(!retValue && ((isCustomFontEnabled(YWPWebView2.this) && !oneLoadCustomFont) || (isCustomFontEnabled(YWPWebView2.this) && urlHashAllowed && oneLoadCustomFont))){
                applyLVisibility(owner, View.GONE);
            }

            return retValue;
        }
    }

    /**
     * 全画面動画の再生
     */
    private class CustomViewChromeClient extends WebChromeClient {
        /**
         * The WebView is hidden first, and a second fullscreen request while one is shown is
         * declined at once through its own callback.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            setGVisibility(false);

            if (getCustomView(YWPWebView2.this) != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The fullscreen view goes into the same container that holds this WebView and is
            // remembered with its callback for onHideCustomView.
            getContainer(YWPWebView2.this).addView(view);
            setCustomView(YWPWebView2.this, view);
            setCustomViewCallback(YWPWebView2.this, callback) ;
        }

        @Override
        public void onHideCustomView() {
            // Returns quietly when no fullscreen view is shown, so extra calls from WebView or
            // onKeyDownBack do nothing.
            if (getCustomView(YWPWebView2.this) == null) {
                return;
            }
            getCustomView(YWPWebView2.this).setVisibility(View.GONE);
            getContainer(YWPWebView2.this).removeView(getCustomView(YWPWebView2.this));
            setCustomView(YWPWebView2.this, null);
            getCustomViewCallback(YWPWebView2.this).onCustomViewHidden();

            // Restoring gVisible shows the WebView only if lVisible is still true.
            setGVisibility(true);
        }
    }

    /**
     * ベースURLの設定
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * カスタムフォントを一度だけ読み込むかの設定
     */
    public void setOneLoadCustomFont(boolean oneLoadCustomFont) {
        this.oneLoadCustomFont = oneLoadCustomFont;
    }

    /**
     * 表示状態の設定
     */
    public void setGVisibility(boolean visibility) {
        // Example: while a page is loading, lVisible is false, so ending fullscreen video calls
        // this with true, but the view stays GONE until the load sets lVisible again.
        gVisible = visibility;
        if (visibility) {
            // Gだけの場合、今までの可視状態を保持
            setVisibility(lVisible ? View.VISIBLE : View.GONE);
        }
        else {
            // もし非表示だったら、
            setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused")
    public void setScalesPageToFit(boolean pagefit) {
        // Only turns zoom support on or off; the page's current scale is not changed here.
        getSettings().setSupportZoom(pagefit);
    }

    @SuppressLint("WebViewApiAvailability")
    public boolean onKeyDownBack() {
        // Returns true when a fullscreen video was closed, so the caller can treat the back key as
        // consumed.
        boolean shown = (customView != null);
        if (shown) chromeClient.onHideCustomView();
        return shown;
    }

    public void webVisible() {
        // Each call starts a new Timer whose task shows the view after 100 ms; the task cancels
        // its own timer once it has run.
        Timer timer = new Timer("");
        ShowWebViewTask showWebViewTask = new ShowWebViewTask(YWPWebView2.this, timer);
        timer.schedule(showWebViewTask, 100);
    }

    class ShowWebViewTask extends TimerTask{
        YWPWebView2 owner;
        Timer timer;

        public ShowWebViewTask(YWPWebView2 owner, Timer timer) {
            this.timer=timer;
            this.owner=owner;
        }

        @Override
        public void run() {

            // UIスレッドの開始
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                // TimerTask runs on the timer's thread, so the visibility change is posted to the
                // UI thread, and the timer is then cancelled to end that thread.
                public void run() {
                    applyLVisibility(owner, View.VISIBLE);

                    timer.cancel();
                }
            });
        }
    }

    /**
     * Stores the load-state half of visibility and recomputes the view's visibility through
     * setGVisibility with the unchanged gVisible.
     */
    private void setLVisibility(int visibility) {
        lVisible = (visibility == View.VISIBLE);

        setGVisibility(gVisible);
    }

    /**
     * Package-private static accessors let the inner clients and other classes in this package
     * read and set private state without public fields.
     */
    static boolean isUrlHashAllowed(YWPWebView2 w) {
        return w.urlHashAllowed;
    }
    static boolean isOneLoadCustomFont(YWPWebView2 w) {
        return w.oneLoadCustomFont;
    }
    static View getCustomView(YWPWebView2 w) {
        return w.customView;
    }
    static void setCustomView(YWPWebView2 w, View v) {
        w.customView = v;
    }
    static WebChromeClient.CustomViewCallback getCustomViewCallback(YWPWebView2 w) {
        return w.customViewCallback;
    }
    static void setCustomViewCallback(YWPWebView2 w, WebChromeClient.CustomViewCallback cb) {
        w.customViewCallback = cb;
    }
    static boolean isCustomFontEnabled(YWPWebView2 w) {
        return w.customFontEnabled;
    }
    static void applyLVisibility(YWPWebView2 w, int visibility) {
        w.setLVisibility(visibility);
    }
    static FrameLayout getContainer(YWPWebView2 w) {
        return w.container;
    }
    static String getBaseUrl(YWPWebView2 w) {
        return w.baseUrl;
    }
    static void setUrlHashAllowed(YWPWebView2 w,boolean allow) {
        w.urlHashAllowed = allow;
    }
    static int getWebViewId(YWPWebView2 w) {
        return w.webViewId;
    }
    static boolean isSourceLoaded(YWPWebView2 w){
        return w.sourceLoaded;
    }
    static void setSourceLoaded(YWPWebView2 w, boolean loaded){
        w.sourceLoaded = loaded;
    }
}
