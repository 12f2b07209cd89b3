package BUBA;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameThread extends Canvas implements Runnable {
    public static Thread gameThread;
    public static Graphics graphics;
    public static int animTick;
    public static int frameCounter;
    public static int[] itemValues;
    public static int bonusPoints;
    public static byte[] levelData;
    public static int fadeLevel;
    public static byte[][][] dataBlocks;
    public static byte[] dataBuffer;
    public static Sprite[] sprites = new Sprite[3];
    public static int cursorX3;
    public static int animTimer2;
    public static boolean paused;
    public static final String deviceModel = new String("SonyEricssonK700i");
    public static boolean isFlipped = false;
    public static Sprite currentPanel;
    public static Graphics backBuffer3;
    public static int currentScreen;
    public static boolean needsRedraw;
    public static int col;
    public static int phase;
    public static int hitCount3;
    public static int hitLimit;
    public static boolean gameOver;
    public static int baseScore;
    public static int hintCount;
    public static int gameMode;
    public static int bonusA;
    public static int bonusB;
    public static int dialogState;
    public static int cycles;
    public static int bonus;
    static byte[] inputBuffer = new byte[2048];
    static int[] boundsBuf = new int[4];
    public static int buttonOffsetX;
    public static int buttonOffsetY;
    public static int minHeight;
    public static int targetX2;
    public static int barMax;
    public static int viewWidth;
    public static int viewHeight;
    static Lane[] slots = new Lane[5];
    static int[] keyBuffer2 = new int[50];
    public static int bubbleX;
    public static int bubbleY;
    public static int prevCursorX;
    public static int animFrame2;
    public static int angle;
    public static int jumpCount;
    public static int animSpeed;
    public static int nextRightColor;
    public static Cell currentMenu;
    public static int countdown;
    public static int configC;
    public static int buttonY;
    public static short[] spriteFrames;
    public static short[] cellColors;
    public static Cell btnPlay;
    public static int leftX;
    public static int btnPlayY;
    public static Cell btnMenu;
    public static int menuState;
    public static int btnMenuY;
    public static Cell btnSound;
    public static int highlightY;
    public static int btnSoundX;
    public static int btnSoundY;
    public static int endY;
    public static int btnQuitX;
    public static int btnQuitY;
    public static final int maxDistance = scaleTo11(6000);
    public static int savedClipX;
    public static int bonusCount;
    public static int bestScore2;
    public static int errorCount;
    public static int barDrawn;
    public static int lastMessage = -1;
    public static int fadeAlpha;
    public static int demoSlot;
    public static int cellCount;
    public static int cellTotal;
    static int[] fontWidths = new int[10];
    public static Sprite bgSprite2;
    public static int pointCount;
    public static int barValueB;
    static int[] pathX = new int[16];
    static int[] pathY = new int[16];
    public static int damagePerHit;
    public static int groupCountX;
    public static int screenWidth;
    public static int scrollStep;
    public static int lastScrollPos;
    public static boolean isRestored;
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
    public static int savedPending;
    public static int dialogX;
    public static int dialogY;
    public static int dialogLastX;
    public static int dialogLastY;
    public static Sprite activePanel;
    public static int dialogFrame;
    public static boolean dialogHidden;
    public static boolean dialogRising;
    public static boolean bonusReady;
    public static boolean bonusUsed;
    public static Cell confirmMenu;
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
    public static int pathCount2;
    public static int routeCount;
    public static int streamLength;
    public static int streamPos;
    public static int laneSpeed;
    public static int laneGap;
    public static int laneRange;
    public static int minWait;
    public static int maxWait;
    public static int waitFrames;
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
    public static byte[] arrowChar = new byte[] { '/' };
    public static byte[] numberBuffer2 = new byte[] { '\u0000', '\u0000' };
    public static int messageId;
    public static int curY;
    public static int curFrame;
    public static byte bonusType;

    public static final void updateGameplay2() {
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
            y += (animTarget & 1) == 0 ? animSpeed2 : -animSpeed2;
            animTarget--;
        }
        bubbleY = btnQuitY = btnSoundY = btnMenuY = btnPlayY = y;
        drawCell(scrollItem, 88, y);
        needsRedraw |= y != lastScrollPos;
        lastScrollPos = y;
    }

    public static final void drawHud() {
        if (phase != 3) return;
        setClipBelowStatus();
        helpPanel.paint(graphics, 0, 88, buttonY);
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
        backBuffer3.setClip(0, 0, 176, 220);
    }

    public static final void startAnimation(int animType, int direction) {
        animTarget = animType;
        animSpeed2 = direction;
        prevCursorX = bubbleX;
        animFrame2 = bubbleY;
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
        switch (pauseTimer2) {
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
                actionTimer2 = 0;
                actionBlocked = false;
                actionHeld = false;
                BattleUnit.actionTaken = false;
                BattleUnit.alert = false;
                jumpCount = 0;
                savedPending = bonusB;
                bonusB = 0;
                pauseTimer2 = 1;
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
                        actionTimer2 = shortDistance;
                    }
                } else if (conditionType == 1) {
                    passed = actionReady;
                    actionTimer2 = shortDistance;
                } else if (conditionType == 2) {
                    if (itemIndex == 0) {
                        passed = actionReady;
                        actionTimer2 = shortDistance;
                    } else if (itemIndex == 1) {
                        passed = targetX2 > viewHeight && !BattleUnit.actionTaken;
                        actionTimer2 = shortDistance;
                    } else if (itemIndex == 2) {
                        passed = targetX2 > viewHeight + 3;
                        actionTimer2 = shortDistance;
                    }
                    if (bonusB != 0) {
                        dead = true;
                        passed = false;
                    }
                } else if (conditionType == 3) {
                    if (itemIndex == 0) {
                        passed = actionHeld;
                        actionTimer2 = shortDistance;
                    } else if (itemIndex == 1) {
                        passed = actionBlocked;
                        actionTimer2 = shortDistance;
                    } else if (itemIndex == 2) {
                        passed = actionReady;
                        actionTimer2 = shortDistance;
                    }
                } else if (conditionType == 4) {
                    passed = targetX2 <= viewHeight - 6;
                    actionTimer2 = shortDistance;
                } else if (conditionType == 5) {
                    passed = (bonusB == 1);
                    actionTimer2 = shortDistance;
                } else {
                    passed = consumeEvent(25);
                    actionTimer2 = shortDistance;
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
                    hitCount3++;
                    pauseTimer2 = 2;
                } else if (dead) {
                    advanceStep();
                }
                break;
            }
            case 2: {
                if (actionTimer2 == 0 && hitCount3 >= hitLimit) {
                    pushState(20);
                } else if (actionTimer2 < 0) {
                    if (hitCount3 >= hitLimit) {
                        pushState(20);
                        pushEvent(50);
                    } else {
                        BattleUnit.resetPool();
                    }
                    pushEvent(40);
                    pauseTimer2 = 3;
                    bonusB = savedPending;
                }
                actionTimer2--;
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
                pauseTimer2 = 0;
                break;
            }
        }
    }

    public static final void advanceStep() {
        messageId = nextX[itemIndex];
        curY = nextY[itemIndex];
        curFrame = nextFrame[itemIndex];
        bonusType = keyBuffer[itemIndex];
        pauseTimer2 = 2;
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
            activePanel.paint(graphics, dialogFrame, dialogX, dialogY);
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
                    pathCosts[i][j] = (byte) scaleTo11(dis.readShort());
                }
            }
            pathCount2 = dis.readByte();
            cycles = dis.readByte();
            bonus = cycles;
            streamLength = dis.readInt();
            for (int i = 0; i < streamLength; i++) {
                pathStream[i] = dis.readByte();
            }
        } catch (Exception ignored) {
        }
        bgSprite2 = getSpriteOrLoad(71);
        for (int i = 0; i < pathCount2; i++) {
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
            for (int i = 0; i < pathCount2; i++) {
                particleSprites[i] = allocSpriteSimple(bgSprite2, 0, 0, 0, 0, 2, 1, false);
                setSpriteAnimRange(particleSprites[i], 0, 1);
                particleGlows[i] = allocSpriteSimple(getSpriteOrLoad(68), 0, 0, 0, 0, 3, 2, true);
            }
        }
        for (int i = 0; i < pathCount2; i++) {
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
            drawCell(particleSprites[i], particleX[i], headerInts[i]);
            drawCell(particleGlows[i], particleX[i], headerInts[i]);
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
        for (int i = 0; i < pathCount2; i++) {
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
            minWait = scaleTo11(dis.readInt());
            maxWait = scaleTo11(dis.readInt());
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
        int smallEnd2 = 88 * 2 * 65536 + (laneGap >> 1);
        for (int i = 0; i < groupCountX; i++) {
            int nx = laneX[i] + laneSpeed;
            if (nx > bigEnd) {
                nx = 88 * 65536 - laneRange;
            } else if (nx < bigStart) {
                nx = 88 * 65536 + laneRange;
            }
            laneX[i] = nx;
            Lane slot = slots[i];
            if (slot.state == 0) {
                if (!gameOver && (nx < smallEnd || nx > smallEnd2)) {
                    spawnGroup(i, i, nx, laneScale[i]);
                }
            } else {
                slot.sprite.x = nx;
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
                itemLevel[i] = (short) (scaleTo11(dis.readInt()) + 1);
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
        slots[slot].speed = (itemSpeed[index] << 16) / 11;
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
            clearBackground();
            drawHudIcons(graphics, 1590, -1);
            if (dataLoaded) {
                drawHeader(graphics, optionNames[0]);
            } else {
                drawHeader(graphics, optionNames[optionIndex]);
            }
            Sprite text = sprites[0];
            if (optionAvailable[optionIndex] >= 0) {
                text.paintText(graphics, getSpriteData(optionIcons[optionIndex]), 88, 54, 3);
                // reload the preview sprite only when it changes
                if (optionAvailable[optionIndex] != lastOptionIcon) {
                    optionSprite = loadSpriteUncached(optionAvailable[optionIndex], false);
                    lastOptionIcon = optionAvailable[optionIndex];
                    optionSprite.visible = true;
                    optionSprite.flipped = true;
                }
                optionSprite.setAnimIndex(optionFlags[optionIndex]);
                optionSprite.paint(graphics, optionX[optionIndex], 88, 76);
                byte[] buf = getSpriteData(optionLabels[optionIndex]);
                text.setData(buf, 156, false);
                text.setFrame(0);
                drawWrappedText(text, graphics, buf, 88, 97, 17, 0, 10);
            } else {
                text.paintText(graphics, getSpriteData(optionIcons[optionIndex]), 88, 54, 3);
                byte[] buf = getSpriteData(optionLabels[optionIndex]);
                text.setData(buf, 156, false);
                text.setFrame(0);
                drawWrappedText(text, graphics, buf, 88, 76, 17, 0, 10);
            }
            drawBox(graphics, 0, 178, 176, 24);
            text.setFrame(0);
            text.paintText(graphics, arrowChar, 88, 190, 3);
            writeDecimal(optionIndex + 1, numberBuffer2, 0);
            clearLeadingZeros(numberBuffer2, 1);
            text.paintText(graphics, numberBuffer2, 68, 190, 3);
            writeDecimal(optionCount, numberBuffer2, 0);
            text.paintText(graphics, numberBuffer2, 108, 190, 3);
            currentPanel.drawPart(graphics, 8, 0, 16, 190);
            currentPanel.drawPart(graphics, 9, 0, 160, 190);
        }
    }

    public static final void initOptions() {
        if (optionCount > maxOptions) {
            optionCount = maxOptions;
        }
        if (dataLoaded) {
            optionNames = new short[1];
        } else {
            optionNames = new short[maxOptions];
        }
        optionIcons = new short[maxOptions];
        optionLabels = new short[maxOptions];
        optionAvailable = new short[maxOptions];
        optionX = new byte[maxOptions];
        optionFlags = new byte[maxOptions];
        optionIndex = 0;
        currentPanel = getSpriteOrLoad(62);
        setScreen(4);
    }

}
