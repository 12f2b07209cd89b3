package com.nokia.mid.ui;

/**
 * Stands for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no registry
 * serves: only the member PIRA.FrameCache calls, implemented by DirectUtils over
 * Graphics.drawRGB.
 */
public interface DirectGraphics {
  /**
   * Draws width x height pixels read from pixels at offset with scanlength per row, at (x, y).
   * Only format 4444 (TYPE_USHORT_4444_ARGB) is supported. manipulation is 0 or a sum of
   * FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384) and ROTATE_180 (180); the 90 and 270
   * rotations are not supported (FrameCache never passes them).
   */
  void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
