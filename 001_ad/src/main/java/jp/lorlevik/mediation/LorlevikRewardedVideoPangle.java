/*
 * Adapts Pangle rewarded ads to the lorlevik rewarded-video custom-event contract. The constructor
 * checks that all three required params are present and rejects child-directed targeting. load()
 * sets the status to LOADING, initializes the Pangle SDK if it is not ready yet, then requests an
 * ad through sdkLoadListener; onSdkLoaded turns the result into LOADED or NOT_DISPLAYABLE. show()
 * plays the stored ad, and sdkInteractionListener forwards its click, show, dismiss and reward
 * events. Every listener call is posted through a handler that load and show rebuild from their
 * activity, and adnetworkStatus decides which steps may run.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;

import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.LogWriter;
import jp.lorlevik.fluctsdk.shared.LogWriterImpl;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

/**
 * Rewarded-video custom event that adapts the Pangle SDK's init, load and interaction callbacks to
 * lorlevik listener calls. It delivers every listener call through the main-looper handler.
 */
public class LorlevikRewardedVideoPangle extends LorlevikRewardedVideoCustomEvent {
    /**
     * Tag used for the warnings this class writes through logcat.
     */
    private static final String TAG = "LorlevikRewardedVideoPangle";

    /**
     * These three param keys are all required; if any one is absent, the constructor throws before
     * reading values.
     */
    @VisibleForTesting
    static final String KEY_APP_ID = "app_id";

    @VisibleForTesting
    static final String KEY_AD_PLACEMENT_ID = "ad_placement_id";

    @VisibleForTesting
    static final String KEY_USE_TEXTURE_VIEW = "use_texture_view";

    private static final String NAME = "Pangle";

    /**
     * Pangle app id taken from params and passed to PAGConfig only when load has to initialize the
     * SDK.
     */
    @NonNull
    private final String appId;

    @NonNull
    private final String adPlacementId;

    /**
     * Parsed with Boolean.valueOf, so only a case-insensitive "true" gives true; values such as
     * "1" or "yes" give false.
     */
    private final boolean useTextureView;

    @NonNull
    private final LogWriter logcat;

    /**
     * Not final because load and show replace it with a handler made from the activity they
     * receive.
     */
    @NonNull
    private Handler handler;

    /**
     * Set only by a successful onSdkLoaded; show refuses to run while it is null.
     */
    @Nullable
    private PAGRewardedAd loadedAd = null;

    /**
     * Source of every SDK and static call below except getSdkVersion, so tests can swap them out.
     */
    @NonNull
    private final IDependencies deps;

    /**
     * Called from load only when the SDK is not yet initialized; the debug flag comes from
     * debugMode.
     */
    private PAGConfig buildConfig(boolean debug) {
        return new PAGConfig.Builder()
            .appId(appId)
            .debugLog(debug)
            .useTextureView(useTextureView)
            .build();
    }

    // Wraps for static methods.
    @VisibleForTesting
    interface IDependencies {
        /**
         * A true result makes the constructor refuse the ad network for this request.
         */
        boolean isChildDirectedTreatmentRequired(@NonNull ChildDirectedConfigs configs);

        @NonNull
        LogWriter getLogWriter();

        @NonNull
        Handler createHandler(@NonNull Activity activity);

        boolean isSdkInitialized();

        /**
         * The callback reports either success or a failure code and message; load routes both into
         * onSdkInitialized.
         */
        void initSdk(Context context, PAGConfig config, PAGSdk.PAGInitCallback callback);

        void loadRewardedAd(@NonNull String adPlacementId,
                            @NonNull PAGRewardedRequest request,
                            @NonNull PAGRewardedAdLoadListener loadListener);
    }

    /**
     * Public entry point that wires IDependencies to the real Pangle and ChildDirectedConfigs
     * static calls.
     */
    public LorlevikRewardedVideoPangle(Map<String, String> params,
                                    Activity activity,
                                    Boolean debugMode,
                                    Boolean testMode,
                                    Listener listener,
                                    @Nullable LorlevikAdRequestTargeting targeting,
                                    @NonNull FullscreenVideoSettings videoSettings) {
        this(params,
            activity,
            debugMode,
            testMode,
            listener,
            targeting,
            videoSettings,
            new IDependencies() {
                @Override
                public boolean isChildDirectedTreatmentRequired(@NonNull ChildDirectedConfigs configs) {
                    return ChildDirectedConfigs.isChildForCOPPAOrGDPR(configs);
                }

                @NonNull
                @Override
                public LogWriter getLogWriter() {
                    return new LogWriterImpl(null, null);
                }

                @NonNull
                @Override
                public Handler createHandler(@NonNull Activity activity) {
                    // Bound to the main looper, so runnables posted through dispatchToMain run on
                    // the UI thread.
                    return new Handler(activity.getMainLooper());
                }

                @Override
                public boolean isSdkInitialized() {
                    // load checks this to skip a second init when the SDK is already up.
                    return PAGSdk.isInitSuccess();
                }

                @Override
                public void initSdk(Context context, PAGConfig config, PAGSdk.PAGInitCallback callback) {
                    PAGSdk.init(context, config, callback);
                }

                @Override
                public void loadRewardedAd(@NonNull String adPlacementId,
                                           @NonNull PAGRewardedRequest request,
                                           @NonNull PAGRewardedAdLoadListener loadListener) {
                    PAGRewardedAd.loadAd(adPlacementId, request, loadListener);
                }
            }
        );
    }

