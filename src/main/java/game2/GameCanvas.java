/*
 * Drives a 176x220 MIDP game screen from one thread. run() spaces frames at least 90 ms apart and
 * forces a synchronous repaint, and paint() switches on screenState to show loading, gameplay,
 * intro and prompt screens. Almost all state is static and shared by these methods. setScreen
 * changes screenState and resets the per-state frame counter animFrame2, which the loading steps
 * read as a script position so that heavy work is spread over many frames. The two projection
 * helpers pass their results through the shared projectedX and projectedY fields, and clearing
 * running through shutdown ends the loop and destroys the MIDlet.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Output of both projection helpers: screen coordinates after projectToScreen, world
     * coordinates (scaled down by 256) after screenToWorld, so callers must read them before the
     * next call.
     */
    public static int projectedX;
    public static int projectedY;
    /**
     * The frame loop in run() keeps going while this is true; shutdown clears it, which ends the
     * loop and destroys the MIDlet.
     */
    private static boolean running = true;
    public static long tickCount = 0L;
    public static long elapsedTime = 0L;
    /**
     * Selects the branch paint() runs each frame; change it only through setScreen so that
     * animFrame2 is reset as well.
     */
    public static int screenState = 1;
    /**
     * Frames drawn since the last setScreen. paint increments it after every dispatch, and the
     * loading steps treat it as the index of the next step.
     */
    public static int animFrame2 = 0;
    private static Graphics screenGraphics;
    public static boolean paused2;
    /**
     * Re-entrancy guard for paint: it is set while a frame is being drawn and cleared at the end,
     * including on every early return.
     */
    static boolean dirty2;
    public static String[] strings;
    /**
     * During loading, counts the buttons built so far; it is added to animFrame2 for the progress
     * bar, so the bar keeps moving while animFrame2 is held still.
     */
    static int menuIndex;
    static Image tileImage;
    static Graphics backGraphics;
    static byte[][] mapData;
    static int[][] cupPixels;
    static int[] cupRows;
    static int[] colOffsets;
    static int[][] gridValues;
    static int stageIndex;
    public static short[][] cellData;
    public static int levelIndex;
    private static int[] slotValues = new int[4];
    private static byte[] workBuffer;
    /**
     * State passed to changeState when leaving the title prompt or finishing asset loading; the
     * restart path in gameMode 6 sets it to 131.
     */
    public static int limit = 101;
    private static boolean hasCursor;
    private static boolean inputBlocked;
    public static int selectedOption = 0;
    private static Image iconBack;
    private static Image background2;
    private static Image backImage;
    private static GameHub activeSprite;
    private static Image cardImage;
    private static Image fontImage;
    private static AssetLoader dialog;
    private static Image hudImage;
    private static Image buttonImage2;
    private static Image imgDoor;
    private static Image cursorImage4;
    private static Image cloudImage;
    private static Image arrowImage;
    private static Image bannerImage3;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image background3;
    private static Image arrowImage2;
    private static Image panelImage;
    private static Image bannerImage4;
    private static Image titleImage;
    private static Image boxImage;
    private static Image cursorImage2;
    private static Image imgButton;
    private static Image flagImage;
    private static Image barrelImage;
    private static Image overlayImage;
    private static Image bannerImage;
    private static Image buttonImage;
    public static Image sharedImage;
    private static Image cursorImage3;
    private static Image bannerImage2;
    private static Image bannerImageAlt;
    static Graphics auxGraphics;
    static Graphics barGraphics;
    static Graphics auxGraphics2;
    public static int difficulty3 = 0;
    public static boolean inputReady = false;
    private static boolean centerText = false;
    static int waitCounter = 0;
    public static byte[] cardIds;
    public static byte[] boardCells;
    public static byte[] saveData;
    private static String infoText;
    private static boolean messageShown = false;
    private static boolean settingsLoaded;
    private static boolean firstRun = true;
    static byte[][][] mapLayers;
    /**
     * Holds the ids picked for screen 6; its length must be at least the number of picks setScreen
     * makes, which is currently one.
     */
    private static int[] randomPicks = new int[1];
    public static int levelScore;
    public static byte roundNumber = 0;
    public static short[][] tileFlags;
    public static short[][] collisionGrid;
    private static boolean bonusActive = false;
    private static int cursor;
    private static int lastValue = 0;
    /**
     * While true, paint adds one to the ticks of all 11 players on both teams every frame.
     */
    public static boolean closeOnExit = false;
    public static boolean dialogOpen = false;
    /**
     * Set by paint while counterTwo is counting down, and consumed by screen 10 to redraw its
     * status panel once.
     */
    private static boolean needsRedraw = false;
    public static final int[] specialIds = {26, 28, 29, 30, 33, 34, 36, 37};
    public static int selectedIndex = -1;
    public static int gridSpacing = 16;
    public static int gridOffset = 8;
    public static int phase;
    public static int phaseTimer;
    public static int phaseValue;
    public static int phaseStep;
    private static boolean scrolling;
    protected static int cursorX2;
    protected static int cursorY2;
    private static boolean shaking;
    static byte[] decodedBlock;
    static Image backBuffer;
    static Graphics backBuffer2;
    static Image imgCard;
    static Image flashImage;
    static byte[][] chunkBytes = new byte[8][];
    static int chunkIndex = 0;
    static int scrollX;
    static int scrollY;
    static Image[] animFrames;
    static int hitBoxW = 3;
    /**
     * Level parameters with default values; resetLevelParams restores these same numbers.
     */
    static int SND_MOVE = 2;
    static int SND_CAPTURE = 3;
    static int SND_WIN = 4;
    static int SND_LOSE = 5;
    static int soundId;
    public static String dialogText = null;
    public static boolean sfxEnabled = true;
    public static boolean musicEnabled = true;
    private static boolean flashOn = true;
    static String emptyText = null;
    public static int targetX;
    public static int targetY;
    private static short[] commandQueue;
    public static int flags = 0;
    public static int gameMode;
    static byte[] bufferB;
    private static boolean blinkOn;
    public static int difficulty2;
    public static boolean autoSave;
    public static boolean fadeOut;
    public static boolean cheatEnabled;
    private static boolean debugMenuOpen;
    private static boolean suspended;
    /**
     * Number of upcoming frames that will request a status-panel redraw; each paint uses up one.
     */
    static int counterTwo = 0;

    // Projects world coordinates (x, y, height) to screen coordinates.
    public static void projectToScreen(int x, int y, int z) {
        projectedX = 1175 + ((y * 311 >> 8) + (x * 326 >> 8) >> 8);
        projectedY = 728 + ((y * 104 >> 8) + (x * -109 >> 8) - z >> 8);
    }

    // Inverse of projectToScreen for height 0.
    public static void screenToWorld(int screenX, int screenY) {
        projectedX = ((screenY - 728) * 311 - (screenX - 1175) * 104 << 8) / -67803;
        projectedY = ((screenX - 1175) * -109 - (screenY - 728) * 326 << 8) / -67803;
    }

    /**
     * Frame loop for the canvas thread. While suspended it only yields and counts no frames;
     * otherwise it runs a garbage collection whenever elapsedTime is a multiple of 16, waits, then
     * paints synchronously.
     */
    public void run() {
        long lastFrame = 0L;
        while (running) {
            if (suspended) {
                Thread.yield();
                continue;
            }
            if ((elapsedTime & 0xfL) == 0L) {
                System.gc();
            }
            Thread.yield();
            // Wait until at least 90 ms have passed since the last frame.
            while (System.currentTimeMillis() >= lastFrame && System.currentTimeMillis() < 90L + lastFrame) {
                Thread.yield();
            }
            lastFrame = System.currentTimeMillis();
            // serviceRepaints blocks until paint has returned, so each loop pass draws exactly one
            // frame before elapsedTime moves on.
            repaint();
            serviceRepaints();
            elapsedTime += 1L;
        }
        // Only reached after shutdown has cleared running; it tears down the MIDlet and drops the
        // static instance reference.
        GameApp.midlet.destroyApp(true);
        GameApp.instance = null;
    }

    /**
     * Save failures are swallowed so that running is always cleared and the loop still exits.
     */
    private static void shutdown() {
        try {
            saveProgress();
        } catch (Exception ex) {}
        running = false;
    }

    /**
     * Every state change restarts animFrame2 at 0, which makes the loading scripts and blinking
     * prompts start from their first step.
     */
    public static void setScreen(int state) {
        screenState = state;
        animFrame2 = 0;
        if (state == 6) {
            // Pick distinct random ids from 0..24, skipping 13.
            int count = 0;
            // The outer bound is the number of ids to pick. The inner loop redraws whenever it
            // gets 13 or an id already in randomPicks, so the ids stay distinct.
            while (count < 1) {
                while (true) {
                    int pick = randomRange(0, 24);
                    if (pick == 13) {
                        continue;
                    }
                    int i;
                    for (i = 0; i < count && randomPicks[i] != pick; i++) {}
                    if (i == count) {
                        randomPicks[count] = pick;
                        count++;
                        break;
                    }
                }
            }
            // Starting at -10 delays the frame-0 point of screen 6 by ten frames.
            animFrame2 = -10;
        }
    }

    /**
     * Resets the clip to the full 176x220 screen before filling, so an earlier narrower clip
     * cannot leave part of the screen unpainted.
     */
    private static final void fillBackground(int color) {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 176, 220);
    }

    /**
     * Runs once per repaint from run(). It reads input, dispatches on screenState, then advances
     * animFrame2 and the players' tick counters. Branches that change state call setScreen, and
     * their new state is drawn from the next frame onwards.
     */
    protected void paint(Graphics graphics) {
        if (counterTwo > 0) {
            needsRedraw = true;
            counterTwo--;
        }
        // A paint that arrives while another is still drawing is dropped instead of stacked.
        if (dirty2) {
            return;
        }
        dirty2 = true;
        screenGraphics = graphics;
        updateKeyState();
        switch (screenState) {
            case 1:
                fillBackground(0);
                // The first loading frame only collects garbage; the script in runLoadStages
                // starts at frame 1.
                if (animFrame2 == 0) {
                    try {
                        System.gc();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
                // Holds the loading screen until the active sprite reports loaded. animFrame2
                // still increases during the wait, so the script resumes at a later step.
                if (activeSprite != null && !activeSprite.loaded) {
                    break;
                }
                drawProgressBar(58, 165, 60, animFrame2 + menuIndex, 73);
                runLoadStages();
                break;
            case 2:
                renderState();
                break;
            case 3:
                // Builds the scene and goes straight on to gameplay (4), or to the intro pan (11)
                // when fadeOut is set. The panel is blanked for this one frame.
                setupScene();
                if (autoSave) {
                    startRound2();
                }
                if (fadeOut) {
                    panToDirection(true, 1616, 624, 0, -1);
                    updateCamera(true);
                    setScreen(11);
                } else {
                    setScreen(4);
                }
                fillBackground(0);
                break;
            case 4:
                tickCount += 1L;
                if (cheatEnabled) {
                    updateDebugMenu();
                    if (debugMenuOpen) {
                        break;
                    }
                }
                // In gameMode 6 the 4096 key resumes play. With difficulty3 at 2 or more it
                // restarts the level, stays paused, and returns early after clearing the paint
                // guard.
                if (gameMode == 6) {
                    if (isKeyPressedNow(4096)) {
                        GameState.paused = false;
                        if (difficulty3 >= 2) {
                            restartLevel();
                            limit = 131;
                            GameState.paused = true;
                            dirty2 = false;
                            return;
                        }
                        gameMode = 0;
                        setScreen(3);
                    }
                } else if (isKeyPressedNow(8192) && GameState.mode != 12 && GameState.mode != 13 && GameState.mode != 14 && GameState.mode != 15 && GameState.mode != 16 &&
                        GameState.mode != 17 && GameState.mode != 18 && GameState.mode != 9 && (GameState.mode != 1 || GameState.subMode != 0) && GameState.subMode != 1) {
                    setScreen(2);
                    changeState(3);
                    closeOnExit = true;
                    dialogOpen = false;
                }
                if (gameMode == 6 && !GameState.paused && isKeyPressedNow(8192) && GameState.mode == 0) {
                    GameState.paused = true;
                    // -8193 is the complement of 8192, so this clears only that bit of flags.
                    flags &= -8193;
                }
                if (!GameState.paused && gameMode == 6 &&
                        (GameState.mode == 0 || GameState.mode == 2 && GameState.subMode == 5 || GameState.mode == 1 || GameState.mode == 10)) {
                    // The script may switch to screen 5. The frame is then abandoned with the
                    // guard cleared, so that no gameplay is drawn over the new screen.
                    GameState.updateScript();
                    if (screenState == 5) {
                        dirty2 = false;
                        return;
                    }
                }
                // While paused, the scene is drawn from its current state without running the
                // clock, frame or camera updates. 8192 resumes after resumeTick, except that event
                // codes 415 and 404 can only be resumed in gameMode 6, and there without waiting
                // for resumeTick.
                if (GameState.paused && screenState != 5) {
                    if (tickCount > GameState.resumeTick && isKeyPressedNow(8192) && GameState.eventCode != 415 && GameState.eventCode != 404 ||
                            isKeyPressedNow(8192) && gameMode == 6 && (GameState.eventCode == 415 || GameState.eventCode == 404)) {
                        GameState.paused = false;
                        GameState.lastResumeTick = tickCount;
                        resetKeys();
                    }
                    drawVisibleTiles(cursorX2, cursorY2);
                    drawParticles();
                    paintSprites();
                    if (hitBoxW == 1) {
                        drawStars();
                    } else if (hitBoxW == 2) {
                        drawRain();
                    }
                    drawHeaderText();
                    break;
                }
                // The updates run before any drawing, so tiles and sprites are drawn at this
                // frame's camera position.
                updateMatchClock();
                updateFrame();
                updateCamera(false);
                drawVisibleTiles(cursorX2, cursorY2);
                // paused2 is raised only while particles and sprites are being drawn.
                paused2 = true;
                drawParticles();
                paintSprites();
                paused2 = false;
                if (flashOn && phase != 99 &&
                        ((GameState.mode == 0 && gameMode != 5) || (GameState.mode <= 7 && GameState.mode > 0) || (GameState.mode == 8 && GameState.subMode == 9)) &&
                        gameMode != 2 && gameMode != 6) {
                    drawRadar();
                }
                if (GameState.mode == 0 || GameState.mode == 1 || GameState.mode == 2 || GameState.subMode > 5 || GameState.progress >= 10010) {
                    GameHub.pitchLayer.draw(screenGraphics, cursorX2, cursorY2, Board.boardTiles);
                    if (musicEnabled && GameState.mode != 8 && GameState.mode != 5) {
                        GameHub.overlayLayer.draw(screenGraphics, cursorX2, cursorY2, GameState.overlayTiles);
                    }
                }
                updateAndPaint();
                updateSlider();
                paintFlash();
                flushPointer();
                // In mode 0, once every 300 frames (at frames 150, 450 and so on) it plays track 1
                // or 2, depending on whether randomRange(0, 1) returns 0.
                if (GameState.mode == 0 && animFrame2 % 300 == 150) {
                    playTrack(randomRange(0, 1) == 0 ? 1 : 2);
                }
                break;
            case 5:
                loadAssetsStep();
                drawSidePanel();
                break;
            case 6:
                updateState();
                drawStatusPanel();
                break;
            case 8:
            {
                screenGraphics.drawImage(iconBack, 0, 0, 0);
                int y = 202;
                // The prompt shows for 5 frames and hides for 5, which is a 10-frame blink.
                if (animFrame2 % 10 < 5) {
                    drawText(screenGraphics, strings[345], 88, y, 2, 2, 0);
                }
                // Any key leaves the title prompt for state 2 with the current limit and drops
                // both backdrop image references.
                if (anyKeyPressed()) {
                    setScreen(2);
                    changeState(limit);
                    iconBack = null;
                    backImage = null;
                    resetKeys();
                }
                break;
            }
            case 9:
                // Flips cursor between 0 and 1 before the title prompt is shown, and keeps blinkOn
                // true whenever cursor ends up 0.
                cursor = 1 - cursor;
                blinkOn = cursor == 0;
                setScreen(8);
                break;
            case 10:
                // The 256 key drops the map layers and rebuilds the scene through state 3.
                if (isKeyPressedNow(256)) {
                    mapLayers = (byte[][][]) null;
                    setScreen(3);
                }
                if (needsRedraw) {
                    needsRedraw = false;
                    drawStatusPanel();
                }
                if (animFrame2 % 10 < 5) {
                    drawText(screenGraphics, strings[346], 88, 199, 2, 2, 0);
                    break;
                }
                // In the blink's off half, the strip from y 199 down is painted over so the prompt
                // text disappears.
                screenGraphics.setColor(5133);
                screenGraphics.fillRect(0, 199, 176, 220);
                break;
            case 11:
                if (GameState.introActive) {
                    paintFlash();
                } else {
                    showMenu(true);
                }
                // Draws black bars 40 px high at the top and bottom of the 176x220 screen, leaving
                // a letterbox over the intro.
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 40);
                screenGraphics.fillRect(0, 180, 176, 40);
                drawSoftKeys(225, false);
                // 4352 is 4096 plus 256, so this mask tests those two key bits together. It ends
                // the intro, sets subMode to 4 and enters gameplay.
                if (isKeyPressedNow(4352)) {
                    fadeOut = false;
                    GameState.subMode = 4;
                    GameState.introActive = false;
                    setScreen(4);
                }
                break;
            case 12:
                setScreen(9);
                break;
            default:
                break;
        }
        // Blanks the screen again only if the frame ends still in state 3.
        if (screenState == 3) {
            fillBackground(0);
        }
        animFrame2++;
        if (closeOnExit) {
            for (int i = 0; i < 11; i++) {
                GameState.homeTeam.players[i].ticks += 1L;
                GameState.awayTeam.players[i].ticks += 1L;
            }
        }
        dirty2 = false;
    }

    /**
     * One loading step per frame, chosen by animFrame2. Frames not listed collect garbage and
     * sleep 10 ms, while 3 and 39 do nothing. An exception is printed and the script goes on with
     * the next frame's step.
     */
    private static void runLoadStages() {
        try {
            switch (animFrame2) {
                case 1:
                    loadStringTable(false);
                    loadRecords();
                    break;
                case 2:
                    System.out.println(strings[565]);
                    iconBack = loadImageFrames(strings[565], 0, true);
                    background2 = loadImageFrames(strings[554], 0, true);
                    break;
                case 3:
                case 39:
                    break;
                case 5:
                    GameHub.loadShared();
                    break;
                case 7:
                    // paint adds one to animFrame2 after this step, and the decrement cancels
                    // that, so frame 7 repeats until menuIndex reaches 26, building one button per
                    // frame.
                    if (menuIndex < 26) {
                        animFrame2--;
                        initButton(menuIndex++);
                        break;
                    }
                    setupCharacters();
                    menuIndex = 0;
                    // paint raises this to 34, so the script goes on with the frames that come
                    // before step 35.
                    animFrame2 = 33;
                    break;
                case 35:
                    // Reads the 1783-byte resource and extracts chunks 2 to 8 from it; chunks 0
                    // and 1 are extracted later in loadAssetsStep.
                    byte[] data = new byte[1783];
                    readResource("/RF08/a", data);
                    loadChunk(data, 2);
                    loadChunk(data, 3);
                    loadChunk(data, 4);
                    loadChunk(data, 5);
                    loadChunk(data, 6);
                    loadChunk(data, 7);
                    loadChunk(data, 8);
                    cardIds = new byte[42];
                    saveData = new byte[42];
                    boardCells = new byte[12];
                    // Each 42-entry array holds two copies of the ids 0 to 20, at i and i + 21;
                    // for example, index 25 holds 4.
                    for (byte i = 0; i < 21; i++) {
                        byte[] cards = cardIds;
                        byte[] saves = saveData;
                        byte[] saves2 = saveData;
                        cardIds[i + 21] = i;
                        saves2[i + 21] = i;
                        saves[i] = i;
                        cards[i] = i;
                    }
                    // All 12 board cells start at -1, filled through i and i + 6.
                    for (byte i = 0; i < 6; i++) {
                        byte[] boards = boardCells;
                        boardCells[i + 6] = -1;
                        boards[i] = -1;
                    }
                    loadPlayers();
                    break;
                case 37:
                    resetChoices();
                    accessSave(false);
                    resetState();
                    resetLevelParams();
                    saveLockBits(false);
                    break;
                case 43:
                    // Ends this loading script by handing over to the second loader on screen 5,
                    // with cursor set to 1.
                    setScreen(5);
                    cursor = 1;
                    break;
                default:
                    System.gc();
                    Thread.sleep(10L);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Puts the level parameters back to the values their fields start with, and also resets
     * difficulty2, lastValue and sfxEnabled.
     */
    private static void resetLevelParams() {
        SND_CAPTURE = 3;
        hitBoxW = 3;
        SND_MOVE = 2;
        SND_WIN = 4;
        difficulty2 = 1;
        SND_LOSE = 5;
        lastValue = 0;
        sfxEnabled = true;
    }

    /**
     * Second loading script, run on screen 5. Its steps sit on odd frames and even frames collect
     * garbage. It frees the old assets first, then loads images and banks, and finally hands
     * control on, so each allocation comes after the memory freed by the earlier steps.
     */
    private static void loadAssetsStep() {
        try {
            switch (animFrame2) {
                case 1:
                    releaseAssets();
                    break;
                case 3:
                    // The scratch grid of 4 by 256 ints is needed only until step 25, which
                    // releases it.
                    gridValues = new int[4][256];
                    mapData = new byte[7][];
                    cupPixels = new int[7][];
                    colOffsets = new int[7];
                    cupRows = new int[7];
                    break;
                case 5:
                    if (!firstRun) {
                    }
                    break;
                case 7:
                    loadStringData();
                    break;
                case 9:
                    AssetLoader.banks[9].load(strings[504]);
                    // Each bank is loaded before its animation selects its default frame, because
                    // the selection depends on the loaded data.
                    GameHub.animations[9].select(GameHub.animations[9].defaultFrame, true);
                    break;
                case 11:
                    hudImage = loadImage(strings[534], 0);
                    buttonImage2 = loadImage(strings[535], 0);
                    imgDoor = loadImage(strings[536], 0);
                    cursorImage4 = loadImage(strings[537], 0);
                    cloudImage = loadImage(strings[538], 0);
                    arrowImage = loadImage(strings[539], 0);
                    bannerImage3 = loadImage(strings[540], 0);
                    boxImage = loadImage(strings[547], 0);
                    cursorImage2 = loadImage(strings[548], 0);
                    imgButton = loadImage(strings[549], 0);
                    flagImage = loadImage(strings[550], 0);
                    barrelImage = loadImage(strings[551], 0);
                    overlayImage = loadImage(strings[552], 0);
                    bannerImage = loadImage(strings[553], 0);
                    break;
                case 13:
                    AssetLoader.banks[7].load(strings[502]);
                    GameHub.animations[7].select(GameHub.animations[7].defaultFrame, true);
                    break;
                case 15:
                case 19:
                    break;
                case 21:
                    cardImage = loadImage(strings[533], 0);
                    fontImage = loadImage(strings[532], 0);
                    break;
                case 23:
                    titleImage = loadImage(strings[546], 0);
                    break;
                case 25:
                    cursorImage3 = loadImage(strings[522], 0);
                    // Dropped after the last image load, so the scratch grid is held only during
                    // image loading.
                    gridValues = (int[][]) null;
                    break;
                case 27:
                    byte[] data = new byte[1783];
                    readResource("/RF08/a", data);
                    loadChunk(data, 0);
                    loadChunk(data, 1);
                    break;
                case 29:
                    // Resets the match flags before a new session: 11 players, kickoff pending,
                    // and no goal, replay or result.
                    gameMode = 0;
                    GameState.playerCount = 11;
                    GameState.matchStarted = false;
                    GameState.matchEnded = false;
                    GameState.kickoffPending = true;
                    GameState.goalScored = false;
                    GameState.replayActive = false;
                    loadMidiTrack();
                    break;
                case 31:
                    closeOnExit = false;
                    // The first pass goes to screen 12, which leads through 9 to the title prompt
                    // on 8, and releases the active sprite's frames. Later passes reset both
                    // teams' player status and go directly to state 2.
                    if (firstRun) {
                        setScreen(12);
                        firstRun = false;
                        if (activeSprite != null) {
                            activeSprite.frames.release();
                            activeSprite = null;
                        }
                        System.gc();
                        break;
                    }
                    // The reset is skipped when the home team or its first player is null;
                    // otherwise the loop assumes all 11 slots on both teams are filled.
                    if (GameState.homeTeam != null && GameState.homeTeam.players[0] != null) {
                        for (int i = 0; i < 11; i++) {
                            Board player = GameState.homeTeam.players[i];
                            GameState.awayTeam.players[i].status = 0;
                            player.status = 0;
                        }
                    }
                    setScreen(2);
                    changeState(limit);
                    break;
                default:
                    System.gc();
                    Thread.sleep(10L);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops references to images, buffers, banks and chunk bytes so the garbage collector can
     * reclaim them, then collects garbage and sleeps 10 ms. Banks that are null are skipped.
     */
    private static void releaseAssets() {
        try {
            cursorImage3 = null;
            bannerImageAlt = null;
            bannerImage2 = null;
            cardImage = null;
            mapData = (byte[][]) null;
            cupPixels = (int[][]) null;
            cupRows = null;
            colOffsets = null;
            if (AssetLoader.banks[1] != null) {
                AssetLoader.banks[1].release();
            }
            if (AssetLoader.banks[3] != null) {
                AssetLoader.banks[3].release();
            }
            if (AssetLoader.banks[21] != null) {
                AssetLoader.banks[21].release();
            }
            if (AssetLoader.banks[22] != null) {
                AssetLoader.banks[22].release();
            }
            if (AssetLoader.banks[15] != null) {
                AssetLoader.banks[15].release();
            }
            if (AssetLoader.banks[18] != null) {
                AssetLoader.banks[18].release();
            }
            if (AssetLoader.banks[19] != null) {
                AssetLoader.banks[19].release();
            }
            if (dialog != null) {
                dialog.release();
            }
            // Dropping the cache reference lets its entries be collected together with the
            // released banks.
            AssetLoader.cache = null;
            animFrames = null;
            cellData = (short[][]) null;
            tileFlags = (short[][]) null;
            collisionGrid = (short[][]) null;
            background3 = null;
            hudImage = null;
            titleImage = null;
            bannerImage4 = null;
            panelImage = null;
            arrowImage2 = null;
            buttonImage2 = null;
            imgDoor = null;
            cursorImage4 = null;
            cloudImage = null;
            arrowImage = null;
            bannerImage3 = null;
            auxGraphics2 = null;
            boxImage = null;
            cursorImage2 = null;
            imgButton = null;
            flagImage = null;
            barrelImage = null;
            overlayImage = null;
            bannerImage = null;
            buttonImage = null;
            logoImage = null;
            backgroundImage = null;
            decodedBlock = null;
            backBuffer = null;
            backBuffer2 = null;
            imgCard = null;
            flashImage = null;
            backgroundImage = null;
            auxGraphics = null;
            logoImage = null;
            barGraphics = null;
            tileImage = null;
            backGraphics = null;
            bufferB = null;
            commandQueue = null;
            emptyText = null;
            dialogText = null;
            infoText = null;
            // Covers all 8 slots of chunkBytes, the array size fixed when the field is declared.
            for (int i = 0; i < 8; i++) {
                chunkBytes[i] = null;
            }
            System.gc();
            Thread.sleep(10L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
