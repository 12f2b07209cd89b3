/*
 * Runs a full-screen MIDP canvas game from one background loop. run() wakes at most once every 90
 * ms while the canvas is shown, asks for a repaint and forces it through with serviceRepaints().
 * paint() then measures the frame time, latches a few per-frame counters, and calls
 * handleStateEvent twice: first with no Graphics, then with the real one. showNotify and
 * hideNotify flip the running flag that gates the loop and forward events 7 and 6 to
 * GameDisplay.gameLoop, so whether frames advance depends on the canvas being visible. Nearly all
 * game data lives in static fields shared by every method and by other classes, and drawFooter
 * paints a one-shot strip on the frame after paused is set.
 */
package BUBA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import SellaNia.GloftGLMH;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so building a second GameThread would not give an independent game: its
 * constructor would reassign the same flags, itemValues and levelData arrays and rerun loadIndexFile
 * and setStateSimple(0) on shared state.
 */
public final class GameThread extends Canvas implements Runnable {

    /**
     * Holds the Graphics of the paint in progress. paint sets it to null while event 2 runs and to
     * the canvas Graphics for event 3 and drawFooter, so code reached from event 2 must not draw
     * through it.
     */
    public static Graphics graphics;
    public static final String deviceModel = new String("SonyEricssonK700i");
    public static String lastError = null;
    /**
     * The loop in run() continues only while this reference is non-null. Clearing it elsewhere is
     * what ends the loop and leads to GameDisplay.instance.destroy(true).
     */
    public static Thread gameThread;
    /**
     * When true, the loop idles without repainting. It starts true, so no frame is drawn until
     * showNotify sets it to false, and hideNotify sets it back to true.
     */
    public static boolean running = true;
    /**
     * Counts finished paint calls. It is incremented as the last step of paint, after both state
     * events and any footer.
     */
    public static int animTick;
    /**
     * Milliseconds from the start of the previous paint to the start of this one; for example,
     * paints starting at 1000 and 1095 give 95.
     */
    public static int frameCounter;
    /**
     * Timestamp shared by run and paint. run seeds it once, and after that only paint advances it,
     * so the 90 ms gap in run is counted from the start of the last paint.
     */
    public static long lastTickTime;
    /**
     * Passed as the first argument to every handleStateEvent call in this class. The constructor
     * sets it to -1 before loadIndexFile and setStateSimple(0) run.
     */
    public static int cameraY;
    /**
     * This array, itemValues and levelData are allocated in the constructor rather than at
     * declaration, with 16, 16 and 256 entries, so they are null until a GameThread has been
     * constructed.
     */
    public static int[] flags;
    public static byte[] levelData;
    public static int fadeLevel;
    /**
     * Three slots that stay null until assigned elsewhere. drawFooter draws through slot 0, so
     * that slot must hold a Sprite before a footer with content is requested.
     */
    public static Sprite[] sprites = new Sprite[3];
    /**
     * This field, releasedKeys and cursorX3 are latched at the start of each paint from
     * pendingPressed, pendingReleased and keysDown. During both state events they therefore hold
     * what was recorded since the previous paint.
     */
    public static int activeKeys;
    public static int cursorX3;
    /**
     * One-shot request. When it is true at the end of paint, drawFooter runs and resets it to
     * false, so it must be set again for every frame that needs the footer.
     */
    public static boolean paused;
    /**
     * Palette index applied to sprites[0] before each of the two footer draws.
     */
    public static byte pendingColor;
    /**
     * This array and enemyTypes are the byte sequences drawFooter draws. A null array is skipped,
     * so either one can be shown alone.
     */
    public static byte[] extraBytes;
    public static byte[] enemyTypes;
    public static boolean isFlipped = false;
    public static Sprite bgSprite;
    public static Sprite currentPanel;
    public static Graphics backGraphics;
    public static int handleStageClear;
    public static int combo;
    public static int col;
    public static int phase;
    public static int handleResults;
    public static int currentRound;
    public static int hitLimit;
    public static int baseScore;
    public static boolean gameOver;
    public static boolean hasSave;
    public static int hintCount;
    public static int errorCount2;
    public static int hits;
    public static Sprite fontSprite;
    public static int gameMode;
    public static int gameSubMode;
    public static boolean leftPressed;
    public static boolean menuSoundPending;
    public static boolean firePressed;
    public static boolean isPaused;
    public static int bonusA;
    public static int bonusB;
    public static int dialogState;
    public static int cycles;
    public static int bonus;
    public static int gridWidth;
    public static int bubbleCount;
    public static Sprite borderSprite;
    public static int columnCount;
    static int[] eventQueue = new int[20];
    public static int eventCount;
    public static int elapsed;
    public static int currentWave;
    public static int buttonOffsetX;
    public static int buttonOffsetY;
    public static int rewardTotal;
    public static int minHeight;
    public static Sprite currentLevel;
    public static int targetX2;
    public static int barMax;
    public static int viewHeight;
    public static int hudX;
    public static int animFrame;
    public static int hitIndex;
    /**
     * Kind that makes a lane scatter when a unit of it (or its soldier kind, 12 more) reaches the
     * lane head in BattleUnit.update; nothing sets it yet, so it stays 0.
     */
    public static int targetKind;
    static int[] queueFlags = new int[50];
    static int[] queueMaskB = new int[50];
    static int[] pathX3 = new int[50];
    public static int queueLength;
    public static int hintsUsed;
    public static int hudY;
    public static int prevKeyState;
    public static short[] levelTiles;
    public static int bubbleX;
    public static int bubbleY;
    public static int prevCursorX;
    public static int shakeBaseY;
    public static int boardSize;
    public static int cellWidth;
    public static int angleSpeed;
    public static int musicTrack;
    public static int jumpCount;
    public static int animLimit;
    public static int animTimer;
    public static int curCombo;
    public static int bubbleCount2;
    public static int nextRightColor;
    public static Sprite shooterSprite;
    public static int bestScore;
    public static Cell shooterCell;
    public static Cell loadedCell;
    public static Cell flyingCell;
    public static int rank;
    public static int configA;
    public static int configB;
    public static int configC;
    static byte[] paletteA = new byte[21];
    static byte[] paletteB = new byte[21];
    public static int reserveD;
    public static int buttonY;
    public static int missCount;
    public static int dropTimer;
    public static short[] spriteFrames;
    public static short[] cellColors;
    public static boolean leftHeld;
    public static int bubbleSpeedX;
    public static Sprite spriteSheet;
    public static int bubbleDrawCount;
    public static boolean bubblesMoving;
    public static int difficultyLevel;
    public static int animationTick;
    static Cell[] bubbles = new Cell[10];
    public static Sprite spriteA;
    public static Cell btnPlay;
    public static int playSpriteFrame;
    public static boolean flagA;
    public static int btnPlayX;
    public static int btnPlayY;
    public static Sprite spriteB;
    public static Cell btnMenu;
    public static int menuSpriteFrame;
    public static boolean flagB;
    public static int btnMenuX;
    public static int btnMenuY;
    public static Sprite spriteC;
    public static Cell btnSound;
    public static int btnSoundX;
    public static int btnSoundY;
    public static Sprite spriteD;
    public static Cell btnQuit;
    public static int endY;
    public static int btnQuitX;
    public static int btnQuitY;
    /**
     * Computed once during class initialization by calling msToFrames(6000). halfSecond below is
     * derived the same way from 500, so both values depend on that method's scaling rather than
     * being literals.
     */
    public static final int maxDistance = msToFrames(6000);
    static int[] spriteCacheIds = new int[18];
    static short[] lineEnds = new short[150];
    public static int savedClipX;
    public static int bonusCount;
    public static int bestScore2;
    public static int errorCount;
    static short[][] itemCodes = new short[2][15];
    /**
     * This field and the other two-entry tables down to windowEnd all have length 2, so any slot
     * index used across them must be 0 or 1.
     */
    static short[] slotWidths = new short[2];
    static int[] rowCounts = new int[2];
    static short[] slotX = new short[2];
    static byte[] slotAlpha = new byte[2];
    static short[] hitX = new short[2];
    static short[] hitY = new short[2];
    static int[] windowEnd = new int[2];
    public static int lastMessage = -1;
    public static boolean hasFocus;
    public static int[] zoneCounts = new int[4];
    public static int fadeAlpha;
    /**
     * This field and the sprite tables that follow, through spriteDirty, all have nine
     * entries, so an index valid for one is valid for every one of them.
     */
    static short[] spriteOrder = new short[9];
    static Image[] spriteImages = new Image[9];
    static short[] spriteTimer = new short[9];
    static short[] spriteX = new short[9];
    static short[] spriteY = new short[9];
    static boolean[] spriteDirty = new boolean[9];
    public static boolean painted;
    public static boolean repaintLocked;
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
    /**
     * Gates the sound calls on visibility changes: queueSound in showNotify and pollSounds in
     * hideNotify both run only while this is true.
     */
    public static short[] soundIds;
    public static boolean soundEnabled = true;
    /**
     * Passed as the sound argument to queueSound when the canvas is shown again. It starts at -1.
     */
    public static int drawStageBar = -1;
    static byte[] savedTiles = new byte[6];
    public static int drawSlideBar;
    public static int readLevelData;
    static short[] charCodes = new short[30];
    static short[] charStyles = new short[30];
    public static int bonusFrame;
    public static int dialogTimer;
    public static short[] thresholds;
    public static int drawStatsPanel;
    public static int menuX;
    public static int menuHeight;
    public static int longestTime;
    public static int mostBubbles;
    public static int mostLaneClears;
    public static byte fieldTag;
    public static byte savedFirst;
    public static byte gridFlag;
    public static byte dirtyFlag;
    public static byte settingFlags;
    public static short cursorFlags;
    public static int bonusLimit;
    static short[] levelTimes = new short[11];
    static short[] levelBackgrounds = new short[11];
    static short[][] mapTiles = new short[11][15];
    static short[][] cellTypes = new short[11][15];
    public static int prevRow;
    public static int prevCol;
    public static int cellCount;
    public static int cellTotal;
    public static int bonusTimer;
    public static boolean vibrate;
    public static int topGradeTime;
    public static int comboCount;
    public static int hitCount;
    public static int midGradeTime;
    public static int commandCount;
    public static int posX2;
    public static int colLimit;
    public static int gridType;
    public static byte gridA;
    public static byte gridB;
    public static int backdropSpriteId;
    public static int backdropFrame;
    public static int backdropPalette;
    public static int overlaySpriteId;
    public static int overlayFrame;
    public static int overlayPalette;
    public static int shownBackdropSpriteId;
    public static int shownBackdropFrame;
    public static int shownBackdropPalette;
    public static int shownOverlaySpriteId;
    public static int shownOverlayFrame;
    public static int shownOverlayPalette;
    public static int menuLeft;
    public static int menuRightMargin;
    public static short[] bonusTypes;
    public static Image scratchImage;
    public static int[] paletteOffsets;
    public static boolean paletteLoaded;
    public static Sprite dialogSprite;
    public static Cell dialogTop;
    public static Cell dialogBottom;
    public static int transitionTimer;
    public static int transitionTotal;
    public static int animX;
    public static int animY;
    public static int startX;
    public static int startY;
    public static int targetX3;
    public static int targetY;
    public static BattleUnit activeActor;
    public static int activeSlot;
    public static int activeLevel;
    public static boolean flipped;
    public static Sprite selectorSprite;
    public static Cell cursorUnit;
    public static int pointCount;
    public static int stepState;
    public static int prevStepState;
    public static int camTargetX;
    public static int camTargetY;
    public static int hitboxSize;
    public static int nextState;
    public static int laneIndex;
    public static int rewardThreshold;
    public static int waveKind;
    public static int barValueA;
    public static int barColorIndex;
    public static int lastKind;
    public static int bonusLimit2;
    public static int stepProgress;
    public static int stepLength;
    public static int startPointIndex;
    public static int endPointIndex;
    public static boolean waveCleared;
    public static int barValueB;
    public static int pauseTimer;
    public static int actionTimer;
    public static int resumeState;
    public static int returnState;
    public static int deathReturnState;
    /**
     * This field and pathY have sixteen entries each, matching the sixteen rows of pathLength,
     * pathPoints and pathCosts.
     */
    static int[] pathX = new int[16];
    static int[] pathY = new int[16];
    static byte[][] groupTypes = new byte[3][12];
    static short[][] groupX = new short[3][12];
    static short[][] groupY = new short[3][12];
    static byte[][] groupA = new byte[3][12];
    static byte[][] groupB = new byte[3][12];
    static byte[][] groupC = new byte[3][12];
    static int[] groupCounts = new int[3];
    public static int lineCount;
    public static int lineTotal2;
    public static int particleCount;
    public static int lineA;
    public static int lineB;
    static int[] laneSpawnY = new int[3];
    static int[] laneSpawnZ = new int[3];
    static int[] laneTargetsX = new int[3];
    public static int cellsFilled;
    public static int groupCountY;
    static byte[][] stepTypes = new byte[7][20];
    static byte[][] stepSubtypes = new byte[7][20];
    static byte[][] stepFlags = new byte[7][20];
    static short[][] stepMasks = new short[7][20];
    public static int stepCount2;
    public static int stepCount3;
    public static int damagePerHit;
    public static int lineTotal;
    public static int pathCount;
    public static int nextSlotIndex;
    public static int groupCountX;
    public static boolean canRetreat;
    public static boolean prevCanRetreat;
    public static boolean isBossWave;
    public static int fontSize2;
    public static int hitRangeY2;
    public static int levelLength2;
    public static byte[] levelTable;
    public static byte[] levelRows;
    public static byte[] levelCols;
    public static byte[] levelSteps;
    public static byte[] unitXs;
    public static byte[] unitYs;
    public static int[] unitTypes;
    public static byte[] initialDelays;
    public static byte[] delayResets;
    public static byte[] delayIncrements;
    public static byte[] rewardLevels;
    public static byte[] rewardScales;
    public static byte[] rewardOffsets;
    public static byte[][] waveData;
    public static byte[][] waveRanges;
    public static byte[][] waveLimits;
    public static int waveCounter;
    public static int stepCount;
    public static int bonusWaveFlag;
    public static int levelIndex;
    public static int levelAttempts;
    public static int spawnTimer;
    public static int[] waveLayout;
    public static Cell[] optionMenus;
    public static int rowY;
    public static int rowSpacing;
    public static int activeRows;
    public static short[] laneTargets;
    public static byte[] rowStages;
    public static boolean bonusPending;
    public static int bannerTimer;
    public static int screenWidth;
    public static int scrollStep;
    public static int lastScrollPos;
    public static int loadedLevel;
    public static boolean scrolling;
    public static int scrollCurrentX;
    public static int animTarget;
    public static int shakeAmplitude;
    public static Image bgImage;
    public static Graphics imageGraphics;
    public static Sprite frameSprite;
    public static Sprite helpPanel;
    public static Cell scrollItem;
    public static final int halfSecond = msToFrames(500);
    public static int tutorialState;
    public static int conditionType;
    public static int itemIndex;
    public static int tutorialDelay;
    public static boolean actionReady;
    public static boolean actionBlocked;
    public static boolean actionHeld;
    /**
     * The pos, target and next arrays, together with keyBuffer, all have six entries, so a shared
     * index must stay below 6.
     */
    static int[] posX = new int[6];
    static int[] posY = new int[6];
    static int[] posFrame = new int[6];
    static byte[] posFlags = new byte[6];
    static int[] targetX = new int[6];
    static int[] targetYs = new int[6];
    static int[] targetFrame = new int[6];
    static byte[] targetFlags = new byte[6];
    static int[] nextX = new int[6];
    static int[] nextY = new int[6];
    static int[] nextFrame = new int[6];
    static byte[] keyBuffer = new byte[6];
    public static short[] tileIndexTable;
    public static int dialogX;
    public static int dialogY;
    public static int dialogLastX;
    public static int dialogLastY;
    public static int dialogFrame;
    public static Sprite patternSprite;
    public static int routeCount;
    public static boolean dialogRising;
    public static boolean bonusReady;
    public static boolean bonusUsed;
    public static boolean bonusShown;
    public static Cell lastCell;
    static Cell[] particleSprites = new Cell[4];
    static Cell[] particleGlows = new Cell[4];
    static int[] particleX = new int[4];
    static int[] headerInts = new int[4];
    static byte[] particlePath = new byte[4];
    static byte[] particleStep = new byte[4];
    static int[] particleSub = new int[4];
    static boolean[] particleDir = new boolean[4];
    static byte[] particleTarget = new byte[4];
    static byte[] pathLength = new byte[16];
    static byte[][] pathPoints = new byte[16][12];
    static byte[][] pathCosts = new byte[16][12];
    static byte[] pathStream = new byte[48];
    public static int pathCount3;
    public static int streamLength;
    public static int streamPos;
    public static int laneSpeed;
    public static int laneGap;
    public static int laneRange;
    public static int minWait;
    public static int maxWait;
    public static int waitFrames;
    public static int spawnDelay;
    static int[] laneX = new int[7];
    static int[] laneScale = new int[7];
    public static int itemCount;
    public static int spawnIndex;
    public static int maxLevel;
    static byte[] itemKind = new byte[20];
    static short[] itemLevel = new short[20];
    static short[] itemDistance = new short[20];
    static byte[] itemSpeed = new byte[20];
    public static int optionCount;
    public static int optionIndex;
    public static int optionCapacity;
    public static int columnWidth;
    public static boolean dataLoaded;
    public static short[] optionNames;
    public static short[] optionIcons;
    public static short[] optionLabels;
    public static short[] optionAvailable;
    public static byte[] optionX;
    public static byte[] optionFlags;
    public static Sprite optionSprite;
    /**
     * Holds the single byte '/', and pageDigits below starts as two zero bytes. Both are preset
     * at class load rather than built per frame.
     */
    public static byte[] arrowChar = {'/'};
    public static byte[] pageDigits = {0, 0};
    public static boolean isMenuShown;
    public static int stageIndex;
    public static boolean isLevelDone;
    public static byte[] portraitBytes;
    public static short[] stepCodes;
    public static short lastPanelCode;
    public static Sprite hudSprite;
    public static boolean isFinishing;
    public static Cell lastCell2;
    public static Sprite frameSprite2;
    public static int saveSlot;
    public static int saveStage;
    public static int saveLevel;
    public static Sprite saveSprite;
    public static Sprite slotSprite;
    public static Sprite lockSprite;
    public static boolean slotUsed;
    public static boolean slotChosen;
    public static boolean slotConfirmed;
    public static boolean slotLocked;
    public static Sprite confirmSprite;
    public static int confirmX;
    public static int confirmY;
    static int[] rowSelection = new int[3];
    static Sprite[] arrowSprites = new Sprite[3];
    static boolean[] rowValid = new boolean[3];
    /**
     * Three column positions paired with the three columnOffsets. rowText, rowSelection,
     * arrowSprites and rowValid also have three rows, so an index below 3 fits all of them.
     */
    public static int[] columnX = {34, 88, 142};
    public static int menuChoice;
    public static Sprite selectedSprite;
    public static int textScroll;
    public static int visibleLines;
    public static int totalLines;
    public static int curY;
    public static int curFrame;
    public static byte textColor;
    public static byte shadowColor;
    public static byte textFont;
    public static byte textAnchor;
    public static boolean introDone;
    public static boolean introSkipped;
    public static boolean entryActive;
    public static boolean entryChanged;
    public static int introStage;
    public static int introTimer;
    public static byte[] nameBuffer = new byte[25];
    public static int waitTimer;
    public static int entryCount;
    static int[] starX = new int[4];
    static int[] starY = new int[4];
    static int[] starFrame = new int[4];
    static byte[] starState = new byte[4];
    static byte[] starSpeed = new byte[4];
    static byte[] starDelay = new byte[4];
    public static int entryIndex;
    public static boolean rankShown;
    public static int entryLimit;
    static short[] sparkX = new short[4];
    static short[] sparkY = new short[4];
    static byte[] sparkFrame = new byte[4];
    static byte[] sparkSpeed = new byte[4];
    static byte[] sparkDelay = new byte[4];
    public static int rankCount;
    static short[] glowX = new short[4];
    static short[] glowY = new short[4];
    static byte[] glowFrame = new byte[4];
    static byte[] glowSpeed = new byte[4];
    static byte[] glowDelay = new byte[4];
    public static int rankIndex;
    public static int difficulty;
    public static int opponentScore;
    public static int resultExtra;
    public static boolean bonusActive;
    public static int bonusBaseY;
    public static int bonusIndex;
    public static int bonusEnd;
    public static boolean dialogOpen;
    public static boolean dialogYes;
    public static boolean dialogClosing;
    public static boolean dialogAnswered;
    public static int expectedRank;
    public static byte[] dialogText;
    public static boolean dialogWrapped;
    public static boolean dialogCentered;
    public static int dialogLineCount;
    public static int yesAction;
    public static int noAction;
    public static int pendingChoice;
    public static Sprite bannerSprite;
    public static Sprite bannerIcon;
    public static int reserveED;
    public static int bannerIndex;
    public static int bannerAsset;
    public static int bannerWidth;
    public static int bannerHeight;
    public static int bannerDepth;
    public static int scrollCounter;
    public static int scrollY;
    public static int scrollLimit;
    public static byte[] helpText;
    public static boolean helpFirstPage = true;
    public static int helpTextId;
    public static int helpIconId;
    public static int helpAction;
    public static int helpBackAction;
    public static boolean aboutShown;
    public static int aboutTextWidth = 0;
    public static Sprite gridSprite;
    public static Cell gridCursor;
    public static int cursorCell = 11;
    public static int progressPercent;
    public static boolean pageChanged;
    public static boolean pageScrolled;
    public static byte[] rowData;
    public static int rowTotal;
    public static int rowMax;
    public static int gridCellCount;
    public static Sprite pageSprite;
    public static int pageIndex;
    public static int anchorIndex;
    public static boolean anchorSet;
    public static boolean anchorMoved;
    public static int activeCount;
    public static int animStep;
    public static boolean animRunning;
    public static int openedRowCells;
    public static boolean flashOn;
    public static boolean visibleChanged;
    public static boolean achievementShown;
    public static int flashCount;
    public static boolean turnStarted;
    public static int visibleCount;
    public static boolean waitDone;
    public static short[] scrollRows;
    public static boolean levelsLoaded;
    public static int achievementIndex;
    public static int bestStage;
    public static int turnIndex;
    public static int rowRevealDelay;
    public static boolean fadeIn;
    public static int scrollRow;
    public static short[] resourceIds = new short[11];
    public static int[] resourceOffsets = new int[11];
    public static int[] resourceSizes = new int[11];
    public static byte[] resourceFlags = new byte[11];
    public static byte[] stageDigits = new byte[5];
    public static byte[] scoreDigits = new byte[8];
    public static byte[] levelDigits = new byte[3];
    public static Sprite effectSprite;
    public static int levelCount;
    public static Sprite cursorSprite;
    public static Cell pointerCell;
    private static long pauseStart = 0L;
    private static long pauseTotal = 0L;
    private static boolean wasPaused = false;
    private static boolean resumed = false;

    /**
     * Prepares the canvas and the shared static state before any frame. Full-screen mode is set
     * first, then fresh buffers are allocated and cameraY is set to -1. Only then do loadIndexFile and
     * setStateSimple(0) run, so both see the new buffers and that cameraY.
     */
    public GameThread() {
        setFullScreenMode(true);
        flags = new int[16];
        itemValues = new int[16];
        levelData = new byte[256];
        cameraY = -1;
        fadeLevel = 0;
        // A game that ended the module mid-play leaves its units live in the pool, where the next
        // level would take them up again.
        if (BattleUnit.unitPool[0] != null) BattleUnit.resetPool();
        loadIndexFile();
        setStateSimple(0);
    }

    /**
     * Called by the platform when the canvas becomes visible, and synchronized on this canvas. It
     * stops the demo timer, lets the loop tick again, forwards event 7, raises needsRedraw and,
     * when repaintLocked is set, queues a sound.
     */
    @Override
    public synchronized void showNotify() {
        pauseDemoTimer();
        // Clearing running is what lets the loop in run() start issuing repaints again after
        // hideNotify idled it.
        running = false;
        GameDisplay.gameLoop.handleStateEvent(cameraY, 7);
        // needsRedraw is raised after event 7 has been forwarded, so it is true on return even if
        // that handler cleared it.
        needsRedraw = true;
        if (repaintLocked) {
            // queueSound gets drawStageBar with false as its second argument. The same
            // repaintLocked flag decides whether hideNotify polls sounds.
            queueSound(drawStageBar, false);
        }
    }

    /**
     * Called by the platform when the canvas is hidden; unlike showNotify it is not synchronized.
     * It stops the demo timer, polls sounds when repaintLocked is set, idles the loop and
     * forwards event 6.
     */
    public void hideNotify() {
        pauseDemoTimer();
        if (repaintLocked) {
            pollSounds();
        }
        // บอก thread ให้หยุด game loop แต่ห้ามปิด thread
        running = true;

        // Event 6 is forwarded only after running is set, so the handler runs while the loop
        // requests no new frames.
        GameDisplay.gameLoop.handleStateEvent(cameraY, 6);
    }

    @Override
    public void run() {
        // timestamp เริ่มต้น
        lastTickTime = System.currentTimeMillis();

        while (gameThread != null) {
            Thread.yield();

            // ถ้า paused หรือยังไม่ครบ 90ms ให้รอต่อ
            if (running || System.currentTimeMillis() - lastTickTime < 90L) {
                continue; // รอ
            }
            // updateDemoTimer runs only on passes that go on to paint, so it advances at the frame
            // rate rather than on every spin of the loop.
            updateDemoTimer();
            repaint();
            // serviceRepaints returns only after paint has finished, so lastTickTime is already
            // updated when the loop next checks the 90 ms gap.
            serviceRepaints(); // force ให้ paint() ทำงานทันที ไม่รอ system
        }

        // หลัง loop จบ — destroy
        GameDisplay.instance.destroy(true);
    }

    /**
     * Runs one frame in a fixed order: measure the time, latch and clear the per-frame counters,
     * send event 2 without a drawing context, send event 3 with the canvas Graphics, draw the
     * footer if requested, then count the frame.
     */
    @Override
    public void paint(Graphics g) {
        // The time is read before any handler runs, so frameCounter covers the whole previous
        // frame, including its handlers and the loop's wait.
        long miliSecond = System.currentTimeMillis();
        frameCounter = (int) (miliSecond - lastTickTime);
        lastTickTime = miliSecond;

        // Latching happens before either event, so both handlers see the same snapshot of values
        // recorded since the last paint.
        activeKeys = pendingPressed;
        releasedKeys = pendingReleased;
        cursorX3 = keysDown;

        // Clearing right after the copy means writes made during this frame's events accumulate
        // for the next frame rather than being lost or counted twice.
        pendingPressed = 0;
        pendingReleased = 0;
        // graphics is nulled before event 2, so that event cannot reach the previous frame's
        // Graphics, which MIDP only guarantees during the paint that received it.
        graphics = null;
        handleStateEvent(cameraY, 2);

        // Only event 3 gets the live Graphics; everything it draws goes onto this frame's canvas.
        graphics = g;
        handleStateEvent(cameraY, 3);
        // The footer is drawn after event 3, so it lands on top of whatever that event painted in
        // the bottom strip.
        if (paused) {
            drawFooter();
        }
        animTick++;
    }


    /**
     * Draws up to two byte sequences inside a strip ten pixels tall, covering x 0 to 175 and y 210
     * to 219, then clears paused. The clip is left set on return, so any later drawing in the same
     * paint stays inside that strip.
     */
    public static void drawFooter() {
        graphics.setClip(0, 210, 176, 10);
        if (extraBytes != null) {
            // sprites[0] is used unchecked here. It must already be assigned whenever extraBytes
            // or enemyTypes is non-null and paused is set.
            sprites[0].setPalette(pendingColor);
            // The two draws differ only in the source array and the last argument, 36 here and 40
            // for enemyTypes. The palette is set again before each, so both use pendingColor.
            sprites[0].drawText(graphics, extraBytes, 0, 0, 36);
        }
        if (enemyTypes != null) {
            sprites[0].setPalette(pendingColor);
            sprites[0].drawText(graphics, enemyTypes, 0, 0, 40);
        }
        // Cleared unconditionally, even when both arrays were null, so a footer request without
        // content is still used up.
        paused = false;
    }

    /*
    * Runs the game's screens as a stack of numbered states that receive enter, exit, update, paint,
    * suspend and resume events, and holds the shared helpers those states use. A state id pushed onto
    * flags is routed by dispatchState to its handler. An update event first marks the top state as
    * running, then handles queued commands in applyPending, then dispatches. Input and animation
    * signals travel through a small queue of event codes that handlers poll with consumeEvent.
    * Sprites live in a fixed pool of 60 Cell objects: updateSprite steps their animations and
    * applySpriteMovesOfLayer repaints their screen rectangles.
    */
    public static int pendingAction;
    /**
     * Seed of the linear congruential generator in nextRandom; every call with a nonzero modulus
     * advances it.
     */
    public static int randomSeed;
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
    /**
     * Off-screen 176 by 220 image that drawScreen fills with a backdrop and drawBackBuffer copies
     * to the screen.
     */
    public static Image backBuffer;
    /**
     * Backdrop id last drawn into backBuffer; -1 forces the next drawScreen call to redraw.
     */
    public static int currentScreen;
    /**
     * Set by enter, exit and phase-7 events and by setPaused; cleared by a paint event once hudTop
     * has reached 0.
     */
    public static boolean needsRedraw;
    public static int flags2;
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
    /**
     * Shared read buffer for openResource. Blocks of up to 2048 bytes reuse it, so each call
     * overwrites the data behind any stream returned earlier.
     */
    static byte inputBuffer[] = new byte[2048];
    /**
     * Fixed pool of sprite cells; the first elapsed entries are live and the rest are spare
     * objects ready for reuse.
     */
    static Cell cells[] = new Cell[60];
    public static int sceneTop;
    public static Cell focusSprite;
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
                    clearKeysState();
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
            clearKeysState();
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
                handleBonus(state, phase);
                break;
            case 4:
                handleIntro(state, phase);
                break;
            case 5:
                handleStageClear(state, phase);
                break;
            case 6:
                stateLevelIntro(state, phase);
                break;
            case 0:
                handleMainMenu(state, phase);
                break;
            case 1:
                handleTitle(state, phase);
                break;
            case 2:
                handleLevelSelect(state, phase);
                break;
            case 7:
                stateLevelResult(state, phase);
                break;
            case 8:
                handleGame(state, phase);
                break;
            case 9:
                handleShop(state, phase);
                break;
            case 10:
                handleConfirm(state, phase);
                break;
            case 13:
                handleOptions(state, phase);
                break;
            case 14:
                handleAbout(state, phase);
                break;
            case 15:
                handleResults(state, phase);
                break;
            case 16:
                updateStartMenu(state, phase);
                break;
            case 17:
                updateOptionsMenu(state, phase);
                break;
            case 18:
                updateSlotMenu(state, phase);
                break;
            case 19:
                updateLoadMenu(state, phase);
                break;
            case 20:
                updateTextView(state, phase);
                break;
            case 21:
                updateSaveMenu(state, phase);
                break;
            case 22:
                updateExitMenu(state, phase);
                break;
            case 23:
                stateStartModeThree(state, phase);
                break;
            case 24:
                stateConfirmDialog(state, phase);
                break;
            case 25:
                stateRewardScreen(state, phase);
                break;
            case 26:
                stateOptionList(state, phase);
                break;
            case 27:
                stateScrollText(state, phase);
                break;
            case 29:
                stateShowInfo(state, phase);
                break;
            case 30:
                handleLoading(state, phase);
                break;
            case 31:
                processScreen(state, phase);
                break;
            case 32:
                processLevel(state, phase);
                break;
            case 33:
                updateIntroScreen(state, phase);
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
        DataInputStream in = openResource(17);
        highScores = readIntArray(in);
        arcTable = readByteArray(in);
    }

    /**
     * Sine lookup over a quarter-wave table; 1024 units make a full turn.
     */
    public static final int sinLookup(int angle)
    {
        // Only the low 10 bits count, so negative and larger angles wrap; for example, -1 becomes
        // 1023.
        int wrapped = angle & 0x3ff;
        if (wrapped < 256)
        {
            return highScores[wrapped];
        }
        // The second quarter reads the table backwards; for example, 300 maps to entry 255 - 44 =
        // 211.
        if (wrapped < 512)
        {
            return highScores[255 - (wrapped & 0xff)];
        }
        // The third quarter repeats the first with the sign flipped; for example, 600 gives
        // -highScores[88].
        if (wrapped < 768)
        {
            return -highScores[wrapped & 0xff];
        }
        else
        {
            return -highScores[255 - (wrapped & 0xff)];
        }
    }

    public static final int cosLookup(int angle)
    {
        // Reads the same table a quarter turn (256) ahead of sine.
        return sinLookup(angle + 256);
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
                    int ratio = (255 * y) / x;
                    return arcTable[ratio];
                }
                int ratio = (255 * x) / y;
                return 256 - arcTable[ratio];
            }
            // Below the x axis on the right half, the angle counts back from 1024 or forward from
            // 768.
            int negY = -y;
            if (x >= negY)
            {
                int ratio = (255 * negY) / x;
                return 1024 - arcTable[ratio];
            }
            int ratio = (255 * x) / negY;
            return 768 + arcTable[ratio];
        }
        // Left half: the looked-up value is added to or subtracted from 256, 512 or 768, depending
        // on the octant.
        int negX = -x;
        if (y >= 0)
        {
            if (negX >= y)
            {
                int ratio = (255 * y) / negX;
                return 512 - arcTable[ratio];
            }
            int ratio = (255 * negX) / y;
            return 256 + arcTable[ratio];
        }
        int negY = -y;
        if (negX >= negY)
        {
            int ratio = (255 * negY) / negX;
            return 512 + arcTable[ratio];
        }
        int ratio = (255 * negX) / negY;
        return 768 - arcTable[ratio];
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
            clearRecord();
        }
        // Event 8 writes 2 into every slot of an 11-row grid through writeNibble, with 11 slots
        // per row except row 10, which has 15, and then calls refreshStats.
        if (consumeEvent(8))
        {
            int h = 11;
            for (int slot = 0; slot < 11; slot++)
            {
                if (slot == 10)
                {
                    h = 15;
                }
                for (int nibble = 0; nibble < h; nibble++)
                {
                    writeNibble(slot, nibble, 2);
                }
            }
            refreshStats();
        }
        // Event 58 fills the same grid and sets both achievement fields to -1, with all bits set.
        if (consumeEvent(58))
        {
            int h = 11;
            for (int slot = 0; slot < 11; slot++)
            {
                if (slot == 10)
                {
                    h = 15;
                }
                for (int nibble = 0; nibble < h; nibble++)
                {
                    writeNibble(slot, nibble, 2);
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
        updatePanelRise();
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
        // The HUD is repainted by paintScreen alone, that is while a level is played.
    }
    
    /**
     * applySpriteMovesOfLayer calls this for each changed sprite rectangle.
     */
    public static final void fillOrDrawRect(int x, int y, int w, int h, boolean markCells)
    {
        // In fill mode the rectangle is painted in color columnCount; otherwise only a clip region
        // is set.
        if (fillMode)
        {
            graphics.setColor(columnCount);
            graphics.fillRect(x, y, w, h);
        }
        else
        {
            setClipRegion(x, y, w, h);
        }
        // markCells comes from status bit 2 of the sprite and asks BattleUnit to mark the cells under
        // the rectangle.
        if (markCells)
        {
            BattleUnit.markCells(x, y, w, h);
        }
    }

    /**
     * Codes whose low byte is 0, such as the endEvent of 0 set by allocSpriteSimple, are dropped
     * by pushEvent.
     */
    public static final void queueKey(int code)
    {
        pushEvent(code);
    }

    public static DataInputStream openResource(int id)
    {
        // dataBuffer gives the file and blockOffsets gives the block within it.
        byte file = dataBuffer[id];
        int index = blockOffsets[id];
        byte data[] = GameThread.inputBuffer;
        int size = 0;
        // Uncached files are read from the start: a leading int, then each block as an int length
        // followed by its bytes, so index blocks are skipped before the wanted one.
        if (dataBlocks[file] == null)
        {
            DataInputStream in = openDataFile(file);
            // Any exception while reading is caught and ignored, so a failed read still returns a
            // stream over the buffer, with lastResourceSize holding whatever size had reached, or 0
            // if the length was never read.
            try
            {
                in.readInt();
                for (; --index >= 0; in.skip(in.readInt()));
                size = in.readInt();
                // Blocks longer than the shared 2048-byte buffer get their own array.
                if (size > 2048)
                {
                    data = new byte[size];
                }
                in.readFully(data, 0, size);
                in.close();
            }
            catch (Exception exception) {}
        }
        else
        {
            // Cached blocks are returned as they are, without copying.
            data = dataBlocks[file][index];
            size = data.length;
        }
        lastResourceSize = size;
        // The stream wraps the whole array, which for the shared buffer is 2048 bytes even when
        // the block is shorter; lastResourceSize holds the real length.
        return new DataInputStream(new ByteArrayInputStream(data));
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

    public static final void drawScreen(int screen)
    {
        // The back buffer is created once, on first use, at the fixed 176 by 220 size.
        if (backBuffer == null)
        {
            backBuffer = Image.createImage(176, 220);
            backGraphics = backBuffer.getGraphics();
            currentScreen = -1;
        }
        // Redraws only when the requested backdrop differs from the last one, so calling this
        // every frame costs nothing.
        if (currentScreen != screen)
        {
            backGraphics.setClip(0, 0, 176, 220);
            switch (screen)
            {
                case 3:
                    // Sprites 35 and 54 are drawn at 88, 110, the centre of the buffer.
                    drawSprite(35, backGraphics, 0, 0, 88, 110);
                    break;
                case 4:
                    drawSprite(54, backGraphics, 0, 0, 88, 110);
                    break;
                case 0:
                    // Ids 0 and 1 clear the whole buffer to a solid color.
                    backGraphics.setColor(0xff000000);
                    backGraphics.fillRect(0, 0, 176, 220);
                    break;
                case 1:
                    backGraphics.setColor(0);
                    backGraphics.fillRect(0, 0, 176, 220);
                    break;
            }
            // Ids without a case leave the buffer unchanged but are still recorded here.
            currentScreen = screen;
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

    public static final int bitCount(int value)
    {
        int count = 0;
        // k walks all 32 single-bit masks and stops when the shift pushes it out to 0; for
        // example, 0b1011 gives 3.
        for (int k = 1; k != 0; k <<= 1)
        {
            if ((value & k) != 0)
            {
                count++;
            }
        }
        return count;
    }

    public static final int nthBitIndex(int mask, int turn)
    {
        // A mask of 0 or a turn below 1 returns -1, which also keeps the loop below from running
        // forever.
        if (mask != 0 && turn >= 1)
        {
            int j;
            // Scans bits from 0 upward, counting turn down at each set bit and wrapping past bit
            // 31. For example, mask = 0b1010 gives 1 for turn 1, 3 for turn 2, and 1 again, after
            // wrapping, for turn 3.
            for (j = 0; (mask & 1 << j) == 0 || --turn != 0; j = (j + 1) % 32)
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

    public static final int msToFrames(int time)
    {
        // Multiplies before dividing: 6000 gives 66, and any input from 0 to 90 gives 0.
        return time * 11 / 1000;
    }

    public static final void copyBytes(byte[] src, byte[] dst)
    {
        // Copies src into dst, truncating when dst is shorter and padding with zeros when
        // it is longer.
        for (int i = 0; i < dst.length; i++)
        {
            dst[i] = i < src.length ? src[i] : 0;
        }
    }

    public static final void setPaused(boolean paused)
    {
        // A redraw is requested only when leftPressed goes from set to clear; setting it, or
        // clearing it again, leaves needsRedraw as it was.
        needsRedraw |= leftPressed && !paused;
        leftPressed = paused;
    }

    public static final void resetGame()
    {
        BattleUnit.resetPool();
        evictSprite(73);
        currentLevel = null;
        releaseSelector();
        releaseResources();
        releaseLevelData();
        clearDialog();
        releaseButtons();
        // Icon slot 5 is released only when gameMode is 3.
        if (gameMode == 3)
        {
            GameThread.icons[5] = null;
        }
        fadeFrames = 0;
    }

    public static final void clearEvents()
    {
        eventCount = 0;
    }

    public static final void pushEvent(int code)
    {
        // Once 20 events are queued, new ones are dropped silently.
        if (eventCount >= 20)
        {
            return;
        }
        // Codes whose low byte is 0 are never queued.
        if ((code & 0xff) == 0)
        {
            return;
        }
        // Without bit 0x100, an event whose low byte is already queued is dropped, so only one
        // copy is pending.
        if ((code & 0x100) != 0 || !hasEvent(code))
        {
            eventQueue[eventCount] = code;
            eventCount++;
        }
    }

    public static final boolean hasEvent(int code)
    {
        return indexOfEvent(code) >= 0;
    }

    public static final boolean consumeEvent(int code)
    {
    	// Matching uses only the low byte, so the flag bits of the queried code do not matter.
    	int pos = indexOfEvent(code);
        if (pos == -1)
        {
            return false;
        }
        // Events queued with bit 0x200 stay in the queue and report true on every later call.
        if ((eventQueue[pos] & 0x200) == 0)
        {
            removeEvent(pos);
        }
        return true;
    }

    public static final int findEvent(short codes[], int count)
    {
        // Tries candidates in list order, not queue order, and consumes only the first one found.
        // Returns its position in codes, or -1; only the first count entries are checked.
        for (int k = 0; k < count; k++)
        {
            if (consumeEvent(codes[k]))
            {
                return k;
            }
        }
        return -1;
    }

    public static final void drainEvent(int code)
    {
        // Keeps consuming the same id until consumeEvent reports none.
        do
        {
            if (!consumeEvent(code))
            {
                return;
            }
        } while (true);
    }

    public static final int indexOfEvent(int code)
    {
        // Compares on the low byte only and returns the oldest match.
        code &= 0xff;
        for (int j = 0; j < eventCount; j++)
        {
            if ((eventQueue[j] & 0xff) == code)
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

    public static final Cell allocSprite(Sprite sprite, int tag, int x, int y, int anim, int layer,
            int mode, boolean keep, boolean markCells, int nextAnim, int nextMode, int endEvent)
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
        initSprite(cell, sprite, tag, x, y, anim, layer, mode, keep, markCells, nextAnim, nextMode, endEvent);
        return cell;
    }

    public static final Cell allocSpriteSimple(Sprite sprite, int tag, 
    		int x, int y, int anim, int layer, int mode, boolean keep)
    {
        // Defaults: no rectangle marking, no chained animation (-1), next mode -1 and no end event
        // (0).
        return allocSprite(sprite, tag, x, y, anim, layer, mode, keep, false, -1, -1, 0);
    }

    public static final void initSprite(Cell cell, Sprite sprite, int tag, int x,
            int y, int anim, int layer, int mode, boolean keep, boolean markCells, int nextAnim, int nextMode, int endEvent)
    {
        if (cell == null)
        {
            return;
        }
        // Status bits: 1 enables rectangle repainting, 2 passes the rectangle to
        // BattleUnit.markCells, 4 frozen, 8 hidden or finished, 0x10 dead, 0x20 changed since the
        // last repaint, 0x40 shown.
        cell.sprite = sprite;
        cell.tag = (byte)tag;
        cell.x = (short)x;
        cell.y = (short)y;
        // Starts the animation at frame 0 with that frame's duration and marks the cell changed.
        setSpriteSequence(cell, anim, 0);
        cell.layer = (byte)layer;
        cell.mode = (byte)mode;
        int flags = cell.status;
        // Bits are ORed onto the existing status, so bits already set are kept; allocSprite clears
        // status before calling this.
        flags |= keep ? 1 : 0;
        flags |= markCells ? 2 : 0;
        flags |= 0x40;
        cell.status = (byte)flags;
        cell.nextAnim = (byte)nextAnim;
        cell.nextMode = (byte)nextMode;
        cell.endEvent = (short)endEvent;
    }

    public static final void setSpriteFrame(Cell cell, int anim, int mode)
    {
        setSpriteAnim(cell, anim, mode, true);
    }

    public static final void setSpriteAnim(Cell cell, int anim, int mode, boolean restart)
    {
        if (cell == null)
        {
            return;
        }
        // The sequence restarts from frame 0 only when forced or when the animation changes, so
        // re-requesting the playing animation with restart false keeps its current frame.
        if (restart || cell.anim != anim)
        {
            setSpriteSequence(cell, anim, 0);
        }
        cell.mode = (byte)mode;
        // Clears any chained animation and end event, so the new animation ends without queuing
        // anything.
        cell.nextAnim = -1;
        cell.nextMode = 0;
        cell.endEvent = 0;
    }

    public static final boolean setSpriteLoop(Cell cell, int anim)
    {
        if (cell == null)
        {
            return false;
        }
        // Switches only a looping cell (mode 2) to a different animation and returns true when it
        // did; the mode stays 2.
        if (cell.anim != anim && cell.mode == 2)
        {
            setSpriteSequence(cell, anim, 0);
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

    public static final void setSpriteVisible(Cell cell, boolean visible)
    {
        if (cell == null)
        {
            return;
        }
        // Only bit 0x40 changes; the cell is also marked changed so its rectangle is repainted.
        if (visible)
        {
            cell.status |= 0x40;
        }
        else
        {
            cell.status &= ~0x40;
        }
        cell.status |= 0x20;
    }

    public static final void setSpriteTimer(Cell cell, int endEvent)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            // updateSprite queues endEvent when the animation ends, loops or reaches its held
            // frame, depending on mode.
            cell.endEvent = (short)endEvent;
            return;
        }
    }

    public static final void setSpriteAnimRange(Cell cell, int nextAnim, int nextMode)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            // Chained animation and mode that take over when a mode 1 animation ends.
            cell.nextAnim = (byte)nextAnim;
            cell.nextMode = (byte)nextMode;
            return;
        }
    }

    public static final void setSpriteJumpFrame(Cell cell, int event)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            // eventA is queued each time the animation enters a frame whose flag byte has bit
            // 0x10.
            cell.eventA = (short)event;
            return;
        }
    }

    public static final void setSpriteFrameFull(Cell cell, int anim, int mode, boolean keep,
            int nextAnim, int nextMode, int endEvent)
    {
        if (cell == null)
        {
            return;
        }
        setSpriteSequence(cell, anim, 0);
        cell.mode = (byte)mode;
        int flags = cell.status;
        // The keep bit can be added here but is never cleared.
        flags |= keep ? 1 : 0;
        cell.status = (byte)flags;
        cell.nextAnim = (byte)nextAnim;
        cell.nextMode = (byte)nextMode;
        cell.endEvent = (short)endEvent;
        // Clearing bit 4 unfreezes the cell, for example one held on its last frame by mode 3.
        cell.status &= ~4;
    }

    public static final void setSpriteSequence(Cell cell, int anim, int frame)
    {
        if (cell == null)
        {
            return;
        }
        cell.anim = (byte)anim;
        cell.frame = (byte)frame;
        cell.frameTime = 0;
        if (cell.sprite != null)
        {
            cell.frameTime = (byte)cell.sprite.frameDuration(anim, frame);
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

    public static final void setSpritePos(Cell cell, int x, int y)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            cell.x = (short)x;
            cell.y = (short)y;
            return;
        }
    }

    public static final void moveSprite(Cell cell, int dx, int dy)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            cell.x += (short)dx;
            cell.y += (short)dy;
            return;
        }
    }

    public static final void setSpriteLayer(Cell cell, int tag)
    {
        if (cell == null)
        {
            return;
        }
        else
        {
            cell.tag = (byte)tag;
            return;
        }
    }

    public static final void removeSprite(int index)
    {
        if (elapsed <= 0)
        {
            return;
        }
        else
        {
            // Swap-with-last removal: the count drops first so that cells[elapsed] is the last
            // live cell, which takes slot index, while the removed object moves just past the live
            // range for reuse. The order of live cells is not preserved.
            elapsed--;
            Cell cell = cells[index];
            cells[index] = cells[GameThread.elapsed];
            cells[GameThread.elapsed] = cell;
            cell.sprite = null;
            return;
        }
    }

    /**
     * Advances the animation of one sprite; mode 1 plays once (then chains
     * to the next animation or hides), 2 loops, 3 holds the last frame.
     */
    public static final void updateSprite(Cell target)
    {
        if (target == null)
        {
            return;
        }
        Cell cell = target;
        // Frozen cells are left untouched, including hidden ones, which are then never marked
        // dead.
        if ((cell.status & 4) != 0)
        {
            return;
        }
        boolean hidden = (cell.status & 8) != 0;
        // A hidden cell is marked dead (0x10) and does not animate; updateSpritesOfLayer removes
        // it on its next call.
        if (hidden)
        {
            cell.status |= 0x10;
        }
        Sprite sprite = cell.sprite;
        if (sprite == null || hidden)
        {
            return;
        }
        // ticks starts at 1 and the check at the end drops it to 0, so each call advances the
        // animation by at most one tick.
        int ticks = 1;
        do
        {
            if (ticks <= 0)
            {
                break;
            }
            // A frame advances only when its remaining time runs out; for example, a frame of
            // duration 3 is shown for three calls.
            if (--cell.frameTime <= 0)
            {
                int next = cell.frame + 1;
                byte anim = cell.anim;
                int count = sprite.frameCount(anim);
                cell.status |= 0x20;
                // Past the last frame, the mode decides the next frame, next, which is stored below.
                if (next >= count)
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
                                anim = cell.anim = cell.nextAnim;
                                cell.mode = cell.nextMode;
                                cell.nextAnim = -1;
                                next = 0;
                                cell.frameTime = (byte)sprite.frameDuration(anim, next);
                                break;
                            }
                            // Without a chain, the cell is hidden and endEvent is queued.
                            cell.status |= 8;
                            queueKey(cell.endEvent);
                            break;

                        // Loops to frame 0 and queues endEvent on every pass; the flag events of
                        // frame 0 are not sent on the wrap.
                        case 2:
                            next = 0;
                            cell.frameTime = (byte)sprite.frameDuration(anim, next);
                            queueKey(cell.endEvent);
                            break;

                        case 3:
                            // Holds the last frame, freezes the cell and queues endEvent once.
                            next = count - 1;
                            cell.frameTime = (byte)sprite.frameDuration(anim, next);
                            cell.status |= 4;
                            queueKey(cell.endEvent);
                            break;
                    }
                    cell.frame = (byte)next;
                }
                else
                {
                    // Each frame has 5 bytes in frameInfo starting at animStart[anim]. Byte 4
                    // carries flags: 0x10 queues eventA and 0x20 queues eventB as the frame is
                    // entered.
                    byte frameFlags = sprite.frameInfo[(sprite.animStart[anim] + next) * 5 + 4];
                    if ((frameFlags & 0x10) != 0)
                    {
                        queueKey(cell.eventA);
                    }
                    if ((frameFlags & 0x20) != 0)
                    {
                        queueKey(cell.eventB);
                    }
                    cell.frame = (byte)next;
                    cell.frameTime = (byte)sprite.frameDuration(anim, next);
                }
            }
            if (--ticks > 0 && (cell.status & 0xc) != 0)
            {
                ticks = 0;
            }
        } while (true);
    }

    public static final void updateAllSprites()
    {
        updateSpritesOfLayer(-1);
    }

    public static final void updateSpritesOfLayer(int layer)
    {
        int i = 0;
        while (i < elapsed)
        {
            // This first pass removes dead cells from the whole pool regardless of layer; i is
            // not advanced after a removal because the swapped-in cell now sits at i.
            boolean dead = (cells[i].status & 0x10) != 0;
            if (dead)
            {
                removeSprite(i);
                // let's check the next one
                continue;
            }
            i++;
        }
        for (int j = 0; j < elapsed; j++)
        {
            Cell cell = cells[j];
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
                    short width = cell.rectW;
                    if (width > 0)
                    {
                        short left = cell.rectX;
                        short top = cell.rectY;
                        byte status = cell.status;
                        // The stored rectangle is repainted when the cell changed, moved away from
                        // lastX/lastY, or is hidden.
                        if ((status & 0x20) != 0 || cell.y != cell.lastY
                                || cell.x != cell.lastX || (status & 8) != 0)
                        {
                            fillOrDrawRect(left, top, width, cell.rectH,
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

    public static final void clearLayer(int layer)
    {
        drawLayer(layer, false);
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

    /*
    * Holds the game's shared static state and does two jobs with it: drawing pooled cells layer by
    * layer, and moving up to five lanes. Each lane is a cluster of BattleUnit objects that follows
    * one leader unit and is shown by one head cell. Units join a lane through addUnit or
    * placeUnitNear, which link them to their grid neighbours and widen the lane's extents. Every
    * frame, updateSlots pulls each leader toward the lane anchor with a damped, clamped velocity, and
    * evacuateSlot or removeUnit throw units out again. initSlots must run before any lane call, and
    * computeThresholds before updateSlots, because the depth bands read its values.
    */
    /**
     * Game canvas: shared game state, cell drawing and the lanes of stacked units.
     */

    // -----------------------------------------------------------------------
    // Game thread infrastructure
    // -----------------------------------------------------------------------


    /** Scratch array filled by Sprite.getBounds(). */
    static int[] boundsBuf = new int[4];
    public static int threshold90;
    /**
     * Five lanes, created lazily by initSlots; every lane method indexes this array directly, so a
     * lane index must be 0..4.
     */
    static Lane[] slots = new Lane[5];
    /**
     * Entry 0 is the base height that computeThresholds works from, and entry 1 is the tick period
     * that updateSlots uses as a modulus, so entry 1 must not be zero.
     */
    static int[] fontWidths = new int[10];
    /**
     * Filled only by clearSlot in phase 1 with the head cell of a lane that is leaving; it holds
     * three entries, so in that phase the lane index must be below 3.
     */
    static Cell[] enemyUnits = new Cell[3];

    /** Draw every cell on {@code layer} and store its on-screen bounds. */
    public static final void drawLayer(int layer, boolean prepare) {
        // Runs before the loop so that preparation happens once per layer draw, not once per cell.
        if (prepare) {
            setClipBelowStatus();
        }
        for (int i = 0; i < elapsed; i++) {
            Cell cell = cells[i];
            if (cell.layer == layer) {
                Sprite sprite = cell.sprite;
                // only cells with bit 0x40 set and bit 0x08 clear are drawn
                if (sprite != null && (cell.status & 8) == 0 && (cell.status & 0x40) != 0) {
                    // The cell's own palette is swapped in only for this draw and put back
                    // afterwards, so other users of a shared Sprite keep the palette they set.
                    byte palette = cell.tag;
                    int previousPalette = sprite.getPalette();
                    sprite.setPalette(palette);
                    sprite.drawFrame(graphics, cell.anim, cell.frame, cell.x, cell.y, 0, 0, 0);
                    if (palette != previousPalette) {
                        sprite.setPalette(previousPalette);
                    }
                    cell.lastX = cell.x;
                    cell.lastY = cell.y;
                    // The bounds come back scaled by 256, so each is shifted right by 8 to get
                    // pixels. For example, a left edge of -2048 puts boundX 8 pixels left of posX.
                    sprite.getBounds(boundsBuf, cell.anim, cell.frame, 0, 0, 0, 0, 0);
                    cell.rectX = (short) (cell.x + (boundsBuf[0] >> 8));
                    cell.rectY = (short) (cell.y + (boundsBuf[1] >> 8));
                    // Subtraction binds tighter than the shift, so the width is (right - left) >>
                    // 8; a span of 4096 gives 16 pixels.
                    cell.rectW = (short) (boundsBuf[2] - boundsBuf[0] >> 8);
                    cell.rectH = (short) (boundsBuf[3] - boundsBuf[1] >> 8);
                } else {
                    // Hidden or skipped cells get a zero rectangle, so the bounds a previous frame
                    // stored for them do not linger.
                    cell.rectX = 0;
                    cell.rectY = 0;
                    cell.rectW = 0;
                    cell.rectH = 0;
                }
            }
        }
    }

    public static final void clearLayers() {
        // Clears layers 3, 2, 1 and 0, in that order.
        for (int i = 4; i > 0; i--) {
            clearLayer(i - 1);
        }
    }

    // -----------------------------------------------------------------------
    // Slot management
    // -----------------------------------------------------------------------

    /** Allocate and reset all lane objects. */
    public static final void initSlots() {
        // Lanes and their 130-slot unit arrays are allocated once and then reused. The arrays must
        // exist before clearAllSlots, because clearSlot nulls every entry in them.
        for (int i = 0; i < 5; i++) {
            if (slots[i] == null) {
                slots[i] = new Lane();
                slots[i].units = new BattleUnit[130];
            }
        }
        clearAllSlots();
        // The head-cell sprite is loaded here because addUnit builds every new head cell from
        // currentLevel.
        if (phase != 3 && gameMode != 3) {
            currentLevel = loadSprite(73, animFrame);
        }
    }

    /** Compute world-Y threshold constants used for depth estimation. */
    public static final void computeThresholds() {
        // The usable span is from the base height up to 177, in 16.16 fixed point; the four bands
        // at 25, 50, 75 and 90 percent are placed inside it. With base 27 the span is 150<<16,
        // giving bands at 64.5, 102, 139.5 and 162 pixels, a top of 177 and a floor (minHeight) of
        // 27.
        currentWave = (177 - fontWidths[0]) << 16;
        buttonOffsetX = (fontWidths[0] << 16) + currentWave * 25 / 100;
        buttonOffsetY = (fontWidths[0] << 16) + currentWave * 50 / 100;
        hintX = (fontWidths[0] << 16) + currentWave * 75 / 100;
        hintY = (fontWidths[0] << 16) + currentWave;
        threshold90 = (fontWidths[0] << 16) + currentWave * 90 / 100;
        minHeight = fontWidths[0] << 16;
    }

    /** Empty all lanes without activating escape animations. */
    public static final void clearAllSlots() {
        // Immediate clearing releases head cells at once instead of starting their leaving
        // animation.
        for (int i = 0; i < 5; i++) {
            clearSlot(i, true);
        }
        for (int i = 0; i < 3; i++) {
            enemyUnits[i] = null;
        }
        // Forced to zero even though clearSlot has already subtracted each lane's count, so the
        // running total starts clean.
        targetX2 = 0;
    }

    /** Return the index of the first unused lane, or -1 if all are occupied. */
    public static final int findFreeSlot() {
        for (int i = 0; i < 5; i++) {
            if (slots[i].unitCount == 0) return i;
        }
        return -1;
    }

    /** Remove all units from lane {@code laneNo} and deactivate its head sprite. */
    public static final void clearSlot(int laneNo, boolean immediate) {
        Lane lane = slots[laneNo];
        // targetX2 is the total unit count over all lanes: addUnit adds one, and removeUnit and
        // this line take units away.
        targetX2 -= lane.unitCount;
        if (lane.engaged) {
            bonusB++;
            // With immediate set, the head cell is released at once. Otherwise it plays animation
            // 5, and in phase 1 it is kept in enemyUnits.
            if (immediate) {
                hideSprite(lane.headCell);
            } else {
                setSpriteFrame(lane.headCell, 5, 1);
                if (phase == 1) enemyUnits[laneNo] = lane.headCell;
            }
        }
        lane.engaged = false;
        // All 130 entries are nulled, not just the first unitCount, so no stale reference stays
        // behind after a swap-removal.
        for (int i = 0; i < 130; i++) {
            lane.units[i] = null;
        }
        lane.unitCount = 0;
        lane.prevCount = 0;
        lane.leader = null;
        lane.busyCount = 0;
        lane.pushCount = 0;
        lane.tick = 0;
        lane.prevTick = 0;
        lane.anchorX = 0;
        lane.anchorY = 0;
        lane.velX = 0;
        lane.velY = 0;
        lane.headCell = null;
        lane.pose = 0;
        lane.stepDue = false;
        lane.jumpDue = false;
        lane.drift = 0;
        lane.minX = 0;
        lane.maxX = 0;
        lane.minY = 0;
        lane.maxY = 0;
        lane.boundX = 0;
        lane.boundY = 0;
        lane.boundW = 0;
        lane.boundH = 0;
    }

    // -----------------------------------------------------------------------
    // Per-frame slot update
    // -----------------------------------------------------------------------

    public static final void updateSlots() {
        for (int i = 0; i < 5; i++) {
            Lane lane = slots[i];
            // Empty lanes skip the physics, but they still record prevCount and prevTick at the
            // bottom of the loop.
            if (lane.unitCount <= 0) continue;
            BattleUnit leader = lane.leader;
            if (leader != null) {
                // The lane rectangle is the leader position plus the min/max offsets, widened by 7
                // pixels on each side; for example, a span of 30<<16 gives a width of 30 + 16 =
                // 46.
                lane.boundX = (leader.fixedX + lane.minX >> 16) - 7;
                lane.boundY = (leader.fixedY + lane.minY >> 16) - 7;
                lane.boundW = (lane.maxX - lane.minX >> 16) + 15 + 1;
                lane.boundH = (lane.maxY - lane.minY >> 16) + 15 + 1;
                // The lowest edge of the cluster, plus 7 pixels, chooses the step-up band: the
                // smaller the value, the larger the step. With base 27, a leader at 50<<16 and
                // maxY 0 give 57<<16. That is below 64.5<<16, so the delta is 5<<16 and the limit
                // is 30<<16.
                int depth = lane.maxY + lane.leader.fixedY + 458752;
                int stepUpDelta;
                int stepUpLimit;
                if (depth < buttonOffsetX) {
                    stepUpDelta = 327680;
                    stepUpLimit = 1966080;
                } else if (depth < buttonOffsetY) {
                    stepUpDelta = 262144;
                    stepUpLimit = 1310720;
                } else if (depth < hintX) {
                    stepUpDelta = 196608;
                    stepUpLimit = 983040;
                } else {
                    stepUpDelta = 131072;
                    stepUpLimit = 327680;
                }
                // The step-down band reads the leader's top minus 7 pixels and runs the other way:
                // it is small near the base and grows to 4<<16 and 30<<16 in the highest band.
                depth = lane.leader.fixedY - 458752;
                int stepDownDelta;
                int stepDownLimit;
                if (depth < buttonOffsetX) {
                    stepDownDelta = 131072;
                    stepDownLimit = 327680;
                } else if (depth < buttonOffsetY) {
                    stepDownDelta = 131072;
                    stepDownLimit = 983040;
                } else if (depth < hintX) {
                    stepDownDelta = 196608;
                    stepDownLimit = 1310720;
                } else {
                    stepDownDelta = 262144;
                    stepDownLimit = 1966080;
                }
                // The change in unit count since last frame raises the anchor by one step-up delta
                // per added unit. A shrink lowers it by half a delta per removed unit; adding two
                // units in the first band raises it by 10<<16.
                int growth = lane.unitCount - lane.prevCount;
                if (growth > 0) {
                    lane.anchorY += growth * stepUpDelta;
                } else {
                    lane.anchorY += growth * stepUpDelta >> 1;
                }
                // The anchor never goes below minHeight, so computeThresholds must have run first.
                if (lane.anchorY < minHeight) {
                    lane.anchorY = minHeight;
                }
                // This is a damped spring: 5 percent of the distance to the anchor is added to the
                // velocity, which is then scaled by 80 percent. A gap of 10<<16 with zero velocity
                // gives 26214. The result is clamped to plus or minus 32768, half a pixel.
                int vx = (lane.velX + (lane.anchorX - leader.fixedX) * 5 / 100) * 80 / 100;
                if (vx > 32768) {
                    vx = 32768;
                } else if (vx < -32768) {
                    vx = -32768;
                }
                lane.velX = vx;
                // The vertical spring is damped less (90 percent), so vertical motion settles more
                // slowly than horizontal.
                int vy = (lane.velY + (lane.anchorY - leader.fixedY) * 5 / 100) * 90 / 100;
                if (vy > 32768) {
                    vy = 32768;
                } else if (vy < -32768) {
                    vy = -32768;
                }
                lane.velY = vy;
                // In phases 2 and 3 the leader is frozen, but velocities and anchors are still
                // updated. A non-zero drift replaces the vertical spring velocity.
                if (phase != 2 && phase != 3) {
                    leader.fixedX += vx;
                    if (lane.drift == 0) {
                        leader.fixedY += vy;
                    } else {
                        leader.fixedY += lane.drift;
                    }
                }
                // If the cluster reaches past a screen bound while the anchor keeps pulling
                // outward, the anchor is pulled back so the widest unit sits exactly on the bound.
                if (leader.fixedX + lane.maxX > BattleUnit.rightBound && lane.anchorX > leader.fixedX) {
                    lane.anchorX = BattleUnit.rightBound - lane.maxX;
                }
                if (leader.fixedX + lane.minX < BattleUnit.leftBound && lane.anchorX < leader.fixedX) {
                    lane.anchorX = BattleUnit.leftBound - lane.minX;
                }
                setSpritePos(lane.headCell, leader.fixedX >> 16, leader.fixedY >> 16);
                int tick = lane.tick;
                // Pose and steps advance only on frames where addUnit has changed tick. A tick
                // that is a multiple of the period sets stepDue; with period 5, ticks 7, 8 and 9
                // show poses 1, 2 and 3. Because tick is a byte it wraps past 127, and the
                // remainder tests still match exact multiples.
                if (lane.drift == 0 && lane.tick != lane.prevTick) {
                    if (tick % fontWidths[1] == 0) {
                        lane.stepDue = true;
                    } else if (lane.headCell != null) {
                        int pose;
                        if ((tick + 1) % fontWidths[1] == 0) {
                            pose = 3;
                        } else if ((tick + 2) % fontWidths[1] == 0) {
                            pose = 2;
                        } else if ((tick + 3) % fontWidths[1] == 0) {
                            pose = 1;
                        } else {
                            pose = 0;
                        }
                        lane.pose = pose;
                        // Marks the head cell dirty only when its frame really changes pose.
                        if (lane.headCell.anim != pose) lane.headCell.status |= 0x20;
                        setSpriteAnimRange(lane.headCell, pose, 2);
                    }
                }
                // A due step raises the anchor by the band's step-up limit and plays animation 4.
                // With drift active, the flag is dropped without moving.
                if (lane.stepDue) {
                    if (lane.drift == 0) {
                        nudgeSlot(i, 0, stepUpLimit);
                        setSpriteFrame(lane.headCell, 4, 1);
                        lane.pose = 0;
                        setSpriteAnimRange(lane.headCell, lane.pose, 2);
                    }
                    lane.stepDue = false;
                }
                // jumpDue is set outside this code; it lowers the anchor by the step-down limit
                // and plays animation 8.
                if (lane.jumpDue) {
                    if (lane.drift == 0) {
                        nudgeSlot(i, 0, -stepDownLimit);
                        setSpriteFrame(lane.headCell, 8, 1);
                        lane.pose = 0;
                        setSpriteAnimRange(lane.headCell, lane.pose, 2);
                    }
                    lane.jumpDue = false;
                }
                // When every unit in the lane is busy, the whole lane is scattered.
                if (lane.unitCount == lane.busyCount) {
                    evacuateSlot(i);
                }
            }
            lane.prevCount = lane.unitCount;
            lane.prevTick = lane.tick;
        }
    }

    public static final void placeUnitNear(BattleUnit unitToPlace, BattleUnit anchor, int direction) {
        // The target cell is the anchor's grid position moved one step in the given direction; the
        // unit always joins the anchor's lane.
        int formation = anchor.formation + BattleUnit.dirDx(direction);
        int group = anchor.group + BattleUnit.dirDy(direction);
        addUnit(unitToPlace, anchor.owner, formation, group);
    }

    public static final void addUnit(BattleUnit battleUnit, int owner, int formation, int group) {
        // A negative owner (removed units get -2) or a null unit is ignored, so the running counts
        // stay unchanged.
        if (battleUnit == null || owner < 0) return;
        targetX2++;
        Lane lane = slots[owner];
        lane.pushCount++;
        lane.tick++;
        // The first unit to join an empty lane engages it and creates its head cell, except in
        // phase 3.
        if (!lane.engaged) {
            lane.engaged = true;
            if (phase != 3) {
                lane.headCell = allocSprite(currentLevel, animFrame, 0, 0, lane.pose, 2, 2, true, false, -1, -1, 0);
            }
        }
        lane.units[lane.unitCount] = battleUnit;
        lane.unitCount++;
        if (battleUnit.isBusy()) lane.busyCount++;
        // A unit already flagged 0x8000, or one placed at grid (0,0), becomes leader. The anchor
        // and extents restart from it, and every other unit's offset is measured from it.
        if ((battleUnit.flags & 0x8000) != 0 || formation == 0 && group == 0) {
            lane.leader = battleUnit;
            battleUnit.flags |= 0x8000;
            lane.anchorX = battleUnit.fixedX;
            lane.anchorY = battleUnit.fixedY;
            lane.minX = 0;
            lane.maxX = 0;
            lane.minY = 0;
            lane.maxY = 0;
        } else {
            // Offsets are in 16.16 fixed point, and each row is shifted half a column. Formation
            // 1, group 0 gives x 15<<16. Formation 0, group 1 gives x 491520 (7.5 pixels) and y
            // -851325, about 13 pixels up.
            int x = 983040 * (formation * 2 + group) / 2;
            int y = -group * 15 * 56755;
            if (x < lane.minX) {
                lane.minX = x;
            } else if (x > lane.maxX) {
                lane.maxX = x;
            }
            if (y < lane.minY) {
                lane.minY = y;
            } else if (y > lane.maxY) {
                lane.maxY = y;
            }
        }
        battleUnit.owner = (byte) owner;
        battleUnit.formation = (byte) formation;
        battleUnit.group = (byte) group;
        int unitCount = lane.unitCount;
        // Each lane unit within one grid step is linked both ways: the new unit stores it under
        // dir, and it stores the new unit under the opposite slot from slotIndex.
        for (int i = 0; i < unitCount; i++) {
            BattleUnit slotUnit = lane.units[i];
            int dx = slotUnit.formation - formation;
            int dy = slotUnit.group - group;
            if (dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1) {
                int dir = BattleUnit.adjacencyAt(dx, dy);
                if (dir != -1) {
                    battleUnit.children[dir] = slotUnit;
                    slotUnit.children[BattleUnit.slotIndex[dir]] = battleUnit;
                }
            }
        }
        battleUnit.velX = 0;
        battleUnit.velY = 0;
        battleUnit.followParent();
    }

    /** Scatter all units in lane {@code laneNo} away from its leader and schedule their removal. */
    public static final void evacuateSlot(int laneNo) {
        Lane lane = slots[laneNo];
        BattleUnit seed = lane.leader;
        // A lane without a leader is left as it is, which also makes evacuateAll harmless on empty
        // lanes.
        if (seed == null) return;
        if (phase != 3) {
            addScore(200);
        }
        int originX = seed.fixedX;
        int originY = seed.fixedY;
        int unitCount = lane.unitCount;
        for (int i = 0; i < unitCount; i++) {
            BattleUnit unit = lane.units[i];
            if (unit != null) {
                unit.owner = -2;
                unit.releaseChildren();
                // Each unit's velocity is its offset from the leader shifted right by 4; a unit 16
                // pixels right gets velX 65536. The cluster therefore bursts outward, faster the
                // farther out the unit is.
                unit.velX = unit.fixedX - originX >> 4;
                unit.velY = unit.fixedY - originY >> 4;
                unit.flags |= 0x100000;
                BattleUnit.scheduleAction(unit, randomRange(2, 8), false);
            }
        }
        // Cleared without the immediate flag, so the head cell plays its leaving animation after
        // the units are detached.
        clearSlot(laneNo, false);
        decrementFrames(laneNo);
    }

    /** Evacuate every occupied slot. */
    public static final void evacuateAll() {
        for (int i = 0; i < 5; i++) {
            evacuateSlot(i);
        }
    }

    /** Detach {@code unitToPlace} from its lane and throw it away from the lane leader. */
    public static final void removeUnit(BattleUnit unitToPlace) {
        int owner = unitToPlace.owner;
        if (owner < 0) return;
        Lane lane = slots[owner];
        if (unitToPlace.isBusy()) lane.busyCount--;
        // A normal member is thrown off alone. Removing the leader (flag 0x8000) scatters the
        // entire lane instead.
        if ((unitToPlace.flags & 0x8000) == 0) {
            targetX2--;
            BattleUnit clusterLeader = lane.leader;
            int vx = unitToPlace.fixedX - clusterLeader.fixedX >> 4;
            int vy = unitToPlace.fixedY - clusterLeader.fixedY >> 4;
            unitToPlace.velX += vx;
            unitToPlace.velY += vy;
            unitToPlace.flags |= 0x100000;
            int unitCount = lane.unitCount;
            // Swap-removal: the last unit fills the gap, so the order of units in a lane is not
            // kept.
            for (int i = 0; i < unitCount; i++) {
                if (lane.units[i] == unitToPlace) {
                    lane.units[i] = lane.units[unitCount - 1];
                    lane.units[unitCount - 1] = null;
                    lane.unitCount--;
                    break;
                }
            }
            // The extents are rebuilt from the remaining units, in half-column and row units,
            // because the removed unit may have been the one that set a bound. The accumulators
            // start at 0, so the leader's own position is always inside them.
            int formationMin = 0, formationMax = 0, groupMin = 0, groupMax = 0;
            int remainingUnits = lane.unitCount;
            for (int i = 0; i < remainingUnits; i++) {
                BattleUnit slotUnit = lane.units[i];
                int x = slotUnit.formation * 2 + slotUnit.group;
                int y = -slotUnit.group;
                if (x < formationMin) {
                    formationMin = x;
                } else if (x > formationMax) {
                    formationMax = x;
                }
                if (y < groupMin) {
                    groupMin = y;
                } else if (y > groupMax) {
                    groupMax = y;
                }
            }
            lane.minX = 983040 * formationMin / 2;
            lane.maxX = 983040 * formationMax / 2;
            lane.minY = groupMin * 15 * 56755;
            lane.maxY = groupMax * 15 * 56755;
        } else {
            evacuateSlot(owner);
        }
        unitToPlace.owner = -2;
        unitToPlace.releaseChildren();
        BattleUnit.scheduleAction(unitToPlace, randomRange(2, 8), false);
    }

    public static final void removeMatchingUnits(int slotId) {
        Lane lane = slots[slotId];
        BattleUnit.clearMovedFlags();
        BattleUnit leader = lane.leader;
        if (leader == null) return;
        // The flood fill from the leader sets 0x10000 on every unit it reaches. Units of this lane
        // still without that flag have lost their link to the leader and are removed.
        countConnectedFrom(leader, 0);
        int i = 0;
        while (i < lane.unitCount) {
            BattleUnit unit = lane.units[i];
            if (unit.owner == slotId && (unit.flags & 0x10000) == 0) {
                // A detached unit whose actionDelay is negative earns 200 points and counts toward
                // bonusA.
                if (unit.actionDelay < 0) {
                    addScore(200);
                    bonusA++;
                }
                // The index is not advanced here, because removeUnit moved the last unit into slot
                // i.
                removeUnit(unit);
            } else {
                i++;
            }
        }
    }

    public static final int countActiveSlots() {
        int cnt = 0;
        for (int s = 0; s < 5; s++) {
            if (slots[s].unitCount > 0) cnt++;
        }
        return cnt;
    }

    public static final void moveSlot(int laneNo, int dir, int dAnchorY, int dVelX, int dVelY) {
        // Ignored in phases 2 and 3. actionBlocked and actionHeld record the sign of dir for other
        // code to read.
        if (phase == 2 || phase == 3) return;
        actionBlocked = dir < 0;
        actionHeld = dir > 0;
        Lane lane = slots[laneNo];
        lane.anchorY += dAnchorY;
        lane.velY += dVelY;
        // Phases 1 and 5 allow only vertical changes. Otherwise a non-zero dir shifts the anchor,
        // and the head cell plays animation 6 or 7 and then keeps its current pose frame.
        if (phase != 1 && phase != 5) {
            lane.anchorX += dir;
            lane.velX += dVelX;
            if (dir > 0) {
                setSpriteFrame(lane.headCell, 6, 1);
                setSpriteAnimRange(lane.headCell, lane.pose, 2);
            } else if (dir < 0) {
                setSpriteFrame(lane.headCell, 7, 1);
                setSpriteAnimRange(lane.headCell, lane.pose, 2);
            }
        }
    }

    /** Shift the anchor of slot {@code laneNo} without changing its velocity. */
    public static final void nudgeSlot(int laneNo, int dir, int dAnchorY) {
        moveSlot(laneNo, dir, dAnchorY, 0, 0);
    }

    /** Recursive flood-fill counting the units connected to {@code unit}. */
    public static final int countConnected(BattleUnit unit, int mode, int color) {
        // Flag 0x10000 marks a unit as visited, and a neighbour with 0x30000 set is skipped, so
        // each unit is counted at most once. scratch gets the recursion depth and priority gets
        // the visit order taken from hudX.
        unit.flags |= 0x10000;
        unit.scratch = color;
        unit.priority = hudX;
        hudX++;
        int count = 1;
        for (int i = 0; i < 6; i++) {
            BattleUnit child = unit.children[i];
            if (child == null || (child.flags & 0x30000) != 0) continue;
            switch (mode) {
                case 0: {
                    if ((child.flags & 0x20000) == 0) {
                        count += countConnected(child, 0, color + 1);
                    }
                    break;
                }
                case 1: {
                    // Mode 1 follows only neighbours of the same kind where neither side can act
                    // across the shared edge, so it counts a same-kind group that cannot act.
                    if (child.kind == unit.kind && !child.canAct(BattleUnit.slotIndex[i]) && !unit.canAct(i)) {
                        count += countConnected(child, 1, color + 1);
                    }
                    break;
                }
            }
        }
        return count;
    }

    /** Convenience wrapper: reset HUD counter, then flood-fill from {@code unit}. */
    public static final int countConnectedFrom(BattleUnit unit, int mode) {
        // hudX is reset here so that visit order starts at 0 for each fill; calling countConnected
        // directly keeps counting from where the last fill stopped.
        hudX = 0;
        return countConnected(unit, mode, 0);
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    public static final void drawSlots() {
        // Each occupied lane sets the clip to its rectangle computed in updateSlots, so this must
        // run after updateSlots in the same frame.
        for (int i = 0; i < 5; i++) {
            Lane lane = slots[i];
            if (lane.unitCount > 0) {
                setClipRegion(lane.boundX, lane.boundY, lane.boundW, lane.boundH);
            }
        }
    }

    /** A lane: a cluster of units moving under one head sprite. */
    static class Lane {
        boolean engaged;
        BattleUnit[] units;
        /**
         * Stored as a byte; it indexes units, which holds 130 entries.
         */
        byte unitCount;
        byte prevCount;
        BattleUnit leader;
        byte busyCount;
        byte pushCount;
        /**
         * Advanced by addUnit for each unit pushed, and compared with prevTick to find frames
         * where the lane changed; as a byte it wraps past 127.
         */
        byte tick;
        byte prevTick;
        /**
         * The 16.16 target the leader's spring pulls toward; updateSlots moves it by steps and at
         * screen bounds.
         */
        int anchorX;
        int anchorY;
        int velX;
        int velY;
        Cell headCell;
        int pose;
        /**
         * When non-zero, it replaces the vertical spring velocity and stops pose, step and jump
         * handling.
         */
        int drift;
        boolean stepDue;
        boolean jumpDue;
        /**
         * Offsets of the cluster's edges from the leader in 16.16 fixed point; they always include
         * 0, the leader itself.
         */
        int minX;
        int maxX;
        int minY;
        int maxY;
        /**
         * A pixel rectangle recomputed each frame by updateSlots and used as the clip region in
         * drawSlots.
         */
        int boundX;
        int boundY;
        int boundW;
        int boundH;
        /**
         * Set by updateGameplay and spawnItem; nothing reads them yet.
         */
        boolean highlighted;
        int stage;
    }

    /*
    * Holds the game's shared static state and three pieces of per-frame logic. The first finds
    * contacts between the head units of five lanes, flags the touching units and pushes each touching
    * pair apart. The second is an event-rule queue: updateKeyState packs game conditions into a bit
    * word and records rising and falling edges, and processQueue fires each stored event whose masks
    * match those bits. The third is a bubble launcher driven by animSpeed as a state machine: it
    * aims, fires, reloads and picks colours. initShooter must run before initBubbles, and
    * resetQueueOrder before loadQueue, because each later call reads state the earlier one sets.
    */
    public static int gameState;
    public static int[] valueTable;
    public static int lastKey;
    public static byte[] byteTable;
    public static int[] dataTable;
    public static int stageCount;
    /**
     * Contact bits per lane pair. Bit 1 means the padded boxes overlap. Bit 4 in [a][b] means a's
     * head box reaches b's box, and bit 2 in [a][b] means b's head reaches a. The diagonal [a][a]
     * holds the OR of every bit lane a received.
     */
    static byte[][] collisionMatrix = new byte[5][5];
    /**
     * Parallel queue columns indexed by a storage slot: event to push, flags, required-set mask,
     * required-clear mask, required-rising mask and required-falling mask.
     */
    static int[] pathX2 = new int[50];
    static int[] queueMaskA = new int[50];
    static int[] queueMaskC = new int[50];
    /**
     * Order permutation: pathY2[i] is the storage slot of the i-th live queue entry; removal swaps
     * entries here, not in the columns.
     */
    static int[] pathY2 = new int[50];
    /**
     * Condition bits built by updateKeyState in this call; prevKeyState keeps the previous word,
     * hintsUsed collects bits that turned on, and hudY collects bits that turned off.
     */
    public static int frameTick;
    /**
     * Aim in 16.16 fixed point, clamped to plus or minus cellWidth; boardSize keeps the previous
     * frame's value so the aim sprite is only re-framed on change.
     */
    public static int angle;
    /**
     * Launcher state: 0 ready, 1 waiting to launch, 2 reload, 3 waiting for the reload slide, 4
     * colour swap, 5 suspended, 6 removed. animLimit saves the state to return to from 5.
     */
    public static int animSpeed;
    public static int aimFrameCount;
    public static Cell currentMenu;
    public static Cell bannerUnit;
    public static int reloadFrames;
    /**
     * Frames since the last shot, counted only while the game is not over; it feeds missCount and
     * the 0x80 and 0x100 condition bits.
     */
    public static int countdown;

    /**
     * Returns true only if at least one pair of lanes was linked this call. With fewer than two
     * active lanes it leaves the matrix untouched and returns false.
     */
    public static final boolean resolveCollisions() {
        if (countActiveSlots() < 2) {
            return false;
        }
        // The matrix is cleared every call, so bits describe this frame only.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                collisionMatrix[row][col] = 0;
            }
        }
        // Outer index runs 4..1 and inner runs outer-1..0, so each unordered pair of lanes is
        // tested exactly once.
        int outerIdx = 5;
        int margin = 458752; // 7 in 16.16 fixed-point
        int contacts = 0;
        while (--outerIdx > 0) {
            Lane lane = slots[outerIdx];
            if (lane.unitCount > 0) {
                BattleUnit unit = lane.leader;
                int innerIdx = outerIdx;
                // Lane bounds are relative to the head unit and padded by 7 on every side; for
                // example a head at x=100 with boundLeft -10 gives a left edge of 83.
                int outerX0 = lane.minX + unit.fixedX - margin;
                int outerX1 = lane.maxX + unit.fixedX + margin;
                int outerY0 = lane.minY + unit.fixedY - margin;
                int outerY1 = lane.maxY + unit.fixedY + margin;
                while (--innerIdx >= 0) {
                    Lane inner = slots[innerIdx];
                    if (inner.unitCount > 0 && collisionMatrix[outerIdx][innerIdx] == 0) {
                        BattleUnit otherUnit = inner.leader;
                        int ox0 = inner.minX + otherUnit.fixedX - margin;
                        int ox1 = inner.maxX + otherUnit.fixedX + margin;
                        int oy0 = inner.minY + otherUnit.fixedY - margin;
                        int oy1 = inner.maxY + otherUnit.fixedY + margin;
                        // Case 1: outer bounds overlap inner bounds (bit0)
                        if (rectsOverlap(outerX0, outerX1, outerY0, outerY1, ox0, ox1, oy0, oy1)) {
                            collisionMatrix[outerIdx][innerIdx] |= 1;
                            collisionMatrix[outerIdx][outerIdx] |= 1;
                            collisionMatrix[innerIdx][outerIdx] |= 1;
                            collisionMatrix[innerIdx][innerIdx] |= 1;
                            contacts++;
                        }
                        // Case 2: our unit overlaps inner's bounds (bit2)
                        if (rectsOverlap(unit.fixedX - 524288, unit.fixedX + 524288, unit.fixedY - 2097152, unit.fixedY,
                                ox0, ox1, oy0, oy1)) {
                            collisionMatrix[outerIdx][innerIdx] |= 4;
                            collisionMatrix[outerIdx][outerIdx] |= 4;
                            collisionMatrix[innerIdx][outerIdx] |= 2;
                            collisionMatrix[innerIdx][innerIdx] |= 2;
                            contacts++;
                        }
                        // Case 3: other unit overlaps our bounds (bit1)
                        if (rectsOverlap(otherUnit.fixedX - 524288, otherUnit.fixedX + 524288, otherUnit.fixedY - 2097152,
                                otherUnit.fixedY, outerX0, outerX1, outerY0, outerY1)) {
                            collisionMatrix[outerIdx][innerIdx] |= 2;
                            collisionMatrix[outerIdx][outerIdx] |= 2;
                            collisionMatrix[innerIdx][outerIdx] |= 4;
                            collisionMatrix[innerIdx][innerIdx] |= 4;
                            contacts++;
                        }
                    }
                }
            }
        }
        // No contacts in the box pass means the precise pass cannot link anything.
        if (contacts <= 0) {
            return false;
        }
        int ownerIdx = 5;
        int matchCount = 0;
        // Only lanes that received some bit (non-zero diagonal) act as owners, and only
        // lower-index partners with bits in [owner][other] are examined.
        while (--ownerIdx > 0) {
            Lane laneOwner = slots[ownerIdx];
            if (laneOwner.unitCount > 0 && collisionMatrix[ownerIdx][ownerIdx] != 0) {
                BattleUnit unitOwner = laneOwner.leader;
                // Owner head box widened by the same 7 padding: 15 either side and from 39 above
                // the feet down to the feet.
                int ownerLeft = unitOwner.fixedX - 524288 - 458752;
                int ownerTop = unitOwner.fixedY - 2097152 - 458752;
                int ownerRight = unitOwner.fixedX + 524288 + 458752;
                int ownerBottom = unitOwner.fixedY;
                int otherIdx = ownerIdx;
                while (--otherIdx >= 0) {
                    Lane otherLane = slots[otherIdx];
                    byte ownerBits = collisionMatrix[ownerIdx][otherIdx];
                    byte otherBits = collisionMatrix[otherIdx][ownerIdx];
                    if (otherLane.unitCount > 0 && ownerBits != 0) {
                        // ownerReach allows other-lane members to be caught in the owner's head
                        // box, otherReach allows owner members to be caught in the other head's
                        // box, and overlap allows member-to-member proximity checks.
                        int ownerReach = (ownerBits & 4) > 0 ? 1 : 0;
                        int otherReach = (otherBits & 4) > 0 ? 1 : 0;
                        int overlap = (ownerBits & 1) > 0 ? 1 : 0;
                        int linked = 0;
                        BattleUnit[] ownerUnits = laneOwner.units;
                        BattleUnit[] otherUnits = otherLane.units;
                        BattleUnit otherHead = otherLane.leader;
                        int ohLeft = otherHead.fixedX - 524288 - 458752;
                        int ohTop = otherHead.fixedY - 2097152 - 458752;
                        int ohRight = otherHead.fixedX + 524288 + 458752;
                        int ohBottom = otherHead.fixedY;

                        // Scan owner units vs other head bounds, then vs every unit of the other lane
                        for (int curK = laneOwner.unitCount - 1; curK >= 0 && linked == 0; curK--) {
                            BattleUnit u1 = ownerUnits[curK];
                            if (otherReach != 0
                                    && u1.fixedX >= ohLeft && u1.fixedX <= ohRight
                                    && u1.fixedY >= ohTop && u1.fixedY <= ohBottom) {
                                // Flag 0x400000 marks every unit that produced a link; nothing
                                // here clears it.
                                u1.flags |= 0x400000;
                                matchCount++;
                                linked = 1;
                                linkCells(ownerIdx, otherIdx,
                                        otherHead.fixedX - u1.fixedX, otherHead.fixedY - u1.fixedY);
                            }
                            for (int k = otherLane.unitCount - 1; k >= 0 && linked == 0; k--) {
                                BattleUnit u2 = otherUnits[k];
                                if (ownerReach != 0
                                        && u2.fixedX >= ownerLeft && u2.fixedX <= ownerRight
                                        && u2.fixedY >= ownerTop && u2.fixedY <= ownerBottom) {
                                    u2.flags |= 0x400000;
                                    matchCount++;
                                    linked = 1;
                                    linkCells(ownerIdx, otherIdx, u2.fixedX - unitOwner.fixedX,
                                            u2.fixedY - unitOwner.fixedY);
                                }
                                // Member pairs link only when distanceBetween is under 20 and they
                                // lie within 16 on each axis.
                                if (overlap != 0
                                        && BattleUnit.distanceBetween(u1, u2) < 1310720
                                        && u2.fixedX >= u1.fixedX - 1048576 && u2.fixedX <= u1.fixedX + 1048576
                                        && u2.fixedY >= u1.fixedY - 1048576 && u2.fixedY <= u1.fixedY + 1048576) {
                                    u1.flags |= 0x400000;
                                    u2.flags |= 0x400000;
                                    matchCount++;
                                    linked = 1;
                                    linkCells(ownerIdx, otherIdx, u2.fixedX - u1.fixedX, u2.fixedY - u1.fixedY);
                                }
                            }
                        }
                    }
                }
            }
        }
        return matchCount > 0;
    }

    /**
     * Inclusive on every edge, so boxes that only touch count as overlapping.
     */
    public static final boolean rectsOverlap(
            int aMinX, int aMaxX, int aMinY, int aMaxY,
            int bMinX, int bMaxX, int bMinY, int bMaxY) {
        return aMaxX >= bMinX && aMinX <= bMaxX && aMaxY >= bMinY && aMinY <= bMaxY;
    }

    /**
     * Turns the offset from A to B into a table angle and takes cos and sin doubled. It stops both
     * heads, then hands nudgeSlot targets shifted in opposite directions along that line, A
     * backwards and B forwards. Each target also has the lane's offset subtracted.
     */
    public static final void linkCells(int slotA, int slotB, int dx, int dy) {
        int angleIndex = atan2Lookup(dy, dx);
        int sin = sinLookup(angleIndex);
        int cosX = cosLookup(angleIndex) << 1;
        int sinY = sin << 1;
        Lane a = slots[slotA];
        a.leader.velX = 0;
        a.leader.velY = 0;
        nudgeSlot(slotA, a.leader.fixedX - a.anchorX - cosX, a.leader.fixedY - a.anchorY - sinY);
        Lane b = slots[slotB];
        b.leader.velX = 0;
        b.leader.velY = 0;
        nudgeSlot(slotB, b.leader.fixedX - b.anchorX + cosX, b.leader.fixedY - b.anchorY + sinY);
    }

    /**
     * Tests the point against a spot 24 above each head by Manhattan distance under 20. Lanes are
     * scanned from 0, so the lowest matching index lands in hitIndex; on a miss hitIndex keeps its
     * old value.
     */
    public static final boolean hitsCell(int x, int y) {
        int i = 0;
        while (i < 5) {
            Lane lane = slots[i];
            if (lane.unitCount > 0) {
                BattleUnit unit = lane.leader;
                if (BattleUnit.manhattan(x, y, unit.fixedX, unit.fixedY - 1572864) < 1310720) {
                    hitIndex = i;
                    return true;
                }
            }
            i++;
        }
        return false;
    }

    /**
     * Resets the order permutation to identity and clears edge state; loadQueue does not reset
     * pathY2, so this must come first for the columns and the order to agree.
     */
    public static final void resetQueueOrder() {
        prevKeyState = 0;
        frameTick = -1;
        hintsUsed = 0;
        hudY = 0;
        for (int i = 0; i < 50; i++) {
            pathY2[i] = i;
        }
    }

    /**
     * The stream holds a group count, capped at 50, followed by seven ints per group. The second
     * int of a group is its repeat count, and the group is enqueued that many times. Any read
     * failure, such as a truncated stream, silently ends loading and keeps what was already
     * queued.
     */
    public static final void loadQueue(DataInputStream stream) {
        queueLength = 0;
        try {
            int groups = stream.readInt();
            if (groups >= 50) {
                groups = 50;
            }
            while (true) {
                int g = groups;
                groups = g - 1;
                if (g <= 0) {
                    break;
                }
                int first = stream.readInt();
                int repeats = stream.readInt();
                int third = stream.readInt();
                int fourth = stream.readInt();
                int fifth = stream.readInt();
                int sixth = stream.readInt();
                int seventh = stream.readInt();
                while (true) {
                    int r = repeats;
                    repeats = r - 1;
                    if (r <= 0) {
                        break;
                    }
                    // The arguments are reordered: the seventh int becomes the event, the first
                    // becomes the flags, and ints three to six become the four masks.
                    enqueue(seventh, first, third, fourth, fifth, sixth);
                }
            }
        } catch (Exception e) {
        }
        // Primes frameTick so the first processQueue has a previous word to take edges from.
        updateKeyState();
    }

    /**
     * Edges are reset and recomputed once, then re-evaluated after every fired event. An event
     * that changes game state can therefore enable later entries within the same call.
     */
    public static final void processQueue() {
        hintsUsed = 0;
        hudY = 0;
        updateKeyState();
        int idx = 0;
        int qm = queueLength;
        while (idx < queueLength) {
            int slot = pathY2[idx];
            int keyCode = queueFlags[slot];
            int maskA = queueMaskA[slot];
            int maskB = queueMaskB[slot];
            int maskC = queueMaskC[slot];
            int pathX3Value = pathX3[slot];
            // All bits of maskA must be set now, all bits of maskB clear, all of maskC newly
            // risen, and all of pathX3Value newly fallen; a mask of 0 never blocks.
            if ((frameTick & maskA) == maskA
                    && (~frameTick & maskB) == maskB
                    && (hintsUsed & maskC) == maskC
                    && (hudY & pathX3Value) == pathX3Value) {
                pushEvent(pathX2[slot]);
                // Flag bit 1 makes an entry one-shot. idx is not advanced after removal because
                // removeQueueAt swaps the last entry into this position, which must still be
                // checked.
                if ((keyCode & 1) != 0) {
                    removeQueueAt(idx);
                } else {
                    idx++;
                }
                updateKeyState();
            } else {
                idx++;
            }
        }
    }

    /**
     * Silently ignores entries beyond 50.
     */
    public static final void enqueue(int pathX, int keyCode, int maskA, int maskB, int maskC, int pathX3Value) {
        if (queueLength >= 50) {
            return;
        }
        pathX2[queueLength] = pathX;
        queueFlags[queueLength] = keyCode;
        queueMaskA[queueLength] = maskA;
        queueMaskB[queueLength] = maskB;
        queueMaskC[queueLength] = maskC;
        pathX3[queueLength] = pathX3Value;
        queueLength++;
    }

    /**
     * Swap-with-last removal, so queue order is not preserved; out-of-range indices are ignored.
     */
    public static final void removeQueueAt(int index) {
        if (index >= queueLength) {
            return;
        }
        queueLength--;
        int tmp = pathY2[queueLength];
        pathY2[queueLength] = pathY2[index];
        pathY2[index] = tmp;
    }

    public static final void updateKeyState() {
        prevKeyState = frameTick;
        frameTick = 0;
        int score = baseScore;
        int scaled = 1000 * score / 11;
        if (score == 1) {
            frameTick |= 1;
        }
        if (hasPendingAction()) {
            frameTick |= 2;
        }
        if (isSecondButtonActive()) {
            frameTick |= 4;
        }
        if (gameOver) {
            frameTick |= 8;
        }
        int zero = 0;
        // fontWidths is read as tuning thresholds here: [1] pulse period, [2] and [3] countdown
        // limits, [6] and [7] periods and limits for hintCount and errorCount2.
        int threshold = fontWidths[1];
        if (BattleUnit.target != null && BattleUnit.target.owner >= 0) {
            Lane lane = slots[BattleUnit.target.owner];
            byte pulses = lane.tick;
            // Fires on every positive multiple; with threshold 3, pulse counts 3 and 6 set 0x10.
            if (pulses > 0 && pulses % threshold == 0) {
                frameTick |= 0x10;
            }
        }
        if (BattleUnit.newlySpawned) {
            frameTick |= 0x20;
        }
        if (BattleUnit.exitCount == 1) {
            frameTick |= 0x40;
        }
        if (countdown > fontWidths[2]) {
            frameTick |= 0x80;
        }
        if (countdown > fontWidths[3]) {
            frameTick |= 0x100;
        }
        // Periods of 0 or less disable these bits, which also avoids taking a modulus by zero.
        if (fontWidths[6] > 0) {
            if (hintCount > fontWidths[6]) {
                frameTick |= 0x200;
            }
            if (hintCount > 0 && hintCount % fontWidths[6] == 0) {
                frameTick |= 0x400;
            }
        }
        if (fontWidths[7] > 0) {
            if (errorCount2 > fontWidths[7]) {
                frameTick |= 0x800;
            }
            if (errorCount2 > 0 && errorCount2 % fontWidths[7] == 0) {
                frameTick |= 0x1000;
            }
        }
        // Rising edges accumulate in hintsUsed, falling edges in hudY
        hintsUsed |= (prevKeyState ^ frameTick) & frameTick;
        hudY |= (prevKeyState ^ frameTick) & prevKeyState;
    }

    /**
     * Places the launcher at x 88 and sets the aim limit to 219 in 16.16. It loads the cursor
     * sprite used by initBubbles and the sheet used by initButtons.
     */
    public static final void initShooter() {
        bubbleX = 88;
        cellWidth = 14352384;
        cursorSprite = getSpriteOrLoad(67);
        aimFrameCount = 51;
        ensureSpriteSheet();
    }

    /**
     * Creates the two preview sprites and the aim sprite, then seeds the colours. The freshly
     * picked nextRightColor is shifted into the current slot by loadNextBubbles, which also picks
     * a new next colour. musicTrack 25 is used later as the launch speed multiplier.
     */
    public static final void initBubbles() {
        bubbleY = 220;
        buttonY = bubbleY - 43;
        angle = 0;
        boardSize = 0;
        angleSpeed = 0;
        musicTrack = 25;
        jumpCount = 0;
        Sprite sheet = getSpriteOrLoad(68);
        bannerUnit = allocSpriteSimple(sheet, 0, 0, 0, 0, 2, 2, true);
        setSpriteVisible(bannerUnit, true);
        focusSprite = allocSpriteSimple(sheet, 0, 0, 0, 0, 2, 2, true);
        setSpriteVisible(focusSprite, true);
        currentMenu = allocSpriteSimple(cursorSprite, 0, bubbleX, bubbleY - 18, 0, 2, 2, true);
        freezeSprite(currentMenu);
        animSpeed = -1;
        nextRightColor = pickBubbleColor();
        loadNextBubbles();
        countdown = 0;
        missCount = 0;
        initButtons();
    }

    public static final void updateFrame() {
        buttonY = bubbleY - 43;
        boardSize = angle;
        boolean interactive = gameMode != 4;
        // Holding one key group accelerates by 8 per frame up to 150; pressing the opposite
        // direction first zeroes the speed rather than reversing it at once.
        if (isKeyHeld(2064)) {
            if (angleSpeed < 0) {
                angleSpeed = 0;
            } else {
                angleSpeed += 524288;  // +8
                if (angleSpeed > 9830400) {  // > 150
                    angleSpeed = 9830400;
                }
            }
        } else if (isKeyHeld(8256)) {
            if (angleSpeed > 0) {
                angleSpeed = 0;
            } else {
                angleSpeed -= 524288;  // -8
                if (angleSpeed < -9830400) {  // < -150
                    angleSpeed = -9830400;
                }
            }
        } else {
            angleSpeed = 0;
        }
        angle += angleSpeed;
        if (angle > cellWidth) {
            angle = cellWidth;
        }
        if (angle < -cellWidth) {
            angle = -cellWidth;
        }
        if (boardSize != angle) {
            int pad = 0;
            int pos;
            // Maps the aim to one of aimFrameCount frames: left and centre use 0..25 and right
            // uses 26 and up. For example, aim +219 gives 25, so the frame is 51, clamped to 50.
            if (angle <= 0) {
                pos = -angle * (aimFrameCount >> 1) / 219 >> 16;
            } else {
                pos = 26 + (angle * (aimFrameCount >> 1) / 219 >> 16);
                if (pos >= aimFrameCount) {
                    pos = aimFrameCount - 1;
                }
            }
            setSpriteSequence(currentMenu, 0, pos);
        }
        // Event 40 suspends the launcher in state 5 and remembers the prior state; event 39
        // resumes it. Event 38 sets leftHeld, which blocks firing.
        if (consumeEvent(40)) {
            if (animSpeed != 5) {
                animLimit = animSpeed;
            }
            animSpeed = 5;
        } else if (consumeEvent(38)) {
            leftHeld = true;
        } else if (consumeEvent(39)) {
            leftHeld = false;
            if (animSpeed == 5) {
                animSpeed = animLimit;
            }
        }
        if (animSpeed != 5) {
            // An event matching a spriteFrames entry swaps in the colour at the same index of
            // cellColors.
            int spriteIndex = findEvent(spriteFrames, spriteFrames.length);
            if (spriteIndex >= 0) {
                fireLeft(cellColors[spriteIndex]);
            }
            if (reloadFrames > 0) {
                // step goes from 1.0 to 0.25 as reloadFrames counts 4..1, sliding the current
                // bubble from the preview spot (bubbleX+30) toward bubbleX along a table-driven
                // arc. The preview rises from bubbleY+8 to bubbleY+3.
                int step = (reloadFrames << 16) / 4;
                int pivotX = bubbleX + (30 * step >> 16);
                int pivotY = bubbleY + (2 * step >> 16) - (sinLookup(step * 512 >> 16) * 20 >> 16);
                setSpritePos(focusSprite, pivotX, pivotY - 18);
                int barX = bubbleX + 30;
                int barY = bubbleY + 2 + 6 * reloadFrames / 4;
                setSpritePos(bannerUnit, barX, barY - 18);
                reloadFrames--;
                // In mode 3, each finished reload adds rowSpacing to activeRows, capped at 11.
                if (gameMode == 3 && reloadFrames == 0 && activeRows < 11) {
                    activeRows += rowSpacing;
                    if (activeRows > 11) {
                        activeRows = 11;
                    }
                }
            } else {
                setSpritePos(focusSprite, bubbleX, bubbleY - 18);
                setSpritePos(bannerUnit, bubbleX + 30, bubbleY + 2 - 18);
            }
            setSpritePos(currentMenu, bubbleX, bubbleY - 18);
            // Only hits zero once after being set positive, so the btnPlay frame change runs once
            // per lockout.
            if (--dropTimer == 0) {
                setSpriteFrameFull(btnPlay, leftX, 2, true, -1, -1, 0);
            }
        }
        switch (animSpeed) {
            case 0:
                setSpriteVisible(focusSprite, true);
                setSpriteVisible(bannerUnit, true);
                int busy = dropTimer > 0 ? 1 : 0;
                bubblesMoving = busy == 0;
                // Firing needs no lockout (dropTimer 0), no leftHeld, and a key press or event 37.
                // In mode 4 a live enemy, active effects or tutorialState of 2 keep the launcher in
                // state 0.
                if (busy == 0 && !leftHeld && (isKeyPressed(262176) || consumeEvent(37))) {
                    if (!interactive && BattleUnit.hasEnemy() || gameMode == 4 && (BattleUnit.hasEffects() || tutorialState == 2)) {
                        break;
                    }
                    // A shot within 8 frames of the previous one counts as rapid; state 1 turns
                    // two rapid shots into a dropTimer lockout.
                    if (countdown < 8) {
                        missCount++;
                    } else {
                        missCount = 0;
                    }
                    layoutButtons();
                    countdown = 0;
                    animSpeed = 1;
                    reserveD = 8;
                    break;
                }
                // Snapshotting both colours first lets fireLeft or fireRight overwrite only the
                // colour no longer alive on the board; state 4 then copies both back.
                if (phase != 2 && gameMode != 4 && phase != 4) {
                    int aliveMask = BattleUnit.getAliveKindMask();
                    if (aliveMask > 0) {
                        animTimer = bubbleCount2;
                        curCombo = nextRightColor;
                        if (bubbleCount2 < 8 && (1 << bubbleCount2 & aliveMask) == 0) {
                            fireLeft(pickBubbleColor());
                        }
                        if (nextRightColor < 8 && (1 << nextRightColor & aliveMask) == 0) {
                            fireRight(pickBubbleColor());
                        }
                    }
                }
                break;
            case 1:
                bubblesMoving = false;
                // Launches on event 25 or once reserveD, set to 8 when firing, has counted below
                // zero.
                if (consumeEvent(25) || reserveD < 0) {
                    jumpCount++;
                    BattleUnit spawned = BattleUnit.allocUnit();
                    if (spawned != null) {
                        int spawnY;
                        // animTarget above zero makes shakeBaseY the spawn height instead of
                        // bubbleY.
                        if (animTarget > 0) {
                            spawnY = shakeBaseY;
                        } else {
                            spawnY = bubbleY;
                        }
                        spawned.setPosition(bubbleX, spawnY - 18);
                        // The aim's integer part plus 512 indexes the sin and cos tables, and the
                        // result is scaled by musicTrack.
                        spawned.velX = sinLookup((angle >> 16) + 512);
                        spawned.velY = cosLookup((angle >> 16) + 512);
                        spawned.velX *= musicTrack;
                        spawned.velY *= musicTrack;
                        spawned.kind = bubbleCount2;
                    }
                    animSpeed = 2;
                    if (missCount >= 2) {
                        missCount = 0;
                        dropTimer = msToFrames(3000);
                    }
                }
                break;
            case 2:
                bubblesMoving = false;
                loadNextBubbles();
                animSpeed = 3;
                break;
            case 3:
                bubblesMoving = false;
                // Outside mode 4 this returns to ready at once; in mode 4 it waits for the reload
                // slide to finish.
                if (interactive != false || reloadFrames <= 0) {
                    animSpeed = 0;
                }
                break;
            case 4:
                bubblesMoving = false;
                // Applies the swapped colours on event 48 and ends the swap on event 49. If those
                // events never come, reserveD (set to 16) falling below zero does both in the same
                // frame.
                if (consumeEvent(48) || reserveD < 0) {
                    bubbleCount2 = animTimer;
                    setSpriteFrame(focusSprite, bubbleCount2, 2);
                    nextRightColor = curCombo;
                    setSpriteFrame(bannerUnit, nextRightColor, 2);
                }
                if (consumeEvent(49) || reserveD < 0) {
                    animSpeed = 0;
                }
                break;
            case 5:
                bubblesMoving = false;
                if (consumeEvent(41)) {
                    animSpeed = animLimit;
                }
                break;
            case 6:
                bubblesMoving = false;
                break;
        }
        if (!gameOver) {
            countdown++;
        }
        // reserveD counts down every frame whatever the state, acting as the fallback timeout for
        // states 1 and 4.
        reserveD--;
        updateAimGuide();
    }

    public static final void updateMenu() {
        aimGuideHook();
    }

    public static final void updatePause() {
        aimGuideDrawHook();
    }

    /**
     * Picks among the set bits of the alive-kind mask by a 1-based ordinal; with nothing alive it
     * draws from all 8 colours.
     */
    public static final int pickBubbleColorFromAlive() {
        int aliveMask = BattleUnit.getAliveKindMask();
        if (aliveMask > 0) {
            return nthBitIndex(aliveMask, nextRandom(bitCount(aliveMask)) + 1);
        }
        return nextRandom(8);
    }

    public static final int pickBubbleColor() {
        int mask;
        // In mode 3 the allowed colours are the low bits of the level entry: a value of 5 gives
        // mask 31, colours 0..4. Otherwise only kinds still alive are allowed, and an empty mask
        // or phase 4 allows all eight.
        if (gameMode == 3) {
            mask = (1 << levelTable[levelIndex]) - 1;
        } else {
            mask = BattleUnit.getAliveKindMask();
        }
        if (mask == 0 || phase == 4) {
            mask = 255;
        }
        int color;
        // The weighted branch runs only when no scripted colours are pending and the roll is below
        // configA, so a larger configA means a higher chance of it.
        if (cellCount != 0 || configA <= nextRandom(100)) {
            int tries = 0;
            do {
                // Scripted colours in extraData are consumed from the end. When they run out the
                // script restarts at cellTotal, forever if bonusTimer is -1 or otherwise while
                // bonusTimer counts down.
                if (cellCount > 0) {
                    color = extraData[--cellCount];
                    if (cellCount == 0 && (bonusTimer == -1 || bonusTimer-- > 0)) {
                        cellCount = cellTotal;
                    }
                } else {
                    color = nextRandom(8);
                }
            } while (color < 8 && (1 << color & mask) == 0 && ++tries < 20);
        } else {
            if (gameMode == 3) {
                // In mode 3, unitTypes[levelIndex] is a bit set of allowed indices into
                // levelTiles.
                int unitType = unitTypes[levelIndex];
                int index = nthBitIndex(unitType, nextRandom(bitCount(unitType)) + 1);
                color = levelTiles[index];
            } else {
                int total = 0;
                for (int k = 0; k < 21; k++) {
                    total += paletteA[k];
                }
                if (total > 0) {
                    int roll = nextRandom(total);
                    int acc = 0;
                    int j = 0;
                    // Walks the cumulative weights until the roll no longer exceeds the sum; with
                    // weights 2 and 3, a roll of 2 stops at entry 0 and a roll of 3 at entry 1.
                    do {
                        acc += paletteA[j];
                        j++;
                    } while (roll > acc && j <= 21);
                    color = levelTiles[j - 1];
                } else {
                    color = pickBubbleColorFromAlive();
                }
            }
            // Taking the weighted branch resets the chance to configB; each pick with no script
            // pending then adds configC, so the chance ramps up between weighted picks.
            configA = configB;
        }
        if (cellCount == 0) {
            configA += configC;
        }
        return color;
    }

    /**
     * Shifts the next colour into the current slot and picks a new next. The preview is parked at
     * y -100 and reloadFrames 4 starts the slide that updateFrame animates from the next frame on.
     */
    public static final void loadNextBubbles() {
        animSpeed = 3;
        animLimit = 3;
        bubbleCount2 = nextRightColor;
        nextRightColor = pickBubbleColor();
        setSpriteFrame(focusSprite, bubbleCount2, 2);
        setSpriteVisible(focusSprite, true);
        setSpritePos(focusSprite, bubbleX + 30, bubbleY + 2 - 18);
        setSpriteFrame(bannerUnit, nextRightColor, 2);
        setSpriteVisible(bannerUnit, true);
        setSpritePos(bannerUnit, 0, -100);
        reloadFrames = 4;
    }

    /**
     * Stores the replacement colour in animTimer rather than applying it. A swap effect is spawned
     * over the current bubble, and state 4 commits the colour on its events or on the 16-frame
     * timeout.
     */
    public static final void fireLeft(int leftColor) {
        animTimer = leftColor;
        setSpriteJumpFrame(
                allocSprite(BattleUnit.cursorSprite, 0, bubbleX, bubbleY - 18, 0, 1, 1, true, false, -1, -1, 49),
                48);
        animSpeed = 4;
        reserveD = 16;
    }

    /**
     * Same as fireLeft but for the preview colour, with the effect placed over the preview spot.
     */
    public static final void fireRight(int rightColor) {
        curCombo = rightColor;
        setSpriteJumpFrame(
                allocSprite(BattleUnit.cursorSprite, 0, bubbleX + 30, bubbleY + 2 - 18, 0, 1, 1, true, false, -1,
                        -1, 49),
                48);
        animSpeed = 4;
        reserveD = 16;
    }

    /**
     * Hides both previews and the aim sprite, leaving a break effect at each preview. State 6 does
     * nothing, so the launcher stays idle until animSpeed is set elsewhere.
     */
    public static final void removeBubbles() {
        if (focusSprite != null) {
            short x = focusSprite.x;
            short y = focusSprite.y;
            hideSprite(focusSprite);
            allocSprite(BattleUnit.effectSprites, 0, x, y - 18, 3, 0, 1, true, true, -1, -1, 0);
        }
        if (bannerUnit != null) {
            short x = bannerUnit.x;
            short y = bannerUnit.y;
            hideSprite(bannerUnit);
            allocSprite(BattleUnit.effectSprites, 0, x, y - 18, 3, 0, 1, true, true, -1, -1, 0);
        }
        hideSprite(currentMenu);
        animSpeed = 6;
    }

    /**
     * Loads the sheet once; later calls return early. All nine frames are set up and the sheet is
     * unlinked from any chain.
     */
    public static final void ensureSpriteSheet() {
        if (spriteSheet != null) {
            return;
        }
        spriteSheet = getSprite(66, false);
        for (int i = 0; i < 9; i++) {
            spriteSheet.setFrameRange(i, 0, -1, -1);
        }
        spriteSheet.image = null;
    }

    /**
     * Creates ten hidden sprites from the sheet and advances sprite i by 10-i updates, so each
     * starts at a different animation phase.
     */
    public static final void initButtons() {
        boolean markCells = false;
        for (int i = 0; i < 10; i++) {
            bubbles[i] = allocSprite(spriteSheet, 0, 0, 0, 1, 1, 2, true, markCells, -1, -1, 0);
            setSpriteVisible(bubbles[i], false);
            int count = 10 - i;
            while (true) {
                int remaining = count;
                count = remaining - 1;
                if (remaining <= 0) {
                    break;
                }
                updateSprite(bubbles[i]);
            }
        }
        animationTick = 0;
        bubblesMoving = false;
    }

    /*
    * Holds the whole game's state in static fields on a Canvas and Runnable, and supplies the
    * per-frame helpers that read and change that state. The helpers cover the dotted aim guide, four
    * button sprites, a small sprite cache, panel, box and bar drawing, wrapped text, clip handling,
    * the frame paint and time formatting. Button sprites must be loaded by loadSprites before
    * createButtons builds cells from them. setSpriteVariants, setLevelIndex and releaseButtons null
    * sprites so that the next loadSprites reloads them. Shared state such as needsRedraw,
    * handleLoading, barDrawn and the saved clip carries over from one call, or one frame, to the
    * next.
    */
    // 0 = text font, 1 = title font
    public static int stateTimer;
    public static Graphics backBufferGraphics;
    public static int keyState;
    /**
     * paintScreen treats 0 as "redraw the background". After each paint it is copied from
     * handleStageClear, then forced to 0 while events are pending (unless it is 3) or a fade is
     * running.
     */
    public static int handleLoading;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static int menuTimer;
    public static int score;
    public static int scoreShown;
    public static int levelNumber;
    public static int levelTime;
    public static int shotCount;
    public static int shotsToDrop;
    public static int dropRows;
    public static int bubbleColors;
    public static int colorMask;
    public static int fieldTop;
    public static int fieldLeft;
    public static int fieldWidth;
    public static int fieldHeight;
    public static int cellHeight;
    public static int rowCount;
    public static int rowOffset;
    public static int popCount;
    public static int fallCount;
    public static int launcherX;
    public static int launcherY;
    /**
     * Used as the aim guide's origin row instead of launcherY while altLauncherTimer is positive.
     */
    public static int altLauncherY;
    // Aim angle, fixed-point (16 fractional bits)
    public static int aimFrame;
    /**
     * updateButtons compares it with maxDistance to pick state 1 (beyond) or 2 for the second
     * button.
     */
    public static int shotDistance;
    public static int bottomWall;
    public static short[] textTable;
    /**
     * Integer part of angle plus 512, passed to sinLookup for x and cosLookup for y, as for the shot.
     */
    public static int aimDirection;
    public static int aimColor;
    /**
     * When false, updateAimGuide hides every guide dot.
     */
    public static boolean aimVisible;
    /**
     * 0 or 1, switched by keys 42 and 43. Style 1 shows up to 10 dots, style 0 only 2.
     */
    public static int aimStyle;
    /**
     * Incremented on every updateAimGuide call; its value modulo the phase count slides the dots
     * along the line.
     */
    public static int aimTick;
    // Cells used as the dots of the aim guide

    /**
     * The first button's animation state. createButtons passes the old value to allocSprite and
     * then resets it to 0.
     */
    public static int leftX;
    /**
     * The second button's state, kept at 1, 2 or 3 by updateButtons.
     */
    public static int menuState;
    /**
     * Frame used for the third button sprite; setLevelIndex changes it.
     */
    public static int highlightY;
    /**
     * Parallel to spriteCacheIds. clearSpriteCache marks a slot free by setting its id to -1.
     */
    static Sprite[] spriteCache = new Sprite[18];
    // drawWrappedText line-end offsets scratch
    public static int savedClipY;
    public static int savedClipW;
    public static int savedClipH;
    /**
     * Width already filled by drawProgressBar, so later calls only draw the new part.
     */
    public static int barDrawn;
    public static int altLauncherTimer;
    static byte[] digitBuffer = new byte[6];
    /**
     * When it is 9, releaseButtons keeps the third sprite and its cell.
     */
    public static int resultStage;

    // Lays out the dotted aim guide from the launcher along the aim direction,
    // bouncing off the side walls and stopping at the first obstacle.
    public static final void updateAimGuide() {
        // Key 42 selects the short guide and key 43 the long one; either change forces a full
        // redraw.
        if (isKeyPressed(42)) {
            aimStyle = 0;
            needsRedraw = true;
        }
        if (isKeyPressed(43)) {
            aimStyle = 1;
            needsRedraw = true;
        }
        aimDirection = (angle >> 16) + 512;
        if (aimColor != aimFrame) {
            // Caps the colour at 8, so aimFrame values above 8 all share colour 8.
            aimColor = aimFrame < 8 ? aimFrame : 8;
        }
        int dirX = sinLookup(aimDirection);
        int dirY = cosLookup(aimDirection);
        int startDistance = aimStyle == 1 ? 30 : 30;
        int spacing = aimStyle == 1 ? 15 : 15;
        int maxDots = aimStyle == 1 ? 10 : 2;
        int phases = aimStyle == 1 ? 5 : 5;
        // With spacing 15 and 5 phases, tick 7 gives 15*(7%5)/5 = 6, so every dot starts 6 pixels
        // further out than at phase 0.
        int phaseOffset = spacing * (aimTick % phases) / phases;
        aimTick++;
        int originY;
        if (altLauncherTimer > 0) {
            originY = altLauncherY;
        } else {
            originY = launcherY;
        }
        // Positions are 16.16 fixed point, so x >> 16 below is the pixel column. The guide starts
        // 18 pixels above the launcher row.
        int x = (launcherX << 16) + (startDistance + phaseOffset) * dirX;
        int y = (originY - 18 << 16) + (startDistance + phaseOffset) * dirY;
        int stepX = dirX * spacing;
        int stepY = dirY * spacing;
        boolean stopped = false;
        // Walks all 10 cells on every call, so cells past the stopping point or past maxDots are
        // always hidden.
        for (int dot = 0; dot < 10; dot++) {
            if (!stopped && aimVisible) {
                // Mirror the guide at the side walls
                if (x < BattleUnit.leftBound) {
                    x += 2 * (BattleUnit.leftBound - x);
                    stepX *= -1;
                } else if (x > BattleUnit.rightBound) {
                    x -= 2 * (x - BattleUnit.rightBound);
                    stepX *= -1;
                }
                // Reaching maxDots also counts as stopping, so once one dot fails the test every
                // later dot is hidden.
                if (!BattleUnit.hasNearby(x, y) && !hitsCell(x, y) && dot < maxDots) {
                    setSpritePos(bubbles[dot], x >> 16, y >> 16);
                    setSpriteLayer(bubbles[dot], aimColor);
                    setSpriteVisible(bubbles[dot], true);
                    x += stepX;
                    y += stepY;
                } else {
                    stopped = true;
                    setSpriteVisible(bubbles[dot], false);
                }
            } else {
                setSpriteVisible(bubbles[dot], false);
            }
        }
    }

    // Empty hook.
    public static final void aimGuideHook() {}

    // Empty hook.
    public static final void aimGuideDrawHook() {}

    public static final void loadSprites() {
        // Loads only sprites that are still null, so a sprite dropped by setSpriteVariants or
        // setLevelIndex is loaded again here. The variant flags choose between the resource ids.
        if (spriteA == null) {
            spriteA = loadSprite(GameThread.flagA ? 77 : 74, playSpriteFrame);
        }
        if (spriteB == null) {
            spriteB = loadSprite(GameThread.flagB ? 75 : 76, menuSpriteFrame);
        }
        if (spriteC == null) {
            // Outside mode 3, the third sprite is read without the unlock step and given an
            // explicit frame range instead.
            if (gameMode == 3) {
                spriteC = loadSprite(79, highlightY);
            } else {
                spriteC = readSprite(79, highlightY, false);
                spriteC.setFrameRange(highlightY, 0, 11, -1);
            }
        }
        if (spriteD == null) {
            spriteD = loadSprite(80, endY);
        }
        // All four buttons share one anchor point: x 88 is the middle of the 176-pixel screen
        // width and 220 is its bottom edge.
        btnPlayX = 88;
        btnPlayY = 220;
        btnMenuX = 88;
        btnMenuY = 220;
        btnSoundX = 88;
        btnSoundY = 220;
        btnQuitX = 88;
        btnQuitY = 220;
    }

    public static final void createButtons() {
        // allocSprite receives the old leftX before it is reset to 0, and the frame is then set
        // with the new value. The second button below follows the same order with menuState and 2.
        btnPlay = allocSprite(spriteA, playSpriteFrame, 0, 0, leftX, 1, 2, true, false, -1, -1, 0);
        leftX = 0;
        setSpriteFrame(btnPlay, leftX, 2);
        setSpriteJumpFrame(btnPlay, 25);
        btnMenu = allocSprite(spriteB, menuSpriteFrame, 0, 0, menuState, 1, 2, true, false, -1, -1, 0);
        menuState = 2;
        setSpriteFrame(btnMenu, menuState, 2);
        btnSound = allocSprite(spriteC, highlightY, 0, 0, 0, 1, 2, true, false, -1, -1, 0);
        setSpriteJumpFrame(btnSound, 46);
        btnQuit = allocSprite(spriteD, endY, 0, 0, 0, 3, 2, true, false, -1, -1, 0);
        // Clearing countdown stops updateButtons from replaying the first button's frame 8.
        countdown = 0;
    }

    public static final void releaseButtons() {
        spriteA = null;
        spriteB = null;
        btnPlay = null;
        btnMenu = null;
        // The third sprite survives a release while resultStage is 9, so loadSprites will not
        // reload it then.
        if (resultStage != 9) {
            spriteC = null;
            btnSound = null;
        }
        spriteD = null;
        btnQuit = null;
    }

    // Switches the sprite variants; a changed variant drops the loaded sprite
    // so that it is loaded again.
    public static final void setSpriteVariants(boolean a, boolean b) {
        if (GameThread.flagA != a) {
            spriteA = null;
            GameThread.flagA = a;
        }
        if (GameThread.flagB != b) {
            spriteB = null;
            GameThread.flagB = b;
        }
    }

    // Picks the button sprite frames; a changed frame drops the loaded sprite.
    public static final void setLevelIndex(int baseA, int altA, int baseC) {
        // The second button uses the same altA/baseA pair, chosen by flagB.
        int targetA = GameThread.flagA ? altA : baseA;
        if (playSpriteFrame != targetA) {
            spriteA = null;
            playSpriteFrame = targetA;
        }
        int targetB = GameThread.flagB ? altA : baseA;
        if (menuSpriteFrame != targetB) {
            spriteB = null;
            menuSpriteFrame = targetB;
        }
        if (highlightY != baseC) {
            spriteC = null;
        }
        // Assigned after the comparison, so the third sprite is dropped only when the frame really
        // changes.
        highlightY = baseC;
    }

    public static final void layoutButtons() {
        playSound(128);
        setSpriteFrameFull(btnPlay, 1, 1, true, leftX, 2, 0);
        setSpriteFrameFull(btnMenu, 0, 1, true, menuState, 2, 0);
        int btnOffset = 0;
        if (gameMode == 3) {
            // Scales the attack count into a frame offset. For example, 3 attacks with 6 rows give
            // 3*4/6 = 2, so the third button shows frame 6 in state 2.
            btnOffset = BattleUnit.attackCount * 4 / levelRows[levelIndex];
        }
        setSpriteFrameFull(btnSound, 4 + btnOffset, 1, true, 0 + btnOffset, 2, 0);
    }

    public static final void updateButtons() {
        // While bubbles move, nothing is updated, not even the button positions.
        if (bubblesMoving) {
            return;
        }

        if (countdown > 0 && hasPendingAction()) {
            setSpriteFrameFull(btnPlay, 8, 2, true, leftX, 2, 0);
        }

        if (BattleUnit.battleOver) {
            int defeatFlags = BattleUnit.hitStreak;
            int defeatStage = BattleUnit.missStreak;
            // hitStreak of 4 or more shows frame 10, 3 shows 9 and 2 shows 8. Only when it is
            // below 2, no unit is out of range and missStreak is at least 4 does the miss branch
            // pick frames 6, 5 or 4.
            if (defeatFlags >= 2) {
                int finalFrame;
                if (defeatFlags >= 4) {
                    finalFrame = 10;
                } else if (defeatFlags >= 3) {
                    finalFrame = 9;
                } else {
                    finalFrame = 8;
                }
                setSpriteFrameFull(btnMenu, finalFrame, 1, true, menuState, 2, 0);
            } else if (BattleUnit.outOfRangeCount == 0 && defeatStage >= 4) {
                int segFrame;
                if (defeatStage >= 6) {
                    segFrame = 6;
                } else if (defeatStage >= 5) {
                    segFrame = 5;
                } else {
                    segFrame = 4;
                }
                setSpriteFrameFull(btnMenu, segFrame, 1, true, menuState, 2, 0);
            }
        }

        // Restart the second button's animation when its state changes.
        int wantMenu = BattleUnit.outOfRangeCount > 0 ? 3 : shotDistance > maxDistance ? 1 : 2;
        if (wantMenu != menuState) {
            menuState = wantMenu;
            // Restarting from frame 1 makes the new state's animation play from its start rather
            // than mid-cycle.
            btnMenu.frame = 1;
            setSpriteAnimRange(btnMenu, menuState, 2);
        }

        setSpritePos(btnPlay, btnPlayX, btnPlayY);
        setSpritePos(btnMenu, btnMenuX, btnMenuY);
        setSpritePos(btnSound, btnSoundX, btnSoundY);
        setSpritePos(btnQuit, btnQuitX, btnQuitY);
    }

    // Switches the button frames between their two looks.
    public static final void showButtonHints(boolean on) {
        // With hints on, the frames are 11, 6 and 9. With hints off, the second and first buttons
        // go back to 7 and 4, and the third button keeps whatever frame it had.
        setSpriteFrameFull(btnMenu, on ? 11 : 7, 2, true, menuState, 2, 0);
        setSpriteFrameFull(btnPlay, on ? 6 : 4, 2, true, leftX, 2, 0);
        if (on) {
            setSpriteFrameFull(btnSound, 9, 2, true, 0, 2, 0);
        }
    }

    // True while the first button is in state 0.
    public static final boolean hasPendingAction() {
        return btnPlay != null && btnPlay.anim == 0;
    }

    // True while the second button shows its current state.
    public static final boolean isSecondButtonActive() {
        return btnMenu != null && btnMenu.anim == menuState;
    }

    public static final void clearSpriteCache() {
        // Sets every id to -1 so that no id matches a freed slot, then asks for garbage
        // collection.
        for (int idx = 0; idx < 18; idx++) {
            spriteCache[idx] = null;
            spriteCacheIds[idx] = -1;
        }
        System.gc();
    }

    public static final Sprite getSprite(int id, boolean load) {
        // Both getters go through the cache with frame 0. The load flag becomes readSprite's
        // unlock argument.
        return loadCachedSprite(id, load, 0);
    }

    public static final Sprite getSpriteOrLoad(int id) {
        return loadCachedSprite(id, true, 0);
    }

    public static final Sprite loadCachedSprite(int id, boolean load, int frame) {
        // Return a cached instance when available.
        Sprite cached = findCachedSprite(id);
        if (cached != null) {
            return cached;
        }

        // A read that fails returns null, and that null is still stored under its id in a free
        // slot.
        Sprite sprite = readSprite(id, frame, load);

        // Store it in the first free slot, searching from slot 16 down.
        int slot = 17;
        while (slot-- > 0) {
            if (spriteCacheIds[slot] == -1) {
                spriteCacheIds[slot] = id;
                spriteCache[slot] = sprite;
                return sprite;
            }
        }

        // With no free slot, the sprite is returned uncached and is read again on the next
        // request.
        return sprite;
    }

    public static final void evictSprite(int id) {
        // Clears every slot holding the id, not only the first one.
        for (int slot = 0; slot < 18; slot++) {
            if (spriteCacheIds[slot] == id) {
                spriteCache[slot] = null;
                spriteCacheIds[slot] = -1;
            }
        }
    }

    public static final Sprite findCachedSprite(int id) {
        // Returns cached sprite or null.
        for (int slot = 0; slot < 18; slot++) {
            // Scans from slot 0, so the lowest slot with the id wins.
            if (spriteCacheIds[slot] == id) {
                return spriteCache[slot];
            }
        }
        return null;
    }

    public static final Sprite loadSprite(int id) {
        return readSprite(id, 0, true);
    }

    public static final Sprite loadSprite(int id, int frame) {
        return readSprite(id, frame, true);
    }

    public static final Sprite readSprite(int id, int frame, boolean unlock) {
        // Load a sprite from the resource stream; null when loading fails.
        Sprite sprite = new Sprite();
        try {
            InputStream in = openResourceStream(id);
            // The byte count is lastResourceSize, read after openResourceStream has been called.
            sprite.load(in, 0, lastResourceSize);
            in.close();

            // With unlock, the frame range is fixed to this frame and the image reference is
            // dropped after loading.
            if (unlock) {
                sprite.setFrameRange(frame, 0, -1, -1);
                sprite.image = null;
            }
            sprite.setPalette(frame);
        } catch (Exception ex) {
            // Any exception, including one from a missing stream, turns into a null result.
            sprite = null;
        }
        return sprite;
    }

    public static final Sprite loadSpriteUncached(int id, boolean unlock) {
        return readSprite(id, 0, unlock);
    }

    public static final void drawSprite(int id, Graphics g, int variant, int frame, int x, int y) {
        // Uses the cached instance for variant 0; otherwise loads a fresh copy.
        Sprite sprite = findCachedSprite(id);
        // A non-zero variant always reads a fresh copy on each call and never touches the cache.
        if (sprite == null || variant != 0) {
            Sprite temp = loadSpriteUncached(id, false);
            temp.visible = true;
            temp.mirrored = true;
            temp.setPalette(variant);
            sprite = temp;
        }
        sprite.drawFrame(g, frame, x, y);
    }

    public static final void scrollCamera(int dx) {
        // Moves the camera up by dx, passing mode 3 to moveCamera.
        handleStateEvent(GameThread.cameraY - dx, 3);
    }

    public static final void drawHudIcons(Graphics g, int rightTextId, int leftTextId) {
        Sprite textSprite = sprites[0]; // text sprite
        textSprite.setPalette(0);

        // A negative id skips that text. Both strings sit on row 219, one near the right edge and
        // one at x 1.
        if (rightTextId >= 0) {
            byte[] text = getSpriteData((short) rightTextId);
            textSprite.drawText(g, text, 175, 219, 40);
        }
        if (leftTextId >= 0) {
            byte[] text = getSpriteData((short) leftTextId);
            textSprite.drawText(g, text, 1, 219, 32 | 4);
        }
    }

    public static final void startLevel(int levelId, int captureY) {
        clearSpriteRefs();
        // backBuffer is stored as the first icon image only after drawScreen has run, and
        // needsRedraw makes the next frame repaint everything.
        loadMenu(0, levelId);
        drawScreen(captureY);
        menuBackground[0] = backBuffer;
        needsRedraw = true;
    }

    public static final void startStage(int tower) {
        // Stages are levels captured with mode 4.
        startLevel(tower, 4);
    }

    public static final void resetState() {
        handleInput(0);
        updateAllSprites();
    }

    public static final void renderFrame(boolean flush) {
        if (needsRedraw) {
            // The full repaint happens only on redraw frames. The flush flag then adds the HUD
            // texts 1590 on the right and 1588 on the left.
            resetClipAndRefresh();
            if (flush) {
                drawHudIcons(graphics, 1590, 1588);
            }
        }

        applySpriteMoves();
        clearLayers();

        setClipFullScreen();
        // drawSlot is told whether this frame was a full redraw.
        drawSlot(0, needsRedraw);
    }

    public static final void drawPanel(Graphics g, int x, int y, int w, int h) {
        // Draws a panel with an 8px sprite border.
        Sprite spr = getSpriteOrLoad(64);

        // Top and bottom edges with the filled middle.
        drawBox(g, x + 8, y, w - 16, h);

        // Example with x 0, y 0, w 40, h 30: drawBox covers x 8 to 32. innerH is 14, so there is
        // one side segment with offset 6, drawn at y 14 and ending at the bottom corner's y 22.
        // The edge piece at y 8 covers the leftover gap.
        int rightX = x + w - 8;
        int bottomY = y + h - 8;
        int innerH = h - 16;

        // Draw the four corners.
        spr.drawFrame(g, 0, x, y);
        spr.drawFrame(g, 2, rightX, y);
        spr.drawFrame(g, 5, x, bottomY);
        spr.drawFrame(g, 7, rightX, y + h - 8);

        // Draw the side edges.
        spr.drawFrame(g, 3, x, y + 8);
        spr.drawFrame(g, 4, rightX, y + 8);

        int segments = innerH / 8;
        if (segments > 0) {
            int offset = innerH % 8;
            for (int i = 0; i < segments; i++) {
                int yPos = y + 8 + offset;
                spr.drawFrame(g, 3, x, yPos);
                spr.drawFrame(g, 4, rightX, yPos);
                offset += 8;
            }
        }
    }

    public static final void drawBox(Graphics g, int x, int y, int w, int h) {
        // Draws the top and bottom edges and fills the area between them.
        Sprite spr = getSpriteOrLoad(64);

        // The bottom strip starts 8 pixels above the box bottom, so h should be at least 16 for
        // the strips not to overlap.
        int bottomY = y + h - 8;

        spr.drawFrame(g, 1, x, y);
        spr.drawFrame(g, 6, x, bottomY);

        int segments = w / 8;
        if (segments > 0) {
            // Starting at the remainder makes the last tile end exactly at x + w. For w 20 the
            // tiles go at x+4 and x+12, and the first tile at x fills the gap.
            int offset = w % 8;
            for (int i = 0; i < segments; i++) {
                int xPos = x + offset;
                spr.drawFrame(g, 1, xPos, y);
                spr.drawFrame(g, 6, xPos, bottomY);
                offset += 8;
            }
        }

        // Fill the middle.
        g.setColor(0xFFC93A);
        g.fillRect(x, y + 8, w, h - 16);
    }

    public static final void drawHorizontalLine(int y, int color) {
        graphics.setColor(color);
        // Spans the full 176-pixel screen width.
        graphics.drawLine(0, y, 176, y);
    }

    public static final int drawWrappedText(Sprite fontSpr, Graphics g, byte[] text, int x, int y, int align, int startLine, int maxLines) {
        // Splits the text at '\n', aligns the block vertically and draws the
        // lines from startLine on that lie near the clip. Returns the line count.
        int lines = 0;
        short len = (short) text.length;
        short[] breaks = lineEnds;
        for (short i = 0; i < len; i++) {
            if (text[i] == '\n') {
                breaks[lines++] = i;
            }
        }
        // The text end closes the last line, so a text without newlines still counts as one line.
        breaks[lines++] = len;
        int shown = lines < maxLines ? lines : maxLines;

        // Line pitch is the font's line height plus the low byte of the first frame's height.
        int lineH = fontSpr.getLineHeight() + (fontSpr.frameHeights[0] & 0xFF);
        if ((align & Graphics.BOTTOM) != 0) {
            // The shift uses the shown line count. For example, 3 lines of pitch 12 move up 24 for
            // BOTTOM or 12 for VCENTER, so the block ends at or centres on y.
            y -= lineH * (shown - 1);
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= (lineH * (shown - 1)) >> 1;
        }

        int end = startLine + maxLines;
        if (end > lines) {
            end = lines;
        }

        // Only lines whose y lies strictly between one pitch above the clip top and one pitch
        // below the clip bottom are drawn. y still advances for skipped lines.
        int clipTop = g.getClipY() - lineH;
        int clipBottom = clipTop + g.getClipHeight() + (lineH << 1);
        for (int i = startLine; i < end; i++) {
            Sprite.clipStart = i > 0 ? breaks[i - 1] + 1 : 0;
            Sprite.clipEnd = breaks[i];
            if (y > clipTop && y < clipBottom) {
                fontSpr.drawText(g, text, x, y, align);
            }
            y += lineH;
        }
        // Resetting the range to -1 lets later drawText calls draw whole strings again.
        Sprite.clipStart = -1;
        Sprite.clipEnd = -1;
        // Returns the total number of lines in the text, not the number drawn.
        return lines;
    }

    public static final int drawText(Sprite fontSpr, Graphics g, byte[] text, int x, int y, int align) {
        return drawWrappedText(fontSpr, g, text, x, y, align, 0, 99);
    }

    public static final void setClipFullScreen() {
        graphics.setClip(0, 0, 176, 220);
    }

    public static final void setClipBelowStatus() {
        // Starts the clip at row 17, below the status row.
        graphics.setClip(0, 17, 176, 220);
    }

    // Paired save/restore of the clip rect.
    public static final void saveClip() {
        // There is a single save slot, so nested save/restore pairs overwrite each other.
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipW = graphics.getClipWidth();
        savedClipH = graphics.getClipHeight();
    }

    public static final void restoreClip() {
        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // Redraws the background over the whole screen.
    public static final void resetClipAndRefresh() {
        graphics.setClip(0, 0, 176, 220);
        drawBackBuffer();
    }

    // Redraws the background inside the given rect below the status row;
    // the clip stays on that rect.
    public static final void setClipRegion(int x, int y, int w, int h) {
        graphics.setClip(0, 17, 176, 220);
        // The clip becomes the intersection of the given rect with the area below the status row.
        graphics.clipRect(x, y, w, h);
        drawBackBuffer();
    }

    public static final void drawScore(Graphics g, int textId, int y) {
        // Resets the clip first, so the text is never cut by an earlier clip.
        g.setClip(0, 0, 176, 220);
        Sprite text = sprites[1];
        text.setPalette(1);
        byte[] tmpl = getSpriteData(textId);
        // Anchor 3 is HCENTER|VCENTER, so the text is centred on x 88.
        text.drawText(g, tmpl, 88, y, 3);
    }

    public static final void drawHeader(Graphics g, int textId) {
        // Headers are score-style texts centred on row 18.
        drawScore(g, textId, 18);
    }

    public static final void drawProgressBar(Graphics g, int cx, int y, int maxW, int w, boolean fullRedraw) {
        // Draws the whole bar on the first call; later calls only extend the
        // fill from the last drawn width.
        Sprite spr = getSpriteOrLoad(65);
        if (w > maxW) {
            w = maxW;
        }
        // The bar is centred on cx: caps are drawn at x0 and x0 + maxW, and frame 4 is drawn once
        // per pixel as the empty track.
        int x0 = cx - (maxW >> 1);
        if (fullRedraw) {
            spr.drawFrame(g, 0, x0, y);
            spr.drawFrame(g, 1, x0 + maxW, y);
            for (int xi = 0; xi < maxW; ++xi) {
                spr.drawFrame(g, 4, x0 + xi, y);
            }
            barDrawn = 0;
        }
        // Only columns from barDrawn up to w are filled. For example, barDrawn 40 and w 55 draw
        // columns 40 to 54 and place the end marker at 55.
        for (int xi = barDrawn; xi < w; ++xi) {
            spr.drawFrame(g, 3, x0 + xi, y);
        }
        spr.drawFrame(g, 2, x0 + w, y);
        barDrawn = w;
    }

    public static final void drawPowerBar(int need, int max, boolean redraw, boolean color) {
        int bY = color ? 209 : 209;
        // The fill is scaled to the 158-pixel bar less 2. For example, need 50 of max 100 gives
        // 158*50/100 - 2 = 77.
        int barW = 158 * need / max - 2;
        drawProgressBar(graphics, 88, bY, 158, barW, redraw);
    }

    public static final void paintScreen() {
        // A frame that needs the background repainted skips the battle update, sprite moves, menu
        // and dialog.
        if (GameThread.needsRedraw || GameThread.handleLoading == 0) {
            setClipBelowStatus();
            drawBackBuffer();
        } else {
            BattleUnit.updateAll();
            applySpriteMoves();
            flushSpriteDirty();
            updateMenu();
            drawDialog();
        }

        // Blinking line while the left key is held.
        if (leftPressed && !bubblesMoving) {
            setClipBelowStatus();
            graphics.setColor((animTick & 1) == 0 ? 0x00FF00 : 0xFFFFFF);
            graphics.drawLine(menuLeft + 1, bottomWall, 176 - menuRightMargin - 1, bottomWall);
        }

        drawHud();

        updateDefeatAnimation();

        BattleUnit.drawAll();

        clearStage();
        updatePause();

        // Layers are drawn from 3 down to 0.
        byte ops = 4;
        while (ops > 0) {
            ops--;
            drawLayer(ops, true);
        }

        drawDialogSprite();

        repaintIfDirty();
        // Sets up the next frame's choice between a full repaint and an update.
        GameThread.handleLoading = GameThread.handleStageClear;
        if (BattleUnit.pendingEvents > 0 && GameThread.handleLoading != 3) {
            GameThread.handleLoading = 0;
        }
        if (GameThread.fadeAlpha > 0) {
            GameThread.handleLoading = 0;
        }
    }

    public static final void formatMinutes(int totalSeconds, byte[] out) {
        // Fills out[0..4] with "MM:SS".
        if (out.length < 5) {
            return;
        }
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        // Example: 754 seconds give 12 minutes 34 seconds, so the buffer reads "12:34". From 100
        // minutes up, only the last two digits are kept.
        int mt = minutes / 10;
        out[0] = (byte) (0x30 + mt % 10);
        out[1] = (byte) (0x30 + minutes % 10);
        out[2] = 0x3A;
        out[3] = (byte) (0x30 + (seconds / 10) % 10);
        out[4] = (byte) (0x30 + seconds % 10);
    }

    public static final void formatTime(int totalSeconds, byte[] out) {
        // Fills out[0..7] with "HH:MM:SS" for the given elapsed seconds. Caller
        // provides the 8-byte buffer.
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - hours * 3600) / 60;
        int seconds = totalSeconds % 60;
        // Example: 3725 seconds give 1 hour, 2 minutes and 5 seconds, so the buffer reads
        // "01:02:05". From 100 hours up, only the last two hour digits are kept.
        int ht = hours / 10;
        out[0] = (byte) (0x30 + ht % 10);
        out[1] = (byte) (0x30 + hours % 10);
        out[2] = 0x3A;
        out[3] = (byte) (0x30 + (minutes / 10) % 10);
        out[4] = (byte) (0x30 + minutes % 10);
        out[5] = 0x3A;
        out[6] = (byte) (0x30 + (seconds / 10) % 10);
        out[7] = (byte) (0x30 + seconds % 10);
    }

    public static final void shakeScreen() {
        // On even fadeFrames the origin moves by -2,-2 relative to the current translation; odd
        // frames leave it alone. needsRedraw forces a full repaint either way.
        if ((GameThread.fadeFrames & 1) == 0) {
            graphics.translate(-2, -2);
        } else {
            graphics.translate(0, 0);
        }
        GameThread.needsRedraw = true;
    }

    // Moves x so that an image centred on it stays inside the side margins.
    public static final int clampImageX(Image img, int x, int margin) {
        int width = img.getWidth();
        // Example with width 40, x 10 and margin 4: the left edge is -10, so x moves right by 14
        // to 24, placing the left edge at 4. Overflow past 176 - margin on the right is pulled
        // back the same way.
        int left = x - (width >> 1);
        int right = left + width;
        int innerRight = 176 - margin;
        if (left < margin) {
            x += margin - left;
        } else if (right > innerRight) {
            x -= right - innerRight;
        }
        return x;
    }

    /*
    * Runs two independent scrolling menus (slots 0 and 1) and a pool of up to nine timed overlay
    * images, all held in static arrays indexed by menu slot or sprite slot. loadMenu fills a slot
    * from a binary resource and spawns its arrow sprites. handleInput then moves the cursor or cycles
    * the current entry's option, pushing events and marking single rows or the whole slot dirty, and
    * drawSlot repaints only what is dirty. Overlay images are added with addSprite and
    * setSpriteParams, and updateSprites steps them each frame through in, hold and out phases.
    * flushSpriteDirty turns the rectangles they last covered into clip regions before paintSprites
    * draws them one layer at a time.
    */
    public static int state;
    public static byte[] resourceData;
    public static boolean inSlider;
    public static int timeStart;
    public static int timeElapsed;
    public static int timeLimit;
    public static int offsetX;
    public static int offsetY;
    public static boolean vibrationEnabled;
    public static boolean backlightEnabled;
    public static Sprite mainFont;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int statusHeight;
    public static short[] textOffsets;

    // per menu (2) and per entry (15)
    static short[][] itemTextIds = new short[2][15];
    /**
     * Value pushed as the second event when the entry is activated; a value of 0 together with a
     * code of -1 marks the entry as disabled.
     */
    static short[][] byteArrayTable = new short[2][15];
    /**
     * Set when one row must be repainted; drawSlot clears it after painting that row.
     */
    static boolean[][] itemDirty = new boolean[2][15];
    /**
     * 1 means the option labels are text ids, 2 means they are numbers printed in decimal; any
     * other type draws no option.
     */
    static short[][] itemTypes = new short[2][15];
    static short[][] itemOptionIndex = new short[2][15];
    /**
     * Zero means the entry has no options, so the option-cycling branches of handleInput do
     * nothing on it.
     */
    static byte[][] itemOptionCount = new byte[2][15];
    /**
     * One event per option, pushed when that option becomes current; options with no event in the
     * resource get 0.
     */
    static short[][][] itemOptionEvents = new short[2][15][];
    static short[][][] itemOptionLabels = new short[2][15][];

    // per menu
    static Image[] menuBackground = new Image[2];
    static int[] menuBackgroundColor = new int[2];
    static byte[] optionAnchor = new byte[2];
    /**
     * When true, moving past either end jumps to the other end, and updateLayout always shows both
     * arrows in their active frame.
     */
    static boolean[] menuWraps = new boolean[2];
    /**
     * Y of the first visible row, derived in loadMenu from the cursor row position and the number
     * of rows above it.
     */
    static short[] menuTop = new short[2];
    static byte[] visibleRows = new byte[2];
    static byte[] rowHeight = new byte[2];
    static Sprite[] arrowSprite = new Sprite[2];
    static Cell[] upArrow = new Cell[2];
    static Cell[] downArrow = new Cell[2];
    static int[] upArrowFrame = new int[2];
    static int[] downArrowFrame = new int[2];
    static int[] fontIndex = new int[2];
    static byte[] normalPalette = new byte[2];
    static byte[] selectedPalette = new byte[2];
    static byte[] disabledPalette = new byte[2];
    static byte[] selectedDisabledPalette = new byte[2];
    static int[] headerId = new int[2];
    static int[] menuTag = new int[2];
    static int[] menuMode = new int[2];
    static byte[] menuStyle = new byte[2];
    static int[] cursor = new int[2];
    /**
     * Index of the entry shown in the first visible row; handleInput keeps cursor - scrollTop
     * within 0 to visibleRows - 1.
     */
    static int[] scrollTop = new int[2];
    static Sprite[] rowSprite = new Sprite[2];
    static byte[] selectedRowFrame = new byte[2];
    static byte[] rowFrame = new byte[2];
    /**
     * Text id of an entry that loadMenu leaves out of the list; -1 means no entry is left out.
     */
    public static int messageId = -1;
    /**
     * When true, drawSlot paints the cursor row with the unselected palettes.
     */
    public static boolean hideSelection;
    /**
     * Forces drawSlot to repaint every visible row, not only rows whose itemDirty is set.
     */
    static boolean[] slotDirty = new boolean[2];

    // sprite slots (9)
    static byte[] spriteLayer = new byte[9];
    static short[] spriteMoveX = new short[9];
    static short[] spriteMoveY = new short[9];
    static short[] spriteInTime = new short[9];
    static byte[] spriteInBlink = new byte[9];
    static short[] spriteHoldTime = new short[9];
    static byte[] spriteHoldBlink = new byte[9];
    static short[] spriteOutX = new short[9];
    static short[] spriteOutY = new short[9];
    static short[] spriteOutTime = new short[9];
    static byte[] spriteOutBlink = new byte[9];
    static short[] spriteLeft = new short[9];
    static short[] spriteTop = new short[9];
    static short[] spriteWidth = new short[9];
    static short[] spriteHeight = new short[9];
    /**
     * Rectangle last painted by paintSprites, compared in updateSprites and used as the repaint
     * clip by flushSpriteDirty.
     */
    static short[] drawnLeft = new short[9];
    static short[] drawnTop = new short[9];
    static short[] drawnWidth = new short[9];
    static short[] drawnHeight = new short[9];
    /**
     * 0 while moving in, 1 while holding, 2 while moving out.
     */
    static byte[] spritePhase = new byte[9];
    /**
     * 0 hides the sprite, 2 and 3 blink on bits of spriteTimer, any other value keeps it visible.
     */
    static byte[] spriteBlink = new byte[9];
    static short[] spriteCenterX = new short[9];
    static short[] spriteCenterY = new short[9];
    /**
     * A new sprite is skipped on its first paintSprites call, so it is first drawn after
     * updateSprites has set its position.
     */
    static boolean[] spriteFresh = new boolean[9];
    static boolean[] spriteRemove = new boolean[9];
    /**
     * Set when the out phase ends; the next updateSprites then sets spriteRemove, and the one
     * after that pushes spriteEvent and frees the slot.
     */
    static boolean[] spriteFinished = new boolean[9];
    static int[] spriteEvent = new int[9];
    static int[] dirtyRect = new int[4];

    /**
     * Reads the fields in the exact order of the resource layout; any exception, including an
     * entry count above 15, which indexes past the entry arrays, leaves the slot with no entries
     * and no sprites.
     */
    public static final void loadMenu(int menu, int resource)
    {
        try
        {
            DataInputStream stream = openResource(resource);
            slotX[menu] = stream.readShort();
            // Y of the row the cursor starts on; rowsAbove and rowsBelow count the visible rows on
            // each side of it.
            short y = stream.readShort();
            byte rowsAbove = stream.readByte();
            byte rowsBelow = stream.readByte();
            rowHeight[menu] = stream.readByte();
            slotAlpha[menu] = stream.readByte();
            slotWidths[menu] = stream.readShort();
            optionAnchor[menu] = stream.readByte();
            int arrowSpriteId = stream.readInt();
            short upArrowX = stream.readShort();
            short upArrowY = stream.readShort();
            short downArrowX = stream.readShort();
            short downArrowY = stream.readShort();
            fontIndex[menu] = stream.readInt();
            normalPalette[menu] = stream.readByte();
            selectedPalette[menu] = stream.readByte();
            disabledPalette[menu] = stream.readByte();
            selectedDisabledPalette[menu] = stream.readByte();
            headerId[menu] = stream.readInt();
            menuTag[menu] = stream.readInt();
            menuMode[menu] = stream.readInt();
            hitX[menu] = stream.readShort();
            hitY[menu] = stream.readShort();
            menuStyle[menu] = stream.readByte();
            short rowSpriteId = stream.readShort();
            selectedRowFrame[menu] = stream.readByte();
            rowFrame[menu] = stream.readByte();
            menuWraps[menu] = stream.readByte() == 1;
            rowCounts[menu] = stream.readInt();
            for(int item = 0; item < rowCounts[menu]; item++)
            {
                itemTextIds[menu][item] = stream.readShort();
                byteArrayTable[menu][item] = stream.readShort();
                itemCodes[menu][item] = stream.readShort();
                itemTypes[menu][item] = (short)stream.readByte();
                // The option count is stored as an int but truncated to a byte.
                byte optionCount = (byte)stream.readInt();
                itemOptionCount[menu][item] = optionCount;
                if(optionCount > 0)
                {
                    itemOptionLabels[menu][item] = new short[optionCount];
                    itemOptionEvents[menu][item] = new short[optionCount];
                    for(int option = 0; option < optionCount; option++)
                        itemOptionLabels[menu][item][option] = stream.readShort();

                    itemOptionIndex[menu][item] = 0;
                }
                // Events are matched to options by position, so a shorter event list leaves the
                // trailing options with event 0.
                byte eventCount = (byte)stream.readInt();
                for(int option = 0; option < optionCount; option++)
                    itemOptionEvents[menu][item][option] = option < eventCount ? stream.readShort() : (short)0;

                // the entry showing messageId is overwritten by the next one
                if(itemTextIds[menu][item] == messageId)
                    item--;
            }
            // For example, y=100, rowsAbove=2, rowsBelow=1 and rowHeight=20 give 4 visible rows
            // starting at menuTop=60.
            visibleRows[menu] = (byte)(1 + rowsAbove + rowsBelow);
            menuTop[menu] = (short)(y - rowsAbove * rowHeight[menu]);
            // With a messageId set, the count is reduced by one whether or not a matching entry
            // was found.
            if(messageId != -1)
                rowCounts[menu]--;
            cursor[menu] = 0;
            scrollTop[menu] = 0;
            windowEnd[menu] = 0;
            // Run before the arrows are spawned so that they start in the frames matching cursor
            // 0.
            updateLayout(menu);
            upArrow[menu] = null;
            downArrow[menu] = null;
            if(arrowSpriteId >= 0)
            {
                arrowSprite[menu] = loadSprite(arrowSpriteId);
                // The up arrow sits one row above the first visible row and the down arrow one row
                // below the last; with the numbers above, that is y=40 and y=140 before their own
                // offsets.
                upArrow[menu] = allocSprite(arrowSprite[menu], 0, slotX[menu] + upArrowX,
                    y - (rowsAbove + 1) * rowHeight[menu] + upArrowY,
                    upArrowFrame[menu], 0, 2, true, false, -1, -1, 0);
                downArrow[menu] = allocSprite(arrowSprite[menu], 0, slotX[menu] + downArrowX,
                    y + (rowsBelow + 1) * rowHeight[menu] + downArrowY,
                    downArrowFrame[menu], 0, 2, true, false, -1, -1, 0);
            }
            if(rowSpriteId >= 0)
                rowSprite[menu] = loadSprite(rowSpriteId);
            menuBackground[menu] = null;
            menuBackgroundColor[menu] = 0;
            drainEvent(12);
            hideSelection = false;
        }
        catch(Exception e)
        {
            // The slot is left empty so that drawSlot and handleInput find no entries.
            rowCounts[menu] = 0;
            arrowSprite[menu] = null;
            upArrow[menu] = null;
            downArrow[menu] = null;
            rowSprite[menu] = null;
        }
    }

    public static final int getCursor(int slot)
    {
        return cursor[slot];
    }

    public static final int getCursorCode(int slot)
    {
        return itemCodes[slot][cursor[slot]];
    }

    public static final int getCursorValue(int slot)
    {
        return byteArrayTable[slot][cursor[slot]];
    }

    /**
     * Selects option variant modulo the option count, so variant=5 with 3 options selects option 2; it pushes
     * no event and does not mark the row dirty.
     */
    public static final void setEntryVariant(int slot, int entry, int variant)
    {
        byte count = itemOptionCount[slot][entry];
        if(count > 0)
            itemOptionIndex[slot][entry] = (short)(byte)(variant % count);
    }

    /**
     * Linear search that returns the first entry with the given code, or -1 if there is none.
     */
    public static final int findEntry(int slot, int code)
    {
        for(int k = 0; k < rowCounts[slot]; k++)
            if(itemCodes[slot][k] == code)
                return k;

        return -1;
    }

    /**
     * The up arrow shows frame 1 when the cursor can move up and 0 otherwise, and the down arrow
     * shows 4 or 3 the same way; wrapping menus always use 1 and 4.
     */
    public static final void updateLayout(int slot)
    {
        upArrowFrame[slot] = cursor[slot] > 0 || menuWraps[slot] ? 1 : 0;
        downArrowFrame[slot] = cursor[slot] < rowCounts[slot] - 1 || menuWraps[slot] ? 4 : 3;
    }

    /**
     * Also clears messageId, which is shared by both slots.
     */
    public static final void resetSlot(int slot)
    {
        rowCounts[slot] = 0;
        arrowSprite[slot] = null;
        if(upArrow[slot] != null)
            hideSprite(upArrow[slot]);
        if(downArrow[slot] != null)
            hideSprite(downArrow[slot]);
        rowSprite[slot] = null;
        messageId = -1;
    }

    public static final void handleInput(int slot)
    {
        // At most one branch runs per call; the activation mask is also tested here, so on an
        // entry with options it cycles the option instead of activating the entry.
        if ((isKeyPressed(8256) || isKeyPressed(393248)) && itemOptionCount[slot][cursor[slot]] > 0)
        {
            // next option of the current entry
            itemOptionIndex[slot][cursor[slot]]++;
            if(itemOptionIndex[slot][cursor[slot]] >= itemOptionCount[slot][cursor[slot]])
                itemOptionIndex[slot][cursor[slot]] = 0;
            short option = itemOptionIndex[slot][cursor[slot]];
            pushEvent(itemOptionEvents[slot][cursor[slot]][option]);
            pushEvent(13);
            itemDirty[slot][cursor[slot]] = true;
        } else if (isKeyPressed(393248))
        {
            // Disabled entries, with value 0 and code -1, push nothing.
            if(getCursorValue(slot) != 0 || getCursorCode(slot) != -1)
            {
                pushEvent(12);
                pushEvent(getCursorValue(slot));
            }
        } else if (isKeyPressed(1028))
        {
            // previous entry
            boolean moved = false;
            if(cursor[slot] > 0)
            {
                cursor[slot]--;
                // Scrolling by one row repaints the whole slot; otherwise only the old and new
                // cursor rows are repainted.
                if(cursor[slot] < scrollTop[slot])
                {
                    scrollTop[slot] = cursor[slot];
                    slotDirty[slot] = true;
                } else
                {
                    itemDirty[slot][cursor[slot] + 1] = true;
                    itemDirty[slot][cursor[slot]] = true;
                }
                moved = true;
            } else
            if(menuWraps[slot])
            {
                cursor[slot] = rowCounts[slot] - 1;
                // Puts the last entry on the bottom row, for example 10 entries and 4 rows give
                // scrollTop 7; when everything fits, scrollTop stays as it is.
                if(visibleRows[slot] < rowCounts[slot])
                    scrollTop[slot] = (cursor[slot] - visibleRows[slot]) + 1;
                slotDirty[slot] = true;
                moved = true;
            }
            if(moved)
            {
                updateLayout(slot);
                // The arrow for the direction just moved gets frame 2 (5 in the other branch)
                // before its animation range is set back to its layout frame.
                setSpriteFrame(upArrow[slot], 2, 1);
                setSpriteAnimRange(upArrow[slot], upArrowFrame[slot], 2);
                setSpriteFrame(downArrow[slot], downArrowFrame[slot], 2);
            }
        } else
        if (isKeyPressed(4352))
        {
            // next entry
            boolean moved = false;
            if(cursor[slot] < rowCounts[slot] - 1)
            {
                cursor[slot]++;
                // For example, with 4 visible rows and scrollTop 0, moving to entry 4 sets
                // scrollTop to 1 so that the cursor lands on the bottom row.
                if((cursor[slot] - scrollTop[slot]) >= visibleRows[slot])
                {
                    scrollTop[slot] = (cursor[slot] - visibleRows[slot]) + 1;
                    slotDirty[slot] = true;
                } else
                {
                    itemDirty[slot][cursor[slot] - 1] = true;
                    itemDirty[slot][cursor[slot]] = true;
                }
                moved = true;
            } else
            if(menuWraps[slot])
            {
                cursor[slot] = 0;
                if(visibleRows[slot] < rowCounts[slot])
                    scrollTop[slot] = 0;
                slotDirty[slot] = true;
                moved = true;
            }
            if(moved)
            {
                updateLayout(slot);
                setSpriteFrame(downArrow[slot], 5, 1);
                setSpriteAnimRange(downArrow[slot], downArrowFrame[slot], 2);
                setSpriteFrame(upArrow[slot], upArrowFrame[slot], 2);
            }
        } else
        if (isKeyPressed(2064) && itemOptionCount[slot][cursor[slot]] > 0)
        {
            // previous option of the current entry
            itemOptionIndex[slot][cursor[slot]]--;
            // Going back from the first option wraps to the last.
            if(itemOptionIndex[slot][cursor[slot]] < 0)
                itemOptionIndex[slot][cursor[slot]] = (short)(itemOptionCount[slot][cursor[slot]] - 1);
            short option = itemOptionIndex[slot][cursor[slot]];
            pushEvent(itemOptionEvents[slot][cursor[slot]][option]);
            pushEvent(13);
            itemDirty[slot][cursor[slot]] = true;
        }
    }

    /**
     * When full is true, the header is drawn (unless headerId is 1560) and every visible row is
     * repainted.
     */
    public static final void drawSlot(int slot, boolean full)
    {
        if(full)
        {
            if (headerId[slot] != 1560)
                drawHeader(graphics, headerId[slot]);
            slotDirty[slot] = true;
        }
        setClipFullScreen();
        boolean allDirty = slotDirty[slot];
        // Visible rows past the last entry are skipped and not cleared.
        for(int j = 0; j < visibleRows[slot]; j++)
        {
            int entry = scrollTop[slot] + j;
            if(entry >= rowCounts[slot])
                continue;
            if(!itemDirty[slot][entry] && !allDirty)
                continue;
            // bandTop is the top of the row's band and textY its text position; with menuTop 60, rowHeight
            // 20 and row 1, textY is 80 and the band spans 70 to 90.
            int bandTop = menuTop[slot] + (j * rowHeight[slot]) - (rowHeight[slot] >> 1);
            int textY = menuTop[slot] + (j * rowHeight[slot]);
            boolean selected = entry == cursor[slot];
            // Enabled entries use the normal or selected palette, and disabled ones use the
            // disabled variants.
            boolean enabled = byteArrayTable[slot][entry] != 0 || itemCodes[slot][entry] != -1;
            if(menuBackground[slot] != null)
            {
                graphics.setClip(0, bandTop, 176, rowHeight[slot]);
                graphics.drawImage(menuBackground[slot], 0, 0, 0);
                setClipFullScreen();
            } else
            if(menuBackgroundColor[slot] != 0)
            {
                graphics.setColor(menuBackgroundColor[slot]);
                graphics.fillRect(0, bandTop - 1, 176, rowHeight[slot] + 1);
            }
            byte palette;
            byte frame;
            if(selected && !hideSelection)
            {
                palette = enabled ? selectedPalette[slot] : selectedDisabledPalette[slot];
                frame = selectedRowFrame[slot];
            } else
            {
                palette = enabled ? normalPalette[slot] : disabledPalette[slot];
                frame = rowFrame[slot];
            }
            if(rowSprite[slot] != null)
                rowSprite[slot].drawFrame(graphics, frame, slotX[slot], textY);
            // The entry text comes from getSpriteData by text id and is drawn with the slot's font
            // sprite, recoloured by the chosen palette.
            byte text[] = getSpriteData(itemTextIds[slot][entry]);
            sprites[fontIndex[slot]].setPalette(palette);
            sprites[fontIndex[slot]].drawText(graphics, text, slotX[slot], textY, slotAlpha[slot]);
            if(itemOptionCount[slot][entry] > 0)
            {
                sprites[fontIndex[slot]].measureText(text, 0, text.length - 1);
                drawNumber(slot, entry, slotWidths[slot], textY, optionAnchor[slot], entry == cursor[slot]);
                // Set whenever a row with options is drawn; it is not cleared here.
                inSlider = true;
            }
            itemDirty[slot][entry] = false;
        }

        // Cleared only after the loop, so every dirty row is repainted in this call.
        slotDirty[slot] = false;
        setClipFullScreen();
    }

    public static final void drawNumber(int slot, int entry, int x, int y, int anchor, boolean selected)
    {
        byte[] np;
        // Type 1 looks up the current option's label as text, and type 2 prints the option's
        // number as decimal digits.
        if(itemTypes[slot][entry] == 1)
        {
            np = getSpriteData(itemOptionLabels[slot][entry][itemOptionIndex[slot][entry]]);
        }
        else if(itemTypes[slot][entry] == 2)
        {
            // Counts digits by repeated division: 125 gives 12, then 1, so three bytes are
            // allocated for writeDecimal.
            int digits = 1;
            int rest = itemOptionLabels[slot][entry][itemOptionIndex[slot][entry]];
            for(; rest >= 10; digits++)
                rest /= 10;

            np = new byte[digits];
            writeDecimal(itemOptionLabels[slot][entry][itemOptionIndex[slot][entry]], np, 0);
        } else
        {
            return;
        }
        sprites[fontIndex[slot]].drawText(graphics, np, x, y, anchor);
        if(selected)
        {
            // arrows on both sides of the selected option
            int width = sprites[fontIndex[slot]].measureText(np, 0, np.length - 1);
            // The anchor bits are the MIDP Graphics constants: with HCENTER (1) the text width is
            // split and rounded up, and with RIGHT (8) the whole width is subtracted, so that leftX
            // is 9 pixels left of the text's left edge.
            int leftX = x - 9;
            if((anchor & 1) != 0)
                leftX -= (width >> 1) + (((width & 1) == 0) ? 0 : 1);
            else
            if((anchor & 8) != 0)
                leftX -= width;
            // The right arrow starts 12 pixels past the left arrow plus the text width; for x=100,
            // a left anchor and width 20, the arrows go at 91 and 123.
            int rightX = leftX + 7 + 4 + width + 1;
            int arrowY = y;
            byte rowH = rowHeight[slot];
            // With VCENTER (2) the arrows move up 6 pixels, and with BOTTOM (32) they move up one
            // row height.
            if((anchor & 2) != 0)
                arrowY -= 6;
            else
            if((anchor & 32) != 0)
                arrowY -= rowH;
            // Frames 6 and 7 of the slot's arrow sprite are the left and right markers;
            // arrowSprite must be loaded for any menu whose selected entry has options.
            arrowSprite[slot].drawFrame(graphics, 6, 0, leftX, arrowY, 0, 0, 0);
            arrowSprite[slot].drawFrame(graphics, 7, 0, rightX, arrowY, 0, 0, 0);
        }
    }

    /**
     * Frees every slot and restores spriteOrder to 0..8.
     */
    public static final void resetSprites()
    {
        fadeAlpha = 0;
        for(short slot = 0; slot < 9; slot++)
        {
            spriteOrder[slot] = slot;
            spriteImages[slot] = null;
        }
    }

    /**
     * Returns the slot index, or -1 when all nine slots are in use. With no later setSpriteParams,
     * the sprite starts in phase 0 with a zero timer, so the first updateSprites switches it
     * straight to the hold phase.
     */
    public static final short addSprite(Image image, int layer, int x, int y, int holdTime, int holdBlink)
    {
        if(fadeAlpha >= 9)
            return -1;
        short slot = spriteOrder[fadeAlpha];
        fadeAlpha++;
        spriteImages[slot] = image;
        spriteLayer[slot] = (byte)layer;
        spriteMoveX[slot] = 0;
        spriteMoveY[slot] = 0;
        spriteInTime[slot] = 0;
        spriteInBlink[slot] = 0;
        spriteX[slot] = (short)x;
        spriteY[slot] = (short)y;
        // Times pass through msToFrames and are then counted down by one per updateSprites call.
        spriteHoldTime[slot] = (short)msToFrames(holdTime);
        spriteHoldBlink[slot] = (byte)holdBlink;
        spriteOutX[slot] = 0;
        spriteOutY[slot] = 0;
        spriteOutTime[slot] = 0;
        spriteOutBlink[slot] = 0;
        drawnLeft[slot] = 0;
        drawnTop[slot] = 0;
        drawnWidth[slot] = 0;
        drawnHeight[slot] = 0;
        spritePhase[slot] = 0;
        spriteBlink[slot] = 0;
        spriteTimer[slot] = 0;
        // Kept off screen until updateSprites computes the real position.
        spriteCenterX[slot] = -1000;
        spriteCenterY[slot] = -1000;
        spriteLeft[slot] = -1000;
        spriteTop[slot] = -1000;
        spriteFresh[slot] = true;
        spriteDirty[slot] = false;
        spriteRemove[slot] = false;
        spriteFinished[slot] = false;
        spriteEvent[slot] = 0;
        return slot;
    }

    public static final void setSpriteParams(short slot, int inBlink, int moveX, int moveY, int inTime, int outBlink, int outX, int outY, int outTime)
    {
        // An index of -1 from a full addSprite is ignored, so its result can be passed in
        // directly.
        if(slot < 0)
            return;
        spriteInBlink[slot] = (byte)inBlink;
        spriteMoveX[slot] = (short)moveX;
        spriteMoveY[slot] = (short)moveY;
        spriteInTime[slot] = (short)msToFrames(inTime);
        spriteOutBlink[slot] = (byte)outBlink;
        spriteOutX[slot] = (short)outX;
        spriteOutY[slot] = (short)outY;
        spriteOutTime[slot] = (short)msToFrames(outTime);
        spritePhase[slot] = 0;
        spriteBlink[slot] = (byte)inBlink;
        // Starts the in phase: the timer counts down from the in time and the blink mode comes
        // from the in settings.
        spriteTimer[slot] = spriteInTime[slot];
    }

    /**
     * pos is a position in spriteOrder, not a slot index; the last live entry is swapped into
     * position pos, so a caller looping over positions must recheck pos instead of advancing.
     */
    public static final void removeImageSprite(int pos)
    {
        fadeAlpha--;
        short slot = spriteOrder[pos];
        spriteOrder[pos] = spriteOrder[fadeAlpha];
        spriteOrder[fadeAlpha] = slot;
        spriteImages[slot] = null;
    }

    public static final void addIndicator(int icon)
    {
        resetSprites();
        // Clears all other sprites and shows icons[icon] centred at 88,110, holding with blink mode
        // 2, then leaving with blink mode 1; event 52 is pushed when it is removed.
        short slot = addSprite(icons[icon], 0, 88, 110, 2000, 2);
        setSpriteParams(slot, 0, 0, 0, 0, 1, 0, 0, 500);
        spriteEvent[slot] = 52;
    }

    public static final void updateSprites()
    {
        // Event 30 adds icons[2] at y 160, or at screenWidth - 60 in phase 3; for example, a width
        // of 240 gives 180.
        if(consumeEvent(30))
        {
            int y = 160;
            if(phase == 3)
                y = screenWidth - 220 + 160;
            short slot = addSprite(icons[2], 0, 126, y, 2000, 2);
            setSpriteParams(slot, 0, 0, 0, 0, 1, 0, 0, 500);
        }
        int j;
        // The removal pass comes before the motion pass and does not advance j after a removal,
        // because removeImageSprite moves another sprite into position j.
        for(j = 0; j < fadeAlpha;)
        {
            if(spriteRemove[spriteOrder[j]])
            {
                pushEvent(spriteEvent[spriteOrder[j]]);
                removeImageSprite(j);
            } else
            {
                j++;
            }
        }

        for(j = 0; j < fadeAlpha; j++)
        {
            short slot = spriteOrder[j];
            byte curPhase = spritePhase[slot];
            short centerX = spriteX[slot];
            short centerY = spriteY[slot];
            short timer = spriteTimer[slot];
            // In phase 0 the offset is move * timer / inTime, so with move 40, inTime 10 and timer
            // 5 the sprite is 20 pixels out, and it reaches (spriteX, spriteY) when the timer hits
            // 0.
            if(curPhase == 0)
            {
                short inTime = spriteInTime[slot];
                short move = spriteMoveX[slot];
                if(move != 0)
                    centerX += (move * timer) / inTime;
                move = spriteMoveY[slot];
                if(move != 0)
                    centerY += (move * timer) / inTime;
            } else
            if(curPhase == 2)
            {
                // In phase 2 the offset grows from 0 to the full move as the timer falls from
                // outTime to 0; phase 1 adds no offset.
                short outTime = spriteOutTime[slot];
                short move = spriteOutX[slot];
                if(move != 0)
                    centerX += (move * (spriteOutTime[slot] - timer)) / outTime;
                move = spriteOutY[slot];
                if(move != 0)
                    centerY += (move * (spriteOutTime[slot] - timer)) / outTime;
            }
            spriteCenterX[slot] = centerX;
            spriteCenterY[slot] = centerY;
            // Checked before the timer step below, so removal is flagged one update after the
            // sprite finished.
            if(spriteFinished[slot])
                spriteRemove[slot] = true;
            // When the timer reaches 0, the phase advances and loads the next phase's time and
            // blink mode; otherwise the timer counts down by one.
            if(spriteTimer[slot] == 0)
            {
                switch(curPhase)
                {
                case 0:
                    spritePhase[slot] = 1;
                    spriteBlink[slot] = spriteHoldBlink[slot];
                    spriteTimer[slot] = spriteHoldTime[slot];
                    break;

                case 1:
                    spritePhase[slot] = 2;
                    spriteBlink[slot] = spriteOutBlink[slot];
                    spriteTimer[slot] = spriteOutTime[slot];
                    break;

                case 2:
                    spriteFinished[slot] = true;
                    break;
                }
            } else
            {
                spriteTimer[slot]--;
            }
            Image image = spriteImages[slot];
            int width = image.getWidth();
            int height = image.getHeight();
            // The stored position is the image centre, converted here to the top-left corner.
            int left = spriteCenterX[slot] - (width >> 1);
            int top = spriteCenterY[slot] - (height >> 1);
            // a zero width hides the sprite (blinking)
            switch(spriteBlink[slot])
            {
                default:
                    break;

                case 0:
                    width = 0;
                    break;

                case 2:
                    if((spriteTimer[slot] & 4) != 0)
                        width = 0;
                    break;

                case 3:
                    if((spriteTimer[slot] & 2) != 0)
                        width = 0;
                    break;
            }
            spriteLeft[slot] = (short)left;
            spriteTop[slot] = (short)top;
            spriteWidth[slot] = (short)width;
            spriteHeight[slot] = (short)height;
            // Ored in so that a change not yet flushed stays pending until flushSpriteDirty clears
            // it.
            spriteDirty[slot] |= width != drawnWidth[slot] || height != drawnHeight[slot] || left != drawnLeft[slot] || top != drawnTop[slot];
        }

    }

    /**
     * Has to run before paintSprites, which overwrites the drawn rectangle with the new one; a
     * rectangle of zero size covered nothing and adds no clip region.
     */
    public static final void flushSpriteDirty()
    {
        if(fadeAlpha == 0)
            return;
        for(int i = 0; i < fadeAlpha; i++)
        {
            short slot = spriteOrder[i];
            if(spriteDirty[slot])
            {
                short width = drawnWidth[slot];
                short height = drawnHeight[slot];
                if(width != 0 && height != 0)
                    setClipRegion(drawnLeft[slot], drawnTop[slot], width, height);
                spriteDirty[slot] = false;
            }
        }

    }

    /**
     * Draws only the live sprites whose spriteLayer equals layer.
     */
    public static final void paintSprites(byte layer)
    {
        if(fadeAlpha == 0)
            return;

        // Drawing is clipped below the status area.
        setClipBelowStatus();
        for(int pos = 0; pos < fadeAlpha; pos++)
        {
            short slot = spriteOrder[pos];
            // A fresh sprite is skipped on the first call of any layer, even when it belongs to a
            // different layer.
            if(spriteFresh[slot])
            {
                spriteFresh[slot] = false;
                continue;
            }
            // Finished sprites keep their old drawn rectangle and are not drawn again.
            if(spriteFinished[slot] || spriteLayer[slot] != layer)
            {
                continue;
            }
            short left = spriteLeft[slot];
            short top = spriteTop[slot];
            short width = spriteWidth[slot];
            short height = spriteHeight[slot];
            // A hidden or blinked-off sprite still records its zero-width rectangle, so the next
            // flushSpriteDirty adds no clip for it.
            if(width != 0 && height != 0)
                graphics.drawImage(spriteImages[slot], left, top, 0);
            drawnLeft[slot] = left;
            drawnTop[slot] = top;
            drawnWidth[slot] = width;
            drawnHeight[slot] = height;
        }
    }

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
    /**
     * All fields and methods are static, so every call reads and writes one shared game state rather
     * than per-instance data.
     */

    public static int keyPressed;
    public static int frameCount;
    public static Image bufferImage;
    public static int stepTimer;
    public static int scrollX;
    public static int scrollSpeed;
    public static int[] palette;
    public static byte[] textBuffer;
    public static int cellsUsed;
    public static Sprite titleFont;
    public static int popupX;
    public static int popupY;
    public static int dragX;
    public static int dragY;
    public static int moveStep;
    public static int moveCount;
    public static int shakeTimer;
    public static int shakeOffset;
    public static int flashTimer;
    public static int flashColor;
    public static int fadeStep;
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
    public static short[] routeX;
    public static short[] routeY;
    public static int routeLength;
    public static Cell selectedCell;
    static Image[] frameImages = new Image[2];
    public static boolean needRedraw;
    /**
     * Sound id last passed to queueSound by playTone; -1 means there is no earlier id to release.
     */
    public static short lastSoundId = -1;
    public static int tileCount;
    public static int pairCount;
    /**
     * Eleven slots of sixteen four-bit values each, read through readNibble and raised through
     * writeNibble.
     */
    static long[] bitfieldLongs = new long[11];
    /**
     * Filled by initIdentity with byte j at index j and shared as the char map of both fonts.
     */
    static byte[] identityMap = new byte[256];
    /**
     * Scratch output for formatTemplate, so one formatted result can hold at most 256 bytes.
     */
    public static byte[] textOut = new byte[256];
    /**
     * Holds at most 20 bytes, so a level file whose extra count is above 20 stops loading with an
     * exception.
     */
    static byte[] extraData = new byte[20];
    public static int iconIndex;
    public static boolean allowContinue;

    /**
     * paintHud shows the time left until this instant; while it is 0 the difference is negative
     * and no time is drawn.
     */

    /**
     * Chooses a header icon index from gameMode and phase, draws it at x 88 on the back buffer,
     * then rebuilds hudText.
     */
    public static final void drawHeader() {
        backGraphics.setClip(0, 0, 176, 220);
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
            sprites[0].setFrameRange(6, 27, 36, -1);
            sprites[0].setFrameRange(6, 47, 47, -1);
        }
        drawSprite(81, backGraphics, 0, icon, 88, 0);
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
    public static final void updateScoreText(int score) {
        if (score != clearResources) {
            writeDecimal(score, scoreText, 0);
            clearResources = score;
        }
    }

    /**
     * Raising needRedraw lets the next repaintIfDirty paint the HUD, whereas updateScoreText only
     * changes the buffer.
     */
    public static final void updateLevelText(int value) {
        if (value != shownLevel) {
            formatMinutes(value, levelText);
            shownLevel = value;
            needRedraw = true;
        }
    }

    public static final void updateHiText(int value) {
        // Writes the next number into the HUD text.
        writeDecimal(value + 1, hiText, 0);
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
            int comboNo = combo + 1;
            int colNo = col + 1;
            // combo+1 is right-aligned in two places: combo 0 gives a space and '1', and combo 10
            // gives '1','1'.
            hudText[3] = comboNo < 10 ? (byte) ' ' : (byte) (48 + comboNo / 10);
            hudText[4] = (byte) (48 + comboNo % 10);
            hudText[5] = '-';
            // A one-digit col+1 takes one byte with a zero byte after it. For example, col 11
            // gives "12", so the whole field reads " 1-12" when combo is 0.
            if (colNo < 10) {
                hudText[6] = (byte) (48 + colNo % 10);
                hudText[7] = 0;
            } else {
                hudText[6] = (byte) (48 + colNo / 10);
                hudText[7] = (byte) (48 + colNo % 10);
            }
        }
        Object obj = null;
    }

    /**
     * demoSlot is a percentage; paintHud draws the mode-3 bar as 33*demoSlot/100 pixels wide.
     */
    public static final void setProgress(int percent) {
        demoSlot = percent;
    }

    public static final void setIconText(int value) {
        writeDecimal(value, iconText, 0);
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
            sprites[0].setPalette(6);
            if (phase != 1) {
                sprites[0].drawText(drawGraphics, scoreText, 171, 7, 10);
            }
            // Seconds left are split into minutes and seconds with a zero-padded seconds field:
            // 125 seconds prints "2:05".
            long remaining = (demoEndTime - System.currentTimeMillis()) / 1000;
            if (remaining >= 0) {
                long secs = remaining % 60;
                sprites[0].drawText(drawGraphics, new StringBuffer().append(remaining / 60).append(secs < 10 ? ":0" : ":").append(secs).toString(), 90, 7, 3);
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
                sprites[0].drawText(drawGraphics, iconText, 65, 7, 3);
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
                sprites[0].drawText(drawGraphics, hudText, 1, 7, 6);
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
            SoundManager.tryPlay(id, 1, true);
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
        clearRecord();
    }

    /**
     * Zeroes the saved record: score, counters, the packed progress slots, the achievement mask
     * and all option bits.
     */
    public static final void clearRecord() {
        bonusFrame = drawStatsPanel = menuX = menuY = menuWidth = menuHeight = savedHits = longestTime = mostBubbles = mostLaneClears = savedErrors = 0;
        fieldTag = savedFirst = gridFlag = dirtyFlag = 0;
        achievementMask = 0L;
        settingFlags = 0;
        cursorFlags = 0;
        for (int i = 0; i < 11; i++)
            bitfieldLongs[i] = 0;
        achievementFlags = 0;
    }

    /**
     * Adds the levels started since the main menu (hits) to the saved record: their number to
     * Partidas, the points, time and counts of the last one to the totals that Estadísticas shows,
     * and its time, bubbles and combos to Récords where they are higher. hits is then zeroed, so
     * the callers that follow no play add nothing.
     */
    public static final void refreshStats() {
        if (hits > 0) {
            savedHits += hits;
            drawStatsPanel += dialogTimer;
            menuX += baseScore;
            menuY += dialogState;
            menuWidth += bonusB;
            menuHeight += bonusA;
            if (baseScore > longestTime) longestTime = baseScore;
            if (dialogState > mostBubbles) mostBubbles = dialogState;
            if (bonusB > mostLaneClears) mostLaneClears = bonusB;
            hits = 0;
        }
    }

    /**
     * pickStartPosition must run first, because it sets combo and col. Option bit 4 selects which
     * sprite variant is switched on, and the level index comes from the saved bytes.
     */
    public static final void startNewGame() {
        pickStartPosition();
        resetScoreGain();
        applySettings();
        setLevelIndex(savedFirst, gridFlag, dirtyFlag);
    }

    /**
     * Option bit 4 selects which sprite variant is switched on; the options menu calls this after
     * storing the bit.
     */
    public static final void applySettings() {
        boolean optionSet = hasOption(4);
        setSpriteVariants(optionSet, !optionSet);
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
        return (settingFlags & option) != 0;
    }

    /**
     * option is a mask, so one call can set or clear several bits at once.
     */
    public static final void setOption(int option, boolean enabled) {
        if (enabled)
            settingFlags |= option;
        else
            settingFlags &= ~option;
    }

    /**
     * Java shifts a long by the low six bits of the count, so bit must be 0 to 63; 64 would reach
     * bit 0.
     */
    public static final void setUnlocked(int bit) {
        achievementMask |= 1L << bit;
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
        settingFlags |= 8;
    }

    public static final boolean hintEnabled() {
        return (settingFlags & 8) != 0;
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
     * untouched, and value is expected to be non-negative.
     */
    public static final void writeDecimal(int value, byte daDigits[], int ifront) {
        for (int offset = daDigits.length - 1 - ifront; offset >= 0; offset--) {
            daDigits[offset] = (byte) ((char) (48 + value % 10));
            value /= 10;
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
    public static final byte[] formatTemplate(byte template[], int p1, int p2) {
        // Any other byte after '%' drops both bytes. For example, "L%i" with p1 12 gives "L12". A
        // '%' as the last byte reads past the end and throws.
        int length = 0;
        for (int i = 0; i < template.length; i++) {
            byte ch = template[i];
            if (ch == '%') {
                byte next = template[++i];
                if (next == 37) textOut[length++] = next;
                else switch (next) {
                    case 105: // 'i'
                        length += writeIntAt(p1, textOut, length);
                        break;

                    case 106: // 'j'
                        length += writeIntAt(p2, textOut, length);
                        break;
                }
            } else {
                textOut[length++] = ch;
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
            int stageCount = istream.readInt();
            int tripleCount = 11;
            for (int stage = 0; stage < stageCount; stage++) {
                istream.readInt();
                levelTimes[stage] = istream.readShort();
                levelBackgrounds[stage] = istream.readShort();
                if (stage == stageCount - 1) tripleCount = 15;
                for (int j = 0; j < tripleCount; j++) {
                    mapTiles[stage][j] = istream.readShort();
                    fontMap[stage][j] = istream.readShort();
                    cellTypes[stage][j] = istream.readShort();
                }

            }

        } catch (Exception exception) {
        }
        // With -1 stored, the next resetLevelStats sees a different position and starts counting
        // attempts again.
        prevCol = -1;
        prevRow = -1;
        cellCount = 0;
    }

    public static final void loadLevel() {
        cycles = 0;
        // Mode 4 takes its resource id from tileIndexTable[conditionType] and also loads its
        // routes, mode 3 always uses 107, and other modes use the stage table. The id is kept in
        // handleResults so that reloadLevel can reopen it.
        short levelId = gameMode != 4 ? (short) (gameMode != 3 ? mapTiles[combo][col] : 107) : tileIndexTable[conditionType];
        if (gameMode == 4) loadRoutes(conditionType);
        handleResults = levelId;
        loadLevelFile(levelId);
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
            if (prevRow != combo || prevCol != col) {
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
            prevCol = col;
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
            byte zero = 0;
            currentRound = zero;
            hitLimit = 1;
            readLevelData(istream);
            BattleUnit.initLevel();
            handleStageClear = zero;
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
     * becomes 88; the other entries go through msToFrames.
     */
    public static final void scaleBar() {
        fontWidths[2] = msToFrames(fontWidths[2]);
        fontWidths[3] = msToFrames(fontWidths[3]);
        fontWidths[4] = fontWidths[4] * 176 / 1000;
        fontWidths[5] = fontWidths[5] * 176 / 1000;
        fontWidths[6] = msToFrames(fontWidths[6]);
        fontWidths[7] = msToFrames(fontWidths[7]);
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


    /*
    * Holds the game's shared state in static fields, along with the routines that fill and use it.
    * readLevelData and readSettings parse records from a DataInputStream into fixed-size arrays, and
    * readGroups fills the group step tables that spawnGroup later turns into BattleUnits. loadImages
    * and updateStatusIcons each do one step per call, so the caller can spread rendering over several
    * frames; loadImages keeps renderImage's scratch buffers alive from step 0 through step 7.
    * startTurn, beginTransition, updateTransition, beginReturn and handleTouch drive a state machine
    * in transitionStage that moves the dialog cells between a screen edge and a unit and places a new
    * unit.
    */
    public static byte[] auxBytes;
    public static boolean pendingFlag;
    public static int[] backPixels;
    public static boolean imagesLoaded;
    /**
     * Pre-rendered images filled by loadImages: indices 0 to 4 come from fixed sprite ids, and
     * bonus icons start at index 6, so bonusTypes may hold at most five entries.
     */
    static Image[] icons = new Image[11];
    public static Sprite bgSprite2;
    /**
     * Stage of the dialog-cell animation: 0 is idle, 1 moves toward the active actor, 2 is a
     * three-frame pause, 3 moves back to an edge, and 4 is the one-way move started by
     * beginTransition.
     */
    public static int transitionStage;
    /**
     * Turns requested while an animation was running; updateTransition starts one of them each
     * time the stage returns to 0.
     */
    public static int queuedTurns;
    public static Sprite levelSprite;
    public static int fontSize;
    public static int levelPercent;
    public static int lastIndex;
    public static int targetPercent;
    static int[] groupWeights = new int[3];
    /**
     * Spawn points and cooldowns for up to three lanes; pathCount says how many are valid.
     */
    static int[] laneSpawnX = new int[3];
    static int[] laneCooldowns = new int[3];
    /**
     * Number of steps in each group, indexed like the step tables; each group holds at most 20
     * steps and there are at most 7 groups.
     */
    static int[] slotTargets = new int[7];
    public static int flagMask;
    public static int flagBits;
    public static int bonusCountB;
    public static int bonusCountA;
    public static int levelKind;
    public static int levelSubKind;
    public static int moveSpeed;
    public static int hitRangeY;
    public static Sprite overlaySprite;
    static int[] entryStartX = new int[4];
    static int[] entryStartY = new int[4];
    static int[] entryStartZ = new int[4];
    static byte[] entryFlagA = new byte[4];
    static byte[] entryFlagB = new byte[4];
    static byte[] entryFlagC = new byte[4];
    static short[] rankX = new short[4];
    static short[] rankY = new short[4];
    static byte[] rankFlagA = new byte[4];
    static byte[] rankFlagB = new byte[4];
    static byte[] rankFlagC = new byte[4];
    static short[] rankSpawnX = new short[4];
    static short[] rankSpawnY = new short[4];
    static byte[] rankSpawnA = new byte[4];
    static byte[] rankSpawnB = new byte[4];
    static byte[] rankSpawnC = new byte[4];

    /**
     * Fields are read in exact stream order, so adding or moving a read shifts every value after
     * it. Any exception ends parsing without a report and keeps the values already read.
     */
    public static final void readLevelData(DataInputStream stream) {
        try {
            phase = stream.readByte();
            flags2 = stream.readByte();
            backdropSpriteId = stream.readShort();
            backdropFrame = stream.readByte();
            backdropPalette = stream.readByte();
            overlaySpriteId = stream.readShort();
            overlayFrame = stream.readByte();
            overlayPalette = stream.readByte();
            introTimer = stream.readShort();
            bonusTimer = stream.readByte();
            hardMode = stream.readByte() != 0;
            vibrate = stream.readByte() != 0;
            reserveED = stream.readByte();
            topGradeTime = stream.readInt();
            comboCount = msToFrames(stream.readInt());
            hitCount = stream.readInt();
            // The second scaled value is added onto comboCount, so midGradeTime is a running total:
            // raw values scaling to 5 and 3 give comboCount 5 and midGradeTime 8.
            midGradeTime = comboCount + msToFrames(stream.readInt());
            configA = stream.readByte();
            configB = stream.readByte();
            configC = stream.readByte();
            // Each of the 21 bytes goes into both palette arrays, so they start out identical.
            for (int i = 0; i < 21; i++) {
                byte c = stream.readByte();
                paletteB[i] = c;
                paletteA[i] = c;
            }
            int count = stream.readInt();
            // Only the first count values are read from the stream, and the remaining slots up to
            // 10 are zeroed. For example, count 4 fills slots 0 to 3 and zeroes slots 4 to 9.
            for (int i = 0; i < 10; i++) {
                fontWidths[i] = i < count ? stream.readInt() : 0;
            }
            scaleBar();
            // Assigned after scaleBar has run, so it picks up slot 9 as it stands after that call.
            animFrame = fontWidths[9];
            entryCount = stream.readInt();
            // Each entry takes eight bytes in the stream, and the trailing byte is skipped.
            for (int i = 0; i < entryCount; i++) {
                entryStartX[i] = stream.readShort();
                entryStartY[i] = stream.readShort();
                entryStartZ[i] = stream.readByte();
                entryFlagA[i] = stream.readByte();
                entryFlagB[i] = stream.readByte();
                entryFlagC[i] = stream.readByte();
                stream.readByte();
            }
            colLimit = stream.readShort();
            posX2 = stream.readShort();
            gridType = stream.readByte();
            gridA = stream.readByte();
            stream.readByte();
            stream.readByte();
            gridB = stream.readByte();
            entryLimit = stream.readInt();
            // Rank records take nine bytes each; the two bytes between rankFlagB and rankFlagC are
            // skipped.
            for (int i = 0; i < entryLimit; i++) {
                rankX[i] = stream.readShort();
                rankY[i] = stream.readShort();
                rankFlagA[i] = stream.readByte();
                rankFlagB[i] = stream.readByte();
                stream.readByte();
                stream.readByte();
                rankFlagC[i] = stream.readByte();
            }
            rankCount = stream.readInt();
            for (int i = 0; i < rankCount; i++) {
                rankSpawnX[i] = stream.readShort();
                rankSpawnY[i] = stream.readShort();
                rankSpawnA[i] = stream.readByte();
                rankSpawnB[i] = stream.readByte();
                stream.readByte();
                stream.readByte();
                rankSpawnC[i] = stream.readByte();
            }
        } catch (Exception _ex) {
        }
    }

    // Status icon drawing, one step per call
    public static final void updateStatusIcons(int step) {
        // Dirty check: if the status screen is already shown and the cursors and margins still
        // match what step 6 last recorded, nothing is redrawn and every step returns at once.
        if (currentScreen == 6 &&
            backdropSpriteId == shownBackdropSpriteId && backdropFrame == shownBackdropFrame && backdropPalette == shownBackdropPalette &&
            overlaySpriteId == shownOverlaySpriteId && overlayFrame == shownOverlayFrame && overlayPalette == shownOverlayPalette &&
            menuLeft == fontWidths[4] && menuRightMargin == fontWidths[5]) {
            selectorSprite = null;
            return;
        }
        // Steps must come in order. Step 1 loads the sprite that step 2 draws and releases, and
        // steps 3 and 4 do the same for the overlay. A negative backdropSpriteId or overlaySpriteId
        // leaves selectorSprite null, so the paired draw step skips drawing.
        switch (step) {
            case 1:
                if (backdropSpriteId >= 0) {
                    selectorSprite = loadSpriteUncached(backdropSpriteId, false);
                    selectorSprite.visible = true;
                    selectorSprite.mirrored = true;
                }
                break;
            case 2:
                if (selectorSprite != null) {
                    selectorSprite.setPalette(backdropPalette);
                    // backdropFrame is passed as draw's second argument at a fixed point of 88,
                    // 110 on backGraphics.
                    selectorSprite.drawFrame(backGraphics, backdropFrame, 88, 110);
                    selectorSprite.release();
                }
                selectorSprite = null;
                break;
            case 3:
                if (overlaySpriteId >= 0) {
                    selectorSprite = loadSpriteUncached(overlaySpriteId, false);
                    selectorSprite.visible = true;
                    selectorSprite.mirrored = true;
                }
                break;
            case 4:
                if (selectorSprite != null) {
                    selectorSprite.setPalette(overlayPalette);
                    selectorSprite.drawFrame(backGraphics, overlayFrame, 88, 110);
                    selectorSprite.release();
                }
                selectorSprite = null;
                break;
            case 5:
                if (phase != 3) {
                    selectorSprite = loadSprite(63);
                    selectorSprite.drawFrame(backGraphics, 0, 88, 177);
                    selectorSprite = null;
                }
                break;
            case 6:
                // Draws the sprite twice, once at fontWidths[4] from the left and once at
                // fontWidths[5] in from the right edge at x 176.
                if (fontWidths[4] > 0 || fontWidths[5] > 0) {
                    if (phase != 3) {
                        selectorSprite = loadSpriteUncached(86, false);
                    } else {
                        selectorSprite = loadSpriteUncached(87, false);
                    }
                    selectorSprite.visible = true;
                    selectorSprite.mirrored = true;
                    selectorSprite.drawFrame(backGraphics, 0, fontWidths[4], 110);
                    selectorSprite.drawFrame(backGraphics, 1, 176 - fontWidths[5], 110);
                    selectorSprite = null;
                }
                // Remember the drawn state for the dirty check
                shownBackdropSpriteId = backdropSpriteId;
                shownBackdropFrame = backdropFrame;
                shownBackdropPalette = backdropPalette;
                shownOverlaySpriteId = overlaySpriteId;
                shownOverlayFrame = overlayFrame;
                shownOverlayPalette = overlayPalette;
                menuLeft = fontWidths[4];
                menuRightMargin = fontWidths[5];
                currentScreen = 6;
                // In phase 3 step 5 drew nothing, so the two overlay sprites are fetched here for
                // later use.
                if (phase == 3) {
                    frameSprite = getSpriteOrLoad(63);
                    helpPanel = getSpriteOrLoad(82);
                }
                break;
            default:
                break;
        }
    }

    // Image loading, one step per call
    public static final void loadImages(int step) {
        // Once step 7 has set imagesLoaded, later calls do nothing, so the sequence runs only
        // once.
        if (!imagesLoaded) {
            switch (step) {
                case 0:
                    // Scratch buffer for image decode, 176x18 = 3168 pixels
                    scratchImage = Image.createImage(176, 18);
                    // Step 7 drops these buffers, so renderImage only works for the steps in
                    // between and returns null outside them.
                    backPixels = new int[3168];
                    break;
                case 1:
                    icons[0] = renderImage(3849, 1, 0);
                    icons[1] = renderImage(3850, 1, 0);
                    break;
                case 2:
                    icons[2] = renderImage(3841, 0, 0);
                    break;
                case 4:
                    icons[4] = renderImage(3840, 1, 0);
                    break;
                case 5:
                    icons[3] = renderImage(3843, 1, 0);
                    break;
                case 6:
                    for (int i = 0; i < bonusTypes.length; i++) {
                        icons[6 + i] = renderImage(bonusTypes[i], 0, 0);
                    }
                    break;
                case 7:
                    scratchImage = null;
                    backPixels = null;
                    imagesLoaded = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Renders one frame into the shared scratch image and converts it into an RGB image with
     * alpha. The image's pixel count must fit in the 3168-entry buffer, otherwise null is
     * returned.
     */
    public static final Image renderImage(int spriteId, int slot, int frame) {
        if (scratchImage == null || backPixels == null) {
            return null;
        }
        byte[] data = getSpriteData(spriteId);
        Sprite spr = sprites[slot];
        spr.layoutText(data, false);
        int w = Sprite.frameWidth;
        int h = Sprite.frameHeight;
        int size = w * h;
        if (size > 3168) {
            return null;
        }
        Graphics g = scratchImage.getGraphics();
        g.setColor(0xFFFF00FF); // magenta key colour
        g.fillRect(0, 0, w, h);
        spr.setPalette(frame);
        spr.drawText(g, data, 0, 0, 0);
        scratchImage.getRGB(backPixels, 0, w, 0, 0, w, h);
        // The fill colour, magenta, is read back as it was written (the host's image Graphics has
        // no getDisplayColor); those pixels become fully transparent and every other pixel opaque.
        int transparent = 0xFFFF00FF;
        for (int i = 0; i < size; i++) {
            int argb = backPixels[i];
            backPixels[i] = (argb == transparent) ? 0 : (argb | 0xFF000000);
        }
        // A zero-sized frame yields a 1x1 image instead of calling createRGBImage with zero
        // dimensions.
        if (w == 0 || h == 0) {
            return Image.createImage(1, 1);
        }
        return Image.createRGBImage(backPixels, w, h, true);
    }

    public static final void initMenuLabel() {
        if (bgSprite2 == null) {
            bgSprite2 = getSpriteOrLoad(71);
        }
    }

    /**
     * dialogTop is built from bgSprite2, so initMenuLabel must run first to fill it in. Both cells
     * start hidden until startTurn or beginTransition shows them.
     */
    public static final void initDialogs() {
        transitionStage = 0;
        queuedTurns = 0;
        dialogTop = allocSpriteSimple(bgSprite2, 0, 0, 0, 0, 0, 2, true);
        setSpriteVisible(dialogTop, false);
        dialogBottom = allocSpriteSimple(getSpriteOrLoad(68), 0, 0, 0, 0, 1, 2, true);
        setSpriteVisible(dialogBottom, false);
    }

    /**
     * A unit qualifies on a side when it has an owner other than -1, nothing is attached on that
     * side, and canMoveTo allows it.
     */
    public static final boolean isSelectable(BattleUnit unit, int side) {
        return unit.owner != -1 && unit.children[side] == null && unit.canMoveTo(side, false);
    }

    public static final void startTurn() {
        if (transitionStage != 0) {
            // Already animating, queue this turn
            queuedTurns++;
            return;
        }
        // Collect all units with a free side slot
        activeActor = null;
        // The array is sized for every active unit, and only the first found entries are filled.
        BattleUnit[] candidates = new BattleUnit[BattleUnit.activeCount];
        int found = 0;
        for (int i = 0; i < BattleUnit.activeCount; i++) {
            BattleUnit u = BattleUnit.activeUnits[i];
            if (isSelectable(u, 1) || isSelectable(u, 2)) {
                candidates[found] = u;
                found++;
            }
        }
        if (found > 0) {
            activeActor = candidates[nextRandom(found)];
            // Side 1 is preferred when both sides are free.
            activeSlot = isSelectable(activeActor, 1) ? 1 : 2;
            activeLevel = (BattleUnit.lastKind < 0) ? pickBubbleColor() : BattleUnit.lastKind;
            flipped = (BattleUnit.facing == 3);
            // The start point is 25 pixels outside the 176-pixel-wide screen: -25 on the left when
            // flipped, and 201 = 176 + 25 on the right otherwise.
            targetX3 = flipped ? -25 : 201;
            targetY = 110;
            // Fixed-point 16.16 position of the actor's free side: 983040 is 15 pixels along dirDx
            // and 491520 is 7.5 pixels along dirDy. The shift by 16 turns the sum back into
            // pixels.
            int ax = activeActor.fixedX + BattleUnit.dirDx(activeSlot) * 983040 + BattleUnit.dirDy(activeSlot) * 491520 >> 16;
            // Duration in frames is the horizontal distance divided by 6, at least 1. For example,
            // ax = 100 with target 201 gives 101 / 6 = 16 frames.
            transitionTotal = (targetX3 - ax < 0 ? -(targetX3 - ax) : targetX3 - ax) / 6;
            if (transitionTotal == 0) {
                transitionTotal = 1;
            }
            transitionTimer = transitionTotal;
            transitionStage = 1;
            // Show the dialog cells with matching flip
            int spriteFlip = flipped ? 1 : 0;
            setSpriteFrame(dialogTop, spriteFlip, 2);
            setSpritePos(dialogTop, targetX3, targetY);
            setSpriteVisible(dialogTop, true);
            setSpriteFrame(dialogBottom, activeLevel, 2);
            setSpriteVisible(dialogBottom, true);
        }
    }

    public static final void beginTransition(int y, boolean flip) {
        if (transitionStage != 0) {
            return;
        }
        // Stage 4 only moves the top cell straight across between the two offscreen points at
        // height y, with no unit involved. It is ignored while another animation runs.
        transitionStage = 4;
        flipped = flip;
        transitionTimer = msToFrames(3000);
        transitionTotal = transitionTimer;
        // The start and target lie on opposite edges: when flipped, the move goes from -25 to 201,
        // otherwise from 201 to -25.
        targetX3 = !flipped ? -25 : 201;
        startX = flipped ? -25 : 201;
        startY = y;
        targetY = y;
        int spriteFlip = flipped ? 1 : 0;
        setSpriteFrame(dialogTop, spriteFlip, 2);
        setSpritePos(dialogTop, targetX3, targetY);
        setSpriteVisible(dialogTop, true);
    }

    public static final void updateTransition() {
        // Event 28 requests a turn; if one is already animating, startTurn only queues it.
        if (consumeEvent(28)) {
            startTurn();
        }
        if (transitionStage == 0 && queuedTurns > 0) {
            queuedTurns--;
            startTurn();
        }
        if (transitionStage != 0) {
            // Update animation position
            int progress = 0;
            if (transitionStage == 1) {
                // While the actor has not acted and its side is still free, the target follows the
                // actor each frame. Otherwise the approach is cut short by beginReturn.
                if (activeActor.actionDelay < 0 && activeActor.children[activeSlot] == null) {
                    // Track the actor's free side
                    int nx = activeActor.fixedX + BattleUnit.dirDx(activeSlot) * 983040 + BattleUnit.dirDy(activeSlot) * 491520;
                    // Vertical offset is -851968, which is 13 pixels upward in 16.16 along dirDy;
                    // the dirDx term contributes nothing.
                    int ny = activeActor.fixedY + BattleUnit.dirDx(activeSlot) * 0 + BattleUnit.dirDy(activeSlot) * -851968;
                    startX = nx >> 16;
                    startY = ny >> 16;
                    // In stage 1 progress counts down from transitionTotal, while stages 3 and 4
                    // count up from 0. The same formula therefore runs the motion in opposite
                    // directions. Stage 2 keeps progress at 0.
                    progress = transitionTimer;
                } else {
                    beginReturn();
                }
            }
            if (transitionStage == 3 || transitionStage == 4) {
                progress = transitionTotal - transitionTimer;
            }
            // Ease-in-out from start to target
            int eased = 65536 - sinLookup(256 - (progress << 8) / transitionTotal);
            animX = startX - (((startX - targetX3) * eased) >> 16);
            animY = startY - (((startY - targetY) * eased) >> 16);
            setSpritePos(dialogTop, animX, animY);
            setSpritePos(dialogBottom, animX, animY);
            transitionTimer--;
            if (transitionTimer <= 0) {
                switch (transitionStage) {
                    case 1:
                        // Arrived at actor -- short pause
                        transitionStage = 2;
                        transitionTotal = 3;
                        transitionTimer = 3;
                        break;
                    case 2:
                        // Pause done -- place the unit and return to the edge
                        transitionStage = 3;
                        targetX3 = (!flipped) ? -25 : 201;
                        targetY = 110;
                        // The return duration is again the horizontal distance divided by 6,
                        // measured from where the cell is now.
                        transitionTimer = ((animX - targetX3 < 0 ? -(animX - targetX3) : animX - targetX3) / 6);
                        transitionTotal = transitionTimer;
                        BattleUnit spawned = BattleUnit.allocUnit();
                        spawned.kind = activeLevel;
                        // The new unit takes the chosen kind and is attached to the actor on the
                        // side that was chosen in startTurn.
                        placeUnitNear(spawned, activeActor, activeSlot);
                        setSpriteVisible(dialogBottom, false);
                        break;
                    case 3:
                    case 4:
                        // Animation complete
                        setSpriteVisible(dialogTop, false);
                        transitionStage = 0;
                        activeActor = null;
                        // Events 29 and 41 signal that the animation is finished; after this the
                        // stage is 0, so a queued turn can start on the next update.
                        pushEvent(29);
                        pushEvent(41);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only acts during stage 1. It drops the carried unit where the cell is now, instead of
     * attaching it to the actor, and then heads back to the edge.
     */
    public static final void beginReturn() {
        if (transitionStage == 1) {
            transitionStage = 3;
            startX = animX;
            startY = animY;
            targetX3 = (!flipped) ? -25 : 201;
            targetY = 110;
            transitionTimer = ((animX - targetX3 < 0 ? -(animX - targetX3) : animX - targetX3) / 6);
            transitionTotal = transitionTimer;
            // Drop a unit at the current position
            BattleUnit placed = BattleUnit.allocUnit();
            placed.kind = activeLevel;
            // Owner -2 and flag 0x100000 mark the dropped unit. An owner other than -1 still
            // counts for isSelectable.
            placed.owner = -2;
            placed.setPosition(animX, animY);
            placed.flags |= 0x100000;
            setSpriteVisible(dialogBottom, false);
        }
    }

    public static final void handleTouch(BattleUnit unit) {
        // Hit box is 40 by 20 pixels centred on the animated cell, so it spans animX - 20 to animX
        // + 20 and animY - 10 to animY + 10.
        if (transitionStage != 0 && unit.inRect(animX - 20, animY - 10, 40, 20)) {
            setSpriteFrame(dialogTop, flipped ? 3 : 2, 1);
            setSpriteAnimRange(dialogTop, flipped ? 1 : 0, 2);
            // Outside stage 1 beginReturn does nothing, but the cell animation change,
            // scheduleAction and addScore still run.
            beginReturn();
            BattleUnit.scheduleAction(unit, 0, false);
            addScore(0);
        }
    }

    /**
     * As with readLevelData, fields are read in strict order, and any exception stops parsing
     * without a report.
     */
    public static final void readSettings(DataInputStream stream) {
        try {
            levelKind = stream.readInt();
            levelSubKind = stream.readByte();
            // The first group's weight is fixed at 100, and only the other two come from the
            // stream.
            groupWeights[0] = 100;
            groupWeights[1] = stream.readByte();
            groupWeights[2] = stream.readByte();
            fontSize = stream.readByte();
            for (int i = 0; i < 3; i++) {
                groupCounts[i] = msToFrames(stream.readInt());
            }
            lineA = stream.readByte();
            lineB = stream.readByte();
            damagePerHit = stream.readByte();
            lineTotal = msToFrames(stream.readInt());
            iconIndex = stream.readByte();
            bonusCountB = stream.readByte();
            bonusCountA = stream.readByte();
            pointCount = stream.readInt();
            for (int i = 0; i < pointCount; i++) {
                // Coordinates are stored in thousandths of the screen and scaled to 176 by 220
                // pixels. For example, 500 and 500 become 88 and 110, the screen centre.
                pathX[i] = (stream.readShort() * 176) / 1000;
                pathY[i] = (stream.readShort() * 220) / 1000;
            }
            for (int i = 0; i < 3; i++) {
                groupSizes[i] = stream.readInt();
                for (int j = 0; j < groupSizes[i]; j++) {
                    groupTypes[i][j] = stream.readByte();
                    groupX[i][j] = stream.readShort();
                    groupY[i][j] = stream.readShort();
                    groupA[i][j] = stream.readByte();
                    groupB[i][j] = stream.readByte();
                    groupC[i][j] = stream.readByte();
                }
            }
            pathCount = stream.readInt();
            for (int i = 0; i < pathCount; i++) {
                laneSpawnX[i] = (stream.readShort() * 176) / 1000;
                laneSpawnY[i] = (stream.readShort() * 220) / 1000;
            }
            readGroups(stream);

            // Resets the wave progress before advanceWaveStep runs. The extra scaled 3500 is then
            // added to whatever bonusLimit holds after that call.
            nextState = 0;
            levelPercent = 100;
            targetPercent = 100;
            stepCount = 0;
            lastKind = -1;
            advanceWaveStep();
            bonusLimit += msToFrames(3500);

            nextSlotIndex = -1;
            for (int i = 0; i < pathCount; i++) {
                // Every lane starts with a cooldown of 8.
                laneCooldowns[i] = 8;
            }
            isBossWave = false;

            // Level kinds 83 and 84 get their own speed and vertical hit range; all other kinds
            // use 15 and 21.
            if (levelKind == 83) {
                moveSpeed = 20;
                hitRangeY = 18;
            } else if (levelKind == 84) {
                moveSpeed = 27;
                hitRangeY = 19;
            } else {
                moveSpeed = 15;
                hitRangeY = 21;
            }
        } catch (Exception _ex) {
        }
    }

    public static final void readGroups(DataInputStream stream) {
        try {
            groupCountX = stream.readByte();
            flagMask = 0;
            for (int i = 0; i < groupCountX; i++) {
                int n = stream.readInt();
                slotTargets[i] = n;
                for (int j = 0; j < n; j++) {
                    stepTypes[i][j] = stream.readByte();
                    stepSubtypes[i][j] = stream.readByte();
                    stepFlags[i][j] = stream.readByte();
                    stepMasks[i][j] = stream.readShort();
                    // Builds a bitmask of the flag values used by any step. For example, steps
                    // with flags 0, 2 and 2 give mask 0b101 = 5.
                    flagMask |= 1 << stepFlags[i][j];
                }
            }
            flagBits = bitCount(flagMask);
        }
        catch (Exception _ex) {}
    }

    /**
     * Creates one BattleUnit per step of the group. Only the first unit gets the 0x8000 flag and
     * the given fixed-point position, and each unit adds its step's mask bits to its flags.
     */
    public static final void spawnGroup(int groupIndex, int laneIndex, int x, int y) {
        int n = slotTargets[groupIndex];
        for (int i = 0; i < n; i++) {
            BattleUnit u = BattleUnit.allocUnit();
            if (i == 0) {
                u.flags |= 0x8000;
                u.fixedX = x;
                u.fixedY = y;
            }
            byte type = stepTypes[groupIndex][i];
            byte subtype = stepSubtypes[groupIndex][i];
            // The step's flag byte becomes the unit kind, and it is the same value that readGroups
            // collected into flagMask.
            u.kind = stepFlags[groupIndex][i];
            u.flags |= stepMasks[groupIndex][i];
            addUnit(u, laneIndex, type, subtype);
            u.flags |= 0x800000;
            u.savePosition();
            u.updateGridCell();
            u.drawState = 42;
            // The animation start is offset by two per unit, so units 0, 1 and 2 start at 0, 2 and
            // 4.
            u.startAnim(i * 2); // staggered start
        }
        // Reset the lane
        Lane q = slots[laneIndex];
        // After the units are added, the lane is emptied by moving head to tail and clearing count
        // and cursor.
        q.prevCount = q.unitCount;
        q.pushCount = 0;
        q.tick = 0;
    }

    // =======================================================================
    // Selector UI
    // =======================================================================
    public static final void initSelector() {
        // The level sprite is loaded on first use and kept until releaseSelector.
        if (levelSprite == null) {
            levelSprite = loadSprite(levelKind, levelSubKind);
        }
        cursorUnit = allocSpriteSimple(levelSprite, levelSubKind, 88, 110, 0, 3, 2, false);
    }

    public static final void releaseSelector() {
        // The cursor cell is cleared only together with the sprite, so calling this twice does
        // nothing the second time.
        if (levelSprite != null) {
            levelSprite.release();
            levelSprite = null;
            cursorUnit = null;
        }
    }

    /*
    * Runs the game logic on static state that every method shares. A per-frame state machine,
    * updateGameplay, moves the cursor cell between path points and reacts to units near it, to
    * contacts with enemies and to the two bars running out. The level loader reads a binary stream
    * into per-level tables, then spawns rows of units and a row of eleven option sprites whose values
    * come from buildWaveLayout. updateLevelRun and updateDefeatAnimation move the level forward and
    * animate that row. loadLevelData must run before anything reads the per-level arrays, and
    * releaseLevelData sets them to null again.
    */
    public static int auxCounter;
    static byte[][] slotMarks = new byte[5][5];
    public static int rewardLevel;
    public static int rewardScale;
    public static int rewardOffset;
    /**
     * The group arrays below are indexed [barColorIndex][lastKind], giving 3 groups of at most 12
     * steps; groupSizes gives how many steps each group uses.
     */
    static int[] groupSizes = new int[3];
    /**
     * onPlayerHit compares barValueA against these to choose barColorIndex, which in turn selects
     * the step group and the pause length.
     */
    static int[] difficultyThresholds = new int[3];
    public static int escapePenalty;
    public static int levelLength;
    public static boolean isRowMoving;
    public static boolean isRestored;

    public static final void updateGameplay() {
        int stateChanged;
        // All gameplay logic, including lane spawning, runs only while phase is 1.
        if (phase != 1) {
            return;
        }

        // A test on barValueA comes first, so when both bars are empty in the same frame the game
        // enters state 9, not 10.
        if (!gameOver && barValueA <= 0) {
            pushEvent(50);
            stepState = 9;
        } else if (!gameOver && barValueB <= 0) {
            pushEvent(51);
            stepState = 10;
        }

        // stateChanged is 1 only on the first frame after a state switch, so entry actions in
        // states 3 to 7 run once each.
        stateChanged = (prevStepState != stepState) ? 1 : 0;
        prevStepState = stepState;

        switch (stepState) {
            case 0: {
                int spriteFrame = canRetreat ? 11 : 0;
                setSpriteLoop(cursorUnit, spriteFrame);

                camTargetX = pathX[startPointIndex];
                camTargetY = pathY[startPointIndex];

                // Post-decrement: with bonusLimit 3 the tests see 3, 2, 1 and then 0, so the
                // cursor waits four frames before moving.
                if (bonusLimit-- <= 0) {
                    stepState = 1;
                }
                break;
            }

            case 1: {
                int spriteFrame = canRetreat ? 12 : 1;
                setSpriteLoop(cursorUnit, spriteFrame);

                // waveCleared limits detection to one hit per path step; the last lane whose unit
                // lies within 3 of camTargetX wins, and laneIndex takes that unit's owner.
                if (!waveCleared && !BattleUnit.enemyPresent) {
                    BattleUnit hitUnit = null;
                    int hitRange = 3;

                    for (int laneI = 0; laneI < pathCount; laneI++) {
                        BattleUnit unit = slots[laneI].leader;
                        if (unit != null
                                && unit.x >= camTargetX - hitRange
                                && unit.x <= camTargetX + hitRange) {
                            hitUnit = unit;
                            laneIndex = unit.owner;
                        }
                    }

                    if (hitUnit != null) {
                        waveCleared = true;

                        // rewardThreshold is compared with nextRandom(100), so a larger threshold
                        // makes the jump to nextState more likely; returnState records where to
                        // come back once actionTimer expires.
                        if (rewardThreshold >= nextRandom(100)) {
                            returnState = stepState;
                            actionTimer = 12;
                            stepState = nextState;
                        }
                    }
                }

                if (stepProgress >= stepLength) {
                    advanceWaveStep();
                } else {
                    // Linear interpolation with the multiply before the divide; for a start x of
                    // 10, an end x of 50, a stepLength of 8 and a stepProgress of 2, the result is
                    // 40*2/8 + 10 = 20.
                    camTargetX = (pathX[endPointIndex] - pathX[startPointIndex]) * stepProgress / stepLength;
                    camTargetX += pathX[startPointIndex];

                    camTargetY = (pathY[endPointIndex] - pathY[startPointIndex]) * stepProgress / stepLength;
                    camTargetY += pathY[startPointIndex];

                    stepProgress++;
                }
                break;
            }

            case 2: {
                if (isBossWave == false) {
                    setSpriteLoop(cursorUnit, 7);
                }

                // Hit-stun: a pauseTimer of 2 expires on the fourth frame (2, 1, 0, then -1 < 0).
                // Leaving the state restores the canRetreat value saved by onPlayerHit.
                if (pauseTimer-- < 0) {
                    canRetreat = prevCanRetreat;
                    stepState = resumeState;
                    isBossWave = false;
                }
                break;
            }

            case 3: {
                setSpriteLoop(cursorUnit, 2);

                if (stateChanged != 0) {
                    slots[laneIndex].highlighted = true;
                }

                if (actionTimer-- < 0) {
                    stepState = returnState;
                }
                break;
            }

            case 4: {
                setSpriteLoop(cursorUnit, 3);

                // On entry the state posts event 28, then waits in later frames until event 29 can
                // be consumed.
                if (stateChanged != 0) {
                    pushEvent(28);
                } else if (consumeEvent(29)) {
                    stepState = returnState;
                }
                break;
            }

            case 5: {
                setSpriteLoop(cursorUnit, 4);

                if (stateChanged != 0) {
                    // Re-rolls the kinds of randomly picked active units; the same unit can be
                    // picked twice. drawState keeps the old kind, nthBitIndex picks the (rnd+1)-th
                    // set bit of flagMask as the new kind, and count<<2 staggers the animations.
                    int count = randomRange(bonusCountA, bonusCountB);
                    while (count-- > 0) {
                        BattleUnit unit = BattleUnit.activeUnits[nextRandom(BattleUnit.activeCount)];
                        if (unit != null) {
                            unit.drawState = unit.kind;
                            int rnd = nextRandom(flagBits);
                            unit.kind = nthBitIndex(flagMask, rnd + 1);
                            unit.startAnim(count << 2);
                        }
                    }
                }

                if (actionTimer-- < 0) {
                    stepState = returnState;
                }
                break;
            }

            case 6: {
                setSpriteLoop(cursorUnit, 4);

                if (stateChanged != 0) {
                    // The same re-roll, applied to the first units of the lane that scored the hit
                    // in state 1, between 2 and unitCount of them.
                    int laneIdx = laneIndex;
                    Lane lane = slots[laneIdx];
                    int count = randomRange(2, lane.unitCount);
                    for (int i = 0; i < count; i++) {
                        BattleUnit unit = lane.units[i];
                        if (unit != null) {
                            unit.drawState = unit.kind;
                            int rnd = nextRandom(flagBits);
                            unit.kind = nthBitIndex(flagMask, rnd + 1);
                            unit.startAnim(i << 2);
                        }
                    }
                }

                if (actionTimer-- < 0) {
                    stepState = returnState;
                }
                break;
            }

            case 7: {
                setSpriteLoop(cursorUnit, 5);

                if (stateChanged != 0) {
                    pushEvent(44);
                }

                if (actionTimer-- < 0) {
                    stepState = returnState;
                }
                break;
            }

            case 8: {
                setSpriteLoop(cursorUnit, 13);

                // Entered after contact with an enemy; it returns to the state saved in
                // deathReturnState, not to resumeState.
                if (pauseTimer-- < 0) {
                    canRetreat = prevCanRetreat;
                    stepState = deathReturnState;
                }
                break;
            }

            case 9:
                setSpriteLoop(cursorUnit, 10);
                break;

            case 10:
                setSpriteLoop(cursorUnit, 9);
                break;
        }

        // The cursor is repositioned every frame, after whichever state ran.
        setSpritePos(cursorUnit, camTargetX, camTargetY);

        // Once the game is over, or in state 9, lanes stop spawning and enemy contacts are
        // ignored.
        if (gameOver || stepState == 9) {
            return;
        }

        for (int laneNo = 0; laneNo < pathCount; laneNo++) {
            // An idle lane arms its cooldown with lineTotal only while it is not empty; a counting
            // lane spawns exactly when the count reaches zero.
            if (laneCooldowns[laneNo] == 0) {
                if (slots[laneNo].engaged) {
                    laneCooldowns[laneNo] = lineTotal;
                }
            } else if (laneCooldowns[laneNo] > 0 && --laneCooldowns[laneNo] == 0) {
                spawnLaneUnit(laneNo);
            }

            // Only enemies of kind 5 without cell flag 8 collide, and not during state 8, so one
            // contact cannot retrigger while the cursor is stunned.
            if (enemyUnits[laneNo] != null
                    && enemyUnits[laneNo].anim == 5
                    && (enemyUnits[laneNo].status & 8) == 0
                    && stepState != 8) {
                Cell enemy = enemyUnits[laneNo];
                short enemyY = enemy.y;
                int bottom = enemyY + enemy.rectH;
                int top = camTargetY - hitRangeY;
                int bottomLimit = camTargetY + hitRangeY;
                // The test passes when the enemy's top or bottom edge lies strictly inside the
                // band of hitRangeY around camTargetY; the horizontal test below uses fontSize
                // around camTargetX in the same way.
                boolean verticalHit = (enemyY > top && enemyY < bottomLimit) || (bottom > top && bottom < bottomLimit);
                if (verticalHit) {
                    short enemyX = enemy.x;
                    int right = enemyX + enemy.rectW;
                    int left = camTargetX - fontSize;
                    int rightLimit = camTargetX + fontSize;
                    boolean horizontalHit = (enemyX > left && enemyX < rightLimit) || (right > left && right < rightLimit);
                    if (horizontalHit) {
                        // The enemy slot is cleared so the contact counts once, and the stun
                        // length depends on the current bar colour.
                        enemyUnits[laneNo] = null;
                        pauseTimer = groupCounts[barColorIndex];
                        deathReturnState = stepState;
                        stepState = 8;
                    }
                }
            }
        }
    }

    public static final void onPlayerHit(int damage) {
        barValueA -= damage;

        // The loop never resets barColorIndex, so it ends on the highest index whose threshold is
        // at least barValueA, and it keeps its old value when none match; with thresholds
        // {60,30,10} and barValueA 25 it becomes 1.
        for (int i = 0; i < 3; i++) {
            if (barValueA <= difficultyThresholds[i]) {
                barColorIndex = i;
            }
        }

        pauseTimer = groupCounts[barColorIndex];

        // When the hit arrives during state 8, the cursor resumes where state 8 would have
        // returned. If state 8 itself interrupted state 2, resumeState is left alone so that state
        // 2 never resumes into itself.
        if (stepState != 8 || deathReturnState != 2) {
            resumeState = (stepState == 8) ? deathReturnState : stepState;
        }

        stepState = 2;
        prevCanRetreat = canRetreat;
        canRetreat = false;
        needRedraw = true;
    }

    public static final void checkTowerHit(BattleUnit unit) {
        if (stepState == 9) {
            return;
        }

        // Tests the unit against a square of side hitboxSize centred on the cursor, and only while
        // camTargetY + hitRangeY exceeds 17.
        int size = hitboxSize;
        int half = size >> 1;

        if (unit.inRect(camTargetX - half, camTargetY - half, size, size)
                && camTargetY + hitRangeY > 17) {
            // The cursor catches the unit when it cannot retreat and is not stunned, or while it
            // is in hit-stun state 2; otherwise the unit damages or stuns it.
            boolean catchesUnit = (!canRetreat && stepState != 8) || stepState == 2;

            if (catchesUnit) {
                byte kind = cursorUnit.anim;
                // Kind 7 is shown with animation 0 and marks a boss wave, which keeps state 2 from
                // changing the cursor sprite until pauseTimer runs out.
                if (kind == 7) {
                    kind = 0;
                    isBossWave = true;
                    pauseTimer = groupCounts[barColorIndex];
                }
                setSpriteFrame(cursorUnit, 6, 1);
                setSpriteAnimRange(cursorUnit, kind, 2);

                // A caught unit takes owner -2, loses half its horizontal speed and all of its
                // vertical speed, and gets flag 0x100000.
                unit.owner = -2;
                unit.velX >>= 1;
                unit.velY = 0;
                unit.flags |= 0x100000;
            } else {
                // With no damage configured, a hit stuns the cursor through state 8 and no bar
                // value is lost.
                if (damagePerHit > 0) {
                    onPlayerHit(damagePerHit);
                } else {
                    pauseTimer = groupCounts[barColorIndex];
                    deathReturnState = stepState;
                    stepState = 8;
                }

                BattleUnit.scheduleAction(unit, 0, false);
            }
        }
    }

    public static final void applyUnitDamage(BattleUnit unit) {
        // Frees the slot of the unit's owner and charges escapePenalty to barValueB; when that bar
        // reaches zero updateGameplay enters state 10.
        evacuateSlot(unit.owner);
        barValueB -= escapePenalty;
    }

    public static final void clearStage() {
    }

    public static final void spawnLaneUnit(int laneI) {
        // nextSlotIndex cycles through 0 to groupCountX - 1, so groupCountX must be positive. The
        // lane spawn point is passed in 16.16 fixed point.
        nextSlotIndex++;
        nextSlotIndex %= groupCountX;

        int spawnX = laneSpawnX[laneI];
        int spawnY = laneSpawnY[laneI];
        int slotTarget = slotTargets[nextSlotIndex];

        spawnGroup(nextSlotIndex, laneI, spawnX << 16, spawnY << 16);
    }

    public static final void advanceWaveStep() {
        int laneI = barColorIndex;

        // The first step, marked by lastKind being -1, starts at point 0; each later step starts
        // where the previous one ended, so consecutive steps form a continuous path.
        startPointIndex = (lastKind == -1) ? 0 : endPointIndex;

        lastKind++;
        // The step index wraps within the size of the current group; if barColorIndex has changed
        // since the last step, the new group is entered at the wrapped index.
        lastKind %= groupSizes[laneI];

        endPointIndex = groupTypes[laneI][lastKind];
        stepState = 0;
        nextState = groupA[laneI][lastKind];
        waveKind = groupB[laneI][lastKind];
        rewardThreshold = groupC[laneI][lastKind];
        bonusLimit = msToFrames(groupX[laneI][lastKind]);
        stepProgress = 0;
        stepLength = msToFrames(groupY[laneI][lastKind]);
        waveCleared = false;
        // Steps whose waveKind is 0 let the cursor retreat, which checkTowerHit treats as not
        // catching.
        canRetreat = (waveKind == 0);
    }

    public static final void loadLevelData(DataInputStream stream) {
        try {
            // Stream layout: a count of initial row spawns, then a level count, then one record
            // per level with the fields read below in this order. All arrays hold 20 levels, so
            // levelLength must not exceed 20.
            byte initialSpawns = stream.readByte();
            levelLength = stream.readInt();

            levelTable = new byte[20];
            levelRows = new byte[20];
            levelCols = new byte[20];
            levelSteps = new byte[20];

            unitXs = new byte[20];
            unitYs = new byte[20];
            unitTypes = new int[20];

            initialDelays = new byte[20];
            delayResets = new byte[20];
            delayIncrements = new byte[20];

            rewardLevels = new byte[20];
            rewardScales = new byte[20];
            rewardOffsets = new byte[20];

            waveData = new byte[20][];
            waveLimits = new byte[20][6];
            waveRanges = new byte[20][4];

            for (int i = 0; i < levelLength; i++) {
                levelTable[i] = stream.readByte();
                levelRows[i] = stream.readByte();
                levelCols[i] = stream.readByte();
                levelSteps[i] = stream.readByte();

                // The two int fields pass through msToFrames and are kept as bytes.
                unitXs[i] = (byte) msToFrames(stream.readInt());
                unitYs[i] = (byte) msToFrames(stream.readInt());

                unitTypes[i] = stream.readInt();

                initialDelays[i] = stream.readByte();
                delayResets[i] = stream.readByte();
                delayIncrements[i] = stream.readByte();

                rewardLevels[i] = stream.readByte();
                rewardScales[i] = stream.readByte();
                rewardOffsets[i] = stream.readByte();

                // A variable-length byte block, preceded by its int length.
                int waveLength = stream.readInt();
                waveData[i] = new byte[waveLength];

                for (int j = 0; j < waveLength; j++) {
                    waveData[i][j] = stream.readByte();
                }

                // waveRanges and waveLimits are read as ascending thresholds, which findTableIndex
                // searches.
                waveRanges[i][0] = stream.readByte();
                waveRanges[i][1] = stream.readByte();
                waveRanges[i][2] = stream.readByte();
                waveRanges[i][3] = stream.readByte();

                waveLimits[i][0] = stream.readByte();
                waveLimits[i][1] = stream.readByte();
                waveLimits[i][2] = stream.readByte();
                waveLimits[i][3] = stream.readByte();
                waveLimits[i][4] = stream.readByte();
                waveLimits[i][5] = stream.readByte();
            }

            levelIndex = 0;
            levelAttempts = 0;
            bonusWaveFlag = 0;
            stepCount = 0;

            // Creates the first row of eleven units at x = -5 to 5. Only the centre unit gets the
            // fixed position (81, 11), because createSprite applies fixed coordinates only when x
            // and y are both zero.
            createSprite(42, 0, 0, 0, 0x800100, 81, 11);

            for (int i = 1; i <= 5; i++) {
                createSprite(42, 0, i, 0, 0x800100, 0, 0);
                createSprite(42, 0, -i, 0, 0x800100, 0, 0);
            }

            waveCounter = 0;
            // Level 0 must be loaded before the initial spawns, because spawnWaveUnits reads its
            // delay and type tables.
            loadLevel(0);

            for (int i = 0; i < initialSpawns; i++) {
                spawnWaveUnits();
            }

            Sprite sprite = getSpriteOrLoad(68);

            waveLayout = new int[11];
            buildWaveLayout();

            optionMenus = new Cell[11];
            rowStages = new byte[11];

            // Built from the last index down, each sprite starting hidden at stage 0 with the
            // value buildWaveLayout chose for it.
            for (int i = 10; i >= 0; i--) {
                optionMenus[i] = allocSpriteSimple(sprite, 0, 118, 204, waveLayout[i], 2, 2, true);

                setSpriteVisible(optionMenus[i], false);
                rowStages[i] = 0;
            }

            rowY = 13;
            // levelRows must be nonzero; with 3 rows, rowSpacing is 11/3 + 1 = 4, and activeRows
            // starts at -4.
            rowSpacing = 11 / levelRows[levelIndex] + 1;
            activeRows = -rowSpacing;

            handleStageClear = 3;

            // The scratch image and pixel array exist only around the renderImage call that builds
            // icon 5, and are released right after it.
            scratchImage = Image.createImage(176, 18);
            backPixels = new int[176 * 18];

            icons[5] = renderImage(3851, 1, 0);

            scratchImage = null;
            backPixels = null;

        } catch (Exception e) {
        }
    }

    public static final int findTableIndex(int tableKind, int value) {
        // Table kind 0 selects waveRanges and any other value selects waveLimits, both for the
        // current level.
        byte[] table = (tableKind == 0) ? waveRanges[levelIndex] : waveLimits[levelIndex];

        int length = table.length;
        int mid = length >> 1;

        // Walks from the middle toward the bracket that holds value and returns mid when
        // table[mid-1] < value < table[mid], or on an exact match. For {10,30,60,90} and 45 it
        // returns 2; for 5 or 95 the walk reaches 0 or the length and the method returns 0.
        while (mid != 0 && mid != length) {
            if (value < table[mid]) {
                if (value > table[mid - 1]) {
                    return mid;
                }

                mid--;
            } else if (value == table[mid]) {
                return mid;
            } else {
                mid++;
            }
        }

        return 0;
    }

    // Fills the 11-slot row with runs of three equal values, then pairs, then single random values.
    public static final void buildWaveLayout() {
        // The first table gives how many runs of three to place and the second how many pairs.
        int tripleRows = findTableIndex(0, nextRandom(100));
        int pairRows   = findTableIndex(1, nextRandom(100));

        int tripleCells = tripleRows * 3;
        int pairCells   = pairRows * 2;

        // Pairs are capped to the cells the triples leave free; two triples use 6 cells, leaving
        // 5, so the pairs are clamped to 2.
        if ((pairRows << 1) > 11 - tripleCells) {
            pairRows = (11 - tripleCells) >> 1;
        }

        // start bounds where the next triple may begin, and grows by 3 after each one so the
        // remaining triples still fit in the 11 cells.
        int start = 12 - tripleCells;
        int pos   = 0;
        int mask  = 0;

        for (int r = 0; r < tripleRows; r++) {
            int value = nextRandom(levelTable[levelIndex]);
            pos += nextRandom(start - pos);

            // mask tracks occupied cells as bits 0 to 10.
            mask |= 7 << pos;

            waveLayout[pos++] = value;
            waveLayout[pos++] = value;
            waveLayout[pos++] = value;

            start += 3;
        }

        for (int r = 0; r < pairRows; r++) {
            int value = nextRandom(levelTable[levelIndex]);
            int slot;

            // Linear probe from a random cell to the first free one, wrapping at 11.
            for (slot = nextRandom(11); (mask & (1 << slot)) != 0; slot = (slot + 1) % 11) {
            }

            mask |= 1 << slot;

            // The second cell of a pair wraps from 10 to 0.
            waveLayout[slot++] = value;
            if (slot == 11) {
                slot = 0;
            }
            mask |= 1 << slot;

            waveLayout[slot] = value;
        }

        // Any cell still clear in the 11-bit mask gets an independent random value.
        if ((mask ^ 0x7FF) != 0) {
            for (int r = 0; r < 11; r++) {
                if ((mask & (1 << r)) == 0) {
                    waveLayout[r] = nextRandom(levelTable[levelIndex]);
                }
            }
        }
    }

    public static final void rebuildWaveRow() {
        buildWaveLayout();

        // Each option sprite takes its new value as frame, is parked hidden at the start point the
        // defeat animation begins from, and has its movement stage reset.
        for (int i = 10; i >= 0; i--) {
            setSpriteFrame(optionMenus[i], waveLayout[i], 2);
            setSpritePos(optionMenus[i], bubbleX + 30, (bubbleY + 2) - 18);

            setSpriteVisible(optionMenus[i], false);

            rowStages[i] = 0;
        }

        // rowY becomes 13 when waveCounter is odd and 20 when it is even, matching the half-cell
        // shift between alternate rows.
        rowY = 13 + ((((waveCounter & 1) != 0) ? 1 : 0) != 0 ? 0 : 7);
    }

    public static final BattleUnit createSprite(int kind,
                                                int group,
                                                int x,
                                                int y,
                                                int flags,
                                                int fixedXIn,
                                                int fixedYIn) {
        BattleUnit unit = BattleUnit.allocUnit();

        // When both x and y are zero, the pixel coordinates are stored as 16.16 fixed point and
        // flag 0x8000 is set; otherwise fixedXIn and fixedYIn are ignored.
        if (x == 0 && y == 0) {
            unit.flags |= 0x8000;
            unit.fixedX = fixedXIn << 16;
            unit.fixedY = fixedYIn << 16;
        }

        unit.kind = kind;
        addUnit(unit, group, x, y);

        unit.flags |= flags;
        unit.savePosition();
        unit.updateGridCell();

        return unit;
    }

    public static final void spawnWaveUnits() {
        handleStageClear = 3;
        needsRedraw = true;
        BattleUnit.rebuildPending = true;

        // Alternate rows are shifted by one column: on odd counters the new row spans x = -6 to 4
        // instead of -5 to 5.
        int flip = ((waveCounter & 1) != 0) ? 1 : 0;

        BattleUnit oldUnit = slots[0].leader;
        int offset = (flip != 0) ? -1 : 0;
        BattleUnit newUnit = createSprite(42, 0, offset, 1, 0x800100, 88, 20);

        for (int i = 1; i <= 5; i++) {
            createSprite(42, 0, offset + i, 1, 0x800100, 88, 20);
            createSprite(42, 0, offset - i, 1, 0x800100, 88, 20);
        }

        // The centre of the new row replaces slots[0].leader, and the fixed-position flag moves from
        // the old centre to it.
        slots[0].leader = newUnit;
        oldUnit.flags &= ~0x8000;

        newUnit.flags |= 0x8000;
        newUnit.fixedX = oldUnit.fixedX;
        newUnit.fixedY = oldUnit.fixedY;

        // 458752 is 7 << 16, so the anchor moves 7 pixels left on odd rows and 7 right on even
        // ones.
        newUnit.fixedX += (flip != 0) ? -458752 : 458752;

        // spawnTimer grows by the level's increment on every row; once it beats nextRandom(100), a
        // block is placed and the timer drops back to the reset value.
        spawnTimer += delayIncrements[levelIndex];

        int spawned = 0;
        int blockMask = 0;

        if (spawnTimer > nextRandom(100)) {
            spawnTimer = delayResets[levelIndex];

            int steps;
            // The count of blocked columns starts at 1 and grows only while nextRandom(4) returns
            // 0, capped below levelCols.
            for (steps = 1; steps < levelCols[levelIndex]; steps++) {
                if (nextRandom(4) != 0) {
                    break;
                }
            }

            int mask2 = 2047;
            int k = 0;

            while (steps-- > 0) {
                // Each pass clears one randomly chosen set bit of the 11-bit mask; the inverted
                // mask then has bits set for the chosen columns.
                mask2 ^= 1 << nthBitIndex(mask2, nextRandom(11 - k) + 1);
                k++;
            }

            blockMask = ~mask2;
        }

        for (int i = 0; i < BattleUnit.activeCount; i++) {
            BattleUnit other = BattleUnit.activeUnits[i];

            // On even counters, units in group 0 at formation -5 are removed and flagged with
            // 0x20000 instead of being shifted.
            if (flip == 0 && other.group == 0 && other.formation == -5) {
                removeUnit(other);
                other.flags |= 0x20000;
                continue;
            }

            if (other.group == 0 && other.owner == 0) {
                other.flags &= ~0x100;

                // formation + 5 maps columns -5 to 5 onto bits 0 to 10. Blocked columns take a
                // tile chosen through a random set bit of unitTypes; the rest take a random kind,
                // or the waveLayout value during a bonus wave.
                if ((blockMask & (1 << other.formation + 5)) != 0) {
                    int typeValue = unitTypes[levelIndex];
                    int tile = nthBitIndex(typeValue, nextRandom(bitCount(typeValue)) + 1);
                    other.kind = levelTiles[tile];
                } else if (bonusWaveFlag == 0) {
                    other.kind = nextRandom(levelTable[levelIndex]);
                } else {
                    other.kind = waveLayout[other.formation + 5];
                }
            }

            // Every unit moves down one group and takes the row's column shift, so older rows
            // follow the new one.
            other.formation -= offset;
            other.group--;
        }

        waveCounter++;
    }

    public static final void loadLevel(int levelNum) {
        // updateHiText receives the requested number before it is clamped, so the text can show a
        // level past the last one while the tables stay on the last level.
        updateHiText(levelNum);

        if (levelNum >= levelLength) {
            levelNum = levelLength - 1;
        }

        levelIndex = levelNum;
        jumpCount = 0;
        BattleUnit.missStreak = 0;
        stepCount = 0;

        // Resets spawn timing and reward parameters from the level tables; it must run after
        // loadLevelData.
        spawnTimer = initialDelays[levelIndex];

        rewardLevel = rewardLevels[levelIndex];
        rewardScale = rewardScales[levelIndex];
        rewardOffset = rewardOffsets[levelIndex];
    }

    public static final void updateLevelRun() {
        if (!(phase == 2 && !gameOver)) {
            return;
        }

        // Each pending bonus wave adds a row, restarts the option row with a fresh layout, and
        // sets activeRows to 0.
        if (bonusWaveFlag > 0) {
            spawnWaveUnits();
            bonusWaveFlag--;

            activeRows = 0;
            rebuildWaveRow();
        }

        if (BattleUnit.battleOver && BattleUnit.attackCount == levelRows[levelIndex] - 1) {
            setSpriteFrameFull(btnSound, 10, 2, true, -1, -1, 0);
            bannerTimer = 24;
            vibrate2();
        } else if (BattleUnit.attackCount >= levelRows[levelIndex]
                || (BattleUnit.activeCount == 11 && !isRowMoving)) {
            handleStageClear = 0;

            isRowMoving = true;
            animPhase = 0;

            setSpriteVisible(bannerUnit, false);
            setSpriteFrameFull(btnSound, 8, 1, true, 0, 2, 0);

            BattleUnit.attackCount = 0;
        }

        // The level advances once enough steps are counted; levelAttempts keeps growing while
        // loadLevel clamps the index to the last level.
        if (stepCount >= levelSteps[levelIndex]) {
            int newLevel = ++levelAttempts;
            loadLevel(newLevel);

            short levelUpCell = addSprite(icons[5], 0, 88, 110, 2000, 2);
            setSpriteParams(levelUpCell, 0, 0, 0, 0, 1, 0, 0, 500);

            rowSpacing = 11 / levelRows[levelIndex] + 1;
        }

        for (int i = 0; i < activeRows; i++) {
            byte stage = rowStages[i];

            // Each active row sprite is shown and moved through three targets in laneTargets, read
            // as x,y pairs at i*6 + stage*2. laneTargets must hold at least activeRows*6 entries,
            // and a negative activeRows skips the loop.
            if (stage < 3) {
                int idx = i * 6 + (stage << 1);

                setSpriteVisible(optionMenus[i], true);
                moveSprite(optionMenus[i], laneTargets[idx], laneTargets[idx + 1]);

                rowStages[i]++;
            }
        }

        // Progress as a percentage: 5 steps of 20 gives 25. levelSteps must be nonzero.
        setProgress((stepCount * 100) / levelSteps[levelIndex]);
    }

    public static final void updateDefeatAnimation() {
        if (gameMode != 3) {
            return;
        }

        // bannerTimer is set to 24 in updateLevelRun and changes the btnSound frame once, on the
        // frame it reaches zero.
        if (bannerTimer > 0 && --bannerTimer == 0) {
            setSpriteFrameFull(btnSound, 3, 2, true, -1, -1, 0);
        }

        if (!isRowMoving) {
            return;
        }

        // The row animation runs phases 0 to 7; at phase 8 it shows the banner, stops, and queues
        // a bonus wave that updateLevelRun then spawns.
        if (animPhase == 8) {
            setSpriteVisible(bannerUnit, true);
            isRowMoving = false;
            bonusWaveFlag++;
            return;
        }

        // On even counters flip is 1, so only sprites 1 to 10 move and sprite 0 stays parked.
        int flip = 1 - (waveCounter & 1);

        int startX = bubbleX + 30;
        int startY = (bubbleY + 2) - 18;

        // Both coordinates interpolate over 7 phases: y goes from startY to 11, and sprite i goes
        // from startX to rowY + i*15, reaching the target exactly at phase 7.
        int y = startY - (startY - 11) * animPhase / 7;

        for (int i = 0; i < 11 - flip; i++) {
            int x = startX + (rowY + i * 15 - startX) * animPhase / 7;
            int idx = (flip == 1) ? i + 1 : i;

            setSpritePos(optionMenus[idx], x, y);
        }

        animPhase++;
    }

    public static final void releaseLevelData() {
        // After this call every per-level array is null, so loadLevelData must run again before
        // any other level method.
        levelTable = null;
        levelRows = null;
        levelCols = null;
        levelSteps = null;

        unitXs = null;
        unitYs = null;
        unitTypes = null;

        initialDelays = null;
        delayResets = null;
        delayIncrements = null;

        rewardLevels = null;
        rewardScales = null;
        rewardOffsets = null;

        waveData = null;
        waveLimits = null;
        waveRanges = null;

        waveLayout = null;
        optionMenus = null;
        rowStages = null;
    }

    public static final void restoreSaveState(DataInputStream stream) {
        try {
            // currentRound selects the slot whose unit is placed at (88, 11) once the units are
            // loaded, so it must be a valid index into slots.
            loadedLevel = currentRound;
            BattleUnit.loadUnits(stream);
            BattleUnit.rebuildPending = true;

            BattleUnit unit = slots[loadedLevel].leader;
            if (unit != null) {
                unit.setPosition(88, 11);
            }

            // The scroll restarts from a width of 220 with step 13, and isRestored is cleared.
            screenWidth = 220;
            scrollStep = 13;
            scrollCurrentX = screenWidth;
            lastScrollPos = 220;
            isRestored = false;

            if (entryStartX[0] == 770) {
                handleStageClear = 3;
            }

        } catch (Exception e) {
        }
    }

    public static int savedPending;
    public static Sprite activePanel;
    public static boolean dialogHidden;
    public static Cell confirmMenu;
    public static byte bonusType;

    public static final void updatePanelRise() {
        if (phase != 3 || gameOver) return;

        if (scrollItem == null) {
            scrollItem = allocSpriteSimple(frameSprite, 0, 88, 220, 0, 3, 2, false);
        }
        if (BattleUnit.allUngrouped && gameMode != 4) {
            pushEvent(50);
        }
        if (isRestored && !BattleUnit.hasEffects() && !gameOver) {
            screenWidth -= scrollStep;
            isRestored = false;
            BattleUnit.rebuildPending = true;
        }
        if (BattleUnit.battleOver && BattleUnit.attackCount == fontWidths[8] - 2) {
            startAnimation(24, 1);
        }
        if (BattleUnit.battleOver && BattleUnit.attackCount == fontWidths[8] - 1) {
            startAnimation(36, 1);
        }
        if (BattleUnit.attackCount >= fontWidths[8]) {
            isRestored = true;
            BattleUnit.attackCount = 0;
            animTarget = 0;
        }
        setProgress((viewWidth - 11) * 100 / barMax);
        currentScreen = -1;
        int y = screenWidth;
        // shake the panel up and down while the animation runs
        if (animTarget > 0) {
            y += (animTarget & 1) == 0 ? shakeAmplitude : -shakeAmplitude;
            animTarget--;
        }
        bubbleY = btnQuitY = btnSoundY = btnMenuY = btnPlayY = y;
        setSpritePos(scrollItem, 88, y);
        needsRedraw |= y != lastScrollPos;
        lastScrollPos = y;
    }

    public static final void drawHud() {
        if (phase != 3) return;
        setClipBelowStatus();
        helpPanel.drawFrame(graphics, 0, 88, buttonY);
    }

    public static final void releaseResources() {
        if (phase != 3) return;
        bgImage = null;
        imageGraphics = null;
        evictSprite(82);
        frameSprite = null;
        scrollItem = null;
        evictSprite(63);
        helpPanel = null;
        animTarget = 0;
        backGraphics.setClip(0, 0, 176, 220);
    }

    public static final void startAnimation(int animType, int direction) {
        animTarget = animType;
        shakeAmplitude = direction;
        prevCursorX = bubbleX;
        shakeBaseY = bubbleY;
        vibrate2();
    }

    public static final void loadRoutes(int repeatCount) {
        try {
            DataInputStream dis = null;
            if (dis.readInt() < repeatCount) return;
            // skip the route tables that come before the requested one
            while (repeatCount-- > 0) {
                int n = dis.readInt() / 3;
                while (n-- > 0) {
                    dis.skip(27);
                }
            }
            int n = dis.readInt() / 3;
            for (int i = 0; i < n; i++) {
                posX[i] = dis.readShort();
                posY[i] = dis.readShort();
                posFrame[i] = dis.readByte();
                posFlags[i] = dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();
                targetX[i] = dis.readShort();
                targetYs[i] = dis.readShort();
                targetFrame[i] = dis.readByte();
                targetFlags[i] = dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();
                nextX[i] = dis.readShort();
                nextY[i] = dis.readShort();
                nextFrame[i] = dis.readByte();
                keyBuffer[i] = dis.readByte();
                dis.readByte();
                dis.readByte();
                dis.readByte();
            }
        } catch (Exception ignored) {
        }
    }

    public static final void updateSubState() {
        if (gameMode != 4) {
            return;
        }
        switch (tutorialState) {
            case 0: {
                setSpriteFrame(btnPlay, leftX, 2);
                setSpriteFrame(btnMenu, menuState, 2);
                setSpriteFrame(btnSound, 0, 2);

                // init sub-state machine fields
                messageId = posX[itemIndex];
                curY = posY[itemIndex];
                curFrame = posFrame[itemIndex];
                bonusType = posFlags[itemIndex];
                pushState(20);
                hintCount = 0;
                actionReady = false;
                tutorialDelay = 0;
                actionBlocked = false;
                actionHeld = false;
                BattleUnit.actionTaken = false;
                BattleUnit.alert = false;
                jumpCount = 0;
                savedPending = bonusB;
                bonusB = 0;
                tutorialState = 1;
                break;
            }
            case 1: {
                boolean passed = false;
                boolean dead = hintCount > fontWidths[6];

                if (conditionType == 0) {
                    // item 0 and 1: aim-direction check
                    if (itemIndex == 0) {
                        if (consumeEvent(25)) dead = true;
                        else passed = angle > 4587520;
                    } else if (itemIndex == 1) {
                        if (consumeEvent(25)) dead = true;
                        else passed = angle < -4587520;
                    } else if (itemIndex == 2) {
                        passed = actionReady;
                        tutorialDelay = halfSecond;
                    }
                } else if (conditionType == 1) {
                    passed = actionReady;
                    tutorialDelay = halfSecond;
                } else if (conditionType == 2) {
                    if (itemIndex == 0) {
                        passed = actionReady;
                        tutorialDelay = halfSecond;
                    } else if (itemIndex == 1) {
                        passed = targetX2 > viewHeight && !BattleUnit.actionTaken;
                        tutorialDelay = halfSecond;
                    } else if (itemIndex == 2) {
                        passed = targetX2 > viewHeight + 3;
                        tutorialDelay = halfSecond;
                    }
                    if (bonusB != 0) {
                        dead = true;
                        passed = false;
                    }
                } else if (conditionType == 3) {
                    if (itemIndex == 0) {
                        passed = actionHeld;
                        tutorialDelay = halfSecond;
                    } else if (itemIndex == 1) {
                        passed = actionBlocked;
                        tutorialDelay = halfSecond;
                    } else if (itemIndex == 2) {
                        passed = actionReady;
                        tutorialDelay = halfSecond;
                    }
                } else if (conditionType == 4) {
                    passed = targetX2 <= viewHeight - 6;
                    tutorialDelay = halfSecond;
                } else if (conditionType == 5) {
                    passed = (bonusB == 1);
                    tutorialDelay = halfSecond;
                } else {
                    passed = consumeEvent(25);
                    tutorialDelay = halfSecond;
                }

                if (BattleUnit.alert && !BattleUnit.hasEnemy() && !BattleUnit.actionTaken && (conditionType != 2 || itemIndex != 2)) {
                    dead = true;
                }
                if (passed) {
                    messageId = targetX[itemIndex];
                    curY = targetYs[itemIndex];
                    curFrame = targetFrame[itemIndex];
                    bonusType = targetFlags[itemIndex];
                    itemIndex++;
                    currentRound++;
                    tutorialState = 2;
                } else if (dead) {
                    advanceStep();
                }
                break;
            }
            case 2: {
                if (tutorialDelay == 0 && currentRound >= hitLimit) {
                    pushState(20);
                } else if (tutorialDelay < 0) {
                    if (currentRound >= hitLimit) {
                        pushState(20);
                        pushEvent(50);
                    } else {
                        BattleUnit.resetPool();
                    }
                    pushEvent(40);
                    tutorialState = 3;
                    bonusB = savedPending;
                }
                tutorialDelay--;
                break;
            }
            case 3: {
                reloadLevel();
                animSpeed = 0;
                countdown = 0;
                cellCount = cellTotal;
                nextRightColor = pickBubbleColor();
                loadNextBubbles();
                pushState(20);
                tutorialState = 0;
                break;
            }
        }
    }

    public static final void advanceStep() {
        messageId = nextX[itemIndex];
        curY = nextY[itemIndex];
        curFrame = nextFrame[itemIndex];
        bonusType = keyBuffer[itemIndex];
        tutorialState = 2;
    }

    public static final void clearDialog() {
        activePanel = null;
        bonusReady = false;
        bonusUsed = false;
        confirmMenu = null;
    }

    public static final void showDialog(int x, int y, Sprite panel, int frame, boolean rising) {
        dialogX = x;
        dialogY = y;
        activePanel = panel;
        dialogFrame = frame;
        if (hasOption(4)) {
            playSound(133);
        } else {
            playSound(132);
        }
        dialogHidden = false;
        dialogRising = rising;
        bonusReady = true;
    }

    public static final void setDialogTarget(int x, int y, boolean rising) {
        if (activePanel != null) {
            dialogX = x;
            dialogY = y;
            dialogHidden = false;
            bonusReady = true;
            dialogRising = rising;
        } else {
            dialogHidden = true;
            bonusReady = false;
        }
    }

    public static final void updateDialogSlide() {
        if (bonusReady) {
            if (dialogRising) {
                dialogY -= 6;
                if (dialogY < 220 - 110) {
                    dialogY = 220 - 110;
                    dialogHidden = true;
                    bonusReady = false;
                }
            } else {
                dialogY += 6;
                if (dialogY > 220) {
                    dialogHidden = true;
                    bonusReady = false;
                }
            }
        }
    }

    public static final void drawDialog() {
        if (bonusReady) {
            activePanel.getFrameBounds(boundsBuf, dialogFrame, 0, 0, 0, 0, 0);
            fillOrDrawRect(dialogLastX + (boundsBuf[0] >> 8), dialogLastY + (boundsBuf[1] >> 8), boundsBuf[2] - boundsBuf[0] >> 8, boundsBuf[3] - boundsBuf[1] >> 8, true);
        }
    }

    public static final void drawDialogSprite() {
        if (bonusReady) {
            activePanel.drawFrame(graphics, dialogFrame, dialogX, dialogY);
            dialogLastX = dialogX;
            dialogLastY = dialogY;
        }
    }

    public static final void loadPoints(DataInputStream dis) {
        try {
            pointCount = dis.readInt();
            for (int i = 0; i < pointCount; i++) {
                pathX[i] = dis.readShort() * 176 / 1000;
                pathY[i] = dis.readShort() * 220 / 1000;
            }
            routeCount = dis.readInt();
            for (int i = 0; i < routeCount; i++) {
                pathLength[i] = (byte) dis.readInt();
                for (int j = 0; j < pathLength[i]; j++) {
                    pathPoints[i][j] = dis.readByte();
                    pathCosts[i][j] = (byte) msToFrames(dis.readShort());
                }
            }
            particleCount = dis.readByte();
            cycles = dis.readByte();
            bonus = cycles;
            streamLength = dis.readInt();
            for (int i = 0; i < streamLength; i++) {
                pathStream[i] = dis.readByte();
            }
        } catch (Exception ignored) {
        }
        bgSprite2 = getSpriteOrLoad(71);
        for (int i = 0; i < particleCount; i++) {
            particlePath[i] = -1;
        }
        streamPos = 0;
        setIconText(bonus);
    }

    public static final void updateParticles() {
        if (phase != 4) {
            return;
        }
        if (baseScore == 0) {
            return;
        }
        if (baseScore == 1) {
            for (int i = 0; i < particleCount; i++) {
                particleSprites[i] = allocSpriteSimple(bgSprite2, 0, 0, 0, 0, 2, 1, false);
                setSpriteAnimRange(particleSprites[i], 0, 1);
                particleGlows[i] = allocSpriteSimple(getSpriteOrLoad(68), 0, 0, 0, 0, 3, 2, true);
            }
        }
        for (int i = 0; i < particleCount; i++) {
            // pick the next path and its target from the stream
            if (particlePath[i] < 0) {
                particlePath[i] = pathStream[streamPos++];
                particleTarget[i] = pathStream[streamPos++];
                if (particleTarget[i] >= 0) {
                    setSpriteFrame(particleGlows[i], particleTarget[i], 2);
                }
                streamPos %= streamLength;
                particleStep[i] = 0;
                particleSub[i] = 1;
            }
            byte[] path = pathPoints[particlePath[i]];
            byte from = path[particleStep[i]];
            byte to = path[(particleStep[i] + 1) % pathLength[particlePath[i]]];
            byte units = pathCosts[particlePath[i]][particleStep[i]];
            particleDir[i] = pathX[from] < pathX[to];
            setSpriteAnimRange(particleSprites[i], particleDir[i] ? 1 : 0, 1);
            if (units > 0) {
                particleX[i] = pathX[from] + (pathX[to] - pathX[from]) * particleSub[i] / units;
                headerInts[i] = pathY[from] + (pathY[to] - pathY[from]) * particleSub[i] / units;
            }
            setSpritePos(particleSprites[i], particleX[i], headerInts[i]);
            setSpritePos(particleGlows[i], particleX[i], headerInts[i]);
            setSpriteVisible(particleGlows[i], particleTarget[i] >= 0);
            particleSub[i]++;
            if (particleSub[i] > units) {
                particleStep[i]++;
                particleSub[i] = 1;
                if (particleStep[i] >= pathLength[particlePath[i]]) {
                    particlePath[i] = -1;
                }
            }
        }
    }

    public static final void checkParticleHit(BattleUnit bubble) {
        for (int i = 0; i < particleCount; i++) {
            if (bubble.inRect(particleX[i] - 15, headerInts[i] - 15, 30, 30)) {
                setSpriteFrame(particleSprites[i], particleDir[i] ? 3 : 2, 1);
                BattleUnit.scheduleAction(bubble, 0, false);
                addScore(0);
                if (particleTarget[i] >= 0) {
                    BattleUnit allocated = BattleUnit.allocUnit();
                    allocated.kind = particleTarget[i];
                    allocated.owner = -2;
                    allocated.setPosition(particleX[i], headerInts[i]);
                    allocated.flags |= 0x100000;
                    bonus--;
                    setIconText(bonus);
                    if (bonus == 0) {
                        pushEvent(50);
                    }
                }
                particleTarget[i] = -1;
            }
        }
    }

    public static final void loadLanes(DataInputStream dis) {
        try {
            readGroups(dis);
            int n = dis.readInt();
            for (int i = 0; i < n; i++) {
                laneScale[i] = (dis.readShort() * 220 / 1000 << 16);
            }
            cycles = dis.readInt();
            bonus = cycles;
            laneSpeed = (dis.readInt() << 16) / 11;
            laneGap = dis.readInt() << 16;
            minWait = msToFrames(dis.readInt());
            maxWait = msToFrames(dis.readInt());
            laneRange = groupCountX * laneGap >> 1;
            // lanes are centred on the screen middle (16.16 fixed point)
            for (int i = 0; i < groupCountX; i++) {
                laneX[i] = 88 * 65536 + i * laneGap - laneRange + (laneGap >> 1);
            }
            setIconText(bonus);
            waitFrames = -1;
        } catch (Exception ignored) {
        }
    }

    public static final void updateLanes() {
        if (phase != 5) {
            return;
        }
        int bigStart = 88 * 65536 - laneRange;
        int bigEnd = 88 * 65536 + laneRange;
        int smallEnd = -(laneGap >> 1);
        int spawnRightEdge = 88 * 2 * 65536 + (laneGap >> 1);
        for (int i = 0; i < groupCountX; i++) {
            int nx = laneX[i] + laneSpeed;
            if (nx > bigEnd) {
                nx = 88 * 65536 - laneRange;
            } else if (nx < bigStart) {
                nx = 88 * 65536 + laneRange;
            }
            laneX[i] = nx;
            Lane slot = slots[i];
            if (slot.unitCount == 0) {
                if (!gameOver && (nx < smallEnd || nx > spawnRightEdge)) {
                    spawnGroup(i, i, nx, laneScale[i]);
                }
            } else {
                slot.leader.fixedX = nx;
            }
        }
        if (waitFrames == 0) {
            int x = randomRange(44, 176);
            beginTransition(x, (x & 1) == 0);
        } else if (waitFrames < 0) {
            waitFrames = randomRange(minWait, maxWait);
        }
        waitFrames--;
    }

    public static final void decrementFrames(int delta) {
        if (phase != 5 && phase != 6) {
            return;
        }
        if (!gameOver) {
            bonus--;
            if (bonus == 0) {
                pushEvent(50);
            }
        }
        setIconText(bonus);
    }

    public static final void loadItems(DataInputStream dis) {
        try {
            readGroups(dis);
            maxLevel = 0;
            itemCount = dis.readInt();
            for (int i = 0; i < itemCount; i++) {
                itemKind[i] = dis.readByte();
                itemLevel[i] = (short) (msToFrames(dis.readInt()) + 1);
                if (itemLevel[i] > maxLevel) {
                    maxLevel = itemLevel[i];
                }
                itemDistance[i] = (short) (dis.readShort() * 176 / 1000);
                itemSpeed[i] = dis.readByte();
            }
            damagePerHit = dis.readByte();
            cycles = dis.readByte();
            bonus = cycles;
            spawnIndex = 0;
            barValueB = 100;
            setIconText(bonus);
        } catch (Exception ignored) {
        }
    }

    public static final void updateItems() {
        if (phase != 6) {
            return;
        }
        if (!gameOver && bonus != 0) {
            if (countActiveSlots() == 0) {
                spawnItem(findFreeSlot(), spawnIndex);
            }
            for (int i = spawnIndex; i < itemCount; i++) {
                if (itemLevel[i] == baseScore) {
                    int sl = findFreeSlot();
                    if (sl >= 0) {
                        spawnItem(sl, i);
                    }
                }
            }
            if (barValueB <= 0) {
                pushEvent(51);
            }
        }
        setIconText(bonus);
    }

    public static final void applyHit(BattleUnit bubble) {
        bonusB--;
        bonus++;
        barValueB -= damagePerHit;
        evacuateSlot(bubble.owner);
    }

    public static final void spawnItem(int slot, int index) {
        if (index >= itemCount) {
            return;
        }
        slots[slot].stage = 4;
        spawnGroup(itemKind[index], slot, itemDistance[index] << 16, -917504);
        slots[slot].drift = (itemSpeed[index] << 16) / 11;
        spawnIndex++;
    }

    public static final void handleOptionInput() {
        if (isKeyPressed(65536)) {
            setStateSimple(columnWidth);
        } else if (isKeyPressed(2064)) {
            optionIndex = (optionIndex - 1 + optionCount) % optionCount;
            needsRedraw = true;
        } else if (isKeyPressed(8256)) {
            optionIndex = (optionIndex + 1) % optionCount;
            needsRedraw = true;
        }
    }

    public static final void drawOptions() {
        if (needsRedraw) {
            resetClipAndRefresh();
            drawHudIcons(graphics, 1590, -1);
            if (dataLoaded) {
                drawHeader(graphics, optionNames[0]);
            } else {
                drawHeader(graphics, optionNames[optionIndex]);
            }
            Sprite text = sprites[0];
            if (optionAvailable[optionIndex] >= 0) {
                text.drawText(graphics, getSpriteData(optionIcons[optionIndex]), 88, 54, 3);
                // reload the preview sprite only when it changes
                if (optionAvailable[optionIndex] != lastOptionIcon) {
                    optionSprite = loadSpriteUncached(optionAvailable[optionIndex], false);
                    lastOptionIcon = optionAvailable[optionIndex];
                    optionSprite.visible = true;
                    optionSprite.mirrored = true;
                }
                optionSprite.setPalette(optionFlags[optionIndex]);
                optionSprite.drawFrame(graphics, optionX[optionIndex], 88, 76);
                byte[] buf = getSpriteData(optionLabels[optionIndex]);
                text.layoutText(buf, 156, false);
                text.setPalette(0);
                drawWrappedText(text, graphics, buf, 88, 97, 17, 0, 10);
            } else {
                text.drawText(graphics, getSpriteData(optionIcons[optionIndex]), 88, 54, 3);
                byte[] buf = getSpriteData(optionLabels[optionIndex]);
                text.layoutText(buf, 156, false);
                text.setPalette(0);
                drawWrappedText(text, graphics, buf, 88, 76, 17, 0, 10);
            }
            drawBox(graphics, 0, 178, 176, 24);
            text.setPalette(0);
            text.drawText(graphics, arrowChar, 88, 190, 3);
            writeDecimal(optionIndex + 1, pageDigits, 0);
            clearLeadingZeros(pageDigits, 1);
            text.drawText(graphics, pageDigits, 68, 190, 3);
            writeDecimal(optionCount, pageDigits, 0);
            text.drawText(graphics, pageDigits, 108, 190, 3);
            currentPanel.drawFrame(graphics, 8, 0, 16, 190);
            currentPanel.drawFrame(graphics, 9, 0, 160, 190);
        }
    }

    public static final void initOptions() {
        if (optionCount > optionCapacity) {
            optionCount = optionCapacity;
        }
        if (dataLoaded) {
            optionNames = new short[1];
        } else {
            optionNames = new short[optionCapacity];
        }
        optionIcons = new short[optionCapacity];
        optionLabels = new short[optionCapacity];
        optionAvailable = new short[optionCapacity];
        optionX = new byte[optionCapacity];
        optionFlags = new byte[optionCapacity];
        optionIndex = 0;
        currentPanel = getSpriteOrLoad(62);
        drawScreen(4);
    }


    /*
    * Holds the game's shared static state and the screen handlers that a state machine calls with a
    * screen id and an event code. In these handlers, code 0 sets a screen up on entry, 1 releases its
    * resources on exit, 2 runs the per-tick logic and 3 draws; the game and loading screens also
    * react to code 7. Handlers move between screens with setStateSimple or pushState. Two loading
    * screens, handleIntro and handleStageClear, spread their work over many ticks by running one
    * stageIndex step per tick. Level tables come from resource 18 through length-prefixed readers
    * that must be called in a fixed order.
    */


    /**
     * Indexed by screen id; handleGame draws its extra panel only when bit 31 of its own entry is
     * set.
     */
    public static int[] stateParams;
    public static byte[] stateBytes;
    public static int[] stateData;
    public static Graphics bufferGraphics;
    public static int loadProgress;
    public static int stageProgress;
    public static int resultValue;
    public static int ticksSinceEvent9;
    public static int ticksSinceEvent10;
    public static int rewardValue;
    public static int selection;
    public static int fillColor;
    public static int rowIndex;
    public static int dropCount;
    public static Cell currentCell;
    /**
     * Two list slots with up to 15 items each; cursorIndex and windowStart use the same slot
     * number, and the menu handlers here only use slot 0.
     */
    static short[][] listItems = new short[2][15];
    static boolean[][] listItemEnabled = new boolean[2][15];
    static short[][][] listItemData = new short[2][15][];

    public static int selectedStage = -1;
    public static int slideOffset;
    public static int selectedLevel;
    static byte[] shortDigits = new byte[6];
    static int[] rectBuffer = new int[4];
    /**
     * Reset to -1 by clearResources, together with the option tables it goes with.
     */
    public static int lastOptionIcon;
    /**
     * Loading-step state shared by handleIntro and handleStageClear; each resets stageIndex to 0
     * when entered and advances it by one per tick.
     */
    public static boolean stageFinished;
    /**
     * Time of the last blink toggle; handleIntro flips blinkVisible once at least 500 ms have
     * passed since it.
     */
    public static long blinkTimestamp;
    public static boolean blinkVisible;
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
    public static Sprite leftPanel;
    public static int panelIndex;
    public static boolean aboutEnabled = true;
    public static boolean helpLocked;
    public static Sprite bonusSprite;
    /**
     * Slide counter for the pop-up panel drawn during the intro. handleIntro sets it to -1 on
     * entry and to 0 on exit, and updateAnimTimer moves it on each tick.
     */
    public static int animPhase;
    public static boolean isReplay;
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
            // A full redraw clears and refreshes everything; otherwise only the moved cells of
            // layer 0 are repainted before the slot is drawn.
            if (needsRedraw) {
                resetClipAndRefresh();
            } else {
                applySpriteMovesOfLayer(0);
            }
            drawSlot(0, false);
        } else if (eventType == 0) {
            drawScreen(0);
            clearEvents();
            initSprites();
            setSpriteTimer(allocSpriteSimple(loadSprite(40), 0, 88, 110, 0, 0, 1, true), 1);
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
                menuSoundPending = false;
                setStateSimple(3);
            }
        } else if (eventType == 3) {
            renderFrame(false);
            if (needsRedraw) {
                Sprite sprite = sprites[0];
                sprite.setPalette(0);
                sprite.drawText(graphics, getSpriteData(2060), 88, 73, 3);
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
     * and once all steps are done it blinks a prompt until a key moves on to state 9.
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
                            getSprite(66, false);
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
                } else if (hasAnyKey()) {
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
                    sprites[zero].setPalette(0);
                    sprites[zero].drawText(graphics, getSpriteData(1596), 88, 204, 3);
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
                sprites[0].setPalette(0);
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
            drawSlideBarNow();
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
        navTable = readByteArray(stream);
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
            baseScore++;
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
            // sound is skipped when gameMode is 4, as set by handleOptions.
            if (consumeEvent(51)) {
                queueSound(124, false);
                hasSave = false;
                setStateSimple(7);
            } else if (consumeEvent(50)) {
                if (gameMode != 4) {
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
            if ((flags[screenId] & 0x80000000) != 0) {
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
     * leads to 32, gameMode 2 (set by the shop's choice 102) leads to help screen 27 or to 31 or
     * 32, and anything else leads to 5.
     */
    public static final void handleLoading(int screenId, int eventType) {
        if (eventType == 0) {
            aboutPanel = null;
            menuSoundPending = true;
            if (allowContinue) {
                setStateSimple(32);
            } else if (gameMode == 2) {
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
                case 0:{initSlots();break;}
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
                case 11:{createButtons();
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
                drawSlideBarNow();
                loadingSprite.drawFrame(graphics, 0, 88, 110);
                if (redrawTwice) {
                    loadingSprite.drawFrame(graphics, 0, 88, 110);
                    redrawTwice = false;
                }
                drawHeader(graphics, 512);
                byte[] bytes = getSpriteData(tipTextId);
                Sprite sprite = sprites[0];
                sprite.setPalette(0);
                sprite.layoutText(bytes, 136);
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
            loadingSprite.visible = true;
            loadingSprite.mirrored = true;
        } else if (eventType == 1) {
            loadingSprite = null;
        }else if (eventType == 7) {
            redrawTwice = true;
        }
    }

    /**
     * loadEntries runs before the sprite is read, with the palette taken from bannerDepth; the image
     * of that palette is then built and the PNG image dropped.
     */
    public static final void createPanel() {
        loadEntries(panelIndex);
        leftPanel = readSprite(bannerWidth, bannerDepth, false);
        leftPanel.setFrameRange(bannerDepth, bannerHeight);
        leftPanel.image = null;
        overlaySprite = loadSprite(53);
    }

    /**
     * Runs every game subsystem reset, starting with clearing pending events.
     */
    public static final void resetGameState() {
        clearEvents();
        initSelector();
        initBubbles();
        initDialogs();
        resetLevelStats();
        resetQueueOrder();
        initShooter();
        refreshHud();
    }

    /**
     * Main menu list. On select it saves the cursor and window position and maps the cursor code
     * to the next state. Codes 13 and 10 cause no state change here; 22 is pushed on top with
     * hasFocus set instead of replacing the state.
     */
    public static final void handleShop(int screenId, int eventType) {
        if (eventType == 2) {
            resetState();
            if (consumeEvent(12)) {
                savedCursor = cursor[0];
                savedWindowStart = scrollTop[0];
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
                    // Choice 102 marks the run with gameMode 2 (read later by handleLoading) and
                    // goes to 30 when hints are on, or to 17 with the alternate layout otherwise.
                    case 102: {
                        gameMode = 2;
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
                if (choice != 13 && choice != 10) {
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
            gameMode = 0;
            hits = 0;
            selectedLevel = -1;
            allowContinue = false;
            startStage(22);
            cursor[0] = 1;
            scrollTop[0] = savedWindowStart;
            menuOffset = 0;
            if (menuSoundPending) {
                queueSound(122, false);
                menuSoundPending = false;
            }
            isAltLayout = false;
            // The about panel sprite is created once and kept across visits.
            if (aboutPanel == null) {
                aboutPanel = loadSprite(57);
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
     * Entering sets gameMode to 4, which later mutes sound 123 when handleGame consumes event 50.
     * Selecting stores the cursor position in conditionType and moves to 30.
     */
    public static final void handleOptions(int screenId, int eventType) {
        if (eventType == 2) {
            resetState();
            if (isKeyPressed(65536)) {
                setStateSimple(9);
            } else if (consumeEvent(12)) {
                conditionType = getCursor(0);
                setStateSimple(30);
            }
        } else if (eventType == 3) {
            renderFrame(true);
        } else if (eventType == 0) {
            gameMode = 4;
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
                bonusSprite.visible = true;
                bonusSprite.mirrored = true;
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
        iconPositions[0] = drawStatsPanel;
        iconPositions[1] = menuX;
        // Row 2 holds the total scaled by 100/110; for example, a total of 55 gives 50.
        iconPositions[2] = total * 100 / 110;
        iconPositions[6] = total;
        iconPositions[8] = menuY;
        iconPositions[9] = menuWidth;
        iconPositions[10] = menuHeight;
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
                        sprite.drawText(graphics, lineBuffer, x, rowY + 9, 3);
                        x -= 44;
                    }
                } else {
                    byte[] bytes = getSpriteData(iconIds[i]);
                    writeDecimal(iconRows[i], numberBuffer, 0);
                    sprite.drawText(graphics, bytes, 10, rowY, 2);
                    // The palette changes after the label is drawn, so only the value uses palette
                    // 1.
                    if ((iconModes[i] & 2) != 0) {
                        sprite.setPalette(1);
                    }
                    if ((iconModes[i] & 1) != 0) {
                        formatTime(iconPositions[i] / 11, lineBuffer);
                        sprite.drawText(graphics, lineBuffer, 166, rowY, 10);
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
                        sprite.drawText(graphics, lineBuffer, 166, rowY, 10);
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


    /*
    * A canvas-based game screen that keeps all of its state in static fields and runs each menu or
    * screen through a handler taking a state index and a command. Command 0 sets up the screen and
    * loads its sprites, 1 releases them, 2 reads keys and events, and 3 paints, mostly only when
    * needsRedraw is set. Handlers move between screens with setStateSimple, pushState and popState, and
    * pass choices through shared fields such as cursorIndex, rowSelection, savedFirst, gridFlag and
    * dirtyFlag. The text viewer pages through a message by visibleLines, and decodeText fills numeric
    * placeholders in it.
    */

	public static int tickCount;
	public static int[] stateIds;
	public static int runStep;
	public static final String platformK700i = new String("SonyEricssonK700i");
	public static Sprite mainSprite;
	public static int stage;
	public static int timeLeft;
	public static int savedSelection;
	public static int hintX, hintY;
	public static int gridStep;
	public static int viewLength, viewWidth;
	public static int animDelay;
	public static int menuY, menuWidth;
	public static int savedHits, savedErrors;
	public static int selectedCommand;
	public static Sprite leftIcon;
	public static Sprite rightIcon;
	public static Sprite boxSprite;
	public static boolean isRightSelected;
	public static boolean isConfirming;
	public static boolean needsRefresh;
	public static Sprite listSprite;
	public static int activeRow;
	public static int rowCountLimit;
	/**
	 * Each row holds a name at the start, a space at index 4 and a single ASCII digit at index 5
	 * showing rowSelection plus one.
	 */
	static byte[][] rowText = new byte[3][6];
	/**
	 * Added to selection minus one to form the index passed to isSlotWide for each row.
	 */
	public static byte[] columnOffsets = {30, 46, 38};
	public static Sprite textIcon;
	public static byte effectLayer;
	public static byte decodeMode;
	public static byte animCode;
	public static boolean shouldClose;
	public static boolean canScrollUp, isCancelled, textDirty;
	public static boolean isBackPressed;
	private static boolean demoPaused = false;

	/**
	 * Rows are 12 pixels apart starting at y 55, so entry 5 is drawn at y 115; entries whose id is
	 * 2560 (3 and 6 to 10) are skipped, leaving their position unused.
	 */
	public static final void drawIconTable() {
		drawHeader(graphics, 2088);
		for (int i = 0; i < iconRows.length; i++) {
			iconRows[i] = -1;
		}
		// iconModes[5] is not set here and keeps its earlier value; bit 0 selects time formatting
		// and bit 1 selects sprite frame 1.
		iconModes[0] = iconModes[1] = iconModes[3] = iconModes[4] = 0;
		iconModes[2] = 1;
		iconIds[0] = 2568;
		iconIds[1] = 2569;
		iconIds[2] = 2562;
		iconIds[3] = 2560;
		iconIds[4] = 2565;
		iconIds[5] = 2566;
		iconIds[6] = 2560;
		iconIds[7] = 2560;
		iconIds[8] = 2560;
		iconIds[9] = 2560;
		iconIds[10] = 2560;
		iconPositions[0] = savedHits;
		// The error count is shown one higher than the stored value.
		iconPositions[1] = savedErrors + 1;
		iconPositions[2] = longestTime;
		iconPositions[4] = mostBubbles;
		iconPositions[5] = mostLaneClears;
		for (int i = 0; i < iconIds.length; i++) {
			if (iconIds[i] != 2560) {
				int y = 55 + i * 12;
				Sprite sprite = sprites[0];
				sprite.setPalette(0);
				byte[] str = getSpriteData(iconIds[i]);
				writeDecimal(iconRows[i], numberBuffer, 0);
				sprite.drawText(graphics, str, 10, y, 2);
				if ((iconModes[i] & 2) != 0) {
					sprite.setPalette(1);
				}
				if ((iconModes[i] & 1) != 0) {
					// Mode bit 0 is set only for entry 2, so longestTime is divided by 11 and shown as
					// a time rather than a plain number.
					formatTime(iconPositions[i] / 11, lineBuffer);
				} else {
					writeDecimal(iconPositions[i], lineBuffer, 0);
					clearLeadingZeros(lineBuffer, 0);
				}
				sprite.drawText(graphics, lineBuffer, 166, y, 10);
			}
		}
	}
	// State handler: cmd 0 enters, 1 leaves, 2 handles input, 3 paints.
	public static final void updateStartMenu(int idx, int cmd) {
		if (cmd == 2) {
			resetState();
			if (isBackPressed) {
				resetAll();
				stage = 0;
				combo = 0;
				refreshStats();
				isBackPressed = false;
			} else if (isKeyPressed(65536)) {
				setStateSimple(9);
			} else if (consumeEvent(12)) {
				// The cursor is saved before leaving so that cmd 0 can restore it when the menu is
				// re-entered.
				savedCursor = cursor[0];
				int p = getCursorCode(0);
				// Cursor code 16 opens a message instead of changing state; every other code is
				// used directly as the target state.
				if (p == 16) {
					showMessageSimple(2102);
					pendingChoice = 0;
				} else {
					setStateSimple(p);
				}
			}
		} else if (cmd == 3) {
			renderFrame((flags[idx] & 0x80000000) != 0);
		} else if (cmd == 0) {
			startStage(26);
			isBackPressed = false;
			// Restores the position saved by the confirm branch; prepareMenu must run first so the
			// restored index is not overwritten.
			cursor[0] = savedCursor;
		} else if (cmd == 1) {
			resetSlot(0);
		}
	}
	public static final void updateOptionsMenu(int idx, int cmd) {
		if (cmd == 2) {
			updateAllSprites();
			// Input has two phases: choosing while isConfirming is false, then waiting for event
			// 2, which ends the confirmation animation, while all keys are ignored.
			if (!isConfirming) {
				// With only two choices, both key masks flip the selection.
				if (isKeyPressed(2064)) {
					isRightSelected = !isRightSelected;
					needsRedraw = true;
				} else if (isKeyPressed(8256)) {
					isRightSelected = !isRightSelected;
					needsRedraw = true;
				}
				if (isKeyPressed(393248)) {
					// The box sprite is placed at x 97 or 12, matching the fill in
					// drawSelectionBox and the frames in drawSelectionArrows.
					setSpriteTimer(allocSpriteSimple(boxSprite, 0, isRightSelected ? 97 : 12, isRightSelected ? 58 : 58, 2, 0, 1, true), 2);
					playSound(isRightSelected ? 133 : 132);
					isConfirming = true;
					needsRefresh = true;
				} else if (isKeyPressed(65536)) {
					setStateSimple(isAltLayout ? 9 : 16);
				}
			} else {
				if (consumeEvent(2)) {
					// The choice is stored only after the animation event, so leaving during the
					// animation keeps the old option.
					setOption(4, isRightSelected);
					refreshStats();
					applySettings();
					setStateSimple(isAltLayout ? 30 : 16);
					isConfirming = false;
				}
			}
		} else if (cmd == 3) {
			if (needsRedraw) {
				resetClipAndRefresh();
				drawHudIcons(graphics, 1590, 1588);
				drawHeader(graphics, 2089);
				drawSelectionBox();
				leftIcon.drawFrame(graphics, 1, 17, 65);
				rightIcon.drawFrame(graphics, 1, 101, 63);
				drawSelectionArrows();
				drawBox(graphics, 0, 178, 176, 24);
				Sprite sprite = sprites[0];
				sprite.setPalette(0);
				sprite.drawText(graphics, getSpriteData(2818), 88, 190, 3);
				leftIcon.getBounds(boundsBuf, 1, 0, 0, 0, 0, 0, 0);
				// Label offsets come from the left icon's bounds; for example boundsBuf[2] = 16384
				// gives dx = 32, and both labels use the left icon's offsets.
				int dx = boundsBuf[2] >> 9, dy = boundsBuf[3] >> 8;
				// Palette 1 marks the selected side's label; the right label uses the opposite
				// test.
				sprite.setPalette(!isRightSelected ? 1 : 0);
				sprite.drawText(graphics, getSpriteData(2816), 17 + dx, 65 + dy + 10, 3);
				sprite.setPalette(!isRightSelected ? 0 : 1);
				sprite.drawText(graphics, getSpriteData(2817), 101 + dx, 63 + dy + 12, 3);
			}
			if (needsRefresh) {
				needsRefresh = false;
				// After confirming, only the bottom 15-pixel strip is repainted from the back
				// buffer instead of the whole screen.
				graphics.setClip(0, 205, 176, 15);
				drawBackBuffer();
			}
			clearLayers();
		} else if (cmd == 0) {
			clearEvents();
			clearSpriteRefs();
			leftIcon = loadSprite(41);
			rightIcon = loadSprite(42, gridFlag);
			boxSprite = loadSprite(58);
			// The initial choice mirrors the stored option 4, which the confirm path writes back
			// with setOption.
			isRightSelected = hasOption(4);
			isConfirming = false;
			stopSound();
		} else if (cmd == 1) {
			leftIcon = rightIcon = boxSprite = null;
		}
	}
	public static final void drawSelectionBox() {
		graphics.setColor(16763194);
		// The 64 by 68 fill starts 2 pixels right of the box x, giving 14 or 99.
		graphics.fillRect((isRightSelected ? 97 : 12) + 2, 60, 64, 68);
	}
	public static final void drawSelectionArrows() {
		// Frame 1 highlights only the selected box and only before confirmation; both boxes drop
		// to frame 0 once confirming starts.
		boxSprite.drawFrame(graphics, !isRightSelected && !isConfirming ? 1 : 0, 0, 12, 58);
		boxSprite.drawFrame(graphics, isRightSelected && !isConfirming ? 1 : 0, 0, 97, 58);
	}
	public static final void updateSlotMenu(int idx, int cmd) {
		if (cmd == 2) {
			// The first two masks move between rows 0 to 2 and reload the row's limit; the other
			// two change the active row's selection within 0 to rowCountLimit minus 1.
			if (isKeyPressed(2064)) {
				if (activeRow - 1 >= 0) {
					activeRow--;
					updateSlotCount();
					needsRedraw = true;
				}
			} else if (isKeyPressed(8256)) {
				if (activeRow + 1 < 3) {
					activeRow++;
					updateSlotCount();
					needsRedraw = true;
				}
			} else if (isKeyPressed(1028)) {
				if (rowSelection[activeRow] + 1 < rowCountLimit) {
					rowSelection[activeRow]++;
					needsRedraw = true;
				}
			} else if (isKeyPressed(4352)) {
				if (rowSelection[activeRow] - 1 >= 0) {
					rowSelection[activeRow]--;
					needsRedraw = true;
				}
			}
			// Starts from the confirm icon id and falls to -1 if any row is invalid; the -1 hides
			// the confirm icon in drawHudIcons and blocks confirmation below.
			savedSelection = 1589;
			for (int i = 0; i < 3; i++) {
				int sel = rowSelection[i];
				// Selection 0 is always valid; otherwise, for example, row 1 with selection 3
				// checks isSlotWide(3 - 1 + 46) = isSlotWide(48).
				boolean valid = sel == 0 || isSlotWide(sel - 1 + columnOffsets[i]);
				rowValid[i] = valid;
				if (!valid) {
					savedSelection = -1;
				}
			}
			if (isKeyPressed(65536)) {
				setStateSimple(16);
			}
			if (isKeyPressed(393248)) {
				// Confirmation needs every row valid, so all rowValid entries are true past this
				// check.
				if (savedSelection != -1) {
					if (rowValid[0]) savedFirst = (byte) rowSelection[0];
					// Row 2 maps to gridFlag and row 1 to dirtyFlag; cmd 0 loads rowSelection in
					// the same mapping, so both must change together.
					if (rowValid[0]) gridFlag = (byte) rowSelection[2];
					if (rowValid[0]) dirtyFlag = (byte) rowSelection[1];
					setLevelIndex(savedFirst, gridFlag, dirtyFlag);
					refreshStats();
					setStateSimple(16);
				}
			}
			// Converts the selection to an ASCII digit, for example selection 2 gives 51, the
			// character 3; limits of 9 or less keep it a single digit.
			rowText[activeRow][5] = (byte) (rowSelection[activeRow] + 1 + 48);
		} else if (cmd == 3) {
			if (needsRedraw) {
				resetClipAndRefresh();
				drawHeader(graphics, 2094);
				drawBox(graphics, 0, 178, 176, 24);
				Sprite sprite = sprites[0];
				sprite.setPalette(0);
				sprite.drawText(graphics, getSpriteData(2095), 88, 190, 3);
				// The panel and arrows are drawn only for the active row, before the row labels so
				// the text lies on top.
				drawSlotArrows(columnX[activeRow], 127, activeRow, rowSelection[activeRow]);
				for (int i = 0; i < 3; i++) {
					sprites[0].drawText(graphics, rowText[i], columnX[i], 127, 3);
					if (!rowValid[i]) {
						sprites[0].drawText(graphics, getSpriteData(2098), columnX[i], 154, 3);
					}
					arrowSprites[i].setPalette(rowSelection[i]);
					// Invalid rows use draw variant 1 and get an extra line of text at y 154.
					arrowSprites[i].drawFrame(graphics, rowValid[i] ? 0 : 1, columnX[i], 102);
				}
				drawHudIcons(graphics, 1590, savedSelection);
			}
		} else if (cmd == 0) {
			clearEvents();
			clearSpriteRefs();
			arrowSprites[0] = loadCachedSprite(59, false, 0);
			arrowSprites[1] = loadCachedSprite(61, false, 0);
			arrowSprites[2] = loadCachedSprite(60, false, 0);
			arrowSprites[0].visible = arrowSprites[1].visible = arrowSprites[2].visible = true;
			listSprite = getSpriteOrLoad(62);
			rowSelection[0] = savedFirst;
			rowSelection[1] = dirtyFlag;
			rowSelection[2] = gridFlag;
			loadSlotName((short) 2097, 0);
			loadSlotName((short) 2097, 2);
			loadSlotName((short) 2096, 1);
			updateSlotCount();
		} else if (cmd == 1) {
			listSprite = null;
		}
	}
	public static final void loadSlotName(short nameId, int row) {
		byte[] str = getSpriteData(nameId);
		int len = str.length;
		// The space at index 3 survives only for names shorter than four bytes; the copy
		// overwrites it otherwise.
		rowText[row][3] = 32;
		for (int j = 0; j < len; j++) {
			rowText[row][j] = str[j];
		}
		rowText[row][4] = 32;
		rowText[row][5] = (byte) (rowSelection[row] + 1 + 48);
	}
	public static final void drawSlotArrows(int x, int y, int row, int sel) {
		// A 50 by 21 panel centred on x; the side arrows appear only where another row exists, and
		// the vertical arrows only where the selection can still move.
		drawPanel(graphics, x - 25, y - 10 - 1, 50, 21);
		if (row > 0) {
			listSprite.drawFrame(graphics, 8, 0, x - 25 - 2, y, 0, 0, 0);
		}
		if (row < 2) {
			listSprite.drawFrame(graphics, 9, 0, x + 25 + 1, y, 0, 0, 0);
		}
		if (sel < rowCountLimit - 1) {
			listSprite.drawFrame(graphics, 1, 0, x, y - 10 - 6, 0, 0, 0);
		}
		if (sel > 0) {
			listSprite.drawFrame(graphics, 4, 0, x, y + 10 + 5, 0, 0, 0);
		}
	}
	public static final void updateSlotCount() {
		// Only activeRow's limit is kept, so it is recomputed whenever the row changes and on
		// entry.
		switch (activeRow) {
		case 0:
			rowCountLimit = 9;
			break;
		case 1:
			rowCountLimit = 8;
			break;
		case 2:
			rowCountLimit = 9;
			break;
		}
	}
	public static final void updateLoadMenu(int idx, int cmd) {
		if (cmd == 2) {
			handleInput(0);
			// The cursor code is read before the back handling so both branches see the same
			// frame's cursor.
			int p = getCursorCode(0);
			if (isBackPressed) {
				// menuChoice records which confirmation was asked; code 5 below sets it to 1, so a
				// later confirmation resets the game and goes to state 9.
				if (menuChoice == 0) {
					isSubmenu = true;
					// Difficulty 0 becomes 2 and any other value becomes 1.
					difficultyLevel = difficultyLevel == 0 ? 2 : 1;
					hasSave = false;
					setState(7, true);
				} else if (menuChoice == 1) {
					refreshStats();
					resetGame();
					setState(9, true);
				} else if (menuChoice == 2) {
					refreshStats();
					resetGame();
					setState(32, true);
				}
			}
			if (isKeyPressed(65536)) {
				restartDemoTimer();
				popState();
			} else if (!consumeEvent(13)) {
				if (isKeyPressed(393248)) {
					if (p == 3) {
						restartDemoTimer();
						popState();
					} else if (p == 4) {
						showMessageSimple(gameMode == 2 ? 1608 : 1609);
						pendingChoice = 0;
						menuChoice = 0;
					} else {
						if (p == 5) {
							showMessageSimple(2103);
							pendingChoice = 0;
							menuChoice = 1;
						} else if (p == 7) {
							gameThread = null;
						} else if (p == 6) {
							pushState(22);
						} else if (p == 26) {
							pushState(26);
						}
					}
				}
			}
		} else if (cmd == 3) {
			if (needsRedraw) {
				drawBackBuffer();
			}
			if ((flags[idx] & 0x80000000) != 0) {
				// The box grows 12 pixels per slot row and is centred on y 110; for example 4 rows
				// give h = 112, top = 54, and slot rows start at y 114.
				int h = (rowCounts[0] + 2) * 12 + 40;
				int top = 110 - (h >> 1);
				if (needsRedraw) {
					setClipFullScreen();
					drawBox(graphics, 0, top, 176, h);
					drawScore(graphics, 1594, top + 20);
					Sprite sprite = sprites[0];
					sprite.setPalette(0);
					sprite.drawText(graphics, messageBuffer, 88, top + 41, 3);
					drawHudIcons(graphics, 2072, 1588);
				}
				menuTop[0] = (short) (top + 60);
				drawSlot(0, needsRedraw);
			}
		} else if (cmd == 0) {
			// demoPaused is only read here; while it stays false the timer is paused on every
			// entry and restartDemoTimer runs on the two resume paths.
			if (!demoPaused) {
				pauseDemoTimer();
			}
			stopSound();
			if (gameMode == 4 || gameMode == 3 || gameMode == 1) {
				lastMessage = 2106;
			}
			loadMenu(0, 21);
			menuBackgroundColor[0] = 16763194;
			// Entries 0 and 2 show variant 1 when their sound flag is off.
			setEntryVariant(0, findEntry(0, 0), SoundManager.enabled ? 0 : 1);
			setEntryVariant(0, findEntry(0, 2), soundEnabled ? 0 : 1);
			isBackPressed = false;
		} else if (cmd == 1) {
			resetSlot(0);
		} else if (cmd == 7) {
			cursor[0] = 0;
		}
	}
	public static final void updateTextView(int idx, int cmd) {
		if (cmd == 2) {
			if (bonusPoints == 1) {
				if (consumeEvent(65)) {
					refreshStats();
				}
				if (consumeEvent(66)) {
					pickStartPosition();
				}
			}
			// Advances when the confirm mask is pressed, or when mask 4352 is pressed with more
			// pages left; otherwise mask 66564 pages back, or cancels on the first page if
			// canScrollUp allows it and mask 65536 is held.
			if (!isKeyPressed(393248) && (textScroll + visibleLines >= totalLines || !isKeyPressed(4352))) {
				if (isKeyPressed(66564)) {
					if (textScroll > 0) {
						textScroll -= visibleLines;
						textDirty = true;
					} else if (canScrollUp && isKeyPressed(65536)) {
						isCancelled = true;
						popState();
					}
				}
			} else if (textScroll + visibleLines < totalLines) {
				textScroll += visibleLines;
				textDirty = true;
			} else {
				// Reaching past the last page closes the view as accepted, which callers can tell
				// from isCancelled being false.
				isCancelled = false;
				popState();
			}
		} else if (cmd == 3) {
			if (needsRedraw) {
				scrollCamera(1);
				textDirty = true;
			}
			if (textDirty) {
				setClipFullScreen();
				drawHudIcons(graphics, (canScrollUp || textScroll != 0) ? 1590 : -1, 1604);
				if (messageId < 0) {
					totalLines = 0;
				} else {
					Sprite sprite = sprites[0];
					sprite.setPalette(0);
					int h = sprite.getLineHeight();
					byte[] str = decodeText(getSpriteData(messageId));
					totalLines = sprite.layoutText(str, 152, false);
					int lh, top;
					// A nonzero effectLayer selects a box centred on y 110 sized to the whole
					// text, with no paging; otherwise a box of visibleLines plus one lines is
					// anchored near the bottom and pages.
					if (effectLayer != 0) {
						// 0 when the first line break is followed by a blank line
						int noBlankLine = 1;
						for (int k = 0; k < str.length - 1; k++) {
							if (str[k] != 10) {
								continue;
							}
							if (str[k + 1] == 10) {
								noBlankLine = 0;
							}
							break;
						}
						// For example 4 lines at line height 10 give lh = 52 and top = 84.
						lh = (totalLines + 1) * h + 2;
						top = 110 - (lh >> 1);
						drawBox(graphics, 0, top, 176, lh);
						graphics.setColor(16770926);
						// With h = 10 the band is 27 pixels high and the rule is at top + 30, or
						// 17 pixels and top + 20 when a blank line follows the first break.
						graphics.fillRect(0, top + 3, 176, h * (noBlankLine != 0 ? 2 : 1) - 3 + h);
						drawHorizontalLine(top + h * (noBlankLine != 0 ? 3 : 2), 5583633);
						drawText(sprite, graphics, str, 88, top + (h >> 1) + 1, 17);
						visibleLines = totalLines;
					} else {
						lh = h * (visibleLines + 1);
						// With h = 10 and 3 visible lines, lh = 40 and top = 164.
						top = 220 - lh - 16;
						drawBox(graphics, 0, top, 176, lh);
						// The wrapped-text count replaces the layout count, so the paging arrows
						// use what was actually drawn.
						totalLines = drawWrappedText(sprite, graphics, str, 8, top + (h >> 1), 20, textScroll, visibleLines);
					}
					Sprite arrow = getSpriteOrLoad(62);
					if (textScroll > 0) {
						arrow.drawFrame(graphics, 1, 0, 167, top + 10);
					}
					if (textScroll + visibleLines < totalLines) {
						arrow.drawFrame(graphics, 4, 0, 167, top + lh - 10);
					}
					if (textIcon != null) {
						textIcon.drawFrame(graphics, curFrame, 88, top);
					}
				}
				textDirty = false;
			}
		} else if (cmd == 0) {
			// A missing message or shouldClose pops the view at once, but the rest of the setup
			// still runs.
			if (messageId < 0 || shouldClose) {
				shouldClose = false;
				popState();
			}
			if (curY >= 0) {
				// Icon ids 42 and 43 take their variant from gridFlag and dirtyFlag; other ids
				// keep bonusType as it was.
				if (curY == 42) {
					bonusType = gridFlag;
				} else if (curY == 43) {
					bonusType = dirtyFlag;
				}
				textIcon = loadCachedSprite(curY, false, bonusType);
				textIcon.mirrored = true;
				textIcon.visible = true;
			} else {
				textIcon = null;
			}
			textScroll = 0;
			visibleLines = 3;
			totalLines = 0;
			// cmd 1 resets animCode to 1, so unless a caller raises it first the argument is 0.
			messageId += nextRandom(animCode - 1);
		} else if (cmd == 1) {
			// Clears every setting, so each caller must set messageId, curY, curFrame,
			// effectLayer, decodeMode and animCode before entering again.
			textIcon = null;
			messageId = -1;
			curY = -1;
			curFrame = 0;
			effectLayer = decodeMode = 0;
			animCode = 1;
		}
	}
	public static final byte[] decodeText(byte[] str) {
		switch (decodeMode) {
		case 0:
			return str;
		case 1:
			// The template arguments depend on the id at fontMap[combo][pageIndex]; ids not listed
			// fall through to the zero-argument call below, as does any other decodeMode.
			switch (fontMap[combo][pageIndex]) {
			case 1562:
			case 1563:
			case 1564:
			case 1565:
			case 1567:
				return formatTemplate(str, cycles, 0);
			case 1566:
				// fontWidths[6] is divided by 11, the same scale drawIconTable uses for its time
				// column.
				return formatTemplate(str, fontWidths[6] / 11, cycles);
			case 1569:
				return formatTemplate(str, cycles, fontWidths[6] / 11);
			}
			break;
		}
		return formatTemplate(str, 0, 0);
	}
	public static final void updateSaveMenu(int idx, int cmd) {
		if (cmd == 2) {
			handleInput(1);
			if (consumeEvent(12) || isKeyPressed(65536)) {
				popState();
			}
		} else if (cmd == 3) {
			if (needsRedraw) {
				setClipFullScreen();
				drawPanel(graphics, 10, 10, 156, 200);
			}
			// The slot is drawn every frame, but the panel behind it only on a full redraw.
			drawSlot(1, needsRedraw);
		} else if (cmd == 0) {
			loadMenu(1, 19);
			// Entry 0 of charCodes and charStyles is skipped; for example readLevelData 5 copies
			// entries 1 to 4 into four slot rows, and the slot tables limit readLevelData to at
			// most 16.
			rowCounts[1] = readLevelData - 1;
			for (int i = 0; i < readLevelData - 1; i++) {
				itemTextIds[1][i] = charCodes[i + 1];
				byteArrayTable[1][i] = charStyles[i + 1];
			}
			fillMode = true;
			// columnCount receives the same colour value that updateLoadMenu stores in
			// rowColors[0].
			columnCount = 16763194;
		} else if (cmd == 1) {
			resetSlot(1);
			fillMode = false;
		}
	}
	public static final void updateExitMenu(int idx, int cmd) {
		if (cmd == 2) {
			// isBackPressed decides: true releases resources and clears gameThread, as cursor code
			// 7 in updateLoadMenu does; false clears hasFocus and returns to the previous state.
			if (isBackPressed) {
				refreshStats();
				gameThread = null;
			} else {
				hasFocus = false;
				popState();
			}
		} else if (cmd == 3) {
			scrollCamera(2);
		} else if (cmd == 0) {
			showMessageSimple(1592);
			pendingChoice = 0;
		}
	}

    /*
    * Static state handlers drive a bubble game's level intro, level result, yes/no dialog, reward
    * banner, option list and scrolling-text screens. Each handler takes a slot and an event code: 0
    * enters the state, 1 leaves it, 2 runs one update tick, 3 paints, and 7 is a further notice some
    * handlers react to. The handlers share the static fields below rather than passing values. They
    * move between screens with pushState, popState and setStateSimple. A handler that needs a message
    * shown first copies an entry's values into messageId, curY, curFrame, bonusType, effectLayer or
    * decodeMode, and animCode, and then pushes state 20.
    */
    public static int totalBubbles;
    public static int bonusC;
    public static int minWidth;
    static int[] colorBuckets = new int[50];
    public static int resourceCount;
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
    /**
     * Holds the level caption: 25 bytes copied from sprite data, then patched in place with the
     * level numbers.
     */
    public static byte[] messageBuffer = new byte[25];
    public static boolean entryListActive;
    /**
     * Read as triples of frame offset, x and y; the result screen plays one contiguous slice of it
     * chosen by difficulty.
     */
    public static short[] bonusPositions;
    public static boolean isSubmenu;
    public static boolean unlockedFlag;
    public static boolean savedFlag;
    public static boolean finalFlag;
    public static boolean dialogPending;
    public static int rewardSlot;
    public static byte[] aboutText;
    public static boolean firstPlayFlag;
    public static boolean betterResultFlag;
    public static Sprite overlayPanel;
    public static Cell activeOverlay;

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
                        setSpriteVisible(currentMenu, true);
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
                    waitTimer = msToFrames(500);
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
                    // The timer is started only while demoEndTime is still below 1.
                    if (demoEndTime < 1L)
                        startDemoTimer();
                    tutorialState = 0;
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
                    sprites[1].setPalette(0);
                    drawText(sprites[1], graphics, messageBuffer, 88, 95, 3);
                    offset = 15;
                }
                graphics.drawImage(icons[0], 88, 110 + offset, 3);
            }
            if ((flags[slot] & 0x80000000) != 0) {
                setClipBelowStatus();
                if (introStage >= 4)
                    currentPanel.drawFrame(graphics, 7, 14, 218);
            }
        }
        else if (event == 0) {
            // Entering the state resets the dialog and the intro counters, and builds the caption
            // before the first tick runs.
            resetGameState();
            setSpriteVisible(currentMenu, false);
            if (gameMode == 4)
                introStage = 1;
            else
                introStage = 0;
            pushEvent(40);
            entryIndex = 0;
            waitTimer = msToFrames(500);
            // The sprite data for introTimer supplies the caption template, which is copied into
            // the 25-byte buffer.
            copyBytes(getSpriteData(introTimer), messageBuffer);
            entryListActive = true;
            // Fill in the "%w" and "%l" placeholders with the two-digit numbers.
            for (int i = 0; i < messageBuffer.length - 1; i++) {
                // The loop stops one byte short of the end, so i + 1 is always inside the buffer.
                byte ch = messageBuffer[i];
                byte next = messageBuffer[i + 1];
                if (ch == 37 && next == 119) {
                    // "%w" becomes combo+1, right-aligned in two characters. For example, combo 4
                    // gives " 5" and combo 11 gives "12".
                    int value = combo + 1;
                    messageBuffer[i] = value < 10 ? (byte) 32 : (byte) (value / 10 + 48);
                    messageBuffer[i + 1] = (byte) (value % 10 + 48);
                }
                if (ch == 37 && next == 108) {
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
                    // midGradeTime, and 8 when it is below topGradeTime. The topGradeTime test comes
                    // first, so if both hold the grade is 8. For example, baseScore 50 with
                    // topGradeTime 60 gives 8. Without a save the grade stays 1.
                    if (hasSave) {
                        difficultyLevel = 2;
                        difficulty = 2;
                        if (baseScore < topGradeTime)
                            difficulty = 8;
                        else if (baseScore < midGradeTime)
                            difficulty = 4;
                        addScore(cellCount);
                        // hitCount is added only for a top grade that was not already the stored
                        // grade.
                        if (difficulty == 8 && opponentScore != 8)
                            addScore(hitCount);
                    } else if (gameMode == 3) {
                        for (int i = 0; i < 11; i++)
                            hideSprite(optionMenus[i]);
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
                        hideSprite(cursorUnit);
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
                        confirmMenu = allocSprite(cursorSprite, 0, 88, 220, 2, 0, 1, true, false, -1, -1, 0);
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
                        hideSprite(confirmMenu);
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
                        BattleUnit.resetPool();
                        loadLevelFile(handleResults);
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
            allocSprite(bonusSprite, 0, bonusPositions[bonusIndex + 1], bonusPositions[bonusIndex + 2], 0, 1, 1, true, true, -1, -1, 0);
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
                setClipFullScreen();
                // The box is 14-pixel rows tall: the text lines plus four rows, centred on y 110.
                // For example, two lines give a height of 84 and y 68, with the text centred at 89
                // and the options at 124 and 138.
                int height = (4 + dialogLineCount) * 14;
                int y = 110 - (height >> 1);
                drawBox(graphics, 0, y, 176, height);
                Sprite sprite = sprites[0];
                sprite.setPalette(0);
                drawText(sprite, graphics, dialogText, 88, y + ((1 + dialogLineCount) * 14 >> 1), 3);
                int y1 = y + (2 + dialogLineCount) * 14;
                int y2 = y1 + 14;
                // The selected option is drawn with colour set 1 and the other with set 0.
                sprite.setPalette(isBackPressed ? 1 : 0);
                sprite.drawText(graphics, getSpriteData(2061), 88, y1, 3);
                sprite.setPalette(isBackPressed ? 0 : 1);
                sprite.drawText(graphics, getSpriteData(2062), 88, y2, 3);
                if ((flags[tone] & -2147483648) != 0)
                    drawHudIcons(graphics, -1, 1588);
            }
        }
        else if (event == 0) {
            currentPanel = getSpriteOrLoad(62);
            // Wrapping at 140 pixels must come before painting, since the returned line count
            // sizes the box.
            dialogLineCount = sprites[0].layoutText(dialogText, 140);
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
                setClipFullScreen();
                drawBox(graphics, 0, 62, 176, 84);
                Sprite sprite = sprites[0];
                sprite.setPalette(0);
                sprite.drawText(graphics, getSpriteData(bannerIndex), 88, 69, 17);
                sprite.setPalette(0);
                sprite.drawText(graphics, getSpriteData(bannerAsset), 88, 140, 33);
                drawHudIcons(graphics, -1, 1604);
            }
            if (leftPanel != null) {
                graphics.setColor(16763194);
                graphics.fillRect(0, 91, 176, 38);
                leftPanel.drawFrame(graphics, bannerHeight, 88, 110);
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
                hideSprite(activeOverlay);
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
                scratchImage = Image.createImage(176, 18);
                backPixels = new int[3168];
                icons[10] = renderImage(bannerAsset, 0, 0);
                scratchImage = null;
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
                optionCapacity = 24;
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
            int lineHeight = (sprite.getLineHeight() + (sprite.frameHeights[0] & 255)) * lineCount;
            scrollLimit = lineHeight + 154;
            sprite.setPalette(0);
            drawScreen(4);
            if (aboutEnabled) {
                scrollY = 0;
                sprite.setFrameRange(0, 0, -1, -1);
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
                sprites[0].release();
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

    /*
    * Runs two screens of the game canvas: a stage-selection map and a grid of up to 15 cells for one
    * stage. Each screen is driven by one method that takes a screen id and a phase code, with 0 to
    * init, 1 to release, 2 to update and 3 to draw. Both screens share the static fields below
    * instead of passing arguments, so the init phase must run first to load sprites and set ranges.
    * Multi-step animations move forward through animPhase and animStep. Some steps advance per update
    * or draw call, and others wait for sprite completion events (57, 62, 63) read through
    * consumeEvent.
    */

    public static int currentState;
    public static int[] stateValues;
    public static int stackIndex;
    public static byte[] byteBuffer;
    public static int inputState;
    public static int inputLatch;
    public static boolean isStarted = false;
    public static Sprite textSprite;
    public static boolean optionFlag;
    public static byte[] dataBytes;
    public static boolean settingFlag;
    public static int eventHead;
    public static int rowLimit;
    static int[] pathAux = new int[50];
    public static Cell sprPtr9;
    public static int combo2;

    // --- Данные уровней ---

    /**
     * The text id per stage and cell for the grid caption. cellTypes gives the bonusSprite frame
     * painted on each cell.
     */
    static short[][] fontMap = new short[11][15];

    // --- Клавиатурный ввод ---


    // --- Спрайты overlay / диалогов ---

    public static Cell dialogPanel;
    public static boolean isMenuOpen;
    /**
     * Holds four neighbour bytes per map cell, in direction order 0 to 3. A negative byte means
     * that direction has no neighbour.
     */
    public static byte[] navTable;
    public static boolean needsRepaint;
    public static boolean isCountdown;
    /**
     * activeStart up to activeCount (exclusive) is the run of cells just opened on the grid.
     * isInRange treats it as non-empty only while isCountdown is set.
     */
    public static int activeStart = 0;
    public static boolean isShooting;
    public static boolean isFailed;
    public static short[] bubbleTypes;
    public static int bonusRange;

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
                    dialogSprite.setPalette(0);
                    // The stage just unlocked owns a 16-int block in the frame arrays. Copying it
                    // from frame 1 into frame 0 makes it part of the static map. For example, with
                    // 3 stages completed, ch is 4 and entries 64 to 79 are copied before the back
                    // buffer is repainted.
                    int ch = countCompletedLevels() + 1;
                    int[] dst = dialogSprite.frames[0];
                    int[] src = dialogSprite.frames[1];
                    int off = ch << 4;
                    System.arraycopy(src, off, dst, off, 16);
                    dialogSprite.drawFrame(backGraphics, 0, 88, 110);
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
                setSpriteLoop(dialogPanel, cursorCell);
            }
        } else if (state == 3) {
            // The bottom caption and HUD icons are repainted only on frames marked dirty. Layers
            // and sprite moves are processed every frame.
            if (needsRedraw) {
                resetClipAndRefresh();
                sprite = sprites[0];
                sprite.setPalette(0);
                short ch = levelTimes[cursorCell - 1];
                sprite.drawText(graphics, getSpriteData(ch), 88, 190, Graphics.HCENTER | Graphics.VCENTER);
                // The soft-key icons appear only when the top bit of this screen's flags entry is
                // set, and never during the reveal.
                if ((flags[id] & 0x80000000) != 0 && !isLevelDone) {
                    drawHudIcons(graphics, 0x636, 0x634);
                }
            }
            applySpriteMoves();
            clearLayers();
            if (isLevelDone) {
                animateIntro();
            }
        } else if (state == 0) {
            // If a stage was just finished, the newest stage is left out of the map (ch--) so
            // animateIntro can reveal it. Otherwise the cursor panel is created at once.
            clearSpriteRefs();
            int completed = countCompletedLevels();
            int ch = completed;
            dialogSprite = loadSpriteUncached(135, false);
            dialogSprite.visible = true;
            dialogSprite.mirrored = true;
            dialogSprite.setPalette(0);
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
            backGraphics.setColor(0x66bbff);
            backGraphics.fillRect(0, 0, 176, 220);
            dialogSprite.drawFrame(backGraphics, 0, 88, 110);
            drawBox(backGraphics, 0, 178, 176, 24);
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
        drawHeader(backGraphics, 1602);
        Sprite font = sprites[0];
        font.setPalette(0);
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
        font.drawText(backGraphics, concatBytes(parts), 88, 172,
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
                int last = dialogSprite.frameCount(countCompletedLevels() + 2) - 1;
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
                // (animStep / 3) & 1 switches palettes every three steps. Steps 0 to 2 use
                // palette 1, and steps 3 to 5 use palette 2.
                dialogSprite.setPalette(1 + ((animStep / 3) & 1));
                dialogSprite.drawFrame(graphics, countCompletedLevels() + 22, 88, 110);
                animStep++;
                break;
            default:
                break;
        }
        if (redr || needsRedraw) {
            dialogSprite.setPalette(2);
            dialogSprite.drawFrame(graphics, cursorCell, 88, 110);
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
            // and openedRowCells - 1, and also when events arrive.
            if (isCountdown) {
                if (animPhase < 15) {
                    animPhase++;
                } else if (animPhase == 15) {
                    drawMenuOption();
                } else {
                    if (animStep > 0 && animStep <= openedRowCells - 1) {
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
                if (isCountdown && openedRowCells == 1) {
                    setClipFullScreen();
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
                setClipFullScreen();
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
                        font.setPalette(0);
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
                    if (openedRowCells == 1) {
                        setClipFullScreen();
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
                    // visibleCount. visibleCount stops at openedRowCells - 1.
                    if (isShooting) {
                        for (int slot = activeStart; slot <= activeStart + visibleCount; slot++) {
                            int x = cellX(slot);
                            int y = cellY(slot);
                            short type = cellTypes[combo][slot];
                            bonusSprite.drawFrame(graphics, type, x, y);
                        }
                        if (visibleCount < openedRowCells - 1) {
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
                gridCellCount = 15;
                rowTotal = 15;
                combo = 10;
                drawHeader(backGraphics, 2051);
            } else {
                gridCellCount = 11;
                rowTotal = 11;
                drawHeader(backGraphics, levelBackgrounds[combo]);
            }
            // Rows are rowTotal / 5 rounded up, which gives 3 for both 11 and 15.
            rowMax = rowTotal % 5 == 0 ? rowTotal / 5 : (rowTotal / 5) + 1;
            for (int row = 0; row < rowMax; row++) {
                drawLabelBox(backGraphics, row);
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
            // openedRowCells is the cell count of the row where the new range starts. A single-cell
            // row skips the countdown here. Otherwise isCountdown is set, drawMenuOption does
            // nothing at phase 0, and the sequence starts when updates raise animPhase to 15.
            if (activeCount > activeStart) {
                isShooting = false;
                openedRowCells = rowCount(rowOf(activeStart));
                if (openedRowCells == 1) {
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
            drawHudIcons(backGraphics, 0x636, activeCount == 0 ? -1 : 0x634);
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
            bonusSprite.drawFrame(graphics, frame, x, y);
        } else {
            int y = cellY(2 + (isInRange(5) ? 5 : 0));
            bonusSprite.drawFrame(graphics, 26, x, y);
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
            bonusSprite.drawFrame(graphics, type, x, y);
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
        bonusSprite.drawFrame(graphics, frame, x, y);
    }

    /**
     * For each row's middle column, this paints frames 26 and 18 when that row is reachable or
     * newly open. Row 2 uses frame 20 instead of 26 when it has fewer than five cells.
     */
    public static final void drawCounters() {
        int x = cellX(2);
        if (activeCount == 0 || isInRange(0)) {
            int y = cellY(2);
            bonusSprite.drawFrame(graphics, 26, x, y);
            bonusSprite.drawFrame(graphics, 18, x, y);
        }
        if (activeCount <= 5 || isInRange(5)) {
            int y = cellY(7);
            bonusSprite.drawFrame(graphics, 26, x, y);
            bonusSprite.drawFrame(graphics, 18, x, y);
        }
        if (activeCount <= 10 || isInRange(10) || isReplay) {
            int frame = rowCount(2) == 5 ? 26 : 20;
            int y = cellY(12);
            bonusSprite.drawFrame(graphics, frame, x, y);
            bonusSprite.drawFrame(graphics, 18, x, y);
        }
    }

    /**
     * Each call runs one countdown step. Phase 15 places the shared sprite at the new row's
     * centre, and phase 16 places bonusSprite with frame step 2 for a short last row. Phase 17
     * places one sprite per call and advances to 18 after openedRowCells calls.
     */
    public static final void drawMenuOption() {
        int x = cellX(2);
        int step;
        int y;
        if (activeCount == gridCellCount) {
            int perRow = rowCount(2);
            y = cellY(12);
            step = perRow == 5 ? 1 : 2;
        } else {
            y = cellY(2 + (isInRange(5) ? 5 : 0));
            step = 1;
        }
        switch (animPhase) {
            case 15:
                setSpriteTimer(allocSprite(getSpriteOrLoad(72), 0, x, y, 0, 1, 1, true,
                        false, -1, -1, 57), 57);
                animPhase++;
                break;
            case 16:
                setSpriteTimer(allocSprite(bonusSprite, 0, x, y, step, 1, 1, true,
                        false, -1, -1, 57), 57);
                animPhase++;
                break;
            case 17: {
                int total = openedRowCells;
                // Only the last sprite of the run reports event 57 when it finishes. The first
                // sprite gets label event 62, which sets isShooting.
                int event = animStep == (total - 1) ? 57 : 0;
                int cellPosX = cellX(pageIndex + animStep);
                Cell cell = allocSprite(bonusSprite, 0, cellPosX, y, 0, 1, 1, true,
                        false, -1, -1, event);
                if (animStep == 0) {
                    setSpriteTimer(cell, 62);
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
                if (openedRowCells == 1) {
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
            bonusSprite.drawFrame(graphics, frame, x, y);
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
                    activeCount = gridCellCount;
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
                    activeCount = gridCellCount;
                }
                activeStart = activeCount;
            }
        } else {
            // По 4 бита на ячейку этапа: ряд открывается, когда все ячейки предыдущего пройдены
            long nibbles = bitfieldLongs[combo];

            // A mask of 0xe passes a cell whose nibble is 2 or more, and 0xf detects a nibble of
            // zero. Row 1 opens (5 to 10) only if row 0 is fully passed, row 1 is untouched and
            // its flag bit is clear. It then sets that bit so the opening plays once.
            if (((nibbles >> 0) & 0xe) != 0 && ((nibbles >> 4) & 0xe) != 0
                    && ((nibbles >> 8) & 0xe) != 0 && ((nibbles >> 12) & 0xe) != 0
                    && ((nibbles >> 16) & 0xe) != 0) {
                if (((nibbles >> 20) & 0xf) == 0 && ((nibbles >> 24) & 0xf) == 0
                        && ((nibbles >> 28) & 0xf) == 0 && ((nibbles >> 32) & 0xf) == 0
                        && ((nibbles >> 36) & 0xf) == 0
                        && (achievementFlags & (1 << id)) == 0) {
                    activeStart = 5;
                    activeCount = 10;
                    achievementFlags |= 1 << id;
                } else if (((nibbles >> 20) & 0xe) != 0 && ((nibbles >> 24) & 0xe) != 0
                        && ((nibbles >> 28) & 0xe) != 0 && ((nibbles >> 32) & 0xe) != 0
                        && ((nibbles >> 36) & 0xe) != 0) {
                    if (((nibbles >> 40) & 0xf) == 0 && ((nibbles >> 44) & 0xf) == 0
                            && ((nibbles >> 48) & 0xf) == 0 && ((nibbles >> 52) & 0xf) == 0
                            && ((nibbles >> 56) & 0xf) == 0
                            && (achievementFlags & (1 << id + 1)) == 0) {
                        activeStart = 10;
                        activeCount = gridCellCount;
                        achievementFlags |= 1 << id + 1;
                    } else {
                        activeStart = gridCellCount;
                        activeCount = gridCellCount;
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

    /*
    * A game canvas that keeps all of its state in static fields and drives several screens plus a
    * packed resource loader. Each screen handler takes (mode, state): state 0 sets the screen up, 2
    * reads keys and advances logic, 3 draws, and 1 releases what 0 loaded. Key callbacks turn key
    * codes into bit masks. info.bar maps each resource id to a block file and an entry index.
    * prepareBlock then splits every entry of one block into sub-entries held in blockCache, which
    * getSpriteData reads by id. A 90-second demo timer stops the main loop by clearing gameThread.
    */
	public static int				stateIndex;
	public static int				stateDepth;
	public static int[]				stateStack;
	/**
	 * Parsed sub-entries indexed [sub-block][entry]; rebuilt wholesale by prepareBlock and read
	 * through getSpriteData.
	 */
	public static byte[][][]		blockCache;
	public static int				releasedKeys;
	public static int				keysDown;
	/**
	 * Accumulated by keyPressed and keyReleased; the query methods below read activeKeys and
	 * cursorX3, not these.
	 */
	public static int				pendingPressed;
	public static int				pendingReleased;
	public static int				frameTime;
	public static int				lastFrameTime;
	public static Sprite			currentSprite;
	public static int[]				levelProgress;
	static int[]					scoreTable = new int[20];
	public static int				viewLeft;
	public static int				viewTop;
	public static int				viewRight;
	public static int				viewBottom;
	static int[]					pointsX = new int[50];
	static int[]					pointsY = new int[50];
	public static Cell	cursorInstance;
	public static short[]			textIds;
	static short[][]				layerTiles = new short[2][15];
	static Image[]					layerImages = new Image[2];
	static boolean[]				layerVisible = new boolean[2];
	static int[]					layerOffsets = new int[2];
	public static int				selectedIndex = -1;
	public static int				selectionTimer;
	public static int				menuCursor;
	public static int				recordScore;
	public static int				recordTime;
	public static int				recordLevel;
	public static int				recordCombo;
	static int[]					levelValues = new int[10];
	public static int				hitTimer;
	public static int				missTimer;
	static byte[]					effectData = new byte[6];
	public static boolean			allDone;
	public static byte[]			timeText = new byte[5];
	public static Sprite			gameOverSprite;
	/**
	 * Absolute time in milliseconds at which the demo ends; 0 means the timer is stopped or
	 * paused.
	 */
	private static long				demoEndTime = 0L;
	/**
	 * Milliseconds left, saved by pauseDemoTimer so restartDemoTimer can resume from the same
	 * point.
	 */
	private static long				demoRemaining = 0L;
	private static boolean			demoDebug = false;

	/**
	 * Draws 15 columns by 19 rows of squares on a 12-pixel pitch centred on points from (6,6),
	 * each square 2*animPhase wide; e.g. animPhase 3 gives 6-pixel squares starting at x 3, 15,
	 * 27.
	 */
	public static final void drawGrid() 
	{
		int x = 6;
		int y = 6;

		int x0 = x - animPhase;
		int y0 = y - animPhase;

		for (int i = 0; i < 15; i++)
		{
			for (int j = 0; j < 19; j++)
			{
				// draw square
				graphics.fillRect(x0, y0, animPhase * 2, animPhase * 2);

				y0 += 12;
			}
			x0 += 12;
			// Column finished: y goes back to the top row for the next column.
			y0 = 6 - animPhase;
		}
	}

	/**
	 * Results screen that reveals the 11 rows prepared by initRowData one at a time. A key press
	 * either finishes the reveal at once or, once all rows are shown, restores the background and
	 * leaves the screen.
	 */
	public static final void updateIntroScreen(int mode, int state)
	{
		if (state == 2)
		{
			if (isKeyPressed(393248))
			{
				// check if we still have any rows left to display
				if (turnIndex < 11)
				{
					allDone = true;
					needsRedraw = true;
				}
				else
				{
					drawSprite(54, backGraphics, 0, 0, 88, 110);
					popState();
				}
			}

			updateAllSprites();
		}
		else if(state == 3)
		{
			if (needsRedraw)
			{
				resetClipAndRefresh();
				drawHeader(graphics, 1597);
				// The footer icon differs while rows are still being revealed.
				drawHudIcons(graphics, -1, !allDone && turnIndex < 11 ? 1601 : 1604);
			}

			if (allDone)
			{
				// draw all remaining rows at once
				while (turnIndex < 11)
					drawRow(turnIndex++);
			}
			else if (turnIndex < 11)
			{
				// rowRevealDelay is reset to 3 after each row and counted down to 0, so a new row
				// appears every fourth draw pass.
				if (rowRevealDelay == 0)
				{
					// draw the next row after a short wait
					rowRevealDelay = (byte)(Math.abs(3));

					drawRow(turnIndex++);

					if (turnIndex == 11)
					{
						// After the last row, a bonus sprite is placed beside row 5, shifted up by
						// scrollRow. Its frame is 5-(difficulty>>2): difficulty 2 gives 5, 4 gives
						// 4, 8 gives 3.
						if (difficulty > opponentScore)
						{
							// E.g. scrollRow 2 gives y 91, and the sprite sits at 76.
							int y = 55 + (5-scrollRow)*12;
							allocSprite(bonusSprite, 0, 83, y - 15, 5-(difficulty>>2), 1,1, true,false, -1,-1, 0);
						}

						// Only the 15-pixel strip at y 205 is redrawn so the footer can be swapped
						// without repainting the rows.
						graphics.setClip(0,205, 176,15);
						drawBackBuffer();
						drawHudIcons(graphics, -1, 1604);
					}
				}
				else
				{
					rowRevealDelay--;
				}
			}

			applySpriteMoves();
			clearLayers();
		}
		else if (state == 0)
		{
			clearSpriteRefs();

			allDone = false;
			turnIndex = 0;
			scrollRow = 0;
			// Same wait as between rows, so the first row also appears after a short delay.
			rowRevealDelay = (byte)(Math.abs(3));

			resetGame();

			btnSound = allocSprite(spriteC, highlightY, 60,200, 9, 1,2, true,false, -1,-1, 0);

			// Loaded once and kept across visits to this screen.
			if (bonusSprite == null)
				bonusSprite = loadSprite(56);

			drawSprite(54, backGraphics, 0, 0, 88, 110);
		}
	}

	/**
	 * Fills the 11 row tables read by drawRow. iconIds holds the label, and 1792 marks a blank
	 * row. iconRows holds the left number, and -1 hides it. iconPositions holds the right-hand
	 * value. iconModes bit 1 means time format and bit 2 means style 1.
	 */
	public static final void initRowData()
	{
		final short SYS_FLASH = 1792;

		// no value shown by default
		for (int i = 0; i < 11; i++)
			iconRows[i] = -1;

		iconModes[0]= 0;
		iconModes[1]= 0;
		iconModes[2]= 0;
		iconModes[4]= 1;
		iconModes[5]= 0;

		iconModes[7]= 2;
		iconModes[8]= 2;

		// Phase 4 shows a single counted row worth 500 each. Other phases show three rows worth
		// 100, 200 and 200 each; e.g. dialogState 3 gives 300.
		if (phase == 4)
		{
			iconIds[0] = 1800;
			iconIds[1] = SYS_FLASH;
			iconIds[2] = SYS_FLASH;

			iconRows[0] = cycles;
			iconPositions[0] = cycles * 500;
		}
		else
		{
			iconIds[0] = 1798;
			iconIds[1] = 1799;
			iconIds[2] = (phase == 3) ? SYS_FLASH : 1801;

			// When cycles is 0 the third row counts bonusB instead.
			int line3 = (cycles == 0 ? bonusB : cycles);

			iconRows[0] = dialogState;
			iconRows[1] = bonusA;
			iconRows[2] = line3;

			iconPositions[0] = dialogState * 100;
			iconPositions[1] = bonusA * 200;
			iconPositions[2] = line3 * 200;
		}

		iconIds[3] = SYS_FLASH;
		iconIds[4] = hardMode ? (short)1795 : (short)1794;

		// Label 1797 makes drawRow skip the right-hand value, and 1796 makes it draw the bonus
		// frame.
		iconIds[5] = (opponentScore >= difficulty) ? (short)1797 : (short)1796;

		iconIds[6] = SYS_FLASH;

		iconIds[7] = 1802;
		iconIds[8] = (allowContinue ? SYS_FLASH : (short)1803);

		iconIds[9] = SYS_FLASH;
		iconIds[10] = SYS_FLASH;

		// In hard mode the value shown is levelValues[6] minus baseScore rather than baseScore
		// itself.
		iconPositions[4] = (hardMode ? levelValues[6] - baseScore
									: baseScore);
		// hitCount is shown only at difficulty 8; every other difficulty shows 0.
		iconPositions[5] = (difficulty == 8
																	? hitCount : 0);
		iconPositions[7] =	dialogTimer;
		iconPositions[8] =	bonusFrame;

	}

	/**
	 * Draws one row into both backGraphics and the screen, so later back-buffer restores keep it.
	 * Rows sit at y = 55 + (row-scrollRow)*12; e.g. row 4 with scrollRow 2 lands at 79.
	 */
	public static final void drawRow(int row)
	{
		// these are the item IDs for each row...
		if (iconIds[row] != 1792)
		{
			int x = 10;
			// draw static text
			int y = 55 + (row-scrollRow)*12;

			Sprite font = sprites[0];

			font.setPalette(0);

			byte buf[] = getSpriteData(iconIds[row]);

			writeDecimal(iconRows[row], numberBuffer, 0);
			font.drawText(backGraphics, buf, x, y, 2);
			font.drawText(graphics, buf, x, y, 2);

			// draw the numerical value
			if (iconRows[row] >= 0)
			{
				writeDecimal(iconRows[row], numberBuffer, 0);
				blankLeadingZeros(numberBuffer, 0, 2);
				// The number starts right after the label, measured without the label's last byte.
				x += font.measureText(buf, 0, (buf.length - 1));

				font.drawText(backGraphics, numberBuffer, x, y, 2);
				font.drawText(graphics, numberBuffer, x, y, 2);
			}

			if ((iconIds[row] == 1796) && (difficulty > opponentScore))
			{
				final int f;

				// Difficulty picks the frame: 2 gives 17, 4 gives 16, 8 gives 15, and any other
				// value falls through to 17.
				switch (difficulty)
				{
					default:
					case 2:		f = 17;		break;
					case 4:		f = 16;		break;
					case 8:		f = 15;		break;
				}

				bonusSprite.drawFrame(backGraphics, f, 83, y - 15);
				bonusSprite.drawFrame(graphics, f, 83, y - 15);
			}

			if ((iconModes[row] & 2) != 0)
				font.setPalette(1);

			// Time-mode rows show iconPositions divided by 11, formatted by formatMinutes and
			// right-aligned at x 166 like the plain numbers.
			if ((iconModes[row] & 1) != 0)
			{
				formatMinutes((iconPositions[row]/11), timeText);

				font.drawText(backGraphics, timeText, 166, y, 0xa);
				font.drawText(graphics, timeText, 166, y, 0xa);
			}
			else if (iconIds[row] != 1797)
			{
				writeDecimal(iconPositions[row], lineBuffer, 0);
				clearLeadingZeros(lineBuffer, 0);
				font.drawText(backGraphics, lineBuffer, 166, y, 0xa);
				font.drawText(graphics, lineBuffer, 166, y, 0xa);
			}

			// The border marker is added only during the row-by-row reveal, not when the rest is
			// dumped at once.
			if (!allDone)
			{
				if (iconIds[row] != 1797)
				{
					allocSprite(borderSprite, 0, 155, y, 0, 1,1, true,false, -1,-1, 0);
				}
			}
		}
		else
		{
			// consecutive empty rows move the following rows up
			if ((row > 0) && (row < 9))
			{
				// A blank row after another blank row in rows 1 to 8 pulls later rows up 12
				// pixels. In phase 4, rows 1 to 3 are blank, so scrollRow reaches 2 and row 4
				// moves up two places.
				if (iconIds[row-1] == 1792)
					scrollRow++;
			}
		}
	}

	/**
	 * Shows level progress pieces and blinks the newest one. levelCount is one more than the
	 * larger of countCompletedLevels() and combo+1; e.g. 3 and 5 give 6.
	 */
	public static final void updateGameOverScreen(int mode, int state)
	{
		if (state == 2)
		{
			updateAllSprites();

			if (isKeyPressed(393248))
			{
				popState();
			}

			// flashCount reaches 0 when the blink ends; dropping it to -1 makes this run only
			// once.
			if (0 == flashCount)
			{
				flashCount--;

				if (levelCount == 10)
				{
					allocSprite(gameOverSprite, 0, 88, 100, 0, 3,2, true,false, -1,-1, 0);
				}
			}
		}
		else if(state == 3)
		{
			if (needsRedraw)
			{
				scrollCamera(1);
				setClipFullScreen();
			}
			else if (flashCount > 0)
			{
				// Every 5 ticks the newest piece is alternately erased (at multiples of 10, by
				// restoring the back buffer) and redrawn, giving four blinks over 40 ticks.
				if ((flashCount % 5) == 0)
				{
					if ((flashCount % 10) == 0)
					{
						graphics.setClip(0,21, 176,144);
						drawBackBuffer();
					}
					else
					{
						gameOverSprite.drawFrame(
							graphics, levelCount - 1, 88, 100
							);
					}
                }

				// At the end the piece is committed to the back buffer so later redraws keep it.
				if (--flashCount == 0)
				{
                    gameOverSprite.drawFrame(
						backGraphics, levelCount - 1, 88, 100
						);
				}
			}

			applySpriteMoves();
			clearLayers();

			// The top bit of this mode's flags word also adds the footer icons.
			if ((flags[mode] & (1 << 31)) != 0)
				drawHudIcons(graphics, -1, 1604);
		}
		else if (state == 0)
		{
			final int egs = countCompletedLevels();

			levelCount = (egs > (combo + 1) ? egs : (combo + 1)) + 1;

			gameOverSprite = loadSprite(36);

			drawBox(backGraphics, 0,21,176,144);

			Sprite fontBig = sprites[0];

			fontBig.setPalette(1);
			fontBig.drawText(backGraphics, getSpriteData(1620), 88,29, 0x11);

			gameOverSprite.drawFrame(backGraphics, 16, 88, 100);

			// Frame 16 is the base; frames 0 to levelCount-2 are the pieces already earned, capped
			// at 11 frames.
			for(int i=0;i<(levelCount-1);i++)
			{
				if(i < 11)
					gameOverSprite.drawFrame(backGraphics, i, 88, 100);
			}

			flashCount = 40;
		}
		else if (state == 1)
		{
            gameOverSprite = null;
			confirmMenu = null;
		}
    }

	/**
	 * Runs the two-part reveal driven by updateTimeline. Events 59 and 60 are the ids that
	 * updateTimeline gives the first and second overlay panels.
	 */
	public static final void updateResultScreen2(int mode, int state)
	{
		if (state == 2)
		{
			updateAllSprites();
			updateTimeline();

			if (consumeEvent(59))
			{
				// The first panel's event freezes it and moves the timeline from step 4 to 5.
				freezeSprite(activeOverlay);
				animPhase++;
			}
			else if (consumeEvent(60))
				popState();
		}
		else if (state == 3)
		{
			if (isPaused)
				shakeScreen();

			if (messageId == -1)
				scrollCamera(1);
			else
				scrollCamera(2);
			setClipFullScreen();

			clearLayers();

			if ((flags[mode] & (1 << 31)) != 0)
				drawHudIcons(graphics, -1, 1604);
		}
		else if (state == 0)
		{
			animPhase = 0;
			isPaused = true;
			// The pause before the first step; updateTimeline vibrates when it starts.
			fadeFrames = (byte)(Math.abs(15));

			setSpriteFrameFull(btnPlay,  leftX,	2, true, -1,-1, 0);
			setSpriteFrameFull(btnMenu,  menuState,	2, true, -1,-1, 0);
			setSpriteFrameFull(btnSound, 0,		2, true, -1,-1, 0);

			overlayPanel = loadSprite(37);
		}
	}

	/**
	 * Steps through the sequence kept in animPhase. A pause counts fadeFrames down after the
	 * decrement test, so 15 lasts 16 ticks before animPhase advances. Steps 1 and 5 show each side
	 * through state 20. Steps 3 and 6 place overlay panels. Steps 4 and 7 wait for the panel
	 * events handled by updateResultScreen2.
	 */
	public static final void updateTimeline()
	{
		if (isPaused)
		{
			if ((fadeFrames == (byte)(Math.abs(15))) ||
				(fadeFrames == (byte)(Math.abs(15))))
			{
				// Fires only while fadeFrames still holds its starting 15, so the 14-tick pause
				// set by step 2 never vibrates.
				vibrate2();
			}

			if (fadeFrames-- <= 0)
			{
				isPaused = false;

				animPhase++;
			}
		}
		else
		{
			switch(animPhase)
			{
				// start of sequence
				case 1:
					// isRightSelected decides which side comes first: curY 41 pairs with
					// savedFirst and curY 42 with gridFlag, and step 5 shows the other one.
					if (isRightSelected)
					{
						curY = 41;
						bonusType = savedFirst;
					}
					else
					{
						curY = 42;
						bonusType = gridFlag;
					}

					messageId = 1625; curFrame = 0;
					pushState(20);
					animPhase++;
					break;

				case 2:
					// animPhase is left at 2 here; the pause's end advances it to 3.
					fadeFrames = (byte)(Math.abs(14));
					isPaused = true;
					break;

				case 3:
					activeOverlay = allocSprite(overlayPanel,0, 88, 110, 0, 3,1,
												true,false, 2,2, 59);
					animPhase++;
					break;

				case 5:
					animPhase++;

					if (isRightSelected)
					{
						curY = 42;
						bonusType = gridFlag;
					}
					else
					{
						curY = 41;
						bonusType = savedFirst;
					}

					messageId = 1626; curFrame = 0;
					pushState(20);
					break;

				case 6:
					hideSprite(activeOverlay);
					activeOverlay = allocSprite(overlayPanel,1, 88, 110, 1, 3,1,
												true,false, 3,2, 60);

					animPhase++;
					break;
			}
		}
	}

	/**
	 * State 0 reads an int option count from resource 32, then one 11-byte record per option. Wide
	 * slots take their icon and label ids from the record; narrow slots get the fixed ids 3102 and
	 * 3103. Any read exception stops the loop silently and leaves later options unfilled.
	 */
	public static final void loadStageData(int mode, int state)
	{
		if (state == 2)
		{
			handleOptionInput();
		}
		else if (state == 3)
		{
			drawOptions();
		}
		else if(state == 0)
		{
			try 
			{
				DataInputStream data = openResource(32);

				optionCount = data.readInt();

				optionCapacity = 30;
				columnWidth= 16;

				dataLoaded = true;

				initOptions();

				optionNames[0] = 2107;

				for (int i = 0; i < optionCount; i++)
				{
					// wide slot?
					boolean bigSquare = isSlotWide(i);

					if (bigSquare)
					{
						// Wide record layout: 2 skipped bytes, icon, label, availability, x,
						// flags, 1 skipped byte.
						data.skip(2);

						// load 2 resources for this slot
						optionIcons[i] = data.readShort();
						optionLabels[i] = data.readShort();
					}
					else
					{
						// Narrow record layout: 6 skipped bytes, availability, x, 1 skipped byte,
						// flags; it is the same length but the flags byte is last.
						data.skip(6);

						optionIcons[i] = 3102;
						optionLabels[i] = 3103;
					}

					optionAvailable[i] = data.readShort();

					optionX[i] = data.readByte();

					if (bigSquare)
					{
						optionFlags[i] = data.readByte();
						data.skip(1);
					}
					else
					{
						data.skip(1);
						optionFlags[i] = data.readByte();
					}
				}// for
			}
			catch (Exception e)
			{
			}
		}
		else if (state == 1)
		{
			clearResources();
		}
	}

	private static final void startDemoTimer()
	{
		if (demoDebug)
			System.out.println("DemoTimer_Start()");

		demoRemaining = 0L;
		// 90 000 ms, so the loop stops 90 seconds after this call unless the timer is paused.
		demoEndTime = System.currentTimeMillis() + 90000L;
		demoPaused = false;
	}

	private static final void updateDemoTimer()
	{
		if (demoDebug)
			System.out.println("DemoTimer_Update()");

		// timer not running
		if (demoEndTime < 1L)
			return;

		if (demoDebug)
			System.out.println("DemoTimer_Update() remaining=" + (demoEndTime - System.currentTimeMillis()));

		if (System.currentTimeMillis() >= demoEndTime)
			endDemoTimer();
	}

	private static final void pauseDemoTimer()
	{
		if (demoDebug)
			System.out.println("DemoTimer_Pause()");

		if (demoEndTime < 1L)
			return;

		// The time left is kept in demoRemaining while the end time is zeroed, so updates do
		// nothing until restart.
		demoRemaining = demoEndTime - System.currentTimeMillis();
		demoEndTime = 0L;
		demoPaused = true;
	}

	private static final void restartDemoTimer()
	{
		if (demoDebug)
			System.out.println("DemoTimer_Restart()");

		// The end time is rebuilt from the saved time left, so time spent paused is not counted.
		demoEndTime = System.currentTimeMillis() + demoRemaining;
		demoRemaining = 0L;
		demoPaused = false;
	}

	private static final void endDemoTimer()
	{
		if (demoDebug)
			System.out.println("DemoTimer_End()");

		// Both values are zeroed, so later updates return early.
		demoEndTime = 0L;
		demoRemaining = 0L;

		try
		{
			// stops the main loop
			gameThread = null;
			return;
		}
		catch (Exception e)
		{
			if (demoDebug)
				System.out.println("Exception at DemoTimer_End(): [" + e + "].");
			return;
		}
	}

	/**
	 * Records the key's bit both as newly pressed and as currently down; unmapped keys give mask 0
	 * and change nothing.
	 */
	protected void keyPressed(int keyCode)
	{
		int mask = keyToMask(keyCode);
		pendingPressed |= mask;
		keysDown |= mask;
	}

	protected void keyReleased(int keyCode)
	{
		int mask = keyToMask(keyCode);
		pendingReleased |= mask;
		// Only keysDown loses the bit; the release itself is kept in pendingReleased.
		keysDown &= ~mask;
	}

	public static boolean isKeyHeld(int mask)
	{
		return (cursorX3 & mask) != 0;
	}

	public static boolean hasAnyKey()
	{
		return activeKeys != 0;
	}

	public static boolean isKeyPressed(int mask)
	{
		return (activeKeys & mask) != 0;
	}

	public static void clearKeysState()
	{
		activeKeys = releasedKeys = cursorX3 = keysDown = pendingPressed = pendingReleased = 0;
	}

	/**
	 * Digits map to bits 0 to 9, up, left, down and right to 10 to 13, '#' to 14, '*' to 15, the
	 * soft keys to 16 and 17, and fire to 18. Raw device codes are tested before getGameAction, so
	 * they win over whatever game action the platform reports.
	 */
	private int keyToMask(int keyCode)
	{
		// As a safety measure, we handle normal ASCII input for emulators and platforms that map
		// keys to normal input
		if (keyCode >= '0' && keyCode <= '9')
			return 1 << (keyCode - '0');  // return "0".."9"

		// device specific key codes
		if (keyCode == -1)
			return 1 << 10;
		if (keyCode == -3)
			return 1 << 11;
		if (keyCode == -2)
			return 1 << 12;
		if (keyCode == -4)
			return 1 << 13;
		if (keyCode == -5)
			return 1 << 18;
		if (keyCode == '*')
			return 1 << 15;
		if (keyCode == '#')
			return 1 << 14;
		if (keyCode == -6)
			return 1 << 17;
		if (keyCode == -7)
			return 1 << 16;
		if (keyCode == 6)
			return 1 << 17;
		if (keyCode == 7)
			return 1 << 16;

		int	gameAction	= this.getGameAction(keyCode);
		// The game action is used if available, otherwise the corresponding key is used.

		if (gameAction != 0)	//Availabe game action
			keyCode = gameAction;

		if(keyCode == Canvas.UP)
			return 1 << 10;
		else if(keyCode == Canvas.LEFT)
			return 1 << 11;
		else if(keyCode == Canvas.DOWN)
			return 1 << 12;
		else if(keyCode == Canvas.RIGHT)
			return 1 << 13;
		else if(keyCode == Canvas.FIRE)
			return 1 << 18;
		else if(keyCode == '#')
			return 1 << 14;
		else if(keyCode == '*')
			return 1 << 15;
		else
			return 0;
	}

	public static DataInputStream openResource(String name)
	{
		// Loads "/name" from the class path through String's class.
		return new DataInputStream("".getClass().getResourceAsStream("/" + name));
	}
	
	/**
	 * Load the resource index from the info.bar file
	 */
	void loadIndexFile()
	{
		// info.bar holds an unsigned byte block count and an int resource count, then one int per
		// resource. That int holds the block number in bits 24 to 30 and the entry index in the
		// low 24 bits; e.g. 0x02000005 is block 2, entry 5. Any exception leaves the tables as far
		// as they got.
		try 
		{
			DataInputStream is = openResource("info.bar");
			dataBlocks = new byte[is.readUnsignedByte()][][];
			dataBuffer = new byte[is.readInt()];
			blockOffsets = new int[dataBuffer.length];
			
			for(int i=0;i<dataBuffer.length;i++)
			{
				final int data = is.readInt();
				dataBuffer[i] = (byte)(data >> 24 & 0x7F);
	    	 	blockOffsets[i] = data & 0xFFFFFF;
			}
			
			is.close();
		}
	  	catch(Exception e)
	  	{
	  		
	  	}
	}
	
	
	public static DataInputStream openDataFile(int file)
	{
		// Pads to three digits by keeping the last three characters: 7 becomes "007" and 123 stays
		// "123".
		String digits = "00" + file;
		digits = digits.substring(digits.length() - 3, digits.length());
		return openResource("data" + digits + ".bar");
	}
	
	public static DataInputStream openDataStream(int id)
	{
		return new DataInputStream(new ByteArrayInputStream(readResourceBytes(id)));
	}
	
	/**
	 * If the block is cached, this returns the cached entry array itself. Otherwise it walks the
	 * file, skipping the count and then resIndex length-prefixed entries, and reads the target.
	 * After a read failure the result may be null or partly filled.
	 */
	public static byte[] readResourceBytes(int id)
	{
		int blockIndex = dataBuffer[id];
		int resIndex = blockOffsets[id];
		byte data[] = null;
		
		if(dataBlocks[blockIndex] == null)
		{
			DataInputStream is = openDataFile(blockIndex);
			try
			{
				is.readInt();
		
				while(--resIndex >= 0)
					is.skip(is.readInt());
				
				data = new byte[is.readInt()];
				is.readFully(data);
				is.close();
			}
			catch(Exception exception)
			{
				
			}
		}
		else
			data = dataBlocks[blockIndex][resIndex];
		
		return data;
	}
	
	/**
	 * Same walk as readResourceBytes, but it returns the stream positioned at the entry's first
	 * byte and stores the entry length, read as a big-endian int built byte by byte, in
	 * lastResourceSize.
	 */
	public static InputStream openResourceStream(int id)
	{
		int blockIndex = dataBuffer[id];
		int resIndex = blockOffsets[id];
		int offset = 0;
		InputStream is;

		if(dataBlocks[blockIndex] == null)
		{
			String digits = "00" + blockIndex;
			digits = digits.substring(digits.length() - 3, digits.length());
			is = "".getClass().getResourceAsStream("/" + "data" + digits + ".bar");
			
			try
			{
				is.skip(4);
		
				while(--resIndex >= 0)
					is.skip((is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0));
			
				offset = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
			}
			catch(Exception exception)
			{
				
			}
		}
		else
		{
			is = new ByteArrayInputStream(dataBlocks[blockIndex][resIndex]);
			offset = dataBlocks[blockIndex][resIndex].length;
		}
		lastResourceSize = offset;
		
		return is;
	}

	/**
	 * Load a resource block, i.e. data001.bar
	 * @param blockIndex
	 */
	public static void loadBlock(int blockIndex)
	{
		// Block file layout: an int entry count, then for each entry an int length and that many
		// bytes. An already loaded block is left as it is.
		if(dataBlocks[blockIndex] == null)
		{
			DataInputStream is = openDataFile(blockIndex);
			try
			{
				dataBlocks[blockIndex] = new byte[is.readInt()][];
				
				for(int i=0;i<dataBlocks[blockIndex].length;i++)
				{
					dataBlocks[blockIndex][i] = new byte[is.readInt()];
					is.readFully(dataBlocks[blockIndex][i]);
				}
				
				is.close();
			}
			catch(Exception exception)
			{
			}
		}		
	}
	
	/**
	 * Replaces blockCache with the parsed contents of one block. The loop finds the first resource
	 * id that lives in this block, and entry i is then read as resource firstId+i. This relies on
	 * the block's entries having consecutive ids; e.g. if ids 40 to 45 are block 3, sub-block 2
	 * comes from id 42.
	 */
	public static void prepareBlock(int prepareBlockIndex)
	{
		blockCache = null;
		// Loading the block first makes each loadSubBlock read come from memory rather than
		// reopening the file.
		loadBlock(prepareBlockIndex);
		
		int blockIndex = 0;
		while (blockIndex < dataBuffer.length && dataBuffer[blockIndex] != prepareBlockIndex)
			blockIndex++;
		
		blockCache = new byte[dataBlocks[prepareBlockIndex].length][][];
		for(int i=0;i<dataBlocks[prepareBlockIndex].length;i++)
			loadSubBlock(i, blockIndex);
		
		// Only the raw block is dropped; blockCache keeps the arrays built by loadSubBlock.
		unloadBlock(prepareBlockIndex);
	}

	/**
	 * Unload a block resource previously loaded with loadBlock
	 * @param blockIndex
	 */
	public static void unloadBlock(int blockIndex)
	{
		dataBlocks[blockIndex] = null;
	}
	
	public static byte[] getSpriteData(int resId)
	{
		// The high byte picks the sub-block and the low byte the entry; e.g. 1620 is
		// blockCache[6][84]. Valid only after prepareBlock has built the matching block.
		return blockCache[resId >> 8][resId & 0xFF];
	}
	
	public static byte[][] loadSubBlock(int subBlock, int blockIndex)
	{
		if(blockCache[subBlock] == null)
		{
			try
			{
				DataInputStream is = openDataStream(subBlock + blockIndex);
				byte data[][] = new byte[is.readUnsignedByte()][];
				for(int i=0;i<data.length;i++)
				{
					// Each length is one unsigned byte, and 255 means an unsigned short follows;
					// e.g. bytes FF 01 2C give 300.
					int length = is.readUnsignedByte();
					if(length == 255)
						length = is.readUnsignedShort();
					data[i] = new byte[length];
					is.readFully(data[i]);
				}
				
				blockCache[subBlock] = data;
				is.close();
			}
			catch(Exception e)
			{
			}
		}
		
		return blockCache[subBlock];
	}

}
