package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.BrowserDetector;
import jp.lorlevik.fluctsdk.shared.adid.AdIdClient;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * Delegates interaction with view to {@link FullscreenVideoController}.
 */
public class FullscreenVideoAdController implements FullscreenVideoController.FullscreenVideoListener {
    @NonNull
    private final String zoneId;
    @NonNull
    private final String adUnitId;
    @Nullable
    private FullscreenVideoCallback callback;
    @NonNull
    private final FullscreenVideoSettings settings;
    @Nullable
    @VisibleForTesting FullscreenVideoController presenter;
    @NonNull
    private final FetcherFactory fetcherFactory;
    @NonNull
    private final List<AdUnit> adUnits;
    @NonNull
    private final BrowserDetector browserDetector;
    @NonNull
    private final MainThreadExecutor executor;
    /**
     * Held weakly so this controller does not keep the activity alive. load(), play(), canPlay(),
     * canStart() and canResume() check for a cleared reference before using it.
     */
    @NonNull
    private WeakReference<Activity> activityRef;
    /**
     * Set only by destroy() and never cleared. The public methods and listener callbacks check it
     * before doing anything.
     */
    private boolean destroyed = false;

    @NonNull
    private final AdIdClient adIdClient;

    public interface MainThreadExecutor {
        void execute(@NonNull Runnable runnable);
    }

