/*
 * Bridge handler that reports whether the Smaato ad passed as the first argument has an end card,
 * with the boolean boxed to a Boolean.
 */
package ad.bridge;

import java.util.ArrayList;

public final class EndCardGetter implements MethodHandler {
    public final SmaatoAdOwner owner;

    public EndCardGetter(SmaatoAdOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        com.smaato.sdk.ng.models.Ad ad = (com.smaato.sdk.ng.models.Ad) args.get(0);

        return ad.hasEndCard();
    }
}
