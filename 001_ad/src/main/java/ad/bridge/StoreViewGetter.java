/*
 * Bridge handler that reads the first argument as a Google NativeAdView through ArgUtils.getArg
 * and returns the view registered as its store view.
 */
package ad.bridge;

import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;

public final class StoreViewGetter implements MethodHandler {
    public final NativeViewOwner owner;

    public StoreViewGetter(NativeViewOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        NativeAdView nativeAdView = (NativeAdView) ArgUtils.getArg(args, 0, NativeAdView.class);

        return nativeAdView.getStoreView();
    }
}
