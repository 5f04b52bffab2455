/*
 * Runs a GL application's render loop on its own thread, while SurfaceView or TextureView
 * callbacks on another thread supply or withdraw the drawing surface. The callbacks post requests
 * into fields guarded by surfaceLock. Each pass of the loop applies them through
 * applySurfaceRequests, binds the EGL context, renders, swaps buffers, runs the application's
 * queued functions and sleeps 1 ms. Surface release blocks the callback until the loop confirms
 * it, the loop exits, or a timeout passes. attachToSurfaceView or attachToTextureView must be
 * called to install the callbacks and create the EGL display before any surface can be used.
 */
package com.example.sgf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;

public class RenderThread extends Thread {
    static final String TAG = "RenderThread";
    /**
     * Upper bounds on how long waitForSurfaceRelease blocks the callback thread: 2000 ms when
     * pausing, 500 ms during shutdown.
     */
    private static final long PAUSE_TIMEOUT_MS = 2000L;
    private static final long DESTROY_TIMEOUT_MS = 500L;
    /**
     * How long the surface may stay missing while running, with no request pending, before
     * isSurfaceStuck reports true and the process is killed.
     */
    private static final long SURFACE_STUCK_MS = 3000L;
    /**
     * Caps surface recreations; the count resets after a successful swap or when a callback
     * supplies a surface.
     */
    private static final int MAX_RECREATE_ATTEMPTS = 3;
    private static final long THREAD_JOIN_MS = 3000L;

    private enum RenderState { Run, Pause, Destroy }

    private final GLApplication application;
    private EglDisplayManager.ColorFormat colorConfig;
    private int surfaceFormat;
    private boolean forceNewSurface;
    /**
     * Volatile because pause, resumeRendering, shutdown and waitForSurfaceRelease write it from
     * other threads while the loop reads it each pass.
     */
    private volatile RenderState state = RenderState.Run;

    /**
     * The fields from surfaceRequested to timeoutWarned are read and written under this lock, and
     * it also serves as the monitor for the release handshake between waitForSurfaceRelease and
     * the loop.
     */
    private final Object surfaceLock = new Object();
    private boolean surfaceRequested = false;
    private Object pendingSurface = null;
    private int pendingWidth = 0;
    private int pendingHeight = 0;
    /**
     * Tells the next applied request to zero recreateAttempts; requestSurface ORs it in, so a
     * later retry cannot cancel a callback's reset that is still pending.
     */
    private boolean resetAttempts = false;
    /**
     * Last surface a callback supplied, kept so failed creations can be retried with it; null
     * disables both retries and stuck detection.
     */
    private Object currentSurface = null;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private boolean unbindRequested = false;
    private boolean surfaceReleased = false;
    private boolean threadExited = false;
    private boolean timeoutWarned = false;
    /**
     * Set only by showRenderError after a context loss; from then on the loop never renders again
     * and only releases the context and sleeps until shutdown.
     */
    private boolean renderFailed = false;
    private int recreateAttempts = 0;
    /**
     * Uptime at which the surface was first seen missing; 0 means no timer is running.
     */
    private long failureStartMs = 0L;
    private String lastFailure = "none";
    private int lastErrorCode = EGL10.EGL_SUCCESS;
    private boolean initialized = false;
    private boolean destroyed = false;
    /**
     * Keys of the form "operation:code", so each distinct failure is reported once for the life of
     * this object.
     */
    private final Set<String> reportedFailures = new HashSet<>();
    /**
     * Messages produced before initialize or on the callback thread; the render thread drains them
     * at the start of each main-loop pass.
     */
    private final ConcurrentLinkedQueue<String> pendingLogs = new ConcurrentLinkedQueue<>();

    public RenderThread(GLApplication app) {
        application = app;
        // Picks the formats here so they are ready before an attach call applies them.
        chooseConfig();
    }

    public void setForceNewSurface(boolean forceNew) {
        forceNewSurface = forceNew;
    }

    @Override
    public void run() {
        try {
            renderLoop();
        } catch (RuntimeException e) {
            // log drops the message unless initialization finished and destroy has not run, so an
            // exception thrown before initialize is only rethrown.
            log("[RenderingThread] uncaught exception: " +
                ExceptionFormatter.format(e, null));
            throw e;
        }
    }

