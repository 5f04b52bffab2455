/*
 * Bridge handler that returns the banner ad attached to the AdView given as the first argument,
 * which is read through ArgUtils.getArg.
 */
package ad.bridge;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;

import java.util.ArrayList;

public final class BannerAdGetter implements MethodHandler {
    public final BannerOwner owner;

    public BannerAdGetter(BannerOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        AdView adView = (AdView) ArgUtils.getArg(args, 0, AdView.class);

        return adView.getBannerAd();
    }
}
