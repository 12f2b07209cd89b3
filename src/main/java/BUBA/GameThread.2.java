/*
 * Runs the game's screens as a stack of numbered states that receive enter, exit, update, paint,
 * suspend and resume events, and holds the shared helpers those states use. A state id pushed onto
 * flags is routed by dispatchState to its handler. An update event first marks the top state as
 * running, then handles queued commands in applyPending, then dispatches. Input and animation
 * signals travel through a small queue of event codes that handlers poll with consumeEvent.
 * Sprites live in a fixed pool of 60 Cell objects: updateSprite steps their animations and
 * applySpriteMovesOfLayer repaints their screen rectangles.
 */
package BUBA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the state stack, event queue and sprite pool are shared by every caller
 * without needing an instance.
 */
public final class GameThread extends Canvas implements Runnable
{

    public static Thread gameThread;
    public static Graphics graphics;
    public static boolean running = true;
    public static int pendingAction;
    public static int frameCounter;
    public static long lastTickTime;
    /**
     * Seed of the linear congruential generator in nextRandom; every call with a nonzero modulus
     * advances it.
     */
    public static int randomSeed;
    /**
     * Index of the top entry of the state stack in flags; a value below 0 means the stack is
     * empty, as pushState and setState test with cameraY >= 0.
     */
    public static int cameraY;
    /**
     * State stack: each entry is a state id, with bit 31 set while that state is running; popped
     * slots are reset to -1.
     */
    public static int[] flags;
    /**
     * Saved fadeLevel per depth. pushState writes slot top + 1 after raising top, and popState
     * reads slot top + 1 after lowering it, which is the slot written when the uncovered state was
     * pushed.
     */
    public static int[] itemValues;
    /**
     * Counts update events the top state has received since it last became running; it is reset on
     * resume and incremented after each phase-2 dispatch.
     */
    public static int bonusPoints;
    public static int fadeLevel;
    /**
     * Cached blocks per data file; when dataBlocks[file] is present, openResource returns
     * dataBlocks[file][block] instead of reading the file.
     */
    public static byte dataBlocks[][][];
    /**
     * Maps a resource id to the data file that holds it.
     */
    public static byte dataBuffer[];
    /**
     * Maps a resource id to the position of its block inside that file.
     */
    public static int blockOffsets[];
    public static int cursorX3;
    public static int cursorY3;
    public static int cameraX;
    public static int animTimer2;
    public static byte enemyTypes[];
    /**
     * Off-screen 176 by 220 image that drawScreen fills with a backdrop and drawBackBuffer copies
     * to the screen.
     */
    public static Image backBuffer;
    public static Graphics backBuffer3;
    /**
     * Backdrop id last drawn into backBuffer; -1 forces the next drawScreen call to redraw.
     */
    public static int currentScreen;
    /**
     * Set by enter, exit and phase-7 events and by setPaused; cleared by a paint event once hudTop
     * has reached 0.
     */
    public static boolean needsRedraw;
    public static int handleLoading;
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
    public static int hits;
    public static int animTimer;
    public static boolean leftPressed;
    public static boolean gameOver2;
    public static boolean firePressed;
    public static int bonusA;
    public static int bonusB;
    public static int dialogState;
    public static int cycles;
    public static int bonus;
    public static int gridWidth;
    public static int bubbleCount;
    /**
     * Extra paint events that keep needsRedraw set. Phase 7 sets it to 1: the first paint drops it
     * to 0 and the second clears needsRedraw.
     */
    public static int hudTop;
    /**
     * After loadTables, holds the quarter-wave sine table read by sinLookup, which indexes entries
     * 0 to 255.
     */
    public static int highScores[];
    /**
     * Ratio-to-angle table that atan2Lookup indexes from 0 to 255.
     */
    public static byte arcTable[];
    /**
     * When set, fillOrDrawRect paints rectangles in color columnCount instead of only setting a
     * clip region.
     */
    public static boolean fillMode;
    public static int columnCount;
    /**
     * Shared read buffer for openResource. Blocks of up to 2048 bytes reuse it, so each call
     * overwrites the data behind any stream returned earlier.
     */
    static byte inputBuffer[] = new byte[2048];
    /**
     * Pending event codes in arrival order. The low 8 bits identify an event, bit 0x100 allows
     * duplicates, and bit 0x200 keeps the event queued after it is consumed.
     */
    static int eventQueue[] = new int[20];
    public static int eventCount;
    public static int elapsed;
    /**
     * Fixed pool of sprite cells; the first elapsed entries are live and the rest are spare
     * objects ready for reuse.
     */
    static Cell cells[] = new Cell[60];
    public static int currentWave;
    public static int buttonOffsetX;
    public static int buttonOffsetY;
    public static int sceneTop;
    public static Sprite currentLevel;
    public static int hudX;
    public static int hudY;
    public static int bubbleY;
    public static int cellWidth;
    public static int musicTrack;
    public static int animSpeed;
    public static int animLimit;
    public static Cell focusSprite;
    public static int dropTimer;
    public static int difficultyLevel;
    public static int animationTick;
    public static int menuSpriteFrame;
    public static int btnMenuY;
    public static int highlightY;
    public static int btnSoundY;
    public static int btnQuitY;
    /**
     * 6000 * 11 / 1000 = 66.
     */
    public static final int maxDistance = scaleTo11(6000);
    public static int bestScore2;
    public static int errorCount;
    public static int barDrawn;
    static short byteArrayTable[][] = new short[2][15];
    static short frameData[][][] = new short[2][15][];
    public static long achievementMask;
    public static int achievementFlags;
    public static int bonusTimer;
    static Image icons[] = new Image[11];
    public static int fadeFrames;
    /**
     * Byte length of the block most recently opened by openResource, which can be shorter than the
     * array behind the returned stream.
     */
    public static int lastResourceSize;
    
