/*
 * A static game canvas that keeps all game state in shared static fields and provides the HUD,
 * sound, progress-record, number-formatting and level-loading routines built on it. The HUD flow
 * runs through updateScoreText, updateLevelText and updateHudText, which fill byte buffers and
 * raise needRedraw; repaintIfDirty then calls paintHud, which draws those buffers over the back
 * buffer. Progress lives in bitfieldLongs as four-bit values, which pickStartPosition and
 * countCompletedLevels read to choose combo and col. loadStages must fill the stage tables before
 * loadLevel reads mapTiles[combo][col]. loadLevelFile then reads one level resource in a fixed
 * order, and reloadLevel reopens the same id later.
 */
package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields and methods are static, so every call reads and writes one shared game state rather
 * than per-instance data.
 */
public final class GameThread extends Canvas implements Runnable {

    public static Thread thread;
    public static Graphics graphics;
    public static int state;
    public static int nextState;
    public static int keyState;
    public static int keyPressed;
    public static byte[] dataBuffer;
    public static int[] blockOffsets;
    public static Sprite[] sprites = new Sprite[3];
    public static int frameCount;
    public static Image bufferImage;
    public static Graphics backBuffer3;
    public static int menuIndex;
    public static boolean needsRedraw;
    public static int menuCount;
    public static int handleStageClear;
    public static int combo;
    public static int col;
    public static int phase;
    public static int flags2;
    public static int handleResults;
    public static int hitCount3;
    public static int hitLimit;
    public static boolean gameOver;
    public static boolean hasSave;
    public static int baseScore;
    public static int hintCount;
    public static int errorCount2;
    public static int stepTimer;
    public static int gameMode;
    public static int bonusA;
    public static int bonusB;
    public static int dialogState;
    public static int cycles;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int[] palette;
    public static byte[] textBuffer;
    static int[] eventQueue = new int[20];
    static Cell[] cells = new Cell[60];
    public static int cellsUsed;
    public static Sprite titleFont;
    public static int popupX;
    public static int popupY;
    static Popup[] popups = new Popup[5];
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int dragX;
    public static int dragY;
    public static int moveStep;
    public static int moveCount;
    public static int animFrame;
    public static int animTimer;
    public static int shakeTimer;
    public static int shakeOffset;
    public static int flashTimer;
    public static int flashColor;
    public static int fadeLevel;
    public static int fadeStep;
    public static int waitTimer;
    public static int delayTimer;
    public static int popupTimer;
    public static int popupState;
    public static int resultState;
    public static int resultTimer;
    public static int messageIndex;
    public static int messageTimer;
    public static int messageLine;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int scrollLimit;
    public static short[] routeX;
    public static short[] routeY;
    public static int routeLength;
    public static int difficultyLevel;
    public static Cell selectedCell;
    static Image[] frameImages = new Image[2];
    public static boolean painted;
    public static boolean needRedraw;
    public static boolean hardMode;
    static byte[] scoreText = new byte[8];
    static byte[] levelText = new byte[5];
    static byte[] hiText = new byte[2];
    static byte[] iconText = new byte[2];
    public static int demoSlot;
    public static byte[] hudText = new byte[8];
    public static int clearResources;
    public static int shownLevel;
    public static Graphics drawGraphics;
    public static boolean repaintLocked;
    public static short[] soundIds;
    /**
     * Sound id last passed to queueSound by playTone; -1 means there is no earlier id to release.
     */
    public static short lastSoundId = -1;
    public static boolean soundEnabled = true;
    /**
     * Set by pollSounds to the sound id of any player still found in the started state.
     */
    public static int drawStageBar = -1;
    static byte[] savedTiles = new byte[6];
    public static int tileCount;
    public static int pairCount;
    static short[] charCodes = new short[30];
    static short[] charStyles = new short[30];
    public static int bonusFrame;
    public static int dialogTimer;
    public static short[] thresholds;
    public static int drawStatsPanel;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int savedHits;
    public static int savedErrors;
    public static int comboCount2;
    public static int missCount3;
    public static int hitCount2;
    public static byte fieldTag;
    public static byte savedFirst;
    public static byte gridFlag;
    public static byte dirtyFlag;
    public static long achievementMask;
    public static byte optionFlags2;
    public static short cursorFlags;
    /**
     * Eleven slots of sixteen four-bit values each, read through readNibble and raised through
     * writeNibble.
     */
    static long[] bitfieldLongs = new long[11];
    public static int achievementFlags;
    /**
     * Filled by initIdentity with byte j at index j and shared as the char map of both fonts.
     */
    static byte[] identityMap = new byte[256];
    /**
     * Scratch output for formatTemplate, so one formatted result can hold at most 256 bytes.
     */
    public static byte[] textOut = new byte[256];
    static short[] levelTimes = new short[11];
    static short[] levelBackgrounds = new short[11];
    static short[][] mapTiles = new short[11][15];
    static short[][] fontMap = new short[11][15];
    static short[][] cellTypes = new short[11][15];
    public static int prevRow;
    public static int cellWidth2;
    /**
     * Holds at most 20 bytes, so a level file whose extra count is above 20 stops loading with an
     * exception.
     */
    static byte[] extraData = new byte[20];
    public static int cellCount;
    public static int cellTotal;
    static int[] fontWidths = new int[10];
    public static int commandCount;
    static Image[] icons = new Image[11];
    public static int barValueA;
    public static int barColorIndex;
    public static int barValueB;
    public static int iconIndex;
    public static int animTarget;
    public static Cell scrollItem;
    public static int conditionType;
    public static int itemIndex;
    public static short[] tileIndexTable;
    public static boolean bonusReady;
    public static boolean bonusUsed;
    public static byte[] messageBuffer = new byte[25];
    public static boolean allowContinue;