    /**
     * Waits for a surface manager, then for a surface, initializes the application once, runs the
     * render loop until shutdown or abort, and finally destroys the application and releases EGL.
     */
    private void renderLoop() {
        EglSurfaceManager renderContext;
        // The manager is created by a surface-created callback on the UI thread, so wait for it to
        // appear unless shutdown comes first.
        while ((renderContext = application.platform.surfaceManager) == null && isActive()) {
            sleepBriefly();
        }
        if (renderContext == null) {
            return;
        }

        // Surface requests are applied here as well, because the main loop that normally applies
        // them has not started yet.
        while (!renderContext.hasSurface() && isActive()) {
            applySurfaceRequests(renderContext);
            if (renderContext.hasSurface()) {
                break;
            }
            // Throwing ends the thread through run, which rethrows the exception; its log reaches
            // the engine only after initialize.
            if (isSurfaceStuck(renderContext)) {
                throw new IllegalStateException("[RenderingThread] EGL surface could not be created before initialization: " + describeState());
            }
            sleepBriefly();
        }

        // Shutdown came before a surface existed, so EGL is released without ever calling
        // initialize.
        if (!isActive()) {
            releaseContext(renderContext);
            return;
        }

        // A failed bind is only reported; initialization still runs.
        if (!renderContext.makeCurrent()) {
            reportFailureOnce("initial_bind:" + renderContext.getError(),
                "[RenderingThread] initial eglMakeCurrent failed: " +
                EglDisplayManager.errorString(renderContext.getError()));
        }
        application.initialize();
        // Set after initialize, so messages queued earlier are drained and sent on the first pass
        // of the main loop.
        initialized = true;
        if (application.hasAsync()) {
            new AsyncRenderThread(application).start();
        }

        while (isActive() && !application.isAbort()) {
            drainPendingLogs();
            applySurfaceRequests(renderContext);

            // After a context loss nothing is bound or drawn; the loop idles until shutdown or
            // abort.
            if (renderFailed) {
                if (renderContext.hasThread()) {
                    renderContext.releaseThread();
                }
                sleepBriefly();
                continue;
            }
            if (isSurfaceStuck(renderContext)) {
                killStuckProcess();
                return;
            }

            if (state == RenderState.Run && renderContext.hasSurface()) {
                // The context is bound only when not already current; applySurfaceRequests and
                // handleEglError release it, so the next pass rebinds it here.
                if (!renderContext.hasThread() && !renderContext.makeCurrent()) {
                    handleEglError(renderContext, "eglMakeCurrent",
                        renderContext.getError());
                    sleepBriefly();
                    continue;
                }

                // Resizes only when the EGL surface size differs from the cached view size, e.g. a
                // surface going from 1080x1920 to 1920x1080 triggers one resize call, then none
                // until it changes again.
                if (application.viewWidth != renderContext.getWidth() ||
                    application.viewHeight != renderContext.getHeight()) {
                    application.viewWidth = renderContext.getWidth();
                    application.viewHeight = renderContext.getHeight();
                    application.resize(application.viewWidth, application.viewHeight,
                        MainActivity.getInstance().isShowStatusModel());
                }

                application.rendering();
                // swapBuffers returns an EGL error code rather than a boolean; EGL_SUCCESS means
                // the frame was shown.
                int swapError = renderContext.swapBuffers();
                if (swapError != EGL10.EGL_SUCCESS) {
                    handleEglError(renderContext, "eglSwapBuffers", swapError);
                } else {
                    recreateAttempts = 0;
                }
                // Queued functions run after every pass, whether or not a frame was drawn.
                application.invokeFunctionQueueOnGLThread();
            } else {
                // When paused or without a surface, the context is unbound so the surface can be
                // destroyed.
                if (renderContext.hasThread()) {
                    renderContext.releaseThread();
                }
                application.invokeFunctionQueueOnGLThread();
            }
            sleepBriefly();
        }

        // destroyed blocks further log sends; releaseContext then destroys the context and display
        // only if the state is Destroy, so ending through isAbort leaves them alive.
        application.destroy();
        destroyed = true;
        renderContext.releaseThread();
        releaseContext(renderContext);
    }

    private void drainPendingLogs() {
        String message;
        while ((message = pendingLogs.poll()) != null) {
            log(message);
        }
    }

