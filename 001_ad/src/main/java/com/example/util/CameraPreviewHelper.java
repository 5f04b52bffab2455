package com.example.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.sgf.MainActivity;

/**
 * The camera permission gate of the QR scan (YWPQRCodeHelper). The engine starts a scan here:
 * with the CAMERA permission the scan starts at once, else it is asked for under request code
 * 10001, whose answer MainActivity.onRequestPermissionsResult hands to onPermissionResult.
 */
public class CameraPreviewHelper {
    static final int REQUEST_CAMERA = 10001;

    public static void startScan() {
        Activity activity = MainActivity.getInstance();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            YWPQRCodeHelper.startScan();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    /** Granted: the scan starts. Denied: the scan is cancelled, which the engine hears as code 2. */
    public static void onPermissionResult(boolean granted) {
        if (granted) {
            YWPQRCodeHelper.startScan();
        } else {
            YWPQRCodeHelper.cancelScan();
        }
    }
}