    /**
     * paintHud shows the time left until this instant; while it is 0 the difference is negative
     * and no time is drawn.
     */
    private static long demoDeadline = 0L;

    /**
     * Chooses a header icon index from gameMode and phase, draws it at x 88 on the back buffer,
     * then rebuilds hudText.
     */
    public static final void drawHeader() {
        backBuffer3.setClip(0, 0, 176, 220);
        int icon;
        if (gameMode == 4) {
            icon = 18;
            if (phase == 3) {
                icon = 19;
            }
        } else {
            // Outside mode 4 the base icon is 0 in mode 2 and 1 otherwise, and a matching phase
            // replaces it; phase 3 is checked before gameMode 3, so mode 3 in phase 3 gets 2 or 3,
            // not 4. For example, mode 1 in phase 5 gives 16.
            if (isLost()) {
                icon = 0;
            } else {
                icon = 1;
            }
            if (phase == 3) {
                if (isLost() || allowContinue) {
                    icon = 2;
                } else {
                    icon = 3;
                }
            } else if (gameMode == 3) {
                icon = 4;
            } else if (phase == 1) {
                icon = iconIndex;
            } else if (phase == 4) {
                icon = 15;
            } else if (phase == 5) {
                icon = 16;
            } else if (phase == 6) {
                icon = 17;
            }
            sprites[0].setRange(6, 27, 36, -1);
            sprites[0].setRange(6, 47, 47, -1);
        }
        drawSprite(81, backBuffer3, 0, icon, 88, 0);
        updateHudText();
    }

    /**
     * Setting both caches to -1 makes the next update calls rewrite their buffers even when the
     * value has not changed, so updateLevelText(0) also raises needRedraw.
     */
    public static final void refreshHud() {
        if (gameMode != 4) {
            clearResources = -1;
            updateScoreText(bonusFrame);
            shownLevel = -1;
            updateLevelText(0);
        }
        // Sets the mode-3 bar to full before the HUD is painted.
        setProgress(100);
        paintHud();
    }

    public static final void requestRedraw() {
        needRedraw = true;
    }

    /**
     * Rewrites scoreText only when the value differs from the cached one. writeDecimal zero-pads
     * to all eight bytes, so 1234 becomes 00001234.
     */
    public static final void updateScoreText(int j) {
        if (j != clearResources) {
            writeDecimal(j, scoreText, 0);
            clearResources = j;
        }
    }

    /**
     * Raising needRedraw lets the next repaintIfDirty paint the HUD, whereas updateScoreText only
     * changes the buffer.
     */
    public static final void updateLevelText(int j) {
        if (j != shownLevel) {
            formatMinutes(j, levelText);
            shownLevel = j;
            needRedraw = true;
        }
    }

