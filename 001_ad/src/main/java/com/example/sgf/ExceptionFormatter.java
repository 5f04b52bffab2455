/*
 * Turns an exception into readable text: class name, message, optional location tag, one indented
 * line per stack frame, then each cause in turn.
 */
package com.example.sgf;

public class ExceptionFormatter {
  private static final String TAG = "ExceptionFormatter";
  private static final boolean DEBUG = false;

  static String format(Exception e, String where) {
    StringBuilder sb = new StringBuilder();
    appendThrowable(e, where, sb);
    return sb.toString();
  }
  /**
   * Recurses for each cause with a null context, so only the outermost line carries the tag, for
   * example "java.lang.IllegalStateException: boom(render)".
   */
  private static void appendThrowable(Throwable ex, String context, StringBuilder sb) {
    sb.append(ex.getClass().getName());
    sb.append(": ");
    String message = ex.getMessage();
    if (message != null && !message.isEmpty()) {
      sb.append(message);
    }
    if (context != null && !context.isEmpty()) {
      sb.append("(");
      sb.append(context);
      sb.append(")");
    }
    sb.append("\n");
    for (StackTraceElement ste : ex.getStackTrace()) {
      sb.append("  at ");
      sb.append(ste);
      sb.append("\n");
    }
    if (ex.getCause() != null) {
      sb.append("Caused by: ");
      appendThrowable(ex.getCause(), null, sb);
    }
  }

  public static void log(Exception e, String where, boolean sync) {
    format(e, where);
  }

}
