/*
 * Bridge handler that reads the first argument as a UnifiedNativeAdView through ArgUtils.getArg
 * and returns the view registered as its body view.
 */
package ad.bridge;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;

public final class BodyViewGetter implements MethodHandler {
    public final NativeViewOwner owner;

    public BodyViewGetter(NativeViewOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        UnifiedNativeAdView unifiedNativeAdView = (UnifiedNativeAdView) ArgUtils.getArg(args, 0, UnifiedNativeAdView.class);

        return unifiedNativeAdView.getBodyView();
    }
}
