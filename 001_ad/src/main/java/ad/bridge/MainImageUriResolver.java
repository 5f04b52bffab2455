package ad.bridge;

import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl;

import java.util.ArrayList;

public final class MainImageUriResolver implements MethodHandler {

    public final InterstitialOwner provider;

    public MainImageUriResolver(InterstitialOwner provider) {
        this.provider = provider;
    }

    @Override
    public final Object handle(ArrayList args, CallContext context) {
        AppLovinNativeAdImpl ad = (AppLovinNativeAdImpl) args.get(0);
        return ad.getMainImageUri();
    }
}
