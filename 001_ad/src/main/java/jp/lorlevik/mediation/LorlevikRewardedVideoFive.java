/*
 * Adapts a FIVE rewarded video object to the LorlevikRewardedVideoCustomEvent contract. The
 * constructor validates the creative map, gets an ad config and a reward object through
 * IDependencies, and wires two listeners onto the reward object; load() and show() then drive that
 * object. Callbacks from the reward object go through fiveAdLoadListener and
 * fiveAdVideoRewardEventListener into onLoaded, onStarted, onShouledReward, onClose and onClicked,
 * and each of these checks adnetworkStatus before calling the mediation listener. The status moves
 * from NOT_LOADED to LOADING in load() and from LOADING to LOADED in onLoaded, and notifyLoadError
 * or notifyPlayError set NOT_DISPLAYABLE on any failure. load() must run before show(), because
 * show() reports ILLEGAL_STATE unless the status is LOADED.
 */
package jp.lorlevik.mediation;

import C0.G_2;
import C0.I_2;
import C0.K_2;
import C0.S_2;
import C0.T_2;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdLoadListener;
import com.five_corp.ad.FiveAdVideoRewardEventListener;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

/**
 * FIVEのラッパークラス
 */
public class LorlevikRewardedVideoFive extends LorlevikRewardedVideoCustomEvent {
    private static final String NAME = "FIVE";
    private static final String TAG = "LorlevikRewardedVideoFive";
    /**
     * Has a single %s placeholder, which generateFiveAdTag fills with a random UUID.
     */
    private static final String FORMAT_FIVE_AD_TAG = "LorlevikRewardedVideoFive-%s";

    /**
     * The constructor requires both creative-map keys and throws WRONG_CONFIGURATION when either
     * one is missing.
     */
    @VisibleForTesting
    static final String KEY_SLOT_ID = "slot_id";
    @VisibleForTesting
    static final String KEY_APP_ID = "app_id";

    /**
     * All construction-time calls into the SDK go through deps, so the second constructor can run
     * with a substitute implementation.
     */
    @NonNull
    private final IDependencies deps;

    /**
     * Created once in the constructor and reused for the life of the adapter: load() calls its
     * a(), show() calls its e(), and onClose reads its state.
     */
    @NonNull
    private final T_2 reward;
    @NonNull
    private final Context context;
    /**
     * Its c field is set from isTestMode before the object can be passed to initializeAd.
     */
    @NonNull
    private final I_2 adConfig;

    /**
     * Each instance gets its own tag, for example "LorlevikRewardedVideoFive-" followed by a random
     * UUID such as 123e4567-e89b-12d3-a456-426614174000. Locale.ROOT keeps the formatting
     * independent of the device locale.
     */
    @NonNull
    private static String generateFiveAdTag() {
        return String.format(Locale.ROOT, FORMAT_FIVE_AD_TAG, UUID.randomUUID().toString());
    }

