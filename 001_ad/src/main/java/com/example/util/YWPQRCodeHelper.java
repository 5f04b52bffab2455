/*
 * Runs a one-shot QR scan with the legacy camera API and reports each outcome to native code
 * through returnQRCode. The static entry points need init to run first, and they post their work
 * to the UI thread. startScan adds a preview view. Its surfaceCreated opens a camera, and its
 * surfaceChanged configures that camera once, starts the preview and requests autofocus. Each
 * focus completion asks for one preview frame, onPreviewFrame decodes the central square of that
 * frame with ZXing, and a miss triggers another focus, up to ten retries. stopScan and cancelScan
 * tear down the view and the camera, but only cancelScan clears previewRunning, which gates
 * restartPreviewDelayed.
 */
package com.example.util;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

public class YWPQRCodeHelper implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback {

    /**
     * Single shared helper created by init; every static entry point dereferences it, so init must
     * run before any of them.
     */
    private static YWPQRCodeHelper instance;
    private Activity activity;

    /**
     * Result channel to native code: 0 with the decoded text, 1 when the device has no camera, 2
     * on cancel, 3 when analyzeQRCode rejects the text, 4 after the retry limit, and 5 on camera
     * setup failures.
     */
    private static native void returnQRCode(int errorNo, String code);
    /**
     * A return of 0 or 1 makes the text a success; any other value is reported as code 3.
     */
    private static native int analyzeQRCode(String code);

    private FrameLayout previewContainer;

    private Camera camera;
    private int cameraId = 0;
    /**
     * On-screen preview shape, swapped in portrait; 0 means surfaceChanged has not yet configured
     * the currently opened camera.
     */
    private int previewWidth = 0, previewHeight = 0;
    private AspectSurfaceView preview;
    /**
     * previewRunning lets stopScan and restartPreviewDelayed act; focusPending marks a
     * focus-then-frame request that is still outstanding and that teardown must cancel.
     */
    private boolean previewRunning, focusPending;
    /**
     * Decode retries in the current scan; onPreviewFrame stops retrying once this reaches 10.
     */
    private int autoFocusAttempts;
    private final static String TAG = YWPQRCodeHelper.class.getSimpleName();

    // 初始化
    public static void init(
            Activity context,
            FrameLayout previewContainer,
            SurfaceView preview) {
        instance = new YWPQRCodeHelper();
        instance.activity = context;
        instance.previewContainer = previewContainer;

        // The passed view is only marked to draw above other surfaces; the camera preview goes
        // into a new view that startPreview creates.
        preview.setZOrderMediaOverlay(true);
    }

