/*
 * Manages one EGL context and its drawing surface on the display set up by EglDisplayManager,
 * whose EGL object, display and config are copied at construction. A context comes either from
 * createContext, which also makes a 1x1 pbuffer, or lazily from createSurface, which makes a
 * window surface. makeCurrent binds them and records the calling thread; swapBuffers acts only on
 * that thread, and releaseThread unbinds. Failures are mostly stored in a field read through
 * getError rather than thrown.
 */
package com.example.sgf;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EglSurfaceManager
{
  static final String TAG = "EglSurfaceManager";
  private final int[] contextAttribs = {0x3098, 2, EGL10.EGL_NONE};
  private final EGLConfig config;
  private final EGLDisplay display;
  private Object lock;
  private final EGL10 egl;
  private int width;
  private int height;
  private volatile Thread ownerThread;
  private EGLContext context;
  private EGLSurface surface;
  private int error = EGL10.EGL_SUCCESS;

  /**
   * The display manager must be initialized first, since its values are copied once here.
   */
  public EglSurfaceManager(EglDisplayManager manager)
  {
    egl = manager.getEgl();
    config = manager.getConfig();
    display = manager.getDisplay();
  }

  public boolean makeCurrent()
  {
    // When both are null the context error wins.
    if (surface == null || context == null)
    {
      error = context == null ? EGL10.EGL_BAD_CONTEXT : EGL10.EGL_BAD_SURFACE;
      return false;
    }
    try
    {
      if (egl.eglMakeCurrent(display, surface, surface, context))
      {
        ownerThread = Thread.currentThread();
        return true;
      }
      error = egl.eglGetError();
      return false;
    }
    catch (IllegalArgumentException err)
    {
      error = EGL10.EGL_BAD_SURFACE;
      return false;
    }
  }

  /**
   * The surface goes first, then the context; each field is nulled before its destroy call, so a
   * failed destroy leaves no stale handle.
   */
  public void destroy()
  {
    destroySurface();
    if (context != null)
    {
      EGLContext ctx = context;
      context = null;
      if (!egl.eglDestroyContext(display, ctx))
        EglDisplayManager.checkError(egl);
    }
  }
  public EGLContext getContext()
  {

    return context;
  }
  public int getError()
  {
    return error;
  }

  public int getHeight()
  {
    return height;
  }

  public int getWidth()
  {

    return width;
  }
  /**
   * Pass EGL_NO_CONTEXT for no sharing. Unlike createSurface, failures throw instead of setting
   * the error field.
   */
  public void createContext(EGLContext shared)
  {
    context = egl.eglCreateContext(display, config, shared, contextAttribs);
    if (context == EGL10.EGL_NO_CONTEXT)
    {
      EglDisplayManager.checkError(egl);
      throw new IllegalStateException("eglCreateContext failed");
    }
    // A 1x1 pbuffer gives the context something to bind to when there is no window.
    int pbufferAttribs[] = {
      EGL10.EGL_WIDTH, 1,
      EGL10.EGL_HEIGHT, 1,
      EGL10.EGL_NONE
    };
    surface = egl.eglCreatePbufferSurface(display, config, pbufferAttribs);
    if (surface == null || surface == EGL10.EGL_NO_SURFACE)
    {
      EglDisplayManager.checkError(egl);
      throw new IllegalStateException("eglCreatePbufferSurface failed");
    }
  }

  public boolean hasThread()
  {
    return ownerThread != null;
  }

  public boolean hasSurface()
  {
    if (surface == null)
      return false;
    return !surface.equals(EGL10.EGL_NO_SURFACE);
  }
  /**
   * Any old surface is destroyed before creation, so after a failure no surface remains; width and
   * height are still updated.
   */
  public boolean createSurface(Object native_window, int width, int height)
  {
    if (context == null)
    {

      context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttribs);
      if (context == EGL10.EGL_NO_CONTEXT)
      {
        // Resetting to null lets a later call try to create the context again.
        context = null;
        error = egl.eglGetError();
        return false;
      }
    }
    EGLSurface newSurface = EGL10.EGL_NO_SURFACE;
    destroySurface();

    this.width = width;
    this.height = height;
    try
    {
      newSurface = egl.eglCreateWindowSurface(display, config, native_window, null);
      if (newSurface == null || newSurface == EGL10.EGL_NO_SURFACE)
        error = egl.eglGetError();
    }
    catch (IllegalArgumentException err)
    {
      error = EGL10.EGL_BAD_NATIVE_WINDOW;
      newSurface = null;
    }
    if (newSurface == null || newSurface == EGL10.EGL_NO_SURFACE)
      return false;
    surface = newSurface;
    return true;
  }

  public void destroySurface()
  {
    if (surface != null)
    {
      EGLSurface sur = surface;
      surface = null;
      if (!egl.eglDestroySurface(display, sur))
        EglDisplayManager.checkError(egl);
    }
  }

  /**
   * A call from any thread other than the one that last bound the context, including when none
   * has, returns success without swapping.
   */
  public int swapBuffers() {
    if (ownerThread != Thread.currentThread())
    {
      return EGL10.EGL_SUCCESS;
    }
    if (surface == null) {
      return EGL10.EGL_BAD_SURFACE;
    }
    if (!egl.eglSwapBuffers(display, surface)) {
      error = egl.eglGetError();
      return error;
    }
    // Waits on the frame lock only after a successful swap.
    waitFrame();
    return EGL10.EGL_SUCCESS;
  }

  /**
   * An interruption just ends the sleep early; nothing is rethrown.
   */
  protected void sleep(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (Exception err)
    {
    }
  }

  @SuppressLint("NewApi")
  public void onReleased()
  {
  }

  /**
   * glFinish runs first so queued GL commands complete before the context is unbound. The owner
   * thread is cleared only if the unbind succeeds.
   */
  public void releaseThread()
  {
    GLES20.glFinish();
    if (egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT))
    {
      ownerThread = null;
    }
    else
    {
      EglDisplayManager.checkError(egl);
    }
  }

  /**
   * Waits at most 16 ms, or less if notified; does nothing while lock is null.
   */
  public void waitFrame()
  {
    if (lock == null)
      return;
    synchronized (lock)
    {
      try
      {
        lock.wait(16);
      }
      catch (Exception err)
      {
      }
    }
  }
}