    /**
     * The IDependencies built here delegates to G_2 static calls, to the I_2 and T_2 constructors,
     * and to ChildDirectedConfigs.isChildForCOPPAOrGDPR.
     */
    public LorlevikRewardedVideoFive(
            Map<String, String> creativeInfo,
            final Activity context,
            Boolean isTestMode,
            Boolean isChildDirected,
            Listener listener,
            @Nullable LorlevikAdRequestTargeting targeting,
            @NonNull FullscreenVideoSettings rewardVideoSettings) {
        this(creativeInfo,
                context,
                isTestMode,
                isChildDirected,
                listener,
                targeting,
                rewardVideoSettings,
                new IDependencies() {
                    @NonNull
                    @Override
                    public I_2 createAdConfig(@NonNull String appId) {
                        return new I_2(appId);
                    }

                    @NonNull
                    @Override
                    public T_2 createReward(@NonNull final Activity context, @NonNull String slotId) {
                        return new T_2(context, slotId);
                    }

                    @Override
                    public String getSdkVersion() {
                        return G_2.b();
                    }

                    @Override
                    public void initializeAd(@NonNull final Activity context, @NonNull I_2 adConfig) {
                        G_2.f(context, adConfig);
                    }

                    @Override
                    public boolean isChildDirectedTreatmentRequired(@NonNull LorlevikAdRequestTargeting targeting) {
                        return ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs());
                    }

                    @Override
                    public boolean isInitialized() {
                        return G_2.g();
                    }

                    @Override
                    public void logWarn(@NonNull String message) {
                    }
                }
        );
    }

    /**
     * The two rejection checks run before any config or reward object is created, so a rejected
     * creative throws AdnetworkCreativeParseException before initializeAd or createReward can run.
     */
    public LorlevikRewardedVideoFive(
            Map<String, String> creativeInfo,
            final Activity context,
            Boolean isTestMode,
            Boolean isChildDirected,
            Listener listener,
            @Nullable LorlevikAdRequestTargeting targeting,
            @NonNull FullscreenVideoSettings rewardVideoSettings,
            @NonNull IDependencies deps) {
        super(creativeInfo, isTestMode, isChildDirected, listener, targeting, rewardVideoSettings);
        this.deps = deps;
        this.context = context;

        // アダプターの作成に必要なパラメータがない場合は例外をスローする
        if (!creativeInfo.containsKey(KEY_APP_ID)
                || !creativeInfo.containsKey(KEY_SLOT_ID)) {
            throw new AdnetworkCreativeParseException(LorlevikErrorCode.WRONG_CONFIGURATION);
        }

        // 子ども扱いになる場合は例外をスローする
        if (this.targeting != null && deps.isChildDirectedTreatmentRequired(this.targeting)) {
            throw new AdnetworkCreativeParseException(LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY);
        }

        // 広告設定を取得
        this.adConfig = deps.createAdConfig(creativeInfo.get(KEY_APP_ID));
        this.adConfig.c = isTestMode;
        // FIVE AdのSDK初期化処理
        if (!deps.isInitialized()) {
            deps.initializeAd(context, this.adConfig);
        } else {
            deps.logWarn("FiveAd is already initialized.");
        }

        // 広告の作成
        this.reward = deps.createReward(context, creativeInfo.get(KEY_SLOT_ID));
        // Both listener fields are instance field initializers, which Java runs right after
        // super() and before this constructor body, so they are non-null here even though they are
        // declared below the constructor.
        this.reward.setLoadListener(fiveAdLoadListener);
        this.reward.b(fiveAdVideoRewardEventListener);
        this.reward.setFiveAdTag(generateFiveAdTag());
    }

    @NonNull
    private final FiveAdLoadListener fiveAdLoadListener = new FiveAdLoadListener() {
        @Override
        public void onFiveAdLoad(@NonNull FiveAdInterface adInterface) {
            onLoaded();
        }

        @Override
        public void onFiveAdLoadError(@NonNull FiveAdInterface adInterface, @NonNull K_2 error) {
            // Goes through notifyLoadError, so the status becomes NOT_DISPLAYABLE, and the message
            // is the error's a field rendered by String.valueOf.
            notifyLoadError(LorlevikErrorCode.LOAD_FAILED, String.valueOf(error.a));
        }
    };

    @NonNull
    private final FiveAdVideoRewardEventListener fiveAdVideoRewardEventListener = new FiveAdVideoRewardEventListener() {
        @Override
        public void onFullScreenOpen(@NonNull T_2 fiveRewardAd) {
            // do nothing.
        }

        @Override
        public void onFullScreenClose(@NonNull T_2 fiveRewardAd) {
            onClose();
        }

        @Override
        public void onViewError(@NonNull T_2 fiveRewardAd, @NonNull K_2 error) {
            // A view error is reported straight away as VIDEO_PLAY_FAILED, with no status check,
            // so it is forwarded even if the ad never reached LOADED.
            notifyPlayError(LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(error.a));
        }

        @Override
        public void onViewThrough(@NonNull T_2 fiveRewardAd) {
            // do nothing.
        }

        @Override
        public void onClick(@NonNull T_2 fiveRewardAd) {
            onClicked();
        }

        @Override
        public void onReward(@NonNull T_2 fiveRewardAd) {
            onShouledReward();
        }

        @Override
        public void onPlay(@NonNull T_2 fiveRewardAd) {
            onStarted();
        }

        @Override
        public void onPause(@NonNull T_2 fiveRewardAd) {
            // do nothing.
        }

        @Override
        public void onImpression(@NonNull T_2 fiveRewardAd) {
            // do nothing.
        }
    };

    /**
     * Example: a second load completion after LOADED finds the status LOADED, so it reports
     * UNSUPPORTED_OPERATION and the status drops to NOT_DISPLAYABLE.
     */
    @VisibleForTesting
    void onLoaded() {
        // LOADING 以外での読み込み完了通知は異常系として扱う
        if (loadStatus() != AdnetworkStatus.LOADING) {
            notifyLoadError(LorlevikErrorCode.UNSUPPORTED_OPERATION, null);
            return;
        }

        adnetworkStatus = AdnetworkStatus.LOADED;
        listener.onLoaded(this);
    }

    /**
     * Play start fires onOpened and then onStarted, in that order, because the SDK's own open
     * event is ignored.
     */
    @VisibleForTesting
    void onStarted() {
        // 非同期処理とはいえ、未ロード中に再生しているケースに対するエラー
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
            return;
        }

        listener.onOpened(this);
        listener.onStarted(this);
    }

    /**
     * A reward is forwarded only while the status is LOADED. Otherwise ILLEGAL_STATE is reported,
     * and the resulting NOT_DISPLAYABLE status makes later status-checked events fail too.
     */
    @VisibleForTesting
    void onShouledReward() {
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
            return;
        }

        listener.onShouledReward(this);
    }

    /**
     * onClosed fires only when the status is LOADED and the reward object is not in its ERROR
     * state. After a normal close the status stays LOADED.
     */
    @VisibleForTesting
    void onClose() {
        // 非同期処理とはいえ未ロード中のクローズ処理
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
            return;
        }

        // SDK内でエラー状態になっている場合は再生失敗として通知する
        if (reward.getState() == S_2.ERROR) {
            notifyPlayError(LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(reward.getState().a()));
            return;
        }

        this.listener.onClosed(this);
    }

    /**
     * When the status is not LOADED, this reports UNSUPPORTED_OPERATION, whereas the other
     * play-time handlers report ILLEGAL_STATE.
     */
    private void onClicked() {
        // 未ロード状態でのクリックはエラーとする
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.UNSUPPORTED_OPERATION, null);
            return;
        }

        listener.onClicked(this);
    }

    /**
     * The status is set before the listener is called, so a listener that reads loadStatus()
     * during the callback already sees NOT_DISPLAYABLE.
     */
    @VisibleForTesting
    void notifyLoadError(@NonNull LorlevikErrorCode error, @Nullable String message) {
        // アダプターのステータスを異常系に倒しておく
        this.adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        listener.onFailedToLoad(this, error, message, new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
    }

    /**
     * Does the same as notifyLoadError but calls onFailedToPlay. Every failed status check in
     * show() and the play-time handlers ends here.
     */
    @VisibleForTesting
    void notifyPlayError(@NonNull LorlevikErrorCode error, @Nullable String message) {
        // アダプターのステータスを異常系に倒しておく
        this.adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        listener.onFailedToPlay(this, error, message, new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Runs at most once per instance. Any status other than NOT_LOADED, including NOT_DISPLAYABLE
     * after an earlier failure, only logs a warning and returns.
     */
    @Override
    public void load(Map<String, String> serverExtras, Activity activity) {
        if (loadStatus() != AdnetworkStatus.NOT_LOADED) {
            deps.logWarn(TAG + "#load already fired.");
            return;
        }

        // The status is set to LOADING before reward.a(), so a load callback that arrives during
        // that call passes onLoaded's check.
        adnetworkStatus = AdnetworkStatus.LOADING;
        this.reward.a();
    }

    @Override
    public void show(Activity activity) {
        // show 時に利用不可能なものに対してはエラーを吐く
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
            return;
        }

        this.reward.e();
    }

    @Override
    public String getSdkVersion() {
        // String.valueOf gives the text "null" instead of a null reference when deps returns null.
        return String.valueOf(deps.getSdkVersion());
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return this.adnetworkStatus;
    }

    @Override
    public void destroy() {
    }

    /**
     * Covers the static SDK calls and constructors that the constructor needs; a caller can supply
     * its own implementation through the second constructor.
     */
    @VisibleForTesting
    interface IDependencies {
        @NonNull
        I_2 createAdConfig(@NonNull String appId);

        @NonNull
        T_2 createReward(@NonNull Activity context, @NonNull String slotId);

        String getSdkVersion();

        void initializeAd(@NonNull Activity context, @NonNull I_2 adConfig);

        boolean isChildDirectedTreatmentRequired(@NonNull LorlevikAdRequestTargeting targeting);

        boolean isInitialized();

        void logWarn(@NonNull String message);
    }
}
