/*
 * Fallback AdapterBase that carries only a placement id: it is always enabled, offers no extras
 * and resolves no classes.
 */
package ad.bridge;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.HashMap;

public final class DefaultAdapter extends AdapterBase {
    public DefaultAdapter(String placementId) {
        super(placementId);
    }

    @Override
    public final HashMap getExtras() {
        // Returns a new empty map on each call, so a caller's changes never carry over to later
        // calls.
        return new HashMap();
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final Class resolveClass(String className) {
        // Returns null for every className.
        return null;
    }

    @Override
    public final String getAdapterName() {
        return StringFog.decrypt("", "");
    }
}
