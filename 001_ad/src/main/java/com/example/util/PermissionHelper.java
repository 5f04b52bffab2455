package com.example.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.sgf.MainActivity;

/**
 * Runtime permissions MainActivity asks for. The answers come back to
 * MainActivity.onRequestPermissionsResult under these request codes. Where Android asks nothing
 * (the permission is not a runtime one on this API level), the engine is told it is done at once,
 * as the answer would have told it.
 */
public class PermissionHelper {
    static final int REQUEST_BLUETOOTH = 1;
    static final int REQUEST_NOTIFICATIONS = 2;
    static final int REQUEST_STORAGE = 3;

    private static boolean granted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** From API 29 the image goes in through MediaStore, which needs no permission. */
    public static boolean hasStoragePermission(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || granted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    /** Bluetooth connections are a runtime permission from API 31 on. */
    public static boolean shouldRequestBluetoothPermission(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted(activity, Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static void requestBluetoothPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH);
        } else {
            onBluetoothPermissionResult(activity);
            MainActivity.onBluetoothRequestFinished();
        }
    }

    /** Once Bluetooth may be read, whether Bluetooth audio is connected is looked at again. */
    public static void onBluetoothPermissionResult(Activity activity) {
        YWPBluetoothHelper.update(activity);
    }

    /** Notifications are a runtime permission from API 33 on. */
    public static void requestNotificationsPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        } else {
            MainActivity.onNotificationsRequestFinished();
        }
    }
}
