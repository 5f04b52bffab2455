package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.O_2;
import androidx.annotation.n0;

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

    @O_2
    public String getValueString() {
        return String.valueOf(value);
    }

    @O_2
    public static String join(@O_2 ApiFramework... subFrameworks) {
        // toSortedSet removes duplicates, e.g. OMID1, MRAID2, MRAID2 yields only 5 and 7, in that
        // order.
        return LorlevikUtils.join(",", toSortedSet(subFrameworks));
    }

    @O_2
    @n0
    static SortedSet<String> toSortedSet(@O_2 ApiFramework... subFrameworks) {
        // Values are ordered as strings, so a two-digit value would sort before a larger
        // single-digit one.
        SortedSet<String> ss = new TreeSet();
        for (ApiFramework flow : subFrameworks) {
            // A null element throws NullPointerException here.
            ss.add(flow.getValueString());
        }
        return ss;
    }
}
