/*
 * Static helpers that the rewarded adapters call during load to turn GMA configuration into SDK
 * inputs. They split the comma-separated server parameter into ID objects. They read settings and
 * targeting parcelables from the mediation extras, setting the SDK class loader first, and build
 * default objects when none are stored. getAdRequestTargeting places the configuration's
 * child-directed, under-age and content-rating flags on the targeting read from the extras.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.fluctsdk.MaxAdContentRating;

/**
 * Static helpers that turn GMA mediation configuration into Lorlevik parameters, settings and
 * targeting.
 */
public class MediationSettingsUtils {
    /**
     * Returns null for a null string or for any split that does not give exactly three parts.
     * String.split drops trailing empty parts, so "a,b," gives two parts and null, while "a,,c"
     * gives three parts with an empty middle.
     */
    @Nullable
    public static AdUnitParameters parseThreePartParams(@Nullable String parameter) {
        if (parameter == null) {
            return null;
        }

        String[] groupUnitLorlevik = parameter.split(",");
        if (groupUnitLorlevik.length != 3) {
            return null;
        }

        return new AdUnitParameters(groupUnitLorlevik[0], groupUnitLorlevik[1], groupUnitLorlevik[2]);
    }

    /**
     * Same rule as the three-part parser but for two parts: "a,b" gives a pair and "a,b,c" gives
     * null.
     */
    @Nullable
    public static AdPairParameters parseTwoPartParams(@Nullable String parameter) {
        if (parameter == null) {
            return null;
        }

        String[] unitLorlevik = parameter.split(",");
        if (unitLorlevik.length != 2) {
            return null;
        }

        return new AdPairParameters(unitLorlevik[0], unitLorlevik[1]);
    }

    /**
     * "G" and "PG" map to the same SDK rating, and any other string gives null. A null argument
     * would throw in the string switch, so the caller checks for null first.
     */
    @Nullable
    public static MaxAdContentRating toContentRating(String contentRating) {
        switch (contentRating) {
            case "G":
            case "PG":
                return MaxAdContentRating.LESS_THAN_THIRTEEN;
            case "T":
                return MaxAdContentRating.LESS_THAN_FIFTEEN;
            case "MA":
                return MaxAdContentRating.FOR_EVERYONE;
            default:
                return null;
        }
    }

    /**
     * Only an Activity is accepted, and any other context throws; the adapters let this exception
     * propagate out of loadAd.
     */
    @NonNull
    public static Activity toActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }

        throw new IllegalArgumentException("Passed context is not Activity.");
    }

    /**
     * Unlike the rewarded variant, this accepts a null bundle, and its default settings do not set
     * test mode.
     */
    @NonNull
    public static LorlevikVideoInterstitialSettings getVideoInterstitialSettings(@Nullable Bundle settings) {
        if (settings != null) {
            settings.setClassLoader(LorlevikVideoInterstitialSettings.class.getClassLoader());

            if (settings.getParcelable("settings") instanceof LorlevikVideoInterstitialSettings) {
                return settings.getParcelable("settings");
            }
        }

        return new LorlevikVideoInterstitialSettings.Builder().build();
    }

    /**
     * Sets the class loader on the extras before reading. When no rewarded settings parcelable is
     * stored, the default copies the request's test flag.
     */
    @NonNull
    public static LorlevikRewardedVideoSettings getRewardedVideoSettings(@NonNull MediationRewardedAdConfiguration configuration) {
        Bundle settings = configuration.getMediationExtras();
        settings.setClassLoader(LorlevikRewardedVideoSettings.class.getClassLoader());

        if (settings.getParcelable("settings") instanceof LorlevikRewardedVideoSettings) {
            return settings.getParcelable("settings");
        }

        return new LorlevikRewardedVideoSettings.Builder()
                .testMode(configuration.isTestRequest())
                .build();
    }

    /**
     * Only the value 1 counts as tagged; any other value, such as 0 or an unspecified value, gives
     * false.
     */
    public static boolean isTaggedForChildDirected(@NonNull MediationAdConfiguration adConfiguration) {
        return adConfiguration.taggedForChildDirectedTreatment() == 1;
    }

    public static boolean isTaggedForUnderAge(@NonNull MediationAdConfiguration adConfiguration) {
        return adConfiguration.taggedForUnderAgeTreatment() == 1;
    }

    /**
     * Returns the stored object when the "targeting" entry has the SDK type. Otherwise it returns
     * a new empty targeting, and it does the same for a null bundle.
     */
    @NonNull
    public static LorlevikAdRequestTargeting getAdRequestTargetingFromBundle(@Nullable Bundle targetingBundle) {
        LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();

        if (targetingBundle != null) {
            // The class loader must be set before getParcelable so the Lorlevik targeting type can be
            // unparceled.
            targetingBundle.setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());

            if (targetingBundle.getParcelable("targeting") instanceof LorlevikAdRequestTargeting) {
                return targetingBundle.getParcelable("targeting");
            }
        }

        return targeting;
    }

    @NonNull
    public static LorlevikAdRequestTargeting getAdRequestTargeting(@NonNull MediationAdConfiguration adConfiguration) {
        final LorlevikAdRequestTargeting targeting = MediationSettingsUtils.getAdRequestTargetingFromBundle(adConfiguration.getMediationExtras());

        // These flags are set on whatever object the bundle returned and replace any values it
        // carried.
        targeting.setIsChildDirectedTreatmentRequired(MediationSettingsUtils.isTaggedForChildDirected(adConfiguration));
        targeting.setIsUnderAgeOfConsent(MediationSettingsUtils.isTaggedForUnderAge(adConfiguration));
        // The rating is only set when GMA provides one, and an unknown rating string sets null.
        if (adConfiguration.getMaxAdContentRating() != null) {
            targeting.setMaxAdContentRating(MediationSettingsUtils.toContentRating(adConfiguration.getMaxAdContentRating()));
        }

        return targeting;
    }
}
