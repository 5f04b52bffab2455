/*
 * Drives MainActivity's static jobs as the engine calls them, on an app started through the SgfApp
 * rule, and checks them through return values, the rule's log of engine callbacks, Robolectric
 * shadows and a small MediaStore provider. The tests cover device queries, battery codes, saving
 * an image, sharing, movies and their results, status bar and window flags, permission answers
 * routed by request code, the restart dialogs and test mode. Several jobs post to the UI thread,
 * so tests call app.run or idle the main looper before asserting.
 */
package com.example.sgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.example.util.YWPMoviePlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** MainActivity's engine-called jobs on the started app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
  @Rule public final SgfApp app = new SgfApp();

  /**
   * Writes a three-byte file into the files directory; later checks on length 3 show a copy or
   * content URI read got every byte.
   */
  private static File file(Context context, String name) throws IOException {
    File f = new File(context.getFilesDir(), name);
    Files.write(f.toPath(), new byte[] {1, 2, 3});
    return f;
  }

  @Test
  public void deviceQueries() throws IOException {
    MainActivity a = app.start(null);
    // The battery broadcast is sticky; resetBatteryInfo comes after it and before the queries, an
    // order batteryStatusCodes keeps too. Charging is expected as code 3, while level, temperature
    // and voltage come back as sent.
    a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
        .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
    MainActivity.resetBatteryInfo();
    assertEquals(List.of(80, 3, 250, 4100), List.of(MainActivity.getBatteryLevel(),
        MainActivity.getBatteryStatus(), MainActivity.getBatteryTemperature(), MainActivity.getBatteryVoltage()));
    assertEquals("Li-ion", MainActivity.getBatteryTechnology());

    ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
    // With the default active network the code is 2; a Wi-Fi transport gives 1 and no active
    // network info gives 0.
    assertEquals(2, MainActivity.getInternetConnection());
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    assertEquals(1, MainActivity.getInternetConnection());
    shadowOf(cm).setActiveNetworkInfo(null);
    assertEquals(0, MainActivity.getInternetConnection());

    // The stats are 100 total, 40 free and 30 available blocks; the expected capacity, 40 times
    // BLOCK_SIZE, follows the free-block figure, not the available one.
    ShadowStatFs.registerStats(a.getFilesDir().getCanonicalPath(), 100, 40, 30);
    assertEquals(40L * ShadowStatFs.BLOCK_SIZE, MainActivity.getAvailableCapacity());
    // Both memory queries are expected as decimal strings of positive numbers, parsed here with
    // Long.parseLong.
    a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
    assertTrue(Long.parseLong(MainActivity.getFreeMemory()) > 0 && Long.parseLong(MainActivity.getUsedMemory()) > 0);

    ShadowBuild.setModel("SO-01G");
    ShadowBuild.setDevice("sirius");
    // Model and device come back as set; "35" is the SDK level of this run, the same one
    // saveImageToGallery puts back after lowering it.
    assertEquals(List.of("SO-01G", "sirius", Build.VERSION.RELEASE, "35"), List.of(MainActivity.getModelName(),
        MainActivity.getDeviceName(), MainActivity.getOSVersion(), "" + MainActivity.getSDKVersion()));
    assertFalse(MainActivity.isPackageExist("jp.naver.line.android"));
    // isPackageExist turns true only once the shadow package manager has the package installed.
    shadowOf(a.getPackageManager()).installPackage(pkg("jp.naver.line.android"));
    assertTrue(MainActivity.isPackageExist("jp.naver.line.android"));
    assertEquals(0, MainActivity.getStatusBarHeight_static());

    shadowOf(a.getPackageManager()).installPackage(pkg("com.noshufou.android.su"));
    // checkRoot is expected true once a package of this name is installed.
    assertTrue(MainActivity.checkRoot());
    // The command's output is read before the process is dropped.
    assertTrue(MainActivity.exeCommand("echo", "su"));
    // A command that cannot start gives false rather than an exception escaping.
    assertFalse(MainActivity.exeCommand("/no/such/bin", "su"));
    assertTrue(com.example.util.YWPSoundHelper.isExistSoundTrack("echo", "su"));
  }

  /**
   * Builds the least the shadow package manager needs: the package name on both the info and its
   * ApplicationInfo.
   */
  private static PackageInfo pkg(String name) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = name;
    return info;
  }

  @Test
  public void batteryStatusCodes() {
    app.start(null);
    // Pairs of platform status and engine code: full 1, discharging and not charging both 2,
    // unknown 0. With charging as 3 in deviceQueries, all five platform statuses are covered.
    int[][] codes = {{BatteryManager.BATTERY_STATUS_FULL, 1}, {BatteryManager.BATTERY_STATUS_DISCHARGING, 2},
        {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 2}, {BatteryManager.BATTERY_STATUS_UNKNOWN, 0}};
    for (int[] c : codes) {
      // Each new sticky broadcast replaces the last, so every pass reads only its own status.
      RuntimeEnvironment.getApplication().sendStickyBroadcast(
          new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, c[0]));
      MainActivity.resetBatteryInfo();
      assertEquals(c[1], MainActivity.getBatteryStatus());
    }
  }

  /** MediaStore's images table as a device has it: one new row, written through its file. */
  public static class MediaStoreProvider extends ContentProvider {
    /**
     * Every insert and update is recorded in order, so index 0 is the insert and index 1 the later
     * update.
     */
    final List<ContentValues> updates = new ArrayList<>();
    /**
     * The file backing the single inserted row; openFile hands it out, so what the app writes
     * lands here.
     */
    File row;

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) {
      row = new File(getContext().getCacheDir(), values.getAsString("_display_name"));
      updates.add(new ContentValues(values));
      // Appending id 1 gives the app a row URI to open and then update.
      return Uri.withAppendedPath(uri, "1");
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(row, ParcelFileDescriptor.parseMode(mode));
    }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
      updates.add(new ContentValues(values));
      return 1;
    }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
  }

  private List<String> saved() {
    // Only the save callbacks are kept, so other engine calls in the log do not disturb the
    // comparisons.
    return app.log().stream().filter(l -> l.startsWith("onSaveImage")).toList();
  }

  @Test
  public void saveImageToGallery() throws IOException {
    MainActivity a = app.start(null);
    // "media" is the MediaStore authority, so the app's insert reaches this provider.
    MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    MainActivity.saveImageToCameraRoll(file(a, "shot.png").getPath(), "shot.png");
    // One true callback, all 3 bytes in the row, mime type image/png on the insert, then an update
    // setting is_pending to 0.
    assertEquals(List.of("onSaveImageToCameraRollFinished(true)"), saved());
    assertEquals(3, media.row.length());
    assertEquals("image/png", media.updates.get(0).getAsString("mime_type"));
    assertEquals(0, (int) media.updates.get(1).getAsInteger("is_pending"));

    app.clearLog();
    // A missing source file still gives exactly one callback, with false.
    MainActivity.saveImageToCameraRoll("/no/such.png", "x.png");
    assertEquals(List.of("onSaveImageToCameraRollFinished(false)"), saved());

    // Up to API 28 the storage permission is asked first (code 3) and the copy goes to Pictures.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      app.clearLog();
      MainActivity.saveImageToCameraRoll(file(a, "old.png").getPath(), "old.png");
      // At API 28 without the permission, nothing is reported until the answer under code 3
      // arrives.
      ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
      assertEquals(3, request.requestCode);
      assertTrue(saved().isEmpty());
      // The grant resumes the pending save, which then reports true and writes into Pictures.
      a.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    } finally {
      // Restoring SDK_INT in finally keeps a failed assertion from leaving later tests at API 28.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
    assertEquals(List.of("onSaveImageToCameraRollFinished(true)"), saved());
    assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "old.png").exists());
  }

  @Test
  public void shareAndLine() throws IOException {
    MainActivity a = app.start(null);
    // An empty image path shares text: the chooser's inner intent is a text/plain send carrying
    // the text.
    MainActivity.shareToOtherApps("hello", "");
    Intent text = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("text/plain", text.getType());
    assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

    // With a path, the inner intent carries a content URI under the app's fileprovider authority,
    // both as EXTRA_STREAM and as clip data, with read permission granted; reading it back gives
    // the 3 bytes.
    MainActivity.shareToOtherApps("", file(a, "card.png").getPath());
    Intent image = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("content://com.example.sgf.fileprovider/files/card.png", uri.toString());
    assertEquals(uri, image.getClipData().getItemAt(0).getUri());
    assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream in = a.getContentResolver().openInputStream(uri)) {
      assertEquals(3, in.readAllBytes().length);
    }

    // With no app for the package installed, sendLine returns false and starts nothing; once it is
    // installed, an ACTION_VIEW for the exact URL is started.
    assertFalse(MainActivity.sendLine("https://line.me/R/msg/text/?hi"));
    assertNull(shadowOf(a).getNextStartedActivity());
    shadowOf(a.getPackageManager()).installPackage(pkg("jp.naver.line.android"));
    assertTrue(MainActivity.sendLine("https://line.me/R/msg/text/?hi"));
    Intent line = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, line.getAction());
    assertEquals("https://line.me/R/msg/text/?hi", line.getDataString());
  }

  @Test
  public void playMovie() {
    MainActivity a = app.start(null);
    // Extras carry the path, volume 0.5 and the touch flag, which is also set on
    // YWPMoviePlayer.mIsTouchNg.
    MainActivity.playMovie("/movies/op.mp4", 0.5, true, false);
    ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(YWPMoviePlayer.class.getName(), started.intent.getComponent().getClassName());
    assertEquals("/movies/op.mp4", started.intent.getStringExtra("FILENAME"));
    assertEquals(0.5, started.intent.getDoubleExtra("VOLUME", 0), 0);
    assertTrue(started.intent.getBooleanExtra("ISTOUCHNG", false) && YWPMoviePlayer.mIsTouchNg);
    // A second call while the first movie has not returned starts nothing.
    MainActivity.playMovie("/movies/op.mp4", 0.5, true, false);
    assertNull(shadowOf(a).getNextStartedActivityForResult());

    // Left without RESULT_OK: the movie plays again on the next resume.
    shadowOf(a).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
    // Pausing and resuming replays the same file, and the engine hears no completion.
    app.controller().pause().resume();
    ShadowActivity.IntentForResult again = shadowOf(a).getNextStartedActivityForResult();
    assertEquals("/movies/op.mp4", again.intent.getStringExtra("FILENAME"));
    assertFalse(app.log().stream().anyMatch(l -> l.startsWith("nativeOnCompletion")));

    // RESULT_OK with result 1 (RESULT_SKIPPED) reaches the engine as nativeOnCompletion(1), and
    // the next resume starts nothing.
    shadowOf(a).receiveResult(again.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("result", 1));
    assertTrue(app.log().contains("nativeOnCompletion(1)"));
    app.controller().pause().resume();
    assertNull(shadowOf(a).getNextStartedActivityForResult());
  }

  @Test
  public void moviePlayerPlaysAtTheVolumeAndHonoursTouchNg() throws IOException {
    MainActivity a = app.start(null);
    String path = file(a, "op.mp4").getPath();
    // Every source reports a 1000 ms length, so one looper second can run the movie to its end.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // Collects each new player's shadow so the movie's player can be inspected.
    ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));

    MainActivity.playMovie(path, 0.5, true, false);
    Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
    // Built from MainActivity's own intent, the movie activity reads the same extras.
    ActivityController<YWPMoviePlayer> movie = Robolectric.buildActivity(YWPMoviePlayer.class, intent).setup();
    // After this headset plug with state 1, the volume mode is expected on, giving the VOLUME of
    // 0.5 rather than 0.
    movie.get().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    // Lets the asynchronous prepare finish so the player has started.
    app.run(20);
    ShadowMediaPlayer player = players.get(0);
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    assertEquals(0.5f, player.getLeftVolume(), 0);
    // ISTOUCHNG is true, so a touch-up must not skip the movie.
    movie.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    assertFalse(movie.get().isFinishing());

    // One second of looper time reaches the end: completion gives RESULT_OK with result 0,
    // RESULT_COMPLETED.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertTrue(movie.get().isFinishing());
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(movie.get()).getResultCode());
    assertEquals(0, shadowOf(movie.get()).getResultIntent().getIntExtra("result", -1));
    // Tearing down through pause unregisters the helpers' receivers before destroy releases the
    // player.
    movie.pause().stop().destroy();
  }

  @Test
  public void statusBarOnAListedModel() {
    // The model must be set before the app starts for this test's status bar path to apply.
    ShadowBuild.setModel("SO-01G");
    MainActivity a = app.start(null);
    MainActivity.showStatusBar(true);
    app.run(0);
    app.clearLog();
    // Touches are then given relative to the space below the bar.
    a.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, 10, 100, 0));
    assertTrue(app.log().contains("onTouchEvent(0, 100, [0,10,25], 3)"));
    MainActivity.showStatusBar(false);
    app.run(0);
    // Hiding the bar again brings the height back to 0.
    assertEquals(0, a.getStatusBarHeight());
  }

  @Test
  public void windowControls() {
    MainActivity a = app.start(null);
    MainActivity.showStatusBar(true);
    app.run(0);
    // On a model other than the one statusBarOnAListedModel sets, showing the bar leaves the
    // height at 0.
    assertEquals(0, a.getStatusBarHeight());

    WindowManager.LayoutParams attrs = a.getWindow().getAttributes();
    // Expected here: false sets FLAG_FULLSCREEN and true clears it, read straight after each call
    // with no run.
    MainActivity.setFullscreen(false);
    assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    MainActivity.setFullscreen(true);
    assertEquals(0, attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Keep-screen-on follows the argument; the change is posted, hence app.run before each check.
    MainActivity.idelTimerDisabled(true);
    app.run(0);
    assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    MainActivity.idelTimerDisabled(false);
    app.run(0);
    assertEquals(0, attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    View decor = a.getWindow().getDecorView();
    MainActivity.setSystemGestureExclusion(100);
    app.run(0);
    // 200 dp in pixels is densityDpi times 200 over 160; at 160 dpi that is 200 px, so the rect
    // spans y 100 to 300 across the decor width.
    int dp200 = a.getResources().getDisplayMetrics().densityDpi * 200 / 160;
    assertEquals(List.of(new Rect(0, 100, decor.getWidth(), 100 + dp200)), decor.getSystemGestureExclusionRects());
    MainActivity.removeSystemGestureExclusion();
    app.run(0);
    assertTrue(decor.getSystemGestureExclusionRects().isEmpty());
  }

  @Test
  public void permissionResultsReachTheEngine() {
    MainActivity a = app.start(null);
    // At SDK 35 without BLUETOOTH_CONNECT a request is needed, and it goes out under code 1.
    assertTrue(MainActivity.shouldRequestBluetoothPermission());
    MainActivity.requestBluetoothPermission();
    ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
    // Granted on the shadow first, so the check after the answer sees it and
    // shouldRequestBluetoothPermission turns false.
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    a.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(app.log().contains("onBluetoothRequestFinished()"));
    assertFalse(MainActivity.shouldRequestBluetoothPermission());

    MainActivity.requestNotificationsPermission();
    request = shadowOf(a).getLastRequestedPermission();
    assertEquals(2, request.requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    // Even a denied answer tells the engine the notifications request is finished.
    a.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(app.log().contains("onNotificationsRequestFinished()"));

    // Code 10001 is the camera request; a denial cancels the scan, which the engine receives as
    // returnQRCode with code 2 and an empty string.
    a.onRequestPermissionsResult(10001, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    app.await("returnQRCode(2, \"\")");
  }

  /**
   * Checks the latest dialog's message, presses its positive button and expects this process
   * killed.
   */
  private static void assertRestartDialogKills(String message) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(message, shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  private static boolean renderThreadAlive() {
    // True while any RenderThread is still alive, so tests can check that the render loop ended.
    return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof RenderThread && t.isAlive());
  }

  @Test
  public void configurationChangeAsksForARestart() {
    app.start(null);
    // Landscape plus recreate stands for a configuration change: no render thread may be left, and
    // the restart dialog follows.
    RuntimeEnvironment.setQualifiers("+land");
    app.controller().recreate();
    assertFalse(renderThreadAlive());
    assertRestartDialogKills("端末の設定が変更されました\nアプリを再起動してください");
  }

  @Test
  public void renderErrorAsksForARestart() throws Exception {
    app.start(null);
    // The running RenderThread is found among all live threads.
    RenderThread thread = (RenderThread) Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t instanceof RenderThread).findFirst().get();
    // What the loop does on EGL_CONTEXT_LOST (the EGL stand-in never loses its context).
    ReflectionHelpers.callInstanceMethod(thread, "showRenderError");
    // After a first run, the log is cleared and the next run must log no rendering(), so the loop
    // has stopped.
    app.run(50);
    app.clearLog();
    app.run(50);
    assertFalse(app.log().contains("rendering()"));
    assertRestartDialogKills("描画処理でエラーが発生しました\nアプリを再起動してください");
  }

  @Test
  public void testModeRunsTheNativeSelfTestAndFinishes() {
    app.clearLog();
    // MODE "test" runs the native self-test; afterwards the activity finishes and no render thread
    // remains.
    MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("MODE", "test")).setup().get();
    app.await("nativeRunTests()");
    app.run(50);
    assertTrue(a.isFinishing());
    assertFalse(renderThreadAlive());
  }
}