    /**
     * A context loss is treated as final and shows the restart dialog; any other error destroys
     * the surface and queues a recreation with the same surface. Example: three failed swaps queue
     * three retries, a fourth queues none, and with no surface isSurfaceStuck kills the process
     * 3000 ms later.
     */
    private void handleEglError(EglSurfaceManager renderContext, String operation,
            int error) {
        recordFailure(operation, error);
        reportFailureOnce(operation + ":" + error,
            "[RenderingThread] " + operation + " failed: " +
            EglDisplayManager.errorString(error) + " status=" + state +
            " recreateAttempts=" + recreateAttempts);
        if (renderContext.hasThread()) {
            renderContext.releaseThread();
        }
        if (error == EGL11.EGL_CONTEXT_LOST) {
            showRenderError();
        } else {
            renderContext.destroySurface();
            retryCreateSurface();
        }
    }

    private boolean isActive() {
        return state != RenderState.Destroy;
    }

    /**
     * Returns true only while running with a callback-supplied surface, no render failure, no EGL
     * surface and no pending request. The first such call starts the timer, e.g. stamped at 10000
     * ms, a call at 12999 returns false and one at 13000 returns true. Any other condition clears
     * the timer.
     */
    private boolean isSurfaceStuck(EglSurfaceManager renderContext) {
        boolean hadSurface;
        boolean hasPendingSurface;
        synchronized (surfaceLock) {
            hadSurface = currentSurface != null;
            hasPendingSurface = surfaceRequested || unbindRequested;
        }
        if (state == RenderState.Run && hadSurface && !renderFailed &&
            !renderContext.hasSurface()) {
            if (hasPendingSurface) {
                return false;
            }
            long now = SystemClock.uptimeMillis();
            if (failureStartMs == 0L) {
                failureStartMs = now;
                return false;
            }
            return now - failureStartMs >= SURFACE_STUCK_MS;
        }
        failureStartMs = 0L;
        return false;
    }

