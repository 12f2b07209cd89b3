/*
 * Runs the game logic on static state that every method shares. A per-frame state machine,
 * updateGameplay, moves the cursor cell between path points and reacts to units near it, to
 * contacts with enemies and to the two bars running out. The level loader reads a binary stream
 * into per-level tables, then spawns rows of units and a row of eleven option sprites whose values
 * come from buildWaveLayout. updateLevelRun and updateDefeatAnimation move the level forward and
 * animate that row. loadLevelData must run before anything reads the per-level arrays, and
 * releaseLevelData sets them to null again.
 */
package BUBA;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameThread extends Canvas implements Runnable {
    public static Thread gameThread;
    public static int frameCounter;
    public static long lastTickTime;
    public static int[] itemValues;
    public static int bonusPoints;
    public static int fadeLevel;
    public static byte[][][] dataBlocks;
    public static byte[] dataBuffer;
    public static int[] blockOffsets;
    public static int auxCounter;
    public static byte[] enemyTypes;
    public static final String deviceModel = new String("SonyEricssonK700i");
    public static boolean needsRedraw;
    public static int handleStageClear;
    public static int col;
    public static int phase;
    public static int hitCount3;
    public static int hitLimit;
    public static boolean gameOver;
    public static int gameMode;
    public static int bonusA;
    public static int eventCount;
    public static int elapsed;
    public static int currentWave;
    /**
     * Indexed by lane; updateGameplay reads entries 0 to pathCount - 1, and restoreSaveState
     * indexes it with hitCount3, so both must stay below 5.
     */
    static Lane[] slots = new Lane[5];
    static byte[][] slotMarks = new byte[5][5];
    public static short[] levelTiles;
    public static int bubbleX;
    public static int bubbleY;
    public static int angle;
    public static int jumpCount;
    public static Cell bannerUnit;
    public static int rewardLevel;
    public static int rewardScale;
    public static int rewardOffset;
    public static int animationTick;
    public static int leftX;
    public static int playSpriteFrame;
    public static int btnPlayX;
    public static int btnPlayY;
    public static int menuState;
    public static int menuSpriteFrame;
    public static int btnMenuX;
    public static int btnMenuY;
    public static Cell btnSound;
    public static boolean needRedraw;
    public static Image backBuffer2;
    public static int[] backPixels;
    static Image[] icons = new Image[11];
    public static Cell cursorUnit;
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
    public static int bonusLimit;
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
     * Path points for the cursor, indexed by startPointIndex and endPointIndex, which
     * advanceWaveStep takes from groupTypes.
     */
    static int[] pathX = new int[16];
    static int[] pathY = new int[16];
    /**
     * The group arrays below are indexed [barColorIndex][lastKind], giving 3 groups of at most 12
     * steps; groupSizes gives how many steps each group uses.
     */
    static int[] groupSizes = new int[3];
    static byte[][] groupTypes = new byte[3][12];
    static short[][] groupX = new short[3][12];
    static short[][] groupY = new short[3][12];
    static byte[][] groupA = new byte[3][12];
    static byte[][] groupB = new byte[3][12];
    static byte[][] groupC = new byte[3][12];
    static int[] groupCounts = new int[3];
    /**
     * onPlayerHit compares barValueA against these to choose barColorIndex, which in turn selects
     * the step group and the pause length.
     */
    static int[] difficultyThresholds = new int[3];
    public static int damagePerHit;
    public static int escapePenalty;
    public static int lineTotal;
    public static int pathCount;
    static int[] laneSpawnX = new int[3];
    static int[] laneSpawnY = new int[3];
    /**
     * A value of 0 means the lane is idle; a positive value counts down each frame and spawns a
     * group when it reaches zero.
     */
    static int[] laneCooldowns = new int[3];
    public static int nextSlotIndex;
    public static int groupCountX;
    static int[] slotTargets = new int[7];
    public static int flagMask;
    public static int flagBits;
    public static int bonusCountA;
    public static int bonusCountB;
    public static boolean canRetreat;
    public static boolean prevCanRetreat;
    public static boolean isBossWave;
    static Cell[] enemyUnits = new Cell[3];
    public static int fontSize;
    public static int hitRangeY;
    public static int levelLength;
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
    public static boolean isRowMoving;
    public static int bannerTimer;
    public static int screenWidth;
    public static int scrollStep;
    public static int lastScrollPos;
    public static int loadedLevel;
    public static boolean isRestored;
    public static int scrollCurrentX;
    static int[] entryStartX = new int[4];
    public static int animPhase;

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
                        BattleUnit unit = slots[laneI].unit;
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
                    for (int i2 = 0; i2 < count; i2++) {
                        BattleUnit unit = lane.units[i2];
                        if (unit != null) {
                            unit.drawState = unit.kind;
                            int rnd = nextRandom(flagBits);
                            unit.kind = nthBitIndex(flagMask, rnd + 1);
                            unit.startAnim(i2 << 2);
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

        for (int i2 = 0; i2 < pathCount; i2++) {
            // An idle lane arms its cooldown with lineTotal only while it is not empty; a counting
            // lane spawns exactly when the count reaches zero.
            if (laneCooldowns[i2] == 0) {
                if (!slots[i2].empty) {
                    laneCooldowns[i2] = lineTotal;
                }
            } else if (laneCooldowns[i2] > 0 && --laneCooldowns[i2] == 0) {
                spawnLaneUnit(i2);
            }

            // Only enemies of kind 5 without cell flag 8 collide, and not during state 8, so one
            // contact cannot retrigger while the cursor is stunned.
            if (enemyUnits[i2] != null
                    && enemyUnits[i2].kind == 5
                    && (enemyUnits[i2].cellFlags & 8) == 0
                    && stepState != 8) {
                Cell enemy = enemyUnits[i2];
                short enemyY = enemy.posY;
                int bottom = enemyY + enemy.height;
                int top = camTargetY - hitRangeY;
                int bottomLimit = camTargetY + hitRangeY;
                // The test passes when the enemy's top or bottom edge lies strictly inside the
                // band of hitRangeY around camTargetY; the horizontal test below uses fontSize
                // around camTargetX in the same way.
                boolean verticalHit = (enemyY > top && enemyY < bottomLimit) || (bottom > top && bottom < bottomLimit);
                if (verticalHit) {
                    short enemyX = enemy.posX;
                    int right = enemyX + enemy.width;
                    int left = camTargetX - fontSize;
                    int rightLimit = camTargetX + fontSize;
                    boolean horizontalHit = (enemyX > left && enemyX < rightLimit) || (right > left && right < rightLimit);
                    if (horizontalHit) {
                        // The enemy slot is cleared so the contact counts once, and the stun
                        // length depends on the current bar colour.
                        enemyUnits[i2] = null;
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
        for (int i2 = 0; i2 < 3; i2++) {
            if (barValueA <= difficultyThresholds[i2]) {
                barColorIndex = i2;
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
            boolean canHit2 = (!canRetreat && stepState != 8) || stepState == 2;

            if (canHit2) {
                byte kind = cursorUnit.kind;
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
        bonusLimit = scaleTo11(groupX[laneI][lastKind]);
        stepProgress = 0;
        stepLength = scaleTo11(groupY[laneI][lastKind]);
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

                // The two int fields pass through scaleTo11 and are kept as bytes.
                unitXs[i] = (byte) scaleTo11(stream.readInt());
                unitYs[i] = (byte) scaleTo11(stream.readInt());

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
            backBuffer2 = Image.createImage(176, 18);
            backPixels = new int[176 * 18];

            icons[5] = renderImage(3851, 1, 0);

            backBuffer2 = null;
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

        BattleUnit oldUnit = slots[0].unit;
        int offset = (flip != 0) ? -1 : 0;
        BattleUnit newUnit = createSprite(42, 0, offset, 1, 0x800100, 88, 20);

        for (int i = 1; i <= 5; i++) {
            createSprite(42, 0, offset + i, 1, 0x800100, 88, 20);
            createSprite(42, 0, offset - i, 1, 0x800100, 88, 20);
        }

        // The centre of the new row replaces slots[0].unit, and the fixed-position flag moves from
        // the old centre to it.
        slots[0].unit = newUnit;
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
                    int c1 = nthBitIndex(typeValue, nextRandom(bitCount(typeValue)) + 1);
                    other.kind = levelTiles[c1];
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

            Cell levelUpCell = addSprite(icons[5], 0, 88, 110, 2000, 2);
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
            // hitCount3 selects the slot whose unit is placed at (88, 11) once the units are
            // loaded, so it must be a valid index into slots.
            loadedLevel = hitCount3;
            BattleUnit.loadUnits(stream);
            BattleUnit.rebuildPending = true;

            BattleUnit unit = slots[loadedLevel].unit;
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
}
