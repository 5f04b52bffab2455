package com.example.sgf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the images RawPixelImage.loadRawImage hands to the engine. As for fonts in
 * RawPixelImage.getTypeface, a path starting with "/" is a file and any other path an asset.
 * Returns null when the image cannot be read or decoded.
 */
final class FileLoader {
  private FileLoader() {
  }

  static Bitmap loadRawImage(String path) {
    if (path.startsWith("/")) {
      return BitmapFactory.decodeFile(path);
    }
    try (InputStream in = MainActivity.getInstance().getAssets().open(path)) {
      return BitmapFactory.decodeStream(in);
    } catch (IOException e) {
      return null;
    }
  }
}
