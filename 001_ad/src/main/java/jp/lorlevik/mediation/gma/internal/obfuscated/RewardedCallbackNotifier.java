/*
 * Translates SDK ad lifecycle events into calls on GMA's load callback and rewarded ad callback
 * for one rewarded ad. The load success call hands the owning ad to GMA and returns the ad
 * callback. The adapter keeps that callback and passes it back into each later event method, so
 * events that come before a successful load reach nothing.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Forwards Lorlevik ad events to GMA callbacks. The event methods ignore a null callback, which is
 * what they receive before a load succeeds.
 */
public class RewardedCallbackNotifier {
    /**
     * Passed to onSuccess so that GMA receives the adapter instance it will later ask to show.
     */
    @NonNull public final MediationRewardedAd rewardedAd;

    public RewardedCallbackNotifier(@NonNull MediationRewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
    }

    @NonNull
    public MediationRewardedAdCallback notifyLoadSuccess(@NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback) {
        // The returned callback is the one the event methods below expect; the adapter must store
        // it.
        return loadCallback.onSuccess(rewardedAd);
    }

    public void notifyLoadFailure(@NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback, @NonNull AdError adError) {
        // Unlike the event methods, this has no null check; the load callback comes from the
        // adapter's constructor.
        loadCallback.onFailure(adError);
    }

    public void notifyShowFailure(@Nullable MediationRewardedAdCallback adCallback, @NonNull AdError adError) {
        if (adCallback != null) {
            adCallback.onAdFailedToShow(adError);
        }
    }

    public void notifyAdClicked(@Nullable MediationRewardedAdCallback adCallback) {
        if (adCallback != null) {
            adCallback.reportAdClicked();
        }
    }

    public void notifyAdOpened(@Nullable MediationRewardedAdCallback adCallback) {
        if (adCallback != null) {
            adCallback.onAdOpened();
        }
    }

    public void notifyAdStarted(@Nullable MediationRewardedAdCallback adCallback) {
        if (adCallback != null) {
            // Video start also counts as the impression
            adCallback.onVideoStart();
            adCallback.reportAdImpression();
        }
    }

    public void notifyAdClosed(@Nullable MediationRewardedAdCallback adCallback) {
        if (adCallback != null) {
            adCallback.onAdClosed();
        }
    }

    /**
     * Video completion is reported before the reward. The reward is GMA's default item, not an
     * amount from the SDK.
     */
    public void notifyRewardEarned(@Nullable MediationRewardedAdCallback adCallback) {
        if (adCallback != null) {
            adCallback.onVideoComplete();
            adCallback.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
        }
    }
}
