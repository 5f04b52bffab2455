/*
 * Bridge handler that returns, as a boxed Boolean, whether the HyBid VideoAd passed as the first
 * argument is rewarded.
 */
package ad.bridge;

import java.util.ArrayList;

import net.pubnative.lite.sdk.vpaid.VideoAd;

public final class RewardedFlagGetter implements MethodHandler {
    public final VastOwner owner;

    public RewardedFlagGetter(VastOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        VideoAd videoAd = (VideoAd) args.get(0);

        return videoAd.isRewarded();
    }
}
