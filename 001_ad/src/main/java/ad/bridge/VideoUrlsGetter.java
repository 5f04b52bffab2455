/*
 * Bridge handler that returns the list of video file URLs from the HyBid AdParams passed as the
 * first argument.
 */
package ad.bridge;

import java.util.ArrayList;

import net.pubnative.lite.sdk.vpaid.response.AdParams;

public final class VideoUrlsGetter implements MethodHandler {
    public final VastOwner owner;

    public VideoUrlsGetter(VastOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        AdParams adParams = (AdParams) args.get(0);

        return adParams.getVideoFileUrlsList();
    }
}
