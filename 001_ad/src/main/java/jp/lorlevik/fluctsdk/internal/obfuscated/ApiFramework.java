/*
 * Maps each supported ad API framework to a numeric code and builds a comma-separated code list
 * for a set of frameworks, converting each to its code string before joining.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.SortedSet;
import java.util.TreeSet;

import jp.lorlevik.fluctsdk.LorlevikUtils;

public enum ApiFramework {
    MRAID2(5),
    MRAID3(6),
    OMID1(7);
    private final int value;

    private ApiFramework(int value) {
        this.value = value;
    }

    @NonNull
    public String getValueString() {
        return String.valueOf(value);
    }

    @NonNull
    public static String join(@NonNull ApiFramework... subFrameworks) {
        return LorlevikUtils.join(",", toSortedSet(subFrameworks));
    }

    @NonNull
    @VisibleForTesting
    static SortedSet<String> toSortedSet(@NonNull ApiFramework... subFrameworks) {
        // The TreeSet sorts the codes and drops repeats, so join(OMID1, MRAID2, MRAID2) hands the
        // set {"5", "7"} to the join.
        SortedSet<String> ss = new TreeSet();
        for (ApiFramework framework : subFrameworks) {
            ss.add(framework.getValueString());
        }
        return ss;
    }
}