    public static final void updateHiText(int j) {
        // Writes the next number into the HUD text.
        writeDecimal(j + 1, hiText, 0);
        // These are the same positions that updateHudText fills from hiText in mode 3.
        hudText[3] = hiText[0];
        hudText[4] = hiText[1];
    }

    /**
     * Builds hudText as two bytes from the data returned for 1536, a space, then a number field.
     * Mode 3 uses the two hiText digits; other modes print combo+1, a dash and col+1. Mode 4
     * leaves the buffer untouched.
     */
    public static final void updateHudText() {
        byte[] sprite;
        if (gameMode == 4) return;
        sprite = getSpriteData(1536);
        hudText[0] = sprite[0];
        hudText[1] = sprite[1];
        hudText[2] = ' ';
        if (gameMode == 3) {
            hudText[3] = hiText[0];
            hudText[4] = hiText[1];
            hudText[5] = 0;
            hudText[6] = 0;
            hudText[7] = 0;
        } else {
            int i = messageBuffer.length;
            int i1 = combo + 1;
            int j1 = col + 1;
            // combo+1 is right-aligned in two places: combo 0 gives a space and '1', and combo 10
            // gives '1','1'.
            hudText[3] = i1 < 10 ? (byte) ' ' : (byte) (48 + i1 / 10);
            hudText[4] = (byte) (48 + i1 % 10);
            hudText[5] = '-';
            // A one-digit col+1 takes one byte with a zero byte after it. For example, col 11
            // gives "12", so the whole field reads " 1-12" when combo is 0.
            if (j1 < 10) {
                hudText[6] = (byte) (48 + j1 % 10);
                hudText[7] = 0;
            } else {
                hudText[6] = (byte) (48 + j1 / 10);
                hudText[7] = (byte) (48 + j1 % 10);
            }
        }
        Object obj = null;
    }

    /**
     * demoSlot is a percentage; paintHud draws the mode-3 bar as 33*demoSlot/100 pixels wide.
     */
    public static final void setProgress(int j) {
        demoSlot = j;
    }

    public static final void setIconText(int j) {
        writeDecimal(j, iconText, 0);
    }

    /**
     * Does nothing once gameOver is set. The level value is baseScore/11, and in hardMode it
     * counts down from fontWidths[6]: 660 with baseScore 110 gives 550/11 = 50.
     */
    public static final void updateProgressBar() {
        if (!gameOver) {
            updateScoreText(bonusFrame);
            updateLevelText((hardMode ? fontWidths[6] - baseScore : baseScore) / 11);
        }
    }

    /**
     * Draws nothing while graphics is null. Otherwise it clips to the top 176x17 strip, copies the
     * back buffer and overlays the score, time, bars and hudText for the current phase and mode.
     * Painting clears needRedraw and sets painted.
     */
    public static final void paintHud() {
        if (graphics == null) return;
        drawGraphics = graphics;
        graphics.setClip(0, 0, 176, 17);
        drawBackBuffer();
        if (gameMode != 4) {
            sprites[0].setStyle(6);
            if (phase != 1) {
                sprites[0].drawBytes(drawGraphics, scoreText, 171, 7, 10);
            }
            // Seconds left are split into minutes and seconds with a zero-padded seconds field:
            // 125 seconds prints "2:05".
            long remaining = (demoDeadline - System.currentTimeMillis()) / 1000;
            if (remaining >= 0) {
                long secs = remaining % 60;
                sprites[0].drawString(drawGraphics, new StringBuffer().append(remaining / 60).append(secs < 10 ? ":0" : ":").append(secs).toString(), 90, 7, 3);
            }
            if (phase == 1) {
                int barX = 138;
                int barY = 4;
                int barW = 33;
                int barH = 5;
                int[] colors = {9167709, -4557, -65536};
                // barColorIndex must be 0 to 2, since it indexes a three-entry color table. The
                // bar width scales 33 pixels by barValueA percent, so 50 gives 16.
                drawGraphics.setColor(colors[barColorIndex]);
                drawGraphics.fillRect(barX, barY, barW * barValueA / 100, barH);
                int bX = 64;
                int bY = -10;
                int bW = 33;
                int bH = 4;
                drawGraphics.setColor(9167709);
                drawGraphics.fillRect(bX, bY, bW * barValueB / 100, bH);
            } else if (phase == 6) {
                int cX = 83;
                int cY = -10;
                int cW = 33;
                int cH = 4;
                drawGraphics.setColor(9167709);
                drawGraphics.fillRect(cX, cY, cW * barValueB / 100, cH);
            }
            if (phase == 4 ||
                    phase == 5 ||
                    phase == 6) {
                sprites[0].drawBytes(drawGraphics, iconText, 65, 7, 3);
            }
            if (gameMode == 3) {
                int dX = 36;
                int dY = 4;
                int dW = 33;
                int dH = 5;
                drawGraphics.setColor(15258011);
                drawGraphics.fillRect(dX, dY, dW * demoSlot / 100, dH);
            }
            if (gameMode != 4)
                sprites[0].drawBytes(drawGraphics, hudText, 1, 7, 6);
        }
        needRedraw = false;
        painted = true;
    }

