/*
 * Bridge handler that ignores its arguments and returns the app token currently held by HyBid.
 */
package ad.bridge;

import java.util.ArrayList;

import net.pubnative.lite.sdk.HyBid;

public final class AppTokenGetter implements MethodHandler {
    public final VastOwner owner;

    public AppTokenGetter(VastOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        return HyBid.getAppToken();
    }
}
