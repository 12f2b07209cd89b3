/*
 * Handles the menus and between-round screens of a canvas game through static state. updateState2
 * acts on the screen id held in currentScreen, reads key presses through isKeyPressedNow, edits
 * the shared fields, and then moves on with changeState or setScreen. All fields are static, so
 * values chosen on one screen are what later screens read: cursor, mode2, mode3, level, size,
 * focus, board2 and activeSides. Several screens depend on the order in which earlier screens ran.
 * For example, size is set before allocBoards and the board builders run, and positions stored in
 * activeSides or focus are later used as indexes into board2.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State is kept in static fields rather than instance fields, so it survives every screen change
 * and every instance shares it. updateState2 reads and writes these fields in place instead of
 * passing values between screens.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static long tickCount = 0L;
    public static long elapsedTime = 0L;
    public static int animFrame2 = 0;
    private static Graphics screenGraphics;
    static boolean dirty2;
    static int menuIndex;
    static Image tileImage;
    static int menuIndex2;
    private static int keyState = 0;
    public static GameHub currentLevel;
    static int animIndex;
    /**
     * Grid read as cellData[cameraX2][cameraY] on screen 103. An entry of -1 marks an empty cell,
     * which the cursor loops skip. Other entries are passed to isLocked and drawLabel and copied
     * into activeSides.
     */
    public static short[][] cellData;
    /**
     * Grid cursor on screen 103 as two indexes: cameraX2 is the first index of cellData and
     * cameraY the second.
     */
    private static int cameraX2;
    private static int cameraY;
    /**
     * Start of the current block of eight second-index positions, for example 16 when cameraY is
     * 21. cameraY3 is the first-index base from which the left and right keys count four cells.
     */
    public static int cameraX3;
    public static int cameraY3;
    /**
     * Range of cameraY on screen 103. Moving past boardMax wraps to boardMin, and moving below
     * boardMin wraps to boardMax (or to boardMax - 7 when jumping whole blocks).
     */
    private static int boardMin;
    private static int boardMax;
    /**
     * Holds two saved (cameraX2, cameraY) pairs, one per pick, at index moveCounter * 2. The back
     * key uses them to restore the grid cursor.
     */
    private static int[] keyStates = new int[4];
    private static byte[] buffer;
    /**
     * Screen id that updateState2 switches on. Only the ids listed as cases react to keys.
     */
    public static int currentScreen;
    /**
     * Set to 131 when screen 124 finishes with gameMode 2, and to 101 otherwise.
     */
    public static int limit = 101;
    private static boolean paused;
    private static boolean confirmPending;
    private static int optionIndex;
    private static boolean dirty;
    private static int bonusTimer;
    public static int bulletCount = 0;
    private static Image iconBack;
    private static Image backImage;
    private static Dialog dialog;
    private static Image logoImage;
    private static Image panelImage;
    private static Image cursorImage2;
    public static int difficulty3 = 0;
    public static boolean canNavigate = true;
    public static boolean compact = false;
    private static boolean flagM2 = false;
    /**
     * Records which screen last entered screen 102, such as 101, 110, 120 or 129. Screen 102
     * returns to fontSize when leaving with mode2 other than 0. The value 120 switches 102 to a
     * mode that only stores settings and goes back.
     */
    private static int fontSize = 101;
    /**
     * Slot picked first on screen 51, or -1 when no pick is pending. A second pick on a different
     * slot hands both slots to moveSlot.
     */
    static int lastKey2 = -1;
    static int cursorDelta = 0;
    /**
     * First visible row of the 21-entry list on screen 51. The window is 11 rows high, so this
     * value runs from 0 to 10 (21 - 11) and row comboCount4 + 10 is the last one shown.
     */
    public static int comboCount4;
    public static boolean needsRedraw2;
    /**
     * Screens 104 and 124 refill this array with j % 21 for j from 0 to 41, giving two runs of 0
     * to 20.
     */
    public static byte[] cardIds;
    public static byte[] boardCells;
    /**
     * Screen 104 resets both entries of this array and of colorB to 3 before a match.
     */
    public static byte[] baseCounts = { 3, 3};
    public static byte[] colorB = { 3, 3};
    public static byte[] saveData;
    private static boolean hasSave = false;
    private static int animDelay = 0;
    private static int bounceTimer = 0;
    static int clipRight;
    private static int jumpTicks = 0;
    private static boolean flagP;
    public static int bannerOffsetX = 0;
    public static byte difficulty = 0;
    private static int bounceIndex = 0;
    public static boolean autoCycle;
    private static int pressStartTick;
    private static int cursor;
    private static int hoverIndex;
    private static int highlightIndex;
    private static int listOffset;
    /**
     * Index into timeTable on screen 102; it is copied into lifeStep when screen 120 stores
     * settings.
     */
    private static int lastVolume = 1;
    private static int lifeStep = 1;
    private static int moveCounter = 0;
    /**
     * The two current selections. With mode2 0 they hold cellData values; otherwise they hold
     * positions in board2, which is why screens 104 and 116 read board2[activeSides[i]].
     */
    private static int[] activeSides = new int[2];
    private static boolean flagT = false;
    static boolean flagCritical = false;
    private static int lastValue = 0;
    public static int difficultyIndex;
    private static int boardSize = 2;
    public static int boardRows = 5;
    public static int boardCols = 5;
    public static boolean closeOnExit = false;
    public static boolean dialogOpen = false;
    private static int endingIndex = 0;
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    private static boolean needsRedraw = false;
    private static int minY = -4;
    private static int margin = 8;
    public static int phase;
    protected static int cursorX2;
    static Graphics backBuffer2;
    static int countB;
    /**
     * Starts at 3, which screen 102 treats as not yet rolled. A roll then leaves 0, 1 or 2, and
     * that result also decides SND_LOSE and SND_MOVE.
     */
    static int hitBoxW = 3;
    /**
     * These fields are used as rolled values. Screen 102 treats each starting value (2, 3, 4, 5)
     * as unset and replaces it with a randomRange result, and screens 116 and 131 roll them again.
     */
    static int SND_MOVE = 2;
    static int SND_CAPTURE = 3;
    static int SND_WIN = 4;
    static int SND_LOSE = 5;
    static int SND_NONE = 0;
    static int enemyCountNow;
    static int aiLevel;
    static int coinIndex;
    static int comboCount;
    static int bonusCount;
    public static boolean sfxEnabled = true;
    private static boolean isEnabled = true;
    private static boolean flashOn = true;
    public static int fontW;
    public static int fontH;
    public static int fontGap;
    public static int cardsLeft;
    public static int bonusLevel;
    public static int bottomX;
    public static int bottomY;
    public static int bottomWidth;
    public static int blinkFrame;
    public static int fontIndex = 0;
    public static int barLeft = 8;
    public static int barHeight = 183;
    public static int focusIndex;
    public static int cellCol;
    public static int gameMode;
    public static int randomSeed = 0;
    /**
     * Screen 103 compares its two entries after the second pick. When they are equal,
     * difficultyIndex starts at 1 instead of 0.
     */
    private static byte[] lastHeader = new byte[2];
    private static boolean blinkOn;
    public static int difficulty2;
    public static int difficultyCopy = 1;
    private static byte[] timeTable;
    /**
     * Match length in milliseconds, 300000 being 5 * 60 * 1000. Screens 102 and 137 recompute it
     * as a timeTable entry times 60000.
     */
    private static int matchDurationMs = 300000;
    private static boolean hasCapture;
    private static boolean hasPromotion;
    /**
     * One row of eight bytes per board2 position. Columns 5 and 6 are zeroed in groups of four
     * rows before a match restarts. Column 1 is set to -1 on screen 116 for a side whose board2
     * slot is empty.
     */
    private static byte[][] cardStates = new byte[58][8];
    private static short[] flagsA = new short[32];
    private static byte[] columnData;
    static short[] indexTable;
    /**
     * Cards placed on the current board, with -1 for an empty slot. focus and activeSides index
     * it, and sizes up to 56 are used, so 58 entries leave room for every size set on screen 110.
     */
    private static short[] board2 = new short[58];
    /**
     * Ten signed bytes kept as a running average across rounds on screen 106, scaled by 100 per
     * random step.
     */
    private static byte[] levels = new byte[10];
    private static int level = 0;
    private static int category = 0;
    private static int focus = 0;
    private static int shapeMax = 0;
    private static byte centerWeight = 0;
    private static boolean confirmPending2;
    private static int size = 0;
    private static int mode2 = 0;
    private static boolean boardChanged = false;
    private static boolean cardPicked = false;
    private static boolean hasCaptureFlag = false;
    private static int autoTimer = 0;
    private static int emptyCount = 0;
    private static int phase2 = 0;
    private static int extraSlots;
    private static int mode3;
    private static boolean flagAm;
    /**
     * Sizes for mode3 5, indexed by extraSlots, which screen 138 takes from the cursor. They set
     * size, the list height and the final-round test.
     */
    private static final int[] blockSizes = { 20, 20, 20, 20, 18};
    public static boolean playerTurn = true;
    private static boolean confirmFlag;
    private static byte[] moveTable;
    private static int finalIndex = 0;
    /**
     * Three counters per id, at 3 * id, 3 * id + 1 and 3 * id + 2, for home score above, equal to,
     * and below away score. The & 255 reads each signed byte as 0 to 255 so that a counter stops
     * at 255.
     */
    private static byte[] aux = new byte[680];
    private static int counter = 0;
    /**
     * Three bytes per mode3 value, written on screen 113: a 1 marker, then the low and high bytes
     * of the board2 id at activeSides[0]. Thirty bytes hold ten such records.
     */
    private static byte[] pairFlags = new byte[30];
    /**
     * Index chosen on screen 134. frameBufH is the number of options read from levelData for that
     * index, frameBufDepth the option chosen on 135, and frameBufReady is set when there is more
     * than one option.
     */
    private static int frameBufW;
    private static int frameBufH;
    private static int frameBufDepth;
    private static boolean frameBufReady;
    public static boolean autoSave;
    public static int fadeLevel;
    private static int blinkFrame2;
    private static int aiDirection;

    // Handles the keys for the current screen: moves cursors and selections and switches screens.
    private static void updateState2() {
        // Each case handles one screen id. A case that returns early skips the cursor stepping at
        // its end for that call, and an unknown id does nothing.
        switch (currentScreen) {

            case 139:
                // Only cursor 0 starts a new match; any other choice goes to screen 51.
                if (isKeyPressedNow(8448)) {

                    if (cursor == 0) {
                        // For mode3 3 from level 3 on without flagAm, columns 5 and 6 of
                        // cardStates are cleared in groups of four rows. With size / 4 groups, a
                        // size of 32 clears rows 0 to 31.
                        if (mode3 == 3 && level >= 3 && !flagAm) {
                            for (int j = 0; j < size / 4; j++) {
                                for (int m = 0; m < 4; m++) {
                                    cardStates[(j * 4) + m][5] = 0;
                                    cardStates[(j * 4) + m][6] = 0;
                                }
                            }
                        }
                        resetUnits();

                        // Scores are set before changeState(106) because screen 106 compares them.
                        // With 0 against 3, home is below away, so 106 bumps the third aux counter
                        // or sets centerWeight to 1.
                        GameState.home.score = 0;
                        GameState.away.score = 3;

                        phase = 99;

                        updateFrame2();
                        buildIcons();

                        changeState(106);
                    } else {
                        changeState(51);
                    }
                }

                // The cursor is stepped on every call, whether or not the choice was confirmed.
                cursor = stepToward(1, 16, cursor, 2, true);
                break;

            case 15:
                if (isKeyPressedNow(8448)) {
                    // blinkOn becomes true only when cursor 0 was chosen.
                    blinkOn = (cursor == 0);
                    changeState(101);
                }
                break;

            case 51:
                if (isKeyPressedNow(4096)) {
                    // The destination is 3 when closeOnExit is set, 105 for mode2 0, otherwise
                    // 139. canNavigate, lastKey2 and comboCount4 are reset so the list reopens at
                    // the top with no pending pick.
                    changeState((closeOnExit) ? 3 : ((mode2 == 0) ? 105 : 139));

                    canNavigate = false;
                    lastKey2 = -1;
                    comboCount4 = 0;
                }

                // While canNavigate is set, the first key other than code 256 only clears
                // canNavigate and puts the cursor on entry 0; nothing moves on that call.
                if (anyKeyPressed() && !isKeyPressedNow(256) && canNavigate && !closeOnExit) {
                    canNavigate = false;
                    cursor = 0;
                } else if (isKeyPressedNow(16)) {
                    // With autoSave set (from screen 134), the list has 11 entries and the
                    // scrolling window is not moved.
                    if (autoSave) {
                        cursor = wrapIndex(++cursor, 11);
                    } else {
                        // The window shifts only when the cursor sits on the last visible row.
                        // When the window already shows the last 11 entries (start 10), it jumps
                        // back to start 0 as the cursor passes the last entry. Both arms of the
                        // length test give 21, so the list has 21 entries in every mode.
                        if (cursor == (comboCount4 + 10)) {
                            if (comboCount4 == ((mode2 == 4 && level < 15) ? 21 : 21) - 11) {
                                comboCount4 = 0;
                            } else {
                                comboCount4++;
                            }
                        }

                        cursor = wrapIndex(++cursor, (mode2 == 4 && level < 15) ? 21 : 21);
                    }

                    // Any list move sets bounceTimer to 64 and asks for a redraw.
                    needsRedraw = true;
                    bounceTimer = 64;
                } else if (isKeyPressedNow(1)) {
                    if (autoSave) {
                        cursor = wrapIndex(--cursor, 11);
                    } else {
                        // Moving up from the first visible row scrolls the window up one. From
                        // start 0 it goes to start 10, showing the last 11 entries as the cursor
                        // wraps to the end.
                        if (cursor == comboCount4) {
                            if (comboCount4 == 0) {
                                comboCount4 = ((mode2 == 4 && level < 15) ? 21 : 21) - 11;
                            } else {
                                comboCount4--;
                            }
                        }

                        cursor = wrapIndex(--cursor, (mode2 == 4 && level < 15) ? 21 : 21);
                    }

                    needsRedraw = true;

                    bounceTimer = 64;
                } else {
                    // Code 64 clears compact and code 4 sets it; each only acts when the flag is
                    // in the other state.
                    if (compact && isKeyPressedNow(64)) {
                        compact = false;

                        needsRedraw = true;
                    } else if (!compact && isKeyPressedNow(4)) {
                        compact = true;

                        needsRedraw = true;
                    }
                }
                // By operator precedence this reads as (code 8192 and not closeOnExit) or code
                // 256, so code 256 enters this block even when closeOnExit is set.
                if ((isKeyPressedNow(8192)) && !closeOnExit || isKeyPressedNow(256)) {

                    // Code 256 swaps entries in two presses once navigation is active or
                    // closeOnExit is set. The first press stores the slot. A second press on
                    // another slot calls moveSlot(0, first, second), and a second press on the
                    // same slot drops the pick.
                    if (isKeyPressedNow(256) && (!canNavigate || closeOnExit)) {
                        if (lastKey2 == -1) {
                            lastKey2 = cursor;
                        } else {
                            if (lastKey2 != cursor) {
                                moveSlot(0, lastKey2, cursor);
                                lastKey2 = -1;
                            } else if (lastKey2 == cursor) {
                                lastKey2 = -1;
                                needsRedraw = true;
                            }
                        }

                        needsRedraw = true;
                    } else {
                        // Otherwise the list is accepted: gameMode goes to 0, the pick and window
                        // are cleared, the same cardStates clearing as on screen 139 runs, and
                        // setScreen(6) follows.
                        gameMode = 0;
                        lastKey2 = -1;
                        comboCount4 = 0;

                        if (mode3 == 3 && level >= 3 && !flagAm) {
                            for (int k = 0; k < size / 4; k++) {
                                for (int m = 0; m < 4; m++) {
                                    cardStates[(k * 4) + m][5] = 0;
                                    cardStates[(k * 4) + m][6] = 0;
                                }
                            }
                        }

                        setScreen(6);
                    }
                }

                // A pending pick stored in lastKey2 is cancelled, whichever slot it holds.
                if (isKeyPressedNow(512) && lastKey2 != -1) {
                    lastKey2 = -1;
                    needsRedraw = true;
                }

                break;

            case 101:
                // fontSize records 101 so that screen 102 can find its way back here.
                fontSize = 101;

                if (!autoCycle) {

                    // The menu has 8 entries shown 7 at a time, and bulletCount (0 or 1) is the
                    // first visible one. Moving down from the last visible row when bulletCount is
                    // 0 scrolls to 1. The cursor guards keep it between 0 and 7 without wrapping,
                    // for example cursor 6 going down gives bulletCount 1 and cursor 7.
                    if (isKeyPressedNow(16)) {

                        if (cursor == (bulletCount + 7) - 1 && bulletCount != 1) {
                            bulletCount++;
                        }

                        if (cursor < 7) {
                            cursor = wrapIndex(++cursor, 8);
                        }

                    } else if (isKeyPressedNow(1)) {

                        if (cursor == bulletCount && bulletCount != 0) {
                            bulletCount--;
                        }

                        if (cursor > 0) {
                            cursor = wrapIndex(--cursor, 8);
                        }

                    } else if (isKeyPressedNow(8448) && !autoCycle && cursor != 2 && cursor != 3 && cursor != 4 && cursor != 5) {
                        autoCycle = true;
                    }

                } else if (
                        GameHub.menuTransition.frame >= 9 && GameHub.menuTransition.finished) {
                    autoCycle = false;

                    GameHub.menuTransition.start(0, true);

                    bounceIndex = 0;
                    // difficulty3 keeps the chosen entry. Entry 0 shuts down, 1 calls initGame, 2
                    // clears the capture flags and opens 134 with mode2 0, 6 opens 119, and 7
                    // opens 124 with endingIndex 1, which makes 124 shut down after its delay.
                    difficulty3 = cursor;
                    flagT = false;
                    playerTurn = true;
                    autoSave = false;
                    if (cursor == 0) {
                        shutdown();

                        System.out.println("full version");
                    } else if (cursor == 1) {
                        System.out.println("jugar demo");

                        initGame();
                    } else if (cursor == 2) {

                        hasCapture = false;
                        hasPromotion = false;

                        mode2 = 0;
                        changeState(134);
                    } else if (cursor != 3 && cursor != 4 && cursor != 5) {

                        if (cursor == 6) {
                            changeState(119);
                        } else if (cursor == 7) {
                            endingIndex = 1;
                            changeState(124);
                        }
                    }
                }
                break;

            case 102:
                // The confirm codes depend on who opened this screen. When fontSize is 120, code
                // 4096 confirms instead of code 8192, and code 256 confirms in both cases.
                if (isKeyPressedNow(256)
                        || (fontSize != 120 && isKeyPressedNow(8192))
                        || (fontSize == 120 && isKeyPressedNow(4096))) {

                    // Settings are saved before the unset rolls below are filled in, and saved
                    // again on the fontSize 120 path.
                    accessSave(true);

                    // A lastValue of 2 means not chosen yet, so it is rolled with randomRange(0,
                    // 1). Later, in mode2 0, both capture flags are set only when the result is 0.
                    if (lastValue == 2) {
                        lastValue = randomRange(0, 1);
                    }

                    if (SND_MOVE == 2) {
                        SND_MOVE = randomRange(0, 1);
                    }

                    if (SND_CAPTURE == 3) {
                        SND_CAPTURE = randomRange(0, 2);
                    }

                    if (hitBoxW == 3) {
                        // While keyState is below 3, hitBoxW is fixed at 0; otherwise it is
                        // rolled.
                        if (keyState < 3) {
                            hitBoxW = 0;
                        } else {
                            int roll = randomRange(0, 9);
                            // The roll maps to 1 for roll 1, to 2 for rolls 0 and 5 (roll % 5 ==
                            // 0), and to 0 for the rest. For example, roll 5 gives 2, and roll 7
                            // gives 0.
                            hitBoxW = (roll == 1) ? 1 : ((roll % 5) == 0) ? 2 : 0;

                            if (hitBoxW != 0 && SND_MOVE == 2) {
                                SND_MOVE = 1;
                            }
                        }

                        // SND_LOSE follows hitBoxW: 0 gives 0, 1 gives 4, and 2 gives 5. A 5 is
                        // then replaced by randomRange(0, 4) a few lines below.
                        if (hitBoxW == 0) {
                            SND_LOSE = 0;
                        } else if (hitBoxW == 1) {
                            SND_LOSE = 4;
                        } else {
                            SND_LOSE = 5;
                        }
                    }

                    if (SND_MOVE == 2) {
                        SND_MOVE = randomRange(0, 1);
                    }

                    if (SND_LOSE == 5) {
                        SND_LOSE = randomRange(0, 4);
                    }

                    // difficultyIndex packs one value per side: / 2 for side 0 and % 2 for side 1.
                    // For example, 3 gives 1 and 1, and 2 gives 1 and 0.
                    drawLabel(0, activeSides[0], difficultyIndex / 2);
                    drawLabel(1, activeSides[1], difficultyIndex % 2);

                    // When opened from screen 120, confirming only copies difficulty2 into
                    // difficultyCopy and lastVolume into lifeStep, saves, and returns before any
                    // match setup.
                    if (fontSize == 120) {
                        difficultyCopy = difficulty2;

                        lifeStep = lastVolume;

                        changeState(fontSize);

                        accessSave(true);

                        return;
                    }

                    // mode2 0 goes on to 105 with the board shape reset to its 2 / 5 / 5 preset.
                    // Other modes go to the card screen 103.
                    if (mode2 == 0) {
                        boardSize = 2;
                        boardRows = 5;
                        boardCols = 5;
                        changeState(105);
                    } else {
                        changeState(103);
                    }

                    if (SND_WIN == 4) {
                        SND_WIN = randomRange(0, 3);
                    }

                    // The timeTable entry is multiplied by 60000, so an entry of 5 gives 300000
                    // ms.
                    matchDurationMs = timeTable[lastVolume] * 60 * 1000;
                    if (mode2 == 0) {
                        hasPromotion = hasCapture = lastValue == 0;
                    }
                } else if (isKeyPressedNow(4096)) {

                    if (fontSize == 120) {
                        difficultyCopy = difficulty2;

                        lifeStep = lastVolume;
                        changeState(fontSize);

                        return;
                    }

                    // Going back in mode2 0 returns to 104; otherwise it returns to the screen
                    // stored in fontSize.
                    changeState((mode2 == 0) ? 104 : fontSize);
                }
                break;

            case 103:
                // Modes 1, 2 and 4 use a card list next to the grid, and boardChanged says which
                // one is active.
                if (mode2 == 1 || mode2 == 2 || mode2 == 4) {

                    // Code 2048 toggles between grid and list, except in mode3 0 and 6. On
                    // entering the list, the pick and scroll state are cleared, and the cursor
                    // starts at column 7 in mode2 4 or at 0 otherwise.
                    if (isKeyPressedNow(2048) && mode3 != 0 && mode3 != 6) {
                        needsRedraw = true;
                        boardChanged = !boardChanged;
                        animDelay = 176;

                        if (boardChanged) {
                            cardPicked = false;
                            hoverIndex = -1;

                            if (mode2 == 4) {
                                cursor = 7;
                            } else {
                                cursor = 0;
                            }

                            listOffset = 0;
                            highlightIndex = 0;
                        }

                        jumpTicks = clipRight;
                    }
                    // In mode3 0 and 6 the board is loaded with 32 or 56 slots and the screen is
                    // left at once. mode3 is 0 or 6 at those tests, so both conditional targets
                    // resolve to 111.
                    if (isKeyPressedNow(8192) || (isKeyPressedNow(256) && (mode3 == 0 || mode3 == 6))) {

                        needsRedraw = true;

                        if (mode3 == 0) {
                            loadLevel(false, 32);

                            changeState((mode3 > 3) ? 122 : 111);

                            return;
                        }

                        if (mode3 == 6) {
                            loadLevel(false, 56);

                            changeState(((mode3 > 3) && mode3 < 6) ? 122 : 111);

                            return;
                        }

                        // When emptyCount equals size, every slot has been filled. focus becomes
                        // selection 0, mode3 4 and 5 go to 122, and modes 0 to 3, 6 and 7 go to
                        // 111.
                        if (emptyCount == size) {
                            activeSides[0] = focus;

                            switch (mode3) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    changeState(111);
                                    break;
                                case 4:
                                case 5:
                                    changeState(122);
                                    break;
                                case 6:
                                case 7:
                                    changeState(111);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // If nothing has been placed yet and a card was taken from the grid,
                            // it is put into a random slot, which becomes focus. loadLevel then
                            // runs with the full size.
                            if (emptyCount == 0
                                    && boardChanged
                                    && !cardPicked) {
                                if (mode3 == 5) {
                                    focus = randomRange(0, size - 1);
                                    board2[focus] = (short) hoverIndex;
                                } else {
                                    focus = randomRange(0, size - 1);
                                    board2[focus] = (short) hoverIndex;
                                }

                                emptyCount++;
                            }

                            loadLevel(true, size);
                            hoverIndex = -1;
                            if (!boardChanged) {
                                boardChanged = true;
                            }
                        }
                    }
                }
                if (isKeyPressedNow(256) || (isKeyPressedNow(8192) && mode2 == 0)) {

                    // In mode2 4, board2 positions 15, 23, 31, 39, 47 and 55 (k * 8 + 7 for k from
                    // 1 to 6) are emptied before the pick.
                    if (mode2 == 4) {
                        for (int k = 1; k < 7; k++) {
                            board2[(k * 8) + 7] = -1;
                        }
                    }

                    needsRedraw = true;
                    if (mode2 == 1 || mode2 == 2 || mode2 == 4) {
                        int boardWidth = 0;
                        int boardHeight;

                        // boardHeight is the column height of the card list. It is 4 for mode3 up
                        // to 3, size / 2 for mode3 4, the blockSizes entry for mode3 5, and 8
                        // otherwise. A list position is cursor * boardHeight + highlightIndex; for
                        // example, mode3 1 with cursor 2 and row 3 gives 11.
                        if (mode3 <= 3) {
                            boardHeight = 4;
                        } else if (mode3 < 5) {
                            boardHeight = size >> 1;
                        } else if (mode3 == 5) {
                            boardHeight = blockSizes[extraSlots];
                        } else {
                            boardHeight = 8;
                        }

                        if (boardChanged) {

                            // The first press in the list stores the position and sets cardPicked.
                            // The second press swaps the stored card with the one under the cursor
                            // through swapCards.
                            if (hoverIndex == -1) {
                                hoverIndex = (cursor * boardHeight) + highlightIndex;
                                cardPicked = true;
                            } else {
                                swapCards((short) hoverIndex, (short) ((cursor * boardHeight) + highlightIndex));
                            }
                        } else {
                            // Pressing in the grid takes the card under the grid cursor and opens
                            // the list at its first column.
                            boardChanged = true;
                            hoverIndex = cellData[cameraX2][cameraY];

                            if (mode2 == 4) {
                                cursor = 7;
                            } else {
                                cursor = 0;
                            }

                            cardPicked = false;
                        }

                        updateSelection();
                    } else if (!isLocked(cellData[cameraX2][cameraY])) {
                        keyStates[moveCounter * 2] = cameraX2;
                        keyStates[(moveCounter * 2) + 1] = cameraY;
                        activeSides[moveCounter] = cellData[cameraX2][cameraY];

                        if (moveCounter == 0) {
                            moveCounter++;

                            // After the first pick, the cursor moves to a neighbour for the second
                            // pick. The next index wraps inside the range through % (boardMax -
                            // boardMin); for example, with boardMin 0 and boardMax 16, cameraY 15
                            // tries 0. The move is taken only if that cell is filled and unlocked
                            // and cameraY is not the last of its block of eight.
                            if (cellData[cameraX2][((cameraY + 1) % (boardMax - boardMin)) + boardMin] != -1
                                    && !isLocked(cellData[cameraX2][((cameraY + 1) % (boardMax - boardMin)) + boardMin])
                                    && cameraY % 8 != 7) {
                                cameraY++;
                            } else if (cameraY % 8 == 0) {
                                if (cameraX2 == 0) {
                                    cameraY += 8; // wrap to next column
                                } else {
                                    cameraY += 7; // move to the right edge of previous column
                                    cameraX2--;
                                }
                            } else {
                                cameraY--;
                            }

                            // The block start and the second pick's position are stored so that
                            // the back key can restore them, and the label for side 1 is redrawn.
                            cameraX3 = (cameraY / 8) * 8;
                            keyStates[2] = cameraX2;
                            keyStates[3] = cameraY;
                            activeSides[1] = cellData[cameraX2][cameraY];
                            drawLabel(moveCounter, activeSides[1], 0);

                            // flagP and jumpTicks are set only in mode2 0 or mode3 0; other modes
                            // return without touching them.
                            if (mode2 != 0 && mode3 != 0) {

                                return;
                            }

                            jumpTicks = clipRight;
                            flagP = true;

                            return;
                        }

                        difficultyIndex = 0;

                        // After the second pick, difficultyIndex starts at 0, or at 1 with side 1
                        // redrawn when both lastHeader entries match. The screen then goes to 104.
                        if (lastHeader[0] == lastHeader[1]) {
                            difficultyIndex = 1;
                            drawLabel(1, activeSides[1], 1);
                        }

                        updatePalette();
                        changeState(104);

                        return;
                    }
                } else if (isKeyPressedNow(4096)) {

                    boardChanged = false;
                    needsRedraw = true;
                    // Back undoes the last pick by restoring the grid cursor from keyStates. With
                    // no picks left it goes to 137 when flagCritical is set, otherwise to 101 for
                    // mode2 0 or 102 for other modes.
                    if (moveCounter > 0) {
                        moveCounter--;
                        cameraX2 = keyStates[moveCounter * 2];
                        cameraY = keyStates[(moveCounter * 2) + 1];
                        drawLabel(moveCounter, cellData[cameraX2][cameraY], 0);

                        if (mode2 == 0 || mode3 == 0) {

                            jumpTicks = clipRight;
                            flagP = true;
                        }
                    } else if (flagCritical) {
                        changeState(137);
                    } else {
                        changeState((mode2 == 0) ? 101 : 102);
                    }
                } else if (isKeyPressedNow(85)) {
                    if (mode2 == 0 || mode3 == 0) {

                        jumpTicks = clipRight;
                        flagP = true;
                    }

                    if (boardChanged) {

                        // For mode3 up to 3 and from 6 on, the list has boardHeight columns. In
                        // mode3 6 and 7, column 7 holds 2 rows, column 0 holds 8 and the others 7;
                        // otherwise each column holds 4. listOffset is cursor * column height plus
                        // how far the row is past 3; for example, mode3 6, cursor 1, row 5 gives 8
                        // + 2 = 10.
                        if (mode3 <= 3 || mode3 >= 6) {
                            int boardHeight = (mode3 >= 6) ? 8 : (size >> 2);
                            cursor = stepToward(64, 4, cursor, boardHeight, false);

                            if (cursor == 7 && mode3 >= 6) {
                                highlightIndex = stepToward(1, 16, highlightIndex, 2, true);
                            } else if (cursor == 0) {
                                highlightIndex = stepToward(1, 16, highlightIndex, (mode3 >= 6) ? 8 : 4, true);
                            } else {
                                highlightIndex = stepToward(1, 16, highlightIndex, (mode3 >= 6) ? 7 : 4, true);
                            }

                            int offset = (mode3 >= 6) ? 8 : 4;
                            listOffset = (cursor * offset) + ((highlightIndex > 3) ? (highlightIndex - 3) : 0);
                        } else if (mode3 == 5) {
                            // mode3 5 uses one column of blockSizes[extraSlots] rows. listOffset
                            // scrolls only when the row reaches an edge of the four-row window,
                            // and it wraps at both ends of the column.
                            if (isKeyPressedNow(68)) {
                                cursor = 0;
                            }

                            if (isKeyPressedNow(1) && listOffset == highlightIndex) {
                                listOffset--;

                                if (listOffset < 0) {
                                    listOffset = blockSizes[extraSlots] - 1;
                                }
                            } else if (isKeyPressedNow(16)
                                    && (listOffset == (highlightIndex - 3) || listOffset == (highlightIndex + blockSizes[extraSlots]) - 3)) {
                                listOffset++;

                                if (listOffset > blockSizes[extraSlots] - 1) {
                                    listOffset = 0;
                                }
                            }

                            highlightIndex = stepToward(1, 16, highlightIndex, blockSizes[extraSlots], true);
                        } else {
                            // mode3 4 uses two columns of size / 2 entries, and listOffset stays
                            // inside the current column's range. Switching columns keeps the
                            // position within the column: with size 32, an offset of 5 moved to
                            // column 1 becomes 16 + 5 = 21.
                            cursor = stepToward(64, 4, cursor, 2, true);

                            if (isKeyPressedNow(68)) {
                                listOffset = (cursor * (size >> 1)) + (listOffset % (size >> 1));
                            }

                            if (isKeyPressedNow(1) && listOffset == highlightIndex + (cursor * (size >> 1))) {
                                listOffset--;

                                if (listOffset < cursor * (size >> 1)) {
                                    listOffset = ((cursor + 1) * (size >> 1)) - 1;
                                }
                            } else if (isKeyPressedNow(16)
                                    && (listOffset == (highlightIndex + (cursor * (size >> 1))) - 3
                                    || listOffset == highlightIndex + (cursor * (size >> 1)) + 13)) {
                                listOffset++;

                                if (listOffset > ((cursor + 1) * (size >> 1)) - 1) {
                                    listOffset = cursor * (size >> 1);
                                }
                            }

                            highlightIndex = stepToward(1, 16, highlightIndex, (size >> 1), true);
                        }
                    } else if (moveCounter < 2) {

                        needsRedraw = true;
                        if (isKeyPressedNow(4)) {

                            // Code 4 steps the second index forward. On an empty cell, or on
                            // crossing into a new block of eight, the cursor jumps to the next
                            // block's start. The loop then walks the first index down to a filled
                            // cell, and when it reaches 0 it moves to the next block again and
                            // restores the first index.
                            int prevRow = cameraX2;
                            cameraY++;

                            if (cameraY > boardMax) {
                                cameraY = boardMin;
                            }

                            if (cellData[cameraX2][cameraY] == -1 || cameraY % 8 == 0) {
                                cameraX3 += 8;

                                if (cameraX3 > boardMax) {
                                    cameraX3 = boardMin;
                                }

                                cameraY = cameraX3;
                            }

                            while (cellData[cameraX2][cameraY] == -1) {
                                if (cameraX2 == 0) {
                                    cameraX3 += 8;

                                    if (cameraX3 > boardMax) {
                                        cameraX3 = boardMin;
                                    }

                                    cameraX2 = prevRow;
                                } else {
                                    cameraX2--;
                                }

                                cameraY = cameraX3;
                            }
                        } else if (isKeyPressedNow(64)) {

                            int prevRow = cameraX2;
                            cameraY--;

                            if (cameraY < boardMin) {
                                cameraY = boardMax;
                            }

                            // Code 64 steps back the same way. On crossing a block edge it lands
                            // on the last filled cell of the earlier block: with block start 16
                            // and 5 filled cells, cameraY becomes 16 + 5 - 1 = 20.
                            if (cellData[cameraX2][cameraY] == -1 || (cameraY + 1) % 8 == 0) {
                                cameraX3 -= 8;

                                if (cameraX3 < boardMin) {
                                    cameraX3 = boardMax - 7;
                                }

                                cameraY = cameraX3;

                                while (cellData[cameraX2][cameraY] == -1) {
                                    if (cameraX2 == 0) {
                                        cameraX3 -= 8;

                                        if (cameraX3 < boardMin) {
                                            cameraX3 = boardMax - 7;
                                        }

                                        cameraX2 = prevRow;
                                    } else {
                                        cameraX2--;
                                    }

                                    cameraY = cameraX3;
                                }

                                int count = 0;

                                for (int k = 0; k < 8; k++) {
                                    if (cellData[cameraX2][cameraX3 + k] != -1) {
                                        count++;
                                    }
                                }

                                cameraY = (cameraX3 + count) - 1;
                            }
                        } else if (isKeyPressedNow(1)) {
                            // Codes 1 and 16 move the first index among the filled cells of the
                            // four counted from cameraY3, wrapping at both ends. For example, with
                            // base 0 and 3 filled cells, moving left from 0 gives 2.
                            int count = 0;

                            for (int k = 0; k < 4; k++) {
                                if (cellData[cameraY3 + k][cameraY] != -1) {
                                    count++;
                                }
                            }

                            if (--cameraX2 - cameraY3 < 0) {
                                cameraX2 = (cameraY3 + count) - 1;
                            }
                        } else if (isKeyPressedNow(16)) {
                            int count = 0;

                            for (int k = 0; k < 4; k++) {
                                if (cellData[cameraY3 + k][cameraY] != -1) {
                                    count++;
                                }
                            }

                            if (++cameraX2 - cameraY3 > count - 1) {
                                cameraX2 = cameraY3;
                            }
                        }

                        // The label and the current selection follow the cursor after every move.
                        drawLabel(moveCounter, cellData[cameraX2][cameraY], 0);
                        activeSides[moveCounter] = cellData[cameraX2][cameraY];
                    }
                } else if (isKeyPressedNow(130)) {
                    if (mode2 == 0 || mode3 == 0) {

                        jumpTicks = clipRight;
                        flagP = true;
                    }

                    // Codes 2 and 128 jump a whole block of eight forward or back, and only when
                    // the range spans more than one block. The first index is reset to 0, and
                    // blocks whose first cell at index 0 is empty are skipped.
                    if (moveCounter < 2 && boardMax - boardMin > 7) {

                        needsRedraw = true;
                        if (isKeyPressedNow(2)) {
                            cameraY = cameraX3 + 8;

                            if (cameraY > boardMax) {
                                cameraY = boardMin;
                            }

                            cameraX2 = 0;
                            while (cellData[cameraX2][cameraY] == -1) {

                                cameraY += 8;

                                if (cameraY > boardMax) {
                                    cameraY = boardMin;
                                }
                            }
                        } else if (isKeyPressedNow(128)) {
                            cameraY = cameraX3 - 8;

                            if (cameraY < boardMin) {
                                cameraY = boardMax - 7;
                            }

                            cameraX2 = 0;

                            while (cellData[cameraX2][cameraY] == -1) {

                                cameraY -= 8;

                                if (cameraY < boardMin) {
                                    cameraY = boardMax - 7;
                                }
                            }
                        }

                        // The first-index base is set to 0 (cameraX2 after the jump), and the
                        // block start is set to the landing position.
                        cameraY3 = cameraX2;
                        cameraX3 = cameraY;
                        drawLabel(moveCounter, cellData[cameraX2][cameraY], 0);
                        activeSides[moveCounter] = cellData[cameraX2][cameraY];
                    }
                }
                break;

            case 104:
                if (isKeyPressedNow(8448)) {

                    updatePalette();

                    // Without flagCritical or flagT, mode2 0 goes on to 102, and other modes reset
                    // the board shape and go to 105. With either flag set, the match starts
                    // directly through setScreen(6) with a random menuIndex2.
                    if (!flagCritical && !flagT) {
                        if (mode2 == 0) {
                            changeState(102);
                        } else {
                            boardSize = 2;
                            boardRows = 5;
                            boardCols = 5;
                            changeState(105);
                        }
                    } else {
                        gameMode = 0;
                        menuIndex2 = randomRange(0, 1);
                        setScreen(6);
                    }

                    if (mode2 == 4 && level < 15) {
                        // Both arms fill the 42 entries of saveData and cardIds with j % 21. Then
                        // every boardCells entry is emptied and both count pairs are reset to 3.
                        for (int j = 0; j < 42; j++) {
                            saveData[j] = (byte) (j % 21);
                            cardIds[j] = saveData[j];
                        }
                    } else {
                        for (int j = 0; j < 42; j++) {
                            saveData[j] = (byte) (j % 21);
                            cardIds[j] = saveData[j];
                        }
                    }

                    for (int j = 0; j < boardCells.length; j++) {
                        boardCells[j] = -1;
                    }

                    colorB[0] = (baseCounts[0] = 3);

                    colorB[1] = (baseCounts[1] = 3);

                } else if (isKeyPressedNow(4096)) {
                    // Back returns to 101 or 103 in mode2 0 (by flagT), and to 116 in modes 1, 2
                    // and 4.
                    if (mode2 == 0) {
                        changeState(flagT ? 101 : 103);
                    } else if (mode2 == 1 || mode2 == 2 || mode2 == 4) {

                        changeState(116);
                    }
                } else if (isKeyPressedNow(68)) {

                    // Code 64 steps the index down, and other keys of code 68 step it up; the
                    // result goes through wrapIndex with bound 4. Both labels are redrawn: in
                    // mode2 0 the selections are used directly, in other modes through board2.
                    difficultyIndex = isKeyPressedNow(64)
                            ? --difficultyIndex
                            : ++difficultyIndex;
                    difficultyIndex = wrapIndex(difficultyIndex, 4);
                    drawLabel(0, (mode2 == 0) ? activeSides[0] : board2[activeSides[0]], difficultyIndex / 2);
                    drawLabel(1, (mode2 == 0) ? activeSides[1] : board2[activeSides[1]], difficultyIndex % 2);
                }
                break;

            case 105:
                if (isKeyPressedNow(2048)) {
                    needsRedraw2 = !needsRedraw2;
                }

                // Before leaving, the home shifts are derived from the board shape. Preset 2 uses
                // minY and margin, -4 and 8. Other shapes use (5 - boardRows) * 2 and (boardCols -
                // 5) * 2; for example, rows 7 and cols 3 give -4 and -4.
                if (isKeyPressedNow(12544)) {
                    if (boardSize == 2) {
                        GameState.home.attackShift = minY;
                        GameState.home.defenseShift = margin;
                    } else {
                        GameState.home.attackShift = (5 - boardRows) << 1;
                        GameState.home.defenseShift = (boardCols - 5) << 1;
                    }

                    // Confirm opens 51 with canNavigate set, so the first key there only resets
                    // that list's cursor. This branch runs only without closeOnExit, so its target
                    // is 51.
                    if (isKeyPressedNow(8448) && !closeOnExit) {
                        changeState(closeOnExit ? 3 : 51);

                        if (!closeOnExit) {
                            canNavigate = true;
                        }
                    } else if (isKeyPressedNow(4096)) {

                        changeState(closeOnExit ? 3 : ((mode2 == 0) ? 102 : 104));
                    }
                }

                // On cursor 0, code 4 steps cursorRow up and other keys of code 68 step it down.
                // The result goes through wrapIndex with bound randomSeed and is applied with
                // setFormation.
                if (cursor == 0 && isKeyPressedNow(68)) {

                    cursorRow = isKeyPressedNow(4)
                            ? ++cursorRow
                            : --cursorRow;
                    cursorRow = wrapIndex(cursorRow, randomSeed);
                    GameState.home.setFormation(cursorRow);
                    needsRedraw = true;
                }

                if (cursor == 1) {
                    boardSize = stepToward(64, 4, boardSize, 5, false);

                    // Each preset keeps boardRows + boardCols at 10: 4 gives 10 and 0, 3 gives 7
                    // and 3, 2 gives 5 and 5, 1 gives 3 and 7, and 0 gives 0 and 10.
                    if (boardSize == 4) {
                        boardCols = 0;
                        boardRows = 10;
                    } else if (boardSize == 3) {
                        boardCols = 3;
                        boardRows = 7;
                    } else if (boardSize == 2) {
                        boardRows = 5;
                        boardCols = 5;
                    } else if (boardSize == 1) {
                        boardCols = 7;
                        boardRows = 3;
                    } else if (boardSize == 0) {
                        boardCols = 10;
                        boardRows = 0;
                    }
                }

                if (cursor == 2) {
                    // The manual rows on cursor 2 stay between 0 and 10, and the other value is
                    // set to 10 minus it, so the sum stays 10. Cursor 3 does the same with the
                    // values swapped.
                    if (isKeyPressedNow(4) && boardRows < 10) {
                        boardRows++;
                    } else if (isKeyPressedNow(64) && boardRows > 0) {
                        boardRows--;
                    }

                    boardCols = 10 - boardRows;
                } else if (cursor == 3) {
                    if (isKeyPressedNow(4) && boardCols < 10) {
                        boardCols++;
                    } else if (isKeyPressedNow(64) && boardCols > 0) {
                        boardCols--;
                    }

                    boardRows = 10 - boardCols;
                }

                cursor = stepToward(1, 16, cursor, 2, true);
                break;

            case 106:
                if (isKeyPressedNow(8448)) {

                    hasCaptureFlag = false;
                    autoTimer = 0;

                    if (mode2 == 0) {
                        changeState(101);

                        // In mode2 0 the aux counters of selection 0 are bumped: offset 0 when
                        // home scored more, 1 on a tie, 2 otherwise.
                        if (GameState.home.score > GameState.away.score
                                && (aux[(activeSides[0] * 3)] & 255) < 255) {
                            aux[(activeSides[0] * 3)]++;
                        } else if (GameState.home.score == GameState.away.score
                                && (aux[(activeSides[0] * 3) + 1] & 255) < 255) {
                            aux[(activeSides[0] * 3) + 1]++;
                        } else if ((aux[(activeSides[0] * 3) + 2] & 255) < 255) {
                            aux[(activeSides[0] * 3) + 2]++;
                        }
                    } else {
                        // centerWeight is 3, 2 or 1 for home above, equal or below. Index 3 * id +
                        // 3 - centerWeight therefore bumps offsets 0, 1 and 2 in the same layout
                        // as mode2 0.
                        if (GameState.home.score > GameState.away.score) {
                            centerWeight = 3;
                        } else if (GameState.home.score == GameState.away.score) {
                            centerWeight = 2;
                        } else {
                            centerWeight = 1;
                        }

                        if (levels == null) {
                            levels = new byte[10];
                        }

                        for (int j = 0; j < 10; j++) {
                            // Round 0 seeds each entry with randomRange(-1, 1) * 100. Later rounds
                            // average in a new step: (r * 100 + old * level) / (level + 1). For
                            // example, level 3, old 50 and r 1 give 250 / 4 = 62.
                            if (level == 0) {
                                levels[j] = (byte) (randomRange(-1, 1) * 100);
                            } else {
                                byte r = (byte) randomRange(-1, 1);
                                levels[j] = (byte) ((r * 100 + levels[j] * level) / (level + 1));
                            }
                        }

                        if ((aux[(3 * board2[activeSides[0]]) + 3 - centerWeight] & 255) < 255) {
                            aux[(3 * board2[activeSides[0]]) + 3 - centerWeight]++;
                        }

                        if (mode2 == 1) {
                            initBoardStats();

                            // For mode3 3 the level steps through a flagAm cycle. Levels 3 to 5
                            // first set flagAm and stay, then advance on the next pass. Level 2
                            // sets flagAm and then counts down, 2 to 1 to 0, after which level 0
                            // with flagAm jumps to 3 and clears the flag.
                            if (mode3 == 3) {
                                if (level == 0 && flagAm) {
                                    level = level + 3;

                                    flagAm = false;
                                } else if (level == 2
                                        || (level < 2 && level >= 0 && flagAm)) {
                                    if (flagAm) {
                                        level--;
                                    }

                                    flagAm = true;
                                } else {
                                    if (level <= 2
                                            || level >= 6
                                            || flagAm) {
                                        level++;

                                        flagAm = false;
                                    } else if (!flagAm) {
                                        flagAm = true;
                                    }
                                }
                            } else {
                                level++;
                            }

                            // With phase2 1, level 3 is skipped and play goes straight to 4.
                            if (level == 3 && phase2 == 1) {
                                level++;
                            }
                        } else if (mode2 == 4) {
                            updateStatsForDepth();
                            level++;
                        } else {
                            level++;

                            if (mode3 == 5) {
                                countAllMarks();
                            } else {
                                countMarks();
                            }
                        }
                    }

                    // Mode2 1 and 4 continue on 115, mode2 2 pauses and goes to 122, and the rest
                    // return to 101. Settings are saved in every case.
                    if (mode2 == 1 || mode2 == 4) {
                        changeState(115);
                    } else if (mode2 == 2) {
                        paused = true;

                        changeState(122);
                    } else {
                        changeState(101);
                    }

                    accessSave(true);
                }

                // Code 2048 toggles hasCaptureFlag, except while flagCritical is set. While the
                // flag is set, autoTimer is stepped each call.
                if (isKeyPressedNow(2048) && !flagCritical) {
                    hasCaptureFlag = !hasCaptureFlag;
                }

                if (hasCaptureFlag) {
                    autoTimer = stepToward(4, 4, autoTimer, 2, true);
                }

                break;

            case 110:
                cursor = stepToward(1, 16, cursor, 2, true);

                // Back goes to 101 for mode3 6, otherwise to the mode list 129.
                if (isKeyPressedNow(4096)) {
                    if (mode3 == 6) {
                        changeState(101);
                    } else {
                        changeState(129);
                    }
                } else if (isKeyPressedNow(8448)) {
                    if (cursor == 0) {
                        // size is set by mode before the boards are allocated or built. mode3 2
                        // uses 16, other modes up to 3 use 32, mode3 4 uses 32 - phase2 * 16,
                        // mode3 5 uses the blockSizes entry, and from 6 on size is 56.
                        if (mode3 <= 3) {

                            if (mode3 == 2) {
                                size = 16;
                            } else {
                                size = 32;
                            }

                            resetState();

                            hasSave = false;
                            flagAm = false;
                            changeState(123);

                        } else if (mode3 < 6) {
                            dirty = true;
                            optionIndex = 3;

                            if (mode3 != 5) {
                                size = 32 - (phase2 * 16);
                            } else {
                                size = blockSizes[extraSlots];
                            }

                            allocBoards();

                            resetValues();
                            clearCells();

                            if (mode3 == 5) {
                                buildBoardB();

                                changeState(123);
                            } else {
                                buildBoardA();

                                changeState(123);
                            }
                        } else {
                            size = 56;

                            resetState();

                            hasSave = false;
                            flagAm = false;

                            allocBoards();
                            buildBoardA();

                            changeState(123);
                        }

                        // fontSize 110 marks this screen as the caller of 102. The menu state is
                        // cleared after the board is built.
                        fontSize = 110;
                        flagM2 = true;
                        optionIndex = 3;

                        clearMenuState();
                    } else if (confirmFlag && level >= 0) {
                        changeState(114);

                        drawLabel(0, board2[focus], 0);
                    }
                }

                break;

            case 111:
                // Levels 0 to 2 pair focus with a fixed partner. Level 0 swaps 2k and 2k + 1, so 5
                // gives 4. Level 1 shifts by 2 inside groups of four, so 5 gives 7 and 6 gives 4.
                // Level 2 mirrors inside the group, so 5 gives 4 + 3 - 1 = 6.
                if (level == 0) {
                    shapeMax = focus + ((focus % 2 == 0) ? 1 : -1);
                } else if (level == 1) {
                    if ((focus % 4) / 2 == 0) {
                        shapeMax = (byte) (focus + 2);
                    } else {
                        shapeMax = (byte) (focus - 2);
                    }
                } else if (level == 2) {
                    shapeMax = (byte) (((focus >> 2) * 4) + 3 - (focus % 4));
                } else if (level < 7) {
                    if (confirmPending2 && (mode3 != 3 || (mode3 == 3 && !flagAm))) {
                        changeState(112);

                        return;
                    }

                    int index;

                    // Levels 3 to 6 search flagsA from columnData[level - 3] for focus, over
                    // indexTable[7 - level] entries. The partner is the other member of the even
                    // and odd pair found.
                    for (index = 0; index < indexTable[7 - level] && flagsA[columnData[level - 3] + index] != focus; index++) {
                    }

                    shapeMax = flagsA[columnData[level - 3] + index + ((index % 2 == 0) ? 1 : -1)];
                } else if (level == 8) {
                    // Level 8 ends the run. centerWeight 1 goes to 112; otherwise the level is set
                    // to -1, the screen goes to 113, and the slot header, the "cl_sav" state for
                    // this mode3, the settings and the lock bits are saved in that order.
                    if (centerWeight == 1) {
                        changeState(112);

                        return;
                    }

                    level = -1;

                    changeState(113);
                    saveSlotHeader();
                    persistState(true, new StringBuffer().append("cl_sav").append(mode3).toString());
                    accessSave(true);
                    saveLockBits(true);

                    return;
                }

                activeSides[1] = shapeMax;

                // The partner becomes selection 1, and its label is drawn only when its slot is
                // filled.
                if (board2[activeSides[1]] != -1) {
                    drawLabel(1, board2[activeSides[1]], 0);
                }

                changeState(114);
                break;

            case 112:
                if (isKeyPressedNow(8448)) {
                    changeState(101);
                }
                break;

            case 113:
                if (isKeyPressedNow(8448)) {
                    // While paused, the first confirm only sets confirmPending; the next one
                    // completes the save. When not paused, a single confirm is enough.
                    if (confirmPending || !paused) {
                        int mode = mode3;
                        counter = mode;
                        // The board2 id of selection 0 is split into two bytes, so id 300 stores
                        // 44 and 1.
                        pairFlags[mode * 3] = 1;
                        pairFlags[(mode * 3) + 1] = (byte) (board2[activeSides[0]] & 255);
                        pairFlags[(mode * 3) + 2] = (byte) ((board2[activeSides[0]] & 65280) >> 8);

                        changeState((mode3 > 3 && mode3 < 6) ? 123 : 101);

                        // mode3 5 saves under a key with extraSlots appended, for example
                        // "cl_sav52" for slot 2. Other modes use "cl_sav" plus mode3.
                        if (mode3 == 5) {
                            persistState(true, new StringBuffer().append("cl_sav").append(mode3).append(extraSlots).toString());
                        } else {
                            persistState(true, new StringBuffer().append("cl_sav").append(mode3).toString());
                        }

                        currentLevel = null;

                        confirmPending = false;
                        paused = false;
                    } else {
                        confirmPending = true;
                    }
                }
                break;

            case 114:
            case 126:
                // By precedence, category cycles from 0 to 3 when flagAm is set, or when level is
                // above 0 and is not level 15 in mode2 4.
                if (isKeyPressedNow(2048)
                        && (level > 0
                        && (level != 15 || mode2 != 4)
                        || flagAm)) {
                    category = ++category % 4;
                    highlightIndex = 0;
                }

                if (isKeyPressedNow(8448)) {
                    if (currentScreen == 114) {
                        if (mode2 == 1) {
                            // In mode2 1 both capture flags are set from level 3 on, unless this
                            // is mode3 3 without flagAm at a level other than 6. Level 7 moves to
                            // 8 and returns to 111, which then ends the run.
                            hasPromotion = hasCapture = (level > 2
                                    && (mode3 != 3
                                    || flagAm
                                    || level == 6));

                            if (level == 7) {
                                level++;

                                changeState(111);
                            } else {
                                changeState(116);

                                buildMoves();

                                hasSave = level >= 3;
                            }
                        } else if (mode2 == 4) {
                            // In mode2 4 the flags are set above level 17. Level 18 moves to 19
                            // and returns to 111.
                            hasPromotion = hasCapture = level > 17;

                            if (level == 18) {
                                level++;

                                changeState(111);
                            } else {
                                changeState(116);

                                buildLevelMoves();

                                hasSave = level > 17;
                            }
                        } else if ((level == (size >> 1) - 1 && mode3 != 5)
                                || (level == (blockSizes[extraSlots] - 1) * 2 && mode3 == 5)) {
                            level++;

                            changeState(122);
                        } else {
                            changeState(116);
                            if (mode3 == 5) {
                                locateAllCells();
                            } else {
                                locateCells();
                            }
                        }

                        // The human side follows playerTurn, and the CPU takes the other side.
                        GameState.humanSide = (playerTurn ? 0 : 1);
                        GameState.cpuSide = (1 - GameState.humanSide);
                    } else {
                        // Screen 126 builds moves and advances only at levels 14 and 18 in mode2
                        // 4. It then resets category and goes to 112 or 111.
                        if (mode2 == 4 && (level == 14 || level == 18)) {
                            buildLevelMoves();
                            level++;
                        }

                        category = 0;

                        changeState((confirmPending2 ? 112 : 111));
                    }
                } else if (isKeyPressedNow(4096) && currentScreen == 114) {
                    changeState(101);
                }

                // While category is above 0, the left and right keys move highlightIndex between 0
                // and 6, and the cursor handling below is skipped.
                if (category > 0) {
                    if (isKeyPressedNow(1)) {
                        highlightIndex = (highlightIndex <= 0) ? 0 : --highlightIndex;
                    } else if (isKeyPressedNow(16)) {
                        highlightIndex = (highlightIndex >= 6) ? 6 : ++highlightIndex;
                    }
                    break;
                }

                if (mode2 == 1) {
                    cursor = stepToward(64, 4, cursor, size >> 2, false);
                } else if (mode2 == 2) {
                    // In mode2 2 a column change rebuilds the moves with buildMoves2. mode3 5
                    // keeps a single column and only moves the row.
                    int prevCursor = cursor;

                    if (mode3 == 5) {
                        highlightIndex = stepToward(1, 16, highlightIndex, blockSizes[extraSlots] - 3, true);
                    } else {
                        highlightIndex = stepToward(1, 16, highlightIndex, (size >> 1) - 3, true);
                        cursor = stepToward(64, 4, cursor, 2, false);

                        if (prevCursor != cursor) {
                            buildMoves2();
                        }
                    }
                } else {
                    cursor = stepToward(64, 4, cursor, (level > 14) ? 4 : 8, false);
                    if (level < 15) {
                        if (cursor == 0) {
                            highlightIndex = stepToward(1, 16, highlightIndex, 5, true);
                        } else {
                            highlightIndex = stepToward(1, 16, highlightIndex, 4, true);
                        }
                    }
                }

                // Codes 64 and 4 put the row back to 0, except in mode3 5.
                if ((isKeyPressedNow(64) || isKeyPressedNow(4)) && mode3 != 5) {
                    highlightIndex = 0;
                }

                break;

            case 115:
                if (isKeyPressedNow(8448)) {
                    cursor = 0;

                    // The extra screen 126 opens at level 3 + phase2 % 2 in mode2 1 without flagAm
                    // (level 4 when phase2 is 1), and at levels 14 and 18 in mode2 4.
                    if ((level == 3 + (phase2 % 2) && mode2 == 1 && !flagAm)
                            || ((level == 14 || level == 18) && mode2 == 4)) {
                        changeState(126);
                    } else if (confirmPending2 && level > 17 && level < 22 && mode3 > 5) {
                        changeState(112);
                    } else if (level == 22 && mode3 != 5) {
                        if (centerWeight == 1) {
                            changeState(112);

                            return;
                        }

                        level = -1;

                        changeState(113);
                        saveSlotHeader();
                        persistState(true, new StringBuffer().append("cl_sav").append(mode3).toString());
                        accessSave(true);
                        saveLockBits(true);
                    } else {
                        paused = true;
                        changeState((mode2 == 1) ? 111 : 114);
                    }
                }
                break;

            case 116:
                if (isKeyPressedNow(4096)) {
                    changeState(114);
                } else if (isKeyPressedNow(8448)) {
                    // From mode3 6 on, before level 14, an empty slot on either side means no
                    // match is played. The CPU side's slot is checked first, that side's card is
                    // marked with -1 in column 1, and the level advances to 115.
                    if (level < 14
                            && mode3 > 5
                            && (board2[activeSides[1 - GameState.humanSide]] == -1 || board2[activeSides[GameState.humanSide]] == -1)) {
                        if (board2[activeSides[1 - GameState.humanSide]] == -1) {
                            cardStates[activeSides[1 - GameState.humanSide]][1] = -1;
                        } else {
                            cardStates[activeSides[GameState.humanSide]][1] = -1;
                        }

                        centerWeight = 0;

                        updateStatsForDepth();

                        level++;

                        changeState(115);
                    } else if (activeSides[1] == -1 && mode3 == 5) {
                        centerWeight = 0;

                        level++;

                        countAllMarks();

                        changeState(122);
                    } else {
                        // Otherwise every value is rolled again, with SND_MOVE following hitBoxW,
                        // and the match setup continues on 104.
                        SND_WIN = randomRange(0, 3);

                        SND_CAPTURE = randomRange(0, 2);

                        int roll = randomRange(0, 9);
                        hitBoxW = (roll == 1) ? 1 : ((roll % 5) == 0) ? 2 : 0;
                        SND_MOVE = (hitBoxW > 0) ? 1 : 0;

                        changeState(104);
                    }
                }
                break;

            case 119:
                if (isKeyPressedNow(4352)) {
                    changeState(101);
                }
                break;

            case 120:
                // The number of items depends on closeOnExit and the match mode. In gameMode 2 or
                // 6 the page is offset by 3, so the two items map to pages 3 and 4; for example,
                // cursor 1 gives page 4 and confirming opens 121.
                boolean matchMenu = gameMode == 2 || gameMode == 6;
                int audioPage = cursor = stepToward(1, 16, cursor, closeOnExit ? matchMenu ? 2 : 5 : 7, true);

                if (gameMode == 2 || gameMode == 6) {
                    audioPage += 3;
                }

                if (isKeyPressedNow(68)) {
                    if (audioPage == 0) {
                        sfxEnabled = !sfxEnabled;
                    } else if (audioPage == 1) {
                        isEnabled = !isEnabled;
                    } else if (audioPage == 2) {
                        flashOn = !flashOn;
                    } else if (audioPage == 3) {
                        // Turning blinkOn off stops the current track and ignores any exception
                        // from stopping; turning it on plays track 9.
                        blinkOn = !blinkOn;

                        if (!blinkOn) {
                            try {
                                stopCurrentTrack();
                            } catch (Exception e) {
                            }
                        } else {
                            playTrack(9);
                        }
                    }
                }

                if (isKeyPressedNow(8448)) {
                    accessSave(true);

                    if (audioPage >= 4) {
                        if (audioPage == 4) {
                            changeState(121);
                        } else if (audioPage == 5) {
                            changeState(125);
                        } else if (audioPage == 6) {
                            // fontSize is set after changeState(102). The value 120 is read on
                            // later calls of screen 102, so it returns here.
                            changeState(102);
                            fontSize = 120;
                        }
                    }
                }

                // Settings are saved on leaving. The screen returns to 3 under closeOnExit,
                // otherwise to 101.
                if (isKeyPressedNow(4096)) {
                    accessSave(true);

                    if (closeOnExit) {
                        changeState(3);
                    } else {
                        changeState(101);
                    }
                }
                break;

            case 121:
                if (isKeyPressedNow(4352)) {
                    changeState(120);
                }
                break;

            case 122:
                // Outside mode3 5, the last round is level size / 2. The cells are sorted, then
                // board2 entries at moveTable slots 14 and 17 are swapped, and so are those at 15
                // and 16.
                if (mode3 != 5 && level == size >> 1) {
                    sortCells();

                    short idA = board2[moveTable[14]];
                    short idB = board2[moveTable[15]];
                    short idC = board2[focus];

                    board2[moveTable[14]] = board2[moveTable[17]];
                    board2[moveTable[15]] = board2[moveTable[16]];
                    board2[moveTable[17]] = idA;
                    board2[moveTable[16]] = idB;

                    // The card that was at focus before the swap is found again by id, so focus
                    // and selection 0 point to its new position.
                    for (int k = 0; k < size; k++) {
                        if (idC == board2[k]) {
                            activeSides[0] = k;
                            focus = k;
                            break;
                        }
                    }

                    clearMenuState();
                    clearCells();

                    level = 0;
                    optionIndex = 0;
                    dirty = false;
                    flagM2 = false;

                    // finalIndex 0 saves and goes to 113. Values 14 and 15 set optionIndex to -1,
                    // values 16 and 17 set it to 2, and the screen then goes to 123.
                    if (finalIndex == 0) {
                        optionIndex = 1;

                        changeState(113);
                        saveSlotHeader();
                        persistState(true, new StringBuffer().append("cl_sav").append(mode3).toString());
                        accessSave(true);
                        saveLockBits(true);
                        break;
                    } else if (finalIndex == 14 || finalIndex == 15) {
                        optionIndex = -1;
                    }

                    if (finalIndex == 16 || finalIndex == 17) {
                        optionIndex = 2;
                    }

                    changeState(123);
                } else if (mode3 == 5 && level == ((blockSizes[extraSlots] - 1) * 2) + 1) {
                    sortCellsSmall();

                    short idB = board2[focus];
                    for (int k = 0; k < size; k++) {
                        if (idB == board2[k]) {
                            activeSides[0] = k;
                            focus = k;
                            break;
                        }
                    }

                    clearMenuState();
                    clearCells();

                    level = 0;
                    optionIndex = 0;
                    dirty = false;
                    flagM2 = false;

                    if (finalIndex == 0) {
                        optionIndex = 1;

                        changeState(113);
                        saveSlotHeader();
                        persistState(true, new StringBuffer().append("cl_sav").append(mode3).append(extraSlots).toString());
                        accessSave(true);
                        saveLockBits(true);
                    } else {
                        changeState(123);
                    }
                } else if (level == 0) {
                    if (mode3 == 5) {
                        locateAllCells();
                    } else {
                        locateCells();
                    }

                    changeState(114);
                } else {
                    if (mode3 == 5) {
                        sortCellsSmall();
                    } else {
                        sortCells();
                    }

                    changeState(115);
                }
                break;

            case 124:
                if (isKeyPressedNow(8448) && !autoCycle) {
                    // Cursor 0 starts a delay timed by animFrame2. When more than 10 frames have
                    // passed, endingIndex 0 resets the game data and endingIndex 1 shuts down.
                    if (cursor == 0) {
                        pressStartTick = animFrame2;

                        autoCycle = true;
                    } else {
                        changeState((closeOnExit) ? 3 : 101);
                    }
                }

                if (animFrame2 - pressStartTick > 10 && autoCycle) {
                    autoCycle = false;

                    if (endingIndex == 0) {
                        resetAnimation();

                        for (int j = 0; j < 42; j++) {
                            // Every cardIds entry gets j % 21, and boardCells entries are emptied
                            // only while j is below that array's length.
                            cardIds[j] = (byte) (j % 21);

                            if (j < boardCells.length) {
                                boardCells[j] = -1;
                            }
                        }

                        limit = (gameMode == 2) ? 131 : 101;
                        closeOnExit = false;
                        dialogOpen = false;
                    } else {
                        shutdown();
                    }
                }

                cursor = stepToward(1, 16, cursor, 2, true);
                break;

            case 125:
                if (isKeyPressedNow(4352)) {
                    changeState(120);
                    currentLevel = null;
                }
                break;

            case 129:
                fontSize = 129;
                // The list has 2 items when bonusTimer is 1 or 9, and 3 otherwise.
                cursor = stepToward(1, 16, cursor, (bonusTimer == 1 || bonusTimer == 9) ? 2 : 3, true);

                if (isKeyPressedNow(8448)) {
                    level = 0;

                    // bonusTimer picks the mode family. 0 gives mode2 1 with mode3 cursor + 1, and
                    // phase2 1 when mode3 is 2. 1 gives mode2 2 with mode3 cursor + 4 and size 32.
                    // 9 gives mode2 4 with mode3 cursor + 6.
                    if (bonusTimer == 0) {
                        mode2 = 1;
                        mode3 = cursor + 1;

                        if (mode3 == 2) {
                            phase2 = 1;
                        } else {
                            phase2 = 0;
                        }
                    } else if (bonusTimer == 1) {
                        phase2 = 0;
                        mode3 = cursor + 4;
                        mode2 = 2;
                        size = 32;
                        finalIndex = 0;

                        if (mode3 != 5) {
                            allocBoards();
                        }
                    } else if (bonusTimer == 9) {
                        mode2 = 4;
                        mode3 = cursor + 6;
                        phase2 = 1;
                    }

                    confirmFlag = false;
                    // mode3 5 first chooses a block size on 138; the others go to 110.
                    changeState((mode3 == 5) ? 138 : 110);
                }

                if (isKeyPressedNow(4096)) {
                    changeState((bonusTimer == 9) ? 101 : 137);
                }
                break;

            case 131:
                if (isKeyPressedNow(8448)) {
                    if (SND_LOSE == 5) {
                        SND_LOSE = randomRange(0, 4);
                    }

                    drawLabel(0, 10, 0);
                    drawLabel(1, 10, 0);

                    // Cursor 2 sets gameMode 2 and leaves matchType as it was. Other entries set
                    // gameMode 6 and store the cursor as matchType. opponentMode is 2 for
                    // matchType 0 and 1 otherwise.
                    if (cursor == 2) {
                        gameMode = 2;
                    } else {
                        gameMode = 6;
                        GameState.matchType = cursor;
                    }

                    menuIndex2 = randomRange(0, 1);
                    setScreen(6);

                    if (GameState.matchType == 0) {
                        GameState.opponentMode = 2;
                    } else {
                        GameState.opponentMode = 1;
                    }
                } else if (isKeyPressedNow(4096)) {
                    changeState(101);
                }
                break;

            case 134:
                cursor = stepToward(64, 4, cursor, 14, true);

                if (isKeyPressedNow(8448)) {
                    frameBufW = cursor;
                    cursor = 0;
                    frameBufDepth = 0;
                    frameBufReady = false;

                    // Each levelData record is 12 entries long, and entry 7 gives the number of
                    // options for the chosen item. More than one option enables cycling on 135.
                    frameBufH = levelData[(frameBufW * 12) + 7];

                    if (frameBufH > 1) {
                        frameBufReady = true;
                    }

                    // Item 0 sets fadeLevel 1 and starts the intro transition; other items set
                    // fadeLevel 0.
                    if (frameBufW == 0) {
                        fadeLevel = 1;

                        GameState.trainingMode = false;

                        GameHub.introTransition.start(0, true);
                    } else {
                        fadeLevel = 0;
                    }

                    changeState(135);

                    // autoSave makes screen 51 use its short 11-entry list.
                    autoSave = true;
                    GameState.trainingMode = false;
                    gameMode = 0;

                    resetUnitsNow();
                }

                if (isKeyPressedNow(4096)) {
                    changeState(101);
                }
                break;

            case 135:
                // With several options, code 17 cycles the cursor through frameBufH values, and
                // frameBufDepth follows it.
                if (frameBufReady && isKeyPressedNow(17)) {
                    cursor = wrapIndex(++cursor, frameBufH);
                    frameBufDepth = cursor;
                }

                if (isKeyPressedNow(8448)) {

                    aiDirection = 0;
                    if (frameBufW == 0) {
                        fadeLevel = 1;

                        GameState.trainingMode = false;

                        GameHub.introTransition.start(0, true);
                    } else {
                        fadeLevel = 0;
                    }

                    setScreen(6);
                }

                if (isKeyPressedNow(4096)) {
                    changeState(134);

                    // Back resets the state of the first 11 units of both teams, but only when the
                    // home team has a first unit.
                    if (GameState.home != null && GameState.home.units[0] != null) {
                        for (int j = 0; j < 11; j++) {
                            Unit unit = GameState.home.units[j];

                            GameState.away.units[j].state = (unit.state = 0);
                        }
                    }
                }

                if (isKeyPressedNow(32768) || isKeyPressedNow(4)) {

                    // Codes 32768 and 4 flip blinkFrame2 between 0 and 1.
                    blinkFrame2++;

                    if (blinkFrame2 > 1) {
                        blinkFrame2 = 0;
                    }

                    needsRedraw = true;
                }
                break;

            case 136:
                if (isKeyPressedNow(8448)) {
                    changeState(134);
                }
                break;

            case 137:
                if (isKeyPressedNow(16)) {
                    cursor = wrapIndex(++cursor, 3);
                } else if (isKeyPressedNow(1)) {
                    cursor = wrapIndex(--cursor, 3);
                } else if (isKeyPressedNow(8448)) {

                    // Confirming clears flagCritical and flagT and gives the turn to the player.
                    // The choices then go: 0 to the mode list with bonusTimer 0, 1 to mode2 2 with
                    // bonusTimer 1, 2 to a quick mode2 0 match.
                    flagCritical = false;
                    flagT = false;
                    playerTurn = true;

                    if (cursor == 0) {
                        bonusTimer = 0;

                        changeState(129);
                    } else if (cursor == 1) {
                        level = 0;
                        mode2 = 2;
                        hasCapture = (hasPromotion = false);
                        bonusTimer = 1;

                        changeState(129);
                    } else if (cursor == 2) {

                        // flagCritical makes back on 103 return here and makes 104 start the match
                        // directly. The match length uses the first timeTable entry.
                        flagCritical = true;
                        mode2 = 0;

                        matchDurationMs = timeTable[0] * 60 * 1000;

                        hasPromotion = (hasCapture = true);

                        changeState(103);
                    }
                } else if (isKeyPressedNow(4096)) {

                    changeState(101);
                }
                break;

            case 138:
                cursor = stepToward(1, 16, cursor, 5, true);

                if (isKeyPressedNow(8448)) {
                    // The chosen block size is kept in extraSlots and the boards are allocated
                    // before 110 sets the size.
                    extraSlots = cursor;
                    finalIndex = 0;

                    allocBoards();

                    changeState(110);
                }

                if (isKeyPressedNow(4096)) {
                    changeState(129);
                }
                break;

            default:
                break;
        }
    }
}
