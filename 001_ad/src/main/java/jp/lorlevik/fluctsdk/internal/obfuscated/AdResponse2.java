/*
 * Immutable holder for one ad entry: the constructor stores each argument as given and the getters
 * hand the same values back. The params map returned is the very map passed in, so changes made on
 * either side show through. message is the one field marked nullable, and type tells whether the
 * entry is an ADNW or a VAST source.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.Nullable;

import java.util.Map;

public class AdResponse2 {
    private final String id;
    private final int priority;
    private final int weight;
    @Nullable
    private final String message;
    private final String url;
    private final String trackingUrl;
    private final String token;
    private final Map<String, String> params;
    private final AdSourceType type;

    public AdResponse2(String id, int priority, int weight, @Nullable String message, String url, String trackingUrl, String token, Map<String, String> params,
                       AdSourceType type) {
        this.id = id;
        this.priority = priority;
        this.weight = weight;
        this.message = message;
        this.url = url;
        this.trackingUrl = trackingUrl;
        this.token = token;
        this.params = params;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * May be null, so callers must check it before use.
     */
    @Nullable
    public String getMessage() {
        return message;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getPriority() {
        return priority;
    }

    public AdSourceType getType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    /**
     * The two source kinds, each carrying a label equal to its own name.
     */
    public enum AdSourceType {
        ADNW("ADNW"),
        VAST("VAST");

        private String label;

        AdSourceType(final String label) {
            this.label = label;
        }
    }
}