    // 扫码开始
    public static void startScan() {
        instance.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no view this is a fresh start: creating the view leads through
                // surfaceCreated and surfaceChanged, and surfaceChanged starts focusing because
                // focusPending is set below, before those callbacks run. With a view already
                // present the camera is live, so focusing restarts with the retry count back at 0.
                if (instance.preview == null) {
                    instance.startPreview();
                    instance.previewRunning = true;
                }
                else {
                    instance.requestAutoFocus(0);
                }
                instance.focusPending = true;
            }
        });
    }

    // 重启预览（延迟1秒）
    public static void restartPreviewDelayed() {
        // Does nothing after cancelScan; stopScan leaves the flag set, so a stopped scan can be
        // rebuilt here one second later.
        if (!instance.previewRunning) return;
        // The engine calls from its render thread, which has no looper: the delay runs on the main one.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                instance.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        instance.startPreview();
                    }
                });

            }
        }, 1000);
    }

    // 停止扫码
    public static void stopScan() {
        if (!instance.previewRunning) return;
        instance.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.stopPreview();
            }
        });
    }

    // 取消扫码
    public static void cancelScan() {
        instance.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike stopScan, this clears previewRunning so later restartPreviewDelayed calls
                // do nothing, then reports code 2.
                instance.stopPreview();
                instance.previewRunning = false;
                returnQRCode(2, "");
            }
        });
    }

    // 开启扫码界面
    private void startPreview() {
        Log.d(TAG, "startPreview");
        Point windowSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(windowSize);
        Log.d(TAG, "WindowSize:" + windowSize.x + "," + windowSize.y);
        preview = new AspectSurfaceView(activity);

        preview.getHolder().addCallback(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        // Index 1 places the preview above the container's first child; addView throws if the
        // container does not already hold at least one child.
        previewContainer.addView(preview, 1, lp);
    }

    // 关闭扫码界面
    private void stopPreview() {
        Log.d(TAG, "stopPreview");
        // Releasing first means the surfaceDestroyed call caused by removeView finds camera null
        // and releases nothing twice.
        if (focusPending) cancelAutoFocus();
        releaseCamera();
        if (preview != null) {
            previewContainer.removeView(preview);
            // Detaching the callback stops this helper from receiving surface events for a view it
            // has dropped.
            preview.getHolder().removeCallback(this);
            preview = null;
        }
    }

    // 释放相机
    private void releaseCamera() {
        if (camera == null) return;
        try {
            // Stop, detach the surface, release, then null the field; the callbacks check this
            // field, so a late focus or frame callback then does nothing.
            camera.stopPreview();
            camera.setPreviewDisplay(null);
            camera.release();
            camera = null;
        } catch (IOException ex) {
            Log.e(TAG, ex.toString(), ex);
        }
    }

    // 尝试焦点
    private void requestAutoFocus(int attempts) {
        autoFocusAttempts = attempts;
        if (camera != null) {
            // Cancels a focus already in flight before starting a new one, which also drops its
            // one-shot frame request.
            if (focusPending) cancelAutoFocus();
            camera.autoFocus(this);
        }
    }

    // 取消焦点
    private void cancelAutoFocus() {
        if (camera != null) {
            camera.cancelAutoFocus();
            // Clearing the one-shot callback keeps a frame requested by an earlier focus from
            // being decoded after the cancel.
            camera.setOneShotPreviewCallback(null);
        }
    }

    // 设置支持的焦点模式
    private boolean setFocusModeIfSupported(Camera.Parameters p, String mode) {
        List<String> modes = p.getSupportedFocusModes();
        if (modes != null && modes.contains(mode)) {
            p.setFocusMode(mode);
            return true;
        }
        return false;
    }

    // 选择最佳预览尺寸（竖屏时宽高互换）
    private Camera.Size chooseOptimalSize(List<Camera.Size> choices, boolean rotated, int screenWidth, int screenHeight) {
        if (choices == null) {
            return null;
        }

        // 根据屏幕旋转调整预览尺寸
        int w = rotated ? screenHeight : screenWidth;
        int h = rotated ? screenWidth : screenHeight;

        // 优先选择比屏幕大的最小尺寸
        Camera.Size smallestLarger = null;
        int smallestLargerArea = Integer.MAX_VALUE;

        // 找不到比屏幕大的，选一个和屏幕相差最小的
        Camera.Size closest = null;
        // Swapping the sides does not change the area, so the unrotated product serves for both
        // orientations.
        final int screenArea = screenWidth * screenHeight;
        int closestAreaDiff = Integer.MAX_VALUE;
        for (Camera.Size option : choices) {
            if (option.width >= w && option.height >= h) {
                int a = option.width * option.height;
                if (a < smallestLargerArea) {
                    smallestLarger = option;
                    smallestLargerArea = a;
                }
            }
            else {
                int a = Math.abs(option.width * option.height - screenArea);
                if (a < closestAreaDiff) {
                    closest = option;
                    closestAreaDiff = a;
                }
            }
        }

        return (smallestLarger != null ? smallestLarger : closest);
    }

    // 找最接近200%（2倍放大）的放大倍数索引，没有则0
    private int findZoomIndex(List<Integer> zoomRatios) {
        if (zoomRatios == null) {
            return 0;
        }

        // Zoom ratios are in hundredths, so 100 is 1x and 200 is 2x. Example: [100, 133, 178, 237]
        // gives differences 100, 67, 22 and 37, so the result is index 2. Ties keep the lower
        // index, and an empty list returns 0.
        int result = 0, diff = Integer.MAX_VALUE, i = 0;
        for (int n: zoomRatios) {
            if (Math.abs(n - 200) < diff) {
                diff = Math.abs(n - 200);
                result = i;
            }
            i++;
        }
        return result;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The field is null once releaseCamera has run, so a late callback is ignored. The success
        // flag is not checked: either way, one frame is requested.
        if (this.camera == null) {
            return;
        }
        camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (this.camera == null) {
            return;
        }
        // The requested frame has arrived, so this focus cycle ends; a retry below sets
        // focusPending again.
        cancelAutoFocus();
        focusPending = false;
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, ci);

        // These locals come from the camera parameters and give the sensor-oriented layout of
        // data. They shadow the fields, which hold the swapped on-screen shape.
        final int previewWidth = camera.getParameters().getPreviewSize().width;
        final int previewHeight = camera.getParameters().getPreviewSize().height;
        final boolean mirror = ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        //识别90%中间的部分
        final int cropSize = (int)(previewHeight * 0.9);
        final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                (previewWidth - cropSize) / 2, (previewHeight - cropSize) / 2,
                cropSize, cropSize, mirror);
        final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        final Reader reader = new QRCodeReader();

        try {
            // decode throws when it finds no QR code or cannot read one; the catch treats any
            // exception as a miss.
            final Result result = reader.decode(bitmap);
            final String val = result.getText();
            Log.d(TAG, "result:" + val);
            int n = analyzeQRCode(val);
            if (n == 0 || n == 1) {
                returnQRCode(0, val);   // 正常
            }
            else {
                returnQRCode(3, "");   // 无法识别的QR
            }
        } catch (Exception ex) {
            // Attempts 0 through 9 each earn one more focus, so at most eleven frames are decoded
            // before code 4 is reported.
            if (autoFocusAttempts < 10) {
                requestAutoFocus(autoFocusAttempts + 1);
                focusPending = true;
            }
            else {
                returnQRCode(4, "");
            }
         }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged:" + "width=" + width + "height=" + height);
        // A null camera means surfaceCreated could not open one and has already reported it; a
        // null preview means the view has been removed.
        if (camera == null) {
            return;
        }
        if (preview == null) {
            return;
        }

        // The preview stays stopped while parameters change, and it restarts below.
        camera.stopPreview();

        // 预览尺寸只检测1次
        if (previewWidth == 0 || previewHeight == 0) {
            final boolean portrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

            // 找最佳预览画尺寸
            Camera.Parameters p = camera.getParameters();
            Camera.Size size = chooseOptimalSize(p.getSupportedPreviewSizes(), portrait, width, height);
            if (size == null) {
                Log.e(TAG, "OptimalPreviewSize not found");
                returnQRCode(5, "");
                return;
            }
            else {
                p.setPreviewSize(size.width, size.height);
                Log.d(TAG, "PreviewSize:" + size.width + "," + size.height);
                // Stored swapped in portrait to match the screen: a 1920x1080 size gives a width
                // of 1080 and a height of 1920.
                previewWidth = portrait ? size.height : size.width;
                previewHeight = portrait ? size.width : size.height;
            }

            // 扫码模式
            List<String> modes = p.getSupportedSceneModes();
            if (modes != null && modes.contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
                p.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
            }
            // 按优先级设置焦点模式
            if (!setFocusModeIfSupported(p, Camera.Parameters.FOCUS_MODE_MACRO)) {
                if (!setFocusModeIfSupported(p, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    setFocusModeIfSupported(p, Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            // Export params to camera
            try {
                camera.setParameters(p);
            } catch (RuntimeException ex) {
                Log.e(TAG, ex.toString(), ex);
                returnQRCode(5, "");
                return;
            }

            // Detect changed parameters
            p = camera.getParameters();

            // 放大到接近200%
            if (p.isZoomSupported()) {
                int zoomIndex = findZoomIndex(p.getZoomRatios());
                // The chosen index is clamped to getMaxZoom before it is applied.
                p.setZoom((zoomIndex > p.getMaxZoom()) ? p.getMaxZoom() : zoomIndex);
                try {
                    camera.setParameters(p);
                } catch (RuntimeException ex) {
                    Log.e(TAG, ex.toString(), ex);
                    returnQRCode(5, "");
                    return;
                }
            }

            // 调整CAMERA角度
            int degrees = 0;
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // Example: a back sensor mounted at 90 with the display at rotation 0 gives 90. A
                // front sensor at 270 gives (360 - 270) % 360 = 90, because the extra negation
                // compensates for the mirrored front preview.
                result = (info.orientation - degrees + 360) % 360;
            } else {
                result = (360 - (info.orientation + degrees) % 360) % 360;
            }
            camera.setDisplayOrientation(result);
        }

        // 调整预览窗口布局
        ViewGroup.LayoutParams vlp = preview.getLayoutParams();
        if (vlp == null) {
            vlp = new ViewGroup.LayoutParams(width, height);
        }
        else {
            vlp.width = width;
            vlp.height = height;
        }
        preview.setLayoutParams(vlp);
        preview.setAspectRatio(previewWidth, previewHeight);
        camera.startPreview();

        // Set by startScan, so this begins the first focus of a new scan with the retry count at
        // 0.
        if (focusPending) {
            requestAutoFocus(0);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");


        // Try to attach the camera
        // 后置摄像头
        cameraId = 0;
        Camera.CameraInfo cInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cInfo);
            if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }

        try {
            // open(int) never answers null: with no camera at all it fails, which is not code 5.
            camera = Camera.getNumberOfCameras() > 0 ? Camera.open(cameraId) : null;
            if (camera == null) {
                returnQRCode(1, "");
                return;
            }
        } catch (RuntimeException ex) {
            Log.e(TAG, ex.toString(), ex);
            returnQRCode(5, "");
            return;
        }
        try {
            // maxMemory is in bytes, so this tests for a heap limit of 64 MB or less; the surface
            // then uses 16 bits per pixel.
            if (Runtime.getRuntime().maxMemory()/1024 <= 1024*64) {
                // 内存不足时使用低位深像素格式
                holder.setFormat(PixelFormat.RGBA_5551);
            }
            camera.setPreviewDisplay(holder);
        } catch (IOException ex) {
            Log.e(TAG, ex.toString(), ex);
            returnQRCode(5, "");
            return;
        }
        // Forces the following surfaceChanged to configure the newly opened camera.
        previewWidth = previewHeight = 0;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // The view and previewRunning are left as they are; only the focus request and the camera
        // are dropped.
        if (focusPending) cancelAutoFocus();
        releaseCamera();
    }

    /**
     * SurfaceView that measures itself to a set aspect ratio; a 0 in either part makes it take the
     * whole offered space.
     */
    static class AspectSurfaceView extends SurfaceView {
        private int aspectWidth, aspectHeight;
        public AspectSurfaceView(Context context) {
            super(context);
        }

        public void setAspectRatio(int width, int height) {
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("Size cannot be negative.");
            }
            aspectWidth = width;
            aspectHeight = height;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (aspectWidth != 0 && aspectHeight != 0) {
                // Example: offered 1080x2340 with a ratio of 1080:1920, 2340*1080/1920 truncates
                // to 1316, which is more than 1080. The view then measures 1316x2340, wider than
                // offered, instead of leaving bars.
                if (availableWidth < availableHeight * aspectWidth / aspectHeight) {
                    // Use full height, adjust width according to aspect ratio
                    setMeasuredDimension(availableHeight * aspectWidth / aspectHeight, availableHeight);
                } else {
                    // Use full width, adjust height according to aspect ratio
                    setMeasuredDimension(availableWidth, availableWidth * aspectHeight / aspectWidth);
                }
            }
            else {
                setMeasuredDimension(availableWidth, availableHeight);
            }
        }
    }
}
