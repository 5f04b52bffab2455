/*
 * A process-wide singleton between the Maio adapters and the Maio SDK. Adapters register a
 * MaioAdsListenerExtend per zone id, the SDK is initialized once with the inner MaioAdsListener,
 * and that listener forwards each SDK event to the extend registered for the event's zone. The
 * first load() initializes the SDK and returns, and its result arrives later as an availability
 * event; later loads answer straight from canShow. A zone's listener is removed after an SDK
 * onFailed, after the NOT_LOADED branch of load(), or after the failure branch of show(). All SDK
 * calls go through IDependency.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.mediation.LorlevikRewardedVideoMaio.MaioAdsListenerExtend;
import jp.maio.sdk.android.MaioAdsListenerInterface;
import jp.maio.sdk.android.a_2;
import jp.maio.sdk.android.b_2;

/**
 * Maio SDKをラッピングするVideoAdManager
 * ロードとリワード広告の表示に必要なメソッドを提供する
 */
class LorlevikRewardedVideoMaioManager {
    private final MaioAdsListener mMaioListener = new MaioAdsListener();
    @VisibleForTesting
    static LorlevikRewardedVideoMaioManager sInstance;
    /**
     * Holds one listener per zone id: put overwrites any earlier entry, and entries are removed
     * after failures.
     */
    private Map<String, MaioAdsListenerExtend> mMaioAdsListenerExtends = new HashMap<>();
    /**
     * Set to true before deps.init and never reset, so deps.init runs at most once per manager.
     */
    private Boolean mIsInitialized = false;
    @NonNull
    private final IDependency deps;

    /**
     * The default IDependency delegates each of its methods to a static b_2 call.
     */
    static @NonNull LorlevikRewardedVideoMaioManager getInstance() {
        if (sInstance == null) {
            sInstance = new LorlevikRewardedVideoMaioManager(new IDependency() {
                @Override
                public void init(Activity activity, String mediaId, MaioAdsListenerInterface listener) {
                    b_2.O(activity, mediaId, listener);
                }

                @Override
                public void setAdTestMode(boolean isTestMode) {
                    b_2.V(isTestMode);
                }

                @Override
                public String getSdkVersion() {
                    return b_2.J();
                }

                @Override
                public boolean canShow(String zoneId) {
                    return b_2.y(zoneId);
                }

                @Override
                public void show(String zoneId) {
                    b_2.Y(zoneId);
                }
            });
        }

        return sInstance;
    }

    @VisibleForTesting
    LorlevikRewardedVideoMaioManager(@NonNull IDependency deps) {
        this.deps = deps;
    }

    void addListener(String zoneId, MaioAdsListenerExtend listener) {
        // zoneId ごとにリスナーを保持する
        mMaioAdsListenerExtends.put(zoneId, listener);
    }

    String getSdkVersion() {
        return deps.getSdkVersion();
    }

