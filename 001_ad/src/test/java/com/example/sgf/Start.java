package com.example.sgf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (not a test: its name does not end in Test, so only -Dtest=Start runs it):
 *
 *   mvn -B test -pl 001_ad -am -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.url=sgf://...]
 *
 * Runs MainActivity as a device would: launched from the launcher, or by an ACTION_VIEW intent for
 * start.url; its surface is delivered so the render thread starts the engine and draws; after a
 * while it is paused, resumed, and then stopped and destroyed. The engine stand-in prints each
 * call it gets as "[SGF] ...".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Rule public final SgfApp app = new SgfApp();

  @Test
  public void start() {
    String url = System.getProperty("start.url", "");
    app.start(url.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    app.run(200);
    app.controller().pause();
    app.run(20);
    app.controller().resume();
    app.run(200);
    app.finish();
  }
}