    /**
     * Pushes a state onto the state stack; a running top state is
     * suspended first (event 4).
     */
    public static void pushState(int state)
    {
        // If the current top is running, its bit 31 is cleared and it receives event 4 before it
        // is covered.
        if (cameraY >= 0 && (flags[cameraY] & 0x80000000) != 0)
        {
            flags[cameraY] &= 0x7fffffff;
            handleStateEvent(cameraY, 4);
        }
        // The new state starts without bit 31; it becomes running on its first update event (phase
        // 2), which then sends it event 5.
        flags[++cameraY] = state;
        itemValues[cameraY + 1] = fadeLevel;
        // Event 0 is the enter event; handleStateEvent also sets needsRedraw for it.
        handleStateEvent(cameraY, 0);
    }
    
    /** Atlec 1 stavokli. */
    public static void popState()
    {
        // A running top gets event 4 before event 1, mirroring the suspend that pushState sends.
        if ((flags[cameraY] & 0x80000000) != 0)
        {
            flags[cameraY] &= 0x7fffffff;
            handleStateEvent(cameraY, 4);
        }
        handleStateEvent(cameraY, 1);
        // The slot is reset to -1 and the state below becomes top, still without bit 31, so its
        // next update sends event 5 again.
        flags[cameraY--] = -1;
        fadeLevel = itemValues[cameraY + 1];
    }

    /**
     * Replaces the top state, or the whole stack when pop is set.
     */
    public static void setState(int newState, boolean pop)
    {
        // Pops the top first; with pop set, keeps popping until cameraY drops below 0, so the new
        // state ends up alone on the stack.
        if (cameraY >= 0)
        {
            popState();
        }
        if (pop)
        {
            while (cameraY >= 0)
                popState();
        }
        pushState(newState);
    }

    /**
     * Replaces only the top state and leaves the states below it in place.
     */
    public static void setStateSimple(int newState)
    {
        setState(newState, false);
    }

    /**
     * Sends an event to a state on the stack; the high bit of its entry
     * marks it as running.
     */
    public static final void handleStateEvent(int state, int phase)
    {
        // Phases 0 and 1 request a full redraw and are always dispatched; the other phases go
        // through the checks below.
        if (phase == 0)
        {
            needsRedraw = true;
        }
        else if (phase == 1)
        {
            needsRedraw = true;
        }
        else
        {
            // Paint events are dropped while the top state is not running, so nothing is drawn
            // before its first update.
            if (phase == 3 && (flags[cameraY] & 0x80000000) == 0)
            {
                return;
            }
            // Resume event: held keys are cleared unless the top state id is 8.
            if (phase == 5)
            {
                if ((flags[cameraY] & 0x7fffffff) != 8)
                {
                    clearKeys();
                }
            }
            else if (phase == 2)
            {
                // First update after a push or uncover: the state is marked running, the
                // bonusPoints tick count restarts, and the resume event (5) is sent before this
                // update is dispatched.
                if ((flags[cameraY] & 0x80000000) == 0)
                {
                    flags[cameraY] |= 0x80000000;
                    bonusPoints = 0;
                    handleStateEvent(state, 5);
                }
                // Queued commands are handled before every update dispatch, including event 14,
                // which pushes state 21.
                applyPending();
            }
        }
        dispatchState(state, phase);
        // bonusPoints is counted after dispatch, so the handler sees 0 on the first update after
        // resuming.
        if (phase == 2)
        {
            bonusPoints++;
        }
        // Phase 7 clears keys and keeps needsRedraw set through the next two paint events by way
        // of hudTop.
        if (phase == 7)
        {
            clearKeys();
            needsRedraw = true;
            hudTop = 1;
        }
        // After the handler paints, the buffer is flushed and needsRedraw is cleared unless hudTop
        // still has frames left.
        if (phase == 3)
        {
            flushScreen();
            if (hudTop == 0)
            {
                needsRedraw = false;
            }
            else
            {
                hudTop--;
            }
        }
    }

