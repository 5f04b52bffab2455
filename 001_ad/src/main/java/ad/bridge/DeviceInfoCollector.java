/*
 * Gathers device readings (memory, received traffic, Wi-Fi link state and screen size) into JSON
 * objects, using keys held in static fields. Screen size lives in one lazily created, process-wide
 * deviceInfo object that updateScreenSize fills in. Wi-Fi data is cached in volatile statics and
 * reused for a lifetime read from ConfigStore. Most collectors catch failures and log them through
 * AdQualityLogger, but collectWifiInfo and mergeSharedInfo let exceptions reach the caller.
 */
package ad.bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ironsource.adqualitysdk.sdk.StringFog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceInfoCollector {
    /**
     * Tag passed to every AdQualityLogger call in this class.
     */
    public static final String logTag = StringFog.decrypt("", "");
    public static final String rxRateKey = StringFog.decrypt("", "");
    public static final String rxTotalKey = StringFog.decrypt("", "");
    public static final String availMemKey = StringFog.decrypt("", "");
    public static final String thresholdKey = StringFog.decrypt("", "");
    public static final String lowMemoryKey = StringFog.decrypt("", "");
    public static final String totalMemKey = StringFog.decrypt("", "");
    public static final String widthKey = StringFog.decrypt("", "");
    public static final String heightKey = StringFog.decrypt("", "");
    public static final String extraKeyJ = StringFog.decrypt("", "");
    public static final String supplicantStateKey = StringFog.decrypt("", "");
    public static final String rssiKey = StringFog.decrypt("", "");
    public static final String linkSpeedKey = StringFog.decrypt("", "");
    public static final String timestampKey = StringFog.decrypt("", "");
    public static final String extraKeyO = StringFog.decrypt("", "");
    public static final String extraKeyP = StringFog.decrypt("", "");
    public static final String extraKeyQ = StringFog.decrypt("", "");
    public static final String extraKeyR = StringFog.decrypt("", "");
    public static final String extraKeyS = StringFog.decrypt("", "");
    public static final String extraKeyT = StringFog.decrypt("", "");
    public static final String extraKeyU = StringFog.decrypt("", "");
    public static final String extraKeyV = StringFog.decrypt("", "");
    public static final String extraKeyW = StringFog.decrypt("", "");
    public static final String extraKeyX = StringFog.decrypt("", "");
    public static final String extraKeyY = StringFog.decrypt("", "");
    public static final String extraKeyZ = StringFog.decrypt("", "");
    /**
     * Last Wi-Fi snapshot, and the elapsedRealtime at which it was taken. collectWifiInfo both
     * reads and writes these.
     */
    public static volatile JSONObject cachedWifiInfo = null;
    public static volatile long wifiInfoTime = 0;
    /**
     * Created by getDeviceInfo on first use, then changed in place by putScreenSize.
     */
    public static JSONObject deviceInfo = null;
    /**
     * Read in this class only by mergeSharedInfo, under the class lock.
     */
    public static JSONObject sharedInfo = null;

    /**
     * Adds memory figures in mebibytes. 1048576 is 1024 × 1024, so an availMem of 3221225472 bytes
     * is stored as 3072.
     */
    public static void addMemoryInfo(Context context, JSONObject json) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(StringFog.decrypt("", ""));
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            json.put(availMemKey, memoryInfo.availMem / 1048576);
            json.put(thresholdKey, memoryInfo.threshold / 1048576);
            // The low-memory flag is written only when true, so a missing key means false.
            if (memoryInfo.lowMemory) {
                json.put(lowMemoryKey, memoryInfo.lowMemory);
            }
            json.put(totalMemKey, memoryInfo.totalMem / 1048576);
        } catch (Throwable th) {
            AdQualityLogger.logError(logTag, StringFog.decrypt("", "") + th.getLocalizedMessage());
        }
    }

    /**
     * Blocks the calling thread for about 100 ms so it can read the receive byte counter twice. It
     * stores a bytes-per-second rate and the later total.
     */
    public static void addNetworkTraffic(JSONObject json) {
        try {
            long totalRxBytes = TrafficStats.getTotalRxBytes();
            long startMillis = System.currentTimeMillis();
            SystemClock.sleep(100);
            long endMillis = System.currentTimeMillis();
            // If the first read reports UNSUPPORTED, nothing is added to json.
            if (totalRxBytes != TrafficStats.UNSUPPORTED) {
                long totalRxBytesAfter = TrafficStats.getTotalRxBytes();
                // Scales the byte delta to one second. For example, 5000 bytes over 100 ms gives
                // 1000 / 100 × 5000 = 50000.
                json.put(rxRateKey, Math.round((1000.0f / (endMillis - startMillis)) * (totalRxBytesAfter - totalRxBytes)));
                json.put(rxTotalKey, totalRxBytesAfter);
            }
        } catch (Throwable th) {
            AdQualityLogger.logErrorInternal(logTag, logTag, StringFog.decrypt("", ""), th, null, false);
        }
    }

    /**
     * Returns JsonHelper.copy of the cached snapshot. A new snapshot is taken first when the cache
     * is empty or older than the configured lifetime.
     */
    public static JSONObject collectWifiInfo(Context context) throws JSONException {
        // Reuse the cached result while it is younger than the configured lifetime
        if (cachedWifiInfo != null) {
            ConfigStore configStore = (ConfigStore) ConfigRegistry.getConfigStore();
            JSONObject config;
            synchronized (configStore) {
                config = configStore.config;
            }
            // A missing config or a negative value gives 0, which forces a fresh snapshot on every
            // call. With a lifetime of 5000 and a snapshot 3000 ms old, the cache is reused.
            int maxAge = config == null ? 0 : Math.max(0, config.optInt(configStore.wifiInfoTtlKey, 0));
            // Age is measured with elapsedRealtime, so wall-clock changes do not affect expiry.
            // The stored timestamp uses currentTimeMillis instead.
            if (SystemClock.elapsedRealtime() - wifiInfoTime < maxAge) {
                return JsonHelper.copy(cachedWifiInfo, false);
            }
        }
        WifiInfo connectionInfo = ((WifiManager) context.getSystemService(StringFog.decrypt("", ""))).getConnectionInfo();
        JSONObject json = new JSONObject();
        json.put(timestampKey, System.currentTimeMillis());
        // With no connection info, only the timestamp is stored.
        if (connectionInfo != null) {
            json.put(supplicantStateKey, connectionInfo.getSupplicantState());
            // Signal strength and link speed are recorded only once the supplicant state is
            // COMPLETED.
            if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                json.put(rssiKey, connectionInfo.getRssi());
                json.put(linkSpeedKey, connectionInfo.getLinkSpeed());
            }
        }
        cachedWifiInfo = json;
        wifiInfoTime = SystemClock.elapsedRealtime();
        return JsonHelper.copy(cachedWifiInfo, false);
    }

    /**
     * Returns available memory in mebibytes, narrowed to an int, or 0 when the query throws.
     */
    public static int getAvailableMemoryMb(Context context) {
        long availableMb;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(StringFog.decrypt("", ""));
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            availableMb = memoryInfo.availMem / 1048576;
        } catch (Throwable th) {
            AdQualityLogger.logError(logTag, StringFog.decrypt("", "") + th.getLocalizedMessage());
            return 0;
        }
        return (int) availableMb;
    }

    /**
     * The first call creates the shared object with width and height both set to -1. Every later
     * call returns that same instance.
     */
    public static synchronized JSONObject getDeviceInfo() {
        if (deviceInfo == null) {
            JSONObject json = new JSONObject();
            deviceInfo = json;
            try {
                json.put(widthKey, -1);
                deviceInfo.put(heightKey, -1);
            } catch (JSONException unused) {
            }
        }
        return deviceInfo;
    }

    /**
     * Parameter order is height first. The shared object is updated only when both values are
     * positive, so a zero or negative reading leaves the earlier values, or -1, in place.
     */
    public static void putScreenSize(int height, int width) {
        if (height > 0) {
            if (width > 0) {
                try {
                    JSONObject info = getDeviceInfo();
                    info.put(widthKey, width);
                    info.put(heightKey, height);
                } catch (Throwable th) {
                    AdQualityLogger.logErrorInternal(logTag, logTag, StringFog.decrypt("", ""), th, null, false);
                }
            }
        }
    }

    public static synchronized void updateScreenSize(Context context) {
        synchronized (DeviceInfoCollector.class) {
            if (context != null) {
                try {
                    WindowManager windowManager = (WindowManager) context.getSystemService(StringFog.decrypt("", ""));
                    // On API 30 (R) and above, the current window bounds are tried first.
                    if (windowManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
                            if (bounds != null) {
                                putScreenSize(bounds.height(), bounds.width());
                                // Returning here stops the DisplayMetrics fallback from
                                // overwriting the window bounds.
                                return;
                            }
                        } catch (Throwable th) {
                            AdQualityLogger.logErrorInternal(logTag, logTag, StringFog.decrypt("", ""), th, null, false);
                        }
                    }
                    // Reached below API 30, or when no WindowManager is returned, when the bounds
                    // are null, or when the bounds lookup threw.
                    Resources resources = context.getResources();
                    if (resources != null) {
                        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                        if (displayMetrics != null) {
                            putScreenSize(displayMetrics.heightPixels, displayMetrics.widthPixels);
                        }
                    }
                } catch (Throwable th2) {
                    String decrypt = StringFog.decrypt("", "");
                    AdQualityLogger.logErrorInternal(logTag, logTag, decrypt, th2, null, false);
                }
            }
        }
    }

    /**
     * Passes the activity's application context, not the activity itself, to updateScreenSize. A
     * null activity is ignored.
     */
    public static synchronized void updateScreenSizeFromActivity(Activity activity) {
        synchronized (DeviceInfoCollector.class) {
            if (activity != null) {
                updateScreenSize(activity.getApplicationContext());
            }
        }
    }

    /**
     * Merges JsonHelper.copy of sharedInfo into json. The field is read under the class lock, but
     * the copy and the merge run outside it.
     */
    public static void mergeSharedInfo(JSONObject json) {
        JSONObject shared;
        synchronized (DeviceInfoCollector.class) {
            shared = sharedInfo;
        }
        JsonHelper.merge(json, JsonHelper.copy(shared, false), false);
    }
}
