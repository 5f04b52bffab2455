/*
 * Bridge handler that returns the campaign of the Vungle Advertisement passed as the first
 * argument.
 */
package ad.bridge;

import com.vungle.warren.model.Advertisement;

import java.util.ArrayList;

public final class CampaignGetter implements MethodHandler {
    public final CampaignOwner owner;

    public CampaignGetter(CampaignOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        // args.get(0) is cast directly, so a wrong type throws ClassCastException.
        Advertisement advertisement = (Advertisement) args.get(0);

        return advertisement.getCampaign();
    }
}
