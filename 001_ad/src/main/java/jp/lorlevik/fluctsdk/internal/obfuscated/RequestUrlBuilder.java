package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.shared.LogWriter;

/**
 * Turns the ids, request parameters and mode flags into one request URL string; videoType may be
 * null.
 */
public interface RequestUrlBuilder {
    String buildUrl(
            @NonNull String zoneId,
            @NonNull String adUnitId,
            @NonNull AdRequestParams params,
            @NonNull String testSuiteId,
            int trackisytestMode,
            int trackisytestAlignment,
            int trackisyReportingMode,
            @Nullable String videoType,
            @NonNull LogWriter logWriter);
}
