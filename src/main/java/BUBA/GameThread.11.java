/*
 * Holds the game's shared static state and the screen handlers that a state machine calls with a
 * screen id and an event code. In these handlers, code 0 sets a screen up on entry, 1 releases its
 * resources on exit, 2 runs the per-tick logic and 3 draws; the game and loading screens also
 * react to code 7. Handlers move between screens with setStateSimple or pushState. Two loading
 * screens, handleIntro and handleStageClear, spread their work over many ticks by running one
 * stageIndex step per tick. Level tables come from resource 18 through length-prefixed readers
 * that must be called in a fixed order.
 */
package BUBA;

import SellaNia.GloftGLMH;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameThread extends Canvas implements Runnable{


    /**
     * Set to null by the shop menu's choice 103.
     */
    public static Thread gameThread;
    public static Graphics graphics;
    public static int animTick;
    public static int frameCounter;
    public static long lastTickTime;
    /**
     * Indexed by screen id; handleGame draws its extra panel only when bit 31 of its own entry is
     * set.
     */
    public static int[] stateFlags;
    public static int[] stateParams;
    public static int bonusPoints;
    public static byte[] stateBytes;
    public static int[] stateData;
    public static Sprite[] sprites = new Sprite[3];
    public static int cursorX3;
    public static int cursorY3;
    public static int cameraX;
    public static int animTimer2;
    /**
     * Public device model string that this class never reads.
     */
    public static byte pendingColor;
    public static final String deviceModel = new String("SonyEricssonK700i");
    public static boolean isFlipped = false;
    public static Sprite bgSprite;
    public static Sprite currentPanel;
    public static Graphics bufferGraphics;
    public static int gameMode;
    public static boolean needsRedraw;
    public static int loadProgress;
    public static int stageProgress;
    public static int combo;
    public static int col;
    public static int phase;
    public static int flags2;
    public static int resultValue;
    public static int hitCount;
    public static int hitLimit;
    public static boolean hasSave;
    public static int gameTicks;
    public static int ticksSinceEvent9;
    public static int ticksSinceEvent10;
    public static Sprite fontSprite;
    public static int hits;
    public static int animTimer;
    public static boolean leftPressed;
    public static boolean gameOver2;
    public static boolean isPaused;
    public static int rewardValue;
    public static int gridWidth;
    public static int bubbleCount;
    public static Sprite borderSprite;
    public static int selection;
    public static int[] slotWidths;
    public static boolean fillMode;
    public static int fillColor;
    public static int eventCount;
    public static int elapsed;
    public static int hintX;
    public static int hintY;
    public static int rowIndex;
    public static int minHeight;
    public static Sprite currentLevel;
    public static int barMax;
    public static int viewWidth;
    public static int viewHeight;
    public static int hitIndex;
    /**
     * Holds 50 entries; nothing in this class reads or writes it.
     */
    static int[] keyBuffer = new int[50];
    public static int queueLength;
    public static short[] levelTiles;
    public static int boardSize;
    public static int jumpCount;
    public static int shotCount;
    public static int dropCount;
    public static int popCount;
    public static Sprite bgSprite2;
    public static int bestScore;
    public static Cell currentCell;
    public static int rank;
    public static int countdown;
    public static int configA;
    public static int reserveD;
    public static int buttonY;
    public static short[] spriteFrames;
    public static short[] cellColors;
    public static int endY;
    public static int btnQuitY;
    /**
     * Two list slots with up to 15 items each; cursorIndex and windowStart use the same slot
     * number, and the menu handlers here only use slot 0.
     */
    static short[][] listItems = new short[2][15];
    static boolean[][] listItemEnabled = new boolean[2][15];
    static short[][][] listItemData = new short[2][15][];
    static int[] cursorIndex = new int[2];
    static int[] windowStart = new int[2];

    public static boolean hasFocus;
    public static int levelIndex;
    public static int shownLevel;
    public static short[] soundIds;
    public static boolean soundEnabled = true;
    public static int selectedStage = -1;
    public static int slideOffset;
    public static int levelCount;
    public static int bonusFrame;
    public static int dialogTimer;
    public static short[] thresholds;
    public static int statScore;
    public static int statTime;
    public static int statCountA;
    public static int statCountB;
    public static int statCountC;
    /**
     * handleIntro clears this before every tick and handleStageClear clears it on each tick of its
     * loading steps.
     */
    static long[] bitfieldLongs = new long[11];
    public static int selectedLevel;
    public static short[] bonusTypes;
    public static short[] laneTargets;
    public static int chosenOption;
    static byte[] shortDigits = new byte[6];
    public static short[] tileIndexTable;
    static int[] rectBuffer = new int[4];
    public static short[] optionNames;
    public static short[] optionIcons;
    public static short[] optionLabels;
    public static short[] optionAvailable;
    public static byte[] optionX;
    public static byte[] optionFlags;
    public static Sprite optionSprite;
    /**
     * Reset to -1 by clearResources, together with the option tables it goes with.
     */
    public static int lastOptionIcon;
    /**
     * Loading-step state shared by handleIntro and handleStageClear; each resets stageIndex to 0
     * when entered and advances it by one per tick.
     */
    public static boolean stageFinished;
    public static int stageIndex;
    /**
     * Time of the last blink toggle; handleIntro flips blinkVisible once at least 500 ms have
     * passed since it.
     */
    public static long blinkTimestamp;
    public static boolean blinkVisible;
    public static byte[] portraitBytes;
    public static short[] tipTextIds;
    /**
     * Text chosen at random from tipTextIds each time the stage-clear loader is entered.
     */
    public static short tipTextId;
    public static Sprite loadingSprite;
    /**
     * Set by event 7 on the stage-clear screen so that the next full redraw draws the loading
     * sprite twice, then cleared.
     */
    public static boolean redrawTwice;
    public static Cell menuCell;
    public static Sprite aboutPanel;
    public static int savedCursor;
    public static int savedWindowStart;
    public static int menuOffset;
    public static boolean isAltLayout;
    public static short[] bonusPositions;
    public static Sprite leftPanel;
    public static Sprite overlaySprite;
    public static int panelIndex;
    public static int panelSpriteId;
    public static int panelHeight;
    public static int panelWidth;
    public static boolean aboutEnabled = true;
    public static int helpTextId;
    public static int helpIconId;
    public static int helpAction;
    public static int helpBackAction;
    public static boolean helpLocked;
    public static byte[] levelBytes;
    public static Sprite bonusSprite;
    /**
     * Slide counter for the pop-up panel drawn during the intro. handleIntro sets it to -1 on
     * entry and to 0 on exit, and updateAnimTimer moves it on each tick.
     */
    public static int animPhase;
    public static boolean isReplay;
    public static boolean allowContinue;
    /**
     * The four 11-entry arrays hold one row each for the stats table drawn by drawStats.
     */
    public static short[] iconIds = new short[11];
    public static int[] iconRows = new int[11];
    public static int[] iconPositions = new int[11];
    public static byte[] iconModes = new byte[11];
    /**
     * Eight-byte text line that drawStats fills with digits and, for some rows, fixed suffix bytes
     * at the end.
     */
    public static byte[] lineBuffer = new byte[8];
    public static byte[] numberBuffer = new byte[3];
    /**
     * Counts down by one per game paint, and shakeScreen runs on each of those frames.
     */
    public static int fadeFrames;

    /**
     * Drops every reference held for the option tables so that they can be reloaded later.
     */
    public static final void clearResources() {
        optionSprite = null;
        lastOptionIcon = -1;
        optionNames = null;
        optionIcons = null;
        optionLabels = null;
        optionAvailable = null;
        optionX = null;
        optionFlags = null;
    }

    /**
     * Unlike the other handlers, the tick event here does the full setup and then leaves for state
     * 3 at once. Sound is only switched on if the platform object reports ready.
     */
    public static final void handleMainMenu(int screenId, int eventType) {
        if (eventType == 2) {
            drawScreen(0);
            clearEvents();
            initSprites();
            loadFonts();
            clearSpriteRefs();
            setStateSimple(3);
            SoundManager.reset();
            GameDisplay display = GameDisplay.instance;
            GloftGLMH midlet = GameDisplay.midlet;
            SoundManager.enabled = GloftGLMH.ready;
            queueSound(122, false);
        } else if (eventType == 0) {
            // Entry only prepares block 0 and clears caches; the heavier loading waits for the
            // first tick.
            prepareBlock(0);
            clearSpriteCache();
            resetAll();
        }
    }

    /**
     * Splash-like screen that shows sprite 40 in the middle with a timer and fills the rest. It
     * waits for event 1 before loading fonts and moving to state 3.
     */
    public static final void handleTitle(int screenId, int eventType) {
        if (eventType == 2) {
            updateAllSprites();
            if (consumeEvent(1)) {
                loadFonts();
                clearSpriteRefs();
                setStateSimple(3);
                SoundManager.reset();
                // Unlike handleMainMenu, this path always switches sound on.
                SoundManager.enabled = true;
                queueSound(122, false);
            }
        } else if (eventType == 3) {
            // A full redraw clears and refreshes everything; otherwise only the sprite timer is
            // reset before the slot frame is refreshed.
            if (needsRedraw) {
                resetClipAndRefresh();
            } else {
                setSpriteTimer2(0);
            }
            refreshSlotFrame(0, false);
        } else if (eventType == 0) {
            drawScreen(0);
            clearEvents();
            initSprites();
            setSpriteTimer(allocSpriteSimple(newSprite(40), 0, 88, 110, 0, 0, 1, true), 1);
            fillMode = true;
            // Fill color used while fillMode is on; the exit event turns fillMode off again.
            fillColor = -16777216;
        } else if (eventType == 1) {
            fillMode = false;
            bgSprite = null;
        }
    }

    /**
     * Menu with a prompt text and HUD icons over list slot 0. Any of the keys in mask 393248
     * leaves for state 3, and cursor code 1 also turns sound on and queues sound 122 first.
     */
    public static final void handleLevelSelect(int screenId, int eventType) {
        if (eventType == 2) {
            resetState();
            if (isKeyPressed(393248)) {
                if (getCursorCode(0) == 1) {
                    SoundManager.reset();
                    SoundManager.enabled = true;
                    queueSound(122, false);
                }
                gameOver2 = false;
                setStateSimple(3);
            }
        } else if (eventType == 3) {
            renderFrame(false);
            if (needsRedraw) {
                Sprite sprite = sprites[0];
                sprite.setFrame(0);
                sprite.drawString(graphics, getSpriteData(2060), 88, 73, 3);
                drawHudIcons(graphics, -1, 1588);
            }
        } else if (eventType == 0) {
            borderSprite = loadSprite(55);
            startLevel(28, 4);
        } else if (eventType == 1) {
            resetSlot(0);
        }
    }

    /**
     * Waits, doing nothing on paint, until bonusPoints becomes positive and then moves to state 4.
     */
    public static final void handleBonus(int screenId, int eventType) {
        if (eventType == 2) {
            if (bonusPoints > 0) { setStateSimple(4); }
        }else if (eventType == 3) {
            if (needsRedraw) {}
        }else if (eventType == 0) {
            drawScreen(3);
        }
    }

    /**
     * First loading screen: each tick runs one numbered load step while the slide panel allows it,
     * and once all steps are done it blinks a prompt until the second button moves on to state 9.
     */
    public static final void handleIntro(int screenId, int eventType) {
        if (eventType == 2) {
            long tickStart = lastTickTime;
            lastTickTime = 0L;
            updateAnimTimer();
            // Loading only proceeds while animPhase is above 10 or is -1. With sound on, animPhase
            // climbs from -1 to 20, so steps run on the ticks where it is 11 to 20 and once more
            // at 11. They then pause while it falls from 10 to 0, and resume for good at -1. With
            // sound off, animPhase stays at -1, so a step runs on every tick.
            if ((animPhase > 10 ? 1 : 0) != 0 || animPhase == -1) {
                if (!stageFinished) {
                    switch (stageIndex) {
                        case 0: {
                            loadBlock(13);
                            loadStages();
                            break;
                        }
                        case 1: {
                            loadTables();
                            break;
                        }
                        case 2: {
                            loadSprite(62);
                            loadSprite(64);
                            loadSprite(65);
                            break;
                        }
                        case 3: {
                            preloadSprite(66, false);
                            loadSprite(67);
                            break;
                        }
                        case 4: {
                            loadSprite(68);
                            break;
                        }
                        case 5: {
                            loadSprite(69);
                            break;
                        }
                        case 6: {
                            loadSprite(70);
                            break;
                        }
                        case 7: {
                            loadSprite(71);
                            break;
                        }
                        case 8: {
                            loadSprite(72);
                            break;
                        }
                        case 9: {
                            unloadBlock(13);
                            break;
                        }
                        case 10: {
                            loadPairs();
                            resetScoreGain();
                            break;
                        }
                        case 11: {
                            SoundManager.getStream(127);
                            SoundManager.getStream(125);
                            break;
                        }
                        case 12: {
                            SoundManager.getStream(123);
                            SoundManager.getStream(124);
                            SoundManager.getStream(126);
                            break;
                        }
                        case 13: {
                            SoundManager.getStream(128);
                            SoundManager.getStream(130);
                            SoundManager.getStream(129);
                            SoundManager.getStream(131);
                            SoundManager.getStream(132);
                            SoundManager.getStream(133);
                            break;
                        }
                        case 14: {
                            loadLevelTables();
                            break;
                        }
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        // Cases 15 to 22 load images 0 to 7, one per tick.
                        case 22: {
                            loadImages(stageIndex - 15);
                            break;
                        }
                        case 23: {
                            // Starting the game needs every table and sprite loaded by the earlier
                            // steps.
                            startNewGame();
                            break;
                        }
                        // Empty step that only adds one tick before the loader finishes.
                        case 24: {
                            break;
                        }
                        default: {
                            // Reached at stageIndex 25; from then on the tick path only waits for
                            // the button.
                            stageFinished = true;
                            break;
                        }
                    }
                    stageIndex++;
                } else if (isSecondButtonActive()) {
                    setStateSimple(9);
                }
            }
        } else if (eventType == 3) {
            if (needsRedraw) {
                resetClipAndRefresh();
            }
            drawStageBarNow();
            if (!stageFinished) {
                // At stageIndex 25, just before finishing, the bar strip at y 209 is restored from
                // the back buffer instead of being drawn.
                if (stageIndex > 24) {
                    graphics.setClip(0, 209, 176, 9);
                    drawBackBuffer();
                } else {
                    // Progress is drawn as stageIndex steps out of 23.
                    drawPowerBar(stageIndex, 23, true, true);
                }
            } else {
                // Toggles every 500 ms or more. When visible is true the prompt area is restored
                // from the back buffer, which erases the text; otherwise the prompt is drawn at y
                // 204, so the text blinks.
                if (System.currentTimeMillis() - blinkTimestamp >= 500L) {
                    blinkTimestamp = System.currentTimeMillis();
                    blinkVisible = !blinkVisible;
                }
                if (blinkVisible) {
                    graphics.setClip(0, 197, 176, 15);
                    drawBackBuffer();
                } else {
                    int zero = 0;
                    sprites[zero].setFrame(0);
                    sprites[zero].drawString(graphics, getSpriteData(1596), 88, 204, 3);
                }
            }
            drawSlideBarNow();
        } else if (eventType == 0) {
            stageFinished = false;
            stageIndex = 0;
            animPhase = -1;
            // The slide panel only runs with sound on: its text is fetched, and isReplay makes
            // updateAnimTimer count upward first.
            if (SoundManager.enabled) {
                portraitBytes = getSpriteData(2116);
                sprites[0].setFrame(0);
                isReplay = true;
            }
        } else if (eventType == 1) {
            portraitBytes = null;
            animPhase = 0;
            isReplay = false;
        }
    }

    /**
     * Drives animPhase only while sound is on. While isReplay is set it rises by one per tick;
     * when it reaches 20 it jumps back to 10, isReplay is cleared, and the same call raises it to
     * 11. After that it falls by one per tick until it reaches -1, where it stays.
     */
    public static final void updateAnimTimer() {
        if (!SoundManager.enabled) {
            return;
        }
        if (isReplay) {
            if (animPhase == 20) {
                animPhase = 10;
                isReplay = false;
            }
            animPhase += 1;
        } else if (animPhase >= 0) {
            animPhase -= 1;
        }
    }

    public static final void drawStageBarNow() {
        // While the panel is moving, the whole strip at x 13, y 188, 150 by 32 is restored from
        // the back buffer before the header bar is drawn. This erases the panel's old position.
        if (SoundManager.enabled && animPhase != -1) {
            graphics.setClip(13, 188, 150, 32);
            drawBackBuffer();
            drawHeaderBar();
            return;
        }
    }

    public static final void drawSlideBarNow() {
        if (SoundManager.enabled && animPhase != 0) {
            // The panel top rises 3 pixels per phase step, capped at 10 steps. For example,
            // animPhase 5 gives 220 - 15 - 2 = 203, a 17-pixel clip; any phase above 10 gives 188,
            // a 32-pixel clip.
            int v = 220 - ((animPhase > 10 ? 1 : 0) != 0 ? 10 : animPhase / 1) * 3 - 2;
            graphics.setClip(13, v, 150, 220 - v);
            graphics.setColor(16777215);
            // An outer fill and a fill one pixel smaller inside it leave a one-pixel border around
            // the panel text.
            graphics.fillRect(13, v, 150, 30);
            graphics.setColor(16763194);
            graphics.fillRect(14, v + 1, 148, 28);
            drawText(sprites[0], graphics, portraitBytes, 88, v + 4, 1);
            return;
        }
    }


    /**
     * Reads resource 18 as a chain of length-prefixed arrays. The read order here must match the
     * order in the file, because each reader continues where the previous one stopped. Some of the
     * arrays go into BattleUnit's static fields.
     */
    public static final void loadLevelTables(){
        DataInputStream stream = openResource(18);
        levelBytes = readByteArray(stream);
        tileIndexTable = readShortArray(stream);
        bonusTypes = readShortArray(stream);
        levelTiles = readShortArray(stream);
        spriteFrames = readShortArray(stream);
        cellColors = readShortArray(stream);
        BattleUnit.dirDx = readByteArray(stream);
        BattleUnit.dirDy = readByteArray(stream);
        BattleUnit.slotIndex = readByteArray(stream);
        BattleUnit.slotOrder = readByteArray(stream);
        thresholds = readShortArray(stream);
        tipTextIds = readShortArray(stream);
        soundIds = readShortArray(stream);
        laneTargets = readShortArray(stream);
        bonusPositions = readShortArray(stream);
    }

    /**
     * Reads a four-byte length and then that many bytes. Any exception, including a negative
     * length or a short stream, returns null instead.
     */
    public static final byte[] readByteArray(DataInputStream stream){
        try { byte[] bytes = new byte[stream.readInt()];stream.readFully(bytes);return bytes;
        }catch (Exception e) {return null;}
    }

    /**
     * Reads a four-byte count and then that many two-byte values, returning null on any exception.
     */
    public static final short[] readShortArray(DataInputStream stream){
        try { short[] shorts = new short[stream.readInt()];
            for (int i = 0; i < shorts.length; i++) {
                shorts[i] = stream.readShort();
            }return shorts;
        }catch (Exception e) {return null;}
    }

    /**
     * Reads a four-byte count and then that many four-byte values, returning null on any
     * exception.
     */
    public static final int[] readIntArray(DataInputStream stream){
        try { int[] ints = new int[stream.readInt()];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = stream.readInt();
            }return ints;
        }catch (Exception e) {return null;}
    }

    public static final void handleGame(int screenId, int eventType) {
        if (eventType == 2) {
            // Counts game ticks and, for events 9 and 10, how many ticks have passed since each
            // was last consumed.
            gameTicks++;
            if (consumeEvent(9)) {
                ticksSinceEvent9 = 0;
            } else {
                ticksSinceEvent9++;
            }
            if (consumeEvent(10)) {
                ticksSinceEvent10 = 0;
            } else {
                ticksSinceEvent10++;
            }
            updateSubState();
            initGameObjects();
            updateFrame();
            // Event 51 is checked first and ends the game without a save. Because of the else,
            // event 50 is not consumed in a tick where 51 was. Event 50 sets hasSave, and its
            // sound is skipped when animTimer is 4, as set by handleOptions.
            if (consumeEvent(51)) {
                queueSound(124, false);
                hasSave = false;
                setStateSimple(7);
            } else if (consumeEvent(50)) {
                if (animTimer != 4) {
                    queueSound(123, false);
                }
                hasSave = true;
                setStateSimple(7);
            }
            if (isKeyPressed(131072)) {
                pushState(19);
            }
            // Event 55 adds a fixed 1,000,000 to the score.
            if (consumeEvent(55)) {
                addScore(1000000);
            }

        }else if (eventType == 3) {
            // The shake is applied before the screen is painted, so it uses up one of the
            // remaining fadeFrames per paint.
            if (fadeFrames > 0)
            {
                shakeScreen();
                fadeFrames--;
            }
            paintScreen();
            if ((stateFlags[screenId] & 0x80000000) != 0) {
                setClipBelowStatus();
                currentPanel.drawFrame(graphics, 7, 14, 218);
            }
        }else if (eventType == 7) {
            // Event 7 opens the same screen 19 as the key in mask 131072.
            pushState(19);
        }
    }

    /**
     * Routing screen with no drawing of its own: on entry it picks the next state. allowContinue
     * leads to 32, animTimer 2 (set by the shop's choice 102) leads to help screen 27 or to 31 or
     * 32, and anything else leads to 5.
     */
    public static final void handleLoading(int screenId, int eventType) {
        if (eventType == 0) {
            aboutPanel = null;
            gameOver2 = true;
            if (allowContinue) {
                setStateSimple(32);
            } else if (animTimer == 2) {
                // When hints are off, the help fields are set here so that screen 27 shows these
                // texts and returns through actions 31 and 17.
                if (!hintEnabled()) {
                    helpTextId = 1612;
                    helpIconId = 1611;
                    helpAction = 31;
                    helpBackAction = 17;
                    gridWidth = 1590;
                    bubbleCount = 1604;
                    helpLocked = false;
                    aboutEnabled = false;
                    setStateSimple(27);
                } else {
                    // Goes to 32 when the selected level equals combo, otherwise to 31.
                    setStateSimple(selectedLevel == combo ? 32 : 31);
                }
            } else {
                setStateSimple(5);
            }
        }
    }

    /**
     * Per-level loader. It runs one step per tick (level data, seven status icon sets, menu label,
     * shooter and sprites, HUD and side panel) and moves to state 6 at step 12, while a random tip
     * and a power bar out of 10 are shown.
     */
    public static final void handleStageClear(int screenId, int eventType) {
        if (eventType == 2) {
            long tickStart = lastTickTime;
            lastTickTime = 0L;
            switch (stageIndex) {
                case 0:{break;}
                case 1:{loadLevel(); break;}
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                // Steps 2 to 8 load status icon sets 0 to 6, and each is followed by a garbage
                // collection.
                case 8:{updateStatusIcons(stageIndex - 2);System.gc();break;}
                case 9:{initMenuLabel();break;}
                case 10:{initShooter();loadSprites();break;}
                case 11:{prepareHud();
                    // The side panel is only built for a valid panel index whose slot is not wide
                    // and when col is not 10; otherwise both panel sprites are dropped.
                    if (panelIndex >= 0 && !isSlotWide(panelIndex) && col != 10) {
                        createPanel();
                    } else {
                        leftPanel = null;
                        overlaySprite = null;
                    }
                    break;
                }
                default:{setStateSimple(6);break;}
            }
            stageIndex++;
        }
        else if (eventType == 3) {
            if (needsRedraw) {
                drawHeaderBar();
                loadingSprite.drawFrame(graphics, 0, 88, 110);
                if (redrawTwice) {
                    loadingSprite.drawFrame(graphics, 0, 88, 110);
                    redrawTwice = false;
                }
                drawHeader(graphics, 512);
                byte[] bytes = getSpriteData(tipTextId);
                Sprite sprite = sprites[0];
                sprite.setPalette(0);
                sprite.setData(bytes, 136);
                drawText(sprite, graphics, bytes, 88, 108, 3);
            }
            // Progress is drawn even when no full redraw is pending; needsRedraw tells it whether
            // to repaint the whole bar.
            drawPowerBar(stageIndex, 10, needsRedraw, false);
        } else if (eventType == 0) {
            stageIndex = 0;
            hits++;
            stopSound();
            clearSpriteRefs();
            // tipTextIds comes from loadLevelTables, so the intro loader must have run before this
            // screen is entered.
            tipTextId = tipTextIds[nextRandom(tipTextIds.length)];
            loadingSprite = loadSpriteUncached(54, false);
            loadingSprite.isLooped = true;
            loadingSprite.isHidden = true;
        } else if (eventType == 1) {
            loadingSprite = null;
        }else if (eventType == 7) {
            redrawTwice = true;
        }
    }

    /**
     * loadEntries runs before the sprite is read, with the width taken from panelWidth and the
     * size then set to panelWidth by panelHeight. Clearing parent leaves the panel without a
     * parent sprite.
     */
    public static final void createPanel() {
        loadEntries(panelIndex);
        leftPanel = readSprite(panelSpriteId, panelWidth, false);
        leftPanel.setSize(panelWidth, panelHeight);
        leftPanel.parent = null;
        overlaySprite = newSprite(53);
    }

    /**
     * Runs every game subsystem reset, starting with clearing pending events.
     */
    public static final void resetGameState() {
        clearEvents();
        resetPlayer();
        resetBoard();
        resetBubbles();
        resetEffects();
        resetScore();
        resetTimers();
        resetShooter();
        resetHud();
    }

    /**
     * Main menu list. On select it saves the cursor and window position and maps the cursor code
     * to the next state. Codes 16, 13 and 10 cause no state change here; 22 is pushed on top with
     * hasFocus set instead of replacing the state.
     */
    public static final void handleShop(int screenId, int eventType) {
        if (eventType == 2) {
            resetState();
            if (consumeEvent(12)) {
                savedCursor = cursorIndex[0];
                savedWindowStart = windowStart[0];
                stopSound();
                int choice = getCursorCode(0);
                switch (choice) {
                    case 22: {
                        hasFocus = true;
                        pushState(choice);
                        return;
                    }
                    case 27: {
                        helpTextId = 2099;
                        helpIconId = 2056;
                        helpBackAction = 9;
                        gridWidth = 1590;
                        bubbleCount = -1;
                        break;
                    }
                    // Choice 102 marks the run with animTimer 2 (read later by handleLoading) and
                    // goes to 30 when hints are on, or to 17 with the alternate layout otherwise.
                    case 102: {
                        animTimer = 2;
                        if (hintEnabled()) {
                            choice = 30;
                        } else {
                            isAltLayout = true;
                            choice = 17;
                        }
                        break;
                    }
                    case 103: {
                        // After clearing gameThread, choice 103 still falls through to
                        // setStateSimple(103).
                        gameThread = null;
                        break;
                    }
                }
                if (choice != 16 && choice != 13 && choice != 10) {
                    setStateSimple(choice);
                }
            }
        } else if (eventType == 3) {
            renderFrame(false);
            if (needsRedraw) {
                drawHudIcons(graphics, -1, 1588);
            }
            aboutPanel.drawFrame(graphics, 0, 0, 88);
        } else if (eventType == 0) {
            // Entering resets the per-run counters. The cursor always starts at item 1, while the
            // list window start is restored from the last selection.
            animTimer = 0;
            hits = 0;
            selectedLevel = -1;
            allowContinue = false;
            startStage(22);
            cursorIndex[0] = 1;
            windowStart[0] = savedWindowStart;
            menuOffset = 0;
            if (gameOver2) {
                queueSound(122, false);
                gameOver2 = false;
            }
            isAltLayout = false;
            // The about panel sprite is created once and kept across visits.
            if (aboutPanel == null) {
                aboutPanel = newSprite(57);
            }
        } else if (eventType == 1) {
            menuCell = null;
            resetSlot(0);
        }
    }

    /**
     * Sound settings list. On entry, item 0 and the item found by findEntry(0, 2) show variant 0
     * when their setting is on and 1 when it is off. Key mask 65536 goes back to 9, and selecting
     * an item with code 3 opens 11.
     */
    public static final void handleConfirm(int screenId, int eventType) {
        if (eventType == 2) {
            resetState();
            if (isKeyPressed(65536)) {
                setStateSimple(9);
            } else if (consumeEvent(12) && getCursorCode(0) == 3) {
                setStateSimple(11);
            }
        } else if (eventType == 3) {
            renderFrame(true);
        } else if (eventType == 0) {
            startStage(23);
            setEntryVariant(0, 0, SoundManager.enabled ? 0 : 1);
            setEntryVariant(0, findEntry(0, 2), soundEnabled ? 0 : 1);
        } else if (eventType == 1) {
            resetSlot(0);
        }
    }

    /**
     * Entering sets animTimer to 4, which later mutes sound 123 when handleGame consumes event 50.
     * Selecting stores the cursor position in chosenOption and moves to 30.
     */
    public static final void handleOptions(int screenId, int eventType) {
        if (eventType == 2) {
            resetState();
            if (isKeyPressed(65536)) {
                setStateSimple(9);
            } else if (consumeEvent(12)) {
                chosenOption = getCursor(0);
                setStateSimple(30);
            }
        } else if (eventType == 3) {
            renderFrame(true);
        } else if (eventType == 0) {
            animTimer = 4;
            startStage(29);
        } else if (eventType == 1) {
            resetSlot(0);
        }
    }

    /**
     * Stats screen. The bonus icon sprite is loaded on first entry and kept, and key mask 65536
     * returns to 16.
     */
    public static final void handleAbout(int screenId, int eventType) {
        if (eventType == 2) {
            if (isKeyPressed(65536)) {
                setStateSimple(16);
            }
        } else if (eventType == 3) {
            if (needsRedraw) {
                resetClipAndRefresh();
                drawStats();
                drawHudIcons(graphics, 1590, -1);
            }
        } else if (eventType == 0) {
            if (bonusSprite == null) {
                bonusSprite = loadSpriteUncached(56, false);
                bonusSprite.isLooped = true;
                bonusSprite.isHidden = true;
            }
        }
    }

    /**
     * Draws 11 rows 12 pixels apart from y 55. Rows whose id is 2560 stay blank but still take up
     * space. Mode bits choose the format: 8 gives three icon columns with nibble counts, 1 gives a
     * time from the value divided by 11, 16 and 4 give a number with a fixed suffix, and 2
     * switches to palette 1 for the value.
     */
    public static final void drawStats() {
        drawHeader(graphics, 2088);
        for (int i = 0; i < 11; i++) {
            iconRows[i] = -1;
        }
        iconModes[0] = 2;
        iconModes[1] = 3;
        iconModes[2] = 16;
        iconModes[4] = 8;
        iconModes[6] = 4;
        iconModes[8] = 0;
        iconModes[9] = 0;
        iconModes[10] = 0;
        iconIds[0] = 2561;
        iconIds[1] = 2562;
        iconIds[2] = 2563;
        iconIds[3] = 2560;
        iconIds[4] = 2564;
        iconIds[5] = 2560;
        iconIds[6] = 2564;
        iconIds[7] = 2560;
        iconIds[8] = 2565;
        iconIds[9] = 2566;
        iconIds[10] = 2567;
        // A four-bit field can match more than one mask, so total can count the same field up to
        // three times.
        int nibbles8 = countSetNibbles(8);
        int nibbles4 = countSetNibbles(4);
        int nibbles2 = countSetNibbles(2);
        int total = nibbles8 + nibbles4 + nibbles2;
        iconPositions[0] = statScore;
        iconPositions[1] = statTime;
        // Row 2 holds the total scaled by 100/110; for example, a total of 55 gives 50.
        iconPositions[2] = total * 100 / 110;
        iconPositions[6] = total;
        iconPositions[8] = statCountA;
        iconPositions[9] = statCountB;
        iconPositions[10] = statCountC;
        int rowY = 55;
        for (int i = 0; i < iconIds.length; i++) {
            if (iconIds[i] != 2560) {
                Sprite sprite = sprites[0];
                sprite.setPalette(0);
                if ((iconModes[i] & 8) != 0) {
                    int x = 132;
                    // Columns run right to left at x 132, 88 and 44, with frames 17, 16 and 15 and
                    // the counts for masks 2, 4 and 8.
                    for (int k = 0; k < 3; k++) {
                        bonusSprite.drawFrame(graphics, 17 - k, x - 8, rowY - 20);
                        int value;
                        if (k == 0) {
                            value = nibbles2;
                        } else if (k == 1) {
                            value = nibbles4;
                        } else {
                            value = nibbles8;
                        }
                        writeDecimal(value, lineBuffer, 0);
                        clearLeadingZeros(lineBuffer, 0);
                        sprite.drawString(graphics, lineBuffer, x, rowY + 9, 3);
                        x -= 44;
                    }
                } else {
                    byte[] bytes = getSpriteData(iconIds[i]);
                    writeDecimal(iconRows[i], numberBuffer, 0);
                    sprite.drawString(graphics, bytes, 10, rowY, 2);
                    // The palette changes after the label is drawn, so only the value uses palette
                    // 1.
                    if ((iconModes[i] & 2) != 0) {
                        sprite.setPalette(1);
                    }
                    if ((iconModes[i] & 1) != 0) {
                        formatTime(iconPositions[i] / 11, lineBuffer);
                        sprite.drawString(graphics, lineBuffer, 166, rowY, 10);
                    } else {
                        if ((iconModes[i] & 0x10) != 0) {
                            writeDecimal(iconPositions[i], lineBuffer, 1);
                            // The digits are written one byte in, and the last byte is overwritten
                            // with a fixed character.
                            lineBuffer[7] = 37;
                            clearLeadingZeros(lineBuffer, 1);
                        } else if ((iconModes[i] & 4) != 0) {
                            // Digits fill bytes 0 to 3 and a fixed four-byte suffix fills bytes 4
                            // to 7, so values over four digits are cut off.
                            writeDecimal(iconPositions[i], lineBuffer, 4);
                            lineBuffer[4] = 47;
                            lineBuffer[5] = 49;
                            lineBuffer[6] = 49;
                            lineBuffer[7] = 48;
                            clearLeadingZeros(lineBuffer, 4);
                        } else {
                            writeDecimal(iconPositions[i], lineBuffer, 0);
                            clearLeadingZeros(lineBuffer, 0);
                        }
                        sprite.drawString(graphics, lineBuffer, 166, rowY, 10);
                    }
                }
            }
            rowY += 12;
        }
    }

    // Counts the 4-bit fields of the first 10 entries that share a bit with the mask.
    public static final int countSetNibbles(int mask) {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            long bits = bitfieldLongs[i];
            for (int j = 0; j < 11; j++) {
                // Shifting by j * 4 brings field j to the bottom, and the mask keeps only its
                // bits. For example, if field 0 is 0xA and field 1 is 0x2, mask 8 counts 1 field
                // and mask 2 counts 2.
                if ((bits >> (j << 2) & (long) mask) > 0L) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Screen that redraws its icon table and HUD only when a full redraw is pending and returns to
     * 16 on key mask 65536.
     */
    public static final void handleResults(int screenId, int eventType) {
        if (eventType == 2) {
            if (isKeyPressed(65536)) {
                setStateSimple(16);
            }
        } else if (eventType == 3) {
            if (needsRedraw) {
                resetClipAndRefresh();
                drawIconTable();
                drawHudIcons(graphics, 1590, -1);
            }
        }
    }

}
