/*
 * Matches a status string, "succeeded" or "failed", to its constant; fromValue does an exact,
 * case-sensitive comparison and returns null for null or any other string.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

enum ResultStatus {
    SUCCEEDED("succeeded"),
    FAILED("failed");

    final String value;

    ResultStatus(@NonNull String value) {
        this.value = value;
    }

    @Nullable
    public static ResultStatus fromValue(@Nullable String ev) {
        for (ResultStatus status : ResultStatus.values()) {
            if (status.value.equals(ev)) {
                return status;
            }
        }

        return null;
    }
}