    @VisibleForTesting
    LorlevikRewardedVideoPangle(Map<String, String> params,
                             Activity activity,
                             Boolean debugMode,
                             Boolean testMode,
                             Listener listener,
                             @Nullable LorlevikAdRequestTargeting targeting,
                             @NonNull FullscreenVideoSettings videoSettings,
                             @NonNull IDependencies deps) {

        super(params, debugMode, testMode, listener, targeting, videoSettings);

        // Example: params holding app_id and ad_placement_id but not use_texture_view fail here
        // with WRONG_CONFIGURATION.
        final boolean hasAppId = params.containsKey(KEY_APP_ID);
        final boolean hasPlacementId = params.containsKey(KEY_AD_PLACEMENT_ID);
        final boolean hasTextureView = params.containsKey(KEY_USE_TEXTURE_VIEW);
        if (!(hasAppId && hasPlacementId && hasTextureView)) {
            throw new AdnetworkCreativeParseException(
                LorlevikErrorCode.WRONG_CONFIGURATION);
        }

        // The child-directed check runs only when targeting is given; null targeting skips it.
        if (targeting != null && deps.isChildDirectedTreatmentRequired(targeting.getChildDirectedConfigs())) {
            throw new AdnetworkCreativeParseException(
                LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY
            );
        }
        appId = params.get(KEY_APP_ID);
        adPlacementId = params.get(KEY_AD_PLACEMENT_ID);
        useTextureView = Boolean.valueOf(params.get(KEY_USE_TEXTURE_VIEW));
        this.deps = deps;
        // The log writer and the first handler come from deps, so tests can observe logs and
        // control threading.
        this.logcat = deps.getLogWriter();
        this.handler = deps.createHandler(activity);
    }

    /**
     * Handler.post always queues, so even a callback that arrives on the main thread reaches the
     * listener on a later loop turn.
     */
    private void dispatchToMain(@NonNull Runnable r) {
        handler.post(r);
    }

    private boolean isSdkInitialized() {
        return deps.isSdkInitialized();
    }

