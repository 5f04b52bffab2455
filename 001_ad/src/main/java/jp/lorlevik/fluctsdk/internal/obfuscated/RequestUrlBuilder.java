package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.shared.LogWriter;

/**
 * Turns the ids, request parameters, connector script and sizes into one request URL string;
 * targeting may be null.
 */
public interface RequestUrlBuilder {
    String buildUrl(
            @NonNull String groupId,
            @NonNull String unitId,
            @NonNull AdRequestParams params,
            @NonNull String connector,
            int width,
            int adWidth,
            int adHeight,
            @Nullable String targeting,
            @NonNull LogWriter logWriter);
}
