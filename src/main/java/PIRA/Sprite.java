/*
 * Loads a sprite description from the GameCanvas stream and draws its frames onto
 * GameCanvas.screenGraphics. A frame is a run of 4-byte parts in partData, each naming a 4-byte
 * region (x, y, width, height in the source), a transform and signed x and y offsets. drawFrame
 * first applies the pending static dirty rectangle as the clip, or the full 176x220 screen when
 * none is pending. It then draws each visible part either through the FrameCache, using the region
 * number as frame number, or from the Image with drawRegion.
 */
package PIRA;

import javax.microedition.lcdui.Image;

public class Sprite {
  /**
   * clipDirty and the four bounds form a pending clip rectangle shared by all sprites; the bounds
   * rest at the int extremes, so clamping them yields the full area.
   */
  static boolean clipDirty = false;
  public int frameIndex = -1;
  public byte[] regions;
  public byte[] frameRefs;
  public short[] frameStarts;
  public byte[] frameCounts;
  public byte[] partData;
  public byte[] extraData;
  public byte[] auxData;
  public byte[] pieceCounts;
  public short[][] groupIndices;
  public byte[] groupFlags;
  public short[] boxes;
  public FrameCache frameCache;
  public Image image;

  static int dirtyLeft = -2147483648; // 0x80000000( -2147483648 )
  static int dirtyTop = -2147483648; // 0x80000000( -2147483648 )
  static int dirtyRight = 2147483647; // 0x7fffffff( 2147483647 )
  static int dirtyBottom = 2147483647; // 0x7fffffff( 2147483647 )

  public void drawFrame(int frameIndex, int x, int y, boolean m_bFlippedHorizontally) {
    // clipping region
    if (Sprite.clipDirty) {
      // The pending rectangle is clamped to x 0..176 and y 0..195 and then reset, so it applies to
      // this one call only.
      int left = 0;
      if (0 > Sprite.dirtyLeft) {
        left = 0;
      } else {
        left = Sprite.dirtyLeft;
      }
      int top = 0;
      if (0 > Sprite.dirtyTop) {
        top = 0;
      } else {
        top = Sprite.dirtyTop;
      }
      int right = 176;
      if (176 < Sprite.dirtyRight){
        right = 176;
      } else {
        right = Sprite.dirtyRight;
      }
      int bottom = 195;
      if (195 < Sprite.dirtyBottom) {
        bottom = 195;
      } else {
        bottom = Sprite.dirtyBottom;
      }
      Sprite.dirtyLeft = -2147483648;
      Sprite.dirtyTop = -2147483648;
      Sprite.dirtyRight = 2147483647;
      Sprite.dirtyBottom = 2147483647;
      // setClip followed by clipRect with the same rectangle leaves exactly that rectangle as the
      // clip.
      GameCanvas.screenGraphics.setClip(left, top, right - left, bottom - top);
      GameCanvas.screenGraphics.clipRect(left, top, right - left, bottom - top);
      Sprite.clipDirty = false;
    } else {
      // The whole screen
      GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
    }

    byte[] temp = partData;
    // Starts and counts are in parts, so both are multiplied by 4 to address bytes; e.g. start 3
    // and count 2 cover bytes 12 to 19.
    int j = frameStarts[frameIndex] << 2;
    int k = j + ((frameCounts[frameIndex] & 0xff) << 2);
    while (j < k) {
      int partIndex = ((temp[j] & 0xff) << 2);
      int m_iTransformID = temp[j + 1];
      int partRegion = (regions[partIndex] & 0xff);
      int drawY = (regions[partIndex + 1] & 0xff);
      int partWidth = (regions[partIndex + 2] & 0xff);
      int partHeight = (regions[partIndex + 3] & 0xff);

      int realX = x;
      int realY = y;
      // Flipping negates the x offset and toggles the horizontal mirror bit, so the part lands
      // mirrored about x.
      if (m_bFlippedHorizontally) {
        realX -= temp[j + 2];
        m_iTransformID ^= 0x02;
      } else {
        realX += temp[j + 2];
      }
      realY += temp[j + 3];
      // A mirrored part extends left of its point and a vertically flipped one extends upward;
      // e.g. x 100, offset 10, width 16 and a flip give 90, then 74, the mirror of 110 to 126.
      if ((m_iTransformID & 0x02) != 0) {
        realX -= partWidth;
      }
      if ((m_iTransformID & 0x01) != 0) {
        realY -= partHeight;
      }
      // Parts lying wholly outside the 176x220 screen are skipped.
      if (realX + partWidth > 0 && realX < 176 && realY + partHeight > 0 && realY < 220) {
        if (frameCache != null) {
          // Anchor 20 is TOP|LEFT, so FrameCache.drawFrame applies no anchor shift.
          frameCache.drawFrame(GameCanvas.screenGraphics, partIndex >> 2, realX, realY, m_iTransformID, 20);
        } else if (image != null) {
          GameCanvas.screenGraphics.drawRegion(this.image, partRegion, drawY, partWidth, partHeight, m_iTransformID, realX, realY, 20);
        }
      }
      j += 4;
    }
  }

  public void load() throws Exception {
    // frameIndex is overwritten with the image id, which picks the same slot in both
    // GameCanvas.images and GameCanvas.fonts.
    frameIndex = GameCanvas.readShort();
    this.image = GameCanvas.images[frameIndex];
    this.frameCache = GameCanvas.fonts[frameIndex];
    Assert.check((null == this.image) != (null == this.frameCache), "( m_image == null ) == ( m_gli == null ) !! m_imageId = " + frameIndex);

    regions = new byte[4 * GameCanvas.readShort()];
    GameCanvas.readBytes(regions);

    short c = GameCanvas.readShort();
    frameRefs = new byte[2 * c];
    GameCanvas.readBytes(frameRefs);

    // The part count is read unsigned, allowing up to 65535 parts.
    partData = new byte[(GameCanvas.readShort() & 0xffff) << 2];
    frameCounts = new byte[c];
    frameStarts = new short[c];
    GameCanvas.readBytes(partData);
    GameCanvas.readBytes(frameCounts);

    // frameStarts is the running sum of frameCounts, so counts 3, 2, 4 give starts 0, 3, 5.
    frameStarts[0] = 0;
    int i = 0;
    while (i < c - 1) {
      frameStarts[i + 1] = frameStarts[i];
      frameStarts[i + 1] += (frameCounts[i] & 0xff);
      i++;
    }
    extraData = new byte[4 * GameCanvas.readShort()];
    GameCanvas.readBytes(extraData);
    auxData = new byte[4 * GameCanvas.readShort()];
    GameCanvas.readBytes(auxData);

    // Each group is an unsigned byte count, that many shorts, then one flag byte.
    short temp = GameCanvas.readShort();
    pieceCounts = new byte[temp];
    groupIndices = new short[temp][];
    groupFlags = new byte[temp];
    i = 0;
    while (i < temp) {
      int j = GameCanvas.readByte() & 0xff;
      pieceCounts[i] = (byte) j;
      groupIndices[i] = new short[j];
      int k = 0;
      while (k < j) {
        groupIndices[i][k] = GameCanvas.readShort();
        k++;
      }
      groupFlags[i] = GameCanvas.readByte();
      i++;
    }
    // Box count is read as an unsigned byte.
    temp = (short) (GameCanvas.readByte() & 0xff);
    boxes = new short[4 * temp];
    i = 0;
    while (i < 4 * temp) {
      boxes[i] = GameCanvas.readShort();
      i++;
    }
    Sprite.clipDirty = false;
  }
}
