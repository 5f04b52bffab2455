/*
 * NetworkAdapter for Yandex that builds a fresh YandexAdapter on each createAdapter call and names
 * YandexAds as the SDK class.
 */
package ad.bridge;

import com.ironsource.adqualitysdk.sdk.StringFog;
import com.yandex.mobile.ads.common.YandexAds;

public final class YandexAdapterFactory extends NetworkAdapter {
    @Override
    public final AdapterBase createAdapter() {
        return new YandexAdapter(
                StringFog.decrypt("", ""));
    }

    @Override
    public final String getName() {
        return StringFog.decrypt("", "");
    }

    @Override
    public final Class getSdkClass() {
        // Resolving this class literal needs the Yandex SDK at run time.
        return YandexAds.class;
    }
}
