package app.trace;

import android.os.Trace;

public final class TraceSections {
  private TraceSections() {}

  /**
   * Begin tracing a section. The section should be closed with a call to {@link #endTrace()}.
   *
   * @param section A string to describe the section.
   */
  public static void beginTrace(String section) {
    // Every begin needs an endTrace on the same thread, since sections nest per thread.
    Trace.beginSection(section);
  }

  /** End the previously started section. */
  public static void endTrace() {
    Trace.endSection();
  }
}
