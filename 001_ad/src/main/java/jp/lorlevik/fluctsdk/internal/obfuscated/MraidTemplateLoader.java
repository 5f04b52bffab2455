/*
 * Reads the bundled raw MRAID script as UTF-8 text and inserts the caller's MRAID info at its
 * placeholder; the default variant inserts an empty JSON object. A failure to read the resource
 * reaches the caller as a RuntimeException wrapping the cause.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

import jp.lorlevik.fluctsdk.R;

public class MraidTemplateLoader {
    @NonNull
    private final Context context;

    public MraidTemplateLoader(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public String loadDefaultTemplate() {
        return loadTemplate("{}");
    }

    @NonNull
    public String loadTemplate(@NonNull String mraidInfo) {
        String template;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            BufferedInputStream in = new BufferedInputStream(context.getResources().openRawResource(R.raw.fluctsdk_mraid));
            try {
                int next;
                // Reads one byte at a time; the buffered stream keeps each read cheap.
                for (next = in.read(); next != -1; next = in.read()) {
                    buffer.write((byte) next);
                }
            } finally {
                // Closing in finally releases the resource stream even when a read throws.
                in.close();
            }
            // Bytes are decoded only after the whole resource is read, so multi-byte UTF-8
            // characters are never split.
            template = buffer.toString("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The raw script marks the insertion point for the MRAID info with "%@"
        return template.replace("%@", mraidInfo);
    }
}
