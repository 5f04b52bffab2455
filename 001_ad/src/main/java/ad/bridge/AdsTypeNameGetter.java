/*
 * Bridge handler that takes an AdRequestParameters as its first argument and returns the name of
 * its ads type.
 */
package ad.bridge;

import io.bidmachine.AdRequestParameters;

import java.util.ArrayList;

public final class AdsTypeNameGetter implements MethodHandler {
    public final AdsTypeOwner owner;

    public AdsTypeNameGetter(AdsTypeOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        AdRequestParameters adRequestParameters = (AdRequestParameters) args.get(0);

        // A null ads type throws NullPointerException at getName.
        return adRequestParameters.getAdsType().getName();
    }
}
