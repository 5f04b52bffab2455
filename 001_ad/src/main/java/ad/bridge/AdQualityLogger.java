package ad.bridge;

import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.StringFog;

public abstract class AdQualityLogger {

    static {
        StringFog.decrypt("", "");
    }

    public static void logErrorAlways(String message, String throwable) {
        logErrorInternal(message, message, throwable, null, null, true);
    }

    public static void logDebugAlways(String message, String throwable) {
        logDebugInternal(message, message, throwable, null, true);
    }

    public static void logInfo(String message, String hiddenMessage, String throwable, boolean alwaysLog) {
        if (isDisabled()) {
            formatMessage(message);
        } else if (alwaysLog) {
            ISAdQualityLogLevel logLevel = getLogLevel();
            if (logLevel.shouldPrintLog(ISAdQualityLogLevel.INFO)) {
                formatMessage(hiddenMessage);
            }
        }
    }

    public static void logDebug(String message, String throwable) {
        logDebugInternal(message, message, throwable, null, false);
    }

    public static void logDebugInternal(String message, String hiddenMessage, String throwable, Object exception, boolean alwaysLog) {
        if (exception != null) {
            exception.toString();
        }
        if (isDisabled()) {
            formatMessage(message);
        } else if (alwaysLog) {
            ISAdQualityLogLevel logLevel = getLogLevel();
            if (logLevel.shouldPrintLog(ISAdQualityLogLevel.DEBUG)) {
                formatMessage(hiddenMessage);
            }
        }
    }

    public static void logVerbose(String message, String hiddenMessage, String throwable, boolean alwaysLog) {
        if (isDisabled()) {
            formatMessage(message);
        } else if (alwaysLog) {
            ISAdQualityLogLevel logLevel = getLogLevel();
            if (logLevel.shouldPrintLog(ISAdQualityLogLevel.VERBOSE)) {
                formatMessage(hiddenMessage);
            }
        }
    }

    public static void logError(String message, String throwable) {
        logErrorInternal(message, message, throwable, null, null, false);
    }

    public static void logErrorInternal(String message, String hiddenMessage, String throwable, Throwable thr, ErrorDetails exception, boolean alwaysLog) {
        if (isDisabled()) {
            formatMessage(message);
            if (exception != null) {
                exception.toString();
            }
        } else if (alwaysLog) {
            ISAdQualityLogLevel logLevel = getLogLevel();
            if (logLevel.shouldPrintLog(ISAdQualityLogLevel.ERROR)) {
                formatMessage(hiddenMessage);
                if (exception != null) {
                    exception.toString();
                }
            }
        }
    }

    public static void logErrorWithFlag(String message, String throwable, boolean alwaysLog) {
        logErrorInternal(message, message, throwable, null, null, alwaysLog);
    }

    public static boolean isDisabled() {
        SdkSettings companion = SdkSettings.getInstance();
        synchronized (companion) {
            return companion.debugMode;
        }
    }

    public static ISAdQualityLogLevel getLogLevel() {
        SdkSettings companion = SdkSettings.getInstance();
        synchronized (companion) {
            return companion.logLevel;
        }
    }

    public static String formatMessage(String message) {
        return LogText.compose("", "", new StringBuilder(), message);
    }
}
