/*
 * Runs two screens of the game canvas: a stage-selection map and a grid of up to 15 cells for one
 * stage. Each screen is driven by one method that takes a screen id and a phase code, with 0 to
 * init, 1 to release, 2 to update and 3 to draw. Both screens share the static fields below
 * instead of passing arguments, so the init phase must run first to load sprites and set ranges.
 * Multi-step animations move forward through animPhase and animStep. Some steps advance per update
 * or draw call, and others wait for sprite completion events (57, 62, 63) read through
 * consumeEvent.
 */
package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameThread extends Canvas implements Runnable {

    public static Thread thread;
    public static Graphics graphics;
    public static int currentState;
    public static int nextState;
    public static long lastTickTime;
    public static int[] flags;
    public static int[] stateValues;
    public static int frameCounter;
    public static int stackIndex;
    public static byte[] byteBuffer;
    public static Sprite[] sprites = new Sprite[3];
    public static int tickCount;
    public static int inputState;
    public static int inputLatch;
    public static final String deviceModel = new String("SonyEricssonK700i");
    public static boolean isStarted = false;
    public static Graphics backBuffer3;
    public static int currentScreen;
    public static boolean needsRedraw;
    public static int menuIndex;
    public static int menuCount;
    public static int combo;
    public static int col;
    public static Sprite textSprite;
    public static boolean optionFlag;
    public static byte[] dataBytes;
    public static boolean settingFlag;
    public static int eventHead;
    static int[] eventQueue = new int[20];
    public static int eventCount;
    /**
     * Filled by getBounds in animateIntro. Its four values are scaled by 256 and are shifted right
     * by 8 before use as pixel offsets.
     */
    static int[] boundsBuf = new int[4];
    public static int rowLimit;
    public static int minHeight;
    public static int viewWidth;
    static int[] pathX3 = new int[50];
    static int[] pathY2 = new int[50];
    static int[] pathAux = new int[50];
    public static int animFrame2;
    public static short[] spriteFrames;
    public static boolean flagA;
    public static Cell sprPtr9;
    public static boolean flagB;
    static int[] rowCounts = new int[2];
    static int[] leftLayout = new int[2];
    public static int combo2;
    public static int comboCount2;
    public static int missCount3;
    public static int hitCount2;
    public static short cursorFlags;
    /**
     * One long per stage that holds a 4-bit value per cell. computeRange and readNibble-based
     * drawing read a value of 2 or more as a passed cell and 0 as an untouched cell.
     */
    static long[] bitfieldLongs = new long[11];
    /**
     * Bits numbered combo*2 and up record which grid rows have already played their opening
     * animation, so computeRange plays each opening only once.
     */
    public static int achievementFlags;

    // --- Данные уровней ---

    static short[] levelTimes = new short[11];
    static short[] levelBackgrounds = new short[11];
    /**
     * The text id per stage and cell for the grid caption. cellTypes gives the bonusSprite frame
     * painted on each cell.
     */
    static short[][] fontMap = new short[11][15];
    static short[][] cellTypes = new short[11][15];
    public static int prevRow;
    public static int cellWidth2;

    // --- Клавиатурный ввод ---

    static byte[] keyBuffer = new byte[6];
    public static int messageId;
    public static int curY;
    public static int curFrame;
    public static byte bonusType;
    public static byte effectLayer;
    public static byte decodeMode;
    public static byte animCode;
    public static boolean canScrollUp;
    public static boolean isCancelled;
    public static int difficulty;

    // --- Спрайты overlay / диалогов ---

    public static Sprite overlaySprite;
    public static Sprite dialogSprite;
    public static Cell dialogPanel;
    /**
     * The map cursor's cell. Stages are cells from 1 up, so combo and levelTimes use cursorCell -
     * 1.
     */
    public static int cursorCell = 11;
    public static int progressPercent;
    public static boolean isMenuOpen;
    public static boolean isLevelDone;
    /**
     * Holds four neighbour bytes per map cell, in direction order 0 to 3. A negative byte means
     * that direction has no neighbour.
     */
    public static byte[] navTable;
    public static int rowTotal;
    public static int rowMax;
    public static int cellTotal2;
    public static Sprite bonusSprite;
    public static int pageIndex;
    public static int anchorIndex;
    public static boolean needsRepaint;
    public static boolean isCountdown;
    public static int activeCount;
    /**
     * activeStart up to activeCount (exclusive) is the run of cells just opened on the grid.
     * isInRange treats it as non-empty only while isCountdown is set.
     */
    public static int activeStart = 0;
    public static int animPhase;
    public static int animStep;
    public static boolean isShooting;
    public static int pathLength2;
    public static boolean firstPlayFlag;
    public static boolean betterResultFlag;
    public static boolean isFinishing;
    public static int flashCount;
    public static boolean isFailed;
    public static int visibleCount;
    public static boolean isReplay;
    public static short[] bubbleTypes;
    public static boolean allowContinue;
    public static int bonusRange;
    public static int achievementIndex;
    public static int fadeFrames;

    // Экран выбора этапа: 0 — инициализация, 1 — освобождение, 2 — обновление, 3 — отрисовка
    public static final void processScreen(int id, int state) {
        Sprite sprite;
        if (state == 2) {
            updateAllSprites();
            if (isLevelDone) {
                // Each completion event 57 moves the reveal one phase forward. animateIntro
                // advances the other phases itself, and phase 19 is where the reveal ends.
                if (consumeEvent(57)) {
                    animPhase++;
                } else if (animPhase == 19) {
                    dialogSprite.setFrame(0);
                    // The stage just unlocked owns a 16-int block in the frame arrays. Copying it
                    // from frame 1 into frame 0 makes it part of the static map. For example, with
                    // 3 stages completed, ch is 4 and entries 64 to 79 are copied before the back
                    // buffer is repainted.
                    int ch = countCompletedLevels() + 1;
                    int[] dst = dialogSprite.frames[0];
                    int[] src = dialogSprite.frames[1];
                    int off = ch << 4;
                    System.arraycopy(src, off, dst, off, 16);
                    dialogSprite.paint(backBuffer3, 0, 88, 110);
                    drawProgress();
                    dialogPanel = allocSpriteSimple(dialogSprite, 2, 88, 110, ch, 0, 2, true);
                    isLevelDone = false;
                    needsRedraw = true;
                }
            } else {
                // isMenuOpen was set by a confirm on the previous update. Unless it was cancelled,
                // this stage's bit in cursorFlags is set, so later confirms skip reloading its
                // description, and the screen moves to state 32.
                if (isMenuOpen) {
                    if (isCancelled) {
                        isMenuOpen = false;
                        isCancelled = false;
                    } else {
                        cursorFlags |= (1 << cursorCell);
                        setStateSimple(32);
                    }
                    canScrollUp = false;
                } else if (isKeyPressed(65536)) {
                    stopSound();
                    setStateSimple(9);
                }
                // Four key masks map to directions 0 to 3. They are checked in order, so the first
                // match wins when several keys are held.
                int dir = -1;
                if (isKeyPressed(1028)) {
                    dir = 0;
                } else if (isKeyPressed(4352)) {
                    dir = 1;
                } else if (isKeyPressed(8256)) {
                    dir = 2;
                } else if (isKeyPressed(2064)) {
                    dir = 3;
                }
                if (dir >= 0) {
                    // A move is accepted only into a real neighbour that is at most one past the
                    // completed count. For example, with 2 completed, cells 0 to 3 are reachable
                    // and cell 4 is refused.
                    byte nc = navTable[(cursorCell << 2) + dir];
                    int limit = countCompletedLevels();
                    if (nc >= 0 && nc <= (limit + 1)) {
                        cursorCell = nc;
                        needsRedraw = true;
                    }
                }
                if (isKeyPressed(393248)) {
                    combo = cursorCell - 1;
                    col = 0;
                    // The description is loaded and shown through state 20 only the first time a
                    // cell is confirmed. Later confirms go straight on to state 32 at the next
                    // update.
                    if ((cursorFlags & (1 << cursorCell)) == 0) {
                        // Описание этапа: 4 байта заголовка, затем по 9 байт на ячейку
                        try {
                            DataInputStream in = openResource(33);
                            // The resource has a 4-byte header and then 9-byte records
                            // (2+2+1+1+1+1+1), so cell 3 starts at byte 31. If the read fails, the
                            // fields keep whatever values they held before.
                            in.skip(4 + 9 * cursorCell);
                            messageId = in.readShort();
                            curY = in.readShort();
                            curFrame = in.readByte();
                            bonusType = in.readByte();
                            effectLayer = in.readByte();
                            decodeMode = in.readByte();
                            animCode = in.readByte();
                        } catch (Exception ex) {
                        }
                        canScrollUp = true;
                        pushState(20);
                    }
                    isMenuOpen = true;
                }
                drawDialogChoice(dialogPanel, cursorCell);
            }
        } else if (state == 3) {
            // The bottom caption and HUD icons are repainted only on frames marked dirty. Layers
            // and sprite moves are processed every frame.
            if (needsRedraw) {
                resetClipAndRefresh();
                sprite = sprites[0];
                sprite.reset(0);
                short ch = levelTimes[cursorCell - 1];
                sprite.drawText(graphics, getSpriteData(ch), 88, 190, Graphics.HCENTER | Graphics.VCENTER);
                // The soft-key icons appear only when the top bit of this screen's flags entry is
                // set, and never during the reveal.
                if ((flags[id] & 0x80000000) != 0 && !isLevelDone) {
                    drawHudIcons(graphics, 0x636, 0x634);
                }
            }
            clearLayers();
            applySpriteMoves();
            if (isLevelDone) {
                animateIntro();
            }
        } else if (state == 0) {
            // If a stage was just finished, the newest stage is left out of the map (ch--) so
            // animateIntro can reveal it. Otherwise the cursor panel is created at once.
            clearSpriteRefs();
            int completed = countCompletedLevels();
            int ch = completed;
            dialogSprite = createSprite(135, false);
            dialogSprite.loop = true;
            dialogSprite.oneShot = true;
            dialogSprite.setFrame(0);
            if (isLevelDone) {
                ch--;
                animPhase = 0;
                animStep = 0;
            } else {
                dialogPanel = allocSpriteSimple(dialogSprite, 2, 88, 110, 0, 0, 2, true);
            }
            int[] dst = dialogSprite.frames[0];
            int[] src = dialogSprite.frames[1];
            int lm;
            int start;
            // The loop copies blocks 1 to ch+1 from frame 1 to frame 0, and block 0 is never
            // copied. For example, ch = 2 copies offsets 16, 32 and 48.
            for (lm = 1, start = 16; lm <= ch + 1; start += 16, lm++) {
                System.arraycopy(src, start, dst, start, 16);
            }
            currentScreen = -1;
            backBuffer3.setColor(0x66bbff);
            backBuffer3.fillRect(0, 0, 176, 220);
            dialogSprite.paint(backBuffer3, 0, 88, 110);
            drawBox(backBuffer3, 0, 178, 176, 24);
            // This clamps the cursor to the first unfinished stage. After a stage is finished, the
            // cursor is always placed there.
            if (cursorCell > completed + 1 || isLevelDone) {
                cursorCell = completed + 1;
            }
            isMenuOpen = false;
            // This sums the countSetNibbles results for 8, 4 and 2 and scales the total to a
            // percentage of 110. For example, a sum of 55 shows 50.
            progressPercent = (countSetNibbles(8) + countSetNibbles(4) + countSetNibbles(2)) * 100 / 110;
            drawProgress();
            queueSound(126, false);
        } else if (state == 1) {
            dialogSprite = null;
            dialogPanel = null;
        }
    }

    /**
     * Paints the header and a centred progress line onto the back buffer. The line joins a label
     * with a 5-byte number field.
     */
    static void drawProgress() {
        drawHeader(backBuffer3, 1602);
        Sprite font = sprites[0];
        font.reset(0);
        byte[][] parts = new byte[2][];
        parts[0] = getSpriteData(1624);
        parts[1] = new byte[5];
        // The digits are written from index 1, and index 4 is overwritten afterwards. The value
        // therefore has to fit in positions 1 to 3, which covers 0 to 100. Index 0 gets a fixed
        // leading byte.
        writeDecimal(progressPercent, parts[1], 1);
        clearLeadingZeros(parts[1], 1);
        parts[1][0] = 32;
        parts[1][4] = 37;
        font.drawText(backBuffer3, concatBytes(parts), 88, 172,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Runs once per draw frame during the map reveal. Phases 0 to 15 and phase 17 step forward on
     * their own. Phase 16 waits for event 57. Phase 18 blinks the new stage until animStep reaches
     * 21, and then moves to phase 19, where processScreen finishes the reveal.
     */
    public static final void animateIntro() {
        boolean redr = false;
        switch (animPhase) {
            case 0:
            case 16:
            case 17:
                redr = true;
                break;
            case 15: {
                int last = dialogSprite.getSpriteLength(countCompletedLevels() + 2) - 1;
                dialogSprite.getBounds(boundsBuf, countCompletedLevels() + 2, last, 0, 0, 0, 0, 0);
                // This centres the one-shot sprite on the new stage's bounding box. For example,
                // bounds with left -2560 and right 2560 give -10 plus a half width of 10, so x is
                // 88.
                int x = 88 + (boundsBuf[0] >> 8) + ((boundsBuf[2] - boundsBuf[0]) >> 8 >> 1);
                int y = 110 + (boundsBuf[1] >> 8) + ((boundsBuf[3] - boundsBuf[1]) >> 8 >> 1);
                allocSprite(dialogSprite, 0, x, y, 0, 0, 1, true, false, -1, -1, 57);
                break;
            }
            case 18:
                // (animStep / 3) & 1 switches frames every three steps. Steps 0 to 2 use frame 1,
                // and steps 3 to 5 use frame 2.
                dialogSprite.setFrame(1 + ((animStep / 3) & 1));
                dialogSprite.paint(graphics, countCompletedLevels() + 22, 88, 110);
                animStep++;
                break;
            default:
                break;
        }
        if (redr || needsRedraw) {
            dialogSprite.setFrame(2);
            dialogSprite.paint(graphics, cursorCell, 88, 110);
        }
        if (animPhase <= 15 || animPhase == 17 || animStep == 21) {
            animPhase++;
        }
    }

    // Экран ячеек этапа: 0 — инициализация, 1 — освобождение, 2 — обновление, 3 — отрисовка,
    // 5 — иконки софт-клавиш
    public static final void processLevel(int id, int state) {
        if (state == 2) {
            updateAllSprites();
            // Event 63 comes from the overlay or bonus sprite on cell col. The first event
            // (betterResultFlag clear) spawns the bonus sprite with frame offset 5 - difficulty/4,
            // which is 3 for difficulty 8. The next event clears both flags and, in replay, starts
            // the finish animation.
            if (consumeEvent(63)) {
                if (betterResultFlag) {
                    firstPlayFlag = false;
                    betterResultFlag = false;
                    if (isReplay) {
                        isFinishing = true;
                    }
                } else {
                    int slot = col;
                    allocSprite(bonusSprite, 0, cellX(slot), cellY(slot),
                            5 - (difficulty >> 2), 0, 1, true, false, -1, -1, 63);
                    betterResultFlag = true;
                }
            }
            // animPhase 0 to 14 is a delay of one update each. At 15 the countdown sprites begin.
            // After that, drawMenuOption is called again each update while animStep is between 1
            // and pathLength2 - 1, and also when events arrive.
            if (isCountdown) {
                if (animPhase < 15) {
                    animPhase++;
                } else if (animPhase == 15) {
                    drawMenuOption();
                } else {
                    if (animStep > 0 && animStep <= pathLength2 - 1) {
                        drawMenuOption();
                    }
                    if (consumeEvent(62)) {
                        isShooting = true;
                    } else if (consumeEvent(57)) {
                        drawMenuOption();
                    }
                }
            } else if (isFailed) {
                needsRedraw = true;
            } else if (!isReplay) {
                if (isKeyPressed(1028) || isKeyPressed(4352)
                        || isKeyPressed(2064) || isKeyPressed(8256)) {
                }
                // Confirm works only when some cell is open. It remembers the page in col and sets
                // activeStart to activeCount, so no cell is treated as newly opened after the
                // change to state 5.
                if (isKeyPressed(393248) && activeCount != 0) {
                    col = pageIndex;
                    activeStart = activeCount;
                    setStateSimple(5);
                }
                if (isKeyPressed(65536)) {
                    if (allowContinue) {
                        setStateSimple(9);
                    } else {
                        setStateSimple(31);
                    }
                }
            }
        } else if (state == 3) {
            if (needsRedraw) {
                // When the new row holds a single cell, the countdown blacks out the whole screen
                // except row 2's panel. Otherwise every cell is drawn first and every bonus after,
                // so no bonus is covered by a later cell.
                if (isCountdown && pathLength2 == 1) {
                    clearPanel();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawLabelBox(graphics, 2);
                } else {
                    resetClipAndRefresh();
                    for (int slot = 0; slot < activeCount; slot++) {
                        drawCell(slot);
                    }
                    for (int slot = 0; slot < activeCount; slot++) {
                        drawCellBonus(slot);
                    }
                    drawCounters();
                }
                needsRepaint = true;
                needsRedraw = false;
            }
            // The finish runs 6 frames of drawGrid (phase*2 below 12), then 6 flash frames, then a
            // 15-frame shaking fade. After that it hands over to the countdown at phase 15.
            if (isFinishing) {
                int phase = animPhase * 2;
                if (phase < 12) {
                    drawGrid();
                    animPhase++;
                } else if (phase == 12) {
                    flashCount = 6;
                    animPhase++;
                } else if (flashCount == 0) {
                    fadeFrames = 15;
                }
                clearPanel();
                // Мигание экрана: чётные кадры белые, нечётные — поле на чёрном
                if (flashCount-- > 0) {
                    if ((flashCount & 1) == 0) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, 176, 220);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawLabelBox(graphics, 2);
                        drawCounters();
                    }
                } else {
                    if (fadeFrames > 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        shakeScreen();
                        fadeFrames--;
                        if (fadeFrames == 0) {
                            isFinishing = false;
                            isReplay = false;
                            isCountdown = true;
                            animPhase = 15;
                            drawMenuOption();
                        }
                    }
                    drawLabelBox(graphics, 2);
                    drawCounters();
                }
            }
            // The caption names the current cell and shows its text id, or a fixed id when the
            // cell is past activeCount. It is hidden during the countdown and replay.
            if (needsRepaint) {
                if (activeCount != 0) {
                    drawCell(pageIndex);
                    drawCell(anchorIndex);
                    drawCellBonus(pageIndex);
                    drawCellBonus(anchorIndex);
                    if (!isCountdown && !isReplay) {
                        drawBox(graphics, 0, 178, 176, 24);
                        Sprite font = sprites[0];
                        font.reset(0);
                        byte[][] parts = new byte[3][];
                        parts[0] = getSpriteData(1573 + pageIndex);
                        parts[1] = new byte[]{58, 32,};
                        parts[2] = isBeyondLimit(pageIndex) ? getSpriteData(2098)
                                                          : getSpriteData(fontMap[combo][pageIndex]);
                        font.drawText(graphics, concatBytes(parts), 88, 190,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                needsRepaint = false;
                // isFailed makes each update set needsRedraw, so this block runs every frame.
                // Starting from animPhase 6, it runs 7 frames before the flag clears.
                if (isFailed) {
                    graphics.setColor(0);
                    drawGrid();
                    drawLabelBox(graphics, 2);
                    drawCell(pageIndex);
                    if (--animPhase < 0) {
                        animPhase = 0;
                        isFailed = false;
                        drawCell(pageIndex);
                    }
                }
            }
            if (isCountdown) {
                if (animStep == 0) {
                    if (!betterResultFlag) {
                        applySpriteMovesOfLayer(1);
                    }
                    // This blacks out a box around the single-cell row 2. With rowTotal 11,
                    // rowWidth(2) is 28, so the width is 44, left is 63 and top is 127 - 8 = 119,
                    // over a height of 44.
                    if (pathLength2 == 1) {
                        clearPanel();
                        graphics.setColor(0);
                        int width = rowWidth(2) + 6 + 10;
                        int left = 88 - (width >> 1) - 3;
                        int top = rowY(2) - 3 - 5;
                        graphics.fillRect(left, top, width, 44);
                        drawLabelBox(graphics, 2);
                    }
                    if (animPhase == 16) {
                        drawMarker();
                    }
                } else if (isCountdown) {
                    for (int slot = activeStart; slot < activeCount; slot++) {
                        drawSlot(slot, cellX(slot), cellY(slot));
                    }
                    // Cell types appear one more per frame, from activeStart up to activeStart +
                    // visibleCount. visibleCount stops at pathLength2 - 1.
                    if (isShooting) {
                        for (int slot = activeStart; slot <= activeStart + visibleCount; slot++) {
                            int x = cellX(slot);
                            int y = cellY(slot);
                            short type = cellTypes[combo][slot];
                            bonusSprite.paint(graphics, type, x, y);
                        }
                        if (visibleCount < pathLength2 - 1) {
                            visibleCount++;
                        }
                    }
                }
            }
            if (firstPlayFlag) {
                applySpriteMovesOfLayer(0);
                // This repaints col and its neighbours under the moving overlay. For col 2 it
                // draws slots 1 to 3, and for col 4 in a row of five ((4+1) % 5 == 0) it draws
                // slots 3 to 4.
                int first = col == 0 ? 0 : col - 1;
                int perRow = rowCount(col / 5);
                int last = (col + 1) % perRow == 0 ? col + 1 : col + 2;
                for (int slot = first; slot < last; slot++) {
                    drawCell(slot);
                    drawCellBonus(slot);
                }
            }
            applySpriteMoves();
        } else if (state == 0) {
            clearEvents();
            clearSpriteRefs();
            drawScreen(4);
            currentScreen = -1;
            // With allowContinue, the grid has 15 cells and stage index 10 is forced. Otherwise it
            // has 11 cells for the chosen stage.
            if (allowContinue) {
                cellTotal2 = 15;
                rowTotal = 15;
                combo = 10;
                drawHeader(backBuffer3, 2051);
            } else {
                cellTotal2 = 11;
                rowTotal = 11;
                drawHeader(backBuffer3, levelBackgrounds[combo]);
            }
            // Rows are rowTotal / 5 rounded up, which gives 3 for both 11 and 15.
            rowMax = rowTotal % 5 == 0 ? rowTotal / 5 : (rowTotal / 5) + 1;
            for (int row = 0; row < rowMax; row++) {
                drawLabelBox(backBuffer3, row);
            }
            if (bonusSprite == null) {
                bonusSprite = loadSprite(56);
            }
            pageIndex = 0;
            // The page starts on the first cell whose nibble is 0 or 1. If every cell is above 1,
            // it wraps back to cell 0.
            while (readNibble(combo, pageIndex) > 1
                    && pageIndex < rowTotal) {
                pageIndex++;
            }
            if (pageIndex >= rowTotal) {
                pageIndex = 0;
            }
            anchorIndex = pageIndex;
            computeRange();
            animPhase = 0;
            animStep = 0;
            visibleCount = 0;
            fadeFrames = 0;
            flashCount = 0;
            isFailed = false;
            isReplay = false;
            if (firstPlayFlag) {
                int slot = col;
                overlaySprite = loadSprite(53);
                allocSprite(overlaySprite, 0, cellX(slot), cellY(slot), 0, 0, 1, true,
                        false, -1, -1, 63);
            } else if (betterResultFlag) {
                firstPlayFlag = true;
                int slot = col;
                allocSprite(bonusSprite, 0, cellX(slot), cellY(slot),
                        5 - (difficulty >> 2), 0, 1, true, false, -1, -1, 63);
            }
            // pathLength2 is the cell count of the row where the new range starts. A single-cell
            // row skips the countdown here. Otherwise isCountdown is set, drawMenuOption does
            // nothing at phase 0, and the sequence starts when updates raise animPhase to 15.
            if (activeCount > activeStart) {
                isShooting = false;
                pathLength2 = rowCount(rowOf(activeStart));
                if (pathLength2 == 1) {
                    if (firstPlayFlag) {
                        isReplay = true;
                    }
                } else {
                    isFinishing = false;
                    isCountdown = true;
                    drawMenuOption();
                }
            }
            // Which message is shown depends on how many cells are open. The last line stores 1, 2
            // or 3 in achievementIndex (messageId - 1613), which the 5- and 10-cell cases check so
            // they do not fire twice.
            if (allowContinue) {
                if (pageIndex >= activeCount) {
                    pageIndex = anchorIndex = activeCount - 1;
                }
                messageId = -1;
                if (activeCount == 10 && achievementIndex <= 2) {
                    messageId = 1616;
                } else if (activeCount == 5 && achievementIndex <= 1) {
                    messageId = 1615;
                    achievementIndex = 2;
                } else if (activeCount == 0) {
                    messageId = 1614;
                    achievementIndex = 1;
                }
                if (messageId != -1) {
                    // These override the values normally read from the stage description record
                    // before state 20 is pushed.
                    curY = -1;
                    effectLayer = 1;
                    pushState(20);
                    achievementIndex = messageId - 1614 + 1;
                }
            }
        } else if (state == 1) {
            bonusSprite = null;
            bubbleTypes = null;
            overlaySprite = null;
            firstPlayFlag = false;
            betterResultFlag = false;
        } else if (state == 5) {
            drawHudIcons(backBuffer3, 0x636, activeCount == 0 ? -1 : 0x634);
        }
    }

    /**
     * The panel is 6 pixels wider than the row, centred on x 88, and starts 3 pixels above the
     * row. For a row of five it is 154 wide at x 11.
     */
    public static final void drawLabelBox(Graphics g, int row) {
        int width = rowWidth(row) + 6;
        drawPanel(g, 88 - (width >> 1), rowY(row) - 3, width, 34);
    }

    /**
     * If cell 10 is newly open, the marker goes at the middle column of row 2, using frame 26 for
     * a full row and 20 otherwise. Otherwise it uses frame 26 at the middle of row 1 when cell 5
     * is newly open, or of row 0.
     */
    public static final void drawMarker() {
        int x = cellX(2);
        if (isInRange(10)) {
            int frame = rowCount(2) == 5 ? 26 : 20;
            int y = cellY(12);
            bonusSprite.paint(graphics, frame, x, y);
        } else {
            int y = cellY(2 + (isInRange(5) ? 5 : 0));
            bonusSprite.paint(graphics, 26, x, y);
        }
    }

    /**
     * Cells in the newly opened range are left to the countdown animation, and in replay the last
     * cell is also held back.
     */
    public static final void drawCell(int id) {
        int x = cellX(id);
        int y = cellY(id);
        if (!isInRange(id) && (!isReplay || id != rowTotal - 1)) {
            drawSlot(id, x, y);
            short type = cellTypes[combo][id];
            bonusSprite.paint(graphics, type, x, y);
        }
    }

    /**
     * The selected cell uses frame 1, except during the countdown or failure blink. Passed cells
     * (nibble above 1) use frame 0, and the rest use 20.
     */
    public static final void drawSlot(int id, int x, int y) {
        int frame;
        if (id == pageIndex && !isCountdown && !isFailed) {
            frame = 1;
        } else if (readNibble(combo, id) > 1) {
            frame = 0;
        } else {
            frame = 20;
        }
        bonusSprite.paint(graphics, frame, x, y);
    }

    /**
     * For each row's middle column, this paints frames 26 and 18 when that row is reachable or
     * newly open. Row 2 uses frame 20 instead of 26 when it has fewer than five cells.
     */
    public static final void drawCounters() {
        int x = cellX(2);
        if (activeCount == 0 || isInRange(0)) {
            int y = cellY(2);
            bonusSprite.paint(graphics, 26, x, y);
            bonusSprite.paint(graphics, 18, x, y);
        }
        if (activeCount <= 5 || isInRange(5)) {
            int y = cellY(7);
            bonusSprite.paint(graphics, 26, x, y);
            bonusSprite.paint(graphics, 18, x, y);
        }
        if (activeCount <= 10 || isInRange(10) || isReplay) {
            int frame = rowCount(2) == 5 ? 26 : 20;
            int y = cellY(12);
            bonusSprite.paint(graphics, frame, x, y);
            bonusSprite.paint(graphics, 18, x, y);
        }
    }

    /**
     * Each call runs one countdown step. Phase 15 places the shared sprite at the new row's
     * centre, and phase 16 places bonusSprite with frame step 2 for a short last row. Phase 17
     * places one sprite per call and advances to 18 after pathLength2 calls.
     */
    public static final void drawMenuOption() {
        int x = cellX(2);
        int step;
        int y;
        if (activeCount == cellTotal2) {
            int perRow = rowCount(2);
            y = cellY(12);
            step = perRow == 5 ? 1 : 2;
        } else {
            y = cellY(2 + (isInRange(5) ? 5 : 0));
            step = 1;
        }
        switch (animPhase) {
            case 15:
                drawCellLabel(allocSprite(getSharedSprite(72), 0, x, y, 0, 1, 1, true,
                        false, -1, -1, 57), 57);
                animPhase++;
                break;
            case 16:
                drawCellLabel(allocSprite(bonusSprite, 0, x, y, step, 1, 1, true,
                        false, -1, -1, 57), 57);
                animPhase++;
                break;
            case 17: {
                int total = pathLength2;
                // Only the last sprite of the run reports event 57 when it finishes. The first
                // sprite gets label event 62, which sets isShooting.
                int event = animStep == (total - 1) ? 57 : 0;
                int cellPosX = cellX(pageIndex + animStep);
                Cell cell = allocSprite(bonusSprite, 0, cellPosX, y, 0, 1, 1, true,
                        false, -1, -1, event);
                if (animStep == 0) {
                    drawCellLabel(cell, 62);
                }
                animStep++;
                if (animStep == total) {
                    animPhase++;
                }
                break;
            }
            case 18:
                isCountdown = false;
                needsRedraw = true;
                // When the new row holds a single cell, the countdown is followed by a 6-frame
                // failure blink instead of normal play.
                if (pathLength2 == 1) {
                    animPhase = 6;
                    isFailed = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Nibble values 8, 4 and 2 select frames 12, 13 and 14. Any other value above 1 uses 17, and
     * values 0 or 1 paint nothing.
     */
    public static final void drawCellBonus(int id) {
        int value = readNibble(combo, id);
        if (value > 1) {
            int frame = 17;
            int x = cellX(id);
            int y = cellY(id);
            switch (value) {
                case 8:
                    frame = 12;
                    break;
                case 4:
                    frame = 13;
                    break;
                case 2:
                    frame = 14;
                    break;
            }
            bonusSprite.paint(graphics, frame, x, y);
        }
    }

    public static final int rowOf(int index) {
        return index / 5;
    }

    public static final int columnOf(int index) {
        return index % 5;
    }

    public static final int cellX(int index) {
        // Each row is centred on x 88 with a 30-pixel pitch, plus 14 to reach the centre of a
        // 28-pixel cell. With rowTotal 11, cell 10 is alone in row 2 at x = 88 - 14 + 14 = 88.
        return 88 - (rowWidth(rowOf(index)) >> 1) + (columnOf(index) * 30) + 14;
    }

    public static final int cellY(int index) {
        // Rows are 40 pixels apart from y 47, and the cell centre is 14 below that, so cell 7 has
        // y 101.
        return rowY(rowOf(index)) + 14;
    }

    public static final int rowY(int r) {
        return (r * 40) + 47;
    }

    public static final int rowWidth(int r) {
        int count = rowCount(r);
        // Cells are 28 pixels wide with 2-pixel gaps, so a full row of five is 148 pixels.
        return (count * 28) + ((count - 1) * 2);
    }

    public static final int rowCount(int r) {
        // Every row is full except the last one. For example, rowTotal 11 gives row 2 a single
        // cell, and rowTotal 15 gives it five.
        return (r + 1) * 5 < rowTotal ? 5 : rowTotal - r * 5;
    }

    public static final boolean isBeyondLimit(int index) {
        return index >= activeCount;
    }

    /**
     * Sets the newly opened range. With allowContinue, a pending bonusRange chooses row 0, 1 or 2
     * and is then cleared. Otherwise the achievementFlags bits at combo*2 and up give how many
     * cells are open, and the range is empty.
     */
    public static final void computeRange() {
        int id = combo << 1;
        if (allowContinue) {
            if (bonusRange != 0) {
                if (bonusRange == 1) {
                    activeStart = 0;
                    activeCount = 5;
                } else if (bonusRange == 2) {
                    activeStart = 5;
                    activeCount = 10;
                } else {
                    activeStart = 10;
                    activeCount = cellTotal2;
                }
                bonusRange = 0;
            } else {
                if ((achievementFlags & (1 << id)) == 0) {
                    activeCount = 0;
                } else if ((achievementFlags & (1 << id + 1)) == 0) {
                    activeCount = 5;
                } else if ((achievementFlags & (1 << id + 2)) == 0) {
                    activeCount = 10;
                } else {
                    activeCount = cellTotal2;
                }
                activeStart = activeCount;
            }
        } else {
            // По 4 бита на ячейку этапа: ряд открывается, когда все ячейки предыдущего пройдены
            long k = bitfieldLongs[combo];

            // A mask of 0xe passes a cell whose nibble is 2 or more, and 0xf detects a nibble of
            // zero. Row 1 opens (5 to 10) only if row 0 is fully passed, row 1 is untouched and
            // its flag bit is clear. It then sets that bit so the opening plays once.
            if (((k >> 0) & 0xe) != 0 && ((k >> 4) & 0xe) != 0
                    && ((k >> 8) & 0xe) != 0 && ((k >> 12) & 0xe) != 0
                    && ((k >> 16) & 0xe) != 0) {
                if (((k >> 20) & 0xf) == 0 && ((k >> 24) & 0xf) == 0
                        && ((k >> 28) & 0xf) == 0 && ((k >> 32) & 0xf) == 0
                        && ((k >> 36) & 0xf) == 0
                        && (achievementFlags & (1 << id)) == 0) {
                    activeStart = 5;
                    activeCount = 10;
                    achievementFlags |= 1 << id;
                } else if (((k >> 20) & 0xe) != 0 && ((k >> 24) & 0xe) != 0
                        && ((k >> 28) & 0xe) != 0 && ((k >> 32) & 0xe) != 0
                        && ((k >> 36) & 0xe) != 0) {
                    if (((k >> 40) & 0xf) == 0 && ((k >> 44) & 0xf) == 0
                            && ((k >> 48) & 0xf) == 0 && ((k >> 52) & 0xf) == 0
                            && ((k >> 56) & 0xf) == 0
                            && (achievementFlags & (1 << id + 1)) == 0) {
                        activeStart = 10;
                        activeCount = cellTotal2;
                        achievementFlags |= 1 << id + 1;
                    } else {
                        activeStart = cellTotal2;
                        activeCount = cellTotal2;
                    }
                } else {
                    activeStart = 10;
                    activeCount = 10;
                }
            } else {
                activeStart = 5;
                activeCount = 5;
            }
        }
    }

    /**
     * This is always false outside the countdown, so the drawing code treats newly opened cells as
     * ordinary cells.
     */
    public static final boolean isInRange(int index) {
        return index >= activeStart && index < activeCount && isCountdown;
    }
}
