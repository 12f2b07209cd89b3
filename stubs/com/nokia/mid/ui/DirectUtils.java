package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stands for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves: only
 * getDirectGraphics, whose DirectGraphics converts 4444 ARGB pixels to 8888 and draws them with
 * Graphics.drawRGB (clip and translation of the Graphics apply), leaving out fully transparent
 * pixels.
 */
public class DirectUtils {
  public static DirectGraphics getDirectGraphics(Graphics graphics) {
    return new Direct(graphics);
  }

  static class Direct implements DirectGraphics {
    static int[] rgb = new int[0];
    Graphics graphics;

    Direct(Graphics graphics) {
      this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
      if (format != 4444 || width <= 0 || height <= 0) {
        return;
      }
      boolean flipX = (manipulation & 8192) != 0;
      boolean flipY = (manipulation & 16384) != 0;
      // ROTATE_180 is both flips at once.
      if ((manipulation & 0x1ff) == 180) {
        flipX = !flipX;
        flipY = !flipY;
      }
      if (rgb.length < width * height) {
        rgb = new int[width * height];
      }
      boolean clear = false;
      for (int row = 0; row < height; row++) {
        int src = offset + (flipY ? height - 1 - row : row) * scanlength;
        int dst = row * width;
        for (int col = 0; col < width; col++) {
          int p = pixels[src + (flipX ? width - 1 - col : col)];
          // Each 4-bit channel times 17 (0x11) spreads it over 8 bits: 0xF becomes 0xFF.
          int a = transparency ? (p >> 12 & 0xf) * 17 : 255;
          clear |= a == 0;
          rgb[dst + col] = a << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
        }
      }
      // Only the part inside the clip is drawn: the host's drawRGB does not clip.
      int x0 = Math.max(x, graphics.getClipX());
      int y0 = Math.max(y, graphics.getClipY());
      int x1 = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
      int y1 = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
      if (x0 >= x1 || y0 >= y1) {
        return;
      }
      if (!transparency || !clear) {
        graphics.drawRGB(rgb, (y0 - y) * width + x0 - x, width, x0, y0, x1 - x0, y1 - y0, transparency);
        return;
      }
      // Fully transparent pixels are left out: each row is drawn as runs of the others, since
      // some hosts (MicroEmulator) draw drawRGB's alpha as opaque.
      for (int row = y0 - y; row < y1 - y; row++) {
        int col = x0 - x;
        while (col < x1 - x) {
          while (col < x1 - x && rgb[row * width + col] >>> 24 == 0) {
            col++;
          }
          int start = col;
          while (col < x1 - x && rgb[row * width + col] >>> 24 != 0) {
            col++;
          }
          if (col > start) {
            graphics.drawRGB(rgb, row * width + start, width, x + start, y + row, col - start, 1, true);
          }
        }
      }
    }
  }
}
