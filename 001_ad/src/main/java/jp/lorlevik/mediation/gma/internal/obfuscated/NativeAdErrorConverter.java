/*
 * Turns a native ad core failure into a GMA AdError. It picks an SDK error code from the failure
 * reason and builds the message from a fixed description plus the exception's detail text.
 */
package jp.lorlevik.mediation.gma.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.nativead.core.shared.NativeAdCoreException;

/**
 * Maps native ad core failure reasons to GMA errors through Lorlevik error codes. Several reasons
 * share a code and differ only in message.
 */
public class NativeAdErrorConverter {
    /**
     * For example, RESPONSE_MALFORMED with detail "bad json" gives SERVER_ERROR with "Malformed
     * response: bad json". A reason not listed falls to the default branch and throws
     * IllegalStateException instead of returning an error.
     */
    @NonNull
    public static AdError toAdError(@NonNull NativeAdCoreException exception) {
        String detailMessage = exception.getDetail();
        switch (exception.getReason()) {
            case UNEXPECTED:
                return AdErrorFactory.createError(LorlevikErrorCode.UNKNOWN, appendDetail("Unexpected", detailMessage));

            // Network errors and asset download failures both map to NETWORK_ERROR. HTTP
            // non-success, malformed and invalid responses all share SERVER_ERROR.
            case NETWORK_ERROR:
                return AdErrorFactory.createError(LorlevikErrorCode.NETWORK_ERROR, appendDetail("Network error", detailMessage));
            case AD_ID_UNAVAILABLE:
                return AdErrorFactory.createError(LorlevikErrorCode.ADVERTISING_ID_UNAVAILABLE, appendDetail("Advertising ID unavailable", detailMessage));
            case NO_ADS_FOR_CHILD_USERS:
                return AdErrorFactory.createError(LorlevikErrorCode.NO_ADS_FOR_CHILD_USERS, appendDetail("No ads for child users", detailMessage));
            case HTTP_NON_SUCCESS:
                return AdErrorFactory.createError(LorlevikErrorCode.SERVER_ERROR, appendDetail("HTTP non-success", detailMessage));
            case RESPONSE_EMPTY:
                return AdErrorFactory.createError(LorlevikErrorCode.NO_ADS, appendDetail("Empty response body", detailMessage));
            case RESPONSE_MALFORMED:
                return AdErrorFactory.createError(LorlevikErrorCode.SERVER_ERROR, appendDetail("Malformed response", detailMessage));
            case RESPONSE_INVALID:
                return AdErrorFactory.createError(LorlevikErrorCode.SERVER_ERROR, appendDetail("Invalid creative", detailMessage));
            case ASSET_DOWNLOAD_FAILURE:
                return AdErrorFactory.createError(LorlevikErrorCode.NETWORK_ERROR, appendDetail("Asset download failed", detailMessage));
            case BITMAP_DECODE_FAILURE:
                return AdErrorFactory.createError(LorlevikErrorCode.LOAD_FAILED, appendDetail("Bitmap decode failed", detailMessage));
            default:
                throw new IllegalStateException("Anomaly pattern detected!");
        }
    }

    /**
     * A null detail returns the description unchanged, with no separator. An empty detail still
     * adds ": ", giving for example "Unexpected: ".
     */
    @NonNull
    public static String appendDetail(@NonNull String descriptionMessage, @Nullable String detailMessage) {
        if (detailMessage == null) {
            return descriptionMessage;
        }
        return descriptionMessage + ": " + detailMessage;
    }
}
