/*
 * Holds the match screen's shared static state along with the helpers that work on it: drawing the
 * minimap, integer geometry (approximate vector lengths, a fixed-point square root,
 * point-to-segment tests), big- and little-endian byte decoding, a per-goal style event log, and
 * loading team and unit tables from packed resource bytes. loadStringData must fill bufferB before
 * loadForm, getUnitName, findBestIndex or loadDescriptions read from it; only loadUnitFlags loads
 * it on demand. loadForm reads one 15-byte team record at 208 + 15 * index and calls
 * loadUnitTable, which writes 14-byte entries into itemData. loadForm then decodes each entry's
 * look byte into a sprite frame and overwrites that byte with the frame id.
 */
package game2;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

  public static long tickCount = 0L;
  private static Graphics screenGraphics;
  static Image tileImage;
  public static int cameraX3;
  public static int cameraY3;
  public static int matchType;
  public static int sideCount = 0;
  private static Image logoImage;
  private static Image background2;
  private static Image panelImage;
  private static Image spriteSheetImage;
  public static Image iconLeft;
  private static Image[] panelImages = new Image[2];
  static Graphics barGraphics;
  public static boolean canNavigate = true;
  public static final int[] barScale = {60, 65, 70, 75, 80, 85, 90, 95};
  public static byte[] cardIds;
  public static byte[] baseCounts = {3, 3};
  public static byte[] colorB = {3, 3};
  public static byte[] benchOrder = new byte[6];
  public static byte[] saveData;
  public static String statusText;
  private static String infoText;
  static byte[][][] mapLayers;
  public static byte difficulty = 0;
  static boolean flagCritical = false;
  public static int cursorRow = 0;
  public static int cursorCol = 0;
  public static final int[] blockedTiles = {29, 30, 33, 34};
  public static int phase;
  public static int minutes;
  public static int seconds;
  static int chunkSize2;
  static short[] blockFlags = new short[4784];
  static int countA;
  static int countB;
  static Image[] animFrames;
  static int hitBoxW = 3;
  static int SND_MOVE = 2;
  public static int colorOn = 0;
  public static int bottomColor = 0;
  public static int colorOnRgb = 0;
  public static int bottomTint = 0;
  /**
   * Filled only by loadForm for side 1, which stores the first packed byte's high nibble at [0]
   * and its low nibble at [1].
   */
  private static int[] colWidths = new int[2];
  /**
   * Flipped on every drawRadar call, so the cursor and secondary-unit colours alternate from frame
   * to frame.
   */
  private static boolean blinkState;
  private static Random random = new Random();
  public static int randomSeed = 0;
  public static byte[] pixelData;
  public static short[][] frameShorts = new short[2][12];
  private static int eventCount;
  /**
   * Event log of up to 100 records of 6 bytes each, filled by addEvent.
   */
  private static byte[] boardCells2 = new byte[600];
  static byte[] bufferB;
  static byte[] bufferC;
  private static String[] labels;
  private static String[] descriptions;
  static String[] playerNames = new String[2];
  public static String[][] cardNames = new String[2][21];
  public static String[] classNames = new String[11];
  public static byte[][] itemStats = new byte[2][8];
  /**
   * Two sides of 21 entries of 14 bytes each (294 bytes per side); an entry starts at side * 294 +
   * slot * 14.
   */
  public static byte[] itemData = new byte[588];
  private static byte[] slotSizes = new byte[2];
  private static byte[][] cardStates = new byte[58][8];
  /**
   * Per-slot record indices; -1 marks an empty slot. Its 58 entries cover size 56 plus the two
   * extra slots used when size is 56.
   */
  private static short[] board2 = new short[58];
  private static int level = 0;
  private static int size = 0;
  private static int mode2 = 0;
  private static int mode3;

  // Draws the minimap with both sides' units, the cursor and the secondary unit.
  private static void drawRadar() {
    screenGraphics.setColor(0xFFFFFF);
    screenGraphics.setClip(0, 0, 176, 220);

    screenGraphics.drawRect(95, 173, 66, 42);
    screenGraphics.drawLine(128, 173, 128, 215);
    screenGraphics.drawRect(95, 183, 10, 22);
    screenGraphics.drawRect(151, 183, 10, 22);
    screenGraphics.drawArc(122, 188, 12, 12, 0, 360);

    int px;
    int py;

    for (int n = 0; n < 11; n++) {
      Unit unit = GameState.playerSide.units[n];
      if (unit.state == 0 && unit != null) {
        px = 128 + (unit.fixedX >> 12) - 1;
        py = 194 + (unit.fixedY >> 12) - 1;
        // Each unit is drawn as a 3x3 outline in the tint colour with a single centre pixel in the
        // main colour.
        screenGraphics.setColor(bottomTint);
        screenGraphics.drawRect(px - 1, py - 1, 2, 2);
        screenGraphics.setColor(bottomColor);
        screenGraphics.drawLine(px, py, px, py);
      }
    }

    for (int n = 0; n < 11; n++) {
      Unit unit = GameState.enemySide.units[n];
      if (unit.state == 0 && unit != null) {
        px = 128 + (unit.fixedX >> 12) - 1;
        py = 194 + (unit.fixedY >> 12) - 1;
        screenGraphics.setColor(colorOnRgb);
        screenGraphics.drawRect(px - 1, py - 1, 2, 2);
        screenGraphics.setColor(colorOn);
        screenGraphics.drawLine(px, py, px, py);
      }
    }

    if (blinkState) {
      blinkState = false;
      screenGraphics.setColor(0xFFDC86);
    } else {
      blinkState = true;
      screenGraphics.setColor(0xE99E3E);
    }
    Sprite s = Sprite.cursor;
    px = 128 + (s.fixedX >> 12) - 1;
    py = 194 + (s.fixedY >> 12) - 1;
    screenGraphics.fillRect(px, py, 4, 4);
    screenGraphics.setColor(0xC95102);
    screenGraphics.drawRect(px - 1, py - 1, 5, 5);

    // Reads blinkState after the cursor branch has already toggled it, so this marker's two blues
    // alternate in step with the cursor colours.
    if (GameState.secondaryUnit != null) {
      if (blinkState) {
        screenGraphics.setColor(0x4492EE);
      } else {
        screenGraphics.setColor(0x4476EE);
      }
      int sx = 128 + (GameState.secondaryUnit.fixedX >> 12) - 1;
      int sy = 194 + (GameState.secondaryUnit.fixedY >> 12) - 1;
      screenGraphics.fillRect(sx, sy, 4, 4);
      screenGraphics.setColor(0x4ECC);
      screenGraphics.drawRect(sx - 1, sy - 1, 5, 5);
    }

  }

  /**
   * Big-endian: the byte at offset is the most significant.
   */
  public static int readInt(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 24)
             | ((data[offset + 1] & 0xFF) << 16)
             | ((data[offset + 2] & 0xFF) << 8)
             | (data[offset + 3] & 0xFF);
  }

  /**
   * Big-endian, and the result is signed, so callers that need 0..65535 mask it with 0xFFFF as
   * loadUnitTable does.
   */
  public static short readShort(byte[] data, int offset) {
    return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
  }

  public static int readIntLittleEndian(byte[] data, int offset) {
    return ((data[offset + 3] & 0xFF) << 24)
         | ((data[offset + 2] & 0xFF) << 16)
         | ((data[offset + 1] & 0xFF) << 8)
         | (data[offset] & 0xFF);
  }

  /**
   * Returns the floor of log2(n) by binary search over powers of two, with 0 for n <= 0. Trace for
   * n = 1000: it passes 256 (power 8), misses 4096 and 1024, then passes 512, giving 9.
   */
  public static int floorLog2(int n) {
    int power = 0;
    int value = 256;
    if (n >= 65536) {
      power = 16;
      value = 16777216;
    }
    if (n >= value) {
      power += 8;
      value <<= 4;
    } else {
      value >>= 4;
    }
    if (n >= value) {
      power += 4;
      value <<= 2;
    } else {
      value >>= 2;
    }
    if (n >= value) {
      power += 2;
      value <<= 1;
    } else {
      value >>= 1;
    }
    if (n >= value) {
      power++;
    }
    return power;
  }

  public static int clamp(int value, int min, int max) {
    return value > max ? max : value < min ? min : value;
  }

  /**
   * Inclusive on both ends, and swaps reversed bounds first, so randomRange(5, 2) behaves like
   * randomRange(2, 5).
   */
  public static int randomRange(int min, int max) {
    if (max == min) {
      return min;
    } else {
      if (max < min) {
        int tmp = min;
        min = max;
        max = tmp;
      }
      return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }
  }

  // Octagonal approximation of the length of the vector (a, b).
  public static int approxLength(int a, int b) {
    if (a < 0) a = -a;
    if (b < 0) b = -b;
    int min = a > b ? b : a;
    // This equals max + 0.375 * min, rounded down by the shifts. Example (300, 400): 700 - 150 -
    // 75 + 37 = 512, against a true length of 500.
    return a + b - (min >> 1) - (min >> 2) + (min >> 3);
  }

  /**
   * Computes (246 * max + 102 * min) >> 8, about 0.96 * max + 0.40 * min. Example (300, 400):
   * (98400 + 30600) >> 8 = 503.
   */
  public static int approxLengthScaled(int a, int b) {
    if (a < 0) a = -a;
    if (b < 0) b = -b;
    int max = a < b ? b : a;
    int min = a < b ? a : b;
    return (((max << 8) + (max << 3) - (max << 4) - (max << 1)) + ((min << 7) - (min << 5) + (min << 3) - (min << 1))) >> 8;
  }

  /**
   * Squaring each term after dividing by 256 keeps the products small. isqrt then multiplies back
   * by 256, so the result is the plain Euclidean length. Example (768, 1024): 3 * 768 + 4 * 1024 =
   * 6400, and isqrt(6400) = 1280. Inputs that are not multiples of 256 lose precision to the
   * shift.
   */
  public static int distance(int dx, int dy) {
    if (dx < 0) dx = -dx;
    if (dy < 0) dy = -dy;
    return isqrt((dx >> 8) * dx + (dy >> 8) * dy);
  }

  /**
   * Applies a fixed linear transform to (x, y), stretches the second component by 1.75 (py + py/2
   * + py/4), and measures the result with approxLength.
   */
  public static int projectIso(int x, int y) {
    int px = 1 * y * 818 / 672 + 1345 * x / 1056;
    int py = 1 * y * 274 / 672 + -450 * x / 1056;
    return approxLength(px, py + (py >> 1) + (py >> 2));
  }

  /**
   * With l = s - e, sign1 is l.(s - a) and sign2 is l.(e - a). The result is true when s and e lie
   * on opposite sides of the line through a perpendicular to the segment, that is, when a's
   * projection falls between the endpoints.
   */
  public static boolean segmentCrossesLine(int ax, int ay, int sx, int sy, int ex, int ey) {
    int lx = sx - ex;
    int ly = sy - ey;
    int c = ex * ax - sx * ax + ey * ay - sy * ay;
    int sign1 = lx * sx + ly * sy + c;
    int sign2 = lx * ex + ly * ey + c;
    return sign1 > 0 ^ sign2 > 0;
  }

  /**
   * Returns true at once when the point equals either endpoint.
   */
  public static boolean isNearSegment(int px, int py, int sx, int sy, int ex, int ey, int threshold) {
    if (px == sx && py == sy || px == ex && py == ey) {
      return true;
    }

    int lx = sx - ex;
    int ly = sy - ey;
    int c = ex * px - sx * px + ey * py - sy * py;
    int sign1 = lx * sx + ly * sy + c;
    int sign2 = lx * ex + ly * ey + c;

    if ((sign1 > 0) ^ (sign2 > 0)) {
      // The cross-product magnitude equals the perpendicular distance times the segment length.
      // Comparing it against threshold times the approximate length avoids a division, so the
      // threshold is compared with the distance in the same units as the coordinates.
      return Math.abs(-ly * px + lx * py + ex * sy - sx * ey) <= threshold * approxLength(lx, ly);
    }

    return false;
  }

  // Newton iteration converging to the square root of n * 256.
  public static int isqrt(int n) {
    if (n == 0) {
      return 0;
    } else {
      int x = n;
      int count = 0;
      while (true) {
        // Each step averages x with 256 * n / x. Because n / x uses integer division, the estimate
        // can land a little off the exact root. Trace for n = 6400: 6400, 3328, 1792, 1280, then
        // 1280 again, which returns 1280.
        int y = x + ((n / x) << 8);
        y >>= 1;
        int delta = x >= y ? x - y : y - x;
        // Stops once consecutive estimates differ by less than 256 and returns the earlier one.
        if (delta < 256) {
          return x;
        }
        x = y;
      }
    }
  }

  public static void loadPixelData() {
    try {
      DataInputStream in = new DataInputStream("/RF08/f7".getClass().getResourceAsStream("/RF08/f7"));
      // The first byte is a record count; each record is 67 bytes long.
      randomSeed = in.readByte();
      pixelData = new byte[randomSeed * 67];
      in.readFully(pixelData);
      in.close();
      in = null;
    } catch (Exception e) {
      ;
    }
  }

  public static void incrementHits(int side, int slot) {
    frameShorts[side][slot]++;
  }

  /**
   * eventCount grows on every call, even when the record is dropped because the log is full.
   */
  public static void addEvent(int type) {
    eventCount++;

    Unit target;
    // Chooses the unit credited with the event. In phase 99 it is focusUnit. Otherwise it is
    // targetUnit when one is set. Failing that it is firstCandidate, but only when nearestUnit has
    // class index 0 and firstCandidate's type id equals type. In every other case it is
    // nearestUnit.
    if (phase == 99) {
      target = GameState.focusUnit;
    } else if (Unit.targetUnit != null) {
      target = Unit.targetUnit;
    } else if (Unit.nearestUnit == null
        || Unit.nearestUnit.classIndex != 0
        || Unit.firstCandidate == null
        || Unit.firstCandidate.unitType.typeId != type) {
      target = Unit.nearestUnit;
    } else {
      target = Unit.firstCandidate;
    }

    // The record index follows the combined counts of both sides, so the first event is written at
    // slot 0 when the total count is 1.
    int slot = GameState.enemySide.count + GameState.playerSide.count - 1;

    if (slot >= 100) {
      return;
    }

    // Record layout: [0] event type, [1] class or roster index, [2] target type id, [3] minute
    // code, [4] seconds, [5] second unit's roster index or -1.
    boardCells2[slot * 6] = (byte) type;
    boardCells2[slot * 6 + 2] = (byte) target.unitType.typeId;

    if (phase != 3 && phase != 4) {
      if (phase == 99) {
        if (flagCritical) {
          boardCells2[slot * 6 + 3] = -2;
        } else {
          boardCells2[slot * 6 + 3] = -1;
        }
      } else {
        boardCells2[slot * 6 + 3] = (byte) minutes;
      }
    } else {
      // Phases 3 and 4 add 90 to the minute, so minute 10 of phase 3 is stored as 100. Phase 99
      // stores -2 or -1 depending on flagCritical.
      boardCells2[slot * 6 + 3] = (byte) (minutes + 90);
    }
    boardCells2[slot * 6 + 4] = (byte) seconds;

    // Minute at which each of the phases 1..4 ends
    int[] phaseLimits = {45, 90, 15, 30};
    // Caps the time at the phase limit. For example, phase 2 at minute 93 is stored as 90:00, and
    // phase 3 at minute 17 is stored as 105:00.
    if (phase >= 1 && phase <= 4 && minutes >= phaseLimits[phase - 1]) {
      boardCells2[slot * 6 + 3] = (byte) (phaseLimits[phase - 1] + (phase >= 3 ? 90 : 0));
      boardCells2[slot * 6 + 4] = 0;
    }

    if (target.unitType.typeId == 0) {
      boardCells2[slot * 6 + 5] = -1;

      // Looks up the roster slot whose name matches the unit's class name and stores that entry's
      // byte 8, which loadUnitTable sets to the slot index. Field 5 likewise takes the slot of
      // decodedBlock when decodedBlock is a different unit.
      for (int n = 0; n < 21; n++) {
        if (classNames[target.classIndex] == cardNames[0][n]) {
          boardCells2[slot * 6 + 1] = itemData[0 + (n * 14 + 8)];
        }
        if (Unit.decodedBlock != null && classNames[Unit.decodedBlock.classIndex] == cardNames[0][n] && Unit.decodedBlock != target) {
          boardCells2[slot * 6 + 5] = itemData[0 + (n * 14 + 8)];
        }
      }
    } else {
      boardCells2[slot * 6 + 1] = (byte) target.classIndex;
    }
  }

  /**
   * The 0xD0 bytes at the start of bufferB are followed by 208 team records of 15 bytes each;
   * loadNames depends on that layout.
   */
  static void loadStringData() {
    bufferB = new byte[0x1253C];
    readResource("/RF08/d", bufferB);
    loadNames();

    bufferC = new byte[0x1301];
    readResource("/RF08/cb", bufferC);
  }

  private static void loadNames() {
    if (labels == null) {
      labels = new String[0x0D0];
    }

    for (int n = 0; n < 208; n++) {
      // Takes the 3 bytes at offset 3 of each 15-byte team record, the same 3 bytes that loadForm
      // skips, decoded with the platform default charset.
      labels[n] = new String(bufferB, 0xD0 + 15 * n + 3, 3);
    }
  }

  private static void loadDescriptions() {
    if (descriptions == null) {
      // The array is allocated only on the first call, so a later call with a larger size would
      // index past its end.
      descriptions = new String[size == 56 ? (size + 2) : size];
    }

    // Slots whose board2 entry is -1 are skipped and keep their previous string, which is null on
    // the first load.
    for (int n = 0; n < (size == 56 ? (size + 2) : size); n++) {
      if (board2[n] != -1) {
        int offset = 208 + 15 * board2[n];

        int first = 0;
        int second = 0;
        short nameId = readShort(bufferB, offset);
        offset += 2;
        byte nameLength = bufferB[offset++];
        String text = readString(nameId, nameLength);
        descriptions[n] = text;
      }
    }
  }

  private static void loadUnitFlags() {
    if (bufferB == null) {
      loadStringData();
    }

    // The slot count is size + 2 when mode2 is 4. board2[n] is used directly as a byte offset into
    // bufferB, not as a record number.
    for (int n = 0; n < ((mode2 == 4 ? size + 2 : size)); n++) {
      if (board2[n] == -1) {
        cardStates[n][0] = -1;
      } else {
        cardStates[n][0] = bufferB[board2[n]];
      }
    }
  }

  /**
   * For kind 6, values 0..3 map to 0, 4..6 to 1, 7..10 to 2 and 11 and up to 3. For kind 7 the
   * result is value / 5, so 12 maps to 2. Any other kind maps to 0.
   */
  static int getTerrainType(int value, int kind) {
    int result = 0;
    if (kind == 6) {
      if (value < 7) {
        result = value > 3 ? 1 : 0;
      } else {
        result = value > 10 ? 3 : 2;
      }
    } else if (kind == 7) {
      result = value / 5;
    }
    return result;
  }

  /**
   * Record layout after the 2-byte name id and 1-byte length: 3 label bytes, 4 nibble-packed
   * bytes, 1 selection byte, then 4 stat bytes. arg 0 uses the high nibbles and any other arg uses
   * the low ones.
   */
  static void loadForm(int side, int index, int arg) {
    int offset = 208 + 15 * index;
    int first = 0;
    int second = 0;
    short nameId = readShort(bufferB, offset);
    offset += 2;
    byte nameLength = bufferB[offset++];
    playerNames[side] = readString(nameId, nameLength);
    offset += 3;
    int packed1 = bufferB[offset++] & 255;
    int high1 = packed1 >> 4;
    int low1 = packed1 & 15;
    int packed2 = bufferB[offset++] & 255;
    int high2 = packed2 >> 4;
    int low2 = packed2 & 15;
    int packed3 = bufferB[offset++] & 255;
    int high3 = packed3 >> 4;
    int low3 = packed3 & 15;
    int packed4 = bufferB[offset++] & 255;
    int high4 = packed4 >> 4;
    int low4 = packed4 & 15;
    System.out.println("loadform");
    // Side 0's selection goes to the enemy side and side 1's goes to the player side.
    if (side == 0) {
      cursorRow = bufferB[offset++];
      GameState.enemySide.select(cursorRow);
    } else {
      cursorCol = bufferB[offset++];
      GameState.playerSide.select(cursorCol);
    }
    int style = 19;
    if (cameraX3 >> 3 == 2) {
      style = index != 64 && index != 66 ? 13 : 19;
    } else if (cameraX3 >> 3 == 3) {
      style = index == 53 ? 19 : 13;
    } else if (cameraX3 >> 3 == 4) {
      style = index != 72 && index != 76 ? 14 : 13;
    }

    if (arg == 0) {
      slotSizes[side] = (byte) high1;
      SpriteSheet.defineFrame(side, 19, high1, high2, high3, style, 19, false, SND_MOVE == 1, high4, 0);
    } else {
      slotSizes[side] = (byte) low1;
      SpriteSheet.defineFrame(side, 19, low1, low2, low3, style, 19, false, SND_MOVE == 1, low4, 0);
    }
    if (side == 1) {
      colWidths[0] = (byte) high1;
      colWidths[1] = (byte) low1;
    }
    // Must run before the loop below, because that loop decodes the raw look byte that
    // loadUnitTable copies into byte 9 of each entry.
    loadUnitTable(side, index);

    byte statByte = bufferB[offset++];
    // Stats 0..5 are stored as 7 minus the nibble and stats 6..7 as the raw nibble. For example,
    // the byte 0x25 gives 5 and 2.
    itemStats[side][0] = (byte) (7 - (statByte >> 4 & 15));
    itemStats[side][1] = (byte) (7 - (statByte & 15));
    statByte = bufferB[offset++];
    itemStats[side][2] = (byte) (7 - (statByte >> 4 & 15));
    itemStats[side][3] = (byte) (7 - (statByte & 15));
    statByte = bufferB[offset++];
    itemStats[side][4] = (byte) (7 - (statByte >> 4 & 15));
    itemStats[side][5] = (byte) (7 - (statByte & 15));
    statByte = bufferB[offset++];
    itemStats[side][6] = (byte) (statByte >> 4 & 15);
    itemStats[side][7] = (byte) (statByte & 15);
    int comboCount = 0;
    byte[][] combos = new byte[22][4];

    for (int n = 0; n < 21; n++) {
      int base = side * 294 + n * 14;
      // In the look byte, bits 6-7 plus 12 give shadeA (12..15), bits 4-5 plus 15 give shadeB
      // (15..18), and bits 2-3 give the variant. Example 0xA4: shadeA 14, shadeB 17, variant 1.
      int packed = itemData[base + 9] & 255;
      byte variant = (byte) (packed >> 2 & 3);
      byte shadeA = (byte) ((packed >> 6 & 3) + 12);
      byte shadeB = (byte) ((packed >> 4 & 3) + 15);
      if (variant == 2) {
        shadeB = shadeA;
      }

      // Picks the marker from the entry's flag byte by priority: bit 32 gives 5, bit 16 gives 4,
      // bit 2 gives 3, bit 4 gives 2. With none of those bits set, a zero byte 0 gives 1.
      int marker = 0;
      if ((itemData[base + 6] & 32) != 0) {
        marker = 5;
      } else if ((itemData[base + 6] & 16) != 0) {
        marker = 4;
      } else if ((itemData[base + 6] & 2) != 0) {
        marker = 3;
      } else if ((itemData[base + 6] & 4) != 0) {
        marker = 2;
      } else if (itemData[base + 0] == 0) {
        marker = 1;
      }

      // Only the first entry also defines the per-side frame at 2 + side.
      if (n == 0) {
        int frameStyle = 6;
        if (6 == (arg == 0 ? high1 : low1)) {
          frameStyle = 6;
        }
        SpriteSheet.defineFrame(2 + side, frameStyle, frameStyle, frameStyle, frameStyle, shadeA, shadeB, variant == 1, SND_MOVE == 1, arg == 0 ? high4 : low4, marker);
      }

      boolean found = false;

      // Reuse an already defined frame with the same look
      for (int numb = 1; numb < comboCount; numb++) {
        if (combos[numb][0] == shadeB && combos[numb][1] == shadeA && combos[numb][2] == marker && combos[numb][3] == variant) {
          found = true;
          itemData[base + 9] = (byte) (6 + 22 * side + numb);
          break;
        }
      }

      if (found) {
        continue;
      }

      combos[comboCount][0] = shadeB;
      combos[comboCount][1] = shadeA;
      combos[comboCount][2] = (byte) marker;
      combos[comboCount][3] = variant;

      boolean mirrored = SND_MOVE == 1;
      if (arg == 0) {
        SpriteSheet.defineFrame(6 + 22 * side + comboCount, 19, high1, high2, high3, shadeA, shadeB, variant == 1, mirrored, high4, marker);
      } else {
        SpriteSheet.defineFrame(6 + 22 * side + comboCount, 19, low1, low2, low3, shadeA, shadeB, variant == 1, mirrored, low4, marker);
      }

      // Byte 9 now holds a frame id, 6 + 22 * side + k, in place of the look byte, so side 0 uses
      // ids from 6 and side 1 ids from 28. A second loadForm call has to reload the table first,
      // or it would decode frame ids as look bytes.
      itemData[base + 9] = (byte) (6 + 22 * side + comboCount);
      ++comboCount;
    }
  }

  /**
   * Unit records start at 3328, 21 per group and 9 bytes each. The name length sits in the high
   * nibble of the third byte.
   */
  static String getUnitName(int groupIndex, int unitIndex) {
    int offset = 3328 + (groupIndex * 21 + unitIndex) * 9;
    short nameId = readShort(bufferB, offset);
    offset += 2;
    int nameLength = (bufferB[offset] & 255) >> 4;
    offset++;
    return readString(nameId, nameLength);
  }

  static int findBestIndex(int index) {
    // Remaps the group index; for example, 15 becomes 15 + 2 - 1 = 16.
    if (level < 15 && mode3 > 5) {
      index = index + (index + 1) / 8 - 1;
    }

    for (int n = 10; n >= 0; n--) {
      int offset = 3328 + (index * 21 + n) * 9;
      readShort(bufferB, offset);
      offset += 2;
      int nameLength = (bufferB[offset] & 255) >> 4;
      // Checks for a low nibble of 4 in record byte 4, which loadUnitTable turns into 7 - 4 = 3 at
      // entry byte 0. The scan runs downward, so the highest matching slot among 0..10 wins; with
      // no match it returns 8.
      if ((byte) (bufferB[offset + 2] & 15) == 4) {
        return n;
      }
    }
    return 8;
  }

  static void loadUnitTable(int side, int form) {
    for (int x = 0; x < ((mode2 == 4 && level < 15) ? 21 : 21); x++) {
      if (x >= 21) {
        cardNames[side][x] = cardNames[side][x - 4];
      } else {
        int base = side * 294 + x * 14;
        int offset = 3328 + 9 * (form * 21 + x);

        // Maps the 9-byte record into the entry. Bytes 3-5 become paired stats stored as 7 minus
        // each nibble. Byte 6 gives entry bytes 12, 13 and 5. Byte 7 is the raw look byte, and
        // byte 8 becomes the flag byte that loadForm reads for markers.
        int unitNameId = readShort(bufferB, offset) & 0x0ffff;
        offset += 2;
        int countByte = bufferB[offset] & 255;
        int unitCount = countByte >> 4;
        offset++;

        cardNames[side][x] = readString(unitNameId, unitCount);

        byte statByte = bufferB[offset];
        itemData[base + 2] = (byte) (7 - (statByte >> 4 & 15));
        itemData[base + 3] = (byte) (7 - (statByte & 15));
        offset++;

        statByte = bufferB[offset];
        itemData[base + 1] = (byte) (7 - (statByte >> 4 & 15));
        itemData[base + 0] = (byte) (7 - (statByte & 15));
        offset++;

        statByte = bufferB[offset];
        itemData[base + 10] = (byte) (7 - (statByte >> 4 & 15));
        itemData[base + 11] = (byte) (7 - (statByte & 15));
        offset++;

        statByte = bufferB[offset];
        itemData[base + 12] = (byte) (statByte & 7);
        itemData[base + 13] = (byte) ((statByte >> 3 & 31) + 16);

        // The count byte's high nibble is the name length and its low nibble goes to entry byte 7.
        itemData[base + 7] = (byte) (countByte & 15);
        offset++;
        itemData[base + 9] = bufferB[offset];

        if (matchType == 103 || matchType == 110 || matchType == 104 || matchType == 135) {
          setRandomBehavior(side, x);
        }

        itemData[base + 5] = (byte) (statByte & 15);
        offset++;
        itemData[base + 6] = bufferB[offset];

        // Byte 8 records the entry's own slot index, which addEvent uses as a roster number.
        itemData[base + 8] = (byte) x;
      }
    }
  }

  /**
   * Entry byte 4 is set only here. A roll of 1..50 gives 1, 51..70 gives 0, and 71..100 gives 2,
   * so the chances are 50, 20 and 30 percent.
   */
  public static void setRandomBehavior(int player, int slot) {
    int base = player * 294 + slot * 14;
    int roll = randomRange(1, 100);
    if (roll <= 50) {
      itemData[base + 4] = 1;
    } else if (roll <= 70) {
      itemData[base + 4] = 0;
    } else {
      itemData[base + 4] = 2;
    }
  }
}
