/*
 * Static logging front end where every call passes one gate. If SdkSettings reports debug mode,
 * the debug tag goes to formatMessage and the level setting is not checked. Otherwise the call
 * only goes ahead when alwaysLog is true and the configured ISAdQualityLogLevel admits the call's
 * level. The convenience methods fix alwaysLog: the Always variants pass true, logDebug and
 * logError pass false, and logErrorWithFlag forwards the caller's flag. Both settings reads lock
 * on the SdkSettings singleton.
 */
package ad.bridge;

import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.StringFog;

public abstract class AdQualityLogger {

    static {
        // Runs once, when the class is first loaded; the returned value is not kept.
        StringFog.decrypt("", "");
    }

    /**
     * Passes the tag as both the debug tag and the normal tag with alwaysLog true, so outside
     * debug mode the call still reaches the ERROR level check.
     */
    public static void logErrorAlways(String tag, String message) {
        logErrorInternal(tag, tag, message, null, null, true);
    }

    public static void logDebugAlways(String tag, String message) {
        logDebugInternal(tag, tag, message, null, true);
    }

    /**
     * Outside debug mode both conditions are needed, alwaysLog and a level that admits INFO, so
     * alwaysLog false does nothing there.
     */
    public static void logInfo(String debugTag, String tag, String message, boolean alwaysLog) {
        if (isDebugMode()) {
            formatMessage(debugTag);
        } else if (alwaysLog) {
            ISAdQualityLogLevel logLevel = getLogLevel();
            if (logLevel.shouldPrintLog(ISAdQualityLogLevel.INFO)) {
                formatMessage(tag);
            }
        }
    }

    public static void logDebug(String tag, String message) {
        logDebugInternal(tag, tag, message, null, false);
    }

    /**
     * A non-null exception has toString called before the mode check, on every path.
     */
    public static void logDebugInternal(String debugTag, String tag, String message, Object exception, boolean alwaysLog) {
        if (exception != null) {
            exception.toString();
        }
        if (isDebugMode()) {
            formatMessage(debugTag);
        } else if (alwaysLog) {
            ISAdQualityLogLevel logLevel = getLogLevel();
            if (logLevel.shouldPrintLog(ISAdQualityLogLevel.DEBUG)) {
                formatMessage(tag);
            }
        }
    }

    public static void logVerbose(String debugTag, String tag, String message, boolean alwaysLog) {
        if (isDebugMode()) {
            formatMessage(debugTag);
        } else if (alwaysLog) {
            ISAdQualityLogLevel logLevel = getLogLevel();
            if (logLevel.shouldPrintLog(ISAdQualityLogLevel.VERBOSE)) {
                formatMessage(tag);
            }
        }
    }

    public static void logError(String tag, String message) {
        logErrorInternal(tag, tag, message, null, null, false);
    }

    /**
     * The Throwable argument is not read here; only the ErrorDetails argument is rendered, and
     * only on a path that also formats a tag.
     */
    public static void logErrorInternal(String debugTag, String tag, String message, Throwable thr, ErrorDetails exception, boolean alwaysLog) {
        if (isDebugMode()) {
            formatMessage(debugTag);
            if (exception != null) {
                exception.toString();
            }
        } else if (alwaysLog) {
            ISAdQualityLogLevel logLevel = getLogLevel();
            if (logLevel.shouldPrintLog(ISAdQualityLogLevel.ERROR)) {
                formatMessage(tag);
                if (exception != null) {
                    exception.toString();
                }
            }
        }
    }

    public static void logErrorWithFlag(String tag, String message, boolean alwaysLog) {
        logErrorInternal(tag, tag, message, null, null, alwaysLog);
    }

    /**
     * Reads under the SdkSettings monitor, so a write made while holding that same monitor is
     * visible here.
     */
    public static boolean isDebugMode() {
        SdkSettings settings = SdkSettings.getInstance();
        synchronized (settings) {
            return settings.debugMode;
        }
    }

    public static ISAdQualityLogLevel getLogLevel() {
        SdkSettings settings = SdkSettings.getInstance();
        synchronized (settings) {
            return settings.logLevel;
        }
    }

    /**
     * Hands the input to LogText.compose together with two empty strings and a fresh builder.
     */
    public static String formatMessage(String message) {
        return LogText.compose("", "", new StringBuilder(), message);
    }
}