    /**
     * Either flag triggers a paint; paintHud clears only needRedraw.
     */
    public static final void repaintIfDirty() {
        if (needsRedraw || needRedraw)
            paintHud();
    }

    /**
     * Event 3 turns music on and event 4 turns it off; event 4 is checked only when event 3 was
     * not consumed. Events 5 and 6 switch vibration in the same way.
     */
    public static final void handleInput() {
        if (consumeEvent(3)) {
            if (!SoundManager.enabled) {
                // Resetting before setting enabled and playing sound 127 restarts sound playback.
                SoundManager.reset();
                SoundManager.enabled = true;
                playSound(127);
            }
        } else if (consumeEvent(4)) {
            stopSound();
            if (SoundManager.enabled) {
                SoundManager.stopAll();
                SoundManager.enabled = false;
            }
        }
        if (consumeEvent(5)) {
            soundEnabled = true;
            // Runs after soundEnabled is set, so turning vibration on always gives one buzz.
            vibrate2();
        } else if (consumeEvent(6)) soundEnabled = false;
    }

    /**
     * Negative ids are ignored, and nothing plays while repaintLocked shows a queued sound still
     * holds playback.
     */
    public static final void playSound(int id) {
        if (id >= 0 && !repaintLocked) {
            SoundManager.play(id, 1, true);
        }
    }

    /**
     * Does nothing while SoundManager is disabled or the id is negative. A looped sound is passed
     * a count of -1. Setting repaintLocked makes playSound skip until pollSounds or stopSound
     * clears it.
     */
    public static final void queueSound(int id, boolean looped) {
        if (SoundManager.enabled && id >= 0) {
            if (looped) {
                SoundManager.playLooped(id, -1);
            } else {
                SoundManager.playOnce(id);
            }
            repaintLocked = true;
        }
    }

    /**
     * Clears the lock, then scans the twelve players and relocks it if any is still started,
     * recording that player's sound id. All sounds are stopped after the scan.
     */
    public static void pollSounds() {
        repaintLocked = false;
        // 400 is Player.STARTED
        for (int i = 0; i < 12; i++)
            if (SoundManager.players[i] != null && SoundManager.players[i].getState() == 400) {
                drawStageBar = SoundManager.playerSounds[i];
                repaintLocked = true;
            }
        SoundManager.stopAll();
    }

    public static void stopSound() {
        SoundManager.stopAll();
        repaintLocked = false;
    }

    /**
     * The index wraps by the table length, so index 13 with five ids picks id 3. The earlier id is
     * released only when a different id follows it and it is not the initial -1.
     */
    public static final void playTone(int sndIndex) {
        stopSound();
        short soundId = soundIds[sndIndex % soundIds.length];
        if (soundId != lastSoundId && lastSoundId >= 0)
            SoundManager.releaseSound(lastSoundId);
        queueSound(soundId, false);
        lastSoundId = soundId;
    }

