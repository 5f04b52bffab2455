/*
 * Exercises the QR scan flow started by CameraPreviewHelper.startScan and run by YWPQRCodeHelper,
 * with the camera, its preview surface and the permission set up by the test. start registers a
 * back camera or none, grants or withholds the camera permission and clears the log. surfaceUp
 * then fires the surface callbacks a device would send, after which the camera kept in
 * YWPQRCodeHelper's static instance is driven through its shadow with auto-focus and preview
 * frames. Outcomes are read from returnQRCode calls in the log: in these tests 0 follows a found
 * code, 1 a missing camera, 2 a cancel or a denied permission, and 4 repeated empty frames.
 */
package com.example.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.example.sgf.MainActivity;
import com.example.sgf.SgfApp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScanTest {
    @Rule public final SgfApp app = new SgfApp();
    /**
     * Set by start and used by container to find the scan's views.
     */
    private MainActivity activity;

    private MainActivity start(boolean camera, boolean permission) {
        // Cleared first so the no-camera case has no camera registered; when camera is true only a
        // back-facing camera at id 0 is added.
        ShadowCamera.clearCameraInfo();
        if (camera) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
        }
        activity = app.start(null);
        if (permission) {
            // Granted before startScan runs; without it startScan asks for the permission instead,
            // as the denied-permission test shows.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // Clearing the log here means qrCalls sees only calls made after start.
        app.clearLog();
        return activity;
    }

    private ViewGroup container() {
        // The content view's first child is the game's container; the scan adds its preview
        // surface there as child 1, and after a cancel or stop the container holds one child
        // again.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The preview's surface comes up as on a device. */
    private void surfaceUp() {
        // The preview is the AspectSurfaceView at index 1, and its fake holder lets the test play
        // the surface lifecycle by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((YWPQRCodeHelper.AspectSurfaceView) container().getChildAt(1)).getFakeSurfaceHolder();
        // Iterating over a copy keeps the loop valid if a callback changes the holder's callback
        // list while surfaceCreated runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The surface is reported at SgfApp's screen width and height in RGBA_8888.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, SgfApp.WIDTH, SgfApp.HEIGHT);
    }

    private static Camera camera() {
        // Reads the static field instance of YWPQRCodeHelper and then its camera field by
        // reflection; the tests call this only after surfaceUp.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(YWPQRCodeHelper.class, "instance"), "camera");
    }

    private List<String> qrCalls() {
        // Keeps only the lines for QRCode calls, such as analyzeQRCode and returnQRCode, in the
        // order they were logged.
        return app.log().stream().filter(l -> l.contains("QRCode(")).toList();
    }

    @Test
    public void aFrameWithACodeGoesToTheEngineAndCancelEndsTheScan() throws Exception {
        start(true, true);
        CameraPreviewHelper.startScan();
        surfaceUp();
        Camera camera = camera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A successful auto-focus is fed before each frame, in the same order in every test here.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The frame is built at the preview size the camera reports, so its NV21 length of
        // width*height*3/2 matches the preview.
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, "comeback-42"));
        // The decoded text goes first to analyzeQRCode and then to returnQRCode with code 0.
        assertEquals(List.of("analyzeQRCode(\"comeback-42\")", "returnQRCode(0, \"comeback-42\")"), qrCalls());

        YWPQRCodeHelper.cancelScan();
        // Index 2 is the cancel's call, after the two calls for the found code; cancelling also
        // releases the camera and removes the preview from the container.
        assertEquals("returnQRCode(2, \"\")", qrCalls().get(2));
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(1, container().getChildCount());
    }

    @Test
    public void frameAfterFrameWithNoCodeEndsInCode4() throws Exception {
        start(true, true);
        CameraPreviewHelper.startScan();
        surfaceUp();
        Camera camera = camera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Eleven rounds, i from 0 to 10: the log must stay free of QRCode calls before every
        // round, so the scan gives up only after the eleventh empty frame.
        for (int i = 0; i <= 10; i++) {
            assertEquals(List.of(), qrCalls());
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
            // A zero-filled NV21 buffer of the preview's length shows no code, so each decode
            // finds nothing.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        }
        assertEquals(List.of("returnQRCode(4, \"\")"), qrCalls());
    }

    @Test
    public void theEngineRestartsAStoppedScanFromItsOwnThread() throws Exception {
        start(true, true);
        CameraPreviewHelper.startScan();
        surfaceUp();
        YWPQRCodeHelper.stopScan();
        assertEquals(1, container().getChildCount());
        // restartPreviewDelayed runs on a thread other than the main one, as an engine call would;
        // any exception there is wrapped in an AssertionError by the thread's handler.
        Thread engine = new Thread(YWPQRCodeHelper::restartPreviewDelayed);
        engine.setUncaughtExceptionHandler((t, e) -> { throw new AssertionError(e); });
        engine.start();
        engine.join();
        // The main looper is run a second of fake time forward so any delayed work the restart
        // posted there executes before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the restart a new preview surface sits at index 1 of the container again.
        assertTrue(container().getChildAt(1) instanceof YWPQRCodeHelper.AspectSurfaceView);
    }

    @Test
    public void noCameraIsReported() {
        start(false, true);
        CameraPreviewHelper.startScan();
        surfaceUp();
        // With no camera registered, bringing the surface up gives only code 1 with empty text.
        assertEquals(List.of("returnQRCode(1, \"\")"), qrCalls());
    }

    @Test
    public void aDeniedCameraPermissionCancelsTheScan() {
        start(true, false);
        CameraPreviewHelper.startScan();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(request.requestedPermissions));
        // The test answers the camera request itself with a denial under the same request code,
        // which ends the scan with code 2, as a cancel does.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("returnQRCode(2, \"\")"), qrCalls());
    }

    /** An NV21 preview frame showing a QR code of text in its middle. */
    private static byte[] frame(int width, int height, String text) throws Exception {
        // NV21 holds a full-size luma plane followed by interleaved chroma at half size, hence
        // width*height*3/2 bytes; only the luma plane is drawn.
        byte[] yuv = new byte[width * height * 3 / 2];
        // 128 in the chroma bytes means no colour; the luma bytes are all overwritten below.
        Arrays.fill(yuv, (byte) 128);
        // The code is a square three quarters of the height wide; a 640x480 preview gives a
        // 360-pixel code.
        int side = height * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The offsets centre the code: for 640x480 they are (640-360)/2=140 and
                // (480-360)/2=60, so pixel (140, 60) is the code's top-left corner.
                int cx = x - (width - side) / 2, cy = y - (height - side) / 2;
                boolean black = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                // Dark modules get luma 0 and everything else 255, giving a black-on-white code
                // for the decoder.
                yuv[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return yuv;
    }
}
