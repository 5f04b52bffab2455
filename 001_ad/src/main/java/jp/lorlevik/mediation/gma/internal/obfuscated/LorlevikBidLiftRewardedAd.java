/*
 * Loads and shows one rewarded video through a BidLift optimizer and passes its events to GMA. The
 * constructor parses the server parameter into IDs. loadAd checks those IDs, builds targeting and
 * settings from the mediation configuration, creates the optimizer with a listener and starts the
 * load. The listener hands each SDK event to a RewardedCallbackNotifier. On load success it stores
 * the ad callback that GMA returns, and later events and showAd report through that callback.
 * showAd only plays after the optimizer says an ad is loaded; otherwise it reports error 102.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import java.util.Locale;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoOptimizer;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;

/**
 * Bridges a Lorlevik BidLift rewarded video optimizer to the GMA mediation rewarded ad contract. One
 * instance covers one load and the show that follows it.
 */
public class LorlevikBidLiftRewardedAd implements MediationRewardedAd {

    public final MediationRewardedAdConfiguration adConfiguration;
    public final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback;
    @NonNull
    public final RewardedCallbackNotifier callbackNotifier;

    /**
     * Null until the optimizer reports a load, and the notifier drops events and show failures
     * while it is null.
     */
    public MediationRewardedAdCallback adCallback;
    @Nullable
    @VisibleForTesting
    public BidLiftRewardedVideoOptimizer rewardedVideoOptimizer;
    @VisibleForTesting
    public AdUnitParameters serverParams;

    public LorlevikBidLiftRewardedAd(@NonNull final MediationRewardedAdConfiguration adConfiguration,
                           @NonNull final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback) {
        this.adConfiguration = adConfiguration;
        this.loadCallback = loadCallback;
        // Parsing happens here so that loadAd can fail early with code 101. "g,u,p" yields three
        // parts, while "g,u" or a missing "parameter" key yields null.
        serverParams = MediationSettingsUtils.parseThreePartParams(adConfiguration.getServerParameters().getString("parameter"));
        // The notifier keeps this instance so it can hand it to the load callback on success.
        callbackNotifier = new RewardedCallbackNotifier(this);
    }

    public void loadAd() {
        if (serverParams == null) {
            // Reported straight to the load callback, and no optimizer is created.
            loadCallback.onFailure(AdErrorFactory.createError(101, "Invalid server parameter"));
            return;
        }

        final LorlevikAdRequestTargeting targeting = MediationSettingsUtils.getAdRequestTargeting(adConfiguration);

        // Throws IllegalArgumentException when the configuration context is not an Activity, so
        // loadAd then ends without calling any callback.
        final Activity activity = MediationSettingsUtils.toActivity(adConfiguration.getContext());
        // The Lorlevik class loader must be set on the extras before parcelable settings are read
        // from them.
        adConfiguration.getMediationExtras().setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());
        // Uses a settings parcelable stored in the extras if there is one, otherwise defaults
        // whose test mode follows the request's test flag.
        final LorlevikRewardedVideoSettings settings = MediationSettingsUtils.getRewardedVideoSettings(adConfiguration);

        BidLiftFullscreenVideoOptimizer.Listener listener = new BidLiftFullscreenVideoOptimizer.Listener() {
            @Override
            public void onFailedToLoad(@NonNull String groupId, @NonNull LorlevikErrorCode errorCode) {
                // serverParams is non-null here because the listener is only built after the null
                // check.
                final String detail = String.format(Locale.ROOT,
                        "failed to load. groupID: %s, unitID: %s, LorlevikErrorCode: %d",
                        serverParams.getGroupId(), serverParams.getUnitId(), errorCode.getCode());
                callbackNotifier.notifyLoadFailure(
                        loadCallback,
                        AdErrorFactory.createError(errorCode, detail));
            }

            @Override
            public void onFailedToPlay(@NonNull String groupId, @NonNull LorlevikErrorCode errorCode) {
                final String detail = String.format(Locale.ROOT,
                        "failed to play. groupID: %s, unitID: %s, LorlevikErrorCode: %d",
                        serverParams.getGroupId(), serverParams.getUnitId(), errorCode.getCode());
                // If play fails before a successful load, adCallback is still null and nothing is
                // reported.
                callbackNotifier.notifyShowFailure(
                        adCallback,
                        AdErrorFactory.createError(errorCode, detail));
            }

            @Override
            public void onLoaded() {
                // The callback GMA returns on success is kept for all later events; events
                // arriving before this point are dropped.
                adCallback = callbackNotifier.notifyLoadSuccess(loadCallback);
            }

            @Override
            public void onClicked() { callbackNotifier.notifyAdClicked(adCallback); }

            @Override
            public void onOpened() { callbackNotifier.notifyAdOpened(adCallback); }

            @Override
            public void onStarted() { callbackNotifier.notifyAdStarted(adCallback); }

            @Override
            public void onShouldReward() { callbackNotifier.notifyRewardEarned(adCallback); }

            @Override
            public void onClosed() { callbackNotifier.notifyAdClosed(adCallback); }
        };
        // The optimizer is built with the activity and is given it again at load, together with
        // the targeting.
        rewardedVideoOptimizer = new BidLiftRewardedVideoOptimizer(
                serverParams.getGroupId(),
                serverParams.getUnitId(),
                serverParams.getPlacementId(),
                listener,
                settings,
                activity);
        rewardedVideoOptimizer.load(activity, targeting);
    }

    @Override
    public void showAd(@NonNull final Context context) {
        // Showing before load, or before the optimizer reports a loaded ad, fails with code 102
        // and does not call show. Before any load succeeded there is no ad callback to tell.
        if (rewardedVideoOptimizer == null || !rewardedVideoOptimizer.isAdLoaded()) {
            final String errorString = String.format(
                    Locale.ROOT,
                    "failed to show. reward video not ready yet. groupID: %s, unitID: %s",
                    serverParams != null ? serverParams.getGroupId() : null,
                    serverParams != null ? serverParams.getUnitId() : null);
            callbackNotifier.notifyShowFailure(adCallback, AdErrorFactory.createError(102, errorString));
            return;
        }

        // Shows with the context GMA passes at show time, which may differ from the activity used
        // for loading.
        rewardedVideoOptimizer.show(context);
    }
}