    public static void dispatchState(int state, int phase)
    {
        // Bit 31, the running mark, is masked off before matching; ids without a case, such as 11,
        // 12 and 28, are ignored.
        switch (flags[state] & 0x7fffffff)
        {
            case 3:
                updatePauseScreen(state, phase);
                break;
            case 4:
                updateLevelSelect(state, phase);
                break;
            case 5:
                updateExitMenu(state, phase);
                break;
            case 6:
                updateIntroScreen(state, phase);
                break;
            case 0:
                updateMainMenu(state, phase);
                break;
            case 1:
                updateInfoScreen(state, phase);
                break;
            case 2:
                updateCreditsScreen(state, phase);
                break;
            case 7:
                updateResultScreen(state, phase);
                break;
            case 8:
                updateCampaignMap(state, phase);
                break;
            case 9:
                updateBonusScreen(state, phase);
                break;
            case 10:
                updateShopScreen(state, phase);
                break;
            case 13:
                updateUnlockScreen(state, phase);
                break;
            case 14:
                updateStatsScreen(state, phase);
                break;
            case 15:
                updateScoreScreen(state, phase);
                break;
            case 16:
                updateDeathScreen(state, phase);
                break;
            case 17:
                updateRetryScreen(state, phase);
                break;
            case 18:
                updateStartMenu(state, phase);
                break;
            case 19:
                updateOptionsMenu(state, phase);
                break;
            case 20:
                updateSlotMenu(state, phase);
                break;
            case 21:
                updateLoadMenu(state, phase);
                break;
            case 22:
                updateTextView(state, phase);
                break;
            case 23:
                enterMenuScreen(state, phase);
                break;
            case 24:
                updateSoundScreen(state, phase);
                break;
            case 25:
                updateRankScreen(state, phase);
                break;
            case 26:
                loadLevelData(state, phase);
                break;
            case 27:
                updateAboutScreen(state, phase);
                break;
            case 29:
                updateHelpScreen(state, phase);
                break;
            case 30:
                updateRewardScreen(state, phase);
                break;
            case 31:
                processScreen(state, phase);
                break;
            case 32:
                processLevel(state, phase);
                break;
            case 33:
                updateTitleScreen(state, phase);
                break;
            case 34:
                updateGameOverScreen(state, phase);
                break;
            case 35:
                updateResultScreen2(state, phase);
                break;
            case 36:
                loadStageData(state, phase);
                break;
        }
    }

    /* Sinusa/kosinusa tabula un atan2 */
    public static final void loadTables()
    {
        // Resource 17 holds an int array followed by a byte array, and the reads follow that
        // order.
        DataInputStream datainputstream = openResource(17);
        highScores = readIntArray(datainputstream);
        arcTable = readByteArray(datainputstream);
    }

    /**
     * Sine lookup over a quarter-wave table; 1024 units make a full turn.
     */
    public static final int sinLookup(int i)
    {
        // Only the low 10 bits count, so negative and larger angles wrap; for example, -1 becomes
        // 1023.
        int j = i & 0x3ff;
        if (j < 256)
        {
            return highScores[j];
        }
        // The second quarter reads the table backwards; for example, 300 maps to entry 255 - 44 =
        // 211.
        if (j < 512)
        {
            return highScores[255 - (j & 0xff)];
        }
        // The third quarter repeats the first with the sign flipped; for example, 600 gives
        // -highScores[88].
        if (j < 768)
        {
            return -highScores[j & 0xff];
        }
        else
        {
            return -highScores[255 - (j & 0xff)];
        }
    }

    public static final int cosLookup(int i)
    {
        // Reads the same table a quarter turn (256) ahead of sine.
        return sinLookup(i + 256);
    }

    /**
     * Aproksime arkab iz dx,dy. 0..1023 - pilna apluzuma.
     */
    public static final int atan2Lookup(int y, int x)
    {
        // Vertical vectors map straight to a quarter turn (256) or three quarters of a turn (768).
        if (x == 0)
        {
            if (y >= 0)
            {
                return 256;
            }
            else
            {
                return 768;
            }
        }
        // Each octant scales the smaller magnitude over the larger to 0..255, looks that up in
        // arcTable, then offsets or mirrors the result. For example, x=10, y=5 gives
        // arcTable[127], while x=5, y=10 gives 256 - arcTable[127].
        if (x > 0)
        {
            if (y >= 0)
            {
                if (x >= y)
                {
                    int i3 = (255 * y) / x;
                    return arcTable[i3];
                }
                int j3 = (255 * x) / y;
                return 256 - arcTable[j3];
            }
            // Below the x axis on the right half, the angle counts back from 1024 or forward from
            // 768.
            int j2 = -y;
            if (x >= j2)
            {
                int k3 = (255 * j2) / x;
                return 1024 - arcTable[k3];
            }
            int i3 = (255 * x) / j2;
            return 768 + arcTable[i3];
        }
        // Left half: the looked-up value is added to or subtracted from 256, 512 or 768, depending
        // on the octant.
        int k2 = -x;
        if (y >= 0)
        {
            if (k2 >= y)
            {
                int l3 = (255 * y) / k2;
                return 512 - arcTable[l3];
            }
            int j3 = (255 * k2) / y;
            return 256 + arcTable[j3];
        }
        int l2 = -y;
        if (k2 >= l2)
        {
            int i4 = (255 * l2) / k2;
            return 512 + arcTable[i4];
        }
        int k3 = (255 * k2) / l2;
        return 768 - arcTable[k3];
    }

