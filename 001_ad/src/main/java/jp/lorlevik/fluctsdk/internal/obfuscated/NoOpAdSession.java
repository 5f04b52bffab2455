package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

/**
 * Used when banner OM is off. resolveJs returns the ad unchanged, and added listeners are dropped,
 * so onIllegalState never fires.
 */
public class NoOpAdSession implements AdExtras {
    @MainThread
    @NonNull
    @Override
    public String resolveJs(@NonNull String ad) {
        return ad;
    }

    @Override
    @MainThread
    public void finish() { }

    @Override
    @MainThread
    public void reset() { }

    @Override
    @MainThread
    public void attachView(@NonNull WebView view) { }

    @Override
    public void addListener(@NonNull AdSessionListener listener) { }
}
