/*
 * Stand-in for the device's EGL (android.jar's com.google.android.gles_jni.EGLImpl), whose class
 * init is native and fails on a host JVM. It must come before android-all on the class path and
 * names no android.* type: it is loaded outside Robolectric's sandbox, so a native window is any
 * non-null object (a SurfaceHolder, Surface or SurfaceTexture on a device).
 *
 * It keeps EGL's bookkeeping as a device's driver does: one display, a fixed set of configs chosen
 * by eglChooseConfig's rules, contexts and window/pbuffer surfaces with their handles, the
 * per-thread current binding and error, and eglSwapBuffers paced to a 60 Hz display. Nothing is
 * drawn. Members the app never calls throw UnsupportedOperationException.
 */
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final int ES_BIT = 0x0001, ES2_BIT = 0x0004, ES3_BIT = 0x0040;
    private static final int CONTEXT_CLIENT_VERSION = 0x3098;
    private static final long FRAME_NANOS = 1_000_000_000L / 60;

    /** The display's configs: red, green, blue, alpha, depth, stencil (all window and pbuffer, ES 1-3). */
    private static final int[][] CONFIGS = {
        {8, 8, 8, 8, 24, 8},
        {8, 8, 8, 0, 24, 8},
        {5, 6, 5, 0, 16, 0},
        {5, 6, 5, 0, 24, 8},
        {8, 8, 8, 8, 0, 0},
    };
    private static final int[] CONFIG_ATTRIBS = {
        EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE
    };

    private final EGLDisplay display = new EGLDisplayImpl(1);
    private final EGLConfig[] configs = new EGLConfig[CONFIGS.length];
    private boolean initialized;
    private long nextHandle = 1;
    private final Map<EGLContext, Integer> contexts = new HashMap<>();
    private final Map<EGLSurface, Surface> surfaces = new HashMap<>();
    private final Map<EGLContext, Thread> contextThreads = new HashMap<>();
    private final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> EGL_SUCCESS);
    private final Map<Thread, Binding> bindings = new HashMap<>();

    private static final class Surface {
        final int config;
        long lastSwap;
        Surface(int config) {
            this.config = config;
        }
    }

    private static final class Binding {
        final EGLSurface draw, read;
        final EGLContext context;
        Binding(EGLSurface draw, EGLSurface read, EGLContext context) {
            this.draw = draw;
            this.read = read;
            this.context = context;
        }
    }

    public EGLImpl() {
        for (int i = 0; i < configs.length; i++) {
            configs[i] = new EGLConfigImpl(i + 1);
        }
    }

    private boolean fail(int code) {
        error.set(code);
        return false;
    }

    private boolean ready(EGLDisplay dpy) {
        if (!display.equals(dpy)) return fail(EGL_BAD_DISPLAY);
        if (!initialized) return fail(EGL_NOT_INITIALIZED);
        return true;
    }

    private int configIndex(EGLConfig config) {
        for (int i = 0; i < configs.length; i++) {
            if (configs[i] == config) return i;
        }
        return -1;
    }

    private static int attrib(int config, int name) {
        int[] c = CONFIGS[config];
        for (int i = 0; i < CONFIG_ATTRIBS.length; i++) {
            if (CONFIG_ATTRIBS[i] == name) return c[i];
        }
        switch (name) {
            case EGL_BUFFER_SIZE: return c[0] + c[1] + c[2] + c[3];
            case EGL_CONFIG_ID: return config + 1;
            case EGL_SURFACE_TYPE: return EGL_WINDOW_BIT | EGL_PBUFFER_BIT;
            case EGL_RENDERABLE_TYPE: return ES_BIT | ES2_BIT | ES3_BIT;
            default: return Integer.MIN_VALUE;
        }
    }

    @Override
    public synchronized EGLDisplay eglGetDisplay(Object native_display) {
        return native_display == EGL_DEFAULT_DISPLAY ? display : EGL_NO_DISPLAY;
    }

    @Override
    public synchronized boolean eglInitialize(EGLDisplay dpy, int[] major_minor) {
        if (!display.equals(dpy)) return fail(EGL_BAD_DISPLAY);
        initialized = true;
        if (major_minor != null && major_minor.length >= 2) {
            // Always reports EGL 1.4, whereas the device class returns the version its driver
            // gives.
            major_minor[0] = 1;
            major_minor[1] = 4;
        }
        return true;
    }

    @Override
    public synchronized boolean eglTerminate(EGLDisplay dpy) {
        if (!display.equals(dpy)) return fail(EGL_BAD_DISPLAY);
        initialized = false;
        contexts.clear();
        surfaces.clear();
        contextThreads.clear();
        bindings.clear();
        return true;
    }

    /** Sizes are minimums, bit masks must all be present; more requested colour bits sort first. */
    @Override
    public synchronized boolean eglChooseConfig(EGLDisplay dpy, int[] attrib_list, EGLConfig[] configs,
            int config_size, int[] num_config) {
        if (!ready(dpy)) return false;
        if (num_config == null) return fail(EGL_BAD_PARAMETER);
        int surfaceType = EGL_WINDOW_BIT;
        List<int[]> wanted = new ArrayList<>();
        for (int i = 0; attrib_list != null && attrib_list[i] != EGL_NONE; i += 2) {
            if (attrib(0, attrib_list[i]) == Integer.MIN_VALUE) return fail(EGL_BAD_ATTRIBUTE);
            if (attrib_list[i] == EGL_SURFACE_TYPE) surfaceType = attrib_list[i + 1];
            else if (attrib_list[i + 1] != EGL_DONT_CARE) wanted.add(new int[]{attrib_list[i], attrib_list[i + 1]});
        }
        List<Integer> found = new ArrayList<>();
        for (int c = 0; c < CONFIGS.length; c++) {
            boolean ok = (attrib(c, EGL_SURFACE_TYPE) & surfaceType) == surfaceType;
            for (int[] w : wanted) {
                int have = attrib(c, w[0]);
                if (w[0] == EGL_CONFIG_ID) ok &= have == w[1];
                else if (w[0] == EGL_RENDERABLE_TYPE) ok &= (have & w[1]) == w[1];
                else ok &= have >= w[1];
            }
            if (ok) found.add(c);
        }
        found.sort((a, b) -> {
            int colour = colourBits(b, wanted) - colourBits(a, wanted);
            if (colour != 0) return colour;
            for (int name : new int[]{EGL_BUFFER_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE}) {
                int d = attrib(a, name) - attrib(b, name);
                if (d != 0) return d;
            }
            return a - b;
        });
        int n = configs == null ? found.size() : Math.min(found.size(), config_size);
        for (int i = 0; configs != null && i < n; i++) {
            configs[i] = this.configs[found.get(i)];
        }
        num_config[0] = n;
        return true;
    }

    private static int colourBits(int config, List<int[]> wanted) {
        int bits = 0;
        for (int[] w : wanted) {
            if (w[1] > 0 && (w[0] == EGL_RED_SIZE || w[0] == EGL_GREEN_SIZE || w[0] == EGL_BLUE_SIZE
                    || w[0] == EGL_ALPHA_SIZE)) {
                bits += attrib(config, w[0]);
            }
        }
        return bits;
    }

    @Override
    public synchronized boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig config, int attribute, int[] value) {
        if (!ready(dpy)) return false;
        int c = configIndex(config);
        if (c < 0) return fail(EGL_BAD_CONFIG);
        int v = attrib(c, attribute);
        if (v == Integer.MIN_VALUE) return fail(EGL_BAD_ATTRIBUTE);
        value[0] = v;
        return true;
    }

    @Override
    public synchronized EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext share_context,
            int[] attrib_list) {
        if (!ready(dpy)) return EGL_NO_CONTEXT;
        int c = configIndex(config);
        if (c < 0) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        if (!EGL_NO_CONTEXT.equals(share_context) && !contexts.containsKey(share_context)) {
            fail(EGL_BAD_CONTEXT);
            return EGL_NO_CONTEXT;
        }
        int version = 1;
        for (int i = 0; attrib_list != null && attrib_list[i] != EGL_NONE; i += 2) {
            if (attrib_list[i] != CONTEXT_CLIENT_VERSION) {
                fail(EGL_BAD_ATTRIBUTE);
                return EGL_NO_CONTEXT;
            }
            version = attrib_list[i + 1];
        }
        int bit = version == 1 ? ES_BIT : version == 2 ? ES2_BIT : version == 3 ? ES3_BIT : 0;
        if ((attrib(c, EGL_RENDERABLE_TYPE) & bit) == 0 || bit == 0) {
            fail(EGL_BAD_MATCH);
            return EGL_NO_CONTEXT;
        }
        EGLContext context = new EGLContextImpl(nextHandle++);
        contexts.put(context, c);
        return context;
    }

    @Override
    public synchronized boolean eglDestroyContext(EGLDisplay dpy, EGLContext context) {
        if (!ready(dpy)) return false;
        if (contexts.remove(context) == null) return fail(EGL_BAD_CONTEXT);
        contextThreads.remove(context);
        return true;
    }

    @Override
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object native_window,
            int[] attrib_list) {
        // The attribute list is ignored here. The device class passes it to the driver and throws
        // UnsupportedOperationException for a native window that is not a Surface, SurfaceView,
        // SurfaceHolder or SurfaceTexture.
        return createSurface(dpy, config, native_window != null, EGL_WINDOW_BIT);
    }

    @Override
    public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attrib_list) {
        // Width, height and any other attributes are ignored, so the pbuffer has no size; the
        // device class passes them to the driver.
        return createSurface(dpy, config, true, EGL_PBUFFER_BIT);
    }

    private EGLSurface createSurface(EGLDisplay dpy, EGLConfig config, boolean window, int type) {
        if (!ready(dpy)) return EGL_NO_SURFACE;
        int c = configIndex(config);
        if (c < 0) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_SURFACE;
        }
        if (!window) {
            fail(EGL_BAD_NATIVE_WINDOW);
            return EGL_NO_SURFACE;
        }
        if ((attrib(c, EGL_SURFACE_TYPE) & type) == 0) {
            fail(EGL_BAD_MATCH);
            return EGL_NO_SURFACE;
        }
        EGLSurface surface = new EGLSurfaceImpl(nextHandle++);
        surfaces.put(surface, new Surface(c));
        return surface;
    }

    @Override
    public synchronized boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        if (!ready(dpy)) return false;
        if (surfaces.remove(surface) == null) return fail(EGL_BAD_SURFACE);
        return true;
    }

    @Override
    public synchronized boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext context) {
        Thread me = Thread.currentThread();
        if (EGL_NO_CONTEXT.equals(context)) {
            if (!EGL_NO_SURFACE.equals(draw) || !EGL_NO_SURFACE.equals(read)) return fail(EGL_BAD_MATCH);
            release(me);
            return true;
        }
        if (!ready(dpy)) return false;
        Integer config = contexts.get(context);
        if (config == null) return fail(EGL_BAD_CONTEXT);
        Surface d = surfaces.get(draw), r = surfaces.get(read);
        if (d == null || r == null) return fail(EGL_BAD_SURFACE);
        if (d.config != config || r.config != config) return fail(EGL_BAD_MATCH);
        Thread owner = contextThreads.get(context);
        if (owner != null && owner != me) return fail(EGL_BAD_ACCESS);
        for (Map.Entry<Thread, Binding> e : bindings.entrySet()) {
            // A surface may be current to one thread only.
            Binding b = e.getValue();
            if (e.getKey() != me && (b.draw.equals(draw) || b.read.equals(read))) return fail(EGL_BAD_ACCESS);
        }
        release(me);
        contextThreads.put(context, me);
        bindings.put(me, new Binding(draw, read, context));
        return true;
    }

    private void release(Thread me) {
        Binding b = bindings.remove(me);
        if (b != null) contextThreads.remove(b.context);
    }

    /** Blocks until the next frame of a 60 Hz display, as a swap interval of 1 does. */
    @Override
    public boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        Surface s;
        long wait;
        synchronized (this) {
            if (!ready(dpy)) return false;
            s = surfaces.get(surface);
            Binding b = bindings.get(Thread.currentThread());
            if (s == null || b == null || !b.draw.equals(surface) || !contexts.containsKey(b.context)) {
                return fail(EGL_BAD_SURFACE);
            }
            long now = System.nanoTime();
            long next = s.lastSwap + FRAME_NANOS;
            wait = Math.max(0, next - now);
            s.lastSwap = now + wait;
        }
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    @Override
    public int eglGetError() {
        int e = error.get();
        error.set(EGL_SUCCESS);
        return e;
    }

    @Override
    public synchronized EGLContext eglGetCurrentContext() {
        Binding b = bindings.get(Thread.currentThread());
        return b == null ? EGL_NO_CONTEXT : b.context;
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not in the EGL stand-in");
    }

    /**
     * These throw here, where the device class answers through its driver; eglGetCurrentDisplay
     * and eglGetCurrentSurface are among them.
     */
    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw unsupported(); }
    @Override
    public EGLDisplay eglGetCurrentDisplay() { throw unsupported(); }
    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) { throw unsupported(); }
    @Override
    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { throw unsupported(); }
    @Override
    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw unsupported(); }
    @Override
    public String eglQueryString(EGLDisplay d, int name) { throw unsupported(); }
    @Override
    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw unsupported(); }
    @Override
    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw unsupported(); }
    @Override
    public boolean eglReleaseThread() { throw unsupported(); }
    @Override
    public boolean eglWaitGL() { throw unsupported(); }
    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) { throw unsupported(); }
}
