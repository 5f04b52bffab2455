/*
 * Bridge handler that casts the first argument to an InMobi network Ad model and returns its
 * rewards.
 */
package ad.bridge;

import java.util.ArrayList;

public final class RewardsGetter implements MethodHandler {
    public final AdRewardSource owner;

    public RewardsGetter(AdRewardSource owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        com.inmobi.media.ads.network.common.model.Ad ad = (com.inmobi.media.ads.network.common.model.Ad) args.get(0);

        return ad.getRewards();
    }
}