    public static final void applyPending()
    {
        // Event 14 pushes state 21 on top of the state being updated.
        if (consumeEvent(14))
        {
            pushState(21);
        }
        clearInput();
        if (consumeEvent(7))
        {
            resetState2();
        }
        // Event 8 writes 2 into every slot of an 11-row grid through writeNibble, with 11 slots
        // per row except row 10, which has 15, and then calls releaseResources2.
        if (consumeEvent(8))
        {
            int h = 11;
            for (int i2 = 0; i2 < 11; i2++)
            {
                if (i2 == 10)
                {
                    h = 15;
                }
                for (int j2 = 0; j2 < h; j2++)
                {
                    writeNibble(i2, j2, 2);
                }
            }
            releaseResources2();
        }
        // Event 58 fills the same grid and sets both achievement fields to -1, with all bits set.
        if (consumeEvent(58))
        {
            int h = 11;
            for (int i2 = 0; i2 < 11; i2++)
            {
                if (i2 == 10)
                {
                    h = 15;
                }
                for (int j2 = 0; j2 < h; j2++)
                {
                    writeNibble(i2, j2, 2);
                }
            }
            achievementMask = -1;
            achievementFlags = -1;
        }
        // handleInput runs only after all queued commands have been handled.
        handleInput();
    }

    public static final void initGameObjects()
    {
        // Runs one frame of each subsystem in a fixed order: BattleUnit.finishEffects follows
        // BattleUnit.updateAll, and animation stepping (updateAllSprites) comes after the game
        // logic calls.
        updateGameplay();
        updateLevelRun();
        updateGameplay2();
        updateParticles();
        updateLanes();
        updateItems();
        updateButtons();
        BattleUnit.updateAll();
        BattleUnit.finishEffects();
        updateTransition();
        drawBonusPopup();
        processQueue();
        updateProgressBar();
        updateAllSprites();
        updateSprites();
        updateDialogSlide();
    }

    public static final void flushScreen()
    {
        flushBuffer();
    }
    
    /**
     * applySpriteMovesOfLayer calls this for each changed sprite rectangle.
     */
    public static final void fillOrDrawRect(int x, int y, int w, int h, boolean flag)
    {
        // In fill mode, the pending buffer is flushed first and then the rectangle is painted in
        // color columnCount; otherwise only a clip region is set.
        if (fillMode)
        {
            flushBuffer();
            graphics.setColor(columnCount);
            graphics.fillRect(x, y, w, h);
        }
        else
        {
            setClipRegion(x, y, w, h);
        }
        // flag comes from status bit 2 of the sprite and asks BattleUnit to mark the cells under
        // the rectangle.
        if (flag)
        {
            BattleUnit.markCells(x, y, w, h);
        }
    }

    /**
     * Codes whose low byte is 0, such as the endEvent of 0 set by allocSpriteSimple, are dropped
     * by pushEvent.
     */
    public static final void queueKey(int i)
    {
        pushEvent(i);
    }

    public static DataInputStream openResource(int i)
    {
        // dataBuffer gives the file and blockOffsets gives the block within it.
        byte byte0 = dataBuffer[i];
        int j = blockOffsets[i];
        byte abyte0[] = GameThread.inputBuffer;
        int k = 0;
        // Uncached files are read from the start: a leading int, then each block as an int length
        // followed by its bytes, so j blocks are skipped before the wanted one.
        if (dataBlocks[byte0] == null)
        {
            DataInputStream datainputstream = openDataFile(byte0);
            // Any exception while reading is caught and ignored, so a failed read still returns a
            // stream over the buffer, with lastResourceSize holding whatever k had reached, or 0
            // if the length was never read.
            try
            {
                datainputstream.readInt();
                for (; --j >= 0; datainputstream.skip(datainputstream.readInt()));
                k = datainputstream.readInt();
                // Blocks longer than the shared 2048-byte buffer get their own array.
                if (k > 2048)
                {
                    abyte0 = new byte[k];
                }
                datainputstream.readFully(abyte0, 0, k);
                datainputstream.close();
            }
            catch (Exception exception) {}
        }
        else
        {
            // Cached blocks are returned as they are, without copying.
            abyte0 = dataBlocks[byte0][j];
            k = abyte0.length;
        }
        lastResourceSize = k;
        // The stream wraps the whole array, which for the shared buffer is 2048 bytes even when
        // the block is shorter; lastResourceSize holds the real length.
        return new DataInputStream(new ByteArrayInputStream(abyte0));
    }

    public static int nextRandom(int mod)
    {
        // A modulus of 0 returns 0 without advancing randomSeed.
        if (mod == 0)
        {
            return 0;
        }
        else
        {
            // Linear congruential step that relies on int overflow to wrap; only the top 16 bits
            // are used, giving 0..65535 before the modulus.
            randomSeed = 1664525 * randomSeed + 1013904223;
            // The result lies in 0..mod-1 for a positive mod. For example, a seed of 0 steps to
            // 1013904223, whose top 16 bits are 15470, so mod 6 returns 2.
            return (randomSeed >>> 16) % mod;
        }
    }

    public static int randomRange(int min, int max)
    {
        // Returns a value from min up to max - 1; when min equals max it returns min.
        return nextRandom(max - min) + min;
    }

