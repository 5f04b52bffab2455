/*
 * Drives one banner ad shown inside a FrameLayout, from configuration checks through loading to
 * teardown, and reports each outcome to an optional host listener. load() asks AdIdClient for the
 * advertising id. The result goes through onAdIdResult, initOmsdk and onOmsdkInitialized to
 * loadRenderer, which creates and starts an AdWebViewHandler whose callbacks feed back through
 * rendererListener. A single LoadState field is shared by all of these steps; each asynchronous
 * step checks it, so results that arrive after unload() are dropped. Unless the layout's context
 * is a Service, the delegate also watches the host Activity's lifecycle and content layout so the
 * ad unloads with its activity or its fragment's view. All platform side effects go through
 * ViewEnvironment, whose default implementation calls the Android APIs directly.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.ObjectsCompat;

import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikAdSize;
import jp.lorlevik.fluctsdk.LorlevikAdVideoActivity;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.ActivityStarter;
import jp.lorlevik.fluctsdk.shared.BrowserDetector;
import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.adid.AdIdClient;
import jp.lorlevik.fluctsdk.shared.fragment.FragmentWrapper;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.targeting.CustomKvStringifier;

public class AdViewDelegate {

    /**
     * Moves INITIALIZED to LOADING in load(), LOADING to LOADED in markLoaded(), and any state to
     * UNLOADED in unload(); nothing returns to INITIALIZED, so a delegate loads at most once and
     * UNLOADED is terminal.
     */
    @VisibleForTesting
    enum LoadState {
        INITIALIZED,
        LOADING,
        LOADED,
        UNLOADED,
        ;

        static boolean isInitialized(@NonNull LoadState state) {
            return state == INITIALIZED;
        }
    }

    /**
     * Every platform call the delegate makes (renderer creation, lifecycle and layout listeners,
     * activity lookup, browser and video launches, OMSDK setup) goes through this seam, so another
     * implementation can replace the whole Android surface at once.
     */
    @VisibleForTesting
    interface ViewEnvironment {

        @NonNull
        AdWebViewHandler createRenderer(
                @NonNull FrameLayout layout,
                @NonNull AdRequestParams requestParams,
                @NonNull String groupId,
                @NonNull String unitId,
                @NonNull Integer width,
                @NonNull Integer height,
                @Nullable String customKvPairs,
                @NonNull AdWebViewHandler.Callback rendererListener,
                @NonNull LogWriter logWriter,
                @NonNull RequestUrlBuilder requestUrlBuilder,
                @Nullable LorlevikAdView.Settings settings,
                @NonNull AdExtras adExtras);

        void unregisterLifecycle(
                @NonNull Activity activity,
                @NonNull Application.ActivityLifecycleCallbacks lifecycleCallbacks);

        @NonNull
        ActivityStarter createBrowserStarter(
                @NonNull Context context,
                @NonNull Uri uri);

        void addLayoutListener(
                @NonNull Activity activity,
                @NonNull ViewTreeObserver.OnGlobalLayoutListener listener);

        @Nullable
        Activity findActivity(
                @NonNull View view);

        void registerLifecycle(
                @NonNull Activity activity,
                @NonNull Application.ActivityLifecycleCallbacks lifecycleCallbacks);

        void openVideoActivity(
                @NonNull Context context,
                @NonNull String videoBlob);

        void removeLayoutListener(
                @NonNull Activity activity,
                @NonNull ViewTreeObserver.OnGlobalLayoutListener listener);

        @NonNull
        OpenMeasurementManager createOmsdkInitializer(
                @NonNull Context context,
                @NonNull AdEventTracker eventTracker,
                @NonNull OpenMeasurementManager.ResultListener resultListener);
    }

    @NonNull private final ViewEnvironment environment;
    @NonNull private final FragmentFinder fragmentFinder;
    @NonNull private final FrameLayout layout;
    @NonNull private final String groupId;
    @NonNull private final String unitId;
    @NonNull private final Integer width;
    @NonNull private final Integer height;
    @Nullable private final LorlevikAdRequestTargeting targeting;
    @Nullable private final LorlevikAdView.Listener listener;
    @Nullable private final LorlevikAdView.Settings settings;
    @NonNull private final AdIdClient adIdClient;
    @NonNull private final AdRequestFactory requestFactory;
    @NonNull private final LogWriter logWriter;
    @NonNull private final RequestUrlBuilder requestUrlBuilder;
    @NonNull private final AdEventTracker eventTracker;
    /**
     * True when the layout's context chain contains a Service; then no activity is watched, in the
     * constructor or in refreshFragment, so only explicit unload() calls or renderer and load
     * failures end the ad.
     */
    private final boolean attachDeferred;

    /**
     * Null until loadRenderer runs, and set back to null by unload() after it is destroyed.
     */
    @Nullable private AdWebViewHandler renderer;
    /**
     * Non-null exactly while the lifecycle callbacks and layout listener are registered on it;
     * unload() uses it to unregister both before clearing it.
     */
    private Activity activity;
    /**
     * Last distinct parent fragment found by refreshFragment; onFragmentViewDestroyed checks it on
     * every layout pass.
     */
    @VisibleForTesting @Nullable FragmentWrapper<?> fragment;

    @VisibleForTesting @NonNull LoadState state = LoadState.INITIALIZED;

    /**
     * Fires on every global layout of the activity's content view, which can be frequent, so the
     * work it triggers must be cheap and repeatable; unload() returns at once after the first
     * time.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override public void onGlobalLayout() {
            onFragmentViewDestroyed();
        }
    };

    /**
     * Registered on the Application, so it receives events for every activity in the app, not only
     * the host; onHostActivityDestroyed filters out the unrelated ones.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
            // do nothing
        }

        @Override public void onActivityStarted(@NonNull Activity activity) {
            // do nothing
        }

        @Override public void onActivityResumed(@NonNull Activity activity) {
            // do nothing
        }

        @Override public void onActivityPaused(@NonNull Activity activity) {
            // do nothing
        }

        @Override public void onActivityStopped(@NonNull Activity activity) {
            // do nothing
        }

        @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
            // do nothing
        }

        @Override public void onActivityDestroyed(@NonNull Activity activity) {

            onHostActivityDestroyed(activity);
        }
    };

    @VisibleForTesting @NonNull final AdWebViewHandler.Callback rendererListener = new AdWebViewHandler.Callback() {

        @Override
        public void onRenderProcessGone(boolean didCrash) {
            // A crashed render process maps to WEBVIEW_CRASHED and any other loss to
            // UNEXPECTED_WEBVIEW_RELEASE; either way notifyFailedToLoad unloads the ad.
            LorlevikErrorCode code = didCrash ? LorlevikErrorCode.WEBVIEW_CRASHED : LorlevikErrorCode.UNEXPECTED_WEBVIEW_RELEASE;
            notifyFailedToLoad(code);
        }

        @Override
        public void onFailedToLoad(@NonNull LorlevikErrorCode code) {
            notifyFailedToLoad(code);
        }

        @Override
        public void onLoaded() {
            markLoaded();
        }

        @Override
        public void onOpenUrl(@NonNull Uri uri) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the layout's context may not be an
            // Activity, for example when it comes from a Service, and Android requires that flag
            // to start an activity from a non-activity context.
            ActivityStarter.Result result = environment
                    .createBrowserStarter(layout.getContext(), uri)
                    .prepare(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Succeeded launches the browser and reports onLeftApplication; Failed only logs a
            // warning and keeps the ad loaded; any other Result subtype is treated as impossible
            // and throws.
            if (result instanceof ActivityStarter.Succeeded) {

                ((ActivityStarter.Succeeded) result).launch();
                notifyLeftApplication();
                return;
            }
            if (result instanceof ActivityStarter.Failed) {

                logWriter.warn("LorlevikAdViewDelegate", "Browser opening failed");
                return;
            }
            throw new IllegalStateException("Anomaly state detected");
        }

        @Override
        public void onPlayVideo(@NonNull String videoBlob) {
            // Starts the video screen from the layout's context and leaves the load state
            // unchanged.
            environment.openVideoActivity(layout.getContext(), videoBlob);
        }

        @Override
        public void onDestroyed() {
            // A renderer that destroys itself takes the whole delegate down with it, so the host
            // listener receives onUnloaded.
            onRendererReleased();
        }
    };

    @VisibleForTesting @NonNull final AdIdClient.Callback
            adIdCallback = new AdIdClient.Callback() {

        @Override
        public void onResult(@NonNull AdIdClient.Result result) {
            onAdIdResult(result);
        }
    };

    @NonNull private final BrowserDetector browserDetector;

    /**
     * Calls parseAdSize twice on the same string; each call throws IllegalArgumentException for a
     * null or unknown id before any field is assigned.
     */
    public AdViewDelegate(
            @NonNull FrameLayout layout,
            @Nullable String groupId,
            @Nullable String unitId,
            @Nullable String adSize,
            @Nullable LorlevikAdRequestTargeting targeting,
            @Nullable LorlevikAdView.Listener listener,
            @Nullable LorlevikAdView.Settings settings,
            @NonNull LogWriter logWriter,
            @NonNull RequestUrlBuilder requestUrlBuilder) {
        this(
                layout,
                groupId,
                unitId,
                parseAdSize(adSize).widthInDp,
                parseAdSize(adSize).heightInDp,
                targeting,
                listener,
                settings,
                logWriter,
                requestUrlBuilder);
    }

    /**
     * Builds the default collaborators from the layout, and derives attachDeferred by checking
     * whether the layout's context wraps a Service.
     */
    public AdViewDelegate(
            @NonNull FrameLayout layout,
            @Nullable String groupId,
            @Nullable String unitId,
            @Nullable Integer width,
            @Nullable Integer height,
            @Nullable LorlevikAdRequestTargeting targeting,
            @Nullable LorlevikAdView.Listener listener,
            @Nullable LorlevikAdView.Settings settings,
            @NonNull LogWriter logWriter,
            @NonNull RequestUrlBuilder requestUrlBuilder) {
        this(
                layout,
                groupId,
                unitId,
                width,
                height,
                targeting,
                listener,
                settings,
                logWriter,
                requestUrlBuilder,
                new AdIdClient(),
                new AdRequestFactory(layout, logWriter),
                new FragmentFinder(layout),
                new BrowserDetector(layout.getContext()),
                new AdEventTracker(),
                defaultEnvironment,
                isServiceContext(layout.getContext()));
    }

    /**
     * Validates before assigning anything. A null or empty group id or unit id, or a null width or
     * height, throws IllegalArgumentException, so a constructed delegate always holds usable ids
     * and a size.
     */
    @VisibleForTesting AdViewDelegate(
            @NonNull FrameLayout layout,
            @Nullable String groupId,
            @Nullable String unitId,
            @Nullable Integer width,
            @Nullable Integer height,
            @Nullable LorlevikAdRequestTargeting targeting,
            @Nullable LorlevikAdView.Listener listener,
            @Nullable LorlevikAdView.Settings settings,
            @NonNull LogWriter logWriter,
            @NonNull RequestUrlBuilder requestUrlBuilder,
            @NonNull AdIdClient adIdClient,
            @NonNull AdRequestFactory requestFactory,
            @NonNull FragmentFinder fragmentFinder,
            @NonNull BrowserDetector browserDetector,
            @NonNull AdEventTracker eventTracker,
            @NonNull ViewEnvironment environment,
            boolean attachDeferred) {

        if (groupId == null || groupId.isEmpty()) {
            throw new IllegalArgumentException("Group ID is invalid. "
                    + "Please set `app:groupId=\"YOUR_GROUP_ID\"` in layout file.");
        }

        if (unitId == null || unitId.isEmpty()) {
            throw new IllegalArgumentException("Unit ID is invalid. "
                    + "Please set `app:unitId=\"YOUR_UNIT_ID\"` in layout file.");
        }

        if (width == null || height == null) {
            throw new IllegalArgumentException("Size is invalid.");
        }

        this.layout = layout;
        this.groupId = groupId;
        this.unitId = unitId;
        this.width = width;
        this.height = height;
        this.targeting = targeting;
        this.listener = listener;
        this.settings = settings;
        this.adIdClient = adIdClient;
        this.environment = environment;
        this.logWriter = logWriter;
        this.requestUrlBuilder = requestUrlBuilder;
        this.fragmentFinder = fragmentFinder;
        this.requestFactory = requestFactory;
        this.attachDeferred = attachDeferred;
        this.browserDetector = browserDetector;
        this.eventTracker = eventTracker;

        // Uses mustFound false because the layout may not resolve to an activity yet; construction
        // then goes on without watching, and refreshFragment retries later with a strict lookup.
        if (!attachDeferred) {
            watchActivity(false);
        }
    }

    @NonNull
    public static FrameLayout.LayoutParams createLayoutParams(int widthPx, int heightPx) {
        // Gravity.CENTER keeps the ad centred when the parent frame is larger than the given pixel
        // size.
        return new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER);
    }

    /**
     * Production implementation that calls the Android framework directly for each ViewEnvironment
     * operation.
     */
    private static final ViewEnvironment defaultEnvironment = new ViewEnvironment() {

        @NonNull
        @Override
        public AdWebViewHandler createRenderer(
                @NonNull FrameLayout layout,
                @NonNull AdRequestParams requestParams,
                @NonNull String groupId,
                @NonNull String unitId,
                @NonNull Integer width,
                @NonNull Integer height,
                @Nullable String customKvPairs,
                @NonNull AdWebViewHandler.Callback rendererListener,
                @NonNull LogWriter logWriter,
                @NonNull RequestUrlBuilder requestUrlBuilder,
                @Nullable LorlevikAdView.Settings settings,
                @NonNull AdExtras adExtras) {
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, normally the main thread.
            return new AdWebViewHandler(
                    layout,
                    requestParams,
                    groupId,
                    unitId,
                    width,
                    height,
                    customKvPairs,
                    rendererListener,
                    logWriter,
                    requestUrlBuilder,
                    new Handler(),
                    settings,
                    adExtras);
        }

        @Override
        public void unregisterLifecycle(
                @NonNull Activity activity,
                @NonNull Application.ActivityLifecycleCallbacks lifecycleCallbacks) {

            // Unregisters from the same Application that registerLifecycle used, which has to hold
            // the same callbacks instance for the removal to take effect.
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        @NonNull
        @Override
        public ActivityStarter createBrowserStarter(@NonNull Context context, @NonNull Uri uri) {
            return new ActivityStarter(context, uri);
        }

        @Override
        public void addLayoutListener(
                @NonNull Activity activity, @NonNull ViewTreeObserver.OnGlobalLayoutListener listener) {

            // Observes android.R.id.content, the root of the activity's content, so a layout pass
            // anywhere in that tree reaches the listener.
            activity.findViewById(android.R.id.content)
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(listener);
        }

        @Nullable
        @Override
        public Activity findActivity(@NonNull View view) {

            return ActivityResolver.resolve(view);
        }

        @Override
        public void registerLifecycle(
                @NonNull Activity activity,
                @NonNull Application.ActivityLifecycleCallbacks lifecycleCallbacks) {

            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        @Override
        public void openVideoActivity(@NonNull Context context, @NonNull String videoBlob) {
            Intent intent = LorlevikAdVideoActivity.newIntent(context, videoBlob);

            context.startActivity(intent);
        }

        @Override
        public void removeLayoutListener(
                @NonNull Activity activity, @NonNull ViewTreeObserver.OnGlobalLayoutListener listener) {

            // Must target the same content view as addLayoutListener, or the listener stays
            // attached.
            activity.findViewById(android.R.id.content)
                    .getViewTreeObserver()
                    .removeOnGlobalLayoutListener(listener);
        }

        @NonNull
        @Override
        public OpenMeasurementManager createOmsdkInitializer(
                @NonNull Context context,
                @NonNull AdEventTracker eventTracker,
                @NonNull OpenMeasurementManager.ResultListener resultListener) {

            // initOmsdk passes the application context here rather than the layout's context.
            return new OpenMeasurementManager(context, eventTracker, resultListener);
        }
    };

    /**
     * Throws IllegalArgumentException for null or for an id that LorlevikAdSize.fromId does not
     * recognise. It never returns null.
     */
    @NonNull
    static LorlevikAdSize parseAdSize(@Nullable String adSize) {

        if (adSize == null) {
            throw new IllegalArgumentException("AdSize is invalid. "
                    + "Please set `app:adSize=\"YOUR_AD_SIZE\"` in layout file.");
        }

        // fromId returns null for an unknown id; the second exception then quotes the rejected
        // value, for example AdSize "foo" is invalid.
        LorlevikAdSize adSizeEnum = LorlevikAdSize.fromId(adSize);

        if (adSizeEnum == null) {
            throw new IllegalArgumentException(String.format(
                    Locale.ROOT,
                    "AdSize \"%s\" is invalid. "
                    + "Please set valid `app:adSize` value in layout file.",
                    adSize));
        }

        return adSizeEnum;
    }

    /**
     * Does nothing for a Service-backed delegate. Otherwise it first makes sure the activity is
     * watched, throwing IllegalStateException if none resolves, and then replaces the fragment
     * only when a different non-null one is found; a null lookup keeps the previous fragment.
     */
    public void refreshFragment() {

        if (attachDeferred) {
            return;
        }

        watchActivity(true);

        FragmentWrapper<?> newFragment = fragmentFinder.findParentFragment();

        if (newFragment != null && !ObjectsCompat.equals(fragment, newFragment)) {
            logWriter.debug("LorlevikAdViewDelegate", "Attached to new fragemnt.");
            fragment = newFragment;
        }
    }

    /**
     * With no fragment recorded, as for an ad placed directly in an activity, this check never
     * unloads anything.
     */
    @VisibleForTesting void onFragmentViewDestroyed() {
        // Runs on every global layout; unloads once the attached fragment has no view.

        if (fragment != null && fragment.getView() == null) {
            logWriter.debug(
                    "LorlevikAdViewDelegate",
                    "Destroy LorlevikAdView. Fragment's view destroyed event detected.");
            unload();
        }
    }

    /**
     * Runs for every destroyed activity in the app. It unloads if the delegate was watching an
     * activity but the layout no longer resolves to one, or if the resolved activity is the one
     * being destroyed. For example, a dialog activity closing while the host is alive resolves to
     * the host and is ignored.
     */
    @VisibleForTesting void onHostActivityDestroyed(@NonNull Activity activity) {

        Activity rootActivity = environment.findActivity(layout);
        if (this.activity != null && rootActivity == null) {
            logWriter.debug(
                    "LorlevikAdViewDelegate",
                    "Destroy LorlevikAdView. Cannot resolve the root activity.");
            unload();
        } else if (rootActivity == activity) {
            logWriter.debug(
                    "LorlevikAdViewDelegate",
                    "Destroy LorlevikAdView. Activity destroy event detected.");
            unload();
        }
    }

    /**
     * Idempotent: a second call returns before the finally block, so onUnloaded is reported at
     * most once.
     */
    public void unload() {
        if (state == LoadState.UNLOADED) {
            return;
        }
        try {
            // Setting UNLOADED before any teardown means a nested unload reached during teardown
            // returns at the first check, and pending asynchronous results see UNLOADED and are
            // dropped.
            state = LoadState.UNLOADED;

            if (activity != null) {
                environment.unregisterLifecycle(activity, lifecycleCallbacks);
                environment.removeLayoutListener(activity, layoutListener);
                logWriter.debug("LorlevikAdViewDelegate", "Unwatch activity lifecycle.");
                activity = null;
            }
            fragment = null;

            if (renderer != null) {
                renderer.destroy();
                renderer = null;
            }
        } finally {
            // The finally block makes onUnloaded fire even if unregistering or destroying the
            // renderer throws; the exception still propagates afterwards.
            notifyUnloaded();
        }
    }

    /**
     * A Failed result reports ADVERTISING_ID_UNAVAILABLE whatever the state, so the listener gets
     * onFailedToLoad even after unload. A Succeed result is discarded when UNLOADED, continues to
     * OMSDK setup when LOADING, and throws in INITIALIZED or LOADED.
     */
    @VisibleForTesting void onAdIdResult(@NonNull AdIdClient.Result result) {
        if (result instanceof AdIdClient.Failed) {

            notifyFailedToLoad(LorlevikErrorCode.ADVERTISING_ID_UNAVAILABLE);
        } else {

            AdIdClient.Succeed succeed = (AdIdClient.Succeed) result;
            if (state == LoadState.UNLOADED) {

                // Already destroyed by host application.
                logWriter.debug("LorlevikAdViewDelegate", "Discard adid. Caller instance has already destroyed.");
            } else if (state == LoadState.LOADING) {

                initOmsdk(succeed);
            } else {

                throw new IllegalStateException("Anomaly pattern detected!");
            }
        }
    }

    private void initOmsdk(@NonNull AdIdClient.Succeed succeed) {
        // Unloads before throwing so that watchers and any renderer are released even though the
        // caller gets an exception.
        if (state != LoadState.LOADING) {
            unload();
            throw new IllegalStateException("Anomaly pattern detected!");
        }

        environment.createOmsdkInitializer(
                layout.getContext().getApplicationContext(),
                eventTracker,
                new OpenMeasurementManager.ResultListener() {

                    @Override
                    public void onResult(@NonNull OpenMeasurementManager.InitResult result) {

                        onOmsdkInitialized(succeed, result);
                    }
                }).initialize();
    }

    /**
     * The OMSDK result may come after the host has unloaded the ad; any state other than LOADING
     * drops it. InitFailure becomes LOAD_FAILED, InitSuccess hands its session to loadRenderer as
     * the AdExtras, and any other result unloads and throws.
     */
    private void onOmsdkInitialized(
            @NonNull AdIdClient.Succeed succeed,
            @NonNull OpenMeasurementManager.InitResult result) {
        if (state != LoadState.LOADING) {
            logWriter.debug("LorlevikAdViewDelegate", "Discard OMSDK initialization result");
            return;
        }

        if (result instanceof OpenMeasurementManager.InitResult.InitFailure) {
            logWriter.error(
                    "LorlevikAdViewDelegate",
                    "Failed to OMSDK initialize",
                    ((OpenMeasurementManager.InitResult.InitFailure) result).getError());
            notifyFailedToLoad(LorlevikErrorCode.LOAD_FAILED);
        } else if (result instanceof OpenMeasurementManager.InitResult.InitSuccess) {
            loadRenderer(
                    succeed,
                    ((OpenMeasurementManager.InitResult.InitSuccess) result).getSession());
        } else {
            unload();
            throw new IllegalStateException("Anomaly pattern detected!");
        }
    }

    /**
     * Builds request parameters from the advertising id, its limit-tracking flag, the targeting
     * and the global banner OMSDK switch. The custom key-value string exists only when targeting
     * is set; without targeting, null is passed.
     */
    @VisibleForTesting void loadRenderer(@NonNull AdIdClient.Succeed succeed, @NonNull AdExtras adExtras) {
        if (state != LoadState.LOADING) {
            unload();
            throw new IllegalStateException("Anomaly pattern detected!");
        }

        AdRequestParams requestParams = requestFactory.create(
                succeed.adId,
                succeed.isLmt,
                targeting,
                Lorlevik.useBannerOmsdk());

        String customKvPairs = targeting != null
                ? new CustomKvStringifier(targeting).stringify()
                : null;

        // The renderer is stored before start() so that unload(), reached from a callback during
        // start, can destroy it.
        renderer = environment.createRenderer(
                layout,
                requestParams,
                groupId,
                unitId,
                width,
                height,
                customKvPairs,
                rendererListener,
                logWriter,
                requestUrlBuilder,
                settings,
                adExtras
        );

        renderer.start();
    }

    public void load() {
        // Checks run in a fixed order: device support, child-directed targeting, installed
        // browser, then state. Each failure goes through notifyFailedToLoad, which unloads, so a
        // failed check also ends an ad that is already LOADED; a second load() on a loaded
        // delegate on a supported device fails with UNSUPPORTED_OPERATION and unloads it.
        if (UnsupportedDeviceChecker.isUnsupportedModel() || UnsupportedDeviceChecker.isUnsupportedPlatform()) {
            notifyFailedToLoad(LorlevikErrorCode.UNSUPPORTED_DEVICE);
            return;
        }

        if (targeting != null &&
                ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs())) {
            notifyFailedToLoad(LorlevikErrorCode.NO_ADS_FOR_CHILD_USERS);
            return;
        }

        if (!browserDetector.isBrowserInstalled()) {
            notifyFailedToLoad(LorlevikErrorCode.BROWSER_NOT_FOUND);
            return;
        }

        if (!LoadState.isInitialized(state)) {
            notifyFailedToLoad(LorlevikErrorCode.UNSUPPORTED_OPERATION);
            return;
        }

        // LOADING must be set before the asynchronous request, because onAdIdResult only proceeds
        // in that state.
        state = LoadState.LOADING;
        adIdClient.load(layout.getContext(), targeting, adIdCallback);
    }

    public void show() {
        renderer.crashRenderer();
    }

    public boolean isLoading() {
        return state == LoadState.LOADING;
    }

    public boolean isLoaded() {
        return state == LoadState.LOADED;
    }

    public boolean isUnloaded() {
        return state == LoadState.UNLOADED;
    }

    /**
     * A repeated onLoaded while LOADED is an auto-refresh: it is logged and the listener is not
     * told again. Only the first onLoaded, in LOADING, reports onLoaded; in INITIALIZED or
     * UNLOADED the delegate unloads and throws.
     */
    private void markLoaded() {
        if (state == LoadState.LOADED) {
            logWriter.debug("LorlevikAdViewDelegate", "Auto-refresh detected.");
        } else if (state == LoadState.LOADING) {
            state = LoadState.LOADED;
            notifyLoaded();
        } else {
            unload();
            throw new IllegalStateException("Anomaly pattern detected!");
        }
    }

    /**
     * Unloads before informing the listener, so on a first failure the listener gets onUnloaded
     * and then onFailedToLoad, and isUnloaded() is already true inside that callback.
     */
    private void notifyFailedToLoad(@NonNull LorlevikErrorCode code) {
        logWriter.debug(
                "LorlevikAdViewDelegate",
                String.format(Locale.ROOT, "onFailedToLoad: %d", code.getCode()));
        unload();
        if (listener != null) {
            listener.onFailedToLoad(code);
        }
    }

    private void notifyLoaded() {
        logWriter.debug("LorlevikAdViewDelegate", "onLoaded");
        if (listener != null) {
            listener.onLoaded();
        }
    }

    private void notifyUnloaded() {
        logWriter.debug("LorlevikAdViewDelegate", "onUnloaded");
        if (listener != null) {
            listener.onUnloaded();
        }
    }

    private void notifyLeftApplication() {
        logWriter.debug("LorlevikAdViewDelegate", "onLeftApplication");
        if (listener != null) {
            listener.onLeftApplication();
        }
    }

    private void onRendererReleased() {
        unload();
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds a Service or reaches a
     * context that is not a wrapper. For example, a theme wrapper around a Service returns true,
     * while a chain ending in a non-wrapper base with no Service returns false.
     */
    private static boolean isServiceContext(Context context) {

        if (context instanceof Service) {

            return true;
        }

        if (context instanceof ContextWrapper) {

            ContextWrapper wrapper = (ContextWrapper) context;

            return isServiceContext(wrapper.getBaseContext());
        }

        return false;
    }

    /**
     * Resolves the activity only while none is recorded, so listeners are registered once per
     * delegate; when the lookup fails, mustFound decides between silently continuing and throwing
     * IllegalStateException.
     */
    private void watchActivity(boolean mustFound) {
        if (activity == null) {

            activity = environment.findActivity(layout);

            if (activity != null) {

                environment.registerLifecycle(activity, lifecycleCallbacks);
                environment.addLayoutListener(activity, layoutListener);
            } else if (mustFound) {

                throw new IllegalStateException("Activity not found.");
            }
        }
    }
}
