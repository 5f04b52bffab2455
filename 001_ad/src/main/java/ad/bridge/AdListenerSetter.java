/*
 * Handles a bridged call by taking a PublisherAdView from argument 0 and an AdListener from
 * argument 1, attaching the listener to the view, and returning null.
 */
package ad.bridge;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

public final class AdListenerSetter implements MethodHandler {
    public final NativeViewOwner owner;

    public AdListenerSetter(NativeViewOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        // A null owner throws a NullPointerException here, before either argument is read.
        this.owner.getClass();
        PublisherAdView publisherAdView = (PublisherAdView) ArgUtils.getArg(args, 0, PublisherAdView.class);
        this.owner.getClass();
        publisherAdView.setAdListener((AdListener) ArgUtils.getArg(args, 1, AdListener.class));
        return null;
    }
}