    /**
     * Vibrates for 400 ms only when soundEnabled is set; any exception from the display is
     * swallowed.
     */
    public static final void vibrate2() {
        if (soundEnabled)
            try {
                GameDisplay current = GameDisplay.instance;
                Display.getDisplay(GameDisplay.midlet).vibrate(400);
            } catch (Exception e) {
            }
    }

    /**
     * Resource 30 holds an int count, that many tile bytes, an int pair count, then a code and a
     * style short for each pair. Counts above 6 or 30 overrun the arrays, and the exception is
     * swallowed with the earlier entries already stored.
     */
    public static final void loadPairs() {
        DataInputStream istream = openResource(30);
        try {
            tileCount = istream.readInt();
            for (int i = 0; i < tileCount; i++)
                savedTiles[i] = istream.readByte();
            pairCount = istream.readInt();
            for (int i = 0; i < pairCount; i++) {
                charCodes[i] = istream.readShort();
                charStyles[i] = istream.readShort();
            }
        } catch (Exception exception) {
        }
    }

    public static final void clearInput() {
    }

    /**
     * Clears both running totals that addScore increases together.
     */
    public static final void resetScoreGain() {
        bonusFrame = 0;
        dialogTimer = 0;
    }

    /**
     * Event 36 zeroes the score. Event 31 shows a bonus icon when not game over and not in mode 4,
     * if the hit streak is at least 2 or a ready bonus is unused.
     */
    public static final void drawBonusPopup() {
        if (consumeEvent(36))
            bonusFrame = 0;
        if (consumeEvent(31) && !gameOver && gameMode != 4) {
            if (BattleUnit.hitStreak >= 2 || bonusReady && !bonusUsed) {
                int type;
                // A ready bonus takes priority and is shown once as icon 10, because bonusUsed
                // stays set.
                if (bonusReady && !bonusUsed) {
                    bonusUsed = true;
                    type = 10;
                } else {
                    // t becomes the index of the first threshold the streak does not reach, or the
                    // table length if it reaches them all. With thresholds {2,4,8} and a streak of
                    // 5, t is 2 and the icon is 7.
                    int t = 0;
                    for (t = 0; t < thresholds.length; t++)
                        if (BattleUnit.hitStreak >= thresholds[t])
                            continue;
                        else
                            break;
                    type = 6 + t - 1;
                }
                // Addition binds tighter than the shift, so this is the midpoint: attackX 40 and
                // dropX 100 give 70, which clampImageX then adjusts for the icon.
                int centerX = BattleUnit.attackX + BattleUnit.dropX >> 1;
                int clampedX = clampImageX(icons[type], centerX, 2);
                int centerY = BattleUnit.attackY + BattleUnit.dropY >> 1;
                setSpriteParams(addSprite(icons[type], 0, clampedX, centerY, 500, 3), 0, 0, 0, 100, 1, 0, -20, 500);
            }
        }
    }

    /**
     * Ignored in mode 4, and after game over unless hasSave is set.
     */
    public static final void addScore(int points) {
        if ((!gameOver || hasSave) && gameMode != 4) {
            bonusFrame += points;
            dialogTimer += points;
        }
    }

    public static final void resetAll() {
        resetState2();
    }

    /**
     * Zeroes the saved record: score, counters, the packed progress slots, the achievement mask
     * and all option bits.
     */
    public static final void resetState2() {
        bonusFrame = drawStatsPanel = menuX = menuY = menuWidth = menuHeight = savedHits = comboCount2 = missCount3 = hitCount2 = savedErrors = 0;
        fieldTag = savedFirst = gridFlag = dirtyFlag = 0;
        achievementMask = 0L;
        optionFlags2 = 0;
        cursorFlags = 0;
        for (int i2 = 0; i2 < 11; i2++)
            bitfieldLongs[i2] = 0;
        achievementFlags = 0;
    }

    public static final void refreshStats() {
    }

    /**
     * pickStartPosition must run first, because it sets combo and col. Option bit 4 selects which
     * sprite variant is switched on, and the level index comes from the saved bytes.
     */
    public static final void startNewGame() {
        pickStartPosition();
        resetScoreGain();
        boolean optionSet = hasOption(4);
        setSpriteVariants(optionSet, !optionSet);
        setLevelIndex(savedFirst, gridFlag, dirtyFlag);
    }