    public static final void drawScreen(int i)
    {
        // The back buffer is created once, on first use, at the fixed 176 by 220 size.
        if (backBuffer == null)
        {
            backBuffer = Image.createImage(176, 220);
            backBuffer3 = backBuffer.getGraphics();
            currentScreen = -1;
        }
        // Redraws only when the requested backdrop differs from the last one, so calling this
        // every frame costs nothing.
        if (currentScreen != i)
        {
            backBuffer3.setClip(0, 0, 176, 220);
            switch (i)
            {
                case 3:
                    // Sprites 35 and 54 are drawn at 88, 110, the centre of the buffer.
                    drawSprite(35, backBuffer3, 0, 0, 88, 110);
                    break;
                case 4:
                    drawSprite(54, backBuffer3, 0, 0, 88, 110);
                    break;
                case 0:
                    // Ids 0 and 1 clear the whole buffer to a solid color.
                    backBuffer3.setColor(0xff000000);
                    backBuffer3.fillRect(0, 0, 176, 220);
                    break;
                case 1:
                    backBuffer3.setColor(0);
                    backBuffer3.fillRect(0, 0, 176, 220);
                    break;
            }
            // Ids without a case leave the buffer unchanged but are still recorded here.
            currentScreen = i;
        }
    }

    public static final void drawBackBuffer()
    {
        if (backBuffer != null)
        {
            // Does nothing until drawScreen has created the buffer.
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
    }

    public static final int bitCount(int i)
    {
        int j = 0;
        // k walks all 32 single-bit masks and stops when the shift pushes it out to 0; for
        // example, 0b1011 gives 3.
        for (int k = 1; k != 0; k <<= 1)
        {
            if ((i & k) != 0)
            {
                j++;
            }
        }
        return j;
    }

    public static final int nthBitIndex(int i, int turn)
    {
        // An i of 0 or a turn below 1 returns -1, which also keeps the loop below from running
        // forever.
        if (i != 0 && turn >= 1)
        {
            int j;
            // Scans bits from 0 upward, counting turn down at each set bit and wrapping past bit
            // 31. For example, i = 0b1010 gives 1 for turn 1, 3 for turn 2, and 1 again, after
            // wrapping, for turn 3.
            for (j = 0; (i & 1 << j) == 0 || --turn != 0; j = (j + 1) % 32)
            {
                ;
            }
            return j;
        }
        else
        {
            return -1;
        }
    }

    public static final int scaleTo11(int i)
    {
        // Multiplies before dividing: 6000 gives 66, and any input from 0 to 90 gives 0.
        return i * 11 / 1000;
    }

    public static final void copyBytes(byte[] abyte0, byte[] abyte1)
    {
        // Copies abyte0 into abyte1, truncating when abyte1 is shorter and padding with zeros when
        // it is longer.
        for (int i = 0; i < abyte1.length; i++)
        {
            abyte1[i] = i < abyte0.length ? abyte0[i] : 0;
        }
    }

    public static final void setPaused(boolean flag)
    {
        // A redraw is requested only when leftPressed goes from set to clear; setting it, or
        // clearing it again, leaves needsRedraw as it was.
        needsRedraw |= leftPressed && !flag;
        leftPressed = flag;
    }

    public static final void resetGame()
    {
        BattleUnit.resetPool();
        unloadResource(73);
        currentLevel = null;
        releaseSelector();
        releaseResources();
        releaseLevelData();
        clearDialog();
        releaseButtons();
        // Icon slot 5 is released only when animTimer is 3.
        if (animTimer == 3)
        {
            GameThread.icons[5] = null;
        }
        fadeFrames = 0;
    }

    public static final void clearEvents()
    {
        eventCount = 0;
    }

    public static final void pushEvent(int i)
    {
        // Once 20 events are queued, new ones are dropped silently.
        if (eventCount >= 20)
        {
            return;
        }
        // Codes whose low byte is 0 are never queued.
        if ((i & 0xff) == 0)
        {
            return;
        }
        // Without bit 0x100, an event whose low byte is already queued is dropped, so only one
        // copy is pending.
        if ((i & 0x100) != 0 || !hasEvent(i))
        {
            eventQueue[eventCount] = i;
            eventCount++;
        }
    }

    public static final boolean hasEvent(int i)
    {
        return indexOfEvent(i) >= 0;
    }

    public static final boolean consumeEvent(int i)
    {
    	// Matching uses only the low byte, so the flag bits of the queried code do not matter.
    	int j = indexOfEvent(i);
        if (j == -1)
        {
            return false;
        }
        // Events queued with bit 0x200 stay in the queue and report true on every later call.
        if ((eventQueue[j] & 0x200) == 0)
        {
            removeEvent(j);
        }
        return true;
    }

    public static final int findEvent(short aword0[], int j)
    {
        // Tries candidates in list order, not queue order, and consumes only the first one found.
        // Returns its position in aword0, or -1; only the first j entries are checked.
        for (int k = 0; k < j; k++)
        {
            if (consumeEvent(aword0[k]))
            {
                return k;
            }
        }
        return -1;
    }

    public static final void drainEvent(int i)
    {
        // Keeps consuming the same id until consumeEvent reports none.
        do
        {
            if (!consumeEvent(i))
            {
                return;
            }
        } while (true);
    }

    public static final int indexOfEvent(int i)
    {
        // Compares on the low byte only and returns the oldest match.
        i &= 0xff;
        for (int j = 0; j < eventCount; j++)
        {
            if ((eventQueue[j] & 0xff) == i)
            {
                return j;
            }
        }
        return -1;
    }

    public static final void removeEvent(int i)
    {
        // Shifts the later entries down one place, keeping the remaining events in arrival order;
        // i must be below eventCount.
        eventCount--;
        for (; i < eventCount; i++)
        {
            eventQueue[i] = eventQueue[i + 1];
        }
    }

    public static final void initSprites()
    {
        // Fills the pool with new Cell objects; this must run before any allocation, because
        // allocSprite reuses these objects and never creates new ones.
        for (int i = 0; i < 60; i++)
        {
            cells[i] = new Cell();
        }
        elapsed = 0;
    }

    public static final void clearSpriteRefs()
    {
        // Drops the sprite references but keeps the Cell objects, and empties the live range.
        for (int i = 0; i < 60; i++)
        {
            cells[i].sprite = null;
        }
        elapsed = 0;
    }

    public static final void markSprites()
    {
        // Cells without bit 0x40 are flagged hidden (bit 8). Unless frozen, the next animation
        // step marks them dead and the following update removes them.
        for (int i = 0; i < 60; i++)
        {
            if ((cells[i].status & 0x40) == 0)
            {
                cells[i].status |= 8;
            }
        }
    }

    public static final Cell allocSprite(Sprite sprite, int i, int cur_frame, int i1, int k1, int i2,
            int j2, boolean keep, boolean flag, int k2, int i3, int j3)
    {
        // Returns null once all 60 cells are live; the setters below all ignore a null cell.
        if (elapsed >= 60)
        {
            return null;
        }
        Cell cell = cells[elapsed];
        elapsed++;
        // Every bookkeeping field is reset because the object may still hold values from an
        // earlier sprite.
        cell.lastX = 0;
        cell.lastY = 0;
        cell.rectX = 0;
        cell.rectY = 0;
        cell.rectW = 0;
        cell.rectH = 0;
        cell.eventA = 0;
        cell.eventB = 0;
        cell.status = 0;
        initSprite(cell, sprite, i, cur_frame, i1, k1, i2, j2, keep, flag, k2, i3, j3);
        return cell;
    }

    public static final Cell allocSpriteSimple(Sprite sprite, int i, 
    		int cur_frame, int i1, int k1, int i2, int j2, boolean keep)
    {
        // Defaults: no rectangle marking, no chained animation (-1), next mode -1 and no end event
        // (0).
        return allocSprite(sprite, i, cur_frame, i1, k1, i2, j2, keep, false, -1, -1, 0);
    }

    public static final void initSprite(Cell cell, Sprite sprite, int i, int cur_frame,
            int i1, int k1, int i2, int j2, boolean keep, boolean flag, int k2, int i3, int j3)
    {
        if (cell == null)
        {
            return;
        }
        // Status bits: 1 enables rectangle repainting, 2 passes the rectangle to
        // BattleUnit.markCells, 4 frozen, 8 hidden or finished, 0x10 dead, 0x20 changed since the
        // last repaint, 0x40 shown.
        cell.sprite = sprite;
        cell.tag = (byte)i;
        cell.x = (short)cur_frame;
        cell.y = (short)i1;
        // Starts the animation at frame 0 with that frame's duration and marks the cell changed.
        setSpriteSequence(cell, k1, 0);
        cell.layer = (byte)i2;
        cell.mode = (byte)j2;
        int flags = cell.status;
        // Bits are ORed onto the existing status, so bits already set are kept; allocSprite clears
        // status before calling this.
        flags |= keep ? 1 : 0;
        flags |= flag ? 2 : 0;
        flags |= 0x40;
        cell.status = (byte)flags;
        cell.nextAnim = (byte)k2;
        cell.nextMode = (byte)i3;
        cell.endEvent = (short)j3;
    }

    public static final void setSpriteFrame(Cell cell, int i, int j)
    {
        setSpriteAnim(cell, i, j, true);
    }

    public static final void setSpriteAnim(Cell cell, int i, int k, boolean flag)
    {
        if (cell == null)
        {
            return;
        }
        // The sequence restarts from frame 0 only when forced or when the animation changes, so
        // re-requesting the playing animation with flag false keeps its current frame.
        if (flag || cell.anim != i)
        {
            setSpriteSequence(cell, i, 0);
        }
        cell.mode = (byte)k;
        // Clears any chained animation and end event, so the new animation ends without queuing
        // anything.
        cell.nextAnim = -1;
        cell.nextMode = 0;
        cell.endEvent = 0;
    }

    public static final boolean setSpriteLoop(Cell cell, int i)
    {
        if (cell == null)
        {
            return false;
        }
        // Switches only a looping cell (mode 2) to a different animation and returns true when it
        // did; the mode stays 2.
        if (cell.anim != i && cell.mode == 2)
        {
            setSpriteSequence(cell, i, 0);
            cell.nextAnim = -1;
            cell.nextMode = 0;
            cell.endEvent = 0;
            return true;
        }
        else
        {
            return false;
        }
    }

    public static final void setSpriteVisible(Cell cell, boolean flag)
    {
        if (cell == null)
        {
            return;
        }
        // Only bit 0x40 changes; the cell is also marked changed so its rectangle is repainted.
        if (flag)
        {
            cell.status |= 0x40;
        }
        else
        {
            cell.status &= ~0x40;
        }
        cell.status |= 0x20;
    }

    public static final void setSpriteTimer(Cell cell, int i)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            // updateSprite queues endEvent when the animation ends, loops or reaches its held
            // frame, depending on mode.
            cell.endEvent = (short)i;
            return;
        }
    }

    public static final void setSpriteAnimRange(Cell cell, int i, int j)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            // Chained animation and mode that take over when a mode 1 animation ends.
            cell.nextAnim = (byte)i;
            cell.nextMode = (byte)j;
            return;
        }
    }

    public static final void setSpriteJumpFrame(Cell cell, int i)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            // eventA is queued each time the animation enters a frame whose flag byte has bit
            // 0x10.
            cell.eventA = (short)i;
            return;
        }
    }

    public static final void setSpriteFrameFull(Cell cell, int i, int j, boolean flag,
            int k1, int i2, int j2)
    {
        if (cell == null)
        {
            return;
        }
        setSpriteSequence(cell, i, 0);
        cell.mode = (byte)j;
        int k = cell.status;
        // The keep bit can be added here but is never cleared.
        k |= flag ? 1 : 0;
        cell.status = (byte)k;
        cell.nextAnim = (byte)k1;
        cell.nextMode = (byte)i2;
        cell.endEvent = (short)j2;
        // Clearing bit 4 unfreezes the cell, for example one held on its last frame by mode 3.
        cell.status &= ~4;
    }

    public static final void setSpriteSequence(Cell cell, int i, int j)
    {
        if (cell == null)
        {
            return;
        }
        cell.anim = (byte)i;
        cell.frame = (byte)j;
        cell.frameTime = 0;
        if (cell.sprite != null)
        {
            cell.frameTime = (byte)cell.sprite.frameDuration(i, j);
        }
        // Marking the cell changed (0x20) makes applySpriteMovesOfLayer repaint its rectangle.
        cell.status |= 0x20;
    }

    public static final void hideSprite(Cell cell)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            // The cell is not removed here: updateSprite turns hidden into dead (0x10), and
            // updateSpritesOfLayer removes it later.
            cell.status |= 8;
            return;
        }
    }

    public static final void freezeSprite(Cell cell)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            // updateSprite skips a frozen cell entirely, so it neither animates nor gets removed.
            cell.status |= 4;
            return;
        }
    }

    public static final void setSpritePos(Cell cell, int i, int j)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            cell.x = (short)i;
            cell.y = (short)j;
            return;
        }
    }

    public static final void moveSprite(Cell cell, int i, int j)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            cell.x += (short)i;
            cell.y += (short)j;
            return;
        }
    }

    public static final void setSpriteLayer(Cell cell, int i)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            cell.tag = (byte)i;
            return;
        }
    }

    public static final void removeSprite(int i)
    {
        if (elapsed <= 0)
        {
            return;
        }
        else
        {
            // Swap-with-last removal: the count drops first so that cells[elapsed] is the last
            // live cell, which takes slot i, while the removed object moves just past the live
            // range for reuse. The order of live cells is not preserved.
            elapsed--;
            Cell cell = cells[i];
            cells[i] = cells[GameThread.elapsed];
            cells[GameThread.elapsed] = cell;
            cell.sprite = null;
            return;
        }
    }

    /**
     * Advances the animation of one sprite; mode 1 plays once (then chains
     * to the next animation or hides), 2 loops, 3 holds the last frame.
     */
    public static final void updateSprite(Cell s)
    {
        if (s == null)
        {
            return;
        }
        Cell cell = s;
        // Frozen cells are left untouched, including hidden ones, which are then never marked
        // dead.
        if ((cell.status & 4) != 0)
        {
            return;
        }
        boolean flag = (cell.status & 8) != 0;
        // A hidden cell is marked dead (0x10) and does not animate; updateSpritesOfLayer removes
        // it on its next call.
        if (flag)
        {
            cell.status |= 0x10;
        }
        Sprite sprite = cell.sprite;
        if (sprite == null || flag)
        {
            return;
        }
        // i starts at 1 and the check at the end drops it to 0, so each call advances the
        // animation by at most one tick.
        int i = 1;
        do
        {
            if (i <= 0)
            {
                break;
            }
            // A frame advances only when its remaining time runs out; for example, a frame of
            // duration 3 is shown for three calls.
            if (--cell.frameTime <= 0)
            {
                int j = cell.frame + 1;
                byte b1 = cell.anim;
                int k = sprite.frameCount(b1);
                cell.status |= 0x20;
                // Past the last frame, the mode decides the next frame j, which is stored below.
                if (j >= k)
                {
                    switch (cell.mode)
                    {
                        default:
                            break;

                        case 1:
                            // Chaining: nextAnim starts at frame 0 in nextMode and nextAnim is
                            // cleared, so the chain runs once; no end event is queued in this
                            // case.
                            if (cell.nextAnim != -1)
                            {
                                b1 = cell.anim = cell.nextAnim;
                                cell.mode = cell.nextMode;
                                cell.nextAnim = -1;
                                j = 0;
                                cell.frameTime = (byte)sprite.frameDuration(b1, j);
                                break;
                            }
                            // Without a chain, the cell is hidden and endEvent is queued.
                            cell.status |= 8;
                            queueKey(cell.endEvent);
                            break;

                        // Loops to frame 0 and queues endEvent on every pass; the flag events of
                        // frame 0 are not sent on the wrap.
                        case 2:
                            j = 0;
                            cell.frameTime = (byte)sprite.frameDuration(b1, j);
                            queueKey(cell.endEvent);
                            break;

                        case 3:
                            // Holds the last frame, freezes the cell and queues endEvent once.
                            j = k - 1;
                            cell.frameTime = (byte)sprite.frameDuration(b1, j);
                            cell.status |= 4;
                            queueKey(cell.endEvent);
                            break;
                    }
                    cell.frame = (byte)j;
                }
                else
                {
                    // Each frame has 5 bytes in frameInfo starting at animStart[anim]. Byte 4
                    // carries flags: 0x10 queues eventA and 0x20 queues eventB as the frame is
                    // entered.
                    byte b2 = sprite.frameInfo[(sprite.animStart[b1] + j) * 5 + 4];
                    if ((b2 & 0x10) != 0)
                    {
                        queueKey(cell.eventA);
                    }
                    if ((b2 & 0x20) != 0)
                    {
                        queueKey(cell.eventB);
                    }
                    cell.frame = (byte)j;
                    cell.frameTime = (byte)sprite.frameDuration(b1, j);
                }
            }
            if (--i > 0 && (cell.status & 0xc) != 0)
            {
                i = 0;
            }
        } while (true);
    }

    public static final void updateAllSprites()
    {
        updateSpritesOfLayer(-1);
    }

    public static final void updateSpritesOfLayer(int layer)
    {
        int i1 = 0;
        while (i1 < elapsed)
        {
            // This first pass removes dead cells from the whole pool regardless of layer; i1 is
            // not advanced after a removal because the swapped-in cell now sits at i1.
            boolean dead = (cells[i1].status & 0x10) != 0;
            if (dead)
            {
                removeSprite(i1);
                // let's check the next one
                continue;
            }
            i1++;
        }
        for (int j1 = 0; j1 < elapsed; j1++)
        {
            Cell cell = cells[j1];
            // A layer of -1 updates every live cell.
            if (layer == -1 || layer == cell.layer)
            {
                updateSprite(cell);
            }
        }
    }

    public static final void applySpriteMoves()
    {
        applySpriteMovesOfLayer(-1);
    }

    public static final void applySpriteMovesOfLayer(int layer)
    {
        for (int j = 0; j < elapsed; j++)
        {
            Cell cell = cells[j];
            if (layer == -1 || layer == cell.layer)
            {
                // Only cells with bit 1 set and a positive rectangle width are repainted.
                if ((cell.status & 1) != 0)
                {
                    short word0 = cell.rectW;
                    if (word0 > 0)
                    {
                        short word1 = cell.rectX;
                        short word2 = cell.rectY;
                        byte byte0 = cell.status;
                        // The stored rectangle is repainted when the cell changed, moved away from
                        // lastX/lastY, or is hidden.
                        if ((byte0 & 0x20) != 0 || cell.y != cell.lastY
                                || cell.x != cell.lastX || (byte0 & 8) != 0)
                        {
                            fillOrDrawRect(word1, word2, word0, cell.rectH,
                                    (cell.status & 2) != 0);
                        }
                    }
                }
                // The changed bit is cleared for every matching cell, whether or not it was
                // repainted.
                cell.status &= ~0x20;
            }
        }
    }

    public static final void clearLayer(int i)
    {
        setOption(i, true);
    }

    /** Pooled animated sprite instance. */
    static final class Cell
    {
        Sprite sprite;
        byte tag;
        /**
         * Position set by initSprite, setSpritePos and moveSprite; it is compared with lastX/lastY
         * to detect movement.
         */
        short x;
        short y;
        /**
         * Current animation index; frame is the index within it.
         */
        byte anim;
        byte frame;
        /**
         * Ticks left before the current frame advances.
         */
        byte frameTime;
        /**
         * Layer tested by updateSpritesOfLayer and applySpriteMovesOfLayer.
         */
        byte layer;
        /**
         * End-of-animation behaviour read by updateSprite.
         */
        byte mode;
        /**
         * Position compared against x and y by applySpriteMovesOfLayer, which reads it but never
         * writes it.
         */
        short lastX;
        short lastY;
        /**
         * Screen rectangle repainted by applySpriteMovesOfLayer; a width of 0 or less disables
         * repainting.
         */
        short rectX;
        short rectY;
        short rectW;
        short rectH;
        /**
         * Animation and mode taken when a mode 1 animation ends; -1 means none.
         */
        byte nextAnim;
        byte nextMode;
        /**
         * Event code queued at the end of the animation; 0 queues nothing.
         */
        short endEvent;
        /**
         * Event codes queued on entering frames flagged 0x10 and 0x20 respectively.
         */
        short eventA;
        short eventB;
        /**
         * Bit set as listed at initSprite.
         */
        byte status;
    }
}
