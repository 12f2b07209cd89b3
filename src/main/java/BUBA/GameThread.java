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

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so building a second GameThread would not give an independent game: its
 * constructor would reassign the same flags, itemValues and levelData arrays and rerun initGame
 * and changeState(0) on shared state.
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
    public static int randomSeed;
    /**
     * Passed as the first argument to every handleStateEvent call in this class. The constructor
     * sets it to -1 before initGame and changeState(0) run.
     */
    public static int cameraY;
    /**
     * This array, itemValues and levelData are allocated in the constructor rather than at
     * declaration, with 16, 16 and 256 entries, so they are null until a GameThread has been
     * constructed.
     */
    public static int[] flags;
    public static int[] itemValues;
    public static int bonusPoints;
    public static byte[] levelData;
    public static int fadeLevel;
    public static byte[][][] blockCache;
    public static byte[][][] dataBlocks;
    public static byte[] dataBuffer;
    public static int[] blockOffsets;
    /**
     * Three slots that stay null until assigned elsewhere. drawFooter draws through slot 0, so
     * that slot must hold a Sprite before a footer with content is requested.
     */
    public static Sprite[] sprites = new Sprite[3];
    /**
     * This field, prevActiveKeys and cursorX3 are latched at the start of each paint from cameraX,
     * animTimer2 and cursorY3. During both state events they therefore hold what was recorded
     * since the previous paint.
     */
    public static int activeKeys;
    public static int prevActiveKeys;
    public static int cursorX3;
    /**
     * cursorY3 is copied into cursorX3 each paint but never cleared there, so cursorX3 keeps
     * repeating the last value written to cursorY3.
     */
    public static int cursorY3;
    /**
     * paint zeroes this field and animTimer2 right after copying them, so anything written to them
     * between paints is seen exactly once, through activeKeys and prevActiveKeys on the next
     * frame.
     */
    public static int cameraX;
    public static int animTimer2;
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
    public static Image backBuffer;
    public static Graphics backBuffer3;
    public static int currentScreen;
    public static boolean needsRedraw;
    public static int handleLoading;
    public static int handleStageClear;
    public static int combo;
    public static int col;
    public static int phase;
    public static int handleResults;
    public static int hitCount3;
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
    public static boolean gameOver2;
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
    public static int hudTop;
    public static int[] highScores;
    public static byte[] arcTable;
    public static boolean fillMode;
    public static int columnCount;
    static byte[] inputBuffer = new byte[2048];
    static int[] eventQueue = new int[20];
    public static int eventCount;
    public static int elapsed;
    static Cell[] cells = new Cell[60];
    static int[] boundsBuf = new int[4];
    public static int currentWave;
    public static int buttonOffsetX;
    public static int buttonOffsetY;
    public static int hintX;
    public static int hintY;
    public static int rewardTotal;
    public static int minHeight;
    public static Sprite currentLevel;
    public static int targetX2;
    public static int barMax;
    public static int viewWidth;
    public static int viewHeight;
    public static int hudX;
    public static int animFrame;
    static Lane[] slots = new Lane[5];
    static byte[][] collisionMatrix = new byte[5][5];
    public static int hitIndex;
    static int[] pathX2 = new int[50];
    static int[] keyBuffer2 = new int[50];
    static int[] laneSpawnX = new int[50];
    static int[] queueMaskB = new int[50];
    static int[] laneCooldowns = new int[50];
    static int[] pathX3 = new int[50];
    static int[] pathY2 = new int[50];
    public static int queueLength;
    public static int frameTick;
    public static int hintsUsed;
    public static int hudY;
    public static int prevKeyState;
    public static short[] levelTiles;
    public static int bubbleX;
    public static int bubbleY;
    public static int prevCursorX;
    public static int animFrame2;
    public static int angle;
    public static int boardSize;
    public static int cellWidth;
    public static int angleSpeed;
    public static int musicTrack;
    public static int jumpCount;
    public static int animSpeed;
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
    public static int countdown;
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
    public static int leftX;
    public static int playSpriteFrame;
    public static boolean flagA;
    public static int btnPlayX;
    public static int btnPlayY;
    public static Sprite spriteB;
    public static Cell btnMenu;
    public static int menuState;
    public static int menuSpriteFrame;
    public static boolean flagB;
    public static int btnMenuX;
    public static int btnMenuY;
    public static Sprite spriteC;
    public static Cell btnSound;
    public static int highlightY;
    public static int btnSoundX;
    public static int btnSoundY;
    public static Sprite spriteD;
    public static Cell btnQuit;
    public static int endY;
    public static int btnQuitX;
    public static int btnQuitY;
    /**
     * Computed once during class initialization by calling scaleTo11(6000). shortDistance below is
     * derived the same way from 500, so both values depend on that method's scaling rather than
     * being literals.
     */
    public static final int maxDistance = scaleTo11(6000);
    static Sprite[] spriteCache = new Sprite[18];
    static int[] spriteCacheIds = new int[18];
    static short[] lineEnds = new short[150];
    public static int savedClipX;
    public static int bonusCount;
    public static int bestScore2;
    public static int errorCount;
    public static int barDrawn;
    static short[][] byteArrayTable = new short[2][15];
    static short[][] itemCounts = new short[2][15];
    static short[][] itemCodes = new short[2][15];
    static boolean[][] boolArrayTable = new boolean[2][15];
    static short[][] itemKinds = new short[2][15];
    static short[][] itemFrames = new short[2][15];
    static byte[][] frameCounts = new byte[2][15];
    /**
     * Only the outer two-by-fifteen shape is allocated here, for this table and frameRefs; each
     * inner array is null until assigned.
     */
    static short[][][] frameData = new short[2][15][];
    static short[][][] frameRefs = new short[2][15][];
    /**
     * This field and the other two-entry tables down to normalLayer all have length 2, so any slot
     * index used across them must be 0 or 1.
     */
    static Image[] iconImages = new Image[2];
    static int[] rowColors = new int[2];
    static byte[] slotPad = new byte[2];
    static short[] slotWidths = new short[2];
    static int[] rowCounts = new int[2];
    static boolean[] imageLoaded = new boolean[2];
    static short[] slotX = new short[2];
    static short[] rowLimits = new short[2];
    static byte[] slotVisible = new byte[2];
    static byte[] slotRowHeight = new byte[2];
    static byte[] slotAlpha = new byte[2];
    static Sprite[] slotIcons = new Sprite[2];
    static Cell[] slotLeftMenus = new Cell[2];
    static Cell[] slotRightMenus = new Cell[2];
    static int[] leftLayout = new int[2];
    static int[] keyMaskTable = new int[2];
    static int[] slotFontIndex = new int[2];
    static byte[] normalPaletteA = new byte[2];
    static byte[] selectedPaletteA = new byte[2];
    static byte[] normalPaletteB = new byte[2];
    static byte[] selectedPaletteB = new byte[2];
    static int[] soundId = new int[2];
    static int[] openSound = new int[2];
    static int[] clickSound = new int[2];
    static short[] hitX = new short[2];
    static short[] hitY = new short[2];
    static byte[] hitFlags = new byte[2];
    static int[] cursorIndex = new int[2];
    static int[] windowStart = new int[2];
    static int[] windowEnd = new int[2];
    static Sprite[] scrollIcon = new Sprite[2];
    static byte[] selectedLayer = new byte[2];
    static byte[] normalLayer = new byte[2];
    public static int lastMessage = -1;
    public static boolean hasFocus;
    static boolean[] slotActive = new boolean[2];
    public static int[] zoneCounts = new int[4];
    public static int fadeAlpha;
    /**
     * This field and the sprite tables that follow, through spriteFinishEvent, all have nine
     * entries, so an index valid for one is valid for every one of them.
     */
    static short[] spriteOrder = new short[9];
    static Image[] spriteImages = new Image[9];
    static byte[] spriteLayers = new byte[9];
    static short[] spriteVelX = new short[9];
    static short[] spriteVelY = new short[9];
    static short[] spriteDuration = new short[9];
    static byte[] spriteType = new byte[9];
    static short[] spriteStartX = new short[9];
    static short[] spriteStartY = new short[9];
    static short[] spriteEndFrame = new short[9];
    static byte[] spriteEndState = new byte[9];
    static short[] spriteDeltaX = new short[9];
    static short[] spriteDeltaY = new short[9];
    static short[] spriteTotalTime = new short[9];
    static byte[] spriteMidState = new byte[9];
    static short[] spriteDrawX = new short[9];
    static short[] spriteDrawY = new short[9];
    static short[] spriteDrawW = new short[9];
    static short[] spriteDrawH = new short[9];
    static short[] spriteLastX = new short[9];
    static short[] spriteLastY = new short[9];
    static short[] spriteLastW = new short[9];
    static short[] spriteLastH = new short[9];
    static byte[] spriteMode = new byte[9];
    static byte[] spriteRenderMode = new byte[9];
    static short[] spriteTimer = new short[9];
    static short[] spriteX = new short[9];
    static short[] spriteY = new short[9];
    static boolean[] spriteFirstFrame = new boolean[9];
    static boolean[] spriteDirty = new boolean[9];
    static boolean[] spriteFinished = new boolean[9];
    static boolean[] spriteHolding = new boolean[9];
    static int[] spriteFinishEvent = new int[9];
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
    public static boolean repaintLocked2;
    public static short[] soundIds;
    public static short lastSoundId = -1;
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
    static long[] bitfieldLongs = new long[11];
    public static int bonusLimit;
    static byte[] identityMap = new byte[256];
    public static byte[] textOut = new byte[256];
    static short[] levelTimes = new short[11];
    static short[] levelBackgrounds = new short[11];
    static short[][] mapTiles = new short[11][15];
    static short[][] fontMap = new short[11][15];
    static short[][] cellTypes = new short[11][15];
    public static int prevRow;
    public static int cellWidth2;
    static byte[] extraData = new byte[20];
    public static int cellCount;
    public static int cellTotal;
    public static int bonusTimer;
    static int[] fontWidths = new int[10];
    public static boolean vibrate;
    public static int bonusTimer2;
    public static int comboCount;
    public static int hitCount;
    public static int missCount2;
    public static int commandCount;
    public static int posX2;
    public static int colLimit;
    public static int gridType;
    public static byte gridA;
    public static byte gridB;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTarget;
    public static int cursorX2;
    public static int cursorY2;
    public static int cursorTarget2;
    public static int prevX;
    public static int prevY;
    public static int prevTarget;
    public static int prevX2;
    public static int prevY2;
    public static int prevTarget2;
    public static int menuLeft;
    public static int menuRightMargin;
    public static short[] bonusTypes;
    public static Image backBuffer2;
    public static int[] paletteOffsets;
    public static boolean paletteLoaded;
    static Image[] icons = new Image[11];
    public static Sprite dialogSprite;
    public static Cell dialogTop;
    public static Cell dialogBottom;
    public static int transitionStage;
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
    public static int queuedTurns;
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
    static int[] groupSizes = new int[3];
    static byte[][] groupTypes = new byte[3][12];
    static short[][] groupX = new short[3][12];
    static short[][] groupY = new short[3][12];
    static byte[][] groupA = new byte[3][12];
    static byte[][] groupB = new byte[3][12];
    static byte[][] groupC = new byte[3][12];
    static int[] groupCounts = new int[3];
    static int[] difficultyThresholds = new int[3];
    public static int lineCount;
    public static int lineTotal2;
    public static int pathCount2;
    public static int lineA;
    public static int lineB;
    static int[] laneSpawnY = new int[3];
    static int[] laneSpawnZ = new int[3];
    static int[] laneTargetsX = new int[3];
    public static int cellsFilled;
    public static int groupCountY;
    static int[] slotTargets = new int[7];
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
    static Cell[] enemyUnits = new Cell[3];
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
    public static int animSpeed2;
    public static Image bgImage;
    public static Graphics imageGraphics;
    public static Sprite frameSprite;
    public static Sprite helpPanel;
    public static Cell scrollItem;
    public static final int shortDistance = scaleTo11(500);
    public static int pauseTimer2;
    public static int conditionType;
    public static int itemIndex;
    public static int actionTimer2;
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
    public static int gridWidth2;
    public static int columnWidth;
    public static boolean dataLoaded;
    public static short[] optionNames;
    public static short[] optionIcons;
    public static short[] optionLabels;
    public static short[] optionAvailable;
    public static byte[] optionX;
    public static byte[] optionFlags;
    public static Sprite optionSprite;
    public static int lastOptionIcon;
    /**
     * Holds the single byte '/', and numberBuffer2 below starts as two zero bytes. Both are preset
     * at class load rather than built per frame.
     */
    public static byte[] arrowChar = {'/'};
    public static byte[] numberBuffer2 = {0, 0};
    public static boolean isMenuShown;
    public static int stageIndex;
    public static long blinkTimestamp;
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
    static byte[][] rowText = new byte[3][6];
    static int[] rowSelection = new int[3];
    static Sprite[] arrowSprites = new Sprite[3];
    static boolean[] rowValid = new boolean[3];
    /**
     * Three column positions paired with the three columnOffsets. rowText, rowSelection,
     * arrowSprites and rowValid also have three rows, so an index below 3 fits all of them.
     */
    public static int[] columnX = {34, 88, 142};
    public static byte[] columnOffsets = {30, 46, 38};
    public static int menuChoice;
    public static Sprite selectedSprite;
    public static int textScroll;
    public static int visibleLines;
    public static int totalLines;
    public static int messageId;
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
    public static int resultStage;
    public static int difficulty;
    public static int opponentScore;
    public static int resultExtra;
    public static short[] bonusPositions;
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
    public static int cellTotal2;
    public static Sprite pageSprite;
    public static int pageIndex;
    public static int anchorIndex;
    public static boolean anchorSet;
    public static boolean anchorMoved;
    public static int activeCount;
    public static int activeStart = 0;
    public static int animPhase;
    public static int animStep;
    public static boolean animRunning;
    public static int pathLength2;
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
    public static int waitFrames2;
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
    public static int fadeFrames;
    private static long pauseStart = 0L;
    private static long pauseTotal = 0L;
    private static boolean wasPaused = false;
    private static boolean resumed = false;
    public static int lastResourceSize;

    /**
     * Prepares the canvas and the shared static state before any frame. Full-screen mode is set
     * first, then fresh buffers are allocated and cameraY is set to -1. Only then do initGame and
     * changeState(0) run, so both see the new buffers and that cameraY.
     */
    public GameThread() {
        setFullScreenMode(true);
        flags = new int[16];
        itemValues = new int[16];
        levelData = new byte[256];
        cameraY = -1;
        fadeLevel = 0;
        initGame();
        changeState(0);
    }

    /**
     * Called by the platform when the canvas becomes visible, and synchronized on this canvas. It
     * stops the demo timer, lets the loop tick again, forwards event 7, raises needsRedraw and,
     * when repaintLocked2 is set, queues a sound.
     */
    @Override
    public synchronized void showNotify() {
        stopDemoTimer();
        // Clearing running is what lets the loop in run() start issuing repaints again after
        // hideNotify idled it.
        running = false;
        GameDisplay.gameLoop.handleStateEvent(cameraY, 7);
        // needsRedraw is raised after event 7 has been forwarded, so it is true on return even if
        // that handler cleared it.
        needsRedraw = true;
        if (repaintLocked2) {
            // queueSound gets drawStageBar with false as its second argument. The same
            // repaintLocked2 flag decides whether hideNotify polls sounds.
            queueSound(drawStageBar, false);
        }
    }

    /**
     * Called by the platform when the canvas is hidden; unlike showNotify it is not synchronized.
     * It stops the demo timer, polls sounds when repaintLocked2 is set, idles the loop and
     * forwards event 6.
     */
    public void hideNotify() {
        stopDemoTimer();
        if (repaintLocked2) {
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
        activeKeys = cameraX;
        prevActiveKeys = animTimer2;
        cursorX3 = cursorY3;

        // Clearing right after the copy means writes made during this frame's events accumulate
        // for the next frame rather than being lost or counted twice.
        cameraX = 0;
        animTimer2 = 0;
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
            sprites[0].setPaletteIndex(pendingColor);
            // The two draws differ only in the source array and the last argument, 36 here and 40
            // for enemyTypes. The palette is set again before each, so both use pendingColor.
            sprites[0].drawFrame(graphics, extraBytes, 0, 0, 36);
        }
        if (enemyTypes != null) {
            sprites[0].setPaletteIndex(pendingColor);
            sprites[0].drawFrame(graphics, enemyTypes, 0, 0, 40);
        }
        // Cleared unconditionally, even when both arrays were null, so a footer request without
        // content is still used up.
        paused = false;
    }
}
