/*
 * Bridge handler that returns the MRAID rewarded skip offset of the Smaato ad passed as the first
 * argument, cast without a type check.
 */
package ad.bridge;

import java.util.ArrayList;

public final class MraidSkipOffsetGetter implements MethodHandler {
    public final SmaatoAdOwner owner;

    public MraidSkipOffsetGetter(SmaatoAdOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        com.smaato.sdk.ng.models.Ad ad = (com.smaato.sdk.ng.models.Ad) args.get(0);

        return ad.getMraidRewardedSkipOffset();
    }
}
