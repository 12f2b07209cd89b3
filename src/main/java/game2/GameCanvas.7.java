/*
 * Renders one frame of whichever screen currentScreen selects and, for several screens, also reads
 * the keys that act on it. Each case draws through the shared screenGraphics. Most cases do their
 * expensive backdrop and panel drawing only while needsRedraw is set and then clear it, while
 * cursors, blinking markers and scrolling text are repainted on every frame. The cases share
 * static state such as cursor, scrollOffset, scrollY, fallSpeed, the heights array of menu string
 * indices and the difficulty bit mask, and they move between screens through setScreen and
 * changeState. Most cases end with finishScreen, and frameCounter is advanced after the switch,
 * which paces all the frameCounter-based blinking and periodic steps.
 */
package game2;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: holds the screen state machine and draws each screen.
public class GameCanvas extends Canvas implements Runnable {
    public static long tickCount = 0L;
    public static long elapsedTime = 0L;
    public static int animFrame2 = 0;
    public static boolean running = true;
    /**
     * Every screen in renderState draws through this Graphics. Several screens narrow its clip to
     * small rectangles, so full-screen steps reset it to 0,0,176,220 first.
     */
    private static Graphics screenGraphics;
    public static boolean paused2;
    static boolean dirty2;
    public static String[] strings;
    static int menuIndex;
    static Image tileImage;
    static int menuIndex2;
    static byte[][] mapData;
    static int counter2;
    public static short[][] cellData;
    private static int cameraX2;
    private static int cameraY;
    public static int cameraX3;
    public static int cameraY3;
    private static int boardMin;
    private static int boardMax;
    /**
     * Holds two ints per side: index side*2 is the picked cell's row and side*2+1 its absolute
     * column. Screen 103 marks a pick only when column/8 equals the page cameraY/8; for example,
     * column 19 lies on page 2 at in-page column 3.
     */
    private static int[] keyStates = new int[4];
    /**
     * Key of the renderState switch. Values with no case draw nothing but still advance
     * frameCounter.
     */
    public static int currentScreen;
    /**
     * Screen 50 sets this to 136 when it restarts a level, the same number as the result screen's
     * case.
     */
    public static int limit = 101;
    /**
     * Screen 113 shows its confirmation box only while both paused and confirmPending are true.
     * Otherwise it falls back to drawMessage.
     */
    private static boolean paused;
    private static boolean confirmPending;
    /**
     * Base offset into strings from 305 for screen 123's text. Screen 123 adds textOffset to it in
     * its taller layout.
     */
    private static int optionIndex;
    /**
     * Together with flagM2, chooses screen 123's layout. When both are false, it shows the short
     * centered panel and confirm goes to screen 122. When either is true, it shows the taller
     * panel and confirm goes to screen 102.
     */
    private static boolean dirty;
    /**
     * Screen 113 passes this id to loadForm(1, ...) and also draws it as the framed icon beside
     * the second player name.
     */
    private static int bonusCount2;
    /**
     * Selects screen 129's menu: 0 gives three items from string 40, 1 gives two from string 43,
     * and 9 gives two from string 46. For any other value, heights keeps whatever the previous
     * screen left in it.
     */
    private static int bonusTimer;
    /**
     * Chooses the arrow mode drawn under screen 101's menu: 0 gives mode 6, 1 gives mode 5, and
     * any other value gives mode 0.
     */
    public static int bulletCount = 0;
    /**
     * First visible row of screen 102's nine-row list, which shows seven rows at a time. The
     * scroll code keeps it between 0 and rowCount - 7, which is 2.
     */
    public static int scrollOffset = 0;
    public static int cursorX3 = 0;
    private static Image iconBack;
    private static Image backImage;
    private static Sprite activeSprite;
    private static Image cardImage;
    private static Image fontImage;
    private static SpriteSheet dialog;
    private static Image bannerImage3;
    private static Image logoImage;
    private static Image checkedIcon;
    private static Image splashImage;
    public static Image background;
    private static Image bannerImage2;
    private static Image bannerImageAlt;
    static Graphics barGraphics;
    static Graphics auxGraphics2;
    private static boolean flagM2 = false;
    /**
     * Screen number that screen 123 returns to on key 4096. Screen 102 also treats the value 120
     * as its two-row short form with no footer bar.
     */
    private static int fontSize = 101;
    /**
     * Index of the item that screen 51 compares the cursor's item against. -1 skips the comparison
     * and leaves the difficulty mask at 0.
     */
    static int lastKey2 = -1;
    static int dragOffsetX = 0;
    static int cursorDelta = 0;
    public static int comboCount4;
    /**
     * Screen 106 reads six bytes per side from this array. Entries 0 to 2 pair with entries 3 to 5
     * as index swaps on the roster name order, and -1 in the first byte of a pair skips that swap.
     */
    public static byte[] boardCells;
    /**
     * Screen 106 shows 14 - baseCounts[side] roster lines, so the initial 3 gives 11 lines for
     * each side.
     */
    public static byte[] baseCounts = {3, 3};
    public static byte[] saveData;
    /**
     * Top of the scrolling text in screens 106 and 135. It drops by one pixel per frame and jumps
     * back to the bottom once every line has left the window. Screen 125 sets it to 59.
     */
    private static int scrollY = 0;
    /**
     * String index of the hint that screens 103, 106 and 114/126 append to the footer; -1 means no
     * hint. Each of those screens resets it to -1 before drawing its panels.
     */
    private static int fallSpeed;
    private static boolean flagP;
    public static int labelY = 0;
    private static boolean resetPending = false;
    public static int panelHeight;
    /**
     * Bit mask with one bit per compared stat, six bits in all. Screen 51 sets bit n when the
     * cursor's item is lower than the compared item on stat n. Screen 103 sets bit n when side 0
     * beats side 1 and hands the mask to drawHexChart. For example, bits for stats 0 and 3 give
     * the value 9.
     */
    public static byte difficulty = 0;
    static int cursorX = 0;
    static int cursorY = 0;
    private static boolean flagS = false;
    public static int animTimer;
    /**
     * Holds ten entries, one for each equipSlot value, passed as the first argument of showMenu in
     * screen 125.
     */
    public static final byte[] bounceTable = {4, 1, 2, 3, 5, 6, 9, 7, 8, 1};
    public static boolean autoCycle;
    /**
     * Advanced once at the end of every renderState call. Tests such as frameCounter % 10 < 5 keep
     * markers visible for five frames out of every ten.
     */
    private static int frameCounter;
    /**
     * Selected row shared by the menu screens. Screen 103 also uses it as the group number and
     * screen 134 as the entry number.
     */
    private static int cursor;
    /**
     * Used by screen 103's slot list. highlightIndex is a position within the current group,
     * hoverIndex is an absolute slot highlighted only while cardPicked is set, and listOffset is
     * the first visible row.
     */
    private static int hoverIndex;
    private static int highlightIndex;
    private static int listOffset;
    /**
     * Index into timeTable for row 0 of screen 102, stepped with a count of 5.
     */
    private static int lastVolume = 1;
    /**
     * Number of sides that have picked a cell in screen 103. At 0, side 1 shows a placeholder; the
     * pick cursor is drawn while the value is below 2; and it indexes playerNames for the status
     * line.
     */
    private static int moveCounter = 0;
    /**
     * Picked id per side. In mode2 0 it is used directly as an icon id; otherwise screens 104 and
     * 106 use it as an index into board2.
     */
    private static int[] activeSides = new int[2];
    /**
     * Slot shown by screen 125, stepped over a count of 10. Each slot owns three bytes in aux and
     * one entry in bounceTable.
     */
    private static int equipSlot = 0;
    private static boolean flagT = false;
    static boolean flagCritical = false;
    private static int lastValue = 0;
    /**
     * Screen 104 reads this value as two halves: /2 and %2 are each added to string 182. For
     * example, 2 gives strings[183] and strings[182], and playerTurn swaps which column shows
     * which.
     */
    public static int difficultyIndex;
    /**
     * Screen 105 shows strings[186 + boardSize]. It draws boardRows and boardCols as cell bars
     * labelled with ten times their value, so 5 shows as 50.
     */
    private static int boardSize = 2;
    public static int boardRows = 5;
    public static int boardCols = 5;
    public static String[] levelNames = new String[2];
    /**
     * When true, most screens skip their full background redraw. The flag is also passed to
     * drawBackdrop, and screen 105 drops the second half of its footer.
     */
    public static boolean closeOnExit = false;
    /**
     * Makes screens 3 and 124 draw through replayPacket instead of the world view. It also blocks
     * screen 3's key 4096 exit and its resume target.
     */
    public static boolean dialogOpen = false;
    /**
     * Set to 0 or 1 by the last two items of screen 3's menu. Screen 124 then shows strings[200 +
     * endingIndex].
     */
    private static int endingIndex = 0;
    /**
     * Requests a screen's one-time full draw. Most cases clear it right after that draw, but
     * screens 103 and 104 clear it only at their last step, so later parts of the same frame still
     * see it set.
     */
    private static boolean needsRedraw = false;
    /**
     * String indices of the current menu's items, handed to drawMenuList. Each menu screen
     * replaces the array with its own.
     */
    private static int[] heights;
    /**
     * Item string indices for screen 101's menu, which draws seven of the eight.
     */
    public static final int[] frameIndices = {26, 28, 29, 30, 33, 34, 36, 37};
    /**
     * The four item string indices of screen 3's menu.
     */
    public static final int[] exitCodes = {26, 195, 200, 201};
    /**
     * Horizontal offset added to every element of screen 50's control bar.
     */
    public static int tileSize2 = 16;
    public static int cellSize = 8;
    /**
     * The value 100 limits screen 106's report to its ten stat lines.
     */
    public static int phase;
    public static int seconds;
    /**
     * Position that screen 3 hands to drawVisibleTiles when it redraws the world view.
     */
    protected static int cursorX2;
    protected static int cursorY2;
    public static int followFrames;
    static Graphics backBuffer2;
    static boolean hasDropped;
    static int frameWidth;
    /**
     * Row 4 of screen 102, stepped with a count of 4. The value 3 shows strings[139] and other
     * values show strings[153 + value]. Screen 50 draws rain for 2 and stars for 1, and screen 135
     * adds it to tile number 4.
     */
    static int hitBoxW = 3;
    /**
     * Like the next three fields, this is an option value of screen 102 whose initial value is the
     * one shown as strings[139].
     */
    static int SND_MOVE = 2;
    static int SND_CAPTURE = 3;
    static int SND_WIN = 4;
    /**
     * Row 8 of screen 102. Changing hitBoxW resets it to 0, 4 or 5, which row 8 shows as
     * strings[162], strings[160] and strings[139].
     */
    static int SND_LOSE = 5;
    /**
     * One-shot request: screen 50 calls initParticles once and then clears it.
     */
    static boolean enemyAlive;
    public static int moneyA;
    public static int maxUnits = 9;
    public static int mapWidth = 192;
    /**
     * Row 7 of screen 102, flipped by either side key. True shows strings[254] and false shows
     * strings[255].
     */
    public static boolean sfxEnabled = true;
    public static int barHeight = 183;
    public static int barLength;
    public static int focusIndex;
    public static int cellCol;
    public static int bgColor = 67584;
    static int bgMode;
    /**
     * Three text metrics indexed 0 to 2. Entry 2 sets the footer bar height as charWidthBase[2] +
     * 5 and the bottom of the scrolling-text windows.
     */
    static byte[] charWidthBase = new byte[3];
    static byte[] charWidthTrim = new byte[3];
    /**
     * Start of screen 50's progress bar. currentCost is the current position and idleLimit the
     * end, all counted on a scale that wraps at 2580. Screen 107 sets currentCost to idleTicks, so
     * the bar starts empty.
     */
    public static int idleTicks;
    public static int idleLimit;
    public static int currentCost;
    /**
     * Chooses screen 50's blinking icon: two bars when true and a triangle when false. Key 256
     * toggles it, and pressing or holding either arrow key clears it.
     */
    public static boolean blinkVisible = true;
    public static int gameMode;
    private static Random random = new Random();
    /**
     * Twelve stat counters per side. Screen 106 prints entries 0 to 7 as numbers and entries 8 and
     * 9 as percentages of entries 10 and 11.
     */
    public static short[][] frameShorts = new short[2][12];
    /**
     * Number of six-byte event records at the start of boardCells2 that screen 106 lists before
     * the stat lines.
     */
    private static int eventCount;
    /**
     * Six bytes per event, which leaves room for 100 events. Bytes 0 and 2 differing adds a
     * prefix, byte 2 picks the side, and byte 1 identifies the player. Byte 3 is printed with an
     * apostrophe, except that -1 prints strings[220] and -2 prints nothing.
     */
    private static byte[] boardCells2 = new byte[600];
    public static byte[] bufferD;
    /**
     * Positions of the six compared stats inside a 14-byte itemData record.
     */
    public static byte[] barOffsets;
    private static String[] labels;
    private static String[] descriptions;
    static String[] playerNames = new String[2];
    public static String[][] cardNames = new String[2][21];
    /**
     * Eight stat bytes per side. Screen 103 compares the entries that bufferD selects, and screen
     * 104 maps entries 6 and 7 through getTerrainType.
     */
    public static byte[][] itemStats = new byte[2][8];
    /**
     * Stores 21 records of 14 bytes per side, 588 bytes in all, with side 1 starting at 21 * 14 =
     * 294. The screens read byte 7, byte 8 (the id that event records match) and byte 13 of a
     * record.
     */
    public static byte[] itemData = new byte[588];
    private static boolean blinkOn;
    public static int difficulty2;
    private static byte[] timeTable;
    /**
     * Contents of the 58 slots shown in screen 103's lists, with -1 marking an empty slot.
     */
    private static short[] board2 = new short[58];
    private static int level = 0;
    private static int category = 0;
    private static int focus = 0;
    /**
     * When mode3 is 4, screen 103 puts size >> 1 entries in each group.
     */
    private static int size = 0;
    private static int mode2 = 0;
    private static boolean boardChanged = false;
    private static boolean cardPicked = false;
    private static boolean autoMode = false;
    private static int autoTimer = 0;
    /**
     * Rating printed for roster lines past the eleventh in screen 106.
     */
    private static int baseRating = 6;
    /**
     * When mode3 is 5, this indexes blockSizes for screen 103's group size and is added to screen
     * 123's text offset.
     */
    private static int extraSlots;
    private static int mode3;
    private static boolean flagAm;
    /**
     * Entries per group in screen 103 when mode3 is 5, indexed by extraSlots.
     */
    private static final int[] blockSizes = {20, 20, 20, 20, 18};
    /**
     * Swaps which side's score and choice string is printed first in screens 104 and 106.
     */
    public static boolean playerTurn = true;
    private static boolean confirmFlag;
    /**
     * Three bytes per cell id, which screen 103 reads as unsigned values for its status line.
     */
    private static byte[] frameBufB = new byte[680];
    /**
     * Three bytes per equipSlot: a first byte equal to 1 unlocks the slot, and the next two are
     * the low and high bytes of a 16-bit id.
     */
    private static byte[] aux = new byte[30];
    /**
     * Entry shown by screen 135. Its data starts at 12 * frameBufW in levelData, and it also
     * offsets strings 57, 73 and 87.
     */
    private static int frameBufW;
    public static boolean autoSave;
    /**
     * Screen 135 draws the units while this is 0 and switches to drawDemoFrame once its first
     * simulate step raises it.
     */
    public static int fadeLevel;
    /**
     * Side listed by screen 135: 0 uses the home roster and itemData from 0, and 1 uses the away
     * roster and itemData from 294.
     */
    private static int blinkFrame2;
    /**
     * A positive value shows the grade in screen 136 and makes screen 50 call evaluateChoice
     * before restarting. A negative value restarts without that call, and 0 sends screen 50 to
     * screen 4.
     */
    private static int aiDirection;
    /**
     * Grade index from 0 to 4 into the letters S, A, B, C and D on screen 136.
     */
    private static int aiChoice;
    /**
     * One grade per entry of screen 134's 14 entries; 5 prints strings[477] instead of a letter.
     */
    private static int[] bestChoices = new int[14];