    /**
     * Posts to the main looper, so failures raised inside load() and play() reach the callback
     * later, after the caller's call has returned.
     */
    public static MainThreadExecutor mainThreadExecutor = new MainThreadExecutor() {
        @Override
        public void execute(@NonNull Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    };

    public interface FullscreenVideoCallback {
        /** Called when a video ad is loaded. */
        void onLoaded(String zoneId, String adUnitId);

        /** Called when a video ad could not be loaded due to a {@link LorlevikErrorCode}. */
        void onFailedToLoad(String zoneId, String adUnitId, LorlevikErrorCode errorCode);

        /** Called when a video ad is shown. */
        void onOpened(String zoneId, String adUnitId);

        /** Called when a video ad is started. */
        void onStarted(String zoneId, String adUnitId);

        /** Called when a video ad could not be played due to a {@link LorlevikErrorCode}. */
        void onFailedToPlay(String zoneId, String adUnitId, LorlevikErrorCode errorCode);

        /** Called when a video ad should grant its reward. */
        void onShouldReward(String zoneId, String adUnitId);

        /** Called when a video ad is closed. */
        void onClosed(String zoneId, String adUnitId);
    }

    /** Return a combined id (zoneId and adUnitId) */
    public static String combineIds(String zoneId, String adUnitId) {
        // For example, zoneId "1000" and adUnitId "2000" give "1000-2000".
        return zoneId + "-" + adUnitId;
    }

    public FullscreenVideoAdController(
            @NonNull String zoneId,
            @NonNull String adUnitId,
            @NonNull Activity activity,
            @NonNull FullscreenVideoSettings settings,
            @NonNull FullscreenVideoCallback callback,
            @NonNull FetcherFactory fetcherFactory,
            @NonNull List<AdUnit> adUnits,
            @NonNull BrowserDetector browserDetector,
            @NonNull MainThreadExecutor executor
    ) {
        this(
                zoneId,
                adUnitId,
                activity,
                settings,
                callback,
                fetcherFactory,
                adUnits,
                browserDetector,
                executor,
                new AdIdClient()
        );
    }

    @VisibleForTesting
    FullscreenVideoAdController(
            @NonNull String zoneId,
            @NonNull String adUnitId,
            @NonNull Activity activity,
            @NonNull FullscreenVideoSettings settings,
            @NonNull FullscreenVideoCallback callback,
            @NonNull FetcherFactory fetcherFactory,
            @NonNull List<AdUnit> adUnits,
            @NonNull BrowserDetector browserDetector,
            @NonNull MainThreadExecutor executor,
            @NonNull AdIdClient adIdClient
    ) {
        this.zoneId = zoneId;
        this.adUnitId = adUnitId;
        this.settings = settings;
        setCallback(callback);
        this.fetcherFactory = fetcherFactory;
        this.adUnits = adUnits;
        this.browserDetector = browserDetector;
        this.executor = executor;
        this.activityRef = new WeakReference<>(activity);
        this.adIdClient = adIdClient;
    }

    /**
     * Drops the reference to the presenter.
     */
    private void resetPresenter() {
        // With the field null, the next getOrCreatePresenter call builds a new controller.
        presenter = null;
    }

    /**
     * Sets the callback that receives video ad events.
     *
     * @param callback
     *            listener yielding interesting events related to video ads.
     */
    public void setCallback(@Nullable FullscreenVideoCallback callback) {
        this.callback = callback;
    }

    // region: Listener
    /** Called when a video ad is loaded by calling {@link #load(LorlevikAdRequestTargeting)}. */
    @Override
    public void onLoaded(String zoneId, String adUnitId) {
        // Events are dropped after destroy() or while no callback is set.
        if (callback != null && !destroyed) {
            callback.onLoaded(zoneId, adUnitId);
        }
    }

    /** Called when a video ad could not be loaded due to a {@code ErrorCode}. */
    @Override
    public void onFailedToLoad(String zoneId, String adUnitId, LorlevikErrorCode errorCode) {
        // Cleared before notifying, so a load() retried from inside the callback gets a new
        // presenter.
        resetPresenter();

        if (callback != null && !destroyed) {
            callback.onFailedToLoad(zoneId, adUnitId, errorCode);
        }
    }

    /** Called when a video ad is shown by calling {@link #play()}. */
    @Override
    public void onOpened(String zoneId, String adUnitId) {
        if (callback != null && !destroyed) {
            callback.onOpened(zoneId, adUnitId);
        }
    }

    /** Called when a video ad is started. */
    @Override
    public void onStarted(String zoneId, String adUnitId) {
        if (callback != null && !destroyed) {
            callback.onStarted(zoneId, adUnitId);
        }
    }

    /** Called when a video ad could not be played due to a ErrorCode. */
    @Override
    public void onFailedToPlay(String zoneId, String adUnitId, LorlevikErrorCode errorCode) {
        // Cleared before notifying, so the next call builds a new presenter instead of reusing the
        // failed one.
        resetPresenter();

        if (callback != null && !destroyed) {
            callback.onFailedToPlay(zoneId, adUnitId, errorCode);
        }
    }

    /** Called when a video ad should grant its reward. */
    @Override
    public void onShouldReward(String zoneId, String adUnitId) {
        if (callback != null && !destroyed) {
            callback.onShouldReward(zoneId, adUnitId);
        }
    }

    /** Called when a video ad is closed. */
    @Override
    public void onClosed(String zoneId, String adUnitId) {
        // A closed ad's presenter is not reused; the next load() or canPlay() creates a new one.
        resetPresenter();

        if (callback != null && !destroyed) {
            callback.onClosed(zoneId, adUnitId);
        }
    }

    // endregion

    // region: Interface provider
    /**
     * Loads a full screen video ad.
     *
     * @param targeting targeting options for request
     */
    public void load(@Nullable LorlevikAdRequestTargeting targeting) {
        // Ignored after destroy(); no failure is posted.
        if (destroyed) return;

        // The checks run in this order, and the first one that fails posts its error and ends the
        // call. A child-directed request fails before the activity is even looked at.
        if ((targeting != null) && (ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs()))) {
            // Posted through the executor rather than called directly, so the failure never
            // arrives synchronously inside load().
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onFailedToLoad(zoneId, adUnitId, LorlevikErrorCode.NO_ADS_FOR_CHILD_USERS);
                }
            });
            return;
        }

        final Activity activity = activityRef.get();

        if (activity == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onFailedToLoad(zoneId, adUnitId, LorlevikErrorCode.ILLEGAL_STATE);
                }
            });
            return;
        }

        if (AdRestrictions.isAdServingDisabled() || AdRestrictions.isDeviceRestricted()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onFailedToLoad(zoneId, adUnitId, LorlevikErrorCode.NO_ADS);
                }
            });
            return;
        }

        // Fail early when no browser is installed.
        if (!browserDetector.isBrowserInstalled()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onFailedToLoad(zoneId, adUnitId, LorlevikErrorCode.BROWSER_NOT_FOUND);
                }
            });
            return;
        }

        // The presenter is created and loaded only when the advertising-id result arrives. It uses
        // the activity checked above, even if setActivity() changes the activity in the meantime.
        adIdClient.load(activity.getApplicationContext(), targeting,
                new AdIdClient.Callback() {
                    @Override
                    public void onResult(@NonNull final AdIdClient.Result result) {
                        onAdIdResolved(result, activity, targeting);
                    }
                }
        );
    }

    private void onAdIdResolved(@NonNull AdIdClient.Result result, @NonNull Activity activity, @Nullable LorlevikAdRequestTargeting targeting) {
        // A result arriving after destroy() is dropped.
        if (destroyed) return;

        // Reuses an existing presenter, so a second load() before close goes to the same
        // controller.
        presenter = getOrCreatePresenter(zoneId, adUnitId, activity, settings);
        presenter.load(targeting, result);
    }

    /**
     * Returns whether the ad has successfully loaded assets and can be played.
     *
     * @see FullscreenVideoController#isReady()
     */
    public boolean canPlay() {
        // Returns false without creating a presenter when destroyed, when the activity is gone, or
        // when ads are restricted.
        if (destroyed) return false;

        final Activity activity = activityRef.get();
        if (activity == null ||
                AdRestrictions.isAdServingDisabled() ||
                AdRestrictions.isDeviceRestricted()
                ) {
            return false;
        }
        // May create a presenter that has not loaded anything just to answer. It is kept in the
        // field for later calls.
        presenter = getOrCreatePresenter(zoneId, adUnitId, activity, settings);
        return presenter.isReady();
    }

    /**
     * Shows a full screen video ad.
     *
     * @see FullscreenVideoController#show()
     */
    public void play() {
        // Ignored after destroy(); no failure is posted.
        if (destroyed) return;

        final Activity activity = activityRef.get();

        if (activity == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onFailedToPlay(zoneId, adUnitId, LorlevikErrorCode.ILLEGAL_STATE);
                }
            });
            return;
        }

        // Restricted serving is reported as ILLEGAL_STATE here, where load() reports NO_ADS.
        if (AdRestrictions.isAdServingDisabled() || AdRestrictions.isDeviceRestricted()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onFailedToPlay(zoneId, adUnitId, LorlevikErrorCode.ILLEGAL_STATE);
                }
            });
            return;
        }

        presenter = getOrCreatePresenter(zoneId, adUnitId, activityRef.get(), settings);
        presenter.show();
    }


    /**
     * Delegates to {@link FullscreenVideoController#isDebugMode()}, creating the presenter if needed.
     * False when there is no presenter and the activity is gone.
     */
    public boolean canStart() {
        final Activity activity = activityRef.get();
        if (destroyed || (presenter == null && activity == null)) return false;

        presenter = getOrCreatePresenter(zoneId, adUnitId, activity, settings);
        return presenter.isDebugMode();
    }

    /**
     * Delegates to {@link FullscreenVideoController#isTestMode()}, creating the presenter if needed.
     * False when there is no presenter and the activity is gone.
     */
    public boolean canResume() {
        final Activity activity = activityRef.get();
        if (destroyed || (presenter == null && activity == null)) return false;

        presenter = getOrCreatePresenter(zoneId, adUnitId, activity, settings);
        return presenter.isTestMode();
    }

    /**
     * Retrieves an existing FullscreenVideoController instance or creates a new one
     * if needed.
     *
     * @return A FullscreenVideoController instance.
     */
    @VisibleForTesting
    FullscreenVideoController getOrCreatePresenter(String zoneId, String adUnitId, Activity activity, @NonNull FullscreenVideoSettings settings) {
        // Throws rather than build a controller after destroy(). The public methods return before
        // reaching this point.
        if (destroyed) {
            throw new UnsupportedOperationException("Instance already destroyed");
        }

        // Only reads the field; callers assign the result back to presenter themselves.
        FullscreenVideoController p = presenter;

        if (p == null) {
            p = new FullscreenVideoController(
                    zoneId,
                    adUnitId,
                    settings,
                    LogEventDataProvider.getInstance(activity.getApplicationContext()),
                    LogEventRecorder.getInstance(activity.getApplicationContext()),
                    fetcherFactory,
                    adUnits);

            // Listener and activity are set only on a newly built controller. An existing one
            // keeps its activity until setActivity() updates it.
            p.setListener(this);
            p.setActivity(activity);
        }

        return p;
    }

    /**
     * Sets the activity used to show ads.
     *
     * @param activity
     *            activity to use, or null to release the current one.
     */
    public void setActivity(@Nullable Activity activity) {
        if (destroyed) return;

        // A non-null activity also creates a presenter if none exists yet.
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
            // Reuse or create the presenter and hand it the activity.
            presenter = getOrCreatePresenter(zoneId, adUnitId, activityRef.get(), settings);
            presenter.setActivity(activity);

        } else {
            // Null releases the activity but keeps the presenter, which is told to drop its
            // reference too.
            activityRef = new WeakReference<>(null);
            if (presenter != null) {
                presenter.setActivity(null);
            }
        }
    }
    // endregion

    /**
     * Destroys this controller. Once destroyed, it cannot be reused.
     * A new instance should be created instead.
     */
    public void destroy() {
        // The presenter is destroyed and cleared first, so the setActivity(null) below finds no
        // presenter to update.
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }

        setActivity(null);
        setCallback(null);
        // Set last because setActivity() returns early once destroyed is true; setting it first
        // would skip releasing the activity.
        destroyed = true;
    }
}
