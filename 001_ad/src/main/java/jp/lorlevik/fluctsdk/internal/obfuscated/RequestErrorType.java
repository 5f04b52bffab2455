/*
 * Maps error strings such as "no_ads" to enum values, and those values to the public
 * LorlevikErrorCode.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

public enum RequestErrorType {
    SERVER_ERROR("server_error"),
    NO_ADS("no_ads"),
    BAD_REQUEST("bad_request");

    final String value;

    RequestErrorType(@NonNull String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match over all values; null or an unknown string gives null, since
     * value.equals(null) is false.
     */
    @Nullable
    public static RequestErrorType fromValue(@Nullable String ev) {
        for (RequestErrorType type : RequestErrorType.values()) {
            if (type.value.equals(ev)) {
                return type;
            }
        }

        return null;
    }

    /**
     * Null, as returned for an unknown string, maps to UNKNOWN; for example "no_ads" becomes
     * NO_ADS here.
     */
    @NonNull
    public static LorlevikErrorCode toErrorCode(@Nullable RequestErrorType type) {
        if (type != null) {
            switch (type) {
                case SERVER_ERROR:
                    return LorlevikErrorCode.SERVER_ERROR;
                case NO_ADS:
                    return LorlevikErrorCode.NO_ADS;
                case BAD_REQUEST:
                    return LorlevikErrorCode.BAD_REQUEST;
            }
        }

        return LorlevikErrorCode.UNKNOWN;
    }
}