    /**
     * The status becomes NOT_DISPLAYABLE at once on the calling thread, before the listener runs,
     * so later load or show calls see the failure.
     */
    private void notifyLoadError(@NonNull final LorlevikErrorCode lorlevikCode, @Nullable final String adnwError) {
        adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        dispatchToMain(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToLoad(
                    LorlevikRewardedVideoPangle.this,
                    lorlevikCode,
                    adnwError,
                    new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty()
                );
            }
        });
    }

    private void notifyLoadError(@NonNull final LorlevikErrorCode lorlevikCode, final int adnwErrorCode, @Nullable final String adnwErrorMsg) {
        // Example: code 12 with message "timeout" gives "12: timeout", and a null message gives
        // "12: null"; Locale.ROOT keeps the digits the same on any device locale.
        final String adnwError = String.format(Locale.ROOT, "%d: %s", adnwErrorCode, adnwErrorMsg);
        notifyLoadError(lorlevikCode, adnwError);
    }

    /**
     * Mirrors notifyLoadError but reports through onFailedToPlay; it is used for show-time and
     * reward failures.
     */
    private void notifyPlayError(@NonNull final LorlevikErrorCode lorlevikCode, @Nullable final String adnwError) {
        adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        dispatchToMain(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToPlay(
                    LorlevikRewardedVideoPangle.this,
                    lorlevikCode,
                    adnwError,
                    new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty()
                );
            }
        });
    }

    private void notifyPlayError(@NonNull final LorlevikErrorCode lorlevikCode, final int adnwErrorCode, @Nullable final String adnwErrorMsg) {
        final String adnwError = String.format(Locale.ROOT, "%d: %s", adnwErrorCode, adnwErrorMsg);
        notifyPlayError(lorlevikCode, adnwError);
    }

    /**
     * Reached from load either directly or from the init callback; a non-null errorCode means init
     * failed and is reported as WRONG_CONFIGURATION.
     */
    private void onSdkInitialized(@Nullable Integer errorCode, @Nullable String errorMessage) {
        if (errorCode != null) {
            notifyLoadError(
                LorlevikErrorCode.WRONG_CONFIGURATION,
                errorCode,
                errorMessage);
            return;
        }

        // Each attempt uses a fresh request, and the shared sdkLoadListener feeds the result into
        // onSdkLoaded.
        deps.loadRewardedAd(adPlacementId, new PAGRewardedRequest(), sdkLoadListener);
    }

    /**
     * Folds the two Pangle callbacks into one onSdkLoaded call, where a null errorCode signals
     * success.
     */
    private final PAGRewardedAdLoadListener sdkLoadListener = new PAGRewardedAdLoadListener() {
        @Override
        public void onError(int code, String message) {
            onSdkLoaded(null, code, message);
        }

        @Override
        public void onAdLoaded(PAGRewardedAd pagRewardedAd) {
            onSdkLoaded(pagRewardedAd, null, null);
        }
    };

    private void onSdkLoaded(@Nullable PAGRewardedAd ad, @Nullable Integer errorCode, @Nullable String errorMessage) {
        if (errorCode != null) {
            notifyLoadError(
                LorlevikErrorCode.LOAD_FAILED,
                errorCode,
                errorMessage);
            return;
        }
        // A missing ad, or a status that is no longer LOADING, is reported as ILLEGAL_STATE with
        // no ad network error text.
        if (ad == null || loadStatus() != AdnetworkStatus.LOADING) {
            notifyLoadError(
                LorlevikErrorCode.ILLEGAL_STATE, null);
            return;
        }
        loadedAd = ad;
        // The interaction listener is attached before the status becomes LOADED and before
        // onLoaded is posted, so events from a later show are forwarded.
        loadedAd.setAdInteractionListener(sdkInteractionListener);
        adnetworkStatus = AdnetworkStatus.LOADED;

        dispatchToMain(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded(LorlevikRewardedVideoPangle.this);
            }
        });
    }

    /**
     * Forwards Pangle playback events to the listener; a failed reward goes through
     * notifyPlayError and so also sets NOT_DISPLAYABLE.
     */
    private final PAGRewardedAdInteractionListener sdkInteractionListener = new PAGRewardedAdInteractionListener() {
        @Override
        public void onAdClicked() {
            dispatchToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onClicked(LorlevikRewardedVideoPangle.this);
                }
            });
        }

        @Override
        public void onAdDismissed() {
            dispatchToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onClosed(LorlevikRewardedVideoPangle.this);
                }
            });
        }

        @Override
        public void onAdShowed() {
            dispatchToMain(new Runnable() {
                @Override
                public void run() {
                    // Both calls share one runnable, so onOpened always comes directly before
                    // onStarted with nothing posted between them.
                    listener.onOpened(LorlevikRewardedVideoPangle.this);
                    listener.onStarted(LorlevikRewardedVideoPangle.this);
                }
            });
        }

        @Override
        public void onUserEarnedReward(PAGRewardItem pagRewardItem) {
            dispatchToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onShouledReward(LorlevikRewardedVideoPangle.this);
                }
            });
        }

        @Override
        public void onUserEarnedRewardFail(int errorCode, String errorMessage) {
            // The code and message are joined as "code: message" before being passed on as a
            // VIDEO_PLAY_FAILED play failure.
            notifyPlayError(LorlevikErrorCode.VIDEO_PLAY_FAILED, errorCode, errorMessage);
        }
    };

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        // Read straight from PAGSdk rather than through deps.
        return PAGSdk.getSDKVersion();
    }

    @Override
    public void load(Map<String, String> paramsNotUsed, final Activity activity) {
        // The handler is replaced before the status check, so even a rejected repeat call switches
        // to this activity's looper.
        handler = deps.createHandler(activity);
        // Only a call made while NOT_LOADED goes ahead; any later call just logs a warning and
        // reports nothing to the listener.
        if (loadStatus() != AdnetworkStatus.NOT_LOADED) {
            logcat.warn(TAG, "LorlevikRewardedVideoPangle#load already kicked.");
            return;
        }
        // Setting LOADING before init blocks re-entry and is the state onSdkLoaded expects when
        // the ad arrives.
        adnetworkStatus = AdnetworkStatus.LOADING;

        if (isSdkInitialized()) {
            logcat.warn(TAG, "Pangle SDK is already initialized.");

            // When the SDK is already initialized, the ad request starts on the current thread
            // without a new init.
            onSdkInitialized(null, null);
            return;
        }

        // The activity serves as the Context for init; the success and fail callbacks both go into
        // onSdkInitialized.
        deps.initSdk(activity, buildConfig(debugMode), new PAGSdk.PAGInitCallback() {
            @Override
            public void success() {
                onSdkInitialized(null, null);
            }

            @Override
            public void fail(int code, String message) {
                onSdkInitialized(code, message);
            }
        });
    }

    @Override
    public void show(final Activity activity) {
        // Refreshing the handler here makes both the failure report and the show call run on this
        // activity's looper.
        handler = deps.createHandler(activity);
        // Showing needs both a stored ad and LOADED status; otherwise onFailedToPlay gets
        // ILLEGAL_STATE and the status becomes NOT_DISPLAYABLE.
        if (loadedAd == null || loadStatus() != AdnetworkStatus.LOADED ) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
            return;
        }
        dispatchToMain(new Runnable() {
            @Override
            public void run() {
                // Posted to the main thread; the status stays LOADED after this call.
                loadedAd.show(activity);
            }
        });
    }

    @Override
    public AdnetworkStatus loadStatus() {
        // Returns the shared status field that load, show and the SDK callbacks read and update.
        return adnetworkStatus;
    }

    @Override
    public void destroy() {
        // no operation
    }
}
