/*
 * Runs one ad inside a WebView placed in a caller-supplied FrameLayout. start() builds the page
 * HTML, loads it, adds the WebView to the container and arms a load timeout. The ad counts as
 * loaded once the page has finished and its script has sent a success URL; then setup scripts run
 * and Callback.onLoaded fires. Page navigations are routed by scheme to result events, MRAID
 * commands or Callback.onOpenUrl, and viewability changes go back as scripts once the page asks
 * for them. Failure paths, including timeout, trusted-resource errors, renderer loss and outside
 * edits to the container, report through Callback and call destroy().
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.webkit.WebViewFeature;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.vast.Utils;
import jp.lorlevik.fluctsdk.shared.viewability.DisplayDimension;
import jp.lorlevik.fluctsdk.shared.viewability.ViewabilityObserver;
import jp.lorlevik.fluctsdk.shared.webview.WebViewFactory;

public class AdWebViewHandler {

    /**
     * Load timeout in milliseconds, used when the constructor gets no Settings or Settings without
     * a timeout; a null settings gives timeoutMillis of 5000.
     */
    @VisibleForTesting
    static final Long DEFAULT_TIMEOUT_MILLIS = 5000L;

    // Load errors from these URLs make the whole ad load fail
    @VisibleForTesting
    static final Set<String> TRUSTED_URLS = new HashSet<>();

    static {
        // Matching is an exact string comparison in onTransmissionError and onHttpError, so the
        // same script URL with an added query string would only be logged, not fail the load.
        TRUSTED_URLS.add("https://cdn.example/p.js");
    }

    /**
     * start() posts timeoutTask on it and cancelTimeout() removes it, so both must go through this
     * same Handler.
     */
    @NonNull
    private final Handler handler;

    /**
     * A single instance is kept so that Handler.removeCallbacks finds and removes the exact
     * Runnable that start() posted.
     */
    @VisibleForTesting
    final TimeoutTask timeoutTask = new TimeoutTask();

    @VisibleForTesting
    class TimeoutTask implements Runnable {
        @Override
        public void run() {
            logWriter.warn("LorlevikAdWebViewHandler", String.format(Locale.ROOT,
                    "The timeout period of %d ms has been reached", timeoutMillis));
            // notifyLoadFailed reports the error and then calls destroy(), which also removes the
            // WebView and stops the viewability observer.
            notifyLoadFailed(LorlevikErrorCode.CONNECTION_TIMEOUT);
        }
    }

    /**
     * INITIALIZED until start(), STARTED while the WebView should be in the container, DESTROYED
     * after destroy(); verifyViewTree checks the container against it and handlePageFinished
     * ignores events outside STARTED.
     */
    @VisibleForTesting
    enum ViewState {
        INITIALIZED,
        STARTED,
        DESTROYED,
    }


    /**
     * Every JavaScript dialog (alert, beforeunload, confirm, prompt) is answered at once through
     * confirmDialog, so the page never shows a dialog and never waits on the user.
     */
    @NonNull
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            logConsoleMessage(consoleMessage);
            // Returning false leaves the message to WebChromeClient's default handling as well as
            // this log.
            return false;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return confirmDialog(result);
        }
    };

    /**
     * Only start() sets STARTED and only destroy() sets DESTROYED; destroy() checks it so its
     * teardown runs at most once.
     */
    @NonNull
    @VisibleForTesting
    ViewState state = ViewState.INITIALIZED;

    /**
     * Its flags are never cleared, so after the first page load and first success report, later
     * repeats of either event are ignored.
     */
    @NonNull
    private final LoadTracker loadTracker = new LoadTracker();

    // The ad is initialized only after both the page has loaded and the script has reported success
    private static class LoadTracker {
        private boolean succeeded = false;
        private boolean pageLoaded = false;

        /**
         * True only once both events have arrived, in either order; whichever arrives second lets
         * initAdIfReady do its work.
         */
        public boolean isComplete() {
            return succeeded && pageLoaded;
        }

        public boolean isPageLoaded() {
            return pageLoaded;
        }

        public void markPageLoaded() {
            pageLoaded = true;
        }

        public void markSucceeded() {
            succeeded = true;
        }

    }

    /**
     * Runs verifyViewTree on each layout pass of the container, from construction until destroy()
     * removes it, so children added or removed by other code are caught at the next layout.
     */
    @NonNull
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            checkViewTree();
        }
    };


    /**
     * Set when the page adds a VIEWABLE_CHANGE listener and cleared in initAdIfReady; while false,
     * viewability reports send no isViewable script.
     */
    @VisibleForTesting
    boolean viewableListening = false;

    /**
     * Set when the page adds an EXPOSURE_CHANGE listener and cleared in initAdIfReady; while
     * false, viewability reports send no percentage script.
     */
    @VisibleForTesting
    boolean exposureListening = false;

    /**
     * Set on the observer in the constructor and forwards each report to onViewabilityChanged.
     */
    @NonNull
    private final ViewabilityObserver.IListener viewabilityListener = new ViewabilityObserver.IListener() {
        @Override
        public void onChangesDetected(float visibleRatio, boolean containsWindow, boolean isVisible, boolean containsTop) {

            onViewabilityChanged(visibleRatio, containsWindow, isVisible, containsTop);
        }
    };

    /**
     * Registered with adExtras in the constructor; an illegal-state report from there fails the
     * load with ILLEGAL_STATE and destroys the handler.
     */
    @NonNull
    @VisibleForTesting
    final  AdExtras.AdSessionListener lifecycleListener = new AdExtras.AdSessionListener() {
        @Override
        public void onIllegalState() {
            handleIllegalState();
        }
    };

    @NonNull
    private final String groupId;

    @NonNull
    private final String unitId;

    @NonNull
    private final Integer adWidth;

    @NonNull
    private final Integer adHeight;

    @Nullable
    private final String customData;

    @NonNull
    private final FrameLayout container;

    /**
     * Builds the JavaScript strings that evaluateScript runs in the page; it is constructed with
     * the same DensityConverter used to size the WebView.
     */
    @NonNull
    @VisibleForTesting
    final ScriptBuilder scriptBuilder;

    @NonNull
    private final Callback callback;

    @NonNull
    private final AdRequestParams adConfig;

    @NonNull
    private final LogWriter logWriter;

    /**
     * start() uses the string returned by its buildUrl as the HTML document handed to
     * adExtras.resolveJs and loaded into the WebView.
     */
    @NonNull
    private final RequestUrlBuilder htmlTemplate;

    /**
     * Turns the URL of an MRAID open command into a Uri in handleOpenEvent; the public constructor
     * supplies Uri.parse, and a null result only logs a warning.
     */
    @NonNull
    private final UriParser uriParser;

    /**
     * Created before the WebView so the default WebViewFactory can install it; it routes page
     * events back into this handler.
     */
    @NonNull
    @VisibleForTesting
    final WebViewClient webViewClient;

    /**
     * Delay before timeoutTask fires, taken from Settings or DEFAULT_TIMEOUT_MILLIS.
     */
    private final long timeoutMillis;

    @NonNull
    private final AdExtras adExtras;

    @NonNull
    private final MraidTemplateLoader templateLoader;

    /**
     * Ad width converted from dp by dpToPixels; start() passes it to buildUrl and the constructor
     * uses it for the layout params.
     */
    @NonNull
    private final int convertedWidth;

    /**
     * Ad height converted from dp by dpToPixelSize and used only for the layout params.
     */
    @NonNull
    private final int convertedHeight;

    @NonNull
    private final FrameLayout.LayoutParams layoutParams;

    /**
     * The same instance is loaded by start(), placed in the container and destroyed by destroy().
     */
    @NonNull
    private final WebView webView;

    /**
     * Started in start(), stopped in destroy(), and asked for a check whenever the page adds a
     * viewability or exposure listener.
     */
    @NonNull
    private final ViewabilityObserver viewabilityObserver;

    /**
     * Receives the handler's outcome. Each call to onFailedToLoad or onRenderProcessGone is
     * followed by a destroy() call, which calls onDestroyed on its first run.
     */
    @VisibleForTesting
    public interface Callback {
        void onLoaded();

        void onFailedToLoad(@NonNull LorlevikErrorCode code);

        void onRenderProcessGone(boolean didCrash);

        void onOpenUrl(@NonNull Uri uri);

        void onPlayVideo(@NonNull String url);

        void onDestroyed();
    }

    /**
     * Supplies defaults: a DensityConverter for the container's context, a UriParser over
     * Uri.parse, and nulls that make the main constructor create its own WebViewFactory,
     * ViewabilityObserver and MraidTemplateLoader.
     */
    public AdWebViewHandler(@NonNull FrameLayout container,
                            @NonNull AdRequestParams config,
                            @NonNull String groupId,
                            @NonNull String unitId,
                            @NonNull Integer adWidth,
                            @NonNull Integer adHeight,
                            @Nullable String customData,
                            @NonNull Callback callback,
                            @NonNull LogWriter logWriter,
                            @NonNull RequestUrlBuilder htmlTemplate,
                            @NonNull Handler handler,
                            @Nullable LorlevikAdView.Settings settings,
                            @NonNull AdExtras adExtras) {

        this(container,
                config,
                groupId,
                unitId,
                adWidth,
                adHeight,
                customData,
                callback,
                logWriter,
                htmlTemplate,
                new DensityConverter(container.getContext()),
                new UriParser() {

                    @Override
                    public Uri parse(String url) {
                        return Uri.parse(url);
                    }
                },
                null,
                null,
                null,
                handler,
                settings, adExtras);

    }

    private boolean supportsEvaluateJavascript() {
        return true;
    }

    /**
     * Called after each of the two load events; it returns until both have arrived, and runs only
     * once per handler because both event handlers ignore repeats after completion.
     */
    private void initAdIfReady() {
        if (!loadTracker.isComplete()) {
            return;
        }

        // The timeout is removed first so it cannot fire while the page is being set up or after
        // onLoaded.
        cancelTimeout();

        if (adWidth == null || adHeight == null) {
            throw new IllegalArgumentException("Anomaly pattern detected!");
        }

        // Flags are cleared before the init scripts, so viewability scripts are only sent for
        // listeners the page adds again after this point.
        resetViewabilityFlags();

        DisplayDimension displayDimension = viewabilityObserver.getDisplayDimension();

        // The setup scripts run in this order: size, max size, screen size, placement, the init
        // script built from the request parameters, then the display dimension when one is known.
        evaluateScript(scriptBuilder.setSize(adWidth, adHeight));
        evaluateScript(scriptBuilder.setMaxSize(adWidth, adHeight));
        evaluateScript(scriptBuilder.setScreenSize(adWidth, adHeight));
        evaluateScript(scriptBuilder.setPlacement("default"));
        evaluateScript(scriptBuilder.buildInit(adConfig.sdkVersion, adConfig.bundle, adConfig.advertisingId, adConfig.limitAdTracking, false));


        if (displayDimension != null) {
            evaluateScript(scriptBuilder.setDisplayDimension(displayDimension));
        }

        // adExtras is finished before the caller hears onLoaded.
        adExtras.finish();

        callback.onLoaded();
    }

    private void handleIllegalState() {
        notifyLoadFailed(LorlevikErrorCode.ILLEGAL_STATE);
    }

    private void resetViewabilityFlags() {
        exposureListening = false;
        viewableListening = false;
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Returns at once after the first call, so failure paths that reach it after an earlier
     * destroy() neither tear down twice nor call onDestroyed twice.
     */
    public void destroy() {
        if (state == ViewState.DESTROYED) {
            return;
        }
        // Set before any teardown so that a destroy() reached again during teardown, such as from
        // verifyViewTree, returns at the check above.
        state = ViewState.DESTROYED;
        cancelTimeout();
        viewabilityObserver.stop();
        adExtras.reset();
        // The WebView is removed only if it is still a child, since destroy() can run before
        // start() has added it.
        if (container.indexOfChild(webView) >= 0) {
            container.removeView(webView);
        }
        webView.destroy();
        // Layout watching stops only here, after the WebView has been removed.
        container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        logWriter.verbose("LorlevikAdWebViewHandler", "Stop illegal webview changes watching.");

        callback.onDestroyed();
    }

    @VisibleForTesting
    void checkViewTree() {
        verifyViewTree();
    }


    /**
     * Ignores events while not STARTED and any finish after the first one, so later page finishes
     * do not attach the view again or rerun initialization.
     */
    @VisibleForTesting
    void handlePageFinished() {
        if (state != ViewState.STARTED) {
            logWriter.warn("LorlevikAdWebViewHandler", "Unexpected `onPageFinished` event detected");
            return;
        }
        logWriter.debug("LorlevikAdWebViewHandler", "onPageFinished");

        if (loadTracker.isPageLoaded()) {
            return;
        }

        // adExtras gets the WebView before the page-loaded mark, and so before initAdIfReady can
        // call adExtras.finish().
        adExtras.attachView(webView);

        loadTracker.markPageLoaded();

        initAdIfReady();

    }

    /**
     * Expects the container to still be empty: verifyViewTree runs while the state is INITIALIZED,
     * so any existing child makes it destroy the handler and throw before anything loads.
     */
    public void start() {
        verifyViewTree();

        state = ViewState.STARTED;

        // The template HTML goes into buildUrl with the ids, request parameters, sizes and custom
        // data, and the result passes through adExtras.resolveJs to become the data actually
        // loaded.
        String templateHtml = templateLoader.loadDefaultTemplate();
        String html = htmlTemplate.buildUrl(
                groupId,
                unitId,
                adConfig,
                templateHtml,
                convertedWidth,
                adWidth,
                adHeight,
                customData,
                logWriter);
        String data = adExtras.resolveJs(html);

        // The https base URL gives the page that origin, and relative references in the HTML
        // resolve against it instead of a blank origin.
        webView.loadDataWithBaseURL("https://cdn.example", data, "text/html", "utf-8", null);
        // Added after the state became STARTED, giving the one layout verifyViewTree accepts in
        // that state: this WebView as the only child.
        container.addView(webView, 0, layoutParams);

        // This is armed only after loading begins. It is removed when the ad initializes, the
        // script reports failure or the handler is destroyed. If it fires, the load fails with
        // CONNECTION_TIMEOUT.
        handler.postDelayed(timeoutTask, timeoutMillis);
        viewabilityObserver.start();
    }

    /**
     * Maps WebViewClient ERROR_* codes to SDK codes; any code not listed, including the -1
     * onTransmissionError uses for a missing code, gives UNKNOWN.
     */
    @VisibleForTesting
    static LorlevikErrorCode mapErrorCode(int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_BAD_URL:
                return LorlevikErrorCode.BAD_REQUEST;

            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_IO:
            case WebViewClient.ERROR_CONNECT:
                return LorlevikErrorCode.LOAD_FAILED;

            case WebViewClient.ERROR_TIMEOUT:
                return LorlevikErrorCode.CONNECTION_TIMEOUT;

            default:
                return LorlevikErrorCode.UNKNOWN;
        }
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                handlePageFinished();
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The code is read only when the WebView feature check passes; otherwise null is
                // passed on, and for a trusted URL that ends as UNKNOWN.
                Integer code = null;
                if (WebViewFeature.isFeatureSupported("WEB_RESOURCE_ERROR_GET_CODE")) {
                    code = error.getErrorCode();
                }
                onTransmissionError(request.getUrl().toString(), code);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older form of the callback, which always carries a code and the failing URL
                // string.
                onTransmissionError(failingUrl, errorCode);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only the status code is passed on; onHttpError ignores statuses below 400.
                onHttpError(request.getUrl().toString(), errorResponse.getStatusCode());
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Requests are logged only with debug flags on; returning the superclass result
                // leaves each request to the WebView's normal loading.
                if (DebugFlags.isEnabled()) {
                    String userAgent = request.getRequestHeaders().get("User-Agent");
                    if (userAgent == null) userAgent = "N/A";

                    LorlevikInternalLog.d("LorlevikAdWebViewHandler",
                            "WebView InterceptRequest as curl '%s' -H 'User-Agent: %s'",
                            request.getUrl().toString(), userAgent);
                }
                return super.shouldInterceptRequest(view, request);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView on the ad page for every navigation; handleUrl
                // decides what the URL means.
                handleUrl(Uri.parse(url));
                return true;
            }

            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                handleUrl(request.getUrl());
                return true;
            }

            @Override
            public boolean onRenderProcessGone(@NonNull WebView view,
                                               @NonNull RenderProcessGoneDetail detail) {
                // On API 26 and later the loss is reported and the handler destroyed, and
                // returning true tells the WebView the app has dealt with it so the app process is
                // not killed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return handleRenderProcessGone(detail);
                }

                throw new IllegalStateException("Anomaly pattern detected!");
            }
        };
    }

    /**
     * Example: 204 gives null and no failure, 400 gives BAD_REQUEST, and 404 or 503 both give
     * SERVER_ERROR because any status above 400 takes the last branch.
     */
    @Nullable
    @VisibleForTesting
    static LorlevikErrorCode mapHttpStatus(int statusCode) {
        if (statusCode < 400) {
            return null;
        } else if (statusCode == 400) {
            return LorlevikErrorCode.BAD_REQUEST;
        } else {
            return LorlevikErrorCode.SERVER_ERROR;
        }
    }

    /**
     * Handles lorlevik-scheme URLs sent by the page; the URL host names the result through
     * ResultStatus.fromValue, and an unknown host is only logged.
     */
    private void handlePjsNotification(@NonNull Uri uri) {
        logWriter.debug("LorlevikAdWebViewHandler", "onPjsNotification");

        ResultStatus resultStatus = ResultStatus.fromValue(uri.getHost());
        if (resultStatus == null) {
            logWriter.warn("LorlevikAdWebViewHandler", "Unsupported internal event detected.");
            return;
        }

        switch (resultStatus) {
            case SUCCEEDED:
                // A success after initialization has run is ignored; before that, a repeat only
                // sets the same flag again.
                if (loadTracker.isComplete()) {
                    break;
                }
                loadTracker.markSucceeded();
                initAdIfReady();
                break;

            case FAILED:
                // A failure report fails the load and destroys the handler even if the ad has
                // already initialized.
                handlePjsFailure(uri);
                break;

            default:
                break;
        }
    }

    /**
     * Order matters: the WebViewClient exists before the default WebViewFactory is built with it,
     * sizes are converted before the layout params, and the WebView exists before the default
     * ViewabilityObserver wraps it.
     */
    @VisibleForTesting
    AdWebViewHandler(@NonNull FrameLayout container,
                     @NonNull AdRequestParams config,
                     @NonNull String groupId,
                     @NonNull String unitId,
                     @NonNull Integer adWidth,
                     @NonNull Integer adHeight,
                     @Nullable String customData,
                     @NonNull Callback callback,
                     @NonNull LogWriter logWriter,
                     @NonNull RequestUrlBuilder htmlTemplate,
                     @NonNull DensityConverter densityConverter,
                     @NonNull UriParser uriParser,
                     @Nullable WebViewFactory webViewFactory,
                     @Nullable ViewabilityObserver viewabilityObserver,
                     @Nullable MraidTemplateLoader templateLoader,
                     @NonNull Handler handler,
                     @Nullable LorlevikAdView.Settings settings,
                     @NonNull AdExtras adExtras) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.customData = customData;
        this.container = container;
        this.scriptBuilder = new ScriptBuilder(densityConverter);
        this.callback = callback;
        this.adConfig = config;
        this.logWriter = logWriter;
        this.htmlTemplate = htmlTemplate;
        this.uriParser = uriParser;
        this.webViewClient = createWebViewClient();
        this.handler = handler;
        // Example: settings whose timeout is null gives 5000 ms; settings returning 3000 gives
        // 3000.
        this.timeoutMillis = settings == null || settings.getLoadTimeoutMillis() == null
                ? DEFAULT_TIMEOUT_MILLIS : settings.getLoadTimeoutMillis();

        this.adExtras = adExtras;

        // Watching starts here, before start(), so the container has to stay empty from
        // construction on or the next layout destroys the handler and throws.
        container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        logWriter.verbose("LorlevikAdWebViewHandler", "Start illegal webview changes watching...");

        if (webViewFactory == null) {
            webViewFactory = new WebViewFactory(
                    container.getContext(),
                    logWriter,
                    DebugFlags.isEnabled(),
                    chromeClient,
                    webViewClient);
        }

        if (templateLoader == null) {
            this.templateLoader = new MraidTemplateLoader(container.getContext());
        } else {
            this.templateLoader = templateLoader;
        }
        this.convertedWidth = densityConverter.dpToPixels(adWidth);
        this.convertedHeight = densityConverter.dpToPixelSize(adHeight);
        this.layoutParams = AdViewDelegate.createLayoutParams(convertedWidth, convertedHeight);
        this.webView = webViewFactory.create();

        if (viewabilityObserver == null) {
            this.viewabilityObserver = new ViewabilityObserver(webView, logWriter);
        } else {
            this.viewabilityObserver = viewabilityObserver;
        }
        this.viewabilityObserver.setListener(viewabilityListener);

        // From here adExtras can report an illegal state, which fails the load.
        adExtras.addListener(lifecycleListener);
    }

    @VisibleForTesting
    void logConsoleMessage(@Nullable ConsoleMessage consoleMessage) {
        if (consoleMessage == null) {
            return;
        }

        // The console level is converted to a LogWriter level so page errors and warnings keep
        // their severity in the log.
        LogWriter.LogLevel level = LogWriter.LogLevel.convertFromConsoleMessage(consoleMessage.messageLevel());
        logWriter.log(level, "LorlevikAdWebViewHandler", String.format(Locale.ROOT, "WebView: %s", consoleMessage.message()));
    }

    /**
     * Injected through the package-private constructor; the public constructor wraps Uri.parse.
     */
    interface UriParser {
        Uri parse(String uriString);
    }

    /**
     * An mraid URL that MraidCommand.parse cannot read is logged and, if it has a host, that host
     * is sent back through setEvent; open, addEventListener and playVideo commands go to their own
     * handlers.
     */
    private void handleMraidUrl(@NonNull Uri uri) {
        MraidCommand mraidCommand = MraidCommand.parse(uri);
        if (mraidCommand == null) {
            logWriter.warn("LorlevikAdWebViewHandler", "Unsupported ad event detected.");
            if (uri.getHost() != null) {
                evaluateScript(scriptBuilder.setEvent(uri.getHost()));
            }
            return;
        }

        if (mraidCommand instanceof MraidCommand.OpenCommand) {
            handleOpenEvent((MraidCommand.OpenCommand) mraidCommand);

        } else if (mraidCommand instanceof MraidCommand.AddEventListenerCommand) {
            handleListenerEvent((MraidCommand.AddEventListenerCommand) mraidCommand);

        } else if (mraidCommand instanceof MraidCommand.PlayVideoCommand) {
            handleVideoEvent((MraidCommand.PlayVideoCommand) mraidCommand);

        } else {
            throw new IllegalArgumentException("Anomaly pattern detected!");
        }
    }

    @VisibleForTesting
    void onViewabilityChanged(float visibleRatio, boolean containsWindow, boolean isVisible, boolean containsTop) {
        // Viewable needs at least half visible, isVisible, and neither containsWindow nor
        // containsTop; for example 0.5 with isVisible and both other flags false is viewable, 0.49
        // is not.
        boolean isViewable = !containsWindow && isVisible && !containsTop && visibleRatio >= 0.5f;
        if (viewableListening) {
            logWriter.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "isViewable: %b", isViewable));
            evaluateScript(scriptBuilder.setViewable(isViewable));

        } else {
            logWriter.verbose("LorlevikAdWebViewHandler", "isViewable has not listened yet.");
        }

        if (exposureListening) {
            int viewability;
            // Example: 0.734 gives round(73.4) = 73; a negative ratio gives 0 and 1.2 gives 120,
            // capped to 100. Any of the three blocking conditions gives 0 whatever the ratio.
            if (containsWindow || !isVisible || containsTop) {
                viewability = 0;
            } else {
                int visibleRatioPercentage = Math.round(Math.max(visibleRatio * 100, 0));
                viewability = Math.min(visibleRatioPercentage, 100);
            }
            logWriter.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "viewability: %d", viewability));
            evaluateScript(scriptBuilder.setViewability(viewability));

        } else {
            logWriter.verbose("LorlevikAdWebViewHandler", "viewability has not listened yet.");
        }
    }

    /**
     * Receives every navigation the WebView tries and URLs from MRAID open commands; a URL of
     * another scheme that Utils.isValidUrl rejects is dropped without a log.
     */
    @VisibleForTesting
    void handleUrl(@NonNull Uri url) {
        logWriter.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "onUrlCalled: %s", url.toString()));
        String scheme = url.getScheme();
        // The "lorlevik" scheme must match exactly, while "mraid" matches in any case. Any other URL
        // is passed on only if Utils.isValidUrl accepts it.
        if ("lorlevik".equals(scheme)) {
            handlePjsNotification(url);
            return;
        }

        if ("mraid".equalsIgnoreCase(scheme)) {
            handleMraidUrl(url);
            return;
        }

        if (Utils.isValidUrl(url.toString())) {
            callback.onOpenUrl(url);
        }
    }

    @VisibleForTesting
    void onTransmissionError(@NonNull String url, @Nullable Integer errorCode) {
        // Only a failure of a TRUSTED_URLS entry fails the load; errors from any other resource
        // are only logged.
        if (TRUSTED_URLS.contains(url)) {
            // A missing code becomes -1, which mapErrorCode turns into UNKNOWN.
            int code = errorCode == null ? -1 : errorCode;
            LorlevikErrorCode lorlevikErrorCode = mapErrorCode(code);
            if (lorlevikErrorCode == LorlevikErrorCode.CONNECTION_TIMEOUT) {
                logWriter.warn("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "Timeout detected: %s", url));
            }
            notifyLoadFailed(lorlevikErrorCode);
        } else {
            logWriter.warn("LorlevikAdWebViewHandler",
                    String.format(Locale.ROOT,
                            "Transmission error detected from %s. WebViewClientErrorCode: %d",
                            url, errorCode));
        }
    }

    void crashRenderer() {
        webView.loadUrl("chrome://crash");
    }

    /**
     * For a trusted URL a status below 400 is ignored and anything higher fails the load; other
     * URLs are only logged whatever the status.
     */
    @VisibleForTesting
    void onHttpError(@NonNull String url, int statusCode) {
        if (TRUSTED_URLS.contains(url)) {
            LorlevikErrorCode code = mapHttpStatus(statusCode);
            if (code != null) {
                notifyLoadFailed(code);
            }
        } else {
            logWriter.warn("LorlevikAdWebViewHandler",
                    String.format(Locale.ROOT,
                            "Http error detected from %s. StatusCode: %d",
                            url, statusCode));
        }
    }

    @RequiresApi(api = 26)
    boolean handleRenderProcessGone(@NonNull RenderProcessGoneDetail detail) {
        boolean isCrashed = detail.didCrash();
        notifyRenderProcessCrash(isCrashed);
        return true;
    }

    @VisibleForTesting
    boolean confirmDialog(JsResult jsResult) {
        logWriter.warn("LorlevikAdWebViewHandler", "Dialog prevented and confirmed.");
        jsResult.confirm();
        return true;
    }


    @VisibleForTesting
    void verifyViewTree() {
        boolean consistent;
        switch (state) {
            case STARTED:
                consistent = container.getChildCount() == 1 && container.indexOfChild(webView) == 0;
                break;
            case INITIALIZED:
            case DESTROYED:
                consistent = container.getChildCount() == 0 && container.indexOfChild(webView) == -1;
                break;
            default:
                throw new IllegalStateException("Anomaly state detected!");
        }
        if (!consistent) {
            destroy();
            throw new IllegalStateException("ViewTree has modified from outside.");
        }
    }

    /**
     * The callback runs before destroy(); if the handler was already destroyed, the callback still
     * runs and only the teardown is skipped.
     */
    private void notifyLoadFailed(@NonNull LorlevikErrorCode lorlevikErrorCode) {
        callback.onFailedToLoad(lorlevikErrorCode);
        destroy();
    }

    @VisibleForTesting
    void notifyRenderProcessCrash(boolean isCrashed) {
        callback.onRenderProcessGone(isCrashed);
        destroy();
    }

    /**
     * The page gets the playVideo acknowledgement only when the command carried a URL.
     */
    private void handleVideoEvent(@NonNull MraidCommand.PlayVideoCommand playVideoCommand) {
        String url = playVideoCommand.getUrl();
        if (url == null) {
            logWriter.warn("LorlevikAdWebViewHandler", "Invalid video url detected.");
            return;
        }

        callback.onPlayVideo(url);
        evaluateScript(scriptBuilder.setEvent(BridgeCommand.PLAY_VIDEO.value));
    }

    private void handleListenerEvent(@NonNull MraidCommand.AddEventListenerCommand addEventListenerCommand) {
        MraidCommand.AddEventListenerCommand.EventType event = addEventListenerCommand.getEvent();
        // The addEventListener acknowledgement is sent before the type check, so an unsupported
        // listener type still receives it.
        evaluateScript(scriptBuilder.setEvent(BridgeCommand.ADD_EVENT_LISTENER.value));
        if (event == null) {
            logWriter.warn("LorlevikAdWebViewHandler", "Unsupported event listener type detected.");
            return;
        }
        switch (event) {
            case VIEWABLE_CHANGE:
                // The flag must be set before the check request so that the report it produces
                // sends the value to the page.
                viewableListening = true;
                viewabilityObserver.requestViewabilityCheck();
                break;

            case EXPOSURE_CHANGE:
                exposureListening = true;
                viewabilityObserver.requestViewabilityCheck();
                break;

            case READY:
                // A READY listener is answered at once with the ready script.
                evaluateScript(scriptBuilder.setReady());
                break;

            default:
                break;
        }
    }

    private void handleOpenEvent(@NonNull MraidCommand.OpenCommand openCommand) {
        String url = openCommand.getUrl();
        // A null URL and a parser returning null both end in the warning below, and no
        // acknowledgement is sent.
        Uri uri = url == null ? null : uriParser.parse(url);
        if (uri == null) {
            logWriter.warn("LorlevikAdWebViewHandler", "Invalid URL detected.");
        } else {
            // The opened URL goes back through handleUrl, so "lorlevik" and "mraid" URLs passed to
            // open are handled as internal events.
            handleUrl(uri);
            evaluateScript(scriptBuilder.setEvent(BridgeCommand.OPEN.value));
        }
    }

    private void handlePjsFailure(@NonNull Uri uri) {
        cancelTimeout();
        // The SDK error code comes from the URL's code query parameter through RequestErrorType.
        notifyLoadFailed(RequestErrorType.toErrorCode(
                RequestErrorType.fromValue(uri.getQueryParameter("code"))));
    }

    private void evaluateScript(@NonNull final String js) {
        // Each script is logged at debug level before running, and its result is discarded because
        // no value callback is given.
        logWriter.debug("LorlevikAdWebViewHandler", String.format(Locale.ROOT, "JS: `%s`", js));
        if (supportsEvaluateJavascript()) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }
}
