/*
 * Bridge handler that returns the value field of a protobuf Any passed as the first argument.
 */
package ad.bridge;

import com.explorestack.protobuf.Any;

import java.util.ArrayList;

public final class AnyValueGetter implements MethodHandler {
    public final AdsTypeOwner owner;

    public AnyValueGetter(AdsTypeOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        // A non-Any first argument throws ClassCastException, and an empty list throws
        // IndexOutOfBoundsException.
        Any any = (Any) args.get(0);

        return any.getValue();
    }
}
