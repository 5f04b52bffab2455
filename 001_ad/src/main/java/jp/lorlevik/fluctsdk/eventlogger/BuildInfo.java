/*
 * Compile-time constants giving this library's application id and marking the build as a non-debug
 * release.
 */
package jp.lorlevik.fluctsdk.eventlogger;

public final class BuildInfo {
  public static final String APPLICATION_ID = "jp.lorlevik.fluctsdk.eventlogger";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
