/*
 * Bridge handler that returns the content of the Smaato RichMediaAdObject passed as the first
 * argument; any other type throws ClassCastException.
 */
package ad.bridge;

import com.smaato.sdk.richmedia.ad.RichMediaAdObject;

import java.util.ArrayList;

public final class RichMediaContentGetter implements MethodHandler {
    public final SmaatoAdOwner owner;

    public RichMediaContentGetter(SmaatoAdOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        RichMediaAdObject richMediaAdObject = (RichMediaAdObject) args.get(0);

        return richMediaAdObject.getContent();
    }
}
