/*
 * Drives MainActivity through the SgfApp rule under Robolectric and checks the engine calls it
 * logs: start-up order, lifecycle events and helpers, touch forwarding, back-key routing and
 * URL-scheme intents. Each test starts the activity with app.start and empties the log with
 * app.clearLog before the step under test. It then reads app.log() or waits with app.await, so the
 * assertions see only the calls made after the clear.
 */
package com.example.sgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.example.util.YWPWebView2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Rule public final SgfApp app = new SgfApp();

  @Test
  public void launchInitializesTheEngineAndRendersFrames() {
    app.start(null);
    app.run(100);
    List<String> log = app.log();
    int init = log.indexOf("initialize()");
    // Builds resize(720, 1280, false) from SgfApp's surface size, which is the size start()
    // reports to the surface callbacks.
    int resize = log.indexOf("resize(" + SgfApp.WIDTH + ", " + SgfApp.HEIGHT + ", false)");
    int frame = log.indexOf("rendering()");
    // indexOf gives -1 for a missing line, so 0 <= init together with the strict order init <
    // resize < frame also proves that resize and frame are present; the whole log is the failure
    // message.
    assertTrue(log.toString(), 0 <= init && init < resize && resize < frame);
    // Swaps succeed: the loop goes on drawing and running the GL queue, and EGL reports nothing.
    assertTrue(log.lastIndexOf("rendering()") > frame);
    assertTrue(log.subList(frame, log.size()).contains("invokeFunctionQueueOnGLThread()"));
    assertTrue(log.stream().noneMatch(l -> l.startsWith("sendAppLog(")));
  }

  @Test
  public void lifecycleReachesTheEngineAndTheHelpers() {
    MainActivity activity = app.start(null);
    Intent headset = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
    app.clearLog();
    app.controller().pause();
    // The test expects pause to reach the engine as doEvent(0) and then doEvent(1), with no other
    // doEvent call.
    assertEquals(List.of("doEvent(0)", "doEvent(1)"), events());
    // Runs before the clear so that anything the pause still triggers lands in the discarded log
    // rather than in the checks below.
    app.run(20);
    app.clearLog();
    activity.sendBroadcast(headset);
    app.run(50);
    // While the activity is paused, the headset broadcast with state 1 must not reach the engine,
    // and no frame may be drawn.
    assertFalse(app.log().contains("setHWVolumeMode(1)"));
    assertFalse(app.log().contains("rendering()"));

    app.clearLog();
    app.controller().resume();
    assertEquals(List.of("doEvent(2)", "doEvent(3)"), events());
    activity.sendBroadcast(headset);
    // After resume the same broadcast must produce setHWVolumeMode(1) and frames must start again;
    // await idles the looper for up to 5 s.
    app.await("setHWVolumeMode(1)");
    app.await("rendering()");

    // TRIM_MEMORY_RUNNING_LOW is expected to reach the engine as doEvent(5).
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
    app.await("doEvent(5)");
    app.finish();
    // finish pauses the activity if it is resumed, stops it, destroys the surface and destroys the
    // activity; the engine must see destroy().
    assertTrue(app.log().contains("destroy()"));
  }

  private List<String> events() {
    // Keeps only the doEvent lines, in log order, so touch or frame calls in between do not affect
    // the comparison.
    return app.log().stream().filter(l -> l.startsWith("doEvent(")).toList();
  }

  @Test
  public void touchesGoToTheEngine() {
    MainActivity activity = app.start(null);
    app.clearLog();
    activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
    activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21));
    // Index 1 is packed into the action's pointer-index bits, so this event is the second finger
    // going down.
    activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 11, 21, 50, 60));
    activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 22, 51, 61));
    activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 12, 22, 51, 61));
    activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
    activity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 12, 22));
    // Each expected line gives the action, the event time, then id, x and y for each reported
    // pointer, and the array length. Pointer down and pointer up report only the changing pointer,
    // a move reports every pointer, and cancel arrives as action 3.
    assertEquals(List.of(
        "onTouchEvent(0, 100, [0,10,20], 3)",
        "onTouchEvent(1, 100, [0,11,21], 3)",
        "onTouchEvent(0, 100, [1,50,60], 3)",
        "onTouchEvent(1, 100, [0,12,22,1,51,61], 6)",
        "onTouchEvent(2, 100, [1,51,61], 3)",
        "onTouchEvent(2, 100, [0,12,22], 3)",
        "onTouchEvent(3, 100, [0,12,22], 3)"),
        app.log().stream().filter(l -> l.startsWith("onTouchEvent(")).toList());
  }

  /** One pointer per x, y pair, ids 0, 1, ...; event time 100 ms. */
  private static MotionEvent touch(int action, int... xy) {
    // With an odd count of values, the last value is dropped.
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Down time is 0 and event time is 100, with no meta or button state and a precision of 1 on
    // both axes; device id, edge flags, source and flags are all zero.
    return MotionEvent.obtain(0, 100, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void backKeyGoesToAFullScreenWebViewFirst() {
    MainActivity activity = app.start(null);
    app.clearLog();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // With no full-screen web view, back reaches the engine as doEvent(4).
    assertTrue(app.log().contains("doEvent(4)"));

    YWPWebView2 web = new YWPWebView2(activity, 1, activity.contentLayout);
    activity.contentLayout.addView(web);
    // Showing a custom view through the web view's chrome client puts it in full screen; the empty
    // callback leaves it there.
    shadowOf(web).getWebChromeClient().onShowCustomView(new View(activity), () -> { });
    app.clearLog();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // The back key now stays with the full-screen web view.
    assertFalse(app.log().contains("doEvent(4)"));
  }

  @Test
  public void urlSchemeLaunchAndNewIntentOpenTheUrl() {
    app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("sgf://open?id=1")));
    // The launch URI is kept statically and is followed by doEvent(6); newIntent below replaces
    // the stored URI and repeats the event.
    assertEquals("sgf://open?id=1", MainActivity.getURLSchemeUriString());
    assertTrue(app.log().contains("doEvent(6)"));

    app.clearLog();
    app.controller().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sgf://next")));
    assertEquals("sgf://next", MainActivity.getURLSchemeUriString());
    assertTrue(app.log().contains("doEvent(6)"));
  }
}
