/*
 * Calls GLApplication's static entry points on the app started by the SgfApp rule and checks their
 * effects through the rule's log, the main looper and the shown dialog.
 */
package com.example.sgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The engine's calls into GLApplication on the started app. */
@RunWith(RobolectricTestRunner.class)
public class GLApplicationTest {
  @Rule public final SgfApp app = new SgfApp();

  @Test
  public void mainThreadQueueRunsOnTheUiThread() throws InterruptedException {
    app.start(null);
    // The queue is run from a separate thread, as the engine calls it; its log entry must be
    // absent until the main looper is idled, which shows the work is posted to the UI thread
    // rather than run in place.
    Thread engine = new Thread(GLApplication::executeMainThreadFunctionQueue);
    engine.start();
    engine.join();
    assertFalse(app.log().contains("invokeFunctionQueueOnMainThread()"));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(app.log().contains("invokeFunctionQueueOnMainThread()"));
  }

  @Test
  public void abortShowsTheMessageAndEndsTheLoop() {
    MainActivity activity = app.start(null);
    GLApplication engine = GLApplication.instance();
    // The message is expected verbatim in the dialog, and pressing its button finishes the
    // activity.
    GLApplication.abortWithMessage(engine, "データが壊れています");
    assertTrue(engine.isAbort());
    app.await("destroy()");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("データが壊れています", shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }
}
