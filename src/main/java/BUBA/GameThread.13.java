/*
 * Static state handlers drive a bubble game's level intro, level result, yes/no dialog, reward
 * banner, option list and scrolling-text screens. Each handler takes a slot and an event code: 0
 * enters the state, 1 leaves it, 2 runs one update tick, 3 paints, and 7 is a further notice some
 * handlers react to. The handlers share the static fields below rather than passing values. They
 * move between screens with pushState, popState and setStateSimple. A handler that needs a message
 * shown first copies an entry's values into messageId, curY, curFrame, bonusType, effectLayer or
 * decodeMode, and animCode, and then pushes state 20.
 */
package BUBA;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameThread extends Canvas implements Runnable {
    public static Thread gameThread;
    public static Graphics graphics;
    public static int animTick;
    public static int frameCounter;
    /**
     * Indexed by the handler's slot; bit 31 of an entry decides whether the soft-key hints and the
     * bottom panel are painted.
     */
    public static int[] flags;
    public static int[] itemValues;
    public static int bonusPoints;
    public static byte[] dataBuffer;
    public static Sprite[] sprites = new Sprite[3];
    public static int cameraX;
    public static int animTimer2;
    public static final String deviceModel = new String("SonyEricssonK700i");
    public static Sprite currentPanel;
    public static boolean needsRedraw;
    public static int stageIndex;
    public static int combo;
    public static int col;
    public static int phase;
    public static int resultCode;
    public static boolean gameOver;
    public static boolean hasSave;
    public static int baseScore;
    public static int totalBubbles;
    public static int gameMode;
    public static boolean firePressed;
    public static int bonusB;
    public static int bonusC;
    public static int dialogState;
    public static int cycles;
    public static int bonus;
    public static int gridWidth;
    public static int bubbleCount;
    public static int hudTop;
    public static int[] highScores;
    public static byte[] arcTable;
    static int[] eventQueue = new int[20];
    public static int hintX;
    public static int hintY;
    public static int minWidth;
    public static int minHeight;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * The fixed-size entry and rank arrays below hold at most four records each; entryCount,
     * rankCount and entryLimit bound how far entryIndex and rankIndex may walk.
     */
    static byte[][] collisionMatrix = new byte[5][5];
    static int[] pathX2 = new int[50];
    static int[] colorBuckets = new int[50];
    public static int frameTick;
    public static int bubbleCount2;
    public static Cell currentMenu;
    public static short[] spriteFrames;
    public static int difficultyLevel;
    public static Cell btnPlay;
    public static int lastMessage = -1;
    public static int fadeAlpha;
    public static int demoSlot;
    public static int resourceCount;
    public static boolean repaintLocked;
    public static int dialogTimer;
    public static int savedHits;
    public static byte fieldTag;
    /**
     * The achievement groups tested in result stage 7 are bits 0 to 11, bits 12 to 20, and bits 21
     * to 29 of this mask.
     */
    public static long achievementMask;
    /**
     * Bits 0x100000, 0x200000 and 0x400000 record which achievement groups have already been
     * awarded, so each group pays out once.
     */
    public static int achievementFlags;
    public static int storyLevel;
    public static int cellCount;
    public static int bonusTimer2;
    public static int hitCount;
    public static int missCount2;
    public static int commandCount;
    public static int posX2;
    public static int colLimit;
    public static int gridType;
    public static byte gridA;
    public static byte gridB;
    public static Image backBuffer2;
    public static int[] backPixels;
    static Image[] icons = new Image[11];
    public static Cell cursorUnit;
    public static Cell[] optionMenus;
    public static int pauseTimer2;
    public static Sprite activePanel;
    public static int dialogFrame;
    public static boolean bonusReady;
    public static Cell confirmMenu;
    public static int optionCount;
    public static int gridWidth2;
    public static int columnWidth;
    public static boolean dataLoaded;
    public static short[] optionNames;
    public static short[] optionIcons;
    public static short[] optionLabels;
    public static short[] optionAvailable;
    public static byte[] optionX;
    public static byte[] optionFlags;
    public static Sprite aboutPanel;
    public static int messageId;
    public static int curY;
    public static int curFrame;
    public static byte bonusType;
    public static byte effectLayer;
    public static byte decodeMode;
    public static byte animCode;
    public static boolean shouldClose;
    public static int introStage;
    public static int introTimer;
    /**
     * Holds the level caption: 25 bytes copied from sprite data, then patched in place with the
     * level numbers.
     */
    public static byte[] messageBuffer = new byte[25];
    public static int waitTimer;
    public static int entryCount;
    static int[] entryStartX = new int[4];
    static int[] entryStartY = new int[4];
    static int[] entryStartZ = new int[4];
    static byte[] entryFlagA = new byte[4];
    static byte[] entryFlagB = new byte[4];
    static byte[] entryFlagC = new byte[4];
    public static int entryIndex;
    public static boolean entryListActive;
    public static int entryLimit;
    static short[] rankX = new short[4];
    static short[] rankY = new short[4];
    static byte[] rankFlagA = new byte[4];
    static byte[] rankFlagB = new byte[4];
    static byte[] rankFlagC = new byte[4];
    public static int rankCount;
    static short[] rankSpawnX = new short[4];
    static short[] rankSpawnY = new short[4];
    static byte[] rankSpawnA = new byte[4];
    static byte[] rankSpawnB = new byte[4];
    static byte[] rankSpawnC = new byte[4];
    public static int rankIndex;
    public static int resultStage;
    public static int difficulty;
    public static int opponentScore;
    public static int resultExtra;
    /**
     * Read as triples of frame offset, x and y; the result screen plays one contiguous slice of it
     * chosen by difficulty.
     */
    public static short[] bonusPositions;
    public static boolean bonusActive;
    public static int bonusBaseY;
    public static int bonusIndex;
    public static int bonusEnd;
    public static boolean isSubmenu;
    public static boolean unlockedFlag;
    public static boolean savedFlag;
    public static boolean finalFlag;
    public static int expectedRank;
    public static byte[] dialogText;
    public static boolean isBackPressed;
    public static boolean dialogPending;
    public static int dialogLineCount;
    public static int yesAction;
    public static int noAction;
    public static int pendingChoice;
    public static Sprite leftPanel;
    public static Sprite overlaySprite;
    public static int rewardSlot;
    public static int bannerIndex;
    public static int bannerAsset;
    public static int bannerWidth;
    public static int bannerHeight;
    public static int bannerDepth;
    public static int scrollCounter;
    public static int scrollY;
    public static int scrollLimit;
    public static byte[] aboutText;
    public static boolean aboutEnabled = true;
    public static int helpTextId;
    public static int helpIconId;
    public static int helpAction;
    public static int helpBackAction;
    public static boolean helpLocked;
    public static int aboutTextWidth = 0;
    public static boolean isLevelDone;
    public static boolean firstPlayFlag;
    public static boolean betterResultFlag;
    public static boolean allowContinue;
    public static int achievementIndex;
    public static Sprite overlayPanel;
    public static Cell activeOverlay;
    /**
     * Stays at zero until the demo timer is started; intro stage 6 checks it before starting the
     * timer.
     */
    private static long demoDeadline = 0L;

    /**
     * Runs a level's opening sequence through introStage. The normal order is 0, 2, 1, then 4, 5
     * and 6; mode 4 starts at 1 and jumps from 1 straight to 6. Stage 6 hands over to state 8.
     */
    public static final void stateLevelIntro(int slot, int event) {
        if (event == 2) {
            initGameObjects();
            updateFrame();
            // The skip key is honoured only once the entry messages have finished, which is from
            // stage 4 on.
            if (isKeyPressed(131072) && introStage >= 4) {
                pushState(19);
                return;
            }
            switch (introStage) {
                case 0:
                    introStage = 2;
                    playTone(combo);
                break;
                case 1:
                    // Only one entry is handled per tick, and entryIndex advances even when the
                    // entry is not shown. Entries whose flag B is not 1 are skipped unless
                    // commandCount is 1.
                    if (entryListActive && entryIndex < entryCount) {
                        if (entryFlagB[entryIndex] == 1 || commandCount == 1) {
                            messageId = entryStartX[entryIndex];
                            curY = entryStartY[entryIndex];
                            curFrame = entryStartZ[entryIndex];
                            bonusType = entryFlagA[entryIndex];
                            effectLayer = entryFlagB[entryIndex];
                            decodeMode = entryFlagC[entryIndex];
                            pushState(20);
                        }
                        entryIndex++;
                    } else {
                        setCurrentMenu(currentMenu, true);
                        introStage = gameMode == 4 ? 6 : 4;
                    }
                break;
                case 2:
                    // The grid message is shown only for odd commandCount from 3 up. For example,
                    // 3 gives (3-3)%2 = 0 and is shown, while 4 gives 1 and is not.
                    if (posX2 >= 0 && commandCount > 2 && (commandCount - 3) % 2 == 0) {
                        messageId = posX2;
                        curY = colLimit;
                        curFrame = gridType;
                        bonusType = gridA;
                        animCode = gridB;
                        pushState(20);
                    }
                    introStage = 1;
                break;
                case 4:
                    // Post-decrement means that a timer of N waits N ticks and proceeds on tick
                    // N+1, leaving waitTimer at -1. Stage 4 then rearms the timer for stage 5.
                    if (waitTimer-- > 0)
                        break;
                    waitTimer = scaleTo11(500);
                    introStage = 5;
                    pushEvent(41);
                    pushEvent(38);
                break;
                case 5:
                    if (waitTimer-- > 0)
                        break;
                    addSprite(icons[1], 0, 88, 110, 500, 1);
                    introStage = 6;
                break;
                case 6:
                    // The timer is started only while demoDeadline is still below 1.
                    if (demoDeadline < 1L)
                        startDemoTimer();
                    pauseTimer2 = 0;
                    setStateSimple(8);
                    pushEvent(39);
                break;
            }
        }
        else if (event == 3) {
            paintScreen();
            // The caption and icon are painted only during the two waiting stages. Modes 3 and 4
            // show no caption, so the icon stays at y 110; in other modes the caption sits at 95
            // and the icon moves down 15 pixels.
            if (introStage == 4 || introStage == 5) {
                int offset = 0;
                if (gameMode != 3 && gameMode != 4) {
                    sprites[1].setFrame(0);
                    drawText(sprites[1], graphics, messageBuffer, 88, 95, 3);
                    offset = 15;
                }
                graphics.drawImage(icons[0], 88, 110 + offset, 3);
            }
            if ((flags[slot] & 0x80000000) != 0) {
                setClipBelowStatus();
                if (introStage >= 4)
                    currentPanel.drawAt(graphics, 7, 14, 218);
            }
        }
        else if (event == 0) {
            // Entering the state resets the dialog and the intro counters, and builds the caption
            // before the first tick runs.
            resetDialogState();
            setCurrentMenu(currentMenu, false);
            if (gameMode == 4)
                introStage = 1;
            else
                introStage = 0;
            pushEvent(40);
            entryIndex = 0;
            waitTimer = scaleTo11(500);
            // The sprite data for introTimer supplies the caption template, which is copied into
            // the 25-byte buffer.
            copyBytes(getSpriteData(introTimer), messageBuffer);
            entryListActive = true;
            // Fill in the "%w" and "%l" placeholders with the two-digit numbers.
            for (int i = 0; i < messageBuffer.length - 1; i++) {
                // The loop stops one byte short of the end, so i + 1 is always inside the buffer.
                byte b1 = messageBuffer[i];
                byte b2 = messageBuffer[i + 1];
                if (b1 == 37 && b2 == 119) {
                    // "%w" becomes combo+1, right-aligned in two characters. For example, combo 4
                    // gives " 5" and combo 11 gives "12".
                    int value = combo + 1;
                    messageBuffer[i] = value < 10 ? (byte) 32 : (byte) (value / 10 + 48);
                    messageBuffer[i + 1] = (byte) (value % 10 + 48);
                }
                if (b1 == 37 && b2 == 108) {
                    // "%l" becomes col+1, left-aligned in two characters. For example, col 3 gives
                    // "4 " and col 9 gives "10".
                    if (col < 9) {
                        messageBuffer[i] = (byte) ((col + 1) % 10 + 48);
                        messageBuffer[i + 1] = 32;
                    } else {
                        messageBuffer[i] = (byte) ((col + 1) / 10 + 48);
                        messageBuffer[i + 1] = (byte) ((col + 1) % 10 + 48);
                    }
                }
            }
            requestRedraw();
            dialogTimer = 0;
            currentPanel = getSpriteOrLoad(62);
            if (gameMode == 2)
                enableHint();
            isSubmenu = false;
        }
        else if (event == 1) {
            repaintLocked = false;
        }
        else if (event == 7) {
            pushState(19);
        }
    }

    /**
     * Closes a level through resultStage from 0 to 10. The stages record the grade, play the bonus
     * animation, show the rank and unlock messages, award achievement groups, and then choose the
     * next screen. Several stages only push another state and move on, so they run again after
     * that state pops.
     */
    public static final void stateLevelResult(int slot, int event) {
        if (event == 2) {
            // A pending back flag left over from the dialog turns this result into a submenu exit,
            // which skips grading and reloads the level file in stage 10.
            if (isBackPressed) {
                isSubmenu = true;
                isBackPressed = false;
            }
            initGameObjects();
            updateFrame();
            switch (resultStage) {
                case 0:
                    gameOver = true;
                    evacuateAll();
                    pushEvent(40);
                    removeBubbles();
                    if (gameMode == 4 || isSubmenu) {
                        resultStage = 10;
                        return;
                    }
                    // opponentScore holds the grade previously stored for this combo and col, read
                    // before the new grade overwrites it.
                    opponentScore = readNibble(combo, col);
                    difficulty = 1;
                    // With a save, the grade is 2 by default, 4 when baseScore is below
                    // missCount2, and 8 when it is below bonusTimer2. The bonusTimer2 test comes
                    // first, so if both hold the grade is 8. For example, baseScore 50 with
                    // bonusTimer2 60 gives 8. Without a save the grade stays 1.
                    if (hasSave) {
                        difficultyLevel = 2;
                        difficulty = 2;
                        if (baseScore < bonusTimer2)
                            difficulty = 8;
                        else if (baseScore < missCount2)
                            difficulty = 4;
                        addScore(cellCount);
                        // hitCount is added only for a top grade that was not already the stored
                        // grade.
                        if (difficulty == 8 && opponentScore != 8)
                            addScore(hitCount);
                    } else if (gameMode == 3) {
                        for (int i = 0; i < 11; i++)
                            showMenu(optionMenus[i]);
                    }
                    // Completed levels are counted before and after the grade is written. A rise
                    // flags a newly completed level, except when the new count is 10.
                    expectedRank = countCompletedLevels();
                    writeNibble(combo, col, difficulty);
                    int eventCount = countCompletedLevels();
                    if (eventCount > expectedRank && eventCount != 10)
                        isLevelDone = true;
                    showButtonHints(hasSave);
                    if (hasSave) {
                        addIndicator(3);
                        bonusActive = true;
                        bonusBaseY = animTick;
                        markSprites();
                        // Each grade plays its own slice of bonusPositions: grade 2 uses entries
                        // 150 to 179 (10 sprites), grade 4 uses 108 to 149 (14 sprites), and grade
                        // 8 uses 0 to 107 (36 sprites).
                        switch (difficulty) {
                            case 2:
                                bonusIndex = 150;
                                bonusEnd = bonusIndex + 30;
                            break;
                            case 4:
                                bonusIndex = 108;
                                bonusEnd = bonusIndex + 42;
                            break;
                            case 8:
                                bonusIndex = 0;
                                bonusEnd = bonusIndex + 108;
                            break;
                        }
                    } else {
                        addIndicator(4);
                    }
                    resultStage = 1;
                break;
                case 1:
                    // Waits until the bonus animation has ended and event 52 has been consumed.
                    if (bonusActive || !consumeEvent(52))
                        break;
                    if (col == 10) {
                        if (combo == 9 && hasSave) {
                            unlockedFlag = true;
                            finalFlag = false;
                        }
                        resultStage = 5;
                        showMenu(cursorUnit);
                        releaseSelector();
                    } else {
                        resultStage = 3;
                    }
                break;
                case 2:
                    // Stage 2 is reached only from stage 5 when the final unlock message is still
                    // due. It pushes state 35 once and continues at stage 4.
                    if (hasSave && col == 10 && !allowContinue) {
                        entryListActive = true;
                        finalFlag = true;
                        pushState(35);
                    }
                    resultStage = 4;
                break;
                case 3:
                    if (hasSave && activePanel != null) {
                        confirmMenu = allocSprite(SpriteBank.cursorSprite, 0, 88, 220, 2, 0, 1, true, false, -1, -1, 0);
                        setDialogTarget(88, 220, true);
                    }
                    resultStage = 4;
                break;
                case 4:
                    // When bonusReady is set, the stage stays here until the confirm key clears
                    // it. The next tick then takes the first branch.
                    if (!bonusReady) {
                        if (hasSave && !allowContinue)
                            pushState(25);
                        resultStage = isLevelDone ? 6 : 5;
                    } else if (isKeyPressed(393248)) {
                        bonusReady = false;
                        showMenu(confirmMenu);
                        needsRedraw = true;
                    }
                break;
                case 5:
                    // rankIndex -1 marks the first pass through this stage. That pass prepares the
                    // row data, decides savedFlag and the unlock, and then starts the message walk
                    // at 0.
                    gameThread = null;
                    if (rankIndex == -1) {
                        initRowData();
                        pushEvent(65);
                        if (hasSave) {
                            if (isSlotWide(rewardSlot))
                                savedFlag = true;
                            else if (!isLevelDone && !unlockedFlag) {
                                savedFlag = false;
                                setUnlocked(rewardSlot);
                            }
                            if (rewardSlot >= 0 && !isSlotWide(rewardSlot) && col == 10)
                                pushEvent(66);
                        }
                        rankIndex = 0;
                    }
                    // One rank message is pushed per tick. Some cases advance rankIndex an extra
                    // step to skip a message, or set shouldClose.
                    if (entryListActive && hasSave && rankIndex < entryLimit) {
                        if (unlockedFlag) {
                            if (rankIndex == 1 && !finalFlag) {
                                entryListActive = false;
                                if (isSlotWide(37)) {
                                    finalFlag = true;
                                } else {
                                    setUnlocked(37);
                                    setUnlocked(45);
                                    setUnlocked(52);
                                }
                            }
                        } else if (phase == 1) {
                            // In phase 1, message 1 is skipped when combo is below expectedRank.
                            if (combo == expectedRank && rankIndex == 2)
                                shouldClose = true;
                            else if (combo < expectedRank && rankIndex == 1)
                                rankIndex++;
                        } else if (rewardSlot >= 0 && entryLimit > 1) {
                            // When the reward slot was already wide, message 1 is skipped.
                            // Otherwise shouldClose is set when message 1 comes up.
                            if (savedFlag)
                                rankIndex++;
                            else if (rankIndex == 1)
                                shouldClose = true;
                        }
                        messageId = rankX[rankIndex];
                        curY = rankY[rankIndex];
                        curFrame = rankFlagA[rankIndex];
                        bonusType = rankFlagB[rankIndex];
                        animCode = rankFlagC[rankIndex];
                        pushState(20);
                        rankIndex++;
                    } else if (entryListActive && !hasSave && rankIndex < rankCount) {
                        messageId = rankSpawnX[rankIndex];
                        curY = rankSpawnY[rankIndex];
                        curFrame = rankSpawnA[rankIndex];
                        bonusType = rankSpawnB[rankIndex];
                        animCode = rankSpawnC[rankIndex];
                        pushState(20);
                        rankIndex++;
                    } else if (unlockedFlag) {
                        resultStage = finalFlag ? 7 : 2;
                    } else if (isLevelDone) {
                        activePanel = leftPanel;
                        dialogFrame = bannerHeight;
                        resultStage = 3;
                    } else {
                        resultStage = 6;
                    }
                break;
                case 6:
                    if (isLevelDone)
                        pushState(34);
                    resultStage = 7;
                    if (!hasSave && !isSubmenu) {
                        dialogPending = true;
                        showMessageSimple(gameMode == 2 ? 1608 : 1609);
                    }
                break;
                case 7:
                    // Award a bonus once a whole group of achievement bits is set.
                    if (rewardSlot >= 0) {
                        // Each group counts only when every bit in it is set, since each
                        // comparison value equals its mask. The groups are tested in order and at
                        // most one is awarded per pass, so a later group waits for the earlier
                        // group's flag.
                        long achievements = achievementMask;
                        int found = 0;
                        achievementIndex = 0;
                        if ((achievementFlags & 0x100000) == 0) {
                            if ((achievements & 0xfffL) == 4095L) {
                                achievementFlags |= 0x100000;
                                achievementIndex = 1;
                                found = 1;
                            }
                        } else if ((achievementFlags & 0x200000) == 0) {
                            if ((achievements & 0x1ff000L) == 2093056L) {
                                achievementFlags |= 0x200000;
                                achievementIndex = 2;
                                found = 1;
                            }
                        } else if ((achievementFlags & 0x400000) == 0) {
                            if ((achievements & 0x3fe00000L) == 1071644672L) {
                                achievementFlags |= 0x400000;
                                achievementIndex = 3;
                                found = 1;
                            }
                        }
                        if (found != 0) {
                            messageId = 1617;
                            effectLayer = 1;
                            pushState(20);
                        }
                    }
                    resultStage = 9;
                break;
                case 9:
                    if (hasSave && (isLost() || allowContinue)) {
                        if (activeOverlay != null) {
                            overlayPanel = null;
                            activeOverlay = null;
                        }
                        pushState(33);
                    }
                    resultStage = 10;
                break;
                case 10:
                    // Stage 10 always leaves the state. A saved final level in mode 2 branches on
                    // combo 9; a submenu exit reloads the level file; modes 4 and 3 have fixed
                    // targets; everything else sets the first-play or better-result flag and goes
                    // to state 30.
                    if (hasSave && gameMode == 2 && col == 10) {
                        if (combo == 9) {
                            setStateSimple(29);
                        } else {
                            setStateSimple(31);
                        }
                    } else if (isSubmenu) {
                        clearSpriteRefs();
                        SpriteBank.clear();
                        loadLevelFile(resultCode);
                        setStateSimple(6);
                    } else if (gameMode == 4) {
                        setStateSimple(13);
                    } else if (gameMode == 3) {
                        setStateSimple(9);
                    } else {
                        if (hasSave) {
                            if (opponentScore <= 1)
                                firstPlayFlag = true;
                            else if (difficulty > opponentScore)
                                betterResultFlag = true;
                        }
                        setStateSimple(30);
                    }
                break;
            }
        }
        else if (event == 3) {
            // Stages 9 and 10 paint nothing new, while bonus sprites keep spawning for as long as
            // the animation is active.
            if (resultStage < 9) {
                paintScreen();
                if (bonusReady)
                    drawHudIcons(graphics, -1, 1601);
            }
            if (bonusActive)
                drawBonusSprites();
        }
        else if (event == 0) {
            resultStage = 0;
            rankIndex = -1;
            resultExtra = 0;
            bonusActive = false;
            isBackPressed = false;
            unlockedFlag = false;
        }
        else if (event == 1 && !isSubmenu) {
            // Leaving after a submenu exit skips resetGame, because stage 10 has already reloaded
            // the level.
            resetGame();
        }
    }

    /**
     * Called from the result paint step, it spawns at most one bonus sprite per call, when
     * animTick reaches bonusBaseY plus the entry's frame offset. For example, a base of 100 and an
     * offset of 5 spawn at animTick 105. It clears bonusActive once bonusIndex reaches bonusEnd.
     */
    public static final void drawBonusSprites() {
        if (bonusIndex >= bonusEnd) {
            bonusActive = false;
            return;
        }
        // Entries are triples: frame offset, x, y.
        if (animTick == bonusBaseY + bonusPositions[bonusIndex]) {
            allocSprite(SpriteBank.bonusSprite, 0, bonusPositions[bonusIndex + 1], bonusPositions[bonusIndex + 2], 0, 1, 1, true, true, -1, -1, 0);
            bonusIndex += 3;
        }
    }

    /**
     * Forces mode 3 and clears aboutPanel before delegating every event to handleStageClear.
     */
    public static final void stateStartModeThree(int slot, int event) {
        gameMode = 3;
        aboutPanel = null;
        handleStageClear(slot, event);
    }

    /**
     * Stores the text and the state ids that stateConfirmDialog reads on confirm, where -1 means
     * pop instead. pendingChoice starts at -1 so that event 7 leaves the initial highlight alone.
     */
    public static final void showMessage(int textId, int yes, int no) {
        dialogText = getSpriteData(textId);
        yesAction = yes;
        noAction = no;
        pendingChoice = -1;
        pushState(24);
    }

    public static final void showMessageSimple(int textId) {
        showMessage(textId, -1, -1);
    }

    /**
     * isBackPressed is reused here as the highlight: true means the first option (text 2061) is
     * selected, and false means the second. Two keys move the highlight, and the confirm key acts
     * on it.
     */
    public static final void stateConfirmDialog(int tone, int event) {
        if (event == 2) {
            if (!isBackPressed && isKeyPressed(1028)) {
                isBackPressed = true;
                needsRedraw = true;
            } else if (isBackPressed && isKeyPressed(4352)) {
                isBackPressed = false;
                needsRedraw = true;
            }
            if (isKeyPressed(393248)) {
                if (isBackPressed && yesAction >= 0)
                    setStateSimple(yesAction);
                else if (!isBackPressed && noAction >= 0)
                    setStateSimple(noAction);
                else
                    popState();
            }
        }
        else if (event == 3) {
            if (needsRedraw) {
                scrollCamera(1);
                clearPanel();
                // The box is 14-pixel rows tall: the text lines plus four rows, centred on y 110.
                // For example, two lines give a height of 84 and y 68, with the text centred at 89
                // and the options at 124 and 138.
                int height = (4 + dialogLineCount) * 14;
                int y = 110 - (height >> 1);
                drawBox(graphics, 0, y, 176, height);
                Sprite sprite = sprites[0];
                sprite.setColorSet(0);
                drawText(sprite, graphics, dialogText, 88, y + ((1 + dialogLineCount) * 14 >> 1), 3);
                int y1 = y + (2 + dialogLineCount) * 14;
                int y2 = y1 + 14;
                // The selected option is drawn with colour set 1 and the other with set 0.
                sprite.setColorSet(isBackPressed ? 1 : 0);
                sprite.drawAligned(graphics, getSpriteData(2061), 88, y1, 3);
                sprite.setColorSet(isBackPressed ? 0 : 1);
                sprite.drawAligned(graphics, getSpriteData(2062), 88, y2, 3);
                if ((flags[tone] & -2147483648) != 0)
                    drawHudIcons(graphics, -1, 1588);
            }
        }
        else if (event == 0) {
            currentPanel = getSpriteOrLoad(62);
            // Wrapping at 140 pixels must come before painting, since the returned line count
            // sizes the box.
            dialogLineCount = sprites[0].wrapText(dialogText, 140);
            // dialogPending, set before showMessageSimple, makes the first option start
            // highlighted; leaving the state clears it.
            isBackPressed = dialogPending;
            needsRedraw = true;
        }
        else if (event == 1) {
            dialogPending = false;
        }
        else if (event == 7 && pendingChoice != -1) {
            isBackPressed = pendingChoice == 1;
        }
    }

    /**
     * Shows the banner loaded by loadEntries, and runs leftPanel's animation every paint using
     * scrollCounter as the frame count. Any confirm key pops the state.
     */
    public static final void stateRewardScreen(int slot, int event) {
        if (event == 2) {
            scrollCounter += 1;
            if (isKeyPressed(393248))
                popState();
        }
        else if (event == 3) {
            if (needsRedraw) {
                scrollCamera(1);
                clearPanel();
                drawBox(graphics, 0, 62, 176, 84);
                Sprite sprite = sprites[0];
                sprite.setFrame(0);
                sprite.drawCentered(graphics, getSpriteData(bannerIndex), 88, 69, 17);
                sprite.setFrame(0);
                sprite.drawAligned(graphics, getSpriteData(bannerAsset), 88, 140, 33);
                drawHudIcons(graphics, -1, 1604);
            }
            if (leftPanel != null) {
                graphics.setColor(16763194);
                graphics.fillRect(0, 91, 176, 38);
                leftPanel.drawAt(graphics, bannerHeight, 88, 110);
                overlaySprite.drawFrame(graphics, 0, scrollCounter, 88, 110);
            }
        }
        else if (event == 0) {
            scrollCounter = 0;
            // The reward is counted and its sound queued only for a valid slot that is not yet
            // wide, or for a newly done level. Otherwise the state pops straight away.
            if (rewardSlot >= 0 && (!isSlotWide(rewardSlot) || isLevelDone)) {
                fieldTag++;
                queueSound(125, false);
            } else {
                popState();
            }
            if (activeOverlay != null) {
                showMenu(activeOverlay);
                allocSprite(overlayPanel, 0, 88, 110, 4, 3, 2, true, false, -1, -1, 0);
            }
        }
        else if (event == 1) {
            leftPanel = null;
            overlaySprite = null;
        }
    }

    /**
     * Reads the record at index count from resource 32, which holds an int record total followed
     * by 11-byte records. A count at or past the total returns with the banner fields unchanged.
     * Any exception is swallowed, which can leave the fields partly updated.
     */
    public static final void loadEntries(int count) {
        try {
            DataInputStream stream = openResource(32);
            if (count >= stream.readInt())
                return;
            // Read records up to and including the requested one.
            int i = count;
            // The loop reads count+1 records and keeps the last. For example, count 2 reads
            // records 0, 1 and 2.
            while (true) {
                int current = i--;
                if (current < 0) break;
                bannerIndex = stream.readShort();
                bannerAsset = stream.readShort();
                stream.skip(2L);
                bannerWidth = stream.readShort();
                bannerHeight = stream.readByte();
                bannerDepth = stream.readByte();
                stream.skip(1L);
            }
            // A temporary 176 by 18 buffer and 176*18 = 3168 pixels are set up only while
            // renderImage builds the banner image into icons[10], and are then dropped.
            if (col != 10) {
                backBuffer2 = Image.createImage(176, 18);
                backPixels = new int[3168];
                icons[10] = renderImage(bannerAsset, 0, 0);
                backBuffer2 = null;
                backPixels = null;
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Loads the option table from resource 31 on entry, then delegates input and painting to the
     * option helpers. Leaving releases the loaded resources.
     */
    public static final void stateOptionList(int slot, int event) {
        if (event == 2) {
            handleOptionInput();
        }
        else if (event == 3) {
            drawOptions();
        }
        else if (event == 0) {
            try {
                DataInputStream stream = openResource(31);
                // optionCount must be known and initOptions run before the per-option arrays are
                // written. Each record is three shorts and two bytes.
                optionCount = stream.readInt();
                gridWidth2 = 24;
                columnWidth = 9;
                dataLoaded = true;
                initOptions();
                optionNames[0] = 2055;
                for (int i = 0; i < optionCount; i++) {
                    optionIcons[i] = stream.readShort();
                    optionLabels[i] = stream.readShort();
                    optionAvailable[i] = stream.readShort();
                    optionX[i] = stream.readByte();
                    optionFlags[i] = stream.readByte();
                }
            }
            catch (Exception ignored) {
            }
        }
        else if (event == 1) {
            clearResources();
        }
    }

    /**
     * Scrolls aboutText upward inside the 176 by 154 clip that starts at y 41. gridWidth and
     * bubbleCount serve here as the two soft-key ids: -1 disables a key, and otherwise it leads to
     * helpBackAction, or to helpAction or a pop.
     */
    public static final void stateScrollText(int slot, int event) {
        if (event == 2) {
            if (aboutEnabled) {
                // Each tick scrolls one pixel, or five while the held key is down.
                scrollY += 1;
                if (isKeyHeld(4352))
                    scrollY += 4;
            }
            // Reaching scrollLimit acts as a key press, unless helpLocked holds the text.
            int atLimit = !helpLocked && scrollY >= scrollLimit ? 1 : 0;
            if ((isKeyPressed(393248) || atLimit != 0) && bubbleCount != -1) {
                if (helpAction >= 0)
                    setStateSimple(helpAction);
                else
                    popState();
            } else if ((isKeyPressed(65536) || atLimit != 0) && gridWidth != -1) {
                setStateSimple(helpBackAction);
            }
        }
        else if (event == 3) {
            if (needsRedraw) {
                resetClipAndRefresh();
                if ((flags[slot] & -2147483648) != 0)
                    drawHudIcons(graphics, gridWidth, bubbleCount);
                drawHeader(graphics, helpIconId);
            }
            graphics.setClip(0, 41, 176, 154);
            if (!needsRedraw)
                drawBackBuffer();
            // The text's top starts at y 195, the bottom of the clip, and rises as scrollY grows.
            drawWrappedText(sprites[0], graphics, aboutText, 88, 195 - scrollY, 17, 0, aboutTextWidth);
        }
        else if (event == 0) {
            aboutText = getSpriteData(helpTextId);
            if (helpTextId == 2099) {
                // Put the MIDlet version over the '%' marker, blanking the rest of the line.
                for (int i = 0; i < aboutText.length; i++) {
                    if (aboutText[i] == 37) {
                        GameDisplay gameDisplay = GameDisplay.instance;
                        String appProperty = ((MIDlet) GameDisplay.midlet).getAppProperty("MIDlet-Version");
                        int j;
                        for (j = 0; j < appProperty.length(); j++)
                            aboutText[i + j] = (byte) appProperty.charAt(j);
                        // Every byte after the version, up to the newline, becomes a space.
                        for (; aboutText[i + j] != 10; j++)
                            aboutText[i + j] = 32;
                        break;
                    }
                }
            }
            Sprite sprite = sprites[0];
            int lineCount = sprite.layoutText(aboutText, 156, false);
            aboutTextWidth = lineCount + 2;
            // scrollLimit adds the clip height to the text height, so the scroll ends once the
            // last line has left the top. For example, text 300 pixels tall gives a limit of 454.
            int lineHeight = (sprite.getLineHeight() + (sprite.frameWidths[0] & 255)) * lineCount;
            scrollLimit = lineHeight + 154;
            sprite.setFrame(0);
            drawScreen(4);
            if (aboutEnabled) {
                scrollY = 0;
                sprite.setBounds(0, 0, -1, -1);
            } else {
                // Without scrolling, the text is centred on y 118. For example, text 100 pixels
                // tall gives scrollY 127, which puts its top at 68.
                scrollY = 195 - (118 - (lineHeight >> 1));
            }
        }
        else if (event == 1) {
            aboutText = null;
            aboutEnabled = true;
            // firePressed, set by stateShowInfo, chains a second scrolling screen with text 2099
            // as this one closes.
            if (firePressed) {
                firePressed = false;
                helpTextId = 2099;
                helpIconId = 2056;
                helpAction = -1;
                gridWidth = -1;
                bubbleCount = 1601;
                helpLocked = false;
                pushState(27);
            } else {
                sprites[0].reset();
            }
        }
    }

    /**
     * On entry it pushes the scrolling-text state for text 1613 and then sets firePressed, so that
     * text is followed by text 2099. The next update after both have popped moves to state 9, and
     * painting refreshes only the bottom 15-pixel strip from the back buffer.
     */
    public static final void stateShowInfo(int slot, int event) {
        if (event == 2) {
            setStateSimple(9);
        }
        else if (event == 3) {
            graphics.setClip(0, 205, 176, 15);
            drawBackBuffer();
        }
        else if (event == 0) {
            helpTextId = 1613;
            helpIconId = 1618;
            helpAction = -1;
            gridWidth = -1;
            bubbleCount = 1601;
            helpLocked = false;
            pushState(27);
            firePressed = true;
        }
    }
}
