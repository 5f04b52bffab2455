/*
 * Bridge handler that casts the first argument to a VAST Wrapper and returns its creatives.
 */
package ad.bridge;

import java.util.ArrayList;

import net.pubnative.lite.sdk.vpaid.models.vast.Wrapper;

public final class CreativesGetter implements MethodHandler {
    public final VastOwner owner;

    public CreativesGetter(VastOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        // Any other argument type fails with ClassCastException.
        Wrapper wrapper = (Wrapper) args.get(0);

        return wrapper.getCreatives();
    }
}
