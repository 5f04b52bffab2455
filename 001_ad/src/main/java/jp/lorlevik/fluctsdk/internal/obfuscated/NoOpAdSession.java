package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.webkit.WebView;

import androidx.annotation.L_2;
import androidx.annotation.NonNull;

/**
 * Used when banner OM is off. resolveJs returns the ad unchanged, and added listeners are dropped,
 * so onSessionReady never fires.
 */
public class NoOpAdSession implements AdExtras {
    @L_2
    @NonNull
    @Override
    public String resolveJs(@NonNull String ad) {
        return ad;
    }

    @Override
    @L_2
    public void finish() { }

    @Override
    @L_2
    public void reset() { }

    @Override
    @L_2
    public void attachView(@NonNull WebView view) { }

    @Override
    public void addListener(@NonNull AdSessionListener listener) { }
}
