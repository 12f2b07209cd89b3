/*
 * Draws a Canvas game's screen pieces through the shared static screenGraphics, which must be set
 * before any drawing method runs. drawPolygon fills six-sided charts from depth bytes, and
 * drawShadedShape feeds it the larger of two byte rows. drawScrollingLine and drawSplitBars share
 * animFrame, bannerOffsetX and bannerOffsetY, so resetAnimation should run before each such
 * sequence. setBounds fills the trapezoid fields that computeLinePoint and drawDiagram read.
 * drawMessage steps a message panel by animTimer, and advanceCycle picks the active sprite's next
 * animation.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {


    public static long tickCount = 0L;

    public static long elapsedTime = 0L;

    public static int screenState = 1;

    public static boolean running = true;

    private static Graphics screenGraphics;

    public static String[] strings;

    static int menuIndex;

    static Image tileImage;

    static int menuIndex2;

    static int counter2;

    public static int currentScreen;

    private static Image background2;

    private static Image headerImage;

    private static boolean paused = false;

    public static int animFrame = 0;

    public static int bannerOffsetY = 0;

    public static int bannerOffsetX = 0;

    /**
     * Vertex rows for drawPolygon: one row of six coordinates per slot, chosen by its slot
     * argument.
     */
    public static int[][] polyX = new int[3][6];

    public static int[][] polyY = new int[3][6];

    /**
     * Frame counter for drawMessage. It rises once per call, and nothing in this class resets it.
     */
    public static int animTimer;

    public static boolean autoCycle;

    public static int cardsLeft;

    public static int bottomX;

    public static int bottomY;

    /**
     * Offset table used by drawPolygon when the frame is one of the itemStats rows, compared by
     * reference.
     */
    public static byte[] bufferD;

    static String[] playerNames = new String[2];

    /**
     * Selects the slot and the message text in drawMessage.
     */
    private static int mode3;

    /**
     * Fixed-point factors in 256ths used by drawPolygon: 222/256 is about 0.867 and 128/256 is
     * 0.5.
     */
    private static int radiusScaleY = 128;

    private static int cosScale = 222;

    /**
     * Output of computeLinePoint, read by drawDiagram right after each call.
     */
    static int cursorX = 0;

    static int cursorY = 0;

    public static final byte[] bounceTable = new byte[] { 4, 1, 2, 3, 5, 6, 9, 7, 8, 1 };

    /**
     * Current position in advanceCycle's local cycle array.
     */
    private static int bounceIndex = 0;

    /**
     * Set only by setBounds. Together with cardsLeft, bonusLevel, bottomX, bottomY and
     * bottomWidth, these fields define the field trapezoid.
     */
    public static int fontX;

    public static int fontY;

    public static int fontW;

    public static int fontH;

    public static int fontGap;

    public static int bonusLevel;

    public static int bottomWidth;

    static byte[] charWidthBase = new byte[3];

    /**
     * Offset table used by drawPolygon for any frame that is not an itemStats row. Its first six
     * entries must index inside that frame.
     */
    public static byte[] barOffsets;

    public static byte[][] itemStats = new byte[2][8];

    private static int extraSlots;

    /**
     * Fills and outlines a hexagon whose six radii shrink with the depth values
     * read from the frame through the offset table.
     */
    public static void drawPolygon(int centerX, int centerY, int scale, byte[] frame, int offset, int slot, int outlineColor, int fillColor) {
        Object placeholder = null;
        byte[] offsets;
        // This is a reference comparison, so a copy of an itemStats row still takes barOffsets.
        if (frame == itemStats[0] || frame == itemStats[1]) {
            offsets = bufferD;
        } else {
            offsets = barOffsets;
        }
        // Each depth sits at offsets[i] + offset, so the frame must be long enough for all six of
        // those indices.
        byte depth1 = frame[offsets[0] + offset];
        byte depth2 = frame[offsets[1] + offset];
        byte depth3 = frame[offsets[2] + offset];
        byte depth4 = frame[offsets[3] + offset];
        byte depth5 = frame[offsets[4] + offset];
        byte depth6 = frame[offsets[5] + offset];
        // Each radius is (13 - depth) * scale, so depth 13 collapses that vertex onto the center.
        // With depth4 = 3 and scale = 2, the radius is 20, giving x offset 20*222>>8 = 17 and y
        // offset 20*128>>8 = 10. Vertices run clockwise from the top: depth1, depth4, depth5,
        // depth2, depth6, depth3.
        polyX[slot][0] = centerX;
        polyY[slot][0] = centerY - (13 - depth1) * scale - 1;
        polyX[slot][1] = centerX + ((13 - depth4) * scale * cosScale >> 8);
        polyY[slot][1] = centerY - ((13 - depth4) * scale * radiusScaleY >> 8);
        polyX[slot][2] = centerX + ((13 - depth5) * scale * cosScale >> 8);
        polyY[slot][2] = centerY + ((13 - depth5) * scale * radiusScaleY >> 8) + 1;
        polyX[slot][3] = centerX;
        polyY[slot][3] = centerY + (13 - depth2) * scale + 1;
        polyX[slot][4] = centerX - ((13 - depth6) * scale * cosScale >> 8) - 1;
        polyY[slot][4] = centerY + ((13 - depth6) * scale * radiusScaleY >> 8) + 1;
        polyX[slot][5] = centerX - ((13 - depth3) * scale * cosScale >> 8) - 1;
        polyY[slot][5] = centerY - ((13 - depth3) * scale * radiusScaleY >> 8) - 1;
        screenGraphics.setColor(fillColor);
        // Fan triangulation from vertex 0 gives four triangles, (0,1,2), (0,2,3), (0,3,4) and
        // (0,4,5), which together cover the hexagon.
        for (int k = 1; k < polyX[0].length - 1; k++)
            screenGraphics.fillTriangle(polyX[slot][0], polyY[slot][0], polyX[slot][k], polyY[slot][k], polyX[slot][k + 1], polyY[slot][k + 1]);
        screenGraphics.setColor(9819775);
        // Draws spokes from every vertex back to the center.
        for (int k = 0; k < polyX[slot].length; k++)
            screenGraphics.drawLine(polyX[slot][k], polyY[slot][k], centerX, centerY);
        screenGraphics.setColor(outlineColor);
        // The modulo wraps k = 5 to vertex 0, which closes the outline.
        for (int k = 0; k < polyX[0].length; k++)
            screenGraphics.drawLine(polyX[slot][k % polyX[0].length], polyY[slot][k % polyX[0].length], polyX[slot][(k + 1) % polyX[0].length], polyY[slot][(k + 1) % polyX[0].length]);
    }

    /**
     * Fills a 3x3 square and draws a one-pixel border on its four sides, leaving the corner pixels
     * unset.
     */
    public static void drawMarker(int x, int y, int color, int outline) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, 3, 3);
        screenGraphics.setColor(outline);
        screenGraphics.drawLine(x - 1, y, x - 1, y + 2);
        screenGraphics.drawLine(x + 3, y, x + 3, y + 2);
        screenGraphics.drawLine(x, y - 1, x + 2, y - 1);
        screenGraphics.drawLine(x, y + 3, x + 2, y + 3);
    }

    /**
     * Takes the larger byte at each of 14 positions. For example, lit 3 and shade 5 give 5, which
     * is the shorter radius. The merged row is not an itemStats row, so barOffsets entries must
     * fall in 0..13.
     */
    public static void drawShadedShape(int x, int y, int scale, byte[] lit, byte[] shade, int offA, int offB) {
        byte[] merged = new byte[14];
        int total = 3364;
        for (int k = 0; k < merged.length; k++)
            merged[k] = (lit[k + offA] < shade[k + offB]) ? shade[k + offB] : lit[k + offA];
        drawPolygon(x, y, scale, merged, 0, 0, 16777215, 9211071);
        screenGraphics.setColor(12811560);
    }

    public static int abs(int value) {
        // For Integer.MIN_VALUE the negation overflows back to itself, so that input stays
        // negative.
        return (value < 0) ? (-value) : value;
    }

    /**
     * Sweeps a white line in across the screen, then out again, one step per frame.
     */
    public static void drawScrollingLine(int speed, int y, int startFrame, int delay, int duration) {
        // Let r = animFrame - startFrame. While 0 <= r <= delay, a 70-pixel line enters from the
        // right. (176 - speed) >> 1 is the step. With speed 16 and bannerOffsetX starting at 0,
        // the line starts at x 176, then 96, then 16, where the guard stops it.
        if (animFrame - startFrame < delay + 1 && animFrame - startFrame >= 0) {
            screenGraphics.setClip(0, y - 1, 176, 2);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(176 - bannerOffsetX, y, 176 - bannerOffsetX + 70, y);
            if (176 - bannerOffsetX - 1 > speed)
                bannerOffsetX += 176 - speed >> 1;
        } else if (animFrame - startFrame > delay + 1 && animFrame - startFrame < delay + 3) {
            bannerOffsetX = speed;
        } else if (animFrame - startFrame < delay + duration + 1 && animFrame - startFrame >= duration) {
            screenGraphics.setClip(0, y - 1, 176, 2);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(bannerOffsetX, y, bannerOffsetX + 70, y);
            if (bannerOffsetX < 176)
                bannerOffsetX += 176 - speed >> 1;
        }
        animFrame++;
    }

    /**
     * Draws two lines in from the screen edges and opens a colored band between them.
     */
    public static void drawSplitBars(int y, int height, int openFrame, int color) {
        // Step is an eighth of the height, rounded down. For height 40 it is 5.
        if (animFrame > openFrame + 20)
            return;
        int step = (height >> 1) / 4;
        screenGraphics.setClip(0, y, 176, height + 1);
        screenGraphics.setColor(0);
        // Before openFrame, a top line grows from the left and a bottom line grows from the right,
        // 36 pixels per frame, so they span the width by frame 5. Both move inward by
        // bannerOffsetY.
        if (animFrame < openFrame) {
            screenGraphics.drawLine(0, y + bannerOffsetY, animFrame * 36, y + bannerOffsetY);
            screenGraphics.drawLine(176 - animFrame * 36, y + height - bannerOffsetY, 176, y + height - bannerOffsetY);
        } else {
            // From openFrame on, a single middle line runs from bannerOffsetX to the right edge.
            screenGraphics.drawLine(bannerOffsetX, y + height / 2, 176, y + height / 2);
        }
        if (animFrame > 4) {
            screenGraphics.setColor(color);
            // The band lies between the two lines and narrows as bannerOffsetY grows. This happens
            // over the five frames from openFrame - 5 to openFrame - 1. Once 2 * bannerOffsetY
            // exceeds height - 1, the height is not positive and fillRect draws nothing.
            screenGraphics.fillRect(0, y + 1 + bannerOffsetY, 176, height - 1 - bannerOffsetY * 2);
            if (animFrame > openFrame - 6 && animFrame < openFrame)
                bannerOffsetY += step;
            // From openFrame + 1 the middle line's start moves 88 pixels per frame, so starting
            // from 0 it reaches the right edge two frames later.
            if (animFrame > openFrame)
                bannerOffsetX += 88;
        }
        animFrame++;
    }

    /**
     * Builds a trapezoid whose top edge starts 20 pixels in and is 40 pixels narrower, which
     * centers it. The bottom edge spans the full width, 5 pixels above the bottom. For example,
     * bounds 0, 40, 176, 120 give a top edge from 20 to 156 at y 40 and a bottom edge from 0 to
     * 176 at y 155.
     */
    private static void setBounds(int x, int y, int width, int height) {
        fontX = x;
        fontY = y;
        fontW = width;
        fontH = height;
        fontGap = fontX + 20;
        cardsLeft = fontY;
        bonusLevel = fontW - 40;
        bottomX = fontX;
        bottomY = fontY + fontH - 5;
        bottomWidth = fontW;
    }

    /**
     * Projects a point of the perspective field into cursorX and cursorY.
     * The depth is mirrored for the other player on screen state 4 or screen 135.
     *
     * @param b The player whose side is drawn.
     * @param p The depth, out of 528.
     * @param q The sideways offset from the center line.
     */
    private static void computeLinePoint(int b, int p, int q) {
        int t = ((b != GameState.currentPlayer) && ((screenState == 4) || (currentScreen == 135))) ? (528 - p) : p;
        // This maps a depth out of 528 onto the rows between the edges, so bottomY must differ
        // from cardsLeft. With 115 rows, depth 466 gives 466*115*2/1056 = 101.
        p = t * (bottomY - cardsLeft) * 2 / 1056;
        // Interpolates the row width between bonusLevel at the top and bottomWidth at the bottom.
        // With the bounds above and p = 101, (176*101 + 136*14) / 115 = 171.
        int ratio = bottomWidth * p + bonusLevel * (bottomY - cardsLeft - p);
        ratio = ratio / (bottomY - cardsLeft);
        // An offset of 336 reaches half the row width. For q = -84: -84*171*2/672 = -42, which
        // shifts to -21 and puts cursorX at 88 - 21 = 67.
        cursorX = (q * ratio * 2 / 672 >> 1) + (fontW >> 1) + fontX;
        cursorY = cardsLeft + p;
    }

    /**
     * Draws the perspective field outline with its lines and arcs for the given
     * player, with the header on screen state 4.
     *
     * @param b  The player whose side is drawn.
     * @param x  Clip left.
     * @param y  Clip top.
     * @param w  Clip width.
     * @param h  Clip height.
     */
    public static void drawDiagram(int b, int x, int y, int w, int h) {
        screenGraphics.setClip(x, y, w, h);
        // The header is drawn only on screen state 4 and only once headerImage is loaded.
        if (headerImage != null && screenState == 4) {
            Sprite.hud.sheet.drawRegion(screenGraphics, 31, 0, 80, 29, 0, 0);
            drawText(screenGraphics, playerNames[b], 108, 32, 1, 1, 1);
            drawArrowIcon(b, 93, 31);
        }
        screenGraphics.setColor(16777215);
        screenGraphics.setClip(x, y, w, h);
        // Outlines the trapezoid set by setBounds.
        screenGraphics.drawLine(fontGap, cardsLeft, fontGap + bonusLevel, cardsLeft);
        screenGraphics.drawLine(bottomX, bottomY, bottomX + bottomWidth, bottomY);
        screenGraphics.drawLine(fontGap, cardsLeft, bottomX, bottomY);
        screenGraphics.drawLine(fontGap + bonusLevel, cardsLeft, bottomX + bottomWidth, bottomY);
        // Inner box of half-width 84 from depth 466 to 528. For the current player the side lines
        // end on the bottom edge, otherwise on the top edge.
        computeLinePoint(b, 466, -84);
        int x1 = cursorX;
        int y1 = cursorY;
        computeLinePoint(b, 528, -84);
        screenGraphics.drawLine(x1, y1, cursorX, (b == GameState.currentPlayer) ? bottomY : cardsLeft);
        computeLinePoint(b, 466, 84);
        screenGraphics.drawLine(x1, y1, cursorX, cursorY);
        int x2 = cursorX;
        int y2 = cursorY;
        computeLinePoint(b, 528, 84);
        screenGraphics.drawLine(x2, y2, cursorX, (b == GameState.currentPlayer) ? bottomY : cardsLeft);
        // Wider box of half-width 177 from depth 360. The arc is centered on the field's middle,
        // with width twice the distance from x3 plus the inset to the center. It bulges up for the
        // current player and down otherwise.
        computeLinePoint(b, 360, -177);
        int x3 = cursorX;
        int y3 = cursorY;
        if (b == GameState.currentPlayer) {
            screenGraphics.drawArc(x3 + 25, y3 - 5, (((fontW >> 1) + fontX - x3 - 25) << 1), 10, 0, 180);
        } else {
            screenGraphics.drawArc(x3 + 18, y3 - 5, (((fontW >> 1) + fontX - x3 - 18) << 1), 10, 0, -180);
        }
        computeLinePoint(b, 528, -177);
        screenGraphics.drawLine(x3, y3, cursorX, (b == GameState.currentPlayer) ? bottomY : cardsLeft);
        computeLinePoint(b, 360, 177);
        screenGraphics.drawLine(x3, y3, cursorX, cursorY);
        int x4 = cursorX;
        int y4 = cursorY;
        computeLinePoint(b, 528, 177);
        screenGraphics.drawLine(x4, y4, cursorX, (b == GameState.currentPlayer) ? bottomY : cardsLeft);
        // Final arc on the top edge for the current player, or a larger one on the bottom edge
        // otherwise.
        if (b == GameState.currentPlayer) {
            screenGraphics.drawArc((fontW >> 1) + fontX - 20, cardsLeft - 10, 40, 20, 0, -180);
        } else {
            screenGraphics.drawArc((fontW >> 1) + fontX - 30, bottomY - 15, 60, 30, 0, 180);
        }
    }

    public static void drawBackground() {
        screenGraphics.drawImage(background2, 0, 0, 0);
    }

    public static void drawMessage() {
        int slot = 0;
        // Maps mode3 to a bounceTable slot: 0 and 1 give 0, 4 gives 3, 5 gives 4 + extraSlots and
        // 6 gives 9. Other values keep slot 0.
        switch (mode3) {
            case 0:
                slot = mode3;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                slot = mode3 - 1;
                break;
            case 5:
                slot = mode3 - 1 + extraSlots;
                break;
            case 6:
            case 7:
                slot = mode3 - 1 + 4;
                break;
            default:
                break;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(14150576);
        screenGraphics.fillRect(0, 34, 176, 152);
        screenGraphics.setColor(14938544);
        screenGraphics.fillRect(0, 54, 176, 112);
        // Border lines appear only after frame 48.
        if (animTimer > 48) {
            screenGraphics.setColor(16736768);
            screenGraphics.drawLine(0, 34, 176, 34);
            screenGraphics.drawLine(0, 185, 176, 185);
            screenGraphics.setColor(0);
            screenGraphics.drawLine(0, 35, 176, 35);
            screenGraphics.drawLine(0, 186, 176, 186);
        }
        byte[] wave = new byte[] { 0, 1, 2, 1, 0, -1, -2, -1 };
        // The text shows for frames 9 to 43. Each wave entry lasts two frames, so the wobble
        // repeats every 16 frames. For example, frame 10 uses wave[5] = -1, which puts the text at
        // x 87.
        if (animTimer < 44 && animTimer >= 9) {
            resetSlots(bounceTable[slot], 0);
            String title = strings[473];
            // Modes 0 and 1 both read strings[40]. The title loses its first character before
            // being joined on.
            String text = (mode3 == 5) ? strings[441 + extraSlots] : strings[40 + ((mode3 == 0) ? mode3 : (mode3 - 1))];
            text = title.substring(1, title.length()) + "^" + text;
            drawTextBlock(text, 88 + wave[animTimer / 2 % 8], 56, charWidthBase[1], 1, 2, 1, -1, false, true);
        }
        // After frame 55, strings[318] is shown as a notice.
        if (animTimer > 55)
            drawNotice(strings[318], 36);
        animTimer++;
    }

    /**
     * Zeroes the shared counter and offsets so the next banner sequence starts at frame 0 with its
     * lines at their start positions.
     */
    public static void resetAnimation() {
        animFrame = 0;
        bannerOffsetX = 0;
        bannerOffsetY = 0;
    }

    /**
     * Replaces only the first occurrence, and returns the source unchanged when the character is
     * absent. For example, "a#b#" with '#' and "xy" gives "axyb#".
     */
    public static String replaceChar(String source, char target, String replacement) {
        StringBuffer buffer = new StringBuffer(source);
        int indexOf;
        if ((indexOf = source.indexOf(target)) != -1) {
            buffer.deleteCharAt(indexOf);
            return buffer.insert(indexOf, replacement).toString();
        }
        return source;
    }

    /**
     * Picks the next animation of the active sprite, either from the fixed
     * cycle or derived from its current animation.
     */
    private static void advanceCycle() {
        final int[] cycle = new int[] { 0, 1, 0, 1, 0, 1, 6, 2, 3, 2, 3, 2, 3, 7, 4, 5, 4, 5, 4, 5, 8 };
        Sprite sprite = Sprite.active;
        int m = sprite.animation;
        // Animations 9 and above are left unchanged.
        if (sprite.animation < 9) {
            if (autoCycle) {
                int k;
                if (sprite.animation < 6) {
                    // Animations 0 and 1 give 9, 2 and 3 give 10, and 4 and 5 give 11.
                    k = (m - m % 2) / 2 + 9;
                } else {
                    // Animation 6 gives 2, 7 gives 4 and 8 gives 0.
                    k = (m - 5) * 2 % 6;
                }
                sprite.setAnimation(k, false);
            } else {
                // The index advances before the read and wraps to 0 after 20, so the first call
                // from 0 plays cycle[1] = 1.
                bounceIndex++;
                if (bounceIndex == cycle.length)
                    bounceIndex = 0;
                sprite.setAnimation(cycle[bounceIndex], false);
            }
        }
    }
}