    /**
     * Example for one zone: the first load() initializes and returns, and availability arrives
     * later through MaioAdsListener.onChangedCanShow. A second load() from a new adapter finds
     * mIsInitialized true and reports canShow at once, either as LOADED or as a NOT_LOADED
     * failure.
     */
    void load(String mediaId,
             String zoneId,
             Boolean isTestMode,
             Activity activity) {

        // No initialization happens on this path, and no listener is removed from the map.
        if (mediaId == null || mediaId.isEmpty()) {
            // mediaId がない場合は引数エラーとして通知する
            for (Map.Entry<String, MaioAdsListenerExtend> entry : mMaioAdsListenerExtends.entrySet()) {
                entry.getValue().onFailed(
                        LorlevikRewardedVideoMaio.FailNotificationReasonExtend.INVALID_ARGUMENT,
                        zoneId);
            }
            return;
        }

        // Test mode is passed only on this first call, so later loads with a different flag do not
        // change it.
        if (!mIsInitialized) {
            // 初回は SDK を初期化する
            mIsInitialized = true;
            deps.setAdTestMode(isTestMode);
            deps.init(activity, mediaId, mMaioListener);
            return;
        }

        // 2回目以降はクライアント側で load 事前処理
        MaioAdsListenerExtend mMaioAdsListenerExtend = mMaioAdsListenerExtends.get(zoneId);
        // If no listener is registered for the zone, because it was never added or was removed
        // after a failure, nothing is reported.
        if (mMaioAdsListenerExtend != null) {
            if (deps.canShow(zoneId)) {
                mMaioAdsListenerExtend.onChangedCanShow(zoneId, true);
            } else {
                // 未ロードの場合はロード失敗として通知する
                mMaioAdsListenerExtend.onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.NOT_LOADED, zoneId);
                // After removal, events for this zone are dropped until another adapter registers
                // for it.
                mMaioAdsListenerExtends.remove(zoneId);
            }
        }
    }

    void show(String zoneId) {
        if (deps.canShow(zoneId)) {
            deps.show(zoneId);
        } else {
            // canShow == false のときはクリエイティブ未ロードによるプレイ失敗として倒しておく
            if (mMaioAdsListenerExtends.get(zoneId) != null) {
                mMaioAdsListenerExtends.get(zoneId).onFailed(
                        LorlevikRewardedVideoMaio.FailNotificationReasonExtend.VIDEO,
                        zoneId);
                mMaioAdsListenerExtends.remove(zoneId);
            }
        }
    }

    public interface MaioManagerListener {
        /**
         * 広告の表示可否が変わったときに呼ばれます。
         * @param zoneId zoneId
         * @param newAvailable 広告が表示可能なときにtrue
         */
        void onChangedCanShow(String zoneId, boolean newAvailable);

        /**
         * 広告の再生が終了したときに呼ばれます。
         * @param playtime 再生時間
         * @param skipped スキップされたかどうか
         * @param duration 動画の長さ
         * @param zoneID zoneId
         */
        void onFinishedAd(int playtime, boolean skipped, int duration, String zoneID);

        /**
         * 広告の再生開始時に呼ばれます。
         * @param zoneID zoneId
         */
        void onStartedAd(String zoneID);

        /**
         * 広告がクリックされたときに呼ばれます。
         * @param zoneID zoneId
         */
        void onClickedAd(String zoneID);

        /**
         * 広告が閉じられたときに呼ばれます。
         * @param zoneID zoneId
         */
        void onClosedAd(String zoneID);

        /**
         * 広告の読み込みや再生に失敗したときに呼ばれます。
         * @param reason 失敗の原因
         * @param zoneID zoneId
         */
        void onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend reason, String zoneID);

        /**
         * 広告が開かれたときに呼ばれます。
         * @param zoneID zoneId
         */
        void onOpenAd(String zoneID);
    }

    /**
     * Each callback looks up the zone's listener through getInstance() and drops the event if none
     * is registered. onInitialized does nothing, so readiness is learned only from
     * onChangedCanShow.
     */
    class MaioAdsListener implements MaioAdsListenerInterface {
        @Override
        public void onInitialized() {
        }

        @Override
        public void onChangedCanShow(String zoneId, boolean newAvailable) {
            MaioAdsListenerExtend mMaioAdsListenerExtend = getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (mMaioAdsListenerExtend != null) {
                mMaioAdsListenerExtend.onChangedCanShow(zoneId, newAvailable);
            }
        }

        @Override
        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneID) {
            MaioAdsListenerExtend mMaioAdsListenerExtend = getInstance().mMaioAdsListenerExtends.get(zoneID);
            if (mMaioAdsListenerExtend != null) {
                mMaioAdsListenerExtend.onFinishedAd(playtime, skipped, duration, zoneID);
            }
        }

        @Override
        public void onStartedAd(String zoneID) {
            MaioAdsListenerExtend mMaioAdsListenerExtend = getInstance().mMaioAdsListenerExtends.get(zoneID);
            if (mMaioAdsListenerExtend != null) {
                mMaioAdsListenerExtend.onStartedAd(zoneID);
            }
        }

        @Override
        public void onClickedAd(String zoneID) {
            MaioAdsListenerExtend mMaioAdsListenerExtend = getInstance().mMaioAdsListenerExtends.get(zoneID);
            if (mMaioAdsListenerExtend != null) {
                mMaioAdsListenerExtend.onClickedAd(zoneID);
            }
        }

        @Override
        public void onOpenAd(String zoneID) {
            MaioAdsListenerExtend mMaioAdsListenerExtend = getInstance().mMaioAdsListenerExtends.get(zoneID);
            if (mMaioAdsListenerExtend != null) {
                mMaioAdsListenerExtend.onOpenAd(zoneID);
            }
        }

        @Override
        public void onClosedAd(String zoneID) {
            MaioAdsListenerExtend mMaioAdsListenerExtend = getInstance().mMaioAdsListenerExtends.get(zoneID);
            if (mMaioAdsListenerExtend != null) {
                mMaioAdsListenerExtend.onClosedAd(zoneID);
            }
        }

        @Override
        public void onFailed(a_2 r, String zoneID) {
            MaioAdsListenerExtend mMaioAdsListenerExtend = getInstance().mMaioAdsListenerExtends.get(zoneID);
            if (mMaioAdsListenerExtend != null) {
                // valueOf throws IllegalArgumentException if the reason's name matches no
                // FailNotificationReasonExtend constant. The listener is removed only after it has
                // been notified.
                mMaioAdsListenerExtend.onFailed(
                        LorlevikRewardedVideoMaio.FailNotificationReasonExtend.valueOf(r.toString()),
                        zoneID
                );
                mMaioAdsListenerExtends.remove(zoneID);
            }
        }
    }

    /**
     * Covers the static SDK calls, and the package-visible constructor lets it be replaced.
     */
    interface IDependency {
        void init(Activity activity, String mediaId, MaioAdsListenerInterface listener);

        void setAdTestMode(boolean isTestMode);

        String getSdkVersion();

        boolean canShow(String zoneId);

        void show(String zoneId);
    }
}
