/*
 * Checks that RawPixelImage turns text and image files into RGBA pixel buffers once MainActivity
 * has started. The text helper fixes every argument except the string, the font and the stroke,
 * and each test compares width, height, bytes per pixel and buffer capacity.
 */
package com.example.sgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Text and images the engine turns into pixel buffers (Robolectric's legacy graphics: a glyph is 1 px wide, a line 41 px high). */
@RunWith(RobolectricTestRunner.class)
public class RawPixelImageTest {
  @Rule public final SgfApp app = new SgfApp();

  /**
   * Encodes the text as UTF-8 and passes the font path unchanged, so missing or non-font files
   * still reach createFromString.
   */
  private static RawPixelImage text(String s, String font, float stroke) {
    return RawPixelImage.createFromString(s.getBytes(StandardCharsets.UTF_8), font, 20, 1, 0.5f, 0, 1,
        stroke, 0, 0, 1, 1, 300, 200, 1, 1);
  }

  @Test
  public void textBecomesPixelBuffers() throws IOException {
    MainActivity activity = app.start(null);
    RawPixelImage plain = text("Hello\nab", "fonts/missing.ttf", 0);
    // Two lines of 41 px give 82 rows, and the wider line, Hello, gives 5 columns at 1 px per
    // glyph; at 4 bytes per pixel that makes 1640 bytes.
    assertEquals("5x82x4", plain.width + "x" + plain.height + "x" + plain.pixelSize);
    assertEquals(5 * 82 * 4, plain.pixelData.capacity());
    assertEquals(1, plain.hasAlpha);
    // Transparent pixels (ARGB as Robolectric stores them) carry the fill colour, or the stroke colour with a stroke.
    assertEquals(0x00ff7f00, ((ByteBuffer) plain.pixelData).getInt(0));

    File font = new File(activity.getFilesDir(), "game.ttf");
    Files.write(font.toPath(), new byte[] {0, 1, 0, 0});
    RawPixelImage stroked = text("Hello", font.getPath(), 2.5f);
    // A 2.5 stroke widens Hello from 5 to 9 px, while a single line stays 41 px high.
    assertEquals("9x41", stroked.width + "x" + stroked.height);
    assertEquals(0x000000ff, ((ByteBuffer) stroked.pixelData).getInt(0));

    // An empty string still yields a 1x1 image rather than a zero size.
    assertEquals("1x1", text("", "sans", 0).width + "x" + text("", "sans", 0).height);
  }

  @Test
  public void imagesLoadThroughFileLoader() throws IOException {
    MainActivity activity = app.start(null);
    File png = new File(activity.getFilesDir(), "icon.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // Writes a 7x5 PNG, which loadRawImage decodes back to 140 bytes at 4 bytes per pixel.
      Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    RawPixelImage image = RawPixelImage.loadRawImage(png.getPath());
    assertEquals("7x5x4", image.width + "x" + image.height + "x" + image.pixelSize);
    assertEquals(7 * 5 * 4, image.pixelData.capacity());
  }
}
