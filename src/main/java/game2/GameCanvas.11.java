/*
 * Holds static state and drawing routines for several effects on a 176x220 view whose world origin
 * is cursorX2/cursorY2. A morphing image effect turns up to eight ARGB frames into palette-indexed
 * cell maps in chunkBytes and tints three small shaded tiles per palette colour. Repeated
 * advanceFrame calls then copy the next frame's cells into the 92x52 grids cellsA/cellsB in random
 * order, and drawCells paints a grid. loadImage must run before decodeFrames, because the tiles
 * are tinted from pixelIndex and shades. The sixty enemy slots serve as particle storage for rain,
 * stars and falling particles, and updateSelection and redrawAt place the shared ambient and icon
 * sprites.
 */
package game2;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
implements Runnable {
    static boolean dirty2;
    static int mode;
    public static Sprite currentLevel;
    public static short[][] shortTables;
    private static int[] keyStates = new int[4];
    public static int currentScreen = 0;
    protected static int cursorY2;
    protected static int cursorX2;
    public static byte difficulty = 0;

    /**
     * Eight frame slots, each holding width*height palette indices (-1 when transparent) followed
     * by three trailer bytes: width, height and the frame's flag value. Slot i is paired with slot
     * i+4, or i-4, as its back layer.
     */
    static byte[][] chunkBytes = new byte[8][];
    /**
     * chunkIndex is the current front slot, and chunkOffset/chunkSize bound the slots that
     * nextFrameIndex cycles through.
     */
    static int chunkIndex = 0;
    static int chunkOffset = 0;
    static int chunkSize = 8;
    /**
     * Tick before which advanceFrame will not start the next transition; it is set 50 ticks ahead
     * when a frame completes and when setFrame runs.
     */
    static long lastStamp = 0L;
    static int frameWidth;
    static int chunkCount;
    static int chunkSize2;
    /**
     * Front and back grids of 92 columns by 52 rows (4784 cells). A byte holds a palette index in
     * its low six bits and a tile variant in its top two, or -1 for an empty cell.
     */
    static byte[] cellsA = new byte[4784];
    static byte[] cellsB = new byte[4784];
    /**
     * Pending front-layer cells packed as x<<8 | y; only the first countA entries are live, and
     * fillCells removes each one it copies.
     */
    static short[] blockFlags = new short[4784];
    /**
     * Same packed list for the back layer, with countB live entries.
     */
    static short[] orderB = new short[4784];
    static int countA;
    static int countB;
    /**
     * Three tinted 9x4 tiles per palette colour, stored at colour*3 + variant.
     */
    static Image[] animFrames;
    static int[] pixelIndex;
    static int[] shades;

    /**
     * In updateParticles enemyType is the fall speed and enemyState the sideways speed, while
     * drawStars uses only the sign of enemyState.
     */
    final static short[] enemyX = new short[60];
    final static short[] enemyY = new short[60];
    final static byte[] enemyType = new byte[60];
    final static byte[] enemyState = new byte[60];
    static int enemyCountNow;
    /**
     * aiLevel counts down ticks until a new wind value is drawn into enemyCountNow, which lies in
     * -9..9.
     */
    static int aiLevel;
    final static int[] enemyTimers = new int[60];

    /**
     * Indices of the three particles drawn with an animation instead of a dot; null until
     * initParticles or updateParticles first sets them.
     */
    static int[] enemySpeeds = null;
    /**
     * Per-special-particle animation frame counters, reset to 0 when that particle wraps to the
     * top.
     */
    static int[] enemyDirs = new int[3];
    static boolean enemyAlive;

    public static int targetX, targetY;
    public static int idleTicks, idleLimit;
    public static int currentCost;
    public static boolean blinkVisible = true;
    private static int comboCount3 = 0;

    private static void drawRain() {
        // Only half of comboCount is used as the number of drops.
        int count = GameCanvas.comboCount >> 1;
        GameCanvas.screenGraphics.setColor(0xDBDBDB);
        int dx, dy;
        // Off screen 50, or while blinkVisible is set, drops always move by (-9, 15). Key bit 64
        // reverses that direction, key bit 4 keeps it, and otherwise the drops stand still.
        if (currentScreen != 50 || blinkVisible) {
            dx = -9;
            dy = 15;
        } else if (currentCost == idleLimit || currentCost == idleTicks || comboCount3 <= 0) {
            dx = 0;
            dy = 0;
        } else if (isKeyHeld(64) || isKeyPressedNow(64)) {
            dx = 9;
            dy = -15;
        } else if (isKeyHeld(4) || isKeyPressedNow(4)) {
            dx = -9;
            dy = 15;
        } else {
            dx = 0;
            dy = 0;
        }
        // Each drop is wrapped into the visible world window before drawing, so with cursorY2 =
        // 100 a drop at y = 330 becomes 110.
        for (int i = 0; i < count; i++) {
            GameCanvas.enemyX[i] += dx;
            GameCanvas.enemyY[i] += dy;
            while (GameCanvas.enemyY[i] < cursorY2) {
                GameCanvas.enemyY[i] += 220;
            }
            while (GameCanvas.enemyY[i] > cursorY2 + 220) {
                GameCanvas.enemyY[i] -= 220;
            }
            while (GameCanvas.enemyX[i] > cursorX2 + 176) {
                GameCanvas.enemyX[i] -= 176;
            }
            while (GameCanvas.enemyX[i] < cursorX2) {
                GameCanvas.enemyX[i] += 176;
            }
            // Drops are drawn in screen space as a short line running 3 left and 8 down from the
            // wrapped point.
            GameCanvas.screenGraphics.drawLine(GameCanvas.enemyX[i] - cursorX2, GameCanvas.enemyY[i] - cursorY2, GameCanvas.enemyX[i] - cursorX2 - 3, GameCanvas.enemyY[i] - cursorY2 + 8);
        }
    }

    static void drawStars() {
        int x;

        if (aiLevel > 1) {
            --aiLevel;
        } else {
            // Random.nextInt() % 100 can be negative, so the countdown lands in 121..279 and the
            // wind in -9..9.
            aiLevel = 200 + random.nextInt() % 100 * 80 / 100;
            enemyCountNow = random.nextInt() % 100 / 10;
        }
        GameCanvas.screenGraphics.setColor(0xFFFFFF);
        int dx, dy, dxMain;
        if (currentScreen != 50 || blinkVisible) {
            dx = 1;
            dy = 1;
            dxMain = enemyCountNow;
        } else if (currentCost == idleLimit || currentCost == idleTicks || comboCount3 <= 0) {
            dx = 0;
            dy = 0;
            dxMain = 0;
        } else if (isKeyHeld(64) || isKeyPressedNow(64)) {
            dx = -1;
            dy = -1;
            dxMain = -enemyCountNow;
        } else if (isKeyHeld(4) || isKeyPressedNow(4)) {
            dx = 1;
            dy = 1;
            dxMain = enemyCountNow;
        } else {
            dx = 0;
            dy = 0;
            dxMain = 0;
        }
        for (int i = 0; i < comboCount; i++) {
            // Stars with positive enemyState drift one way and the rest drift the other way, so
            // the field spreads in both directions.
            if (GameCanvas.enemyState[i] > 0) {
                GameCanvas.enemyX[i] += dx;
            } else {
                GameCanvas.enemyX[i] -= dx;
            }
            // Half the wind value is added on top of the per-star drift.
            GameCanvas.enemyX[i] += dxMain >> 1;
            GameCanvas.enemyY[i] += dy;
            while (GameCanvas.enemyY[i] < cursorY2) {
                GameCanvas.enemyY[i] += 220;
            }
            while (GameCanvas.enemyY[i] > cursorY2 + 220) {
                GameCanvas.enemyY[i] -= 220;
            }
            while (GameCanvas.enemyX[i] > cursorX2 + 176) {
                GameCanvas.enemyX[i] -= 176;
            }
            while (GameCanvas.enemyX[i] < cursorX2) {
                GameCanvas.enemyX[i] += 176;
            }
            GameCanvas.screenGraphics.fillRect(GameCanvas.enemyX[i] - cursorX2, GameCanvas.enemyY[i] - cursorY2, 1, 1);
            // Each star also draws a 2x2 companion offset by (28, 36), wrapped back once if it
            // leaves the window.
            x = GameCanvas.enemyX[i] + 28;
            int y = GameCanvas.enemyY[i] + 36;
            if (x > cursorX2 + 176) {
                x -= 176;
            }
            if (y > cursorY2 + 220) {
                y -= 220;
            }
            GameCanvas.screenGraphics.fillRect(x - cursorX2, y - cursorY2, 2, 2);
        }
    }

    // Converts ARGB frames into palette indices (up to 64 colours) and builds tinted tiles per colour.
    static void decodeFrames(int[][] frames) {
        int[] pal = new int[64];
        int palSize = 0;
        for (int f = 0; f < 8; ++f) {
            if (frames[f] == null) continue;
            GameCanvas.setFrameSize(frames[f]);
            chunkBytes[f] = new byte[GameCanvas.frameWidth * GameCanvas.chunkCount + 3];
            // The three trailer bytes are later read back from the array end at length-3, length-2
            // and length-1.
            chunkBytes[f][GameCanvas.frameWidth * GameCanvas.chunkCount] = (byte) GameCanvas.frameWidth;
            chunkBytes[f][GameCanvas.frameWidth * GameCanvas.chunkCount + 1] = (byte) GameCanvas.chunkCount;
            // The last int of the source frame becomes the flag value that fillCells checks
            // against 1.
            chunkBytes[f][GameCanvas.frameWidth * GameCanvas.chunkCount + 2] = (byte) frames[f][frames[f].length - 1];
            for (int y = 0; y < GameCanvas.chunkCount; ++y) {
                for (int x = 0; x < GameCanvas.frameWidth; ++x) {
                    int c = frames[f][x + y * GameCanvas.frameWidth];
                    if ((c & 0xFF000000) != 0) {
                        if (palSize == 0) {
                            pal[palSize] = c;
                            chunkBytes[f][x + y * GameCanvas.frameWidth] = (byte) palSize++;
                            continue;
                        }
                        int p = 0;
                        while (p < palSize) {
                            if (pal[p] == c) break;
                            ++p;
                        }
                        // Once 64 colours are in use a new colour leaves p at 64 and the cell is
                        // not written, so it keeps the byte array default 0 and shows palette
                        // colour 0.
                        if (p < 64) {
                            if (p >= palSize) {
                                pal[p] = c;
                                ++palSize;
                            }
                            chunkBytes[f][x + y * GameCanvas.frameWidth] = (byte) p;
                        }
                        continue;
                    }
                    chunkBytes[f][x + y * GameCanvas.frameWidth] = -1;
                }
            }
        }
        int[] compiled = new int[pixelIndex.length];
        GameCanvas.animFrames = new Image[palSize * 3];
        for (int p = 0; p < palSize; ++p) {
            GameCanvas.tintPixels(compiled, pal[p]);
            // Each colour's tinted pixels form a 27x4 sheet that is cut into three 9x4 variant
            // tiles.
            Image spritesheet = Image.createRGBImage(compiled, 3 * 9, 4, true);
            for (int s = 0; s < 3; ++s) {
                GameCanvas.animFrames[p * 3 + s] = Image.createImage(spritesheet, s * 9, 0, 9, 4, 0);
            }
        }
    }

    /**
     * Starts or continues the transition to the next slot, using the partner slot when back is
     * true. The front grid fills over several calls, at 30 cells per call, before chunkIndex moves
     * on.
     */
    static void advanceFrame(boolean back) {
        // Waits until lastStamp unless no frame size has been set yet.
        if (GameCanvas.tickCount < lastStamp && frameWidth != 0 && chunkCount != 0)
            return;
        int next = GameCanvas.nextFrameIndex();
        if (back) {
            // The back layer of slot n lives in slot n+4.
            next += 4;
        }
        // The slot's own trailer flag is passed, so a frame whose flag is not 1 never completes.
        if (GameCanvas.fillCells(chunkBytes[next], chunkBytes[next][chunkBytes[next].length - 1], back)) {
            GameCanvas.lastStamp = tickCount + 50L;
            chunkIndex = next;
            GameCanvas.prepareFrame(chunkBytes[chunkIndex]);
            // chunkIndex is kept in the front range so nextFrameIndex keeps cycling the front
            // slots.
            if (back) {
                chunkIndex -= 4;
            }
        }
    }

    /**
     * Copies two frames straight into cellsA and cellsB. Both are indexed with a's width and
     * height, which prepareFrame(a) has just set, and every cell outside that area is cleared to
     * -1.
     */
    static void blendFrames(byte[] a, byte[] b) {
        prepareFrame(a);
        int y = 0;
        while (y < 52) {
            int x = 0;
            while (x < 92) {
                if (x < frameWidth && y < chunkCount) {
                    GameCanvas.setCell(x, y, a[x + y * frameWidth], cellsA);
                    GameCanvas.setCell(x, y, b[x + y * frameWidth], cellsB);
                } else {
                    setCell(x, y, -1, cellsA);
                    setCell(x, y, -1, cellsB);
                }
                ++x;
            }
            ++y;
        }
    }

    /**
     * Jumps to slot offset at once, with its partner as back layer, and makes the next
     * advanceFrame wait 50 ticks.
     */
    static void setFrame(int offset, int size) {
        lastStamp = tickCount + 50L;
        chunkOffset = offset;
        chunkSize = size;
        chunkIndex = chunkOffset;
        blendFrames(chunkBytes[chunkIndex], chunkBytes[chunkIndex + 4 < 8 ? chunkIndex + 4 : chunkIndex - 4]);
    }

    static void setFrameSize(int[] src) {
        frameWidth = src[src.length - 3];
        chunkCount = src[src.length - 2];
        chunkSize2 = frameWidth * chunkCount;
    }

    /**
     * Sets the current frame size from src and refills both pending lists for the upcoming
     * transition. Each list covers the larger of the current and next frame sizes, so cells of the
     * old frame outside the new one are also visited and cleared.
     */
    static void prepareFrame(byte[] src) {
        int i;
        frameWidth = src[src.length - 3];
        chunkCount = src[src.length - 2];
        chunkSize2 = frameWidth * chunkCount;
        int next = nextFrameIndex();
        byte[] nextA = chunkBytes[next];
        if (nextA != null) {
            int nextW = nextA[nextA.length - 3];
            int nextH = nextA[nextA.length - 2];
            if (nextW < frameWidth) {
                nextW = frameWidth;
            }
            if (nextH < chunkCount) {
                nextH = chunkCount;
            }
            countA = nextW * nextH;
            i = 0;
            while (i < countA) {
                // For example, with nextW = 3 the index 4 packs x = 1, y = 1 as 0x0101; both
                // coordinates must stay below 256.
                blockFlags[i] = (short) (i % nextW << 8 | i / nextW & 0xFF);
                ++i;
            }
        }
        byte[] nextB = chunkBytes[next + 4 < 8 ? next + 4 : next - 4];
        if (nextB != null) {
            int nextW = nextB[nextB.length - 3];
            int nextH = nextB[nextB.length - 2];
            if (nextW < frameWidth) {
                nextW = frameWidth;
            }
            if (nextH < chunkCount) {
                nextH = chunkCount;
            }
            countB = nextW * nextH;
            i = 0;
            while (i < countB) {
                orderB[i] = (short) (i % nextW << 8 | i / nextW & 0xFF);
                ++i;
            }
        }
    }

    /**
     * Cycles inside the chunkOffset..chunkOffset+chunkSize-1 range, so with offset 0 and size 4
     * the slot after 3 is 0.
     */
    static int nextFrameIndex() {
        return chunkIndex < chunkOffset + chunkSize - 1 ? chunkIndex + 1 : chunkOffset;
    }

    // Copies up to 30 randomly chosen pending cells per call; returns true once none are left.
    static boolean fillCells(byte[] src, int flags, boolean back) {
        // Width and height come from the trailer as signed bytes, so sizes above 127 read as
        // negative.
        byte w = src[src.length - 3];
        byte h = src[src.length - 2];
        // Any other flag copies nothing and returns false.
        if (flags == 1) {
            for (int i = 0; i < 30; ++i) {
                int rand;
                int x;
                int y;
                if (back) {
                    // true is returned only when a call finds the list already empty, so a list of
                    // exactly 30 entries needs a second call to report completion.
                    if (countB <= 0) {
                        return true;
                    }
                    rand = randomRange(0, countB - 1);
                    x = orderB[rand] >> 8 & 0xFF;
                    y = orderB[rand] & 0xFF;
                    if (x < w && y < h) {
                        GameCanvas.setCell(x, y, src[x + y * w], cellsB);
                    } else {
                        GameCanvas.setCell(x, y, -1, cellsB);
                    }
                    // Removing the chosen entry shifts the rest down by one, which keeps the live
                    // part contiguous.
                    for (int j = rand + 1; j < countB; ++j) {
                        orderB[j - 1] = orderB[j];
                    }
                    --countB;
                    continue;
                }
                if (countA <= 0) {
                    return true;
                }
                rand = randomRange(0, countA - 1);
                x = blockFlags[rand] >> 8 & 0xFF;
                y = blockFlags[rand] & 0xFF;
                if (x < w && y < h) {
                    GameCanvas.setCell(x, y, src[x + y * w], cellsA);
                } else {
                    GameCanvas.setCell(x, y, -1, cellsA);
                }
                for (int j = rand + 1; j < countA; ++j) {
                    blockFlags[j - 1] = blockFlags[j];
                }
                --countA;
            }
        }
        return false;
    }

    static void setCell(int x, int y, int palIndex, byte[] dst) {
        if (palIndex != -1) {
            // The top two bits get a random variant from randomRange(0, 2), which drawCells uses
            // to pick one of the colour's three tiles.
            palIndex = randomRange(0, 2) << 6 | palIndex;
        }
        dst[x + y * 92] = (byte) palIndex;
    }

    // Draws the 92x52 cell grid in a skewed layout; effectType selects the column and row steps.
    static void drawCells(int startX, int startY, int effectType, byte[] src) {
        try {
            // By default each column steps (6, 2) and each row (-3, 3). Effect 1 uses column step
            // (6, -2) with row step (6, 2), and effect 2 uses (6, -2) with (3, 3). For example, in
            // the default layout row 1, column 2 lands at startX + 9, startY + 7.
            int cellW = 6;
            int cellH = 2;
            int offsetX = -3;
            int offsetY = 3;

            switch (effectType) {
                case 1:
                    offsetX = 6;
                    offsetY = 2;
                    cellH = -2;
                    break;
                case 2:
                    offsetX = 3;
                    offsetY = 3;
                    cellH = -2;
            }

            int currentX = startX;
            int currentY = startY;
            int index = 0;

            for (int y = 0; y < 52; ++y) {
                int drawX = currentX;
                int drawY = currentY;

                for (int x = 0; x < 92; ++x) {
                    byte cell = src[x + index];

                    if (cell == -1) {
                        drawX += cellW;
                        drawY += cellH;
                        continue;
                    }

                    // Cells still left of the screen, or too low, are skipped but still advance
                    // the position.
                    if (drawX + 9 < 0 || drawY + 24 >= 220) {
                        drawX += cellW;
                        drawY += cellH;
                        continue;
                    }

                    // Once a cell is past the right edge or above the top band the rest of the row
                    // is abandoned.
                    if (drawX >= 176 || drawY + 4 < 24) {
                        break;
                    }

                    if (effectType == 1) {
                        // Effect 1 always shows the middle variant; anchor 20 is Graphics.TOP |
                        // Graphics.LEFT.
                        screenGraphics.drawImage(animFrames[(cell & 0x3F) * 3 + 1], drawX, drawY, 20);
                    } else {
                        screenGraphics.drawImage(animFrames[(cell & 0x3F) * 3 + ((cell & 0xC0) >> 6)], drawX,
                            drawY, 20);
                    }

                    drawX += cellW;
                    drawY += cellH;
                }

                currentX += offsetX;
                currentY += offsetY;
                index += 92;
            }
        } catch (Exception error) {}
    }

    // Reads a palette-indexed, run-length encoded image into pixelIndex and its palette shades.
    static void loadImage(String string) throws Exception {
        // Expects a header with little-endian width and height, a palette of n little-endian ARGB
        // ints, then run-length bytes.
        DataInputStream dis = new DataInputStream(string.getClass().getResourceAsStream(string));
        dis.skipBytes(8);
        int w = readShortLE(dis);
        int h = readShortLE(dis);
        dis.skipBytes(10);
        dis.readUnsignedByte();
        int n = dis.readUnsignedByte();
        int n2 = n - 1;
        int indexBits = 0;
        int numberOfColors = 1;
        // indexBits is the number of bits that can hold n-1, so n = 16 gives 4 bits and shiftMask
        // 15, and n = 1 gives 0 bits, so every byte is a run length.
        while (n2 != 0) {
            n2 >>= 1;
            numberOfColors <<= 1;
            indexBits++;
        }
        int shiftMask = --numberOfColors;
        int maxShade = 0;
        int minShade = Integer.MAX_VALUE;
        int[] colors = new int[n];
        int c = 0;
        while (c < n) {
            int rgb = readIntLE(dis);
            int pixelValue;
            if ((rgb & 0xFF000000) == 0) {
                pixelValue = -1;
            } else {
                // Only the green channel of an opaque palette entry is kept, as a brightness
                // value.
                pixelValue = (rgb & 0xFF00) >> 8;
                maxShade = maxShade < pixelValue ? pixelValue : maxShade;
                minShade = minShade > pixelValue ? pixelValue : minShade;
            }
            colors[c] = pixelValue;
            ++c;
        }
        shades = new int[n];
        int p = 0;
        while (p < n) {
            // Shades scale so the brightest entry becomes 256; a green of 64 against a maximum of
            // 128 gives 128.
            shades[p] = colors[p] == -1 ? -1 : (colors[p] << 8) / maxShade;
            ++p;
        }
        dis.skipBytes(4);
        int pixelCount = 0;
        int maxPixels = w * h;
        pixelIndex = new int[maxPixels];
        while (pixelCount < maxPixels) {
            int rle = dis.readUnsignedByte() & 0xFF;
            // the bits above the palette index hold the number of extra repeats
            int run = rle >> indexBits;
            // With 4 index bits, the byte 0x35 writes four pixels of index 5.
            while (run-- >= 0) {
                pixelIndex[pixelCount++] = rle & shiftMask;
            }
        }
        dis.close();
    }

    /**
     * Fills dstArgb with the given colour scaled by each pixel's shade, giving transparent pixels
     * where the shade is -1.
     */
    static void tintPixels(int[] dstArgb, int color) {
        int t = 0;
        while (t < dstArgb.length) {
            int shade = shades[pixelIndex[t]];
            if (shade != -1) {
                // Red and blue are multiplied together in one product and green separately; colour
                // 0x804020 at shade 128 yields 0xFF402010, and shade 256 keeps the colour.
                dstArgb[t] = 0xFF000000 | (color & 0xFF00FF) * shade >> 8 & 0xFF00FF | (color & 0xFF00) * shade >> 8
                    & 0xFF00;
            } else {
                dstArgb[t] = 0;
            }
            ++t;
        }
    }

    static long eventTime = 0L;

    /**
     * Repositions the ambient sprite and restarts its animation at most once per short random
     * delay held in eventTime.
     */
    static void updateSelection() {
        if (GameCanvas.tickCount < eventTime) {
            return;
        }

        // On levels up to 15 while the view's bottom edge is above 320, a random point in the view
        // is tried.
        if (GameState.level <= 15 && cursorY2 + 220 < 320) {

            Sprite.ambientSprite.posX = randomRange(cursorX2, cursorX2 + 176 - 1);
            Sprite.ambientSprite.posY = randomRange(cursorY2, cursorY2 + 220 - 1);

            toIsoMap(Sprite.ambientSprite.posX, Sprite.ambientSprite.posY);

            // The animation starts only when cameraX/cameraY2 fall inside one of two rectangles.
            // Otherwise eventTime is left alone, so the next call tries another point.
            if (-528 < GameCanvas.cameraX && cameraX < 618 && -672 < cameraY2 && cameraY2 < -426 || 688 < GameCanvas.cameraX && cameraX < 848 && -426 < cameraY2 && cameraY2 < 336) {
                GameCanvas.eventTime = GameCanvas.tickCount + randomRange(1, 5);
                Sprite.ambientSprite.setAnimation(0, true);
            }
        } else {
            int shift;
            int minIcon;
            int maxIcon;
            // Otherwise a spot is taken from hitBoxes: minIcon is the first entry and maxIcon the
            // number of entries, chosen by level 15 or by cursorX2 band.
            if (GameState.level == 15) {
                minIcon = 0;
                maxIcon = 3;
            } else if (cursorX2 < 503) {
                minIcon = 24;
                maxIcon = 8;
            } else if (cursorX2 < 1_175) {
                minIcon = 3;
                maxIcon = 9;
            } else if (cursorX2 < 1848) {
                minIcon = 18;
                maxIcon = 6;
            } else {
                minIcon = 12;
                maxIcon = 6;
            }

            // With cursorX2 = 600 entries 3..11 are eligible, each read as an (x, y) pair from
            // hitBoxes.
            shift = randomRange(minIcon, minIcon + maxIcon - 1);

            Sprite.ambientSprite.posX = hitBoxes[shift * 2 + 0];
            Sprite.ambientSprite.posY = hitBoxes[shift * 2 + 1];

            GameCanvas.eventTime = GameCanvas.tickCount + randomRange(1, 5);
            Sprite.ambientSprite.setAnimation(0, true);
        }
    }

    /**
     * Moves the shared icon sprite to a world position, draws it relative to the view origin and
     * then calls its update.
     */
    public static void redrawAt(int iconX, int iconY) {
        Sprite hub = Sprite.iconSprite;
        hub.posX = iconX;
        hub.posY = iconY;
        hub.draw(GameCanvas.screenGraphics, cursorX2, cursorY2);
        hub.update();
    }

    public static long tickCount = 0L;
    private static Graphics screenGraphics;

    /**
     * Number of stars drawn by drawStars; drawRain uses half of it.
     */
    static int comboCount;
    private static Random random = new Random();

    /**
     * Seeds all sixty slots with random positions, fall speeds, sideways speeds and colours, and
     * picks the three special particles if none are chosen yet.
     */
    static void initParticles() {
        for (int i = 0; i < 60; i++) {
            // Because Random.nextInt() % 100 may be negative, x falls in -174..174 and y in
            // -217..217, and the draw routines wrap these.
            enemyX[i] = (short) (random.nextInt() % 100 * 176 / 100);
            enemyY[i] = (short) (random.nextInt() % 100 * 220 / 100);
            // Fall speed lands in 1..11 and sideways speed in -1..7.
            enemyType[i] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
            enemyState[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
            enemyTimers[i] = randomRange(0, 16777215);
        }

        if (enemySpeeds == null) {
            enemySpeeds = new int[3];
            int partLen = 20;
            for (int i = 0; i < 3; i++) {
                // One special particle is chosen from each 20-slot block, and it falls at speed
                // 12.
                enemySpeeds[i] = randomRange(partLen * i, partLen * (i + 1) - 1);
                enemyDirs[i] = randomRange(0, 8);
                enemyType[enemySpeeds[i]] = 12;
            }
        }
    }

    /**
     * Moves and draws the sixty falling particles, with wind from enemyCountNow and a random walk
     * on each particle's sideways speed.
     */
    static void updateParticles() {
        int i, t = 0;
        int seed = 0;
        int dir2;

        enemyAlive = true;

        if (enemySpeeds == null) {
            enemySpeeds = new int[3];

            int partLen = 20;

            for (i = 0; i < 3; i++) {
                enemySpeeds[i] = randomRange(partLen * i, partLen * (i + 1) - 1);
                enemyDirs[i] = randomRange(0, 8);

                enemyType[enemySpeeds[i]] = 12;
            }
        }

        if (aiLevel > 1) {
            --aiLevel;
        } else {
            aiLevel = 200 + random.nextInt() % 100 * 80 / 100;
            enemyCountNow = random.nextInt() % 100 / 10;
        }

        // A negative wind sets bit 1 of the flags passed to drawFrame for the special particles.
        if (enemyCountNow < 0) {
            t |= 1;
        }

        for (i = 0; i < 60; i++) {
            dir2 = -1;

            for (int j = 0; j < 3; j++) {
                if (i == enemySpeeds[j]) {
                    dir2 = j;
                    break;
                }
            }

            // One random int feeds nine particles, since one decimal digit of seed is consumed per
            // particle.
            if (i % 9 == 0) {
                seed = random.nextInt();
            }

            enemyY[i] += enemyType[i];

            if (enemyY[i] > 220) {
                enemyY[i] = 0;

                if (dir2 != -1) {
                    enemyDirs[dir2] = 0;
                }
            }

            enemyX[i] += enemyState[i] + enemyCountNow;

            if (enemyX[i] > 176) {
                enemyX[i] = 0;
            }
            if (enemyX[i] < 0) {
                enemyX[i] += 176;
            }

            // seed can be negative, so effectID lies in -9..9, and values below 2 lower the speed
            // while only 9 raises it.
            int effectID = seed % 10;
            seed /= 10;

            if (effectID > 8) {
                enemyState[i]++;
            }
            if (effectID < 2) {
                enemyState[i]--;
            }

            if (enemyState[i] < 0) {
                enemyState[i] = 0;
            }

            // A speed above 5 is set back to 4, and a negative one to 0.
            if (enemyState[i] > 5) {
                enemyState[i] = 4;
            }

            if (dir2 != -1) {
                AssetLoader loader = AssetLoader.instances[12];
                int dir = 0;

                // The animation frame counts 0..8 and then holds at 8 until the particle wraps to
                // the top.
                if (enemyDirs[dir2] < 9) {
                    dir = (enemyDirs[dir2]++);
                } else {
                    dir = 8;
                }

                loader.drawFrame(screenGraphics, 0, dir, enemyX[i], enemyY[i], t, 0, 0);
            } else {
                screenGraphics.setColor(enemyTimers[i]);

                // Plain particles get a new random size of up to 4x4 each frame.
                int partWidth = randomRange(1, 4);
                int partHeight = randomRange(1, 4);

                screenGraphics.fillRect(enemyX[i], enemyY[i], partWidth, partHeight);
            }
        }
    }

    public static int limit = 101;
    public static int bulletCount = 0;
    private static Image logoImage;
    public static Image background;

    public static int cameraX, cameraY2;

    public static int tileSize2 = 16;

    static int[][] cupPixels;
    static int[] cupRows;
}
