/*
 * Native view owner for Google Mobile Ads that reports the SDK version string and maps one class
 * name to VersionInfo.
 */
package ad.bridge;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VersionInfo;
import com.ironsource.adqualitysdk.sdk.StringFog;

public final class MobileAdsVersionProvider extends NativeViewOwner {

    public static final String VERSION_INFO_KEY = StringFog.decrypt("", "");

    public MobileAdsVersionProvider(String methodIdentifierName) {
        super(methodIdentifierName);
    }

    @Override
    public final String getSdkVersion() {
        return MobileAds.getVersion().toString();
    }

    @Override
    public final Class<?> resolveClass(String className) {
        // A name whose hash matches the case constant is still compared with equals against
        // VERSION_INFO_KEY; every unmatched name is resolved by the parent class.
        switch (className.hashCode()) {
            case -1938329210:
                if (className.equals(VERSION_INFO_KEY)) {
                    return VersionInfo.class;
                }
                break;
        }
        return super.resolveClass(className);
    }
}
