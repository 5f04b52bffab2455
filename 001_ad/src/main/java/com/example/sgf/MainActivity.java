/*
 * Hosts a native-rendered game on one SurfaceView and connects it to Android services. onCreate
 * builds a RenderThread around an NDKApplication and attaches it to the surface in init. The
 * lifecycle callbacks then pause, resume and shut that thread down in step with the activity. Most
 * public static methods are entry points that go through the static activity reference, which is
 * set in onCreate and cleared in onDestroy, so they need a live instance. Touch and back-key input
 * is packed and forwarded to GLApplication or the controller. Results that arrive later
 * (permission grants, the movie player, image saving) are reported back through native callbacks.
 */
package com.example.sgf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.example.util.CameraPreviewHelper;
import com.example.util.PermissionHelper;
import com.example.util.YWPAdManager;
import com.example.util.YWPAdsManager;
import com.example.util.YWPAppGuard;
import com.example.util.YWPBluetoothHelper;
import com.example.util.YWPEditBoxHandler;
import com.example.util.YWPHeadsetHelper;
import com.example.util.YWPMoviePlayer;
import com.example.util.YWPQRCodeHelper;
import com.example.util.YWPKPaymentHelper;
import com.example.util.YWPRingerHelper;
import com.example.util.YWPSoundHelper;
import com.example.util.YWPWebViewHelper2;
import com.pubmatic.sdk.common.OpenWrapSDK;
import com.pubmatic.sdk.common.models.POBApplicationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity {

  static final String TAG = "MainActivity";

  private static final YWPAdsManager adsManager = null;

  /**
   * The logging helpers below have empty bodies, so every log call in the class produces no
   * output. The message strings passed to them are still concatenated before the call.
   */
  public static final boolean OutputLog = false;
  public static void logV(String tag, String msg) {}
  public static void logD(String tag, String msg) {}
  public static void logI(String tag, String msg) {}
  public static void logW(String tag, String msg) {}
  public static void logW(String tag, String msg, Exception e) {}
  public static void logE(String tag, String msg) {}
  public static void logWTF(String tag, String msg) {}

  /**
   * Request code passed to startActivityForResult in playMovie and matched in onActivityResult to
   * recognise the movie player's result.
   */
  private static final int REQUEST_CODE_MOVIE = 1;
  static {
    // Loads the native library that backs every native method declared here. It runs when the
    // class is first initialised, before onCreate can reach a native call.
    System.loadLibrary("SGF");
  }
  /**
   * Parameters of the last playMovie request. moviePending stays true until the player returns
   * RESULT_OK, so onResume can start the same movie again with these values.
   */
  private static boolean moviePending = false;
  private static String movieFileName = "";
  private static double movieVolume = 0.0;
  private static boolean movieIsEvent = false;
  private static boolean movieIsTouchNg = false;

  static MainActivity getActivity() {
    return activity;
  }

  static void setStatusBarVisible(boolean val) {
    statusBarVisible = val;
  }

  /**
   * Read by getStatusBarHeight. It is only set through showStatusBar, which ignores devices that
   * are not in the status-bar model list.
   */
  private static boolean statusBarVisible = false;
  /**
   * True while a movie player activity has been started and has not yet returned. playMovie checks
   * it so a second player is not launched.
   */
  private static boolean movieLaunched = false;

  /**
   * Uri from the most recent VIEW intent. It is read as a string by getURLSchemeUriString and
   * reset by clearURLSchemeUri.
   */
  private static Uri urlSchemeUri = null;
  private static final String SU_PACKAGE = "com.noshufou.android.su";

  protected FrameLayout contentLayout = null;

  /**
   * Holds the source path and display name between saveImageToCameraRoll and the permission
   * callback, because the storage grant can arrive later in onRequestPermissionsResult. Both are
   * reset to empty after each save attempt.
   */
  private String imagePath = "";
  private String imageName = "";

  /**
   * Snapshot of the battery broadcast extras, filled by resetBatteryInfo. It is an inner class, so
   * creating one needs an enclosing MainActivity instance.
   */
  class BatteryInfo{
    public int level = 0;
    public int status = 0;
    public String technology = "";
    public int temperature = 0;
    public int voltage = 0;
  }

  private static MainActivity activity;

  private boolean testMode = false;


  /**
   * Returns true if either check succeeds: the package named by SU_PACKAGE is installed, or
   * starting an "su" process does not throw. Both failures are swallowed, so any exception simply
   * leaves that check false.
   */
  public static boolean checkRoot() {
    boolean flag = false;
    try {
      MainActivity.getInstance().getPackageManager().getApplicationInfo(SU_PACKAGE, 0);
      flag = true;
    } catch (Exception e) {}
    try {
      Runtime.getRuntime().exec("su").destroy();
      flag = true;
    } catch (Exception e) {}
    return flag;
  }

  public static void clearURLSchemeUri() {
    urlSchemeUri = null;
  }

  /**
   * Runs the binary with a single argument and returns true only if the process prints at least
   * one line on standard output. A start failure, empty output or a read error all give false. The
   * process is destroyed once the first line has been read.
   */
  public static boolean exeCommand(String binName, String command) {
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(new String[]{binName , command});
      logD(TAG, "binName " + binName + " command " + command + " exeCommand Process true");
    } catch (Exception e) {
      logD(TAG, "binName " + binName + " command " + command + " exeCommand Process false");
      return false;
    }

    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

    try {
      if (reader.readLine() != null) {
        logD(TAG, "binName " + binName + " command " + command + " exeCommand BufferedReader true");
        return true;
      }
      logD(TAG, "binName " + binName + " command " + command + " exeCommand BufferedReader false");
    } catch (Exception e) {
      logD(TAG, "binName " + binName + " command " + command + " exeCommand BufferedReader false");
      return false;
    } finally {
      process.destroy();
    }

    return false;
  }

  static int runTests() {
    return nativeRunTests();
  }

  /**
   * The argument is passed through as the clear flag: true removes FLAG_FULLSCREEN and false adds
   * it.
   */
  static void setFullscreen(boolean value) {
    setFullscreenFlag(value);
  }

  /**
   * Free bytes on the filesystem that holds the app's files directory. Any failure, including a
   * missing activity, returns Long.MAX_VALUE, so callers treat unknown space as unlimited.
   */
  public static long getAvailableCapacity() {
    try {
       return new StatFs(getInstance().getFilesDir().getCanonicalPath()).getFreeBytes();
    } catch (Exception e) {
      return Long.MAX_VALUE;
    }
  }

  /**
   * The battery getters return 0 or an empty string until resetBatteryInfo has run once, and after
   * that they return values from its last snapshot.
   */
  public static int getBatteryLevel() {
    if(batteryInfo == null) {
      return 0;
    }

    return batteryInfo.level;
  }

  /**
   * Maps BatteryManager states to a smaller code: full gives 1, charging gives 3, discharging and
   * not-charging both give 2, and unknown or any other value gives 0.
   */
  public static int getBatteryStatus() {
    if(batteryInfo == null) {
      return 0;
    }

    switch (batteryInfo.status) {
      case BatteryManager.BATTERY_STATUS_FULL:
        return 1;
      case BatteryManager.BATTERY_STATUS_DISCHARGING:
        return 2;
      case BatteryManager.BATTERY_STATUS_CHARGING:
        return 3;
      case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
        return 2;
      case BatteryManager.BATTERY_STATUS_UNKNOWN:
      default:
        return 0;
    }
  }

  public static String getBatteryTechnology() {
    if(batteryInfo == null) {
      return "";
    }

    return batteryInfo.technology;
  }

  public static int getBatteryTemperature() {
    if(batteryInfo == null) {
      return 0;
    }

    return batteryInfo.temperature;
  }

  public static int getBatteryVoltage() {
    if(batteryInfo == null) {
      return 0;
    }

    return batteryInfo.voltage;
  }

  public static String getDeviceName() {
    return Build.DEVICE;
  }

  /**
   * Both memory strings stay empty until onTrimMemory first runs. After that they hold the byte
   * counts as decimal text.
   */
  private static String freeMemoryText = "";

  public static String getFreeMemory() {
    return freeMemoryText;
  }

  public static MainActivity getInstance() {
    return activity;
  }

  /**
   * Returns 1 for Wi-Fi, 2 for cellular, -1 for any other transport and 0 when there is no active
   * network. From Android Q it reads NetworkCapabilities, and on older releases it falls back to
   * getLegacyNetworkType, which uses the same codes.
   */
  public static int getInternetConnection() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
      Network activeNetwork = connectivityManager.getActiveNetwork();

      if(activeNetwork != null) {
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
        if(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
          logD(TAG, "Active Network WIFI");
          return 1;
        }
        else if(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
          logD(TAG, "Active Network MOBILE");
          return 2;
        }
        else {
          logD(TAG, "Active Network Other");
          return -1;
        }
      }
      else {
        logD(TAG, "Active Network null");
        return 0;
      }
    }

    return getLegacyNetworkType();
  }

  public static String getModelName() {
    return Build.MODEL;
  }

  public static String getOSVersion() {
    return Build.VERSION.RELEASE;
  }

  public static int getSDKVersion() {
    return Build.VERSION.SDK_INT;
  }

  /**
   * Top edge, in pixels, of the window's visible display frame. This reflects the space taken by
   * the status bar at the moment of the call.
   */
  public static int getStatusBarHeight_static() {
    MainActivity activity = getInstance();
    Rect rectangle = new Rect();
    Window window = activity.getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
    return rectangle.top;
  }

  /**
   * Returns an empty string when no URL-scheme Uri is stored, so callers never receive null.
   */
  public static String getURLSchemeUriString() {
    logI(TAG, " ACTION_VIEW");
    if (urlSchemeUri == null) {
      return "";
    }
    else {
      logI(TAG, " ACTION_VIEW_2" + urlSchemeUri);
      return urlSchemeUri.toString();
    }
  }

  private static String usedMemoryText = "";
  public static String getUsedMemory() {
    return usedMemoryText;
  }

  /**
   * Uses NetworkInfo for releases before Q. A network that exists but is not connected counts as
   * 0, the same as having no network.
   */
  private static int getLegacyNetworkType() {
    ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();

    if(info != null) {
      if(info.isConnected() == false) {
        logD(TAG, "Active Network NoConnected");
        return 0;
      }
      else if(info.getType() == ConnectivityManager.TYPE_WIFI) {
        logD(TAG, "Active Network WIFI");
        return 1;
      }
      else if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
        logD(TAG, "Active Netrowk MOBILE");
        return 2;
      }
      else {
        logD(TAG, "Active Network Other");
        return -1;
      }
    }

    return 0;
  }

  /**
   * Back handler registered with OnBackInvokedDispatcher on Android 13 and later. Open touches are
   * cancelled first so the game does not keep a finger down. The back press goes to the web view
   * helper, and only if that does not consume it is it forwarded to the render thread.
   */
  private void handleBackKey() {
    GLApplication.instance().cancelAllTouches(SystemClock.uptimeMillis());
    if (!YWPWebViewHelper2.onKeyDownBack()) {
      controller.sendBackKey();
    }
  }

  /**
   * true adds FLAG_KEEP_SCREEN_ON and false clears it. The window change is posted to the UI
   * thread, so this can be called from any thread.
   */
  public static void idelTimerDisabled(boolean disabled) {
    getInstance().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        //UI thread
        if(Looper.myLooper() == Looper.getMainLooper()) {
          if(disabled) {
            MainActivity.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
          else {
            MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
        }
      }
    });
  }

  /**
   * Package presence is tested with getApplicationInfo. Any exception, not only
   * NameNotFoundException, is reported as absent.
   */
  public static boolean isPackageExist(String packageName) {
    try {
      getInstance().getPackageManager().getApplicationInfo(packageName, 0);
      logD(TAG, packageName + " exist");
      return true;
    } catch (PackageManager.NameNotFoundException exception) {
      logD(TAG, packageName + " not exist");
      return false;
    } catch (Exception exception) {
      logD(TAG, packageName + " not exist (error)");
      return false;
    }
  }

  /**
   * Used up to Android P. It copies the file into the public Pictures directory under imageName
   * and then asks the media scanner to index the copy so galleries can list it. It returns false
   * if the source is missing or the copy throws.
   */
  private boolean saveImageLegacy() {
    File temp = new File(imagePath);
    if (!temp.exists()) return false;
    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
    File fileCopy = new File(path, imageName);
    try (
      FileInputStream fis = new FileInputStream(temp);
      FileOutputStream fos = new FileOutputStream(fileCopy);
      FileChannel inChannel = fis.getChannel();
      FileChannel outChannel = fos.getChannel())
    {
      outChannel.transferFrom(inChannel, 0, inChannel.size());
    } catch (IOException e) { return false; }
    MediaScannerConnection.scanFile(activity, new String[]{fileCopy.getAbsolutePath()}, null, null);
    return true;

  }

  /**
   * Used from Android Q on. The MediaStore row is inserted with IS_PENDING set to 1, so other apps
   * do not see a half-written image. The bytes are copied through a write descriptor, and the flag
   * is then cleared with an update. Any exception along the way returns false.
   */
  private boolean saveImageToMediaStore() {
    ParcelFileDescriptor parcelFileDescriptor = null;
    Uri savedUri;

    try {
      ContentResolver resolver = activity.getContentResolver();
      File temp = new File(imagePath);
      // A missing source file is turned into an exception so it leaves through the same catch and
      // returns false.
      if (!temp.exists()) throw new FileNotFoundException();

      Uri collection;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      } else {
        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      }

      ContentValues contentValues = new ContentValues();
      contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
      contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
      contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
      savedUri = resolver.insert(collection, contentValues);
      if (savedUri == null) throw new NullPointerException();
      parcelFileDescriptor = resolver.openFileDescriptor(savedUri, "w");
      if (parcelFileDescriptor == null) throw new NullPointerException();

      FileInputStream fis = new FileInputStream(temp);
      FileOutputStream fos = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());

      try (FileChannel inChannel = fis.getChannel(); FileChannel outChannel = fos.getChannel()) {
        outChannel.transferFrom(inChannel, 0, inChannel.size());
      } finally {
        fis.close();
        fos.close();
      }

      parcelFileDescriptor.close();

      // Only IS_PENDING goes into the update. Clearing the values first keeps the update from
      // rewriting the name and MIME type.
      contentValues.clear();
      contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
      resolver.update(savedUri, contentValues, null, null);

    } catch (Exception e) {
      return false;
    } finally {
      if (parcelFileDescriptor != null) {
        try {
          parcelFileDescriptor.close();
        } catch (Exception e) {}
      }
    }

    return true;
  }

  public boolean saveImageToCameraRollImpl() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
      return saveImageLegacy();
    } else {
      return saveImageToMediaStore();
    }
  }

  /**
   * When storage permission is already held, it saves at once, clears the pending path and name,
   * and reports through onSaveImageToCameraRollFinished. Otherwise it only requests permission.
   * The path and name stay set for onRequestPermissionsResult, which completes the save and sends
   * the same callback.
   */
  public static void saveImageToCameraRoll(String path, String name) {
    activity.imagePath = path;
    activity.imageName = name;
    if (PermissionHelper.hasStoragePermission(activity)) {
      boolean saved = activity.saveImageToCameraRollImpl();
      activity.imagePath = "";
      activity.imageName = "";
      onSaveImageToCameraRollFinished(saved);
      return;
    }
    // the result arrives in onRequestPermissionsResult
    PermissionHelper.requestStoragePermission(activity);
  }

  /**
   * Offset subtracted from touch Y values in onTouchEvent. It is 75 only on listed models while
   * the status bar is shown, and 0 in all other cases.
   */
  public int getStatusBarHeight() {
    if (!showStatusModel) return 0;

    if (statusBarVisible) {
      return 75;
    } else {
      return 0;
    }
  }

  private boolean showStatusModel = false;
  /**
   * Set in onCreate for the models in editTextPosFixModelList and exposed through
   * isEditTextPosFixModel.
   */
  private boolean editTextPosFixModel = false; // 着脱で入力済みの文字を再入力するとオフセットがおかしくなる事があるか

  public boolean isEditTextPosFixModel() {
    return editTextPosFixModel;
  }

  public boolean isShowStatusModel() {
    return showStatusModel;
  }

  /**
   * Render thread that owns the native application. It is created in onCreate before init, because
   * init attaches the surface to it. It stays null in test mode.
   */
  private RenderThread controller = null;

  private YWPEditBoxHandler editBoxHandler = null;
  private YWPSoundHelper soundHelper = null;
  private YWPWebViewHelper2 webViewHelper = null;
  private YWPBluetoothHelper bluetoothHelper = null;
  private YWPHeadsetHelper headsetHelper = null;
  private YWPRingerHelper ringerHelper = null;

  private static BatteryInfo batteryInfo = null;

  /**
   * Static, so it outlives a recreated activity within the same process. onCreate compares it with
   * the current configuration to decide whether a restart dialog is needed.
   */
  private static Configuration lastConfiguration = null;

  static private native int nativeRunTests();

  public native static void onSaveImageToCameraRollFinished(boolean saved);
  public native static void onNotificationsRequestFinished();
  public native static void onBluetoothRequestFinished();
  // 動画の再生完了時
  private native static void nativeOnCompletion(int code);

  private int statusBarOffset = 0;

  /**
   * 現在の端末状況のBatteryInfoを保持します
   */
  public static void resetBatteryInfo() {
    // none instantiated
    if(batteryInfo == null) {
      // Created lazily through getInstance(), so an activity must exist when this first runs.
      batteryInfo = MainActivity.getInstance().new BatteryInfo();
    }

    IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    // Registering with a null receiver only returns the current sticky battery broadcast and does
    // not subscribe to later changes. Each call is therefore a fresh one-off snapshot.
    Intent batteryStatus = MainActivity.getInstance().registerReceiver(null, batteryFilter);

    // With no sticky broadcast the previous values are kept. On the first call these are the zero
    // defaults.
    if(batteryStatus == null) {
      return;
    }

    batteryInfo.level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    batteryInfo.status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
    batteryInfo.technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
    batteryInfo.temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
    batteryInfo.voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
  }

  /**
   * Builds a full-size FrameLayout holding one SurfaceView, makes it the content view and hands
   * the surface to the controller. The controller must already exist when this runs.
   */
  public void init() {
    // initialize view
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    contentLayout = new FrameLayout(this);
    contentLayout.setLayoutParams(params);
    SurfaceView surfaceView = new SurfaceView(getApplicationContext());
    contentLayout.addView(surfaceView);
    //Android15への対応
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      // From Android 15 on, the layout is padded by the system bar insets so the surface is not
      // drawn under the status or navigation bar. The insets are returned unchanged so child views
      // still receive them.
      ViewCompat.setOnApplyWindowInsetsListener(contentLayout, (v, insets) -> {
        int topPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        int bottomPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
        v.setPadding(0, topPadding, 0, bottomPadding);
        return insets;
      });
    }
    YWPQRCodeHelper.init(this, contentLayout, surfaceView);
    setContentView(contentLayout);
    controller.attachToSurfaceView(surfaceView);
  }

  public static void loadRewardedVideoAdInterchange() {
    YWPAdsManager.loadRewardedVideoAdInterchange();
  }

  public static void loadRewardedVideoAdNotEnough() {
    YWPAdsManager.loadRewardedVideoAdNotEnough();
  }

  public static void loadRewardedVideoAdSendToPost() {
    YWPAdsManager.loadRewardedVideoAdSendToPost();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Consumes only the back key's ACTION_DOWN and returns true for it. The web view helper gets
    // the first chance to handle it, and otherwise the render thread receives the back key. The
    // matching ACTION_UP and all other keys go to the default dispatch.
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (!YWPWebViewHelper2.onKeyDownBack()) {
        controller.sendBackKey();
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    logD(TAG, "[onActivityResult] start! requestCode:" + requestCode + ", resultCode:" + resultCode + ", intent:" + data);
    super.onActivityResult(requestCode, resultCode, data);

    // Any movie result clears movieLaunched. Only RESULT_OK clears moviePending and sends the code
    // from the "result" extra to native code. A movie that ends any other way stays pending and is
    // started again by the next onResume.
    if (requestCode == REQUEST_CODE_MOVIE) {
      movieLaunched = false;
      if (resultCode == RESULT_OK) {
        logD(TAG, "[YWPMoviePlayer] activity success!");
        int code = data.getIntExtra("result", 0);
        moviePending = false;
        nativeOnCompletion(code);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String modeToRun = null;
    Intent intent = getIntent();
    if(intent != null) {
      modeToRun = intent.getStringExtra("MODE");
    }
    // Test mode runs the native tests on a background thread and then finishes the task. It
    // returns before the controller and helpers are created, which is why the other lifecycle
    // methods return early when testMode is set.
    if("test".equals(modeToRun)){
      testMode = true;
      // Run all tests and when they are completed finish the activity.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            MainActivity.runTests();
          } catch(final UnsatisfiedLinkError e) {
            e.getMessage();
          }
          MainActivity.this.finishAffinity();
        }
      }, "YWPTestRunner").start();
      return;
    }

    boolean restartRequired = false;
    // On a recreation in the same process, a configuration different from the stored one shows a
    // blocking restart dialog. In that case the render thread is built but never started.
    if (lastConfiguration != null) {
      Configuration conf = new Configuration(getResources().getConfiguration());
      if (!lastConfiguration.equals(conf)){
        showTerminalChangedDialog();
        restartRequired = true;
      }
    }

    lastConfiguration = new Configuration(getResources().getConfiguration());

    YWPKPaymentHelper.init(this);
    // The static reference is set before the controller, init and helpers are created, because the
    // static entry points they may call go through getInstance().
    MainActivity.activity = this;
    GLApplication glApplication = new NDKApplication();
    glApplication.platform.context = this;
    controller = new RenderThread(glApplication);

    init();

    // Exact Build.MODEL matches. A listed model turns on the status-bar offset behaviour used by
    // getStatusBarHeight and showStatusBar.
    List<String> statusBarModelList = new ArrayList<String>(Arrays.asList("401SO","SO-01G","D6603","D6616","D6643","D6653","L55t","L55u","SOL26"));
    List<String> editTextPosFixModelList = new ArrayList<String>(Arrays.asList("T00P","L-03K"));
    String thisModel = Build.MODEL;

    if ( statusBarModelList.indexOf(thisModel) != -1 ) {
      showStatusModel = true;
    }

    if ( editTextPosFixModelList.indexOf(thisModel) != -1)
    {
      editTextPosFixModel = true;
    }

    editBoxHandler = new YWPEditBoxHandler(this);

    if (webViewHelper == null) {
      webViewHelper = new YWPWebViewHelper2(contentLayout);
    }

    if (soundHelper == null) {
      soundHelper = new YWPSoundHelper();
    }
    if(bluetoothHelper == null) {
      bluetoothHelper = new YWPBluetoothHelper(this);
    }
    if (headsetHelper == null) {
      headsetHelper = new YWPHeadsetHelper(this);
    }
    if (ringerHelper == null) {
      ringerHelper = new YWPRingerHelper(this);
    }
    // Passing null makes the handler read getIntent(), so a launch by a VIEW intent stores its Uri
    // and notifies the render thread before it has been started.
    handleUrlSchemeIntent(null);
    //PubMatic
    POBApplicationInfo applicationInfo = new POBApplicationInfo();
    try{
      URL url = new URL("https://play.google.com/store/apps/details?id=com.example.sgf");
      applicationInfo.setStoreURL(url);
    }catch (MalformedURLException e1){
      e1.printStackTrace();
    }
    OpenWrapSDK.setApplicationInfo(applicationInfo);
    YWPAdManager.onCreateAd();
    YWPAppGuard.setCallback();
    YWPAppGuard.setUserId("");
    // The render thread is started only after every helper exists. It is skipped when a restart is
    // required, since the dialog then ends the process.
    if (!restartRequired) {
      controller.start();
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          this::handleBackKey
      );
    }

    new YWPAdsManager(this).initialize();
    // Stores the launch intent's data whatever its action, replacing the value set by
    // handleUrlSchemeIntent. A launch without data leaves the stored Uri null.
    setmUrlSchemeUri(getIntent().getData());
  }

  private void showTerminalChangedDialog() {
    showRestartRequiredDialog(
      "端末設定の変更",
      "端末の設定が変更されました\nアプリを再起動してください"
    );
  }

  /**
   * The dialog cannot be dismissed. Its only button kills the process.
   */
  public void showRestartRequiredDialog(String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        terminateProcess();
      }
    });
    builder.show();
  }

  public static void terminateProcess() {
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  /**
   * Shuts the render thread down and releases the payment helper. Afterwards the static reference
   * is cleared, so any static entry point called later will find no activity.
   */
  @Override
  protected void onDestroy() {
    if (testMode) {
      super.onDestroy();
      return;
    }


    super.onDestroy();
    controller.shutdown();
    YWPKPaymentHelper.destroy();
    MainActivity.activity = null;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent() calls return this new intent rather than the launch
    // intent.
    setIntent(intent);
    handleUrlSchemeIntent(intent);
    YWPAdManager.onNewIntent();
  }

  /**
   * Acts only on ACTION_VIEW. For that action it stores the intent's Uri, which may be null, and
   * asks the render thread to handle it.
   */
  private void handleUrlSchemeIntent(Intent intent) {
    Intent launchIntent = (intent != null) ? intent : getIntent();
    if (launchIntent == null) return;

    final String action = launchIntent.getAction();
    if (Intent.ACTION_VIEW.equals(action)) {
      setmUrlSchemeUri(launchIntent.getData());
      controller.sendOpenUrl();
    }
  }

  @Override
  protected void onPause() {
    if (testMode) {
      super.onPause();
      return;
    }

    super.onPause();

    // The render thread is paused before the helpers are suspended.
    controller.pause();

    if (soundHelper != null) {
      YWPSoundHelper.suspend();
    }
    if (bluetoothHelper != null) {
      bluetoothHelper.pause();
    }
    if (headsetHelper != null) {
      headsetHelper.pause();
    }
    if (ringerHelper != null) {
      ringerHelper.pause();
    }
    YWPKPaymentHelper.pause();
    // requestFinishが呼ばれたらデータを破棄する.
    if (isFinishing()) {
      controller.shutdown();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    logD(TAG, "onRequestPermissionsResult");
    // Code 3 completes a save started by saveImageToCameraRoll. It always sends the native
    // callback, with false when permission was denied or the request was cancelled with empty
    // results. Code 10001 reports the camera grant. Codes 1 and 2 notify native code only when
    // results are present.
    if (requestCode == 3) {
      boolean saved = false;
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        saved = saveImageToCameraRollImpl();
      }
      imagePath = "";
      imageName = "";
      onSaveImageToCameraRollFinished(saved);
    } else if(requestCode == 10001){
      final boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
      CameraPreviewHelper.onPermissionResult(granted);
    } else if (grantResults.length > 0) {
      if (requestCode == 1) {
        PermissionHelper.onBluetoothPermissionResult(this);
        onBluetoothRequestFinished();
      } else if (requestCode == 2) {
        onNotificationsRequestFinished();
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume() {
    if (testMode) {
      super.onResume();
      return;
    }

    super.onResume();

    // Rendering resumes before the helpers, and a movie left pending by a non-OK result is then
    // started again. Because movieLaunched was cleared in onActivityResult, that relaunch is not
    // skipped.
    controller.resumeRendering();

    if (soundHelper != null) {
      YWPSoundHelper.resume();
    }
    if (bluetoothHelper != null) {
      bluetoothHelper.resume();
    }
    if(headsetHelper != null) {
      headsetHelper.resume();
    }
    if(ringerHelper != null) {
      ringerHelper.resume();
    }
    YWPAdManager.onResumeAd();
    if (moviePending) {
      playMovie(movieFileName, movieVolume, movieIsTouchNg, movieIsEvent);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    // Each pointer adds three ints: id, x, and y minus the status-bar offset. With two fingers
    // moving, counter ends at 6 and the array is {id0, x0, y0, id1, x1, y1}.
    int pointerCount = motionEvent.getPointerCount();
    int size = pointerCount * 3;

    int[] points = new int[size];

    int actionPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
    int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;

    int counter = 0;
    int statusBarHeight = getStatusBarHeight();
    long eventTime = motionEvent.getEventTime();


    for (int i = 0; i < pointerCount; i++) {
      int pointerId = motionEvent.getPointerId(i);

      // For POINTER_DOWN and POINTER_UP only the pointer that changed is packed. With two fingers
      // and one lifting, counter is 3 even though the array has room for 6, so receivers must use
      // counter rather than the array length.
      if (actionPointerId != pointerId && (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN)) {
        continue;
      }

      points[counter++] = pointerId;
      points[counter++] = (int)motionEvent.getX(i);
      points[counter++] = (int)motionEvent.getY(i) - statusBarHeight;
    }

    // Both DOWN and POINTER_DOWN map to BEGAN, and both UP and POINTER_UP map to ENDED. Any other
    // action is consumed without being forwarded.
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // Down
        GLApplication.instance().onTouchEvent(GLApplication.TOUCH_EVENT_BEGAN, eventTime, points, counter);
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        // Down
        GLApplication.instance().onTouchEvent(GLApplication.TOUCH_EVENT_BEGAN, eventTime, points, counter);
        break;
      case MotionEvent.ACTION_MOVE:
        GLApplication.instance().onTouchEvent(GLApplication.TOUCH_EVENT_MOVED, eventTime, points, counter);
        break;
      case MotionEvent.ACTION_UP:
        GLApplication.instance().onTouchEvent(GLApplication.TOUCH_EVENT_ENDED, eventTime, points, counter);
        break;
      case MotionEvent.ACTION_POINTER_UP:
        // Up
        GLApplication.instance().onTouchEvent(GLApplication.TOUCH_EVENT_ENDED, eventTime, points, counter);
        break;
      case MotionEvent.ACTION_CANCEL:
        GLApplication.instance().onTouchEvent(GLApplication.TOUCH_EVENT_CANCELLED, eventTime, points, counter);
        break;
      default:
        break;
    }

    return true;
  }

  @Override
  public void onTrimMemory(int level) {
    // Stores free and used heap bytes as text for getFreeMemory and getUsedMemory, and then passes
    // event 5 to the native application.
    Runtime runtime = Runtime.getRuntime();
    freeMemoryText = Long.toString(runtime.freeMemory());
    usedMemoryText = Long.toString(runtime.totalMemory() - runtime.freeMemory());
    GLApplication.instance().doEvent(5);

    logI(TAG, "{deviceName : " + Build.DEVICE + ",usedMemory : " + usedMemoryText + ",freeMemory : " + freeMemoryText + "}");
  }

  /**
   * Sets the static Uri shared with getURLSchemeUriString. A null value clears any stored Uri.
   */
  public void setmUrlSchemeUri(Uri uri){
    urlSchemeUri = uri;
    if (urlSchemeUri != null){
      logI(TAG, "OpenURL_String : " + urlSchemeUri);
    }
  }

  /**
   * true clears FLAG_FULLSCREEN so the status bar can show, and false sets it again.
   */
  private static void setFullscreenFlag(boolean clearFullscreen) {
    if (clearFullscreen == true) {
      getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    else {
      getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  /**
   * ムービーを再生する
   * @param filePath ムービーファイルパス
   * @param volume 音量
   */
  public static void playMovie(String filePath, double volume, boolean isTouchNg, boolean isEvent) {
    // While a player activity is running, further requests are dropped, and their parameters are
    // not stored.
    if (movieLaunched) {
      logD(TAG, "[playMovie] skip: movie player already launched");
      return;
    }
    // Parameters are saved before launching so that onResume can start the same movie again if the
    // player does not return RESULT_OK.
    moviePending = true;
    movieFileName = filePath;
    movieVolume = volume;
    movieIsEvent = isEvent;
    movieIsTouchNg = isTouchNg;

    logD(TAG, "[playMovie] start!");

    // The touch setting is written to a static field on the player as well as into an extra.
    YWPMoviePlayer.mIsTouchNg = isTouchNg;

    Intent intent = new Intent(activity, YWPMoviePlayer.class);
    intent.putExtra("VOLUME", volume);
    intent.putExtra("FILENAME", filePath);
    intent.putExtra("ISEVENT", isEvent);
    intent.putExtra("ISTOUCHNG", isTouchNg);
    movieLaunched = true;
    activity.startActivityForResult(intent, REQUEST_CODE_MOVIE);
  }

  /**
   * シェア
   */
  public static void shareToOtherApps(String message, String path) {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    // An empty or null path sends plain text only. Otherwise the file is shared as a PNG through
    // the FileProvider authority packageName + ".fileprovider".
    if (TextUtils.isEmpty(path)) {
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, message);
    }
    else {
      Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
      sendIntent.putExtra(Intent.EXTRA_STREAM,imageUri);
      if (!TextUtils.isEmpty(message))
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
      sendIntent.setDataAndType(imageUri, "image/png");

      final String[] mimeType = {"image/png"};
      final ClipData.Item item =
        new ClipData.Item(TextUtils.isEmpty(message) ? null : message, null, null, imageUri);

      // The Uri is also placed in ClipData so that FLAG_GRANT_READ_URI_PERMISSION covers it for
      // the app picked in the chooser.
      ClipData clipData = new ClipData(null, mimeType, item);
      sendIntent.setClipData(clipData);
      sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    Intent shareIntent = Intent.createChooser(sendIntent, null);
    activity.startActivity(shareIntent);
  }

  /**
   * Opens the URL with ACTION_VIEW only after the fixed package is found installed. A missing
   * package or a failed start throws into the catch and returns false.
   */
  public static boolean sendLine(String url) {
    try {
      activity.getPackageManager().getApplicationInfo("jp.naver.line.android"
        , PackageManager.GET_META_DATA);
      Intent intent = new Intent(); // Intentクラスのインスタンス
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData( Uri.parse(url) );
      activity.startActivity(intent);  // Intentの送信。アプリが起動されます
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * システムジェスチャー排除範囲をリセット
   */
    public static void removeSystemGestureExclusion() {
      getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // An empty list removes every exclusion rectangle that setSystemGestureExclusion set
            // earlier.
            List<Rect> exclusions = Collections.emptyList();
            View parentView = MainActivity.getActivity().getWindow().getDecorView();
            ViewCompat.setSystemGestureExclusionRects(parentView, exclusions);
            parentView.forceLayout();
          }
        }
      });
  }

  /**
   * システムジェスチャー排除範囲を設定
   * @param height 画面上からの高さ
   */
  public static void setSystemGestureExclusion(final int height) {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {

          View parentView = MainActivity.getActivity().getWindow().getDecorView();

          List<Rect> exclusions = new ArrayList<>();
          DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
          // The band height is 200 dp turned into pixels, and the rectangle then starts at height.
          // With densityDpi 480 and height 100, this gives 480 / 160 × 200 = 600 and then 700, so
          // the excluded rect is (0, 100, width, 700).
          int exclusionHeight = (int) (metrics.densityDpi / 160.0F * 200.0F);
          exclusionHeight += height;

          // The decor view width is read when the task runs. If the view has not been laid out
          // yet, it is 0.
          int width = MainActivity.getActivity().getWindow().getDecorView().getWidth();
          Rect exclusion = new Rect(0, height, width, exclusionHeight);
          exclusions.add(exclusion);
          ViewCompat.setSystemGestureExclusionRects(parentView, exclusions);
          parentView.forceLayout();
        }
      });
    }
  }

  /**
   * Bluetoothパーミッションをリクエスト
   */
  public static void requestBluetoothPermission() {
    PermissionHelper.requestBluetoothPermission(activity);
  }

  /**
   * プッシュ通知パーミッションをリクエスト
   */
  public static void requestNotificationsPermission() {
    PermissionHelper.requestNotificationsPermission(activity);
  }

  /**
   * リワード広告の表示
   */
  public static void showRewardedVideoAd() {
    YWPAdsManager.showRewardedVideoAd();
  }

  /**
   * ステータスバーを表示／非表示
   */
  public static void showStatusBar(final boolean value) {
    // Has no effect on models outside the status-bar list, so statusBarVisible stays false there.
    if (!getInstance().isShowStatusModel()) return;

    getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        //UI thread
        if(Looper.myLooper() == Looper.getMainLooper()) {

          setStatusBarVisible(value);

          // From Android R on, showing reveals the status and navigation bars, and hiding makes
          // them transient bars that appear on swipe. Older releases use the fullscreen flag,
          // where true clears FLAG_FULLSCREEN.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (value) {
              WindowInsetsController insetsController = getInstance().getWindow().getInsetsController();
              if (insetsController != null) {
                  insetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                  insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE);
              }
            }
            // スクリーンモードでのステータスバー非表示処理
            else {
              WindowInsetsController insetsController = getInstance().getWindow().getInsetsController();
              if (insetsController != null) {
                  insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                  insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
              }

            }
          }
          else {
            // ステータス表示処理
            setFullscreen(value);
          }
          // Hiding the bar also resets statusBarOffset to 0.
          if (value == false) {
            setStatusBarOffset(getInstance(), 0);
          }
        }
      }
    });
  }

  static void setStatusBarOffset(MainActivity activity, int value) {
    activity.statusBarOffset = value;
  }

  public static boolean shouldRequestBluetoothPermission() {
    return PermissionHelper.shouldRequestBluetoothPermission(activity);
  }

}
