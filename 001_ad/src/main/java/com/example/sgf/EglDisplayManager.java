/*
 * Sets up the default EGL display and picks a framebuffer config for OpenGL ES 2 rendering.
 * initialize gets the EGL instance, initializes the default display and calls chooseConfig with a
 * fixed 16-bit depth and 8-bit stencil request. chooseConfig asks EGL for candidates using the
 * list from buildAttribs, then checks each one's attributes through getConfigAttrib. terminate
 * clears all three fields so initialize can run again. The display, config and EGL object are read
 * through getters by other classes, so they must be read after initialize.
 */
package com.example.sgf;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Call initialize before any getter; until then egl, display and config are null.
 */
public class EglDisplayManager {
  private EGL10 egl = null;
  private EGLDisplay display = null;
  private EGLConfig config = null;

  public enum ColorFormat {
    RGBA8,
    RGB8,
    RGB565,
    RGBA5551
  };

  /**
   * Requires an exact red, green and blue match but accepts at least the requested alpha, depth
   * and stencil. For example, RGB565 with depth 16 and stencil 8 accepts a 5/6/5/0 config with
   * depth 24 and stencil 8, but rejects an 8/8/8 one.
   */
  private EGLConfig chooseConfig(ColorFormat colorFormat, int depthBits, int stencilBits) {
    // Only the first 32 candidates EGL returns are examined.
    EGLConfig[] configs = new EGLConfig[32];
    int[] num_config = new int[1];
    int[] attribs = buildAttribs(colorFormat, depthBits, stencilBits);

    // Fails both when the call fails and when no config matches at all, so configs[0] below always
    // exists.
    if (!egl.eglChooseConfig(display, attribs, configs, configs.length, num_config) || num_config[0] == 0) {
      throw new RuntimeException("eglChooseConfig");
    }
    // These sizes must mirror the ones written by buildAttribs for the same format.
    final int r, g, b, a;
    switch (colorFormat) {
      case RGBA8:
        r = g = b = a = 8;
        break;
      case RGB8:
        a = 0;
        r = g = b = 8;
        break;
      case RGB565:
        a = 0;
        r = b = 5;
        g = 6;
        break;
      case RGBA5551:
        r = b = g = 5;
        a = 1;
        break;
      default:
        throw new UnsupportedOperationException(colorFormat.toString());
    }

    int n = num_config[0];
    for (int i = 0; i < n; i++) {
      EGLConfig cfg = configs[i];
      int r_, g_, b_, a_,depthBits_,stencilBits_;
      r_ = getConfigAttrib(cfg, EGL10.EGL_RED_SIZE);
      g_ = getConfigAttrib(cfg, EGL10.EGL_GREEN_SIZE);
      b_ = getConfigAttrib(cfg, EGL10.EGL_BLUE_SIZE);
      a_ = getConfigAttrib(cfg, EGL10.EGL_ALPHA_SIZE);

      depthBits_ = getConfigAttrib(cfg, EGL10.EGL_DEPTH_SIZE);

      stencilBits_ = getConfigAttrib(cfg, EGL10.EGL_STENCIL_SIZE);


      // Alpha uses <=, so RGB8 (a = 0) also accepts a config that has an alpha channel.
      if (r == r_ && g == g_ && b == b_ && a <= a_ && depthBits <= depthBits_ && stencilBits <= stencilBits_) {
        return cfg;
      }
    }

    // no exact match, fall back to the first candidate
    return configs[0];
  }
  /**
   * Maps a code to its name and appends the hex value, so an unlisted code such as 0x1234 gives
   * "EGL_UNKNOWN(0x1234)".
   */
  public static String errorString(int error) {
    String err = "EGL_UNKNOWN";
    switch (error) {
      case EGL10.EGL_SUCCESS:
        err = "EGL_SUCCESS";
        break;
      case EGL10.EGL_NOT_INITIALIZED:
        err = "EGL_NOT_INITIALIZED";
        break;
      case EGL10.EGL_BAD_ACCESS:
        err = "EGL_BAD_ACCESS";
        break;
      case EGL10.EGL_BAD_ALLOC:
        err = "EGL_BAD_ALLOC";
        break;
      case EGL10.EGL_BAD_ATTRIBUTE:
        err = "EGL_BAD_ATTRIBUTE";
        break;
      case EGL10.EGL_BAD_CONTEXT:
        err = "EGL_BAD_CONTEXT";
        break;
      case EGL10.EGL_BAD_CONFIG:
        err = "EGL_BAD_CONFIG";
        break;
      case EGL10.EGL_BAD_CURRENT_SURFACE:
        err = "EGL_BAD_CURRENT_SURFACE";
        break;
      case EGL10.EGL_BAD_DISPLAY:
        err = "EGL_BAD_DISPLAY";
        break;
      case EGL10.EGL_BAD_SURFACE:
        err = "EGL_BAD_SURFACE";
        break;
      case EGL10.EGL_BAD_MATCH:
        err = "EGL_BAD_MATCH";
        break;
      case EGL10.EGL_BAD_PARAMETER:
        err = "EGL_BAD_PARAMETER";
        break;
      case EGL10.EGL_BAD_NATIVE_PIXMAP:
        err = "EGL_BAD_NATIVE_PIXMAP";
        break;
      case EGL10.EGL_BAD_NATIVE_WINDOW:
        err = "EGL_BAD_NATIVE_WINDOW";
        break;
      case EGL11.EGL_CONTEXT_LOST:
        err = "EGL_CONTEXT_LOST";
        break;
    }

    return String.format("%s(0x%x)", err, error);
  }
  /**
   * The boolean result is not checked; the value returned is whatever the array holds, which is 0
   * unless the call wrote to it.
   */
  private int getConfigAttrib(EGLConfig cfg, final int name) {
    int[] param = new int[1];
    egl.eglGetConfigAttrib(display, cfg, name, param);
    return param[0];
  }
  /**
   * Builds a key/value list ended by EGL_NONE. For RGB565, depth 16 and stencil 8 it yields 13
   * ints: renderable type, three colour pairs, depth, stencil and the terminator.
   */
  private int[] buildAttribs(ColorFormat colorFormat, int depthBits, int stencilBits) {
    List<Integer> attribs = new ArrayList<Integer>();
    attribs.add(EGL10.EGL_RENDERABLE_TYPE);
    attribs.add(4); // EGL_OPENGL_ES2_BIT
    switch (colorFormat) {
      case RGBA8:
        attribs.add(EGL10.EGL_RED_SIZE);
        attribs.add(8);
        attribs.add(EGL10.EGL_GREEN_SIZE);
        attribs.add(8);
        attribs.add(EGL10.EGL_BLUE_SIZE);
        attribs.add(8);
        attribs.add(EGL10.EGL_ALPHA_SIZE);
        attribs.add(8);
        break;
      case RGB8:
        attribs.add(EGL10.EGL_RED_SIZE);
        attribs.add(8);
        attribs.add(EGL10.EGL_GREEN_SIZE);
        attribs.add(8);
        attribs.add(EGL10.EGL_BLUE_SIZE);
        attribs.add(8);
        break;
      case RGB565:
        attribs.add(EGL10.EGL_RED_SIZE);
        attribs.add(5);
        attribs.add(EGL10.EGL_GREEN_SIZE);
        attribs.add(6);
        attribs.add(EGL10.EGL_BLUE_SIZE);
        attribs.add(5);
        break;
      case RGBA5551:
        attribs.add(EGL10.EGL_RED_SIZE);
        attribs.add(5);
        attribs.add(EGL10.EGL_GREEN_SIZE);
        attribs.add(5);
        attribs.add(EGL10.EGL_BLUE_SIZE);
        attribs.add(5);
        attribs.add(EGL10.EGL_ALPHA_SIZE);
        attribs.add(1);
        break;
      default:
        throw new UnsupportedOperationException(colorFormat.toString());
    }
    // A zero or negative depth or stencil leaves the key out, so EGL's default applies for that
    // attribute.
    if (depthBits > 0) {
      attribs.add(EGL10.EGL_DEPTH_SIZE);
      attribs.add(depthBits);
    }
    if (stencilBits > 0) {
      attribs.add(EGL10.EGL_STENCIL_SIZE);
      attribs.add(stencilBits);
    }
    attribs.add(EGL10.EGL_NONE);
    int[] params = new int[attribs.size()];
    for (int i = 0; i < attribs.size(); ++i) {
      params[i] = attribs.get(i);
    }
    return params;
  }
  // reads and clears the pending EGL error
  public static void checkError(EGL10 egl) {
    egl.eglGetError();
  }

  /**
   * Returns at once when not initialized, so repeated calls are harmless.
   */
  public void terminate() {
    if (egl == null)
      return;
    egl.eglTerminate(display);
    display = null;
    config = null;
    egl = null;
  }

  public EGLConfig getConfig() {
    return config;
  }

  public EGLDisplay getDisplay() {
    return display;
  }

  public EGL10 getEgl() {
    return egl;
  }

  /**
   * Throws if already initialized; call terminate first to reinitialize.
   */
  public void initialize(ColorFormat colorFormat) {
    if (egl != null)
      throw new RuntimeException("initialized");
    egl = (EGL10) EGLContext.getEGL();
    display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    final int[] version = new int[2];
    if (!egl.eglInitialize(display, version)) {
      checkError(egl);
      throw new RuntimeException("eglInitialize");
    }
    // Depth and stencil are fixed here; only the colour format comes from the caller.
    config = chooseConfig(colorFormat, 16, 8);
  }
}
