/*
 * Uninstantiable class whose private constructor is its only member.
 */
package jp.lorlevik.fluctsdk.eventlogger;

public final class EventLoggerUtils {

    private EventLoggerUtils() {
    }
}
