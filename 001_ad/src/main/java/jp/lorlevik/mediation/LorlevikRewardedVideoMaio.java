/*
 * Adapts the Maio SDK, reached through the shared LorlevikRewardedVideoMaioManager singleton, to
 * the LorlevikRewardedVideoCustomEvent contract, keyed by the creative's zone_id. Unless the
 * targeting marks the session as child-directed, the constructor registers an inner
 * MaioAdsListenerExtend under the zone id. The manager routes SDK events for that zone to this
 * listener, which turns them into mediation-listener calls and status changes. load() and show()
 * only forward to the manager with this adapter's ids. The mIsInitialNotificationForAdapter flag
 * lets at most one load outcome, success or load error, reach the mediation listener.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

public class LorlevikRewardedVideoMaio extends LorlevikRewardedVideoCustomEvent {
    private static final String NAME = "Maio";
    private static final String MEDIA_ID = "media_id";
    private static final String ZONE_ID = "zone_id";
    private final String mMediaId;
    private final String mZoneId;
    /**
     * Computed once. When true, no listener is registered, and load() fails at once with
     * NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY without reaching the manager.
     */
    private final boolean isChildDirectedSession;

    /**
     * Cleared by the first accepted canShow=true for this zone or by the first failure other than
     * VIDEO. After that, availability changes and load errors are no longer forwarded.
     */
    private Boolean mIsInitialNotificationForAdapter = true;

    public LorlevikRewardedVideoMaio(Map<String, String> creative,
                                  Activity activity,
                                  Boolean isTestMode,
                                  Boolean isChildDirected,
                                  Listener listener,
                                  LorlevikAdRequestTargeting targeting,
                                  @NonNull FullscreenVideoSettings rewardVideoSettings
    ) {
        super(creative, isTestMode, isChildDirected, listener, targeting, rewardVideoSettings);
        // Both values are null when the key is absent, and the manager's load treats a null or
        // empty media id as INVALID_ARGUMENT.
        mMediaId = creative.get(MEDIA_ID);
        mZoneId = creative.get(ZONE_ID);

        isChildDirectedSession = this.targeting != null
                && ChildDirectedConfigs.isChildForCOPPAOrGDPR(this.targeting.getChildDirectedConfigs());

        if (!isChildDirectedSession) {
            MaioAdsListenerExtend maioAdsListenerExtend = new MaioAdsListenerExtend();
            // The manager keeps one listener per zone id, so a later adapter for the same zone
            // replaces this one.
            LorlevikRewardedVideoMaioManager.getInstance().addListener(mZoneId, maioAdsListenerExtend);
        }
    }

    /**
     * The manager converts SDK failure reasons to these constants by name, using valueOf on their
     * toString(). The manager also raises INVALID_ARGUMENT, NOT_LOADED and VIDEO itself.
     */
    enum FailNotificationReasonExtend {
        /**
         * 広告のレスポンスが不正
         */
        RESPONSE,
        /**
         * ネットワークが未接続
         */
        NETWORK_NOT_READY,
        /**
         * リクエストに失敗
         */
        NETWORK,
        /**
         * 不明
         */
        UNKNOWN,
        /**
         * 広告なし
         */
        AD_STOCK_OUT,
        /**
         * 動画の再生失敗
         */
        VIDEO,
        /**
         * 無効な引数
         */
        INVALID_ARGUMENT,
        /**
         * Activityが存在しない
         */
        NO_ACTIVITY,
        /**
         * 未ロード
         */
        NOT_LOADED,
    }

    class MaioAdsListenerExtend implements LorlevikRewardedVideoMaioManager.MaioManagerListener {
        @Override
        public void onChangedCanShow(String zoneID, boolean canShow) {
            // All three conditions must hold. For example, a canShow=false event, or a second true
            // event after LOADED, changes nothing.
            if (mIsInitialNotificationForAdapter
                    && zoneID.equals(mZoneId)
                    && canShow) {
                mIsInitialNotificationForAdapter = false;
                adnetworkStatus = AdnetworkStatus.LOADED;
                listener.onLoaded(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onStartedAd(String zoneID) {
            // This and the other event handlers below forward without checking adnetworkStatus.
            listener.onStarted(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneID) {
            // A skipped video earns no reward.
            if (!skipped) {
                listener.onShouledReward(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onClickedAd(String zoneID) {
            listener.onClicked(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onOpenAd(String zoneID) {
            listener.onOpened(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onClosedAd(String zoneID) {
            listener.onClosed(LorlevikRewardedVideoMaio.this);
        }

        /**
         * NOT_DISPLAYABLE is set even when the one-time flag then suppresses the notification.
         * VIDEO is reported as a play failure every time, and the reason's name is used as the
         * message.
         */
        @Override
        public void onFailed(FailNotificationReasonExtend r, String zoneId) {
            adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;

            // プレイエラーは再生系のエラーコードで通知
            if (r == FailNotificationReasonExtend.VIDEO) {
                listener.onFailedToPlay(
                        LorlevikRewardedVideoMaio.this,
                        LorlevikErrorCode.VIDEO_PLAY_FAILED,
                        r.toString(), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
                return;
            }

            // load 時のエラーは初回のみ通知する
            if (!mIsInitialNotificationForAdapter) return;
            mIsInitialNotificationForAdapter = false;

            // load エラー
            if (r == FailNotificationReasonExtend.AD_STOCK_OUT) {
                // 在庫なしの場合はエラー種別が異なるので分けてある
                listener.onFailedToLoad(LorlevikRewardedVideoMaio.this,
                        LorlevikErrorCode.NO_ADS, r.toString(),
                        new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            } else {
                // load エラーとして通知
                listener.onFailedToLoad(
                        LorlevikRewardedVideoMaio.this,
                        LorlevikErrorCode.LOAD_FAILED, r.toString(),
                        new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            }
        }
    }

    @Override
    public void load(Map<String, String> serverExtras, Activity activity) {
        if (isChildDirectedSession) {
            adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            listener.onFailedToLoad(
                    this,
                    LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY,
                    null,
                    new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            return;
        }

        // testMode comes from the superclass. The manager uses activity only on its first,
        // initializing load.
        adnetworkStatus = AdnetworkStatus.LOADING;
        LorlevikRewardedVideoMaioManager
                .getInstance()
                .load(mMediaId, mZoneId, testMode, activity);
    }

    @Override
    public void show(Activity activity) {
        // There is no status check here. If the zone cannot be shown, the manager reports VIDEO
        // through onFailed, which arrives as a play failure.
        LorlevikRewardedVideoMaioManager
                .getInstance()
                .show(mZoneId);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return LorlevikRewardedVideoMaioManager
                .getInstance()
                .getSdkVersion();
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return this.adnetworkStatus;
    }

    @Override
    public void destroy() {

    }
}