    // Draws the active screen and handles its input for one frame.
    private static void renderState() {
        // Each case handles one screen. A break inside a case still falls through to the
        // frameCounter increment after the switch.
        switch (currentScreen) {
            case 3:
                {
                    int showExtra = (phase == 99 ? 1 : 0) == 0 && Match.state == 0 && gameMode != 2 && gameMode != 6
                            && (Match.state != 9 || !canContinue()) ? 0 : 1;
                    int itemCount = 4;
                    // The full redraw happens only once. With a dialog open, the replayed packet
                    // supplies the picture; otherwise the tile view, sprites and hint are drawn
                    // first so that drawBackdrop overlays them.
                    if (needsRedraw) {
                        if (dialogOpen) {
                            replayPacket();
                        } else {
                            drawVisibleTiles(cursorX2, cursorY2);
                            paintSprites();
                            drawOverlayHint();
                        }
                        drawBackdrop(true, true);
                        needsRedraw = false;
                    }
                    heights = exitCodes;
                    drawMenuList(screenGraphics, 30, 52, itemCount, cursor, heights, 0, false);
                    // Builds a line of the form "name home:away name" for the score box, which
                    // only gameMode 0 draws.
                    String scoreLine = new StringBuffer().append(playerNames[0]).append(" ").append(Match.homeTeam.score)
                            .append(":").append(Match.awayTeam.score).append(" ").append(playerNames[1]).toString();
                    if (gameMode == 0) {
                        drawFilledBox(scoreLine, 0, 27, 176, charWidthBase[2] + 5, 4766212);
                    }
                    showMessage(strings[253], !dialogOpen, true);
                    // Moves the cursor with key codes 1 and 16 over the four items of exitCodes.
                    cursor = stepToward(1, 16, cursor, itemCount, true);
                    int selected = cursor;
                    if (showExtra != 0 && !dialogOpen) {}
                    // Key 8448 first calls setScreen with 4 when resuming without a dialog and 2
                    // otherwise, then runs the item branch. Item 1 replaces the screen with 4 and
                    // clears closeOnExit. Items 2 and 3 record endingIndex 0 or 1 before
                    // changeState(124), where screen 124 shows strings[200 + endingIndex].
                    if (isKeyPressedNow(8448)) {
                        setScreen(selected == 0 && !dialogOpen ? 4 : 2);
                        if (selected == 0) {
                            resumeGame();
                            break;
                        }
                        if (selected == 1) {
                            setScreen(4);
                            closeOnExit = false;
                            break;
                        }
                        if (selected == 2) {
                            endingIndex = 0;
                            changeState(124);
                            break;
                        }
                        if (selected == 3) {
                            endingIndex = 1;
                            changeState(124);
                        }
                        break;
                    }
                    // Key 4096 leaves to screen 4 only while no dialog is open, so a dialog cannot
                    // be skipped this way.
                    if (isKeyPressedNow(4096) && !dialogOpen) {
                        setScreen(4);
                        closeOnExit = false;
                    }
                    break;
                }
            case 50:
                {
                    // Advances the playback by one step every frame, before the overlay is drawn
                    // on top.
                    playbackStep();
                    if (enemyAlive) {
                        initParticles();
                        enemyAlive = false;
                    }
                    // hitBoxW chooses the weather effect: 2 draws rain, 1 draws stars, and any
                    // other value draws neither.
                    if (hitBoxW == 2) {
                        drawRain();
                    } else if (hitBoxW == 1) {
                        drawStars();
                    }
                    if (isKeyPressedNow(256)) {
                        blinkVisible = !blinkVisible;
                    }
                    // The screen stays on the replay unless key 4096 is pressed, or key 256 is
                    // pressed after currentCost has reached idleLimit; either case drops through
                    // to the exit code after this block. The key 256 toggle above runs in the same
                    // frame.
                    if (!isKeyPressedNow(4096) && (currentCost != idleLimit || !isKeyPressedNow(256))) {
                        // Places the control bar one text line above the bottom edge, at 220 -
                        // (charWidthBase[2] + 2).
                        int barY = 220 - (charWidthBase[2] + 2);
                        drawSoftKeys(225, false);
                        // The prompt string is drawn during five frames out of every ten.
                        if (frameCounter % 10 < 5) {
                            drawText(screenGraphics, strings[456], 5, 12, 0, 17, 0);
                        }
                        // Draws two arrows, side 0 on the left labelled "4" and side 1 on the
                        // right labelled "6". An arrow switches to the highlight color while key
                        // 64 (side 0) or key 4 (side 1) is pressed or held, and that also forces
                        // blinkVisible to false.
                        for (int side = 0; side < 2; side++) {
                            if ((!isKeyPressedNow(64) && !isKeyHeld(64) || side != 0)
                                    && (!isKeyPressedNow(4) && !isKeyHeld(4) || side != 1)) {
                                screenGraphics.setColor(16777215);
                            } else {
                                screenGraphics.setColor(251, 207, 2);
                                blinkVisible = false;
                            }
                            drawText(screenGraphics, side == 0 ? "4" : "6", (side == 0 ? 3 : 75) + tileSize2, 220, 2, 9, 0);
                            // setColor takes packed RGB ints here. The clip is reset to the full
                            // screen before the raw rectangle and triangle calls.
                            screenGraphics.setClip(0, 0, 176, 220);
                            screenGraphics.fillRect((side == 0 ? 21 : 62) + tileSize2, barY, 2, 9);
                            screenGraphics.fillTriangle((side == 0 ? 21 : 64) + tileSize2, barY,
                                    (side == 0 ? 13 : 72) + tileSize2, barY + 4,
                                    (side == 0 ? 21 : 64) + tileSize2, barY + 4 + 4 + 1);
                        }
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawRect(24 + tileSize2, barY + 1, 36, 5);
                        screenGraphics.setColor(228, 140, 6);
                        // Both distances are measured from idleTicks, and a negative or empty span
                        // is taken to have wrapped past 2580. Example: idleTicks 2500, currentCost
                        // 100 and idleLimit 200 give played 180 and total 280, so the fill is 35 *
                        // 180 / 280 = 22 pixels wide.
                        int played = currentCost - idleTicks;
                        int total = idleLimit - idleTicks;
                        if (played < 0) {
                            played = currentCost + 2580 - idleTicks;
                        }
                        if (total <= 0) {
                            total = idleLimit + 2580 - idleTicks;
                        }
                        screenGraphics.fillRect(25 + tileSize2, barY + 2, 35 * played / total, 4);
                        screenGraphics.setColor(16711680);
                        // At the end of playback a solid 8x8 square is drawn. Before that, a
                        // blinking icon is shown: two bars while blinkVisible is true, or a
                        // triangle when it is false.
                        if (currentCost == idleLimit) {
                            screenGraphics.fillRect(90 + tileSize2, barY + 1, 8, 8);
                        } else if (frameCounter % 10 < 5) {
                            if (blinkVisible) {
                                screenGraphics.fillRect(90 + tileSize2, barY + 1, 4, 8);
                                screenGraphics.fillRect(96 + tileSize2, barY + 1, 4, 8);
                            } else {
                                screenGraphics.fillTriangle(91 + tileSize2, barY, 99 + tileSize2, barY + 4,
                                        91 + tileSize2, barY + 4 + 4);
                            }
                        }
                        drawText(screenGraphics, "5", 105 + tileSize2, 220, 2, 9, 0);
                        break;
                    }
                    // Leaving the replay restores blinkVisible and marks both hasDropped and
                    // Match.replayEnded.
                    blinkVisible = true;
                    hasDropped = true;
                    Match.replayEnded = true;
                    // With autoSave on, a negative aiDirection, or a positive one on a bonus
                    // stage, restarts the level. Only the positive case first calls
                    // evaluateChoice. limit is set to 136, and every other case returns to screen
                    // 4.
                    if (autoSave && (aiDirection < 0 || aiDirection > 0 && isBonusStage())) {
                        if (aiDirection > 0) {
                            evaluateChoice();
                        }
                        restartLevel();
                        limit = 136;
                        break;
                    }
                    setScreen(4);
                    break;
                }
            case 51:
                // The redraw frame also clears the drag and cursor deltas and rebuilds the
                // comparison mask from scratch.
                if (needsRedraw) {
                    drawBackdrop(!closeOnExit, closeOnExit);
                    drawOverlayHint();
                    dragOffsetX = 0;
                    cursorDelta = 0;
                    needsRedraw = false;
                    difficulty = 0;
                    if (lastKey2 != -1) {
                        // Each item record is 14 bytes, so cursor 2 starts at byte 28. Bit n is
                        // set when the selected item's stat at barOffsets[n] is below the compared
                        // item's.
                        int selectedBase = 0 + cursor * 14;
                        int compareBase = 0 + lastKey2 * 14;
                        for (int stat = 0; stat < 6; stat++) {
                            if (itemData[selectedBase + barOffsets[stat]] < itemData[compareBase + barOffsets[stat]]) {
                                difficulty |= (byte) (1 << stat);
                            }
                        }
                    }
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawBackground();
                } else {
                    // Frames after the first restore only three small clipped rectangles of the
                    // background instead of the whole screen, before the player list is drawn
                    // again.
                    screenGraphics.setClip(159, 121, 8, 11);
                    drawBackground();
                    screenGraphics.setClip(47, 38, 11, 10);
                    drawBackground();
                    screenGraphics.setClip(47, 202, 11, 10);
                    drawBackground();
                }
                drawPlayerList();
                showMessage(strings[12], true, !closeOnExit);
                finishScreen();
                break;
            case 101:
                // Sound 12 plays on the screen's second frame while running is set. When blinkOn
                // is true it also clears the shared running flag.
                if (frameCounter == 1 && running) {
                    playSound(12);
                    if (blinkOn) {
                        running = false;
                    }
                }
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!closeOnExit) {
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawBackground();
                    }
                    // The menu sprite is drawn and advanced only on redraw frames. Once its
                    // animation finishes, handleMenuAnimationEnd takes over.
                    Sprite menuSprite = Sprite.menuPlayer;
                    Sprite.menuPlayer.sheet.drawAnimation(screenGraphics, 134, 194, false, false,
                            Sprite.menuPlayer.currentFrame, 0);
                    Sprite.menuPlayer.update();
                    if (menuSprite.finished) {
                        handleMenuAnimationEnd();
                    }
                    // When autoCycle is on and the sprite reaches frame 4 of an animation numbered
                    // 9 or higher, the current track is stopped and sound 6 plays. A failure in
                    // stopCurrentTrack is ignored, so the sound still plays.
                    if (autoCycle && menuSprite.animationId >= 9 && menuSprite.frameIndex == 4) {
                        try {
                            stopCurrentTrack();
                        } catch (Exception e1) {}
                        System.out.println("shooting");
                        playSound(6);
                    }
                    heights = frameIndices;
                    drawMenuList(screenGraphics, 18, 34, 7, cursor, heights, 0, false);
                    int arrowY = 106;
                    int arrowMode = 0;
                    // Uses the same mode mapping as screen 102's scroll arrows: 6 for the first
                    // position, 5 for the second, and 0 otherwise.
                    if (bulletCount == 0) {
                        arrowMode = 6;
                    } else if (bulletCount == 1) {
                        arrowMode = 5;
                    }
                    drawUnitSpriteIdle(63, arrowY, 79, arrowMode);
                }
                drawFilledBox(strings[284], 0, 192, 176, charWidthBase[2] + 5, 4766212);
                showMessage(strings[0], false, true);
                finishScreen();
                // updateMainMenu runs after the frame is finished and handles this screen's input.
                updateMainMenu();
                break;
            case 102:
                {
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        needsRedraw = false;
                    }
                    if (!closeOnExit) {
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawBackground();
                    }
                    // The full list has nine rows in mode2 0 and two otherwise. fontSize 120
                    // forces the two-row form even in mode2 0.
                    int rowCount = mode2 == 0 ? 9 : 2;
                    if (fontSize == 120) {
                        rowCount = 2;
                    }
                    heights = new int[]{130, 131, 132, 133, 134, 135, 136, 137, 138};
                    // Centres the panel on the row count. Nine rows give 94 - 70 + 10 = 34, and
                    // two rows give 94 - 21 + 10 = 83.
                    int top = 94 - (rowCount + 1) * 14 / 2 + 10;
                    // The box is sized for seven visible 19-pixel rows plus 6 (139 pixels) in the
                    // full list, or for two rows (44 pixels) in the short form.
                    drawOutline(8, top, 159, (mode2 == 0 && fontSize != 120 ? 7 : 2) * 19 + 6, 3, 7104883);
                    fillRoundRect(8, top, 159, (mode2 == 0 && fontSize != 120 ? 7 : 2) * 19 + 6, 3, 16777215, true);
                    int frames = Sprite.interfaceSprite.sheet.frameCount(16);
                    // The full list draws the seven rows starting at scrollOffset, so offset 2
                    // shows rows 2 to 8. The short form draws every row from 0.
                    for (int row = mode2 == 0 && fontSize != 120 ? scrollOffset : 0;
                            row < (mode2 == 0 && fontSize != 120 ? 7 + scrollOffset : rowCount); row++) {
                        int rowY = top + 8 + (row - scrollOffset) * 19;
                        int textX = 18;
                        // The selected row uses the animated frame animFrame2 % frames, and the
                        // other rows use a static frame.
                        if (row == cursor) {
                            Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 16, animFrame2 % frames, textX, rowY, 0, 0);
                        } else {
                            Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 15, 0, textX, rowY, 0, 0);
                        }
                        Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 12, 0, 101, rowY + 2, 0, 0);
                        if (row == cursor) {
                            drawUnitSprite(127, rowY + 3, 28, 1, 0);
                        }
                        int textY = rowY + (charWidthBase[1] / 2 + 2);
                        textX += 5;
                        drawText(screenGraphics, strings[heights[row]], textX, textY, 1, 17, row == cursor ? 1 : 5);
                        String value = "";
                        switch (row) {
                            case 0:
                                // Row 0 shows timeTable[lastVolume] followed by the unit string
                                // 116.
                                value = new StringBuffer().append(timeTable[lastVolume]).append(" ").append(strings[116])
                                        .toString();
                                break;
                            case 1:
                                value = strings[147 + difficulty2];
                                break;
                            case 2:
                                value = strings[239 + lastValue];
                                break;
                            case 3:
                                // The value 3 shows strings[139]. Any other value v shows
                                // strings[141 + v], so 1 shows strings[142].
                                value = strings[SND_CAPTURE == 3 ? 139 : 141 + SND_CAPTURE];
                                break;
                            case 4:
                                // The value 3 shows strings[139]; otherwise the string is 153 +
                                // hitBoxW, so 0 shows strings[153].
                                value = strings[hitBoxW == 3 ? 139 : 153 + hitBoxW];
                                break;
                            case 5:
                                value = strings[SND_MOVE == 2 ? 139 : 156 + SND_MOVE];
                                break;
                            case 6:
                                value = strings[SND_WIN == 4 ? 139 : 158 + SND_WIN];
                                break;
                            case 7:
                                value = strings[254 + (sfxEnabled ? 0 : 1)];
                                break;
                            case 8:
                                // The value 4 shows strings[160] and 5 shows strings[139]. Any
                                // other value v shows strings[162 + v].
                                if (SND_LOSE == 4) {
                                    value = strings[160];
                                    break;
                                }
                                value = strings[SND_LOSE == 5 ? 139 : 162 + SND_LOSE];
                                break;
                            default:
                                break;
                        }
                        drawText(screenGraphics, value, 127, textY + 1, 1, 18, 4);
                    }
                    if (fontSize != 120) {
                        drawFilledBox(new StringBuffer().append(strings[17]).append(" - ").append(strings[14]).toString(),
                                0, 192, 176, charWidthBase[2] + 5, 4766212);
                    }
                    showMessage(strings[1], true, fontSize != 120);
                    // The condition reduces to mode2 0 with fontSize other than 120. In that case
                    // scrolling is manual and stops at both ends; every other form uses
                    // stepToward.
                    if (mode2 == 0 && (mode2 != 0 || fontSize != 120)) {
                        if (isKeyPressedNow(16)) {
                            // The list scrolls down when the cursor sits on the last visible row
                            // and the last page is not yet shown. Example with nine rows: cursor 6
                            // at offset 0 moves the offset to 1 and the cursor to 7. The cursor <
                            // rowCount - 1 guard means wrapIndex never actually wraps here.
                            if (cursor == scrollOffset + 7 - 1 && scrollOffset != rowCount - 7) {
                                scrollOffset++;
                            }
                            if (cursor < rowCount - 1) {
                                cursor = wrapIndex(++cursor, rowCount);
                            }
                        } else if (isKeyPressedNow(1)) {
                            // This is the mirror of the downward case. The list scrolls up when
                            // the cursor is on the first visible row, and the cursor > 0 guard
                            // stops it at row 0.
                            if (cursor == scrollOffset && scrollOffset != 0) {
                                scrollOffset--;
                            }
                            if (cursor > 0) {
                                cursor = wrapIndex(--cursor, rowCount);
                            }
                        }
                    } else {
                        cursor = stepToward(1, 16, cursor, rowCount, true);
                    }
                    // Keys 64 and 4 change the value of the selected row. The counts passed (5, 6,
                    // 2, 4, 4, 3, 5, 6) bound each option.
                    if (cursor == 0) {
                        lastVolume = stepToward(64, 4, lastVolume, 5, false);
                    }
                    if (cursor == 1) {
                        difficulty2 = stepToward(64, 4, difficulty2, 6, false);
                    } else if (cursor == 2) {
                        lastValue = stepToward(64, 4, lastValue, 2, false);
                    } else if (cursor == 3) {
                        SND_CAPTURE = stepToward(64, 4, SND_CAPTURE, 4, false);
                    } else if (cursor == 4) {
                        // Changing hitBoxW also resets row 8: 0 sets SND_LOSE to 0, 1 sets it to
                        // 4, and anything else sets it to 5.
                        hitBoxW = stepToward(64, 4, hitBoxW, 4, true);
                        if (hitBoxW == 0) {
                            SND_LOSE = 0;
                        } else if (hitBoxW == 1) {
                            SND_LOSE = 4;
                        } else {
                            SND_LOSE = 5;
                        }
                    } else if (cursor == 5) {
                        SND_MOVE = stepToward(64, 4, SND_MOVE, 3, false);
                    } else if (cursor == 6) {
                        SND_WIN = stepToward(64, 4, SND_WIN, 5, false);
                    } else if (cursor == 7) {
                        if (isKeyPressedNow(64) || isKeyPressedNow(4)) {
                            sfxEnabled = !sfxEnabled;
                        }
                    } else if (cursor == 8) {
                        SND_LOSE = stepToward(64, 4, SND_LOSE, 6, false);
                    }
                    // The scroll-arrow mode is 6 at the top, 5 at the last page (rowCount - 7) and
                    // 0 in between.
                    int arrowY = top + 1 + 70;
                    if (mode2 == 0) {
                        int arrowMode = 0;
                        if (scrollOffset == 0) {
                            arrowMode = 6;
                        } else if (scrollOffset == rowCount - 7) {
                            arrowMode = 5;
                        }
                        drawUnitSpriteIdle(88, arrowY, 4 + 7 * (charWidthBase[1] + 2), arrowMode);
                    }
                    finishScreen();
                    break;
                }
            case 103:
                {
                    // fallSpeed is reset each frame and set to 299 only while the group list is
                    // shown, so the footer hint follows the current view.
                    fallSpeed = -1;
                    String status = "";
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        // On the redraw frame the mask is rebuilt. Bit n is set where side 0's
                        // stat at bufferD[n] beats side 1's, and this only happens once side 1 has
                        // picked in mode2 0.
                        difficulty = 0;
                        if (!closeOnExit) {
                            screenGraphics.setClip(0, 0, 176, 220);
                            drawBackground();
                        }
                        if (moveCounter > 0 && mode2 == 0) {
                            for (int stat = 0; stat < 6; stat++) {
                                if (itemStats[0][bufferD[stat]] > itemStats[1][bufferD[stat]]) {
                                    difficulty += 1 << stat;
                                }
                            }
                        }
                    }
                    // boardChanged switches from the grid of cells to the slot list of board2.
                    if (boardChanged) {
                        // Cursor 7 in mode2 4 shows a two-row list of eight-entry groups.
                        if (cursor == 7 && mode2 == 4) {
                            drawOutline(5, 38, 162, 113, 4, 7104883);
                            fillRoundRect(5, 38, 162, 93, 4, 13816534, true);
                            drawLabel(13, 137, strings[432], 1, 4, 2, true);
                            drawUnitSprite(88, 141, 61, 1, 0);
                            drawText(screenGraphics, strings[245], 76, 51, 2, 2, 5);
                            drawText(screenGraphics, strings[450], 136, 51, 2, 2, 5);
                            for (int row = listOffset; row < 2 + listOffset; row++) {
                                // Example: cursor 7 and row 1 give slot 57, the last of board2's
                                // 58 entries.
                                int slot = row % 8 + 8 * cursor;
                                int color = 5;
                                // A slot whose position in the group equals highlightIndex gets
                                // the first fill and text color 1. The hoverIndex slot is
                                // highlighted only while cardPicked, with text color 3.
                                if (slot % 8 == highlightIndex || slot == hoverIndex && cardPicked) {
                                    screenGraphics.setColor(slot % 8 == highlightIndex ? 16739340 : 4766212);
                                    screenGraphics.fillRect(33, 65 + (row - listOffset) * 15, 134, 10);
                                    color = slot % 8 == highlightIndex ? 1 : 3;
                                }
                                // The focus slot blinks, hidden whenever frameCounter % 10 is 5 or
                                // more. An empty slot (-1) gets a plain filled box instead of an
                                // icon.
                                if (slot != focus || frameCounter % 10 < 5) {
                                    if (board2[slot] != -1) {
                                        drawTileIcon(screenGraphics, board2[slot], 20, 65 + (row - listOffset) * 15);
                                    } else {
                                        screenGraphics.setClip(0, 0, 176, 220);
                                        screenGraphics.setColor(3618872);
                                        screenGraphics.fillRect(20, 65 + (row - listOffset) * 15, 13, 10);
                                    }
                                    drawFrameOutline(screenGraphics, 1, 20, 65 + (row - listOffset) * 15);
                                }
                                drawText(screenGraphics, new StringBuffer().append("")
                                        .append(board2[slot] != -1 ? descriptions[slot] : strings[469]).toString(),
                                        76, 66 + (row - listOffset) * 15, 2, 2, color);
                                // The right column shows strings[451] for the focus slot and
                                // strings[452] for every other slot.
                                drawText(screenGraphics, new StringBuffer().append("")
                                        .append(slot == focus ? strings[451] : strings[452]).toString(),
                                        136, 66 + (row - listOffset) * 15, 2, 2, color);
                            }
                        } else {
                            drawOutline(5, 38, 162, 113, 4, 7104883);
                            fillRoundRect(5, 38, 162, 93, 4, 13816534, true);
                            // The title ends with the group letter 'A' + cursor, so cursor 2 shows
                            // 'C'.
                            drawLabel(13, 137,
                                    new StringBuffer().append(strings[mode3 > 3 && mode3 < 6 ? 30 : 210]).append(" ")
                                    .append((char) (65 + cursor)).toString(), 1, 4, 2, true);
                            fallSpeed = 299;
                            drawText(screenGraphics, strings[245], 76, 51, 1, 2, 5);
                            drawText(screenGraphics, strings[450], 136, 51, 1, 2, 5);
                            int extra = 0;
                            int groupSize;
                            // Group size by mode3: up to 3 gives 4, 4 gives size >> 1, 5 gives
                            // blockSizes[extraSlots], and anything higher gives 8.
                            if (mode3 <= 3) {
                                groupSize = 4;
                            } else if (mode3 < 5) {
                                groupSize = size >> 1;
                            } else if (mode3 == 5) {
                                groupSize = blockSizes[extraSlots];
                            } else {
                                groupSize = 8;
                            }
                            // Four rows are shown from listOffset, and row % groupSize wraps
                            // within the group. Example: groupSize 4, cursor 3 and row 1 give slot
                            // 13.
                            for (int row = listOffset; row < 4 + listOffset; row++) {
                                int padding = 0;
                                int color = 5;
                                int slot = row % groupSize + groupSize * cursor;
                                if (slot % groupSize == highlightIndex || slot == hoverIndex && cardPicked) {
                                    screenGraphics.setColor(slot % groupSize == highlightIndex ? 16739340 : 4766212);
                                    screenGraphics.fillRect(33, 65 + (row - listOffset) * 15, 134, 10);
                                    color = slot % groupSize == highlightIndex ? 1 : 3;
                                }
                                if (slot != focus || frameCounter % 10 < 5) {
                                    if (board2[slot] != -1) {
                                        drawTileIcon(screenGraphics, board2[slot], 20, 65 + (row - listOffset) * 15);
                                    } else {
                                        screenGraphics.setClip(0, 0, 176, 220);
                                        screenGraphics.setColor(3618872);
                                        screenGraphics.fillRect(20, 65 + (row - listOffset) * 15, 13, 10);
                                    }
                                    drawFrameOutline(screenGraphics, 1, 20, 65 + (row - listOffset) * 15);
                                }
                                drawText(screenGraphics, new StringBuffer().append("")
                                        .append(board2[slot] != -1 ? descriptions[slot] : strings[469]).toString(),
                                        76, 66 + (row - listOffset) * 15, 2, 2, color);
                                drawText(screenGraphics, new StringBuffer().append("")
                                        .append(slot == focus ? strings[451] : strings[452]).toString(),
                                        136, 66 + (row - listOffset) * 15, 2, 2, color);
                            }
                            // The marker at the side of the list is drawn whenever groupSize is
                            // not 4, and the marker at the bottom is drawn in every mode3 except
                            // 5.
                            if (groupSize != 4 || blockSizes[extraSlots] != 4 && mode3 == 5) {
                                drawUnitSpriteIdle(88, 86, 42, 0);
                            }
                            if (mode3 != 5) {
                                drawUnitSprite(88, 141, 61, 1, 0);
                            }
                        }
                    } else {
                        screenGraphics.setClip(0, 0, 176, 220);
                        // The grid shows eight columns per page, with cameraY as the absolute
                        // column. For example, cameraY 19 is on page 2 in column 3.
                        int page = cameraY >> 3;
                        if (needsRedraw) {
                            screenGraphics.setClip(0, 0, 176, 220);
                            screenGraphics.setColor(15132394);
                            screenGraphics.fillRect(5, 42, 165, 10);
                            drawOutline(4, 24, 162, 78, 4, 7170676);
                            fillRoundRect(4, 24, 162, 78, 4, 13816534, true);
                            screenGraphics.setColor(15394538);
                            screenGraphics.fillRect(5, 41, 162, 11);
                            screenGraphics.setColor(7170676);
                            screenGraphics.drawLine(4, 41, 170, 41);
                            screenGraphics.drawLine(4, 52, 170, 52);
                            screenGraphics.drawLine(86, 24, 86, 106);
                            screenGraphics.drawLine(87, 24, 87, 106);
                            Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 17, 0, 71, 25, 0, 0);
                            // Mode2 0 shows both sides and other modes show only side 0. Before
                            // the second pick, side 1 shows a blank box and strings[470]. A locked
                            // id is drawn as -1.
                            for (int side = 0; side < (mode2 == 0 ? 2 : 1); side++) {
                                if (moveCounter == 0 && side == 1) {
                                    screenGraphics.fillRect(129, 29, 13, 10);
                                } else {
                                    drawTileIcon(screenGraphics, isLocked(activeSides[side]) ? -1 : activeSides[side],
                                            side == 0 ? 34 : 129, 29);
                                }
                                drawFrameOutline(screenGraphics, isLocked(activeSides[side]) ? -1 : activeSides[side],
                                        side == 0 ? 34 : 129, 29);
                                screenGraphics.setClip(0, 0, 176, 220);
                                drawText(screenGraphics, moveCounter == 0 && side == 1 ? strings[470] : playerNames[side],
                                        40 + side * 98, 44, 2, 2, 4);
                            }
                            // The left chart always shows the mask. The right chart and side 1's
                            // stats appear only after the second pick.
                            drawHexChart(difficulty, 46, 78, 16, false);
                            if (mode2 == 0) {
                                int sameSide = activeSides[0] == activeSides[1] ? 1 : 0;
                                drawSprite(46, 78, 1, itemStats[0], 0, 1, 16777215);
                                if (moveCounter > 0) {
                                    drawHexChart(difficulty, 134, 78, 16, false);
                                    drawSprite(134, 78, 1, itemStats[1], 0, 2, 16777215);
                                }
                            }
                            if (mode2 == 1 || mode2 == 2 || mode2 == 4) {
                                drawSprite(46, 78, 1, itemStats[0], 0, 1, 16777215);
                            }
                            drawOutline(4, 110, 162, 75, 4, 7170676);
                            fillRoundRect(4, 110, 162, 75, 4, 13816534, true);
                            short shownCell = cellData[cameraX2][cameraY];
                            Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 14, 0, 43, 115, 0, 0);
                            // Pages above 15 reuse the labels from string 435, so page 17 shows
                            // strings[436].
                            drawText(screenGraphics, strings[435 + (page > 15 ? page - 16 : page)], 88, 116, 1, 2, 4);
                            // A marker is drawn when the range between boardMin and boardMax
                            // exceeds 7.
                            if (boardMax - boardMin > 7) {
                                drawUnitSpriteIdle(88, 115, 56, 2);
                            }
                        } else {
                            // On frames after the first, only the grid area is cleared before the
                            // cells are drawn again.
                            screenGraphics.setColor(13816534);
                            screenGraphics.fillRect(9, 126, 159, 56);
                        }
                        // Draws four rows of the current page's eight columns, skipping -1 cells
                        // and drawing locked cells as -1.
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < 8; col++) {
                                short cell = cellData[row][page * 8 + col];
                                if (cell != -1) {
                                    drawTileIcon(screenGraphics, isLocked(cell) ? -1 : (int) cell, 13 + col * 20, 131 + row * 14);
                                    drawFrameOutline(screenGraphics, cell, 13 + col * 20, 131 + row * 14);
                                }
                            }
                        }
                        screenGraphics.setClip(0, 0, 176, 220);
                        screenGraphics.setColor(16777215);
                        // A double rectangle marks each side's picked cell, but only if that side
                        // has picked and the cell is on the current page.
                        for (int side = 0; side < 2; side++) {
                            if (moveCounter > side && keyStates[side * 2 + 1] / 8 == cameraY / 8) {
                                screenGraphics.drawRect(13 + keyStates[side * 2 + 1] % 8 * 20 - 1,
                                        131 + keyStates[side * 2] % 8 * 14 - 1, 14, 11);
                                screenGraphics.drawRect(13 + keyStates[side * 2 + 1] % 8 * 20 - 2,
                                        131 + keyStates[side * 2] % 8 * 14 - 2, 16, 13);
                            }
                        }
                        int cursorFrames = Sprite.interfaceSprite.sheet.frameCount(32);
                        // The pick cursor uses frame 32 for the first pick and 33 for the second.
                        // It is hidden one frame in every seven and sits at column cameraY % 8,
                        // row cameraX2.
                        if (moveCounter < 2 && frameCounter % 7 < 6) {
                            Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, moveCounter == 0 ? 32 : 33,
                                    frameCounter % cursorFrames, 11 + cameraY % 8 * 20 - 1, 127 + cameraX2 * 14 + 1, 0, 0);
                        }
                    }
                    short selectedCell = cellData[cameraX2][cameraY];
                    // The status line lists three bytes for the cell under the cursor. Negative
                    // bytes get 256 added so that they read unsigned; for example, -56 shows as
                    // 200.
                    if (mode2 == 0 || mode3 == 0) {
                        status = new StringBuffer().append(status).append(playerNames[moveCounter]).append(":")
                                .append(strings[458]).toString();
                        for (int stat = 0; stat < 3; stat++) {
                            status = new StringBuffer().append(status)
                                    .append(frameBufB[3 * selectedCell + stat] + (frameBufB[3 * selectedCell + stat] < 0 ? 256 : 0))
                                    .append(strings[458]).append(strings[276 + stat]).append(strings[459]).toString();
                        }
                    }
                    String footer;
                    // The footer combines the status line with strings 284 or 285 and the
                    // fallSpeed hint in an order that depends on the view. When cameraX3 is 40 and
                    // the current side's pick is locked, the name and strings[403] replace the
                    // status line.
                    if (cameraX3 == 40) {
                        if (isLocked(activeSides[moveCounter])) {
                            footer = new StringBuffer().append(playerNames[moveCounter]).append(strings[403]).append("    ")
                                    .append(strings[285]).toString();
                        } else {
                            footer = new StringBuffer().append(status).append(strings[285]).append("   ")
                                    .append(fallSpeed != -1 ? strings[fallSpeed] : "").toString();
                        }
                    } else if (flagP) {
                        footer = new StringBuffer().append(status).append(strings[mode3 == 5 ? 284 : 285]).append("   ")
                                .append(fallSpeed != -1 ? strings[fallSpeed] : "").toString();
                    } else if (boardChanged) {
                        footer = new StringBuffer().append(fallSpeed != -1 ? strings[fallSpeed] : "").append(status)
                                .toString();
                    } else if (mode3 == 5) {
                        footer = strings[284];
                    } else {
                        footer = new StringBuffer().append(strings[mode3 == 5 ? 284 : 285]).append("   ")
                                .append(fallSpeed != -1 ? strings[fallSpeed] : "").append(status).toString();
                    }
                    drawFilledBox(footer, 0, 192, 176, charWidthBase[2] + 5, 4766212);
                    // The message and the clearing of needsRedraw happen only here, which lets
                    // every redraw-only step above run in the same frame.
                    if (needsRedraw) {
                        showMessage(strings[2], true, true);
                        needsRedraw = false;
                    }
                    finishScreen();
                    // updateSecretUnlock runs after the frame is finished on every frame of this
                    // screen.
                    updateSecretUnlock();
                    break;
                }
            case 104:
                {
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        if (!closeOnExit) {
                            screenGraphics.setClip(0, 0, 176, 220);
                            drawBackground();
                        }
                        drawOutline(4, 32, 162, 78, 4, 7170676);
                        screenGraphics.setColor(7170676);
                        screenGraphics.drawLine(4, 61, 170, 61);
                        screenGraphics.drawLine(4, 62, 170, 62);
                        screenGraphics.drawLine(86, 32, 86, 162);
                        screenGraphics.drawLine(87, 32, 87, 162);
                        Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 17, 0, 71, 25, 0, 0);
                        drawText(screenGraphics, playerNames[Match.playerSide], 43, 51, 2, 2, 4);
                        drawText(screenGraphics, playerNames[1 - Match.playerSide], 133, 51, 2, 2, 4);
                        // In mode2 0 each side's id is drawn directly. In other modes it indexes
                        // board2 first.
                        drawTileIcon(screenGraphics,
                                mode2 == 0 ? activeSides[Match.playerSide] : (int) board2[activeSides[Match.playerSide]], 36, 37);
                        drawTileIcon(screenGraphics,
                                mode2 == 0 ? activeSides[1 - Match.playerSide] : (int) board2[activeSides[1 - Match.playerSide]],
                                127, 37);
                        drawFrameOutline(screenGraphics, 1, 36, 37);
                        drawFrameOutline(screenGraphics, 1, 127, 37);
                        drawOutline(4, 115, 162, 44, 4, 7104883);
                        labelY = 143;
                        // The two columns are centred at 88 - 41 = 47 and 88 + 41 = 129. Entries 6
                        // and 7 go through getTerrainType, and the longer text wraps at 77 pixels.
                        for (int side = 0; side < 2; side++) {
                            drawText(screenGraphics, strings[117], 88 + (side * 2 - 1) * 41, 119, 1, 2, 4);
                            drawText(screenGraphics, strings[118 + getTerrainType(itemStats[side][6], 6)],
                                    88 + (side * 2 - 1) * 41 - 1, 133, 2, 2, 4);
                            drawTextBlock(insertBreaks(strings[122 + getTerrainType(itemStats[side][7], 7)], 77),
                                    88 + (side * 2 - 1) * 41, 143, 10, 2, 2, 4, 2, false, true);
                        }
                    }
                    screenGraphics.setClip(0, 0, 176, 220);
                    int frames = Sprite.interfaceSprite.sheet.frameCount(16);
                    Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 16, animFrame2 % frames, 13, 172, 0, 0);
                    Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 14, 0, 41, 174, 0, 0);
                    int rowY = 175;
                    drawUnitSprite(88, rowY, 50, 1, 0);
                    rowY += 4;
                    // Example: difficultyIndex 2 with playerTurn set shows strings[183] on the
                    // left and strings[182] on the right.
                    drawText(screenGraphics, strings[182 + (playerTurn ? difficultyIndex / 2 : difficultyIndex % 2)], 62,
                            rowY - 1, 2, 18, 4);
                    drawText(screenGraphics, strings[182 + (playerTurn ? difficultyIndex % 2 : difficultyIndex / 2)], 114,
                            rowY - 1, 2, 18, 4);
                    screenGraphics.drawImage(cardImage, 44 - (cardImage.getWidth() >> 1), 92,
                            Graphics.LEFT | Graphics.VCENTER);
                    screenGraphics.drawImage(cardImage, 132 - (cardImage.getWidth() >> 1), 92,
                            Graphics.LEFT | Graphics.VCENTER);
                    // The kit animation is drawn twice from the same frame. The right copy is
                    // mirrored and takes opponentSide as its last argument instead of playerSide.
                    Sprite.kitSprite.looping = true;
                    Sprite.kitSprite.update();
                    Sprite.kitSprite.setAnimation(274, false);
                    Sprite.kitSprite.sheet.drawAnimation(screenGraphics, 44, 106, Sprite.kitSprite.flipX,
                            Sprite.kitSprite.flipY, Sprite.kitSprite.currentFrame, Match.playerSide);
                    Sprite.kitSprite.sheet.drawAnimation(screenGraphics, 132, 106, !Sprite.kitSprite.flipX,
                            Sprite.kitSprite.flipY, Sprite.kitSprite.currentFrame, Match.opponentSide);
                    drawFilledBox(new StringBuffer().append(strings[16]).append(" - ").append(strings[14]).toString(), 0,
                            192, 176, charWidthBase[2] + 5, 4766212);
                    if (needsRedraw) {
                        showMessage(strings[3], true, true);
                        needsRedraw = false;
                    }
                    finishScreen();
                    break;
                }
            case 105:
                {
                    if (needsRedraw) {
                        drawBackdrop(!closeOnExit, closeOnExit);
                        drawOverlayHint();
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawBackground();
                        drawOutline(6, 33, 162, 58, 4, 7104883);
                        fillRoundRect(6, 33, 162, 58, 4, 13816534, true);
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(84, 36, 2, 55);
                        screenGraphics.fillRect(84, 63, 86, 4);
                        screenGraphics.drawImage(fontImage, 17, 62, Graphics.LEFT | Graphics.VCENTER);
                        // Scales the image by 352/256 and 281/256 to get the marker area, then
                        // centres it horizontally on the image. Example: width 64 gives 88, so the
                        // area starts at 17 - 12 = 5.
                        int pitchWidth = fontImage.getWidth() * 352 >> 8;
                        int pitchHeight = fontImage.getHeight() * 281 >> 8;
                        setBounds(17 - (pitchWidth - fontImage.getWidth()) / 2,
                                62 - pitchHeight + fontImage.getHeight() / 2 + 2, pitchWidth, pitchHeight);
                        for (int index = 0; index < 11; index++) {
                            byte number = itemData[0 + index * 14 + 7];
                            Unit unit = Match.teams[0].players[index];
                            int position = unit.position;
                            // Maps a unit's position into cursorX and cursorY. With posX 48, (48 +
                            // 16) / 2 - 16 = 16, which is shifted to 512 and negated. Only players
                            // with status 0 are drawn, offset 3 pixels up and left.
                            computeLinePoint(0, -(-16 + (unit.posX + 16) / 2 << 5), unit.posY << 5);
                            if (Match.homeTeam.players[index].status == 0) {
                                drawButtonIcon(cursorX - 3, cursorY - 3, position, false);
                            }
                        }
                        drawOutline(6, 116, 162, 64, 4, 7104883);
                        fillRoundRect(6, 116, 162, 64, 4, 16777215, true);
                        drawOutline(6, 33, 162, 58, 4, 7104883);
                        fillRoundRect(6, 33, 162, 58, 4, 13816534, true);
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(84, 36, 2, 55);
                        screenGraphics.fillRect(84, 63, 86, 4);
                        screenGraphics.drawImage(fontImage, 17, 62, Graphics.LEFT | Graphics.VCENTER);
                        int pitchWidth2 = fontImage.getWidth() * 352 >> 8;
                        int pitchHeight2 = fontImage.getHeight() * 281 >> 8;
                        setBounds(17 - (pitchWidth2 - fontImage.getWidth()) / 2,
                                62 - pitchHeight2 + fontImage.getHeight() / 2 + 2, pitchWidth2, pitchHeight2);
                        for (int index = 0; index < 11; index++) {
                            byte number = itemData[0 + index * 14 + 7];
                            Unit unit = Match.teams[0].players[index];
                            int position = unit.position;
                            computeLinePoint(0, -(-16 + (unit.posX + 16) / 2 << 5), unit.posY << 5);
                            if (Match.homeTeam.players[index].status == 0) {
                                drawButtonIcon(cursorX - 3, cursorY - 3, position, false);
                            }
                        }
                        drawOutline(6, 116, 162, 64, 4, 7104883);
                        fillRoundRect(6, 116, 162, 64, 4, 16777215, true);
                    }
                    int frames = Sprite.interfaceSprite.sheet.frameCount(16);
                    // On frames after the first, only the cursor's item is redrawn, which is
                    // enough for the animated highlight.
                    for (int item = 0; item < 2; item++) {
                        if (needsRedraw || item == cursor) {
                            int itemY = 132 + 31 * item;
                            if (item == cursor) {
                                Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 16, animFrame2 % frames, 16, itemY, 0, 0);
                            } else {
                                Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 15, 0, 17, itemY, 0, 0);
                            }
                            Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 14, 0, 42, itemY + 2, 0, 0);
                            if (item == cursor) {
                                drawUnitSprite(88, itemY + charWidthBase[1] / 2 - 2, 48, 1, 0);
                            }
                            drawText(screenGraphics, strings[item == 0 ? 12 : 13], 88, 120 + item * 31, 1, 2, 4);
                        }
                    }
                    if (needsRedraw) {
                        int valueY = 139;
                        drawText(screenGraphics, levelNames[0], 90, valueY, 1, 18, 4);
                        drawText(screenGraphics, strings[186 + boardSize], 90, valueY + 31, 1, 18, 4);
                        // Each bar is labelled with ten times its value, so 5 shows 50.
                        drawCellBar(92, 53, 1, boardRows);
                        drawText(screenGraphics, strings[184], 128, 40, 1, 2, 5);
                        drawText(screenGraphics, new StringBuffer().append("").append(boardRows * 10).toString(), 161, 51,
                                1, 2, 5);
                        drawCellBar(92, 84, 0, boardCols);
                        drawText(screenGraphics, strings[185], 128, 71, 1, 2, 5);
                        drawText(screenGraphics, new StringBuffer().append("").append(boardCols * 10).toString(), 161, 82,
                                1, 2, 5);
                        drawFilledBox(new StringBuffer().append(strings[18])
                                .append(closeOnExit ? "" : new StringBuffer().append(" - ").append(strings[14]).toString())
                                .toString(), 0, 192, 176, charWidthBase[2] + 5, 4766212);
                        showMessage(strings[194], true, !closeOnExit);
                    }
                    finishScreen();
                    break;
                }
            case 106:
                fallSpeed = -1;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!closeOnExit) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawBackground();
                }
                screenGraphics.setClip(0, 0, 176, 220);
                drawOutline(5, 82, 162, 100, 4, 7104883);
                fillRoundRect(5, 82, 162, 100, 4, 15394538, true);
                // Unless flagCritical is set, the footer shows the hint strings[298].
                if (!flagCritical) {
                    fallSpeed = 298;
                }
                // autoMode lists the roster of side autoTimer. Otherwise the screen shows the
                // match report.
                if (autoMode) {
                    Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 31, 0, 63, 62, 0, 0);
                    drawText(screenGraphics, playerNames[autoTimer], 118, 65, 1, 2, 1);
                    drawArrowIcon(autoTimer, 70, 64);
                    drawUnitSprite(88, 65, 71, 4, 0);
                    scrollY--;
                    // lineCount is 14 - baseCounts[side], so 3 gives 11 lines. Once the last
                    // line's position falls above y 84, scrolling restarts at the window's bottom.
                    int lineCount = 14 - baseCounts[autoTimer];
                    if (scrollY + lineCount * 13 < 84) {
                        scrollY = 182 - charWidthBase[2] - 2;
                    }
                    byte[] order = new byte[21];
                    for (int index = 0; index < 21; index++) {
                        order[index] = (byte) index;
                    }
                    for (int swap = 0; swap < 3; swap++) {
                        if (boardCells[autoTimer * 6 + swap] != -1) {
                            byte saved = order[boardCells[autoTimer * 6 + swap]];
                            order[boardCells[autoTimer * 6 + swap]] = order[boardCells[autoTimer * 6 + swap + 3]];
                            order[boardCells[autoTimer * 6 + swap + 3]] = saved;
                        }
                    }
                    for (int line = 0; line < lineCount; line++) {
                        // Only lines inside the window, from y 92 down to the footer, are drawn.
                        if (scrollY + line * 13 >= 92 && scrollY + line * 13 <= 182 - charWidthBase[2] - 2) {
                            drawText(screenGraphics, new StringBuffer().append("").append(line + 1).toString(), 28,
                                    scrollY + line * 13 + 3, 2, 1, 5);
                            // The first 11 lines show a position string and the player's rating.
                            // Later lines show strings[465] and baseRating.
                            drawText(screenGraphics,
                                    line < 11 ? strings[226 + Match.teams[autoTimer].players[line].position] : strings[465],
                                    48, scrollY + line * 13 + 3, 2, 1, 5);
                            drawText(screenGraphics, cardNames[autoTimer][order[line]], 98, scrollY + line * 13 + 3, 2, 2, 5);
                            drawText(screenGraphics, new StringBuffer().append("")
                                    .append(line < 11 ? Match.teams[autoTimer].players[line].rating : baseRating)
                                    .append(strings[466]).toString(), 148, scrollY + line * 13 + 3, 2, 4, 5);
                        }
                    }
                } else {
                    int homeIcon = mode2 == 0 ? activeSides[Match.playerSide] : (int) board2[activeSides[Match.playerSide]];
                    Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 31, 0, -49, 56, 0, 0);
                    Sprite.interfaceSprite.sheet.drawFrame(screenGraphics, 31, 0, 115, 56, 0, 0);
                    drawTileIcon(screenGraphics, homeIcon, 32, 58);
                    drawFrameOutline(screenGraphics, homeIcon, 32, 58);
                    drawText(screenGraphics, labels[homeIcon], 6, 59 + charWidthTrim[1] - 3, 1, 1, 1);
                    int awayIcon = mode2 == 0 ? activeSides[Match.opponentSide] : (int) board2[activeSides[Match.opponentSide]];
                    drawTileIcon(screenGraphics, awayIcon, 131, 58);
                    drawFrameOutline(screenGraphics, awayIcon, 131, 58);
                    drawText(screenGraphics, labels[awayIcon], 170, 59 + charWidthTrim[1] - 3, 1, 4, 1);
                    drawText(screenGraphics, new StringBuffer().append("")
                            .append(playerTurn ? Match.homeTeam.score : Match.awayTeam.score).append(strings[460])
                            .append(playerTurn ? Match.awayTeam.score : Match.homeTeam.score).toString(), 88,
                            69 + charWidthTrim[0], 0, 10, 0);
                    // Phase 100 lists only the ten stat lines, and a combined score above 100
                    // lists 110 lines. Otherwise the events come first, followed by the ten stats,
                    // and flagCritical drops ten lines from any of these.
                    int lineCount;
                    if (phase == 100) {
                        lineCount = 10;
                    } else if (Match.homeTeam.score + Match.awayTeam.score > 100) {
                        lineCount = 110;
                    } else {
                        lineCount = 10 + eventCount;
                    }
                    if (flagCritical) {
                        lineCount -= 10;
                    }
                    int events = eventCount;
                    scrollY--;
                    if (scrollY + lineCount * 13 < 84) {
                        scrollY = 182 - charWidthBase[2] - 2;
                    }
                    for (int line = 0; line < lineCount; line++) {
                        // Lines before events are event records. After them, statIndex counts the
                        // stat lines from 0, labelled by strings[266 + statIndex].
                        int statIndex = line - events;
                        int shade = line % 2 * 3;
                        if (scrollY + line * 13 >= 92 && scrollY + line * 13 <= 182 - charWidthBase[2] - 2) {
                            String text = strings[266 + statIndex];
                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRect(9, scrollY + line * 13 - 1, 158, 9);
                            if (line < events) {
                                text = "";
                                // Bytes 0 and 2 differing adds strings[429]. Side 0 finds the name
                                // by matching byte 1 against byte 8 of each home record; side 1
                                // uses byte 1 directly as the name index.
                                if (boardCells2[line * 6] != boardCells2[line * 6 + 2]) {
                                    text = new StringBuffer().append(text).append(strings[429]).toString();
                                }
                                if (boardCells2[line * 6 + 2] == 0) {
                                    for (int player = 0; player < 21; player++) {
                                        if (boardCells2[line * 6 + 1] == itemData[0 + player * 14 + 8]) {
                                            text = new StringBuffer().append(text).append(cardNames[0][player]).append(" ")
                                                    .toString();
                                            break;
                                        }
                                    }
                                } else {
                                    text = new StringBuffer().append(text).append(cardNames[1][boardCells2[line * 6 + 1]])
                                            .append(" ").toString();
                                }
                                // Byte 3 set to -1 adds strings[220], -2 adds nothing, and any
                                // other value is printed followed by an apostrophe.
                                if (boardCells2[line * 6 + 3] == -1) {
                                    text = new StringBuffer().append(text).append(strings[220]).toString();
                                } else if (boardCells2[line * 6 + 3] != -2) {
                                    text = new StringBuffer().append(text).append(" ").append(boardCells2[line * 6 + 3])
                                            .append("'").toString();
                                }
                            }
                            if (line > events - 1) {
                                int homeValue = frameShorts[Match.playerSide][statIndex];
                                int awayValue = frameShorts[Match.opponentSide][statIndex];
                                // Stats 8 and 9 are shown as a percentage of stats 10 and 11, with
                                // 0 when the divisor is 0. For example, 6 of 8 gives 75. The
                                // larger of the two values is drawn in color 7.
                                if (statIndex == 8 || statIndex == 9) {
                                    homeValue = frameShorts[Match.playerSide][statIndex + 2] == 0 ? 0
                                            : 100 * frameShorts[Match.playerSide][statIndex]
                                                    / frameShorts[Match.playerSide][statIndex + 2];
                                    awayValue = frameShorts[Match.opponentSide][statIndex + 2] == 0 ? 0
                                            : 100 * frameShorts[Match.opponentSide][statIndex]
                                                    / frameShorts[Match.opponentSide][statIndex + 2];
                                }
                                drawText(screenGraphics, new StringBuffer().append("").append(homeValue)
                                        .append(statIndex > 7 ? "%" : " ").toString(), 14, scrollY + line * 13, 2, 1,
                                        homeValue > awayValue ? 7 : 4);
                                drawText(screenGraphics, new StringBuffer().append("").append(awayValue)
                                        .append(statIndex > 7 ? "%" : " ").toString(), 164, scrollY + line * 13, 2, 4,
                                        homeValue < awayValue ? 7 : 4);
                            } else {
                                int textColor = 4;
                            }
                            drawText(screenGraphics, text, 88, scrollY + line * 13, 2, 2, 4);
                        }
                    }
                }
                // The footer shows the hint when fallSpeed is set, and strings[14] otherwise.
                drawFilledBox(strings[fallSpeed != -1 ? fallSpeed : 14], 0, 192, 176, charWidthBase[2] + 5, 4766212);
                showMessage(strings[8], false, true);
                finishScreen();
                break;
            case 107:
                hasDropped = true;
                // Starts the replay: setting currentCost to idleTicks empties screen 50's progress
                // bar, and both markers go back to animation 0.
                currentCost = idleTicks;
                changeState(50);
                if (Sprite.homeMarker.animationId != 0) {
                    Sprite.homeMarker.setAnimation(0, false);
                }
                if (Sprite.awayMarker.animationId != 0) {
                    Sprite.awayMarker.setAnimation(0, false);
                }
                break;
            case 108:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!closeOnExit) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawBackground();
                }
                heights = new int[]{192, 193, 194, 0};
                drawMenuList(screenGraphics, 28, 55, 4, cursor, heights, 0, false);
                showMessage(strings[11], true, true);
                finishScreen();
                break;
            case 109:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!closeOnExit) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawBackground();
                }
                // The mask is cleared so that drawPlayerList shows no comparison marks on this
                // screen.
                difficulty = 0;
                drawPlayerList();
                showMessage(strings[10], true, true);
                finishScreen();
                break;
            case 110:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                }
                if (!closeOnExit) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawBackground();
                }
                if (needsRedraw) {
                    drawOutline(7, 110, 162, 73, 4, 7104883);
                    fillRoundRect(7, 110, 162, 73, 4, 13816534, true);
                    // Cursor 0 shows the information text, offset by two strings when mode3 is 4
                    // or 5 (so it uses strings[259] instead of strings[257]). With confirmFlag set
                    // and level not negative, side 0's slot icon and form are shown instead.
                    if (cursor == 0) {
                        drawText(screenGraphics, strings[257 + (mode3 >= 4 && mode3 <= 5 ? 1 : 0) * 2], 88, 120, 2, 2, 5);
                        drawText(screenGraphics, strings[261], 88, 138, 2, 2, 5);
                        drawTextLines(insertBreaks(strings[262], 142), 88, 156, 9, 1, 2, 5, -1);
                    } else if (confirmFlag && level >= 0) {
                        drawTileIcon(screenGraphics, board2[activeSides[0]], 55,
                                129 + charWidthBase[2] - charWidthTrim[2] - 10);
                        loadForm(0, board2[activeSides[0]], 0);
                        drawText(screenGraphics, playerNames[0], 84, 129, 2, 1, 5);
                    } else {
                        drawTextLines(insertBreaks(strings[258 + (mode3 >= 4 && mode3 <= 5 ? 1 : 0) * 2], 142), 88, 130, 9,
                                1, 2, 5, -1);
                    }
                }
                heights = new int[]{202, 203};
                drawMenuList(screenGraphics, 30, 60, 2, cursor, heights, 0, false);
                // The message's last flag is true for cursor 0, or when confirmFlag is set and
                // level is not -1.
                showMessage(strings[203], true, level != -1 && confirmFlag || cursor == 0);
                finishScreen();
                break;
            case 111:
            case 122:
                finishScreen();
                break;
            case 112:
                {
                    drawBackground();
                    animTimer++;
                    // The x offset steps through eight values, each held for four frames, so the
                    // text sways over a 32-frame cycle.
                    byte[] bounce = {0, 1, 2, 1, 0, -1, -2, -1};
                    showMessage(strings[242], false, true);
                    drawTextLines(new StringBuffer().append(strings[471]).append(strings[40 + mode3 - 1])
                            .append(strings[472]).toString(), 88 + bounce[animTimer / 4 % 8], 70, 20, 1, 2, 4, -1);
                    finishScreen();
                    break;
                }
            case 113:
                screenGraphics.setClip(0, 0, 176, 220);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                drawBackground();
                if (paused && confirmPending) {
                    String message = insertBreaks(strings[348], 120);
                    int lines = countLines(message);
                    // The box grows with the number of lines. With a metric of 10 and 3 lines,
                    // halfHeight is 35 + 20 = 55, giving a box from y 55 that is 110 pixels tall.
                    int halfHeight = charWidthBase[2] * (lines + 4) / 2 + 20;
                    drawOutline(20, 110 - halfHeight, 136, halfHeight << 1, 4, 7104883);
                    fillRoundRect(20, 110 - halfHeight, 136, halfHeight << 1, 4, 13816534, true);
                    drawLabel(13, 137, strings[241], 1, 1, 2, false);
                    drawTextBlock(message, 88, 110 - halfHeight + 6, charWidthBase[2] + 2, 1, 2, 0, -1, false, true);
                    screenGraphics.setClip(0, 0, 176, 220);
                    loadForm(1, bonusCount2, 0);
                    int boxWidth = textWidth(playerNames[1], 2) + 13 + 4 + 2 + 6;
                    int boxY = 110 + halfHeight - 4 - 4 - 10 - 28;
                    screenGraphics.setColor(0);
                    // (176 - boxWidth) >> 1 centres the name box; a width of 60 starts it at x 58.
                    screenGraphics.fillRect(176 - boxWidth >> 1, boxY - 10, boxWidth, 20);
                    screenGraphics.setColor(16753664);
                    screenGraphics.fillRect((176 - boxWidth >> 1) + 1, boxY - 10 + 1, boxWidth - 1, 19);
                    drawText(screenGraphics, playerNames[1], (176 + boxWidth >> 1) - 2, boxY, 2, 20, 1);
                    drawFramedIcon(screenGraphics, bonusCount2, (176 - boxWidth >> 1) + 4, boxY - 5);
                } else {
                    drawMessage();
                }
                showMessage(strings[108], false, true);
                finishScreen();
                break;
            case 114:
            case 126:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                fallSpeed = -1;
                drawBackground();
                // Shows stats when category and level allow. The slot grid appears from level 3
                // outside mode2 2 and screen 126, and needs level 18 in mode2 4. Every other case
                // shows the item list.
                if (category > 0 && (level > 0 || flagAm)) {
                    drawStats();
                } else if (level >= 3 && mode2 != 2 && currentScreen != 126 && (mode2 != 4 || level >= 18)) {
                    drawSlotGrid();
                } else {
                    drawItemList();
                }
                drawFilledBox(new StringBuffer().append(strings[14]).append(" ").append(fallSpeed != -1 ? strings[fallSpeed] : "")
                        .toString(), 0, 192, 176, charWidthBase[2] + 5, 4766212);
                // mode3 4 or 5 uses strings[7] instead of strings[5]. Only screen 114 passes true
                // as the second flag.
                showMessage(strings[5 + (mode3 > 3 && mode3 <= 5 ? 2 : 0)], currentScreen == 114, true);
                finishScreen();
                break;
            case 115:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!closeOnExit) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawBackground();
                }
                // Modes 1 and 2 use drawPageList, and every other mode uses drawPageListAlt.
                if (mode2 != 1 && mode2 != 2) {
                    drawPageListAlt();
                } else {
                    drawPageList();
                }
                drawFilledBox(strings[14], 0, 192, 176, charWidthBase[2] + 5, 4766212);
                showMessage(strings[9], false, true);
                finishScreen();
                break;
            case 116:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!closeOnExit) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawBackground();
                }
                if (mode2 != 1 && mode2 != 2) {
                    drawPageListAlt();
                } else {
                    drawPageList();
                }
                showMessage(strings[6 + (mode3 > 3 && mode3 <= 5 ? 1 : 0)], true, true);
                finishScreen();
                break;
            case 119:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!closeOnExit) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawBackground();
                }
                drawNotice(strings[318], 36);
                showMessage(strings[36], true, false);
                finishScreen();
                break;
            case 121:
                if (needsRedraw) {
                    drawBackdrop(!closeOnExit, closeOnExit);
                    needsRedraw = false;
                }
                if (!closeOnExit) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawBackground();
                }
                drawNotice(strings[347], 106);
                showMessage(strings[107], true, false);
                finishScreen();
                break;
            case 123:
                {
                    int textOffset = 0;
                    // Offsets the taller layout's text by mode3. For example, mode3 3 gives 2,
                    // mode3 5 gives 4 + extraSlots, and mode3 6 gives 9.
                    switch (mode3) {
                        case 0:
                            textOffset = mode3;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            textOffset = mode3 - 1;
                            break;
                        case 5:
                            textOffset = mode3 - 1 + extraSlots;
                            break;
                        case 6:
                        case 7:
                            textOffset = mode3 - 1 + 4;
                            break;
                        default:
                            break;
                    }
                    screenGraphics.setClip(0, 0, 176, 220);
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        needsRedraw = false;
                    }
                    drawBackground();
                    drawOutline(10, 45, 152, !dirty && !flagM2 ? 130 : 146, 4, 7104883);
                    fillRoundRect(10, 45, 152, !dirty && !flagM2 ? 130 : 146, 4, 13816534, true);
                    // The short layout centres strings[305 + optionIndex]. The taller layout draws
                    // the offset string left-aligned at x 22.
                    if (!dirty && !flagM2) {
                        drawTextBlock(strings[305 + optionIndex], 88, 60, charWidthBase[2] + 2, 1, 3, 4, -1, false, true);
                    } else {
                        drawTextBlock(strings[305 + optionIndex + textOffset], 10 + (!dirty && !flagM2 ? 5 : 12), 32,
                                charWidthBase[2] + 2, 1, 1, 4, -1, false, true);
                    }
                    showMessage(strings[302 + (!dirty && !flagM2 ? 0 : 1)], true, true);
                    if (isKeyPressedNow(8448)) {
                        // Confirm goes to screen 122 from the short layout and to screen 102 from
                        // the taller one. Key 4096 returns to the screen stored in fontSize.
                        changeState(!dirty && !flagM2 ? 122 : 102);
                        break;
                    }
                    if (isKeyPressedNow(4096)) {
                        changeState(fontSize);
                    }
                    break;
                }
            case 124:
                // With a dialog open, the packet is replayed and the backdrop drawn on every frame
                // instead of once.
                if (dialogOpen) {
                    replayPacket();
                    drawBackdrop(true, true);
                } else {
                    if (needsRedraw) {
                        drawBackdrop(!closeOnExit, closeOnExit);
                        drawOverlayHint();
                        needsRedraw = false;
                    }
                    if (!closeOnExit) {
                        drawBackground();
                    }
                }
                heights = new int[]{239, 240};
                drawMenuList(screenGraphics, 28, 55, 2, cursor, heights, 0, false);
                showMessage(strings[200 + endingIndex], false, true);
                finishScreen();
                break;
            case 125:
                {
                    int titleIndex = 0;
                    // Maps the slot to a title: 0 to 3 stay the same, 4 to 8 become 7 to 11, and 9
                    // becomes 5. Titles above 6 come from string 441 and the rest from string 40,
                    // so slot 5 shows strings[442].
                    switch (equipSlot) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            titleIndex = equipSlot;
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            titleIndex = equipSlot + 3;
                            break;
                        case 9:
                            titleIndex = equipSlot - 4;
                            break;
                        default:
                            break;
                    }
                    screenGraphics.setClip(0, 0, 176, 220);
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        needsRedraw = false;
                    }
                    if (!closeOnExit) {
                        drawBackground();
                    }
                    drawOutline(8, 43, 156, 145, 4, 7104883);
                    fillRoundRect(8, 43, 156, 121, 4, 13816534, true);
                    int selected = cursor;
                    drawLabel(16, 173, strings[titleIndex > 6 ? 441 + (titleIndex - 7) : 40 + titleIndex], 2, 4, 2, true);
                    drawUnitSprite(88, 176, 61, 1, 0);
                    scrollY = 59;
                    // A first byte other than 1 locks the slot and shows strings[256] instead of
                    // the form.
                    int locked = aux[equipSlot * 3] == 1 ? 0 : 1;
                    // Joins the low and high bytes into an unsigned 16-bit id; the mask stops the
                    // low byte from sign-extending. Example: bytes -56 and 1 give 200 + 256 = 456.
                    int formation = aux[equipSlot * 3 + 1] & 0xff | aux[equipSlot * 3 + 2] << 8 & 0xff00;
                    if (locked == 1) {
                        screenGraphics.setColor(16777215);
                        drawTextLines(insertBreaks(strings[256], 144), 88, 53, 10, 1, 2, 5, -1);
                    } else {
                        loadForm(0, formation, 0);
                        String caption = new StringBuffer().append(playerNames[0]).append(" ").append(strings[115]).toString();
                        drawTileIcon(screenGraphics, formation, 81, 53);
                        drawText(screenGraphics, caption, 88, 67, 1, 2, 5);
                    }
                    showMenu(bounceTable[equipSlot], locked);
                    if (isKeyPressedNow(64) || isKeyPressedNow(4)) {
                        // Side keys step equipSlot with a count of 10, matching aux's ten 3-byte
                        // slots and bounceTable's ten entries.
                        equipSlot = stepToward(64, 4, equipSlot, 10, true);
                        int nextFormation = aux[equipSlot * 3 + 1] | aux[equipSlot * 3 + 2] << 8;
                    }
                    showMessage(strings[108], true, false);
                    finishScreen();
                    break;
                }
            case 129:
                {
                    int first = 0;
                    switch (bonusTimer) {
                        case 0:
                            {
                                int base = 40;
                                heights = new int[]{base, base + 1, base + 2};
                                break;
                            }
                        case 1:
                            {
                                int base = 43;
                                heights = new int[]{base, base + 1};
                                break;
                            }
                        case 9:
                            {
                                int base = 46;
                                heights = new int[]{base, base + 1};
                                break;
                            }
                        default:
                            break;
                    }
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        if (!closeOnExit) {
                            screenGraphics.setClip(0, 0, 176, 220);
                            drawBackground();
                        }
                        // The menu is drawn only on the redraw frame.
                        drawMenuList(screenGraphics, 18, 73, heights.length, cursor, heights, 0, false);
                    }
                    showMessage(strings[29 + bonusTimer], true, true);
                    drawFilledBox(strings[15], 0, 192, 176, charWidthBase[2] + 5, 4766212);
                    finishScreen();
                    break;
                }
            case 134:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!closeOnExit) {
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawBackground();
                    }
                    drawOutline(11, 50, 150, 130, 4, 7170676);
                    fillRoundRect(11, 50, 150, 130, 4, 13816534, true);
                    drawText(screenGraphics, strings[57 + cursor], 88, 80, 1, 2, 5);
                    // Fourteen entries, one per cursor value, each selecting one of the strings
                    // from 51.
                    int[] descriptionIndex = {0, 1, 2, 2, 0, 0, 2, 4, 0, 0, 2, 0, 2, 5};
                    drawText(screenGraphics, strings[51 + descriptionIndex[cursor]], 88, 100, 2, 2, 5);
                    drawText(screenGraphics, buildMatchLabel(), 88, 115, 2, 2, 5);
                    drawText(screenGraphics, cursor == 4 ? new StringBuffer().append("").append(strings[50]).toString() : "",
                            88, 128, 2, 2, 5);
                    char[] grades = {'S', 'A', 'B', 'C', 'D'};
                    // Each entry has 12 bytes in levelData, and byte 8 holds the points. A grade
                    // of 5 prints strings[477] instead of a letter, so grade 1 prints "A".
                    int points = levelData[12 * cursor + 8];
                    String suffix = "";
                    drawText(screenGraphics, new StringBuffer().append(strings[131]).append(suffix).append(": ").append(points)
                            .toString(), 88, 155, 1, 2, 5);
                    int grade = bestChoices[cursor];
                    drawText(screenGraphics, new StringBuffer().append(strings[244]).append(suffix).append(": ")
                            .append(grade != 5 ? new StringBuffer().append(grades[grade]).append("").toString() : strings[477])
                            .toString(), 88, 168, 1, 2, 5);
                    showMessage(strings[48], true, true);
                    needsRedraw = false;
                }
                // The label and footer are drawn on every frame, outside the one-time redraw.
                drawLabel(13, 30, new StringBuffer().append(strings[101]).append(" ").append(cursor + 1).toString(), 1, 4, 2,
                        true);
                drawUnitSprite(88, 30 + charWidthBase[2] / 2 - 1, 50, 1, 0);
                drawFilledBox(new StringBuffer().append(strings[19]).append(" - ").append(strings[15]).toString(), 0, 192,
                        176, charWidthBase[2] + 5, 4766212);
                showMessage(strings[48], true, true);
                finishScreen();
                break;
            case 135:
                {
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        if (!closeOnExit) {
                            screenGraphics.setClip(0, 0, 176, 220);
                            drawBackground();
                        }
                        Sprite.tacticsBoard.sheet.drawFrame(screenGraphics, 0, 0, 1, 18, 0, 0);
                        drawText(screenGraphics, new StringBuffer().append(playerNames[0]).append(" ").append(strings[430])
                                .append(" ").append(trimLabel(playerNames[1], 9)).toString(), 5, 24, 1, 1, 5);
                        drawText(screenGraphics, strings[57 + frameBufW], 12, 33, 2, 1, 5);
                        // Reads bytes 3 and 4 of the entry, joined by ":". Byte 5 is printed with
                        // a leading zero when below 10, so 7 shows "07".
                        int dataIndex = 12 * frameBufW + 3;
                        drawText(screenGraphics, new StringBuffer().append(strings[251]).append(" ")
                                .append(levelData[dataIndex++]).append(":").append(levelData[dataIndex++]).toString(), 88,
                                46, 2, 4, 5);
                        int minute = levelData[dataIndex++];
                        String minuteText = minute < 10 ? new StringBuffer().append("0").append(minute).toString()
                                : new StringBuffer().append(minute).append("").toString();
                        drawText(screenGraphics, new StringBuffer().append(strings[130]).append(minuteText).toString(), 7,
                                46, 2, 1, 5);
                        drawText(screenGraphics, strings[134], 114, 48, 2, 1, 5);
                        Sprite.formationSprite.sheet.drawTile(screenGraphics, 4 + hitBoxW, 125, 57, 0);
                        needsRedraw = false;
                    } else {
                        // Later frames restore two clipped parts of the board and redraw side
                        // blinkFrame2's list. Players whose status is not 0 are drawn in color 7.
                        screenGraphics.setClip(7, 169, 85, 63);
                        Sprite.tacticsBoard.sheet.drawLayer(screenGraphics, 0, 1, 18, 0, 0, 0);
                        screenGraphics.setClip(155, 190, 8, 10);
                        Sprite.tacticsBoard.sheet.drawLayer(screenGraphics, 0, 1, 18, 0, 0, 0);
                        drawSmallTileIcon(screenGraphics, activeSides[blinkFrame2], 97, 79);
                        drawText(screenGraphics, playerNames[blinkFrame2], 109, 79, 2, 1, 7);
                        for (int index = 0; index < 11; index++) {
                            drawText(screenGraphics, new StringBuffer()
                                    .append(itemData[(blinkFrame2 == 0 ? 0 : 294) + index * 14 + 13]).append("").toString(),
                                    100, 79 + (index + 1) * 9, 2, 2, 5);
                            int active = (blinkFrame2 == 0 ? Match.homeTeam.players[index].status
                                    : Match.awayTeam.players[index].status) == 0 ? 1 : 0;
                            drawText(screenGraphics, cardNames[blinkFrame2][index], 109, 79 + (index + 1) * 9, 2, 1,
                                    active != 0 ? 5 : 7);
                        }
                        Sprite.hintSprite.setAnimation(27, false);
                        Sprite.hintSprite.update();
                        Sprite.hintSprite.sheet.drawAnimation(screenGraphics, 155, 190, false, false,
                                Sprite.hintSprite.currentFrame, 0);
                    }
                    // Replay mode shows paintFlash. Otherwise, while fadeLevel is 0, entry 0 runs
                    // one simulate step every 30 frames and raises fadeLevel, after which
                    // drawDemoFrame takes over.
                    if (Match.replayMode) {
                        screenGraphics.setClip(9, 58, 80, 108);
                        paintFlash();
                    } else if (fadeLevel == 0) {
                        drawUnits();
                        if (frameCounter % 30 == 0 && frameBufW == 0) {
                            Match.simulate(0);
                            fadeLevel++;
                        }
                    } else {
                        drawDemoFrame(false);
                    }
                    labelY = 172;
                    // drawTextBlock returns the number of lines drawn. Once the block's bottom has
                    // scrolled above y 162, the text restarts at y 209.
                    int lines = drawTextBlock(new StringBuffer().append(strings[71]).append("^")
                            .append(insertBreaks(new StringBuffer().append("  ").append(strings[73 + frameBufW]).toString(), 83))
                            .append("^^").append(strings[72]).append("^")
                            .append(insertBreaks(new StringBuffer().append("  ").append(strings[87 + frameBufW]).toString(), 83))
                            .toString(), 7, scrollY, 10, 1, 1, 4, 3, false, true);
                    scrollY--;
                    if (scrollY + lines * 10 < 162) {
                        scrollY = 209;
                    }
                    showMessage(strings[49], true, true);
                    finishScreen();
                    break;
                }
            case 136:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!closeOnExit) {
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawBackground();
                    }
                    char[] grades = {'S', 'A', 'B', 'C', 'D'};
                    drawOutline(7, 37, 162, 68, 4, 7104883);
                    fillRoundRect(7, 37, 162, 68, 4, 13816534, true);
                    if (aiDirection > 0) {
                        drawText(screenGraphics, new StringBuffer().append(strings[243]).append(": ").toString(), 17, 42, 2,
                                1, 5);
                        // The width that drawText returns places the grade letter right after its
                        // label.
                        int labelWidth = drawText(screenGraphics, new StringBuffer().append(strings[243]).append(": ")
                                .toString(), 17, 42, 2, 1, 5);
                        drawText(screenGraphics, new StringBuffer().append(grades[aiChoice]).append("").toString(),
                                17 + labelWidth, 42, 2, 1, 7);
                    }
                    String result = strings[aiDirection > 0 ? 102 : 472];
                    result.substring(1, result.length());
                    drawText(screenGraphics, strings[aiDirection > 0 ? 102 : 472], 88, 70, 1, 2, 5);
                    drawOutline(7, 119, 162, 66, 4, 7104883);
                    fillRoundRect(7, 119, 162, 66, 4, 13816534, true);
                    screenGraphics.drawImage(cardImage, 33, 150, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.drawImage(cardImage, 76, 150, Graphics.TOP | Graphics.LEFT);
                    Sprite.kitSprite.setAnimation(aiDirection > 0 ? 263 : 264, false);
                    Sprite.kitSprite.looping = true;
                    Sprite.kitSprite.update();
                    // The kit sprite's horizontal flip toggles whenever the animation is on frame
                    // 0 with loopCount 1. Five copies are drawn 20 pixels apart, starting at x 50.
                    if (Sprite.kitSprite.frameIndex == 0 && Sprite.kitSprite.loopCount == 1) {
                        Sprite.kitSprite.flipX = !Sprite.kitSprite.flipX;
                    }
                    if (aiDirection > 0) {
                        drawGradeEffect();
                    }
                    for (int copy = 0; copy < 5; copy++) {
                        Sprite.kitSprite.sheet.drawAnimation(screenGraphics, 50 + copy * 20, 166, Sprite.kitSprite.flipX,
                                Sprite.kitSprite.flipY, Sprite.kitSprite.currentFrame, 0);
                    }
                }
                drawFilledBox(strings[14], 0, 192, 176, charWidthBase[2] + 5, 4766212);
                showMessage(strings[aiDirection > 0 ? 102 : 242], false, true);
                finishScreen();
                break;
            case 137:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!closeOnExit) {
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawBackground();
                    }
                    needsRedraw = false;
                }
                // Item string indices for this three-entry menu.
                heights = new int[]{29, 30, 32};
                drawMenuList(screenGraphics, 18, 73, heights.length, cursor, heights, 0, false);
                drawFilledBox(strings[15], 0, 192, 176, charWidthBase[2] + 5, 4766212);
                showMessage(strings[39], true, true);
                finishScreen();
                break;
            case 138:
                {
                    // Five consecutive item strings from 441, drawn only on the redraw frame.
                    int base = 441;
                    heights = new int[]{base, base + 1, base + 2, base + 3, base + 4};
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        if (!closeOnExit) {
                            screenGraphics.setClip(0, 0, 176, 220);
                            drawBackground();
                        }
                        drawMenuList(screenGraphics, 18, 73, heights.length, cursor, heights, 0, false);
                    }
                    showMessage(strings[44], true, true);
                    finishScreen();
                    break;
                }
            case 139:
                {
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        needsRedraw = false;
                    }
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawBackground();
                    heights = new int[]{239, 240};
                    drawMenuList(screenGraphics, 28, 55, 2, cursor, heights, 0, false);
                    showMessage(strings[434], false, true);
                    // The text panel is drawn on every frame, after the background and menu have
                    // been repainted.
                    drawOutline(7, 110, 162, 73, 4, 7104883);
                    fillRoundRect(7, 110, 162, 73, 4, 13816534, true);
                    drawTextLines(insertBreaks(strings[433], 142), 88, 120, 9, 1, 2, 4, -1);
                    finishScreen();
                    break;
                }
            default:
                break;
        }
        // Advanced for every screen, including those with no case, so every frameCounter-based
        // blink and period keeps running.
        frameCounter++;
    }
}
