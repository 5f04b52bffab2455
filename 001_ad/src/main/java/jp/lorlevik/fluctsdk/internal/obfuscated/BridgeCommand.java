/*
 * Maps command names that arrive as strings to a fixed set of constants, each holding its wire
 * name in value; fromName resolves a name and isSupported filters the result.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum BridgeCommand {
    OPEN("open"),
    PLAY_VIDEO("playVideo"),
    ADD_EVENT_LISTENER("addEventListener");

    BridgeCommand(@NonNull String command) {
        this.value = command;
    }

    /**
     * Matches case-insensitively, so "PLAYVIDEO" gives PLAY_VIDEO; null or unknown names give
     * null.
     */
    @Nullable
    public static BridgeCommand fromName(@Nullable String commandName) {
        if (commandName == null) {
            return null;
        }
        for (BridgeCommand command : BridgeCommand.values()) {
            if (command.value.equalsIgnoreCase(commandName)) {
                return command;
            }
        }
        return null;
    }

    /**
     * Null gives false, and every constant is listed, so any non-null result of fromName passes.
     */
    public static boolean isSupported(@Nullable BridgeCommand command) {
        if (command == null) {
            return false;
        }
        switch (command) {
            case OPEN:
            case ADD_EVENT_LISTENER:
            case PLAY_VIDEO:
                return true;
            default:
                return false;
        }
    }

    @NonNull
    public final String value;
}
