/*
 * Reads paletted image frames from the GameCanvas stream, decodes them on demand into 16-bit pixel
 * arrays and draws them with Nokia DirectGraphics.drawPixels in 4444 format. A frame is either
 * fixed size with one byte per pixel (flag 0x400) or run-length encoded with a per-frame size
 * table. Decoded frames live in one of three static caches shared by all instances and chosen by
 * cacheId, and they are evicted round robin. Call load first, then reserveSlots on each instance
 * of a cache, then resetCache for that cache, and only then drawFrame, because resetCache sizes
 * the cache from the totals that reserveSlots adds up.
 */
package PIRA;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameCache {
  /**
   * Reused as the decode target for frames of up to 3600 pixels, so small frames need no
   * allocation.
   */
  private static short[] scratchBuffer = new short[3600];
  static short[] decodeBuffer;
  static Image sharedImage;
  byte[] pixelData;
  int[] rowOffsets, palettes[];

  int paletteIndex = -1, frameOffset, flags;
  int shiftBits, frameCount, frameWidth, frameHeight, dataSize;
  int mask;
  byte[] sizeTable;
  static int cachedWidth, cachedHeight;
  /**
   * Per cache, frameCaches holds a decoded array or null for each reserved index, cacheSlots
   * records which index each ring slot holds (-1 when empty), cacheNext is the next slot to
   * overwrite, cacheBase counts the indexes reserved so far and cacheCapacity is the ring size.
   */
  static short[][][] frameCaches = new short[3][][];
  static short[][] cacheSlots = new short[3][];
  static int[] cacheBase = new int[3];
  static int[] cacheNext = new int[3];
  static int[] cacheCapacity = new int[3];
  int baseSlot, cacheId;

  public void drawFrame(Graphics graphics, int frameNo, int x, int y, int transform, int anchor) {
    setFrameSize(frameNo);
    // Each palette gets its own run of frameCount entries; e.g. frameCount 10, palette 2, frameNo
    // 3 and baseSlot 40 give index 63.
    int index = frameNo + frameOffset + baseSlot;
    if (frameCaches[cacheId][index] == null) {
      // On a miss the next ring slot is reused and its previous frame is dropped; cacheNext then
      // advances modulo the capacity, so with capacity 3 it cycles 0, 1, 2, 0.
      int slot = cacheNext[cacheId];
      short prev = cacheSlots[cacheId][slot];
      if (prev >= 0) {
        frameCaches[cacheId][prev] = null;
      }
      cacheSlots[cacheId][slot] = (short) index;
      cacheNext[cacheId] = (cacheNext[cacheId] + 1) % cacheCapacity[cacheId];
      decodePixels(frameNo, cachedWidth * cachedHeight);
      // A copy is kept because decodeBuffer may be the shared scratch buffer, which the next
      // decode overwrites.
      frameCaches[cacheId][index] = new short[cachedWidth * cachedHeight];
      System.arraycopy(decodeBuffer, 0, frameCaches[cacheId][index], 0, cachedWidth * cachedHeight);
    }
    // Maps the sprite transforms 1 (vertical flip), 2 (horizontal mirror) and 3 (rotate 180) to
    // DirectGraphics FLIP_VERTICAL, FLIP_HORIZONTAL and ROTATE_180; other values pass through
    // unchanged.
    switch (transform) {
      case 1:
        transform = 16384;
        break;
      case 2:
        transform = 8192;
        break;
      case 3:
        transform = 180;
        break;
    }
    // Bottom and right anchors shift the origin by the frame size, because drawPixels places the
    // top-left corner.
    if ((anchor & 32) != 0) {
      y -= cachedHeight;
    }
    if ((anchor & 8) != 0) {
      x -= cachedWidth;
    }
    DirectUtils.getDirectGraphics(graphics).drawPixels(frameCaches[cacheId][index], true, 0, cachedWidth, x, y, cachedWidth, cachedHeight, transform, 4444);
    decodeBuffer = null;
  }

  /**
   * Reserves a block of cacheBase indexes covering every palette's frames and grows the ring by
   * capacity percent of frameCount; a negative capacity means 100 percent per palette. E.g. 2
   * palettes, 10 frames and capacity 50 reserve 20 indexes and add 5 slots. Returns null in every
   * case.
   */
  public Image[] reserveSlots(int pct, int capacity) {
    if (capacity == 0) {
      return null;
    }
    if (capacity < 0) {
      capacity = 100 * palettes.length;
    }
    baseSlot = cacheBase[cacheId];
    cacheBase[cacheId] += palettes.length * frameCount;
    cacheCapacity[cacheId] += capacity * frameCount / 100;
    return null;
  }

  /**
   * Sets the static cachedWidth and cachedHeight, which decodePixels and drawFrame read right
   * after; variable-size frames take two unsigned bytes per frame from sizeTable.
   */
  public void setFrameSize(int frameNo) {
    if ((flags & 0x400) != 0) {
      cachedWidth = frameWidth;
      cachedHeight = frameHeight;
    } else {
      int size = frameNo << 1;
      cachedWidth = sizeTable[size] & 0xff;
      cachedHeight = sizeTable[size + 1] & 0xff;
    }
  }

  public void load() {
    // A read failure ends loading early and keeps whatever fields were set before it.
    try {
      flags = GameCanvas.readInt();
      readHeader();
      // Variable-size sheets carry their frame count here, followed by a width and height byte
      // pair per frame.
      if ((flags & 0x80000) != 0) {
        frameCount = GameCanvas.readShort();
        sizeTable = new byte[frameCount * 2];
        GameCanvas.readBytes(sizeTable);
      }
      // rowOffsets holds where each frame starts in pixelData: fixed frames step by width times
      // height, others by a stored byte length, or by a short length when flag 0x200000 is set.
      rowOffsets = new int[frameCount];
      int offset = 0, index = 0;
      while (index < frameCount) {
        rowOffsets[index] = offset;
        if ((flags & 0x400) != 0) {
          offset += frameWidth * frameHeight;
        } else if (0 == (flags & 0x200000)) {
          offset += GameCanvas.readByte() & 0xff;
        } else {
          offset += GameCanvas.readShort();
        }
        index++;
      }
      // paletteIndex starts at -1, so selecting palette 0 here succeeds and sets frameOffset to 0.
      selectPalette(0);
    } catch (Exception e) {
      // ignore
    }
    System.gc();
  }

  private void decodePixels(int frameNo, int size) {
    int n = 0;
    // Larger frames get a fresh buffer; drawFrame clears decodeBuffer after copying it.
    if (size > 3600) {
      decodeBuffer = new short[size];
    } else {
      decodeBuffer = scratchBuffer;
    }
    int[] palette = this.palettes[paletteIndex];
    int data = rowOffsets[frameNo];
    if ((flags & 0x400) != 0) {
      // Both counters start one below, so the pre-increments begin at pixel 0 and at byte
      // rowOffsets[frameNo].
      n--;
      data--;
      while (++n < size) {
        decodeBuffer[n] = (short) palette[this.pixelData[++data] & 0xff];
      }
    } else {
      // run-length encoded: upper bits hold the run length, lower bits the palette index
      while (n < size) {
        // With shiftBits 4 the mask is 0x0F, so the byte 0x35 writes palette entry 5 four times.
        int run = ((pixelData[data] & 0xff) >> this.shiftBits) + 1;
        int color = palette[this.pixelData[data++] & this.mask];
        while (--run >= 0) {
          decodeBuffer[n++] = (short) color;
        } 
      }
    }
  }

  private void readHeader() {
    try {
      if ((flags & 0x400) != 0) {
        frameWidth = GameCanvas.readByte() & 0xff;
        frameHeight = GameCanvas.readByte() & 0xff;
        frameCount = GameCanvas.readShort();
      } else {
        shiftBits = GameCanvas.readByte() & 0xff;
        // The subtraction binds before the shift, so shiftBits 4 gives 0xFF >> 4, that is 0x0F.
        mask = 0xFF >> 8 - shiftBits;
      }
      dataSize = GameCanvas.readInt();
      // The palette count is read as a signed byte, the colour count as an unsigned one.
      byte paletteCount = GameCanvas.readByte();
      palettes = new int[paletteCount][];
      int colorCount = GameCanvas.readByte() & 0xff;
      for (int p = 0; p < paletteCount; p++) {
        palettes[p] = new int[colorCount];
        for (int q = 0; q < colorCount; q++) {
          // Flag 0x400000 stores 32-bit palette entries; otherwise each entry is a 16-bit value
          // kept unsigned.
          if (0 != (flags & 0x400000)) {
            palettes[p][q] = GameCanvas.readInt();
          } else {
            int rgb565 = GameCanvas.readShort() & 0xffff;
            palettes[p][q] = rgb565;
          }
        }
      }
      pixelData = new byte[dataSize];
      GameCanvas.readBytes(pixelData);
    } catch (Exception e) {
      // ignore
    }
    System.gc();
  }

  public boolean selectPalette(int palette) {
    // Returns false and changes nothing when the palette is past the end or already selected.
    if (palette < palettes.length && this.paletteIndex != palette) {
      this.paletteIndex = palette;
      frameOffset = frameCount * this.paletteIndex;
      return true;
    }
    return false;
  }

  /**
   * Capacity 0 clears the cache completely, a positive capacity sets the ring size and -1 keeps
   * the current one. The arrays are reallocated only when they are missing or the size changes,
   * and then every entry is emptied and every slot marked -1, so any decoded frames are dropped.
   */
  public static void resetCache(int levelId, int capacity) {
    if (capacity == 0) {
      frameCaches[levelId] = null;
      cacheSlots[levelId] = null;
      cacheBase[levelId] = 0;
      cacheNext[levelId] = 0;
      cacheCapacity[levelId] = 0;
    } else {
      if (frameCaches[levelId] == null || cacheSlots[levelId] == null || (cacheCapacity[levelId] != capacity && capacity != -1)) {
        if (capacity > 0) {
          cacheCapacity[levelId] = capacity;
        }
        cacheSlots[levelId] = new short[cacheCapacity[levelId]];
        // There is one entry for each index reserved so far through reserveSlots.
        frameCaches[levelId] = new short[cacheBase[levelId]][];
      }
      int index = 0;
      while (index < frameCaches[levelId].length) {
        frameCaches[levelId][index] = null;
        index++;
      }
      index = 0;
      while (index < cacheSlots[levelId].length) {
        cacheSlots[levelId][index] = -1;
        index++;
      }
    }
  }
}
