/*
 * Draws the lineup screen, a scrolling notice box and stat bars, and keeps the slot tables used
 * for substitutions. Each team has 21 slots, with 11 on the field and 10 on the bench. Each slot
 * owns a 14-byte record in itemData at team*294 + slot*14 and a name in cardNames. itemIndices
 * maps each slot to the record it currently stands for. moveSlot either swaps records through
 * swapSlots or only pairs a field slot with a bench slot by exchanging their itemIndices entries;
 * resetSlots later turns those pairings into substitutions, and drawPlayerList reads the same
 * tables, so a paired field row already shows the incoming bench record.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so the drawing state and slot tables are shared by every caller; the
 * pixel constants assume a 176 by 220 screen.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static long lastTime = 0L;
    public static int gameMode = 1;
    public static boolean enabled = true;
    private static Graphics screenGraphics;
    public static String[] strings;
    static Image tileImage;
    static int stateTimer;
    static int stateStep;
    public static int selection;
    public static int currentScreen;
    private static boolean paused;
    private static boolean dirty;

    private static Sprite activeSprite;
    private static Image cardImage;
    private static Image fontImage;
    private static DataStore dataStore;
    private static Image hudImage;
    private static Image logoImage;
    private static Image checkedIcon;
    private static Image panelImage;
    private static Image statusIcon;
    public static boolean canNavigate = true;
    public static boolean compact = false;
    /**
     * Row of the unit compared against the cursor row, or -1 for none; drawStatBars also reads it
     * to pick the second record.
     */
    static int lastKey2 = -1;
    static int dragOffsetX = 0;
    /**
     * First list row drawn by drawPlayerList; eleven rows from here are shown.
     */
    public static int comboCount4;
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Indexed by 7 minus a raw stat byte, so raw 0 shows 95 and raw 7 shows 60.
     */
    public static final int[] barScale = {60, 65, 70, 75, 80, 85, 90, 95};
    public static int lastTeam = -1;

    /**
     * 21 entries per team: a slot holding its own number shows its own record. A field entry of
     * 11..20 or a bench entry of 0..10 marks a pending pairing. A bench entry of 42 or more marks
     * a bench player already used.
     */
    public static byte[] itemIndices;
    /**
     * Six per team, filled by resetSlots: entries 0..2 hold bench slots brought on, entries 3..5
     * hold the field slots they replace.
     */
    public static byte[] boardCells;
    /**
     * Substitutions left per team, counted down by resetSlots.
     */
    public static byte[] baseCounts = {3, 3};
    public static byte[] benchOrder = new byte[6];
    public static byte[] saveData;

    /**
     * Vertical offset of the drawNotice text, moved up 2 pixels per call.
     */
    private static int scrollY = 0;
    /**
     * bounceTimer is the x of a scrolling name and doorOpen the width drawText returned for it.
     */
    private static int bounceTimer = 0;
    private static int doorOpen = 0;
    private static boolean centerText = false;
    /**
     * Horizontal text window, set before drawText is called with centerText raised.
     */
    static int clipLeft;
    static int clipRight;
    static byte[][][] frameTables;

    public static byte difficulty = 0;
    static int cursorX = 0;
    static int cursorY = 0;
    private static int frameCounter;
    private static int cursor;
    private static int[] activeSides = new int[2];
    public static boolean closeOnExit = false;
    private static boolean needsRedraw = false;
    public static int minutes;
    private static boolean hasCursor;
    static int SND_WIN = 4;
    static int SND_LOSE = 5;
    public static int focusIndex;

    public static byte[] barOffsets;
    static String[] round_counter2 = new String[2];
    public static String[][] cardNames = new String[2][21];
    /**
     * Two teams times 21 slots times 14 bytes.
     */
    public static byte[] itemData = new byte[588];
    private static short[] iconIds = new short[58];
    private static int screen2 = 0;

    /**
     * Screen 113 skips the box frame, and screen 121 draws the text at x 18 with alignment 1
     * instead of x 88 with alignment 2.
     */
    private static void drawNotice(String text, int texAlphaStart) {
        screenGraphics.setClip(0, 0, 176, 220);
        if (currentScreen != 113) {
            drawOutline(5, 50, 160, 110, 4, 7104883);
            fillRoundRect(5, 50, 160, 110, 4, 0xD2D2D6, true);
        }
        screenGraphics.setClip(5, 60, 160, 88);
        screenGraphics.setColor(0xFFFFFF);
        int lineCount = drawTextBlock(text, currentScreen != 121 ? 88 : 18, scrollY, 12, 1, currentScreen != 121 ? 2 : 1, 0, -1, false, true);
        // Scroll the text upwards and start again from the bottom once it has left the box
        scrollY -= 2;
        // Example: five lines of 12 pixels end 60 below scrollY, so at scrollY -16 the sum is 44
        // and scrolling goes on, while at -18 it is 42 and the text restarts at 164, below the
        // clip bottom at 148.
        if (scrollY + lineCount * 12 < 44)
            scrollY = 164;
    }

    /**
     * Draws the header with team icon and name, then eleven list rows from comboCount4, then a
     * pitch with every active field unit, then a detail panel for the cursor row. frameCounter,
     * bounceTimer and cursor carry the animations from frame to frame.
     */
    private static void drawPlayerList() {
        int i1;

        fillRoundRect(25, 26, 70, 6, 4, 0xD2D2D6, false);
        if (hudImage != null) {
            // With screen2 at 0 the side number itself is the icon; otherwise it is looked up in
            // iconIds.
            drawTileIcon(screenGraphics, screen2 == 0 ? activeSides[0] : (int) iconIds[activeSides[0]], 9, 26);
        } else {
            drawArrowIcon(0, 9, 26);
        }
        drawText(screenGraphics, round_counter2[0], 60, 27, 1, 2, 5);
        int i2 = 0;
        i1 = 56;
        drawOutline(2, 51, 90, 143, 4, 7104883);
        screenGraphics.setColor(0xE6E6EA);
        screenGraphics.fillRect(6, i1 - 2, 87, 141);
        int i4;
        // The width of the percent text places the icon column and the dividers, counting left
        // from the right edge at 93.
        i4 = measureText("99%", 2);

        for (int i6 = comboCount4; i6 < comboCount4 + 11; i6++) {
            screenGraphics.setClip(0, 0, 176, 220);
            // Rows past 10 are bench slots and get a grey background, and field units in state 1
            // get a darker one.
            if (i6 > 10) {
                screenGraphics.setColor(0xA5A5A7);
                screenGraphics.setColor(0xA5A5A7);
                screenGraphics.fillRect(5, i1 - 3, 87, 12);
            } else if (Game2.currentTeam.units[i6].state == 1) {
                screenGraphics.setColor(0x737373);
                screenGraphics.fillRect(5, i1 - 3, 87, 12);
            }

            // Highlight the rows of the compared unit and of the selected unit
            if (currentScreen == 51) {
                int fillColor = 0;
                int bottomColor = 0;
                int topColor = 0;
                if (i6 == lastKey2) {
                    topColor = 16731754;
                    bottomColor = 7667731;
                    fillColor = 14745636;
                } else if (i6 == cursor && (!canNavigate || closeOnExit)) {
                    topColor = 16687203;
                    bottomColor = 9714690;
                    fillColor = 16739340;
                }
                if (fillColor != 0) {
                    screenGraphics.setColor(topColor);
                    screenGraphics.drawLine(5, i1 - 3, 91, i1 - 3);
                    screenGraphics.setColor(bottomColor);
                    screenGraphics.drawLine(5, i1 - 3 + 13 - 2, 91, i1 - 3 + 13 - 2);
                    screenGraphics.setColor(fillColor);
                    screenGraphics.fillRect(5, i1 - 2, 87, 10);
                }
            }

            // Modulo 42 turns a used bench entry (42 plus its slot) back into its slot number, so
            // i10 picks the record for this row; a field row paired with a bench slot therefore
            // shows the bench record.
            int i10 = itemIndices[i6] % 42;
            String string = "";

            // Bench rows take the first set bit of the low three bits of record byte 7. Example:
            // byte 7 = 2 matches when i12 is 2 and gives strings[228]; no bits set gives
            // strings[226]. Field rows use the unit's position.
            if (i6 >= 11) {
                int i12 = 0;
                do {
                    if (i12 >= 4)
                        break;

                    if ((itemData[0 + i10 * 14 + 7] & 0x7) == 0 && i12 == 0) {
                        i12++;
                        string = strings[226];
                        break;
                    }
                    if ((itemData[0 + i10 * 14 + 7] & 1 << i12 - 1) != 0) {
                        int i5 = 226;
                        i5 += i12;
                        string = strings[i5];
                        break;
                    }
                    i12++;
                } while (true);
            } else
                string = strings[226 + Game2.teams[0].units[i6].position];

            // The first matching case wins: compared row 2, selected row 1, bench 6, state 1 units
            // 0, and all others 5.
            int i8 = 5;
            if (i6 == lastKey2)
                i8 = 2;
            else if (i6 == cursor && (!canNavigate || closeOnExit))
                i8 = 1;
            else if (i6 > 10)
                i8 = 6;
            else if (Game2.currentTeam.units[i6].state == 1)
                i8 = 0;

            drawText(screenGraphics, string, 7, i1 - 1, 2, 1, i8);
            // Names too long for the column scroll sideways on the selected row
            if (i6 == cursor && (!canNavigate || closeOnExit) && measureText(cardNames[0][i10], 2) > 33) {
                clipLeft = 27;
                clipRight = 66;
                centerText = true;
                doorOpen = drawText(screenGraphics, cardNames[0][i10], bounceTimer, i1 - 1, 2, 1, i8);
                bounceTimer -= 3;
                centerText = false;
                // The name moves 3 pixels left per frame; once its right end passes x 30 it
                // restarts at x 66 and hasCursor is set.
                if (bounceTimer + doorOpen < 30) {
                    bounceTimer = clipRight;
                    hasCursor = true;
                }
            } else {
                clipLeft = 23;
                clipRight = 61;
                centerText = true;
                drawText(screenGraphics, cardNames[0][i10], 26, i1 - 1, 2, 1, i8);
                centerText = false;
            }

            // Right aligned % value
            textBuffer.delete(0, textBuffer.length());
            if (i6 < 11) {
                // A field row showing its own record gets 99 minus half of getGoldCost on the
                // unit's condition, while a row paired with a bench record shows 99. Example:
                // getGoldCost 40 gives 79; a result below 10 gets a leading 0.
                int i11 = 99 - (itemIndices[i6] > 10 ? 0 : getGoldCost(Game2.currentTeam.units[i6].condition, 0, 99) >> 1);
                if (i11 < 10)
                    textBuffer.append('0');
                textBuffer.append(i11);
                textBuffer.append("%");
            } else if (closeOnExit)
                textBuffer.append("--%");
            else
                textBuffer.append("99%");

            drawText(screenGraphics, textBuffer.toString(), 91, i1 - 1, 2, 4, i8);

            // The 9-pixel icon column ends 6 pixels left of the percent text.
            int i13 = 93 - i4 - 6 - 9; // 9 is width of status icon
            i1--;

            // statusIcon is a vertical strip of 9-pixel icons. Clipping to one cell and shifting
            // the image up 9 pixels per step picks icon 0 to 3 from record byte 4, or icon 4 for
            // one card and icon 5 for more; i1 is restored afterwards.
            screenGraphics.setClip(i13, i1, 9, 9);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(i13, i1, 9, 9);

            byte byte0 = itemData[0 + i10 * 14 + 4];
            if (i6 < 11 && itemIndices[i6] < 11 && Game2.currentTeam.units[i6].cards > 0) {
                screenGraphics.drawImage(statusIcon, i13, (i1 - 9 * (Game2.currentTeam.units[i6].cards <= 1 ? 4 : 5)), 20);
            } else if (byte0 == 0)
                screenGraphics.drawImage(statusIcon, i13, i1, 20);
            else if (byte0 == 1)
                screenGraphics.drawImage(statusIcon, i13, i1 - 9, 20);
            else if (byte0 == 2)
                screenGraphics.drawImage(statusIcon, i13, i1 - 18, 20);
            else
                screenGraphics.drawImage(statusIcon, i13, i1 - 27, 20);

            i1++;
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0xFFFFFF); // white
            screenGraphics.drawLine(5, (i1 + 13) - 4, 92, (i1 + 13) - 4);
            i1 += 13; // line break increment per iteration
        }

        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.setClip(0, 0, 176, 220);
        // Dividers sit after the position label at x 24 and on both sides of the icon column.
        int i3 = 24;
        screenGraphics.drawLine(i3, 55, i3, 195);

        i3 = 93 - i4 - 7 - 9;
        screenGraphics.drawLine(i3, 55, i3, 195);

        i3 = 93 - i4 - 6;
        screenGraphics.drawLine(i3, 55, i3, 195);

        screenGraphics.setClip(0, 0, 176, 220);
        int i14 = 98;
        drawOutline(i14, 51, 71, 143, 4, 7104883);

        if (!compact) {
            fillRoundRect(i14 + 4, 55, 63, fontImage.getHeight(), 4, 0xEAE6EA, false);
        } else
            fillRoundRect(i14 + 4, 55, 63, 135, 4, 0xEAE6EA, false);

        // The pitch size is scaled by 352/256 and 281/256 and its width centred in 275 pixels.
        // Example: width 64 gives 88 and x 93.
        int i16 = (fontImage.getWidth() * 352) >> 8;
        int i17 = (fontImage.getHeight() * 281) >> 8;
        i1 = (58 - i17) + fontImage.getHeight() + 2;
        int i18 = (275 - i16) / 2;
        setBounds(i18, i1, i16, i17);

        screenGraphics.drawImage(fontImage, 137, 58, 1 | 0x10);

        // Draw all player units on the field grid
        for (int i22 = 0; i22 < 11; i22++) {
            byte byte1 = itemData[0 + i22 * 14 + 7];

            Unit unit = Game2.teams[0].units[i22];
            int i24 = unit.position;
            computeLinePoint(0, -(-16 + (unit.fieldX + 16) / 2 << 5), unit.fieldY << 5);
            if (Game2.currentTeam.units[i22].state == 0)
                drawButtonIcon(cursorX - 3, cursorY - 3, i24, i22 == cursor && !canNavigate);
        }

        String string2 = "";
        int i34 = itemIndices[cursor] % 42;

        // Unless needsRedraw is set, the background in the bubble area is repainted before the
        // sprite is drawn over it.
        if (!needsRedraw) {
            screenGraphics.setClip(117, 1, 32, 40);
            drawBackground();
        }
        screenGraphics.setClip(0, 0, 176, 220);

        // Selected unit bubble
        screenGraphics.setColor(0xD2D2D6);
        screenGraphics.fillArc(117, 33, 32, 16, 0, 360);
        Sprite.player.visible = true;
        Sprite.player.update();
        // Swing the animation frame back and forth
        int i35 = (frameCounter + 200) % 400 / 50;
        // frameCounter 0..199 gives 4..7 and 200..399 gives 0..3. The values 5..7 are mirrored to
        // 3..1 and flipped, so only animations 79 to 83 are used.
        if (i35 > 4) {
            i35 = 8 - i35;
            Sprite.player.flipped = true;
        } else
            Sprite.player.flipped = false;

        Sprite.player.setAnimation(79 + i35, false);

        byte i37;
        // The variant is 0 while navigating, 2 for a record with no position bits, and record byte
        // 9 otherwise.
        if (canNavigate)
            i37 = 0;
        else if ((itemData[0 + i34 * 14 + 7] & 0x7) == 0)
            i37 = 2;
        else
            i37 = itemData[i34 * 14 + 9];

        Sprite.player.animation.draw(screenGraphics, 133, 41, Sprite.player.flipped, Sprite.player.currentAction, Sprite.player.currentFrame, i37);

        // Each set bit b of record byte 6 adds strings[231 + b] and strings[458], each with the
        // separator in front. trim later removes only the leading spaces, so the first bar stays.
        for (int i40 = 0; i40 < 8; i40++) {
            if ((itemData[i34 * 14 + 6] & 1 << i40) != 0)
                string2 += "  | " + strings[231 + i40] + strings[458];
        }

        int i43 = 0 + i34 * 14;

        if (!compact) {
            fillRoundRect(i14 + 4, 154, 63, 32, 4, 0xEAE6EA, false);

            if (!string2.equals(""))
                drawTitledBox(string2.trim(), i14 + 12, 175, 56, 13);

            // Slots 0 and 11 are flagged here and in drawStatBars; they are also the only pair
            // moveSlot lets swap with each other.
            stepToward(difficulty, 138, 126, 16, cursor == 0 || cursor == 11);
            drawSprite(138, 126, 1, itemData, i43, 1, 0xFFFFFF);
            i1 = 34;
            // The effect animation loops on frameCounter modulo its frame count.
            int i46 = Sprite.effect.animation.frameCount(i1);                  // # of frames
            Sprite.effect.animation.drawFrame(screenGraphics, i1, frameCounter % i46, 161, 121, 0, 0);

            // The compared unit's shape is drawn over the selected one, plus a shaded difference
            // when they are different rows.
            if (lastKey2 != -1) {
                int i47 = 0 + itemIndices[lastKey2] % 42 * 14;
                boolean flag1 = cursor == lastKey2;
                drawPolygon(138, 126, 1, itemData, i47, 2, 0xFFFFFF, 49139);
                if (!flag1)
                    drawShadedShape(138, 126, 1, itemData, itemData, i47, i43);
            }

            int i48 = 158;
            String string4 = "";
            // Unlike the bench row lookup, which stops at the first bit, this joins every set
            // position label.
            for (int i53 = 0; i53 < 4; i53++) {
                if ((itemData[0 + i34 * 14 + 7] & 0x7) == 0 && i53 == 0) {
                    string4 = string4 + strings[226];
                } else if ((itemData[0 + i34 * 14 + 7] & 1 << i53 - 1) != 0) {
                    // A separator space goes before every label but the first.
                    if (string4.length() != 0)
                        string4 = string4 + ' ';

                    string4 = string4 + strings[226 + i53];
                }
            }

            drawText(screenGraphics, string4, 133, i48, 2, 2, 5);

            // A nonzero record byte 12 picks strings[125 + value].
            byte byte2 = itemData[0 + i34 * 14 + 12];
            i48 += 10;

            if (byte2 != 0) {
                drawText(screenGraphics, strings[126 + byte2 - 1], 136, i48, 2, 2, 7);
            }
        } else
            drawStatBars(itemData, i43, cursor == 0 || cursor == 11);

        drawUnitSpriteIdle(47, 125, 85, 0);
    }

    /**
     * Draws six stat rows, each stat byte read barOffsets[k] past the record start. Without a
     * compared row it prints one value and fills 10 minus the raw byte of ten segments. Example:
     * raw 2 prints barScale[5] = 85 and fills 8 segments.
     */
    public static void drawStatBars(byte[] fontData, int fontOffset, boolean p1) {
        Object string = null;
        byte[] byte0 = barOffsets;
        int word0 = 2;

        int[] index;
        // p1 changes the first label from 176 to 178 and the third from 179 to 175.
        index = new int[]{176 + (p1 ? 2 : 0), 177, 175 + (p1 ? 0 : 4), 174, 181, 180};

        int zOffset = fontOffset;
        int i10 = 0xFF6C0C;
        if (lastKey2 != -1) {
            int i4 = itemIndices[lastKey2] % 42;
            zOffset = 0 + i4 * 14;
        }
        for (int k = 0; k < 6; k++) {
            drawText(screenGraphics, strings[index[k]], 136, 100 + k * 16, word0, 2, 4); // stat label

            if (lastKey2 != -1) {
                int color1 = 4;
                int color2 = 4;

                // Color the higher of the two compared stats differently
                if (fontData[byte0[k] + fontOffset] < fontData[byte0[k] + zOffset]) {
                    color1 = 7;
                } else if (fontData[byte0[k] + fontOffset] > fontData[byte0[k] + zOffset]) {
                    color2 = 7;
                }

                // Compared character stat
                drawText(screenGraphics, ("" + barScale[7 - fontData[byte0[k] + zOffset]]), 103, 110 + k * 16 - 2, word0, 1, color2);
                // Selected character stat
                drawText(screenGraphics, ("" + barScale[7 - fontData[byte0[k] + fontOffset]]), 169, 110 + k * 16 - 2, word0, 4, color1);

                // For raw values 0..7, which barScale indexing requires, adding 3 keeps the split
                // bar's total at 6 or more.
                drawSplitBar(116, 110 + k * 16, 3 + fontData[byte0[k] + fontOffset], 3 + fontData[byte0[k] + zOffset]);
            } else {
                drawText(screenGraphics, ("" + barScale[7 - fontData[byte0[k] + zOffset]]), 103, 110 + k * 16 - 2, word0, 1, 4);
                drawBar(116, 110 + k * 16, 1, 10 - fontData[byte0[k] + fontOffset]);
            }
        }
    }

    /**
     * Team 0 starts at pure blue and adds 0x1800 of green per segment; any other team starts at
     * yellow and subtracts it. Example: team 1, segment 3 is 0xFFFF00 - 0x4800 = 0xFFB700.
     */
    private static void drawBar(int x, int y, int team, int progress) {
        int color = team == 0 ? 255 : 0xFFFF00;
        int v = team == 0 ? 6144 : (-6144);
        screenGraphics.setClip(x - 1, y - 1, 4 * 10 + 3, 5 + 1);
        for (int i = 0; i < 10; i++) {
            if (i < progress) {
                screenGraphics.setColor(color + i * v);
                screenGraphics.fillRect(x + i * 4, y, 4, 4);
            }
            screenGraphics.setColor(0x000000);
            // A divider is drawn at every segment, filled or not.
            screenGraphics.drawLine(x + i * 4, y, x + i * 4, y + 4 - 1);
        }
        screenGraphics.setColor(0x000000);
        screenGraphics.drawLine(x + 41 - 1, y - 1, x + 41 - 1, y + 4);
        screenGraphics.drawRect(x, y - 1, 4 * 10, 5);

        screenGraphics.setClip(0, 0, 176, 220);
    }

    /**
     * Example: left 5 and right 3 give 205/8 = 25 red pixels and 16 green.
     */
    private static void drawSplitBar(int x, int y, int totalLeft, int totalRight) {
        int s = 0;
        int t = (totalLeft * 41) / (totalLeft + totalRight);
        screenGraphics.setClip(x - 1, y - 1, 41 + 2, 5 + 1);
        screenGraphics.setColor(0xFF0000);
        screenGraphics.fillRect(x, y, t, 4);
        screenGraphics.setColor(0x00FF00);
        screenGraphics.fillRect(x + t, y, 41 - t, 4);
        screenGraphics.setColor(0x000000);
        screenGraphics.drawLine(x + t, y - 1, x + t, y + 4);
        screenGraphics.drawRect(x, y - 1, 4 * 10, 5);

        screenGraphics.setClip(0, 0, 176, 220);
    }

    /**
     * Field-to-field goes to Game2.swapUnits. Field-to-bench swaps the two 14-byte records and the
     * names, and also the saveData entries unless gameMode is 2 without closeOnExit. A from of 11
     * or more changes nothing.
     */
    static void swapSlots(int team, int from, int to) {
        int teamOffset = team * 294;
        int fromOffset = teamOffset + from * 14;
        int toOffset = teamOffset + to * 14;

        if (from < 11) {
            Unit unit = Game2.teams[team].units[from];

            if (to < 11) {
                Game2.swapUnits(unit, Game2.teams[team].units[to]);
            } else {
                for (int j = 0; j < 14; j++) {
                    byte b = itemData[fromOffset + j];
                    itemData[fromOffset + j] = itemData[toOffset + j];
                    itemData[toOffset + j] = b;
                }

                // Swap names
                String string = cardNames[team][from];
                cardNames[team][from] = cardNames[team][to];
                cardNames[team][to] = string;

                // Swap order entries
                byte b1 = -1;
                byte b2 = -1;

                // Finds the positions among the team's 21 entries whose values are from and to,
                // then exchanges the entries there.
                if (gameMode != 2 || closeOnExit) {
                    for (byte i = 0; i < 21; i++) {
                        if (saveData[team * 21 + i] == from)
                            b1 = i;
                        if (saveData[team * 21 + i] == to)
                            b2 = i;
                    }

                    byte tmp = saveData[team * 21 + b1];
                    saveData[team * 21 + b1] = saveData[team * 21 + b2];
                    saveData[team * 21 + b2] = tmp;
                }

                // The incoming record starts with no cards and is stamped as entered at the
                // current minute.
                unit.cards = 0;
                unit.markEntered(minutes);
            }

            unit.changedAt = minutes - 1;
            unit.markChanged((int) minutes);
        }
    }

    static void moveSlot(int team, int from, int to) {
        if (from == to)
            return;
        if (from >= 11 && to >= 11) {
            return;
        }

        // Both-bench moves have returned already, so after ordering from is a field slot.
        if (from > to) {
            int t = from;
            from = to;
            to = t;
        }

        int dataOffset = 21 * team;
        int BW_MASK = 42;

        // Moving to the bench needs substitutions left, a bench player not yet used, and a field
        // unit in state 0.
        if (to >= 11) {
            if ((baseCounts[team] == 0 || itemIndices[dataOffset + to] >= BW_MASK) || Game2.teams[team].units[from].state != 0)
                return;
        }
        // This blocks every move involving slot 0 or 11 unless it is exactly 0 with 11. Example: 0
        // and 5 give 0, then 11*16 = 176, and 176 % 121 = 55, so the move is refused; 0 and 11
        // give 11*22 = 242, and 242 % 121 = 0, so it is allowed.
        if (((from * to) % 11) == 0 && (((from + 11) * (to + 11)) % 121) != 0) {
            return;
        }

        // A team other than 1, without closeOnExit, swaps at once.
        if (team != 1 && !closeOnExit) {
            swapSlots(team, from, to);
            return;
        }

        // Field -> field
        if (team != 1 && to < 11) {
            byte fromIndex = itemIndices[from];
            byte toIndex = itemIndices[to];
            swapSlots(0, from, to);
            if (fromIndex >= 11) {
                itemIndices[fromIndex] = (byte) to;
                itemIndices[to] = fromIndex;
                itemIndices[from] = (toIndex >= 11 ? toIndex : (byte) from);
            }
            if (toIndex >= 11) {
                itemIndices[toIndex] = (byte) from;
                itemIndices[from] = toIndex;
                itemIndices[to] = (fromIndex >= 11 ? fromIndex : (byte) to);
            }
            Game2.currentTeam.units[from].refresh();
            Game2.currentTeam.units[to].refresh();
            return;
        }

        // How many bench entries are taken?
        byte occupied = 0;
        // Counts bench entries that are paired or used, stopping at three.
        for (int i = 0; i < 10; i++) {
            if ((itemIndices[dataOffset + 11 + i] < 11) || itemIndices[dataOffset + 11 + i] >= BW_MASK)
                occupied++;
            if (occupied > 2)
                break;
        }

        // With three counted, a field slot that is not yet paired cannot be paired with a free
        // bench slot.
        if (occupied > 2 && itemIndices[dataOffset + from] < 11 && itemIndices[dataOffset + to] > 10)
            return;

        byte slotIndex = itemIndices[dataOffset + from];
        // A field slot paired with another bench slot first has that pairing undone, restoring
        // both entries.
        if (slotIndex > 10 && slotIndex != to) {
            itemIndices[dataOffset + from] = itemIndices[dataOffset + slotIndex];
            itemIndices[dataOffset + slotIndex] = slotIndex;
        }

        // Pairing only exchanges the two entries. Example: field 3 and bench 14 become 14 and 3,
        // and the same call again restores them. A bench entry below 11 is already paired, so the
        // records of the referenced slots are swapped instead.
        if (slotIndex == to || itemIndices[dataOffset + to] >= 11) {
            byte itemIndex4 = itemIndices[dataOffset + from];
            itemIndices[dataOffset + from] = itemIndices[dataOffset + to];
            itemIndices[dataOffset + to] = itemIndex4;
        }
        else
            swapSlots(team, itemIndices[dataOffset + from], itemIndices[dataOffset + to]);

        lastTeam = team;
    }

    /**
     * Turns every pending pairing of a team into a recorded substitution and resets its field
     * entries to their own slots.
     */
    public static void resetSlots(int team) {
        int field = baseCounts[team];
        int dataOffset = 21 * team;
        int BW_MASK = 42;

        for (int j = 0; j < 10; j++) {
            // A bench entry below 11 names its field slot, which is stored before baseCounts
            // drops; the entry then becomes 42 plus its slot. Example: team 0, baseCounts 3, bench
            // 14 paired with field 3 gives benchOrder[0] = 3, boardCells[3] = 3, baseCounts 2 and
            // itemIndices[14] = 56.
            if (itemIndices[dataOffset + 11 + j] < 11) {
                benchOrder[3 * team + 3 - baseCounts[team]] = itemIndices[dataOffset + 11 + j];
                boardCells[6 * team + 6 - baseCounts[team]] = itemIndices[dataOffset + 11 + j];
                baseCounts[team]--;
                itemIndices[dataOffset + 11 + j] = (byte) (BW_MASK + 11 + j);
            } else if (itemIndices[dataOffset + 11 + j] < BW_MASK)
                itemIndices[dataOffset + 11 + j] = (byte) (11 + j);
        }

        // field starts at the count before this call, so the bench slots named by paired field
        // entries continue boardCells from the next free place. Example: a count of 3 puts bench
        // 14 at boardCells[0].
        for (int k = 0; k < 11; k++) {
            if (itemIndices[dataOffset + k] > 10) {
                boardCells[6 * team + 3 - field] = itemIndices[dataOffset + k];
                field--;
            }
            itemIndices[dataOffset + k] = (byte) k;
        }
    }
}