    private void showRenderError() {
        // The flag is set even when no activity exists, so rendering stops either way; the dialog
        // itself is posted to the UI thread.
        renderFailed = true;
        MainActivity activity = MainActivity.getInstance();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() ->
            activity.showRestartRequiredDialog("描画エラー",
                                    "描画処理でエラーが発生しました\nアプリを再起動してください"));
    }

    private void killStuckProcess() {
        // The message is sent only if initialize has run and destroy has not.
        log("[RenderingThread] EGL surface stuck, terminating: " + describeState());
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Deduplicates by key and queues the message before initialization, because log would drop it
     * then.
     */
    private void reportFailureOnce(String key, String message) {
        if (!reportedFailures.add(key)) {
            return;
        }
        if (!initialized) {
            pendingLogs.add(message);
            return;
        }
        log(message);
    }

    /**
     * Messages outside the window from initialize to destroy are silently dropped.
     */
    private void log(String message) {
        if (initialized && !destroyed) {
            NDKApplication.sendAppLog(message);
        }
    }

    /**
     * Runs on the callback thread and creates a manager only if none exists; publishing it ends
     * the first wait in renderLoop.
     */
    private void createRenderContext() {
        if (application.platform.surfaceManager == null) {
            EglSurfaceManager manager = new EglSurfaceManager(application.platform.displayManager);
            if (forceNewSurface) {
                manager.onReleased();
            }
            application.platform.surfaceManager = manager;
        }
    }

    /**
     * Each attach call replaces the display manager and initializes it with the format chosen in
     * the constructor.
     */
    private void initEgl() {
        application.platform.displayManager = new EglDisplayManager();
        application.platform.displayManager.initialize(colorConfig);
    }

    public void attachToSurfaceView(SurfaceView surfaceView) {
        SurfaceHolder holder = surfaceView.getHolder();
        // The pixel format is set before the callback is added, so the surface is created with it.
        holder.setFormat(surfaceFormat);
        holder.addCallback(new SurfaceCallback());
        initEgl();
    }

    public void attachToTextureView(TextureView textureView) {
        textureView.setSurfaceTextureListener(new TextureListener());
        initEgl();
    }

    /**
     * Chooses the format from the heap limit: 256 MiB is 262144 KB, above 65536, giving RGBA8888;
     * exactly 64 MiB is 65536, not above, giving RGBA5551.
     */
    void chooseConfig() {
        int kilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        if (kilobytes > 65536) {
            surfaceFormat = PixelFormat.RGBA_8888;
            colorConfig = EglDisplayManager.ColorFormat.RGBA8;
        } else {
            surfaceFormat = PixelFormat.RGBA_5551;
            colorConfig = EglDisplayManager.ColorFormat.RGBA5551;
        }
    }

    public void pause() {
        // The state changes before the events are sent, so the loop stops drawing and unbinds the
        // context on its next pass; the events run on the caller's thread.
        state = RenderState.Pause;
        application.doEvent(LifecycleEvent.Will_Suspending.ordinal());
        application.doEvent(LifecycleEvent.Did_Suspended.ordinal());
    }

    public void resumeRendering() {
        state = RenderState.Run;
        application.doEvent(LifecycleEvent.Will_Resuming.ordinal());
        application.doEvent(LifecycleEvent.Did_Resumed.ordinal());
    }

    /**
     * Only the first call changes the state and waits up to 3000 ms for the loop to exit; any
     * exception from join is ignored.
     */
    public void shutdown() {
        if (state != RenderState.Destroy) {
            state = RenderState.Destroy;
            try {
                join(THREAD_JOIN_MS);
            } catch (Exception e) {
            }
            isAlive();
        }
    }

    public void sendBackKey() {
        application.doEvent(LifecycleEvent.BackKey.ordinal());
    }

    public void sendOpenUrl() {
        application.doEvent(LifecycleEvent.OpenURL.ordinal());
    }

    /**
     * 1 ms pause between passes; an interrupt is ignored and the loop goes on.
     */
    private void sleepBriefly() {
        try {
            Thread.sleep(1L);
        } catch (Exception e) {
            // Continue rendering.
        }
    }

    /**
     * Records the surface and size for later retries and queues a request that resets the retry
     * count.
     */
    private void setSurface(Object surface, int width, int height) {
        synchronized (surfaceLock) {
            currentSurface = surface;
            surfaceWidth = width;
            surfaceHeight = height;
            requestSurface(surface, width, height, true);
        }
    }

    /**
     * Runs on the callback thread when the surface goes away. If the render thread has not started
     * or has already exited, it destroys the surface itself, and on shutdown the context and
     * display too. Otherwise it asks the loop to unbind and waits until the loop confirms release
     * or exits, or the timeout passes.
     */
    private void waitForSurfaceRelease() {
        EglSurfaceManager renderContext = application.platform.surfaceManager;
        boolean destroying = state == RenderState.Destroy;
        if (!destroying) {
            // Pausing keeps the loop from drawing into a surface that is being torn down;
            // rendering restarts only through resumeRendering.
            state = RenderState.Pause;
        }

        synchronized (surfaceLock) {
            // Drops any queued request and the remembered surface, so neither a pending request
            // nor a retry can recreate a surface that is going away.
            surfaceRequested = false;
            pendingSurface = null;
            resetAttempts = false;
            currentSurface = null;
            if (!isAlive() || threadExited) {
                if (renderContext != null) {
                    renderContext.destroySurface();
                    if (destroying) {
                        renderContext.destroy();
                        application.platform.displayManager.terminate();
                    }
                }
                return;
            }
            unbindRequested = true;
            surfaceReleased = false;
            // Stays true while the callback waits and is cleared when the loop confirms release or
            // exits.
            application.functionQueueInterruptRequested = true;
            long started = SystemClock.uptimeMillis();
            long deadline = started + (destroying ? DESTROY_TIMEOUT_MS : PAUSE_TIMEOUT_MS);
            while (!surfaceReleased && !threadExited) {
                long remaining = deadline - SystemClock.uptimeMillis();
                if (remaining <= 0L) {
                    break;
                }
                try {
                    // wait releases surfaceLock, which lets the render thread enter the
                    // synchronized blocks in applySurfaceRequests and releaseContext.
                    surfaceLock.wait(remaining);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (!surfaceReleased && !threadExited) {
                long waitedMs = SystemClock.uptimeMillis() - started;
                // The timeout warning is queued only once for the life of this object.
                if (!timeoutWarned) {
                    timeoutWarned = true;
                    pendingLogs.add("[RenderingThread] surfaceDestroyed wait timed out: elapsed=" + waitedMs +
                        "ms status=" + state + " destroying=" + destroying);
                }
            }
        }
    }

    /**
     * Queues a recreation with the last callback surface without resetting the count; nothing is
     * queued once the count reaches 3 or after the surface was released.
     */
    private void retryCreateSurface() {
        synchronized (surfaceLock) {
            if (currentSurface == null || recreateAttempts >= MAX_RECREATE_ATTEMPTS) {
                return;
            }
            recreateAttempts++;
            requestSurface(currentSurface, surfaceWidth, surfaceHeight, false);
        }
    }

    /**
     * Copies and clears the requests under the lock, then does the EGL work outside it except for
     * the handshake. Unbinding runs before creation, so a surface released and supplied again
     * before the loop applies the requests is destroyed first and then created.
     */
    private void applySurfaceRequests(EglSurfaceManager renderContext) {
        boolean unbind;
        boolean request;
        Object surface;
        int width;
        int height;
        boolean resetCounter;

        synchronized (surfaceLock) {
            unbind = unbindRequested;
            request = surfaceRequested;
            surface = pendingSurface;
            width = pendingWidth;
            height = pendingHeight;
            resetCounter = resetAttempts;
            surfaceRequested = false;
            pendingSurface = null;
            resetAttempts = false;
        }

        if (!unbind && !request) {
            return;
        }
        // The context is released before any surface is destroyed or created.
        if (renderContext.hasThread()) {
            renderContext.releaseThread();
        }
        if (unbind) {
            renderContext.destroySurface();
            synchronized (surfaceLock) {
                unbindRequested = false;
                surfaceReleased = true;
                application.functionQueueInterruptRequested = false;
                // Wakes waitForSurfaceRelease on the callback thread.
                surfaceLock.notifyAll();
            }
        }
        if (request) {
            // Only callback requests reset the count, so a retry that follows an earlier retry
            // keeps counting toward the limit.
            if (resetCounter) {
                recreateAttempts = 0;
            }
            // On failure a retry is queued for the next pass until the limit is reached.
            if (!renderContext.createSurface(surface, width, height)) {
                int error = renderContext.getError();
                recordFailure("eglCreateWindowSurface", error);
                reportFailureOnce("surface_create:" + error,
                    "[RenderingThread] EGL surface creation failed: " +
                    EglDisplayManager.errorString(error) + " status=" + state +
                    " recreateAttempts=" + recreateAttempts);
                retryCreateSurface();
            }
        }
    }

    /**
     * Callers must hold surfaceLock; a later request overwrites the surface and size of one still
     * pending.
     */
    private void requestSurface(Object surface, int width, int height, boolean reset) {
        surfaceRequested = true;
        pendingSurface = surface;
        pendingWidth = width;
        pendingHeight = height;
        resetAttempts |= reset;
    }

    /**
     * When no timer runs, failureStartMs is 0, so the elapsed figure is the whole uptime.
     */
    private String describeState() {
        return "lastFailure=" + lastFailure + ":" +
            EglDisplayManager.errorString(lastErrorCode) +
            " elapsed=" + (SystemClock.uptimeMillis() - failureStartMs) +
            "ms status=" + state + " recreateAttempts=" + recreateAttempts;
    }

    private void recordFailure(String operation, int error) {
        lastFailure = operation;
        lastErrorCode = error;
    }

    /**
     * Completes any pending unbind so a waiting callback can return, destroys the context and
     * display only during shutdown, then marks the thread as exited and wakes every waiter.
     */
    private void releaseContext(EglSurfaceManager renderContext) {
        synchronized (surfaceLock) {
            if (unbindRequested) {
                renderContext.destroySurface();
                unbindRequested = false;
                surfaceReleased = true;
            }
            if (state == RenderState.Destroy) {
                renderContext.destroy();
                application.platform.displayManager.terminate();
            }
            threadExited = true;
            application.functionQueueInterruptRequested = false;
            surfaceLock.notifyAll();
        }
    }

    /**
     * The holder itself is passed as the surface object; surfaceCreated publishes the manager,
     * surfaceChanged supplies the surface and size, and surfaceDestroyed blocks until release.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            setSurface(holder, width, height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setForceNewSurface(false);
            createRenderContext();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            waitForSurfaceRelease();
        }
    }

    private class TextureListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            createRenderContext();
            // Creating the manager before forwarding ensures the loop can find it once the surface
            // request is queued.
            onSurfaceTextureSizeChanged(texture, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            waitForSurfaceRelease();
            // Returning true lets the TextureView release the SurfaceTexture after the wait.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            setSurface(texture, width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    }

    /**
     * The ordinals are passed to doEvent as event codes, so reordering the constants changes the
     * codes; BackKey, for example, is 4.
     */
    private enum LifecycleEvent {
        Will_Suspending, Did_Suspended, Will_Resuming, Did_Resumed,
        BackKey, MemoryWarning, OpenURL
    }
}
