/*
 * Method handler that ignores its arguments and context and returns the game ID reported by Unity
 * Ads ClientProperties.
 */
package ad.bridge;

import com.unity3d.services.core.properties.ClientProperties;

import java.util.ArrayList;

public final class GameIdResolver implements MethodHandler {

    public final UnityAdsOwner owner;

    public GameIdResolver(UnityAdsOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object handle(ArrayList args, CallContext ctx) {
        return ClientProperties.getGameId();
    }
}
