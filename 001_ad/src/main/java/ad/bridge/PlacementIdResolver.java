package ad.bridge;

import com.inmobi.media.ads.network.common.model.AdResponse;

import java.util.ArrayList;

public final class PlacementIdResolver implements MethodHandler {

    public final AdRewardSource provider;

    public PlacementIdResolver(AdRewardSource provider) {
        this.provider = provider;
    }

    @Override
    public final Object handle(ArrayList args, CallContext context) {
        AdResponse adResponse = (AdResponse) args.get(0);
        return adResponse.getPlacementId();
    }
}