    // each slot packs sixteen four-bit values into one long
    public static final int readNibble(int slot, int nibble) {
        // Nibble n occupies bits 4n to 4n+3, so slot 2 nibble 3 reads bits 12-15 and the result is
        // always 0 to 15.
        return (int) (bitfieldLongs[slot] >> (nibble << 2)) & 0xf;
    }

    // only raises the stored value
    public static final void writeNibble(int slot, int nibble, int value) {
        // value is not masked, so it must be 0 to 15. For example, writing 3 over 2 in nibble 1
        // clears bits 4-7 and then ORs in 0x30.
        if (value > readNibble(slot, nibble)) {
            int shift = nibble << 2;
            long bits = bitfieldLongs[slot];
            bitfieldLongs[slot] = bits & ~(15L << shift) | (long) value << shift;
        }
    }

    /**
     * While slot 9 nibble 10 is at most 1, combo becomes the first slot whose nibble 10 is at most
     * 1, and col the first of its nibbles 0-9 that is at most 1; if there is none, col keeps its
     * old value. Otherwise both come from nextRandom with bounds 10 and 11.
     */
    public static final void pickStartPosition() {
        if (readNibble(9, 10) <= 1) {
            combo = countCompletedLevels();
            for (int i = 0; i < 10; i++)
                if (readNibble(combo, i) <= 1) {
                    col = i;
                    return;
                }

            return;
        }
        combo = nextRandom(10);
        col = nextRandom(11);
    }

    /**
     * Returns the first slot from 0 to 9 whose nibble 10 is at most 1, and 9 when all of them are
     * higher.
     */
    public static final int countCompletedLevels() {
        for (int i = 0; i < 10; i++)
            if (readNibble(i, 10) <= 1)
                return i;

        return 9;
    }

    public static final boolean hasOption(int option) {
        return (optionFlags2 & option) != 0;
    }

    /**
     * option is a mask, so one call can set or clear several bits at once.
     */
    public static final void setOption(int option, boolean enabled) {
        if (enabled)
            optionFlags2 |= option;
        else
            optionFlags2 &= ~option;
    }

    /**
     * Java shifts a long by the low six bits of the count, so i must be 0 to 63; 64 would reach
     * bit 0.
     */
    public static final void setUnlocked(int i) {
        achievementMask |= 1L << i;
    }

    public static final boolean isSlotWide(int slot) {
        return (achievementMask & 1L << slot) != 0;
    }

