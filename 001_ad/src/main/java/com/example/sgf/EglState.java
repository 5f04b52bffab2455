/*
 * Groups the display manager, surface manager and Android context in public fields.
 */
package com.example.sgf;

import android.content.Context;

public class EglState {
  public EglDisplayManager displayManager = null;
  public EglSurfaceManager surfaceManager = null;
  public Context context = null;

  public EglState() {

  }
}
