/*
 * Stand-in for the device's EGL (android.jar's com.google.android.gles_jni.EGLContextImpl), which
 * on a host JVM builds a GLImpl whose class init is native. It must come before android-all on the
 * class path and names no android.* type: it is loaded outside Robolectric's sandbox.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    /** There is no GL on the host: the stand-in gives contexts, surfaces and swaps, no drawing. */
    @Override
    public GL getGL() {
        throw new UnsupportedOperationException("no GL binding in the EGL stand-in");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
