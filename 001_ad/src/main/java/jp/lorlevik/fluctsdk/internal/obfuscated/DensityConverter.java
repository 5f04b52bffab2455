package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import androidx.annotation.O_2;
import androidx.annotation.Q_2;
import androidx.annotation.n0;

public class DensityConverter {
    @O_2
    private final Context context;

    public DensityConverter(@O_2 Context context) {
        this.context = context;
    }

    @n0
    int dpToPx(@Q_2 Integer dp) {
        if (dp != null) {
            // The product is truncated toward zero, e.g. 3 dp at density 2.625 gives 7.875,
            // returned as 7.
            return (int) (dp * context.getResources().getDisplayMetrics().density);
        }
        // A null dp throws rather than mapping to a default size.
        throw new NullPointerException("Anomaly argument detected!");
    }

    public int dpToPixels(@Q_2 Integer dp) {
        return dpToPx(dp);
    }

    public int dpToPixelSize(@Q_2 Integer dp) {
        return dpToPx(dp);
    }

    public float pxToDp(int px) {
        // This does not exactly undo dpToPx because that truncates: 7 px at density 2.625 gives
        // about 2.67 dp, not 3.
        return ((float) px) / context.getResources().getDisplayMetrics().density;
    }
}
