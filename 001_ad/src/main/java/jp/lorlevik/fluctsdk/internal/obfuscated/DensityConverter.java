/*
 * Converts between density-independent pixels and physical pixels using the display density of the
 * context's resources; both public dp-to-pixel methods go through the same truncating conversion.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

public class DensityConverter {
    @NonNull
    private final Context context;

    public DensityConverter(@NonNull Context context) {
        this.context = context;
    }

    @VisibleForTesting
    int dpToPx(@Nullable Integer dp) {
        if (dp != null) {
            // The cast truncates toward zero, e.g. 3 dp at density 1.5 gives 4.5, returned as 4.
            return (int) (dp * context.getResources().getDisplayMetrics().density);
        }
        // A null dp fails here instead of yielding a default size.
        throw new NullPointerException("Anomaly argument detected!");
    }

    public int dpToPixels(@Nullable Integer dp) {
        return dpToPx(dp);
    }

    public int dpToPixelSize(@Nullable Integer dp) {
        return dpToPx(dp);
    }

    public float pxToDp(int px) {
        // No rounding, so the result may be fractional.
        return ((float) px) / context.getResources().getDisplayMetrics().density;
    }
}
