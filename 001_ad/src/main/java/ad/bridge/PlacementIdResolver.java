/*
 * Method handler that reads the placement ID from an InMobi AdResponse passed as the first
 * argument.
 */
package ad.bridge;

import com.inmobi.media.ads.network.common.model.AdResponse;

import java.util.ArrayList;

public final class PlacementIdResolver implements MethodHandler {

    public final AdRewardSource owner;

    public PlacementIdResolver(AdRewardSource owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        // A missing or differently typed first argument throws.
        AdResponse adResponse = (AdResponse) args.get(0);
        return adResponse.getPlacementId();
    }
}
