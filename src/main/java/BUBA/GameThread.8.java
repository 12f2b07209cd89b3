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
package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameThread extends Canvas implements Runnable {
    public static Thread gameThread;
    public static Graphics graphics;
    public static int frameCounter;
    public static long lastTickTime;
    public static int bonusPoints;
    public static byte[] dataBuffer;
    public static int[] blockOffsets;
    /**
     * Sprite slots that renderImage loads sprite data into, chosen by its slot argument;
     * loadImages only uses slots 0 and 1.
     */
    public static Sprite[] sprites = new Sprite[3];
    public static byte[] extraBytes;
    public static byte[] auxBytes;
    public static final String deviceModel = new String("SonyEricssonK700i");
    public static Sprite bgSprite;
    public static Graphics backBuffer3;
    public static int currentScreen;
    public static int phase;
    public static int flags2;
    public static boolean pendingFlag;
    public static Sprite selectorSprite;
    public static int bonus;
    public static int hudTop;
    public static int columnCount;
    public static int animFrame;
    /**
     * One Lane per lane index passed to spawnGroup, which empties that lane after spawning into
     * it.
     */
    static Lane[] slots = new Lane[5];
    static byte[][] collisionMatrix = new byte[5][5];
    public static short[] levelTiles;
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
    public static int bubbleSpeedX;
    public static int bubbleDrawCount;
    public static int difficultyLevel;
    public static int playSpriteFrame;
    public static boolean hardMode;
    public static int bonusTimer;
    static int[] fontWidths = new int[10];
    public static boolean vibrate;
    public static int bonusTimer2;
    public static int comboCount;
    public static int hitCount;
    public static int missCount2;
    public static int colLimit;
    public static int posX2;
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
    public static int[] backPixels;
    public static boolean imagesLoaded;
    /**
     * Pre-rendered images filled by loadImages: indices 0 to 4 come from fixed sprite ids, and
     * bonus icons start at index 6, so bonusTypes may hold at most five entries.
     */
    static Image[] icons = new Image[11];
    public static Sprite bgSprite2;
    public static Cell dialogTop;
    public static Cell dialogBottom;
    /**
     * Stage of the dialog-cell animation: 0 is idle, 1 moves toward the active actor, 2 is a
     * three-frame pause, 3 moves back to an edge, and 4 is the one-way move started by
     * beginTransition.
     */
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
    /**
     * Turns requested while an animation was running; updateTransition starts one of them each
     * time the stage returns to 0.
     */
    public static int queuedTurns;
    public static Sprite levelSprite;
    public static Cell cursorUnit;
    public static int pointCount;
    public static int fontSize;
    public static int nextState;
    public static int levelPercent;
    public static int stepCount;
    public static int lastIndex;
    public static int bonusLimit;
    public static int targetPercent;
    /**
     * Path points in screen pixels, scaled by readSettings from per-mille values; pointCount
     * entries are used out of 16.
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
    static int[] groupWeights = new int[3];
    public static int lineA;
    public static int lineB;
    public static int damagePerHit;
    public static int lineTotal;
    public static int pathCount;
    /**
     * Spawn points and cooldowns for up to three lanes; pathCount says how many are valid.
     */
    static int[] laneSpawnX = new int[3];
    static int[] laneSpawnY = new int[3];
    static int[] laneCooldowns = new int[3];
    public static int nextSlotIndex;
    public static int groupCountX;
    /**
     * Number of steps in each group, indexed like the step tables; each group holds at most 20
     * steps and there are at most 7 groups.
     */
    static int[] slotTargets = new int[7];
    static byte[][] stepTypes = new byte[7][20];
    static byte[][] stepSubtypes = new byte[7][20];
    static byte[][] stepFlags = new byte[7][20];
    static short[][] stepMasks = new short[7][20];
    public static int flagMask;
    public static int flagBits;
    public static int iconIndex;
    public static int bonusCountB;
    public static int bonusCountA;
    public static int levelKind;
    public static int levelSubKind;
    public static boolean isBossWave;
    public static int moveSpeed;
    public static int hitRangeY;
    public static Sprite overlaySprite2;
    public static Sprite overlaySprite;
    public static int introTimer;
    public static int entryCount;
    static int[] entryStartX = new int[4];
    static int[] entryStartY = new int[4];
    static int[] entryStartZ = new int[4];
    static byte[] entryFlagA = new byte[4];
    static byte[] entryFlagB = new byte[4];
    static byte[] entryFlagC = new byte[4];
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
    public static int reserveED;

    /**
     * Fields are read in exact stream order, so adding or moving a read shifts every value after
     * it. Any exception ends parsing without a report and keeps the values already read.
     */
    public static final void readLevelData(DataInputStream stream) {
        try {
            phase = stream.readByte();
            flags2 = stream.readByte();
            cursorX = stream.readShort();
            cursorY = stream.readByte();
            cursorTarget = stream.readByte();
            cursorX2 = stream.readShort();
            cursorY2 = stream.readByte();
            cursorTarget2 = stream.readByte();
            introTimer = stream.readShort();
            bonusTimer = stream.readByte();
            hardMode = stream.readByte() != 0;
            vibrate = stream.readByte() != 0;
            reserveED = stream.readByte();
            bonusTimer2 = stream.readInt();
            comboCount = scaleTo11(stream.readInt());
            hitCount = stream.readInt();
            // The second scaled value is added onto comboCount, so missCount2 is a running total:
            // raw values scaling to 5 and 3 give comboCount 5 and missCount2 8.
            missCount2 = comboCount + scaleTo11(stream.readInt());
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
            cursorX == prevX && cursorY == prevY && cursorTarget == prevTarget &&
            cursorX2 == prevX2 && cursorY2 == prevY2 && cursorTarget2 == prevTarget2 &&
            menuLeft == fontWidths[4] && menuRightMargin == fontWidths[5]) {
            selectorSprite = null;
            return;
        }
        // Steps must come in order. Step 1 loads the sprite that step 2 draws and releases, and
        // steps 3 and 4 do the same for the second cursor. A negative cursorX or cursorX2 leaves
        // selectorSprite null, so the paired draw step skips drawing.
        switch (step) {
            case 1:
                if (cursorX >= 0) {
                    selectorSprite = loadSpriteUncached(cursorX, false);
                    selectorSprite.locked = true;
                    selectorSprite.mirrored = true;
                }
                break;
            case 2:
                if (selectorSprite != null) {
                    selectorSprite.setFrame(cursorTarget);
                    // cursorY is passed as draw's second argument at a fixed point of 88, 110 on
                    // backBuffer3.
                    selectorSprite.draw(backBuffer3, cursorY, 88, 110);
                    selectorSprite.release();
                }
                selectorSprite = null;
                break;
            case 3:
                if (cursorX2 >= 0) {
                    selectorSprite = loadSpriteUncached(cursorX2, false);
                    selectorSprite.locked = true;
                    selectorSprite.mirrored = true;
                }
                break;
            case 4:
                if (selectorSprite != null) {
                    selectorSprite.setFrame(cursorTarget2);
                    selectorSprite.draw(backBuffer3, cursorY2, 88, 110);
                    selectorSprite.release();
                }
                selectorSprite = null;
                break;
            case 5:
                if (phase != 3) {
                    selectorSprite = loadSprite(63);
                    selectorSprite.draw(backBuffer3, 0, 88, 177);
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
                    selectorSprite.locked = true;
                    selectorSprite.mirrored = true;
                    selectorSprite.draw(backBuffer3, 0, fontWidths[4], 110);
                    selectorSprite.draw(backBuffer3, 1, 176 - fontWidths[5], 110);
                    selectorSprite = null;
                }
                // Remember the drawn state for the dirty check
                prevX = cursorX;
                prevY = cursorY;
                prevTarget = cursorTarget;
                prevX2 = cursorX2;
                prevY2 = cursorY2;
                prevTarget2 = cursorTarget2;
                menuLeft = fontWidths[4];
                menuRightMargin = fontWidths[5];
                currentScreen = 6;
                // In phase 3 step 5 drew nothing, so the two overlay sprites are fetched here for
                // later use.
                if (phase == 3) {
                    overlaySprite = getSpriteOrLoad(63);
                    overlaySprite2 = getSpriteOrLoad(82);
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
                    backBuffer2 = Image.createImage(176, 18);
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
                    backBuffer2 = null;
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
        if (backBuffer2 == null || backPixels == null) {
            return null;
        }
        byte[] data = getSpriteData(spriteId);
        Sprite spr = sprites[slot];
        spr.load(data, false);
        int w = Sprite.frameWidth;
        int h = Sprite.frameHeight;
        int size = w * h;
        if (size > 3168) {
            return null;
        }
        Graphics g = backBuffer2.getGraphics();
        g.setColor(0xFFFF00FF); // magenta key colour
        g.fillRect(0, 0, w, h);
        spr.setFrame(frame);
        spr.drawRaw(g, data, 0, 0, 0);
        backBuffer2.getRGB(backPixels, 0, w, 0, 0, w, h);
        // The colour is compared the way the display shows magenta, with alpha forced on. This way
        // a reduced colour depth still matches the fill, and those pixels become fully transparent
        // while every other pixel is made opaque.
        int transparent = backBuffer2.getGraphics().getDisplayColor(0xFFFF00FF) | 0xFF000000;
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
        setCellVisible(dialogTop, false);
        dialogBottom = allocSpriteSimple(getSpriteOrLoad(68), 0, 0, 0, 0, 1, 2, true);
        setCellVisible(dialogBottom, false);
    }

    /**
     * A unit qualifies on a side when it has an owner other than -1, nothing is attached on that
     * side, and canAttach allows it.
     */
    public static final boolean isSelectable(BattleUnit unit, int side) {
        return unit.owner != -1 && unit.neighbors[side] == null && unit.canAttach(side, false);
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
            activeLevel = (BattleUnit.lastKind < 0) ? nextRandomWeighted() : BattleUnit.lastKind;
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
            setCellAnim(dialogTop, spriteFlip, 2);
            moveCell(dialogTop, targetX3, targetY);
            setCellVisible(dialogTop, true);
            setCellAnim(dialogBottom, activeLevel, 2);
            setCellVisible(dialogBottom, true);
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
        transitionTimer = scaleTo11(3000);
        transitionTotal = transitionTimer;
        // The start and target lie on opposite edges: when flipped, the move goes from -25 to 201,
        // otherwise from 201 to -25.
        targetX3 = !flipped ? -25 : 201;
        startX = flipped ? -25 : 201;
        startY = y;
        targetY = y;
        int spriteFlip = flipped ? 1 : 0;
        setCellAnim(dialogTop, spriteFlip, 2);
        moveCell(dialogTop, targetX3, targetY);
        setCellVisible(dialogTop, true);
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
                if (activeActor.actionDelay < 0 && activeActor.neighbors[activeSlot] == null) {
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
            moveCell(dialogTop, animX, animY);
            moveCell(dialogBottom, animX, animY);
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
                        setCellVisible(dialogBottom, false);
                        break;
                    case 3:
                    case 4:
                        // Animation complete
                        setCellVisible(dialogTop, false);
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
            setCellVisible(dialogBottom, false);
        }
    }

    public static final void handleTouch(BattleUnit unit) {
        // Hit box is 40 by 20 pixels centred on the animated cell, so it spans animX - 20 to animX
        // + 20 and animY - 10 to animY + 10.
        if (transitionStage != 0 && unit.inRect(animX - 20, animY - 10, 40, 20)) {
            setCellAnim(dialogTop, flipped ? 3 : 2, 1);
            setCellFrame(dialogTop, flipped ? 1 : 0, 2);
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
                groupCounts[i] = scaleTo11(stream.readInt());
            }
            lineA = stream.readByte();
            lineB = stream.readByte();
            damagePerHit = stream.readByte();
            lineTotal = scaleTo11(stream.readInt());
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
            lastIndex = -1;
            advanceWaveStep();
            bonusLimit += scaleTo11(3500);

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
        q.head = q.tail;
        q.count = 0;
        q.cursor = 0;
    }

    // =======================================================================
    // Selector UI
    // =======================================================================
    public static final void initSelector() {
        // The level sprite is loaded on first use and kept until releaseSelector.
        if (levelSprite == null) {
            levelSprite = loadLevelSprite(levelKind, levelSubKind);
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
}
