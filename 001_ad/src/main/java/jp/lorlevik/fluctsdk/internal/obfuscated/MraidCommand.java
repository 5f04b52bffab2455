/*
 * Turns an MRAID bridge URI into a typed command. parse treats the URI host as a BridgeCommand
 * name, returns null for names BridgeCommand rejects, and wraps the whole URI in the matching
 * subclass. The subclasses keep the URI and read their query parameters on each getter call, so
 * nothing is validated at parse time.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class MraidCommand {
    static public class AddEventListenerCommand extends MraidCommand {
        @NonNull
        private final Uri uri;

        public AddEventListenerCommand(@NonNull Uri uri) {
            this.uri = uri;
        }

        public enum EventType {
            VIEWABLE_CHANGE,
            EXPOSURE_CHANGE,
            READY
        }

        @Nullable
        public EventType getEvent() {
            // The match ignores case, so "ViewableChange" and "READY" are accepted; a missing or
            // unrecognised event parameter gives null.
            String event = uri.getQueryParameter("event");
            if ("viewableChange".equalsIgnoreCase(event)) {
                return EventType.VIEWABLE_CHANGE;
            }
            if ("exposureChange".equalsIgnoreCase(event)) {
                return EventType.EXPOSURE_CHANGE;
            }
            if ("ready".equalsIgnoreCase(event)) {
                return EventType.READY;
            }
            return null;
        }
    }

    static public class OpenCommand extends MraidCommand {
        @NonNull
        private final Uri uri;

        public OpenCommand(@NonNull Uri uri) {
            this.uri = uri;
        }

        @Nullable
        public String getUrl() {
            // Null when the URI carries no url parameter.
            return uri.getQueryParameter("url");
        }
    }

    static public class PlayVideoCommand extends MraidCommand {
        @NonNull
        private final Uri uri;

        public PlayVideoCommand(@NonNull Uri uri) {
            this.uri = uri;
        }

        @Nullable
        public String getUrl() {
            return uri.getQueryParameter("url");
        }
    }

    @Nullable
    public static MraidCommand parse(@NonNull Uri uri) {
        final BridgeCommand command = BridgeCommand.fromName(uri.getHost());
        // Any host that BridgeCommand.isSupported rejects makes parse return null rather than
        // throw.
        if (!BridgeCommand.isSupported(command)) {
            return null;
        }
        switch (command) {
            case OPEN:
                return new OpenCommand(uri);
            case PLAY_VIDEO:
                return new PlayVideoCommand(uri);
            case ADD_EVENT_LISTENER:
                return new AddEventListenerCommand(uri);
            default:
                // Reached only for a command that isSupported accepts but that has no case here.
                throw new IllegalStateException("Anomaly pattern detected!");
        }
    }
}