    public static final boolean isLost() {
        if (gameMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * Uses bit 8 of the same flags, so hasOption(8) reports the same state.
     */
    public static final void enableHint() {
        optionFlags2 |= 8;
    }

    public static final boolean hintEnabled() {
        return (optionFlags2 & 8) != 0;
    }

    /**
     * Bytes are signed, so entries 128-255 hold negative values that still equal their index
     * modulo 256.
     */
    public static final void initIdentity() {
        int i = 0;
        for (int j = 0; j < 256; j++)
            identityMap[j] = (byte) j;

    }

    public static final Sprite loadFont(int resId, byte[] map) {
        Sprite sprite = new Sprite();
        sprite.load(readResourceBytes(resId), 0);
        sprite.charMap = map;
        return sprite;
    }

    /**
     * Both fonts are given the same identityMap array, so a change to it affects both.
     */
    public static final void loadFonts() {
        initIdentity();
        sprites[0] = loadFont(38, identityMap);
        sprites[1] = loadFont(39, identityMap);
    }

    /**
     * Writes digits right to left from index length-1-ifront down to 0, zero-padding and dropping
     * extra high digits: 7 in two bytes gives "07", and 123 gives "23". Bytes after that index are
     * untouched, and i is expected to be non-negative.
     */
    public static final void writeDecimal(int i, byte daDigits[], int ifront) {
        for (int offset = daDigits.length - 1 - ifront; offset >= 0; offset--) {
            daDigits[offset] = (byte) ((char) (48 + i % 10));
            i /= 10;
        }
    }

    public static final void clearLeadingZeros(byte[] buf, int index) {
        blankLeadingZeros(buf, index, 1);
    }

    /**
     * Replaces leading '0' bytes with zero bytes and stops at the first other byte. It never
     * touches the last index+backPad bytes, so "0000" with index 0 and backPad 1 keeps its final
     * '0'.
     */
    public static final void blankLeadingZeros(byte[] buf, int index, int backPad) {
        int limit = buf.length - index - backPad;
        for (int i = 0; i < limit; i++) {
            if (buf[i] != 48) return;
            buf[i] = 0;
        }
    }

    /**
     * A first pass sizes the result and a second copies each array in order after the previous
     * one.
     */
    public static final byte[] concatBytes(byte[][] datas) {
        int total = 0;
        for (int i = 0; i < datas.length; i++)
            total += datas[i].length;
        byte[] result = new byte[total];
        int offset = 0;
        for (int i = 0; i < datas.length; i++) {
            int len = datas[i].length;
            System.arraycopy(datas[i], 0, result, offset, len);
            offset += len;
        }
        return result;
    }

    // expands %i and %j into the two numbers and %% into a percent sign
    public static final byte[] formatTemplate(byte b[], int p1, int p2) {
        // Any other byte after '%' drops both bytes. For example, "L%i" with p1 12 gives "L12". A
        // '%' as the last byte reads past the end and throws.
        int length = 0;
        for (int i1 = 0; i1 < b.length; i1++) {
            byte b1 = b[i1];
            if (b1 == '%') {
                byte b2 = b[++i1];
                if (b2 == 37) textOut[length++] = b2;
                else switch (b2) {
                    case 105: // 'i'
                        length += writeIntAt(p1, textOut, length);
                        break;

                    case 106: // 'j'
                        length += writeIntAt(p2, textOut, length);
                        break;
                }
            } else {
                textOut[length++] = b1;
            }
        }
        // The result is copied out of the shared buffer, so a later call does not change it.
        byte[] ret = new byte[length];
        System.arraycopy(textOut, 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * Counts digits until the value reaches zero, then writes them from the last position back:
     * 305 counts 3 (305, 30, 3) and writes "305". A value of 0 writes nothing and returns 0. value
     * is expected to be non-negative.
     */
    public static final int writeIntAt(int value, byte[] buf, int offset) {
        int digits = 0;
        for (int i = value; i % 10 != 0 || i / 10 != 0; i /= 10)
            digits++;

        int current = value;
        for (int pos = offset + digits - 1; pos >= offset; pos--) {
            buf[pos] = (byte) ((char) (48 + current % 10));
            current /= 10;
        }
        return digits;
    }

    /**
     * Resource 92 holds a stage count, then for each stage a skipped int, a time short, a
     * background short and triples of tile, font and cell-type shorts: 11 triples per stage, and
     * 15 for the last one. More than 11 stages overruns the tables, and the exception is
     * swallowed.
     */
    public static final void loadStages() {
        try {
            DataInputStream istream = openResource(92);
            int i1 = istream.readInt();
            int j1 = 11;
            for (int k1 = 0; k1 < i1; k1++) {
                istream.readInt();
                levelTimes[k1] = istream.readShort();
                levelBackgrounds[k1] = istream.readShort();
                if (k1 == i1 - 1) j1 = 15;
                for (int i2 = 0; i2 < j1; i2++) {
                    mapTiles[k1][i2] = istream.readShort();
                    fontMap[k1][i2] = istream.readShort();
                    cellTypes[k1][i2] = istream.readShort();
                }

            }

        } catch (Exception exception) {
        }
        // With -1 stored, the next resetLevelStats sees a different position and starts counting
        // attempts again.
        cellWidth2 = -1;
        prevRow = -1;
        cellCount = 0;
    }

    public static final void loadLevel() {
        cycles = 0;
        // Mode 4 takes its resource id from tileIndexTable[conditionType] and also loads its
        // routes, mode 3 always uses 107, and other modes use the stage table. The id is kept in
        // handleResults so that reloadLevel can reopen it.
        short s1 = gameMode != 4 ? (short) (gameMode != 3 ? mapTiles[combo][col] : 107) : tileIndexTable[conditionType];
        if (gameMode == 4) loadRoutes(conditionType);
        handleResults = s1;
        loadLevelFile(s1);
    }

    /**
     * Outside modes 3 and 4, replaying the same combo and col raises commandCount; difficultyLevel
     * wraps from 2 back to 0, and becomes 1 after an unsaved game over. Any other position
     * restarts at count 1 and difficulty 0, so playing one spot twice gives a count of 2.
     */
    public static final void resetLevelStats() {
        bonusB = 0;
        bonusA = 0;
        dialogState = 0;
        if (gameMode == 4) {
            commandCount = 1;
            itemIndex = 0;
        } else if (gameMode == 3) {
            commandCount = 1;
            difficultyLevel = 0;
        } else {
            if (prevRow != combo || cellWidth2 != col) {
                difficultyLevel = 0;
                commandCount = 1;
            } else {
                if (difficultyLevel == 2) {
                    difficultyLevel = 0;
                } else {
                    difficultyLevel = gameOver && !hasSave ? 1 : difficultyLevel;
                }
                commandCount++;
            }
            prevRow = combo;
            cellWidth2 = col;
        }
        baseScore = hintCount = errorCount2 = 0;
        gameOver = false;
        // Mode 2 starts from the score kept in drawStatsPanel instead of zero.
        if (gameMode == 2) bonusFrame = drawStatsPanel;
        else bonusFrame = 0;
        scrollItem = null;
        animTarget = 0;
    }

    /**
     * Reads one level resource in a fixed order: header, BattleUnit setup, the section for the
     * current phase, extra bytes, bounds, the queue, then thresholds. Any exception stops the rest
     * of the sequence silently and leaves the later steps unrun.
     */
    public final static void loadLevelFile(int levelId) {
        try {
            DataInputStream istream = openResource(levelId);
            byte i1 = 0;
            hitCount3 = i1;
            hitLimit = 1;
            readLevelData(istream);
            BattleUnit.initLevel();
            handleStageClear = i1;
            switch (phase) {
                case 0:
                    BattleUnit.loadUnits(istream);
                    break;

                case 1:
                    readSettings(istream);
                    break;

                case 2:
                    loadLevelData(istream);
                    break;

                case 3:
                    restoreSaveState(istream);
                    break;

                case 4:
                    loadPoints(istream);
                    break;

                case 5:
                    loadLanes(istream);
                    break;

                case 6:
                    loadItems(istream);
                    break;
            }
            // Bit 1 of flags2 switches every unit's stance on before the bounds are computed.
            if ((flags2 & 1) != 0) BattleUnit.setAllStance(true, true);
            int count = istream.readInt();
            cellCount = cellTotal = count;
            // entries are stored from the last to the first
            count++;
            // With a count of 3 the loop stores the bytes into extraData[2], [1] and [0], then
            // stops when count reaches 0.
            do {
                if (--count <= 0)
                    break;
                extraData[count - 1] = istream.readByte();
            } while (true);
            BattleUnit.computeBounds();
            loadQueue(istream);
            if (phase == 1) initSelector();
            computeThresholds();
        } catch (Exception ex) {
        }
    }

    /**
     * Entries 4 and 5 are rescaled from thousandths of 176 by multiplying before dividing, so 500
     * becomes 88; the other entries go through scaleTo11.
     */
    public static final void scaleBar() {
        fontWidths[2] = scaleTo11(fontWidths[2]);
        fontWidths[3] = scaleTo11(fontWidths[3]);
        fontWidths[4] = fontWidths[4] * 176 / 1000;
        fontWidths[5] = fontWidths[5] * 176 / 1000;
        fontWidths[6] = scaleTo11(fontWidths[6]);
        fontWidths[7] = scaleTo11(fontWidths[7]);
    }

    /**
     * Reopens the id stored by loadLevel, so loadLevel must have run first. Only the header and
     * the phase 0 or phase 3 sections are re-read. Block 26 is loaded for the reading, and it is
     * unloaded even when reading fails, because the exception is caught before that call.
     */
    public static final void reloadLevel() {
        loadBlock(26);
        try {
            DataInputStream istream = openResource(handleResults);
            readLevelData(istream);
            if (phase == 0) BattleUnit.loadUnits(istream);
            else if (phase == 3) restoreSaveState(istream);
        } catch (Exception ex) {
        }
        unloadBlock(26);
    }

}
