/*
 * Method handler that treats its first argument as an AppLovin native ad and returns that ad's
 * main image URI.
 */
package ad.bridge;

import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl;

import java.util.ArrayList;

public final class MainImageUriResolver implements MethodHandler {

    public final InterstitialOwner owner;

    public MainImageUriResolver(InterstitialOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        // Throws if the argument list is empty or its first element is of another type.
        AppLovinNativeAdImpl ad = (AppLovinNativeAdImpl) args.get(0);
        return ad.getMainImageUri();
    }
}
