/*
 * Bridge handler that installs a click listener on an AppLovin interstitial dialog, taking the
 * dialog as the first argument and the listener as the second.
 */
package ad.bridge;

import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAdClickListener;

import java.util.ArrayList;

public final class ClickListenerSetter implements MethodHandler {
    public final InterstitialOwner owner;

    public ClickListenerSetter(InterstitialOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        AppLovinInterstitialAdDialog appLovinInterstitialAdDialog = (AppLovinInterstitialAdDialog) args.get(0);
        AppLovinAdClickListener appLovinAdClickListener = (AppLovinAdClickListener) args.get(1);
        // The listener is passed on as given, including null.
        appLovinInterstitialAdDialog.setAdClickListener(appLovinAdClickListener);
        // Returns null because the call has no result for the bridge.
        return null;
    }
}
