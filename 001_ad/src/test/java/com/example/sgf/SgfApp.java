package com.example.sgf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper (a JUnit rule) shared by the app's tests and the Start launcher: starts MainActivity
 * as a device would and reads what the engine stand-in was asked, one call a line, from the file
 * named by SGF_LOG (set by 001_ad/pom.xml's surefire configuration). After each test it destroys
 * the activity, which stops the render thread, and checks that no render thread is left.
 *
 *   @Rule public final SgfApp app = new SgfApp();
 *   MainActivity a = app.start(null);         // create, start, resume, surface; waits for a frame
 *   app.await("doEvent(4)");                  // waits for an engine call, idling the main looper
 */
public class SgfApp extends ExternalResource {
  public static final int WIDTH = 720;
  public static final int HEIGHT = 1280;
  private static final long TIMEOUT_MS = 5000;

  private final Path log = Paths.get(System.getenv("SGF_LOG"));
  private ActivityController<MainActivity> controller;

  /** The device's part before the app starts: the Play billing service and the payment server. */
  private void devicePart() {
    try {
      PaymentStandIns.install(RuntimeEnvironment.getApplication());
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Launches MainActivity with the intent (null: the launcher's ACTION_MAIN), then delivers its
   * SurfaceView's surface (created, then changed to WIDTH x HEIGHT) and waits for the first frame.
   */
  public MainActivity start(Intent intent) {
    devicePart();
    resetStatics();
    clearLog();
    if (intent == null) {
      intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    ShadowSurfaceView.FakeSurfaceHolder holder = surfaceHolder();
    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
      callback.surfaceCreated(holder);
    }
    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
    await("rendering()");
    return controller.get();
  }

  public ActivityController<MainActivity> controller() {
    return controller;
  }

  /** Stops and destroys the activity as a device does: its surface goes with the stop. */
  public void finish() {
    MainActivity activity = controller.get();
    if (activity.isDestroyed()) return;
    if (activity.isResumed()) {
      controller.pause();
    }
    controller.stop();
    ShadowSurfaceView.FakeSurfaceHolder holder = surfaceHolder();
    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
      callback.surfaceDestroyed(holder);
    }
    controller.destroy();
  }

  private ShadowSurfaceView.FakeSurfaceHolder surfaceHolder() {
    SurfaceView view = (SurfaceView) controller.get().contentLayout.getChildAt(0);
    return shadowOf(view).getFakeSurfaceHolder();
  }

  /** The engine calls logged since the last clearLog, in order. */
  public List<String> log() {
    try {
      return Files.exists(log) ? Files.readAllLines(log, StandardCharsets.UTF_8) : new ArrayList<>();
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  public void clearLog() {
    try {
      Files.write(log, new byte[0]);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** Waits until the engine was asked call (a whole line), idling the main looper meanwhile. */
  public void await(String call) {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (!log().contains(call)) {
      assertTrue("engine never got " + call, System.currentTimeMillis() < end);
      run(10);
    }
  }

  /** Makes an engine call from a thread of its own, as the GL thread does, then lets the UI thread run it. */
  public void fromEngine(Runnable call) throws InterruptedException {
    Thread engine = new Thread(call);
    engine.start();
    engine.join();
    run(10);
  }

  /** Lets the app run for ms, idling the main looper. */
  public void run(long ms) {
    long end = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    } while (System.currentTimeMillis() < end);
  }

  /** A second start in the same JVM must not see the last one's configuration (MainActivity.onCreate). */
  private static void resetStatics() {
    try {
      Field last = MainActivity.class.getDeclaredField("lastConfiguration");
      last.setAccessible(true);
      last.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  protected void after() {
    if (controller != null) {
      finish();
    }
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof RenderThread) {
        try {
          thread.join(TIMEOUT_MS);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
        assertFalse("render thread still running", thread.isAlive());
      }
    }
  }
}
