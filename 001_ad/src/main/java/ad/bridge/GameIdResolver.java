package ad.bridge;

import com.unity3d.services.core.properties.ClientProperties;

import java.util.ArrayList;

public final class GameIdResolver implements MethodHandler {

    public final UnityAdsOwner provider;

    public GameIdResolver(UnityAdsOwner provider) {
        this.provider = provider;
    }

    @Override
    public final Object handle(ArrayList args, CallContext context) {
        return ClientProperties.getGameId();
    }
}
