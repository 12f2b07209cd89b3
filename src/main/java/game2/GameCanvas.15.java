/*
 * Draws parts of the game HUD: a bouncing slider cap over a range bar, action-hint text and an
 * intro banner. Text is drawn with a bitmap font whose glyph advances are read from sprite-sheet
 * frame data. Platform key callbacks push bit masks into a six-slot ring queue, and updateKeyState
 * pops one mask per call to derive the pressed, released and repeat masks that the isKey* queries
 * read. saveCursor, queueCommand and flushQueue build a packet of draw commands and append it to a
 * circular short buffer, which playbackStep and replayPacket decode and redraw. Palette helpers
 * pick colours from SpriteSheet palettes and a local table.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: HUD slider and action hints, bitmap text drawing with glyph metrics,
// the key input queue, the recorded command buffer and palette helpers.
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Screen state under which isInputBlocked allows recording, and under which the key queries
     * skip arrow aliasing while GameState.state is 0.
     */
    public static final int SCREEN_GAME                   = 4;

    public static long tickCount = 0L;
    public static long elapsedTime = 0L;

    public static int screenState = 1;

    public static int animFrame2 = 0;

    private static Graphics screenGraphics;
    static boolean dirty2;

    public static String[] strings;

    static int menuIndex;
    static Image tileImage;

    static int menuIndex2;

    static int[] colOffsets;

    static int[][] gridValues;

    private static byte[] dataBuf;

    private static byte[] buffer;

    public static int currentScreen;

    private static Sprite activeSprite;

    private static Image fontImage;
    private static SpriteSheet dialog;

    private static Image buttonImage2;

    private static Image backgroundImage;

    private static Image logoImage;

    private static Image background3;

    private static Image overlayImage;

    private static Image buttonImage;

    public static Image background;

    static Graphics auxGraphics;

    static Graphics barGraphics;

    static Graphics auxGraphics2;

    public static boolean canNavigate = true;

    public static boolean compact = false;
    public static boolean needsRedraw2;

    private static StringBuffer textBuffer = new StringBuffer();

    /**
     * When true, glyphs and markers are drawn only if they fall strictly between clipLeft and
     * clipRight.
     */
    private static boolean centerText = false;

    static int clipLeft;

    static int clipRight;
    public static int panelHeight;
    public static int[][] polyX = new int[3][6];

    public static int selectedIndex = -1;

    public static int phase;

    public static int minutes;
    public static int seconds;
    public static int averageTime;
    public static int bestSeconds;

    protected static int cursorX2;
    protected static int cursorY2;
    static Graphics backBuffer2;

    static int chunkIndex = 0;
    static int chunkOffset = 0;
    static int chunkSize = 8;
    static int frameWidth;
    static int chunkCount;

    static int hitBoxW = 3;

    static int SND_CAPTURE = 3;

    /**
     * X position of the slider cap; fontReady gives its direction, true moving right.
     */
    public static int fontIndex = 0;
    public static boolean fontReady = true;

    public static int barLeft = 8;

    public static int barHeight = 183;

    /**
     * Width of the bar window: 66, or 40 when the narrow bar is active.
     */
    public static int barLength;

    public static boolean barVisible = false;

    public static int targetX;
    public static int targetY;

    /**
     * Set to request one cursor draw; flushPointer clears it after drawing.
     */
    public static boolean flushPending;

    /**
     * Holds the text width computed by the last drawText call, which is also its return value.
     */
    static int bgMode;

    /**
     * Extra pixels added after each glyph for font slots 0 to 2; measureText removes the trailing
     * one.
     */
    static final byte[] letterSpacing = {-1, 0, 1};

    /**
     * Per-slot ascent, used for top alignment; minus charWidthTrim it gives the height used for
     * vertical centring.
     */
    static byte[] charWidthBase = new byte[3];

    static byte[] charWidthTrim = new byte[3];

    public static boolean introShown = false;

    public static int frameRate;
    public static int countFirst;

    public static int countSecond;

    /**
     * Capacity in shorts of commandQueue; every index into it wraps at this value.
     */
    private static final int LOOP_HISTORY = 2580;
    /**
     * Packets are stored back to back, each with its length in its first and last short, so the
     * queue can be walked forward from a packet's start or backward from its end.
     */
    private static short[] commandQueue;

    /**
     * Start of the oldest kept packet; flushQueue advances it to drop packets when space runs out.
     */
    public static int idleTicks;

    /**
     * Write position for the next packet.
     */
    public static int idleLimit;

    /**
     * Read position during playback.
     */
    public static int currentCost;

    public static boolean locked;

    /**
     * Packet being built or replayed: slot 0 length, slots 1 and 2 the cursor, four shorts per
     * command, then the length again, so 228 shorts fit 56 commands.
     */
    private static short[] packetBuffer = new short[228];

    private static int packetLength;

    public static boolean running = true;

    /**
     * Forward steps taken in playback, which limits how far playback may step back.
     */
    private static int comboCount3 = 0;

    /**
     * While hidden in state 0, the cap is reset to barLeft + 33, the middle of the 66-pixel bar,
     * moving right. When visible, the bar piece is drawn, everything outside the window [start,
     * start + fill) is blacked out, the cap is drawn at fontIndex, and fontIndex then moves 9
     * pixels per call, bouncing between barLeft and barLeft + 66.
     */
    private static void updateSlider() {
        int extraOffset = 0;
        // In game mode 6 the bar is drawn 20 pixels higher.
        if (gameMode == 6)
            extraOffset = 20;

        // All of these must hold: play state (or a forced slider), no owned unit with non-zero
        // status, an active focused unit and a non-empty range.
        barVisible = ((GameState.state == 0) && (phase != 99)) || (GameState.sliderForced);
        barVisible = barVisible && (Unit.current == null || Unit.current.owner.status == 0);
        barVisible = barVisible && (Unit.focused != null) && (Unit.focused.isActive());
        barVisible = barVisible && (Unit.rangeMin != Unit.rangeMax);
        if ((gameMode == 6) && (GameState.stage != 11) && (GameState.stage != 29))
            barVisible = false;

        if (!barVisible) {
            if (GameState.state == 0) {
                fontReady = true;
                fontIndex = barLeft + 33;
            }
            return;
        }

        // Two pixels less than the piece height, leaving one pixel of frame above and below the
        // black fill.
        int barThickness = dialog.heights[2] - 2;
        barLength = 66;

        if ((GameState.isReady()) && (GameState.narrowBar))
            barLength -= 26;

        int span = Unit.rangeMax - Unit.rangeMin;
        // Guards the divisions below against a zero span.
        if (span == 0)
            span = 1;
        // Example: barLength 66 and span 36864 give step = 18432 * 66 / 36864 = 33 pixels.
        int step = 18432 * barLength / span;

        // Example: rangeMin -18432, span 36864 gives (9216 * 66) / 36864 = 16 after integer
        // division, so start = barLeft + 16.
        int start = barLeft + (-9216 - Unit.rangeMin) * barLength / span;

        if ((GameState.isReady()) && (GameState.narrowBar))
            start += 13;

        // Trims the window so it ends no later than barLeft + 66.
        int fill = start + step <= barLeft + 66 ? step : barLeft + 66 - start;

        // A window starting left of the bar loses the overshoot from its width and is clamped to
        // barLeft.
        if (start < barLeft) {
            fill = start + fill - barLeft;
            start = barLeft;
        }

        // Keeps at least two pixels of the window uncovered.
        if (fill < 2)
            fill = 2;

        if (start - barLeft > 66)
            start = 66 + barLeft;

        int pieceIndex = 2;
        screenGraphics.setClip(barLeft, barHeight - extraOffset, dialog.widths[pieceIndex], dialog.heights[pieceIndex]);
        dialog.drawPiece(screenGraphics, pieceIndex, barLeft, barHeight - extraOffset, 0);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        // Black fill from just inside the left edge to start, then from start + fill to just
        // inside the piece's right edge.
        screenGraphics.fillRect(barLeft + 1, (barHeight + 1) - extraOffset, start - barLeft - 1, barThickness);
        screenGraphics.fillRect(start + fill, (barHeight + 1) - extraOffset, barLeft + dialog.widths[pieceIndex] - ((start + fill) + 1), barThickness);

        int capIndex = 3;
        byte capWidth = dialog.widths[capIndex];
        // The cap is centred on fontIndex.
        dialog.drawPiece(screenGraphics, capIndex, fontIndex - (capWidth + 1) / 2, (barHeight - 2) - extraOffset, 0);

        // In these states the cap stays where it is for this frame.
        if (((Unit.mode == 3) || ((Unit.focused != null) && (Unit.focused.action == 4))) && ((GameState.state == 0) || (GameState.step == 10)))
            return;
        fontIndex += fontReady ? 9 : -9;

        if (fontIndex >= barLeft + 66) {
            fontIndex = barLeft + 66;
            fontReady = false;
        } else if (fontIndex <= barLeft) {
            fontIndex = barLeft;
            fontReady = true;
        }
    }

    private static final int ACTION_HINT_X = 3;

    /**
     * Collects up to four hint string indices for the current step, then draws a header and the
     * hints stacked upward from y = 170 at 10-pixel spacing. With count 2 the header sits at 140
     * and the hints at 150 and 160.
     */
    private static void drawActionHints() {
        if (GameState.overlayMode != 0) return;

        int[] icons = {0, 0, 0, 0};
        int count = 0;

        switch (GameState.step) {
            case 5:
                if (GameState.isReady()) {
                    icons[count++] = 287;
                    icons[count++] = 288;
                    icons[count++] = 289;
                    icons[count++] = 290;
                }
                break;
            case 6:
                icons[count++] = 295;
                icons[count++] = 296;
                if (GameState.isReady()) {
                    icons[count++] = 292;
                    // Ready case stops here, so the pending item is neither drawn nor cleared.
                    break;
                } else if (GameState.pendingItem != -1) {
                    // Soft keys for the pending item are drawn once; resetting it to -1 keeps
                    // later frames from drawing them again.
                    drawSoftKeys(GameState.menu.items[GameState.pendingItem], true);
                    GameState.pendingItem = -1;
                }
                break;
            case 9:
                icons[count++] = 293;
                icons[count++] = 291;
                break;
        }

        if (count > 0) {
            drawText(screenGraphics, strings[252], 3, 170 - ((count + 1) * 10), 2, 1, 0);
            for (int k = 0; k < count; k++) {
                drawText(screenGraphics, strings[icons[k]], ACTION_HINT_X, 170 + ((k - count) * 10), 2, 1, 0);
            }
        }
    }

    /**
     * Copies the target into the cursor sprite, draws and updates it once, then clears the
     * request.
     */
    public static void flushPointer() {
        if (flushPending) {
            Sprite.cursor.targetX = targetX;
            Sprite.cursor.targetY = targetY;
            Sprite.cursor.draw(screenGraphics, cursorX2, cursorY2);
            Sprite.cursor.update();
            flushPending = false;
        }
    }

    /**
     * Draws characters from index from up to to - 1, starting at (x, y). Align bit 4 right-aligns
     * and bit 2 centres horizontally; bit 8 shifts up by the ascent and bit 0x10 centres
     * vertically. The width used for alignment and returned is that of the whole text, not just
     * the drawn range.
     */
    private static int drawText(Graphics graphics, String text, int from, int to, int x, int y, int align, int fontSlot, int tint) {
        // Font slot 0 is always drawn untinted.
        if (fontSlot == 0)
            tint = 0;

        SpriteSheet font = SpriteSheet.sheets[23 + fontSlot];
        graphics.setClip(0, 0, 176, 220);
        font.setTint(tint);

        int count = 0;
        byte ascent = charWidthBase[fontSlot];
        int lineHeight = charWidthBase[fontSlot] - charWidthTrim[fontSlot];
        int textWidth = GameCanvas.measureText(text, fontSlot);
        bgMode = textWidth;

        if ((align & 4) != 0)
            x -= textWidth;
        else if ((align & 2) != 0)
            x -= textWidth >> 1;

        if ((align & 8) != 0)
            y -= ascent;
        else if ((align & 0x10) != 0)
            y -= lineHeight >> 1;

        for (int index = from; index < to; ++index) {
            char ch = text.charAt(index);
            // These three characters draw a marker or a HUD icon instead of a glyph and do not
            // advance x.
            if ((ch == '~') || (ch == '$') || (ch == '|')) {
                graphics.setClip(0, 0, 176, 220);

                if (ch == '|') {
                    if ((!centerText || (x - 3 > clipLeft) && (x - 3 + 6 < clipRight)))
                        GameCanvas.drawMarker(x - 2, y + 2, 16753664, 16740608);

                } else {
                    int iconKind = ch == '~' ? 1 : 0;
                    Sprite.hud.sheet.drawIcon(graphics, iconKind != 0 ? 13 : 33, 0, x + 3 + (iconKind != 0 ? 0 : 3), y + (iconKind != 0 ? 9 : 2), 0, 0, 0);
                }
            } else {
                int glyph = GameCanvas.charIndex(ch);
                // Characters with no glyph advance by 4 plus the slot spacing, matching
                // measureText.
                if (glyph == -1)
                    x += 4 + letterSpacing[fontSlot];
                else {
                    int advance = charAdvance(font, glyph) + letterSpacing[fontSlot];
                    // Each glyph is still advanced past even when skipped by the clip window, so
                    // later glyphs keep their place.
                    if ((!centerText) || (x > clipLeft && x + advance < clipRight))
                        font.drawFrame(graphics, glyph, x, y, 0, 0, 0);

                    x += advance;
                }
            }
        }
        return bgMode;
    }

    private static final String CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f";
    /**
     * Letters and digits map by their offset from 'A', 'a' or '0' plus a per-range start; any
     * other character uses its position in CHARSET, or -1 if absent.
     */
    private static int charIndex(char ch) {
        if ((ch >= 'A') && (ch <= 'Z'))
            return (ch - 65) + charIndexA;
        else if ((ch >= 'a') && (ch <= 'z'))
            return (ch - 97) + charIndexZ1;
        else if ((ch >= '0') && (ch <= '9'))
            return (ch - 48) + charIndexZero;
        else
            return CHARSET.indexOf(ch);
    }
    /**
     * Sums advance plus spacing for each character and removes the trailing spacing. In slot 0
     * (spacing -1), two 5-pixel glyphs give 4 + 4 + 1 = 9; empty text returns minus the spacing,
     * which is 1 for slot 0.
     */
    private static int measureText(String text, int fontSlot) {
        int width = 0;
        int length = text.length();
        SpriteSheet font = SpriteSheet.sheets[23 + fontSlot];
        for (int k = 0; k < length; ++k) {
            int glyph = GameCanvas.charIndex(text.charAt(k));
            if (glyph == -1)
                width += 4 + letterSpacing[fontSlot];
            else
                width += charAdvance(font, glyph) + letterSpacing[fontSlot];
        }

        return width - letterSpacing[fontSlot];
    }

    /**
     * Each glyph has four entries in frameData; the third is its advance width.
     */
    private static int charAdvance(SpriteSheet font, int glyph) {
        return font.frameData[glyph * 4 + 2];
    }

    /**
     * On the first call in state 13 the banner is shown and a 100-call countdown starts; each
     * later call decrements frameRate and draws only while it was still positive, using one of two
     * layouts depending on whether the banner sits at x = 0.
     */
    private static void drawIntro() {
        int ticks = 0;
        Sprite sprite = Sprite.banner;
        if ((GameState.state == 13) && (!introShown)) {
            sprite.show(hitBoxW + 1, true);
            introShown = true;
            frameRate = 100;
        }
        if (frameRate-- > 0)
            if (sprite.posX == 0) {
                SpriteSheet.sheets[17].drawRegion(screenGraphics, sprite.posX, sprite.posY, 18, 24, 0, 0);
                drawText(screenGraphics, strings[141 + SND_CAPTURE], 97, 33, 1, 18, 1);

            } else {
                SpriteSheet.sheets[17].drawRegion(screenGraphics, sprite.posX, sprite.posY, 0, 177, 0, 0);
                drawText(screenGraphics, strings[153 + hitBoxW], 28, 186, 1, 17, 1);
                drawText(screenGraphics, new StringBuffer().append("").append(countFirst).toString(), 91, 186, 1, 17, 1);
                // Single-digit values are shifted 4 pixels right.
                drawText(screenGraphics, new StringBuffer().append(countSecond).append("").toString(), 128 + (countSecond > 9 ? 0 : 4), 186, 1, 17, 1);

                // The returned width of "C" positions the small circle and line drawn just to its
                // left.
                int textWidth = drawText(screenGraphics, "C", 150, 186, 1, 20, 1);

                screenGraphics.setColor(16777215);
                screenGraphics.fillArc(150 - textWidth - 4, 180, 4, 4, 0, 360);
                screenGraphics.setColor(255, 108, 12);
                screenGraphics.drawLine(150 - textWidth - 3, 182, 150 - textWidth - 2, 182);
            }
    }

    /**
     * Recording is allowed only on screen 4 and when the state is 0, the step is 11, or the state
     * is 1 at step 0 with stepTimer at most 14.
     */
    public static boolean isInputBlocked() {
        return (screenState != 4)
                || ((GameState.state != 0) && ((GameState.step != 11) && ((GameState.state != 1) || ((GameState.step != 0) || (GameState.stepTimer > 14)))));
    }

    /**
     * Starts a new packet: the length resets to 3 so the first command goes after the two cursor
     * slots. Call before queueCommand each frame.
     */
    public static void saveCursor() {
        if (isInputBlocked())
            return;
        packetLength = 3;
        packetBuffer[1] = (short) cursorX2;
        packetBuffer[2] = (short) cursorY2;
    }

    /**
     * The sprite index goes in the high byte and param in the low byte, so param must fit 0 to
     * 255. Flip flags go in bit 0 of doubled coordinates: x 40 with flipX stores 81, decoded as 81
     * >> 1 = 40 and bit 0 = 1.
     */
    public static void queueCommand(int spriteIndex, int x, int y, boolean flipX, boolean flipY, int frame, int param) {
        if (isInputBlocked())
            return;
        packetBuffer[packetLength++] = (short) ((spriteIndex << 8) + param);
        packetBuffer[packetLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
        packetBuffer[packetLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
        packetBuffer[packetLength++] = (short) frame;
    }

    // Appends the current packet to the ring buffer, dropping the oldest packets to make room.
    public static void flushQueue() {
        if (isInputBlocked() == true)
            return;
        // Free space between the write position and the oldest packet. Before the first write (not
        // locked, both positions 0) it is the full 2580.
        int start;
        if ((idleTicks >= idleLimit) && (locked))
            start = idleTicks - idleLimit;
        else
            start = LOOP_HISTORY - idleLimit + idleTicks;
        // One extra slot for the trailing copy of the length.
        packetLength++;
        // Drops oldest packets, each advancing idleTicks by its stored length, until the packet
        // fits with room to spare.
        while (start <= packetLength) {
            start += commandQueue[idleTicks];
            idleTicks += commandQueue[idleTicks];
            if (idleTicks >= LOOP_HISTORY)
                idleTicks -= LOOP_HISTORY;
        }
        packetBuffer[0] = (short) packetLength;
        packetBuffer[packetLength - 1] = (short) packetLength;
        // Example of the split branch: idleLimit 2570 and packetLength 15 put 10 shorts at the end
        // and 5 at the start, leaving idleLimit at 5.
        if (idleLimit + packetLength < LOOP_HISTORY) {
            System.arraycopy(packetBuffer, 0, commandQueue, idleLimit, packetLength);
            idleLimit += packetLength;
        } else {
            int firstPart = LOOP_HISTORY - idleLimit;
            System.arraycopy(packetBuffer, 0, commandQueue, idleLimit, firstPart);
            System.arraycopy(packetBuffer, firstPart, commandQueue, 0, packetLength - firstPart);
            idleLimit = packetLength - firstPart;
        }
        locked = true;
    }

    // Replays the recorded packets, stepping forward or back on key input.
    public static boolean playbackStep() {
        try {
            if (((!running) && (!isKeyPressedNow(68))) && (!isKeyHeld(68)))
                return false;
            if (running) {
                // Busy-waits 80 ms per step while running.
                long until = System.currentTimeMillis() + 80L;
                while (System.currentTimeMillis() < until) {
                }
            }
            if (((!running) && (isKeyPressedNow(4)) || (isKeyHeld(4))) || (running)) {
                if (currentCost == idleLimit) {
                    running = false;
                    return true;
                }
                packetLength = commandQueue[currentCost];
                comboCount3++;
                if (currentCost + packetLength < LOOP_HISTORY)
                    System.arraycopy(commandQueue, currentCost, packetBuffer, 0, packetLength);
                else {
                    int split = LOOP_HISTORY - currentCost;
                    System.arraycopy(commandQueue, currentCost, packetBuffer, 0, split);
                    System.arraycopy(commandQueue, 0, packetBuffer, split, packetLength - split);
                }
                currentCost += packetLength;
                if (currentCost >= LOOP_HISTORY)
                    currentCost -= LOOP_HISTORY;
            } else if ((!running) && ((isKeyPressedNow(64)) || (isKeyHeld(64)))) {
                // Stepping back stops at the oldest kept packet and after undoing as many steps as
                // were taken forward.
                if ((currentCost != idleTicks) && (comboCount3 > 0)) {
                    comboCount3--;
                    int prev = currentCost - 1;
                    if (prev < 0)
                        prev += LOOP_HISTORY;
                    // The short just before currentCost is the trailing length of the previous
                    // packet.
                    packetLength = commandQueue[prev];
                    if (currentCost - packetLength >= 0)
                        System.arraycopy(commandQueue, currentCost - packetLength, packetBuffer, 0, packetLength);
                    else {
                        // Wrapped case: the shorts at the queue start become the packet tail, and
                        // the rest come from the queue end. With currentCost 3 and length 10, 3
                        // shorts go to slots 7 to 9 and 7 shorts from 2573 go to slots 0 to 6.
                        System.arraycopy(commandQueue, 0, packetBuffer, packetLength - currentCost, currentCost);
                        System.arraycopy(commandQueue, LOOP_HISTORY - (packetLength - currentCost), packetBuffer, 0, packetLength - currentCost);
                    }
                    currentCost -= packetLength;
                    if (currentCost < 0)
                        currentCost += LOOP_HISTORY;
                } else
                    return false;
            }
            // Redraws tiles at the recorded cursor, then decodes each 4-short command, stopping
            // before the trailing length.
            drawVisibleTiles(packetBuffer[1], packetBuffer[2]);
            for (int i = 3; i < packetLength - 1; i += 4) {
                int spriteIndex = packetBuffer[i] >> 8;
                int param = packetBuffer[i] & 0xff;
                int x = packetBuffer[i + 1] >> 1;
                int y = packetBuffer[i + 2] >> 1;
                boolean flipX = (packetBuffer[i + 1] & 0x1) == 1;
                boolean flipY = (packetBuffer[i + 2] & 0x1) == 1;
                short frame = packetBuffer[i + 3];
                SpriteSheet.sheets[spriteIndex].drawFlipped(screenGraphics, x, y, flipX, flipY, frame, param);
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Redraws the packet already in packetBuffer without moving the playback position.
     */
    private static void replayPacket() {
        drawVisibleTiles(packetBuffer[1], packetBuffer[2]);
        for (int i = 3; i < packetLength - 1; i += 4) {
            int spriteIndex = packetBuffer[i] >> 8;
            int param = packetBuffer[i] & 0xff;
            int x = packetBuffer[i + 1] >> 1;
            int y = packetBuffer[i + 2] >> 1;
            boolean flipX = (packetBuffer[i + 1] & 0x1) == 1;
            boolean flipY = (packetBuffer[i + 2] & 0x1) == 1;
            short frame = packetBuffer[i + 3];
            SpriteSheet.sheets[spriteIndex].drawFlipped(screenGraphics, x, y, flipX, flipY, frame, param);
        }
    }

    /**
     * Mask held at the last updateKeyState; flags holds the keys newly pressed there and
     * keysReleased those newly released.
     */
    public static int keysHeld2 = 0;
    public static int flags = 0;
    private static int keysReleased = 0;
    static int pressCounter;
    static int lastPressed;
    static int repeatKey;
    /**
     * Live mask kept by keyPressed and keyReleased between updates.
     */
    static int keyMask;

    /**
     * One slot is always kept empty to tell full from empty, so at most five masks wait.
     */
    private static int[] queueKeys = new int[6];
    private static long[] queueTimes = new long[6];
    private static byte queueWriteIndex;
    private static byte queueReadIndex;

    static void resetKeys() {
        keysHeld2 = 0;
        flags = 0;
        keysReleased = 0;
        repeatKey = 0;
        lastPressed = 0;
        pressCounter = 0;
        keyMask = 0;
        for (int k = 0; k < 6; ++k) {
            queueKeys[k] = 0;
            queueTimes[k] = 0L;
        }
        queueReadIndex = queueWriteIndex = 0;
    }

    /**
     * When full the mask is dropped and false is returned.
     */
    static boolean pushKey(int key) {
        if ((queueWriteIndex + 1) % 6 == queueReadIndex)
            return false;
        queueKeys[queueWriteIndex] = key;
        queueWriteIndex = (byte) ((queueWriteIndex + 1) % 6);
        return true;
    }

    static int popKey() {
        // With nothing queued the live mask is returned, so held keys persist.
        if (queueWriteIndex == queueReadIndex)
            return keyMask;
        int key = queueKeys[queueReadIndex];
        queueReadIndex = (byte) ((queueReadIndex + 1) % 6);
        return key;
    }

    /**
     * Pops one mask per call and derives edges from the previous held mask. A second press of the
     * same mask within 5 updates (10 for bit 256) sets repeatKey; for example pressing 256,
     * releasing, then pressing again on the 7th update gives 7 < 10. Clearing lastPressed makes a
     * third press start over.
     */
    private static void updateKeyState() {
        int keys = popKey();
        flags = ~keysHeld2 & keys;
        keysReleased = keysHeld2 & ~keys;
        keysHeld2 = keys;
        pressCounter++;
        if (flags != 0) {
            if (lastPressed != 0 && (flags == 256 && pressCounter < 10 || pressCounter < 5) && lastPressed == flags) {
                repeatKey = flags;
                lastPressed = 0;
            } else {
                pressCounter = 0;
                repeatKey = 0;
                lastPressed = flags;
            }
        } else if (repeatKey != 0) {
            repeatKey = 0;
        }
    }

    // Keypad 2/6/8/4 also match the up/right/down/left arrow bits.
    static boolean isKeyHeld(int key) {
        // Aliasing applies here only on screen state 2 with currentScreen 50.
        if ((screenState == 2) && (currentScreen == 50)) {
            if ((key & 1) != 0) {
                key |= 0x4000;
            }
            if ((key & 4) != 0) {
                key |= 0x8000;
            }
            if ((key & 0x10) != 0) {
                key |= 0x10000;
            }
            if ((key & 0x40) != 0) {
                key |= 0x20000;
            }
        }
        return (keysHeld2 & key) != 0;
    }

    static boolean anyKeyPressed() {
        if (flags != 0) {
            return true;
        }
        return false;
    }

    static boolean isDoubleTap(int key) {
        return (repeatKey & key) != 0;
    }

    static boolean isKeyPressedNow(int key) {
        // Aliasing applies everywhere except screen 4 in state 0.
        if (!(screenState == SCREEN_GAME) || (GameState.state != 0)) {
            if ((key & 1) != 0) {
                key |= 0x4000;
            }
            if ((key & 4) != 0) {
                key |= 0x8000;
            }
            if ((key & 0x10) != 0) {
                key |= 0x10000;
            }
            if ((key & 0x40) != 0) {
                key |= 0x20000;
            }
        }
        // On screen state 2, a matching press that includes bit 256, 4096 or 8192 plays track 9 on
        // each such query.
        if ((screenState == 2) && (flags & key) != 0 && (flags & 0x3100) != 0) {
            playTrack(9);
        }
        return (flags & key) != 0;
    }

    static boolean isKeyReleasedNow(int key) {
        if (!(screenState == SCREEN_GAME) || (GameState.state != 0)) {
            if ((key & 1) != 0) {
                key |= 0x4000;
            }
            if ((key & 4) != 0) {
                key |= 0x8000;
            }
            if ((key & 0x10) != 0) {
                key |= 0x10000;
            }
            if ((key & 0x40) != 0) {
                key |= 0x20000;
            }
        }
        return (keysReleased & key) != 0;
    }

    /**
     * Keys are ignored until animFrame2 exceeds 3. A mask is queued only when nothing was held at
     * the last update; pressing with no arrow bit (0x3c000) clears the unit highlight.
     */
    protected void keyPressed(int key) {
        if (animFrame2 <= 3) {
            return;
        }
        keyMask |= keyToMask(key);
        if (keysHeld2 == 0) {
            if (Unit.highlighted != -1 && (keyMask & 0x3c000) == 0) {
                Unit.highlighted = -1;
            }
            pushKey(keyMask);
            int keyIndex = keyBitIndex(keyMask);
            keyPressTimes[keyIndex] = tickCount;
        }
    }

    /**
     * Every release queues the reduced mask.
     */
    protected void keyReleased(int key) {
        keyMask &= ~keyToMask(key);
        pushKey(keyMask);
    }

    /**
     * Tick of the last press per key bit; timeSinceKey subtracts it from tickCount.
     */
    private static long[] keyPressTimes = new long[18];

    public static long timeSinceKey(int key) {
        return tickCount - keyPressTimes[keyBitIndex(key)];
    }

    // Maps device key codes to the game's key bit flags.
    private static int keyToMask(int key) {
        // 48 to 57 are the Canvas digit key codes and 35 and 42 are pound and star; unlisted codes
        // give 0 and leave keyMask unchanged.
        switch (key) {
            case -5:
            case 53:
                return 256;
            case 49:
                return 128;
            case -6:
                return 8192;
            case -7:
                return 4096;
            case 51:
                return 2;
            case 52:
                return 64;
            case 56:
                return 16;
            case 50:
                return 1;
            case 54:
                return 4;
            case -4:
                return 32768;
            case 55:
                return 32;
            case -3:
                return 131072;
            case -2:
                return 65536;
            case -1:
                return 16384;
            case 48:
                return 1024;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 57:
                return 8;
        }
        return 0;
    }

    static final int WHITE = 0xFFFFFF;

    public static int gameMode;

    public static int colorOn = 0;
    public static int bottomColor = 0;
    public static int colorOnRgb = 0;
    public static int bottomTint = 0;

    private static int[] colWidths = new int[2];
    /**
     * Twelve RGB entries indexed by the values in pairFlags and colWidths.
     */
    private static int[] palette = {0, 3149709, 11184810, 15450368, 8585216, 5035773, 1644825, 6824739, 15070309, 4473935, 11272322, 8727810};
    private static byte[] pairFlags = new byte[2];

    /**
     * Indices -1 and -2 mean no palette and give white. If both colours match and are not white,
     * the bottom one switches to entry 4 of the second palette so the two differ.
     */
    public static void updatePalette() {
        colorOn = pairFlags[0] != -1 && pairFlags[0] != -2 ? SpriteSheet.palettes[pairFlags[0]][3] & WHITE : 0x00FFFFFF;
        colorOnRgb = palette[pairFlags[0]];
        bottomColor = colWidths[0] != -1 && colWidths[0] != -2 ? SpriteSheet.palettes[colWidths[0]][3] & WHITE : 0x00FFFFFF;
        bottomTint = palette[pairFlags[1]];
        if (colorOn == bottomColor && colorOn != 0x00FFFFFF) {
            bottomColor = SpriteSheet.palettes[colWidths[1]][4] & WHITE;
            bottomTint = palette[colWidths[1]];
        }
    }

    /**
     * Subtracts 128 from each channel, flooring at 0, and drops any alpha: 0xFF8040 becomes
     * 0x7F0000, since 0x80 is not above 128.
     */
    public static int darkenColor(int color) {
        int threshold = 128;
        int r = (color >> 16) & 0xFF;
        r = (r > threshold) ? (r - threshold) : 0;
        
        int g = (color >> 8) & 0xFF;
        g = (g > threshold) ? (g - threshold) : 0;
        
        int b = color & 0xFF;
        b = (b > threshold) ? (b - threshold) : 0;
        
        return (r << 16) | (g << 8) | b;
    }

}
