/*
 * Holds the game's shared static state and three pieces of per-frame logic. The first finds
 * contacts between the head units of five lanes, flags the touching units and pushes each touching
 * pair apart. The second is an event-rule queue: updateKeyState packs game conditions into a bit
 * word and records rising and falling edges, and processQueue fires each stored event whose masks
 * match those bits. The third is a bubble launcher driven by animSpeed as a state machine: it
 * aims, fires, reloads and picks colours. initShooter must run before initBubbles, and
 * resetQueueOrder before loadQueue, because each later call reads state the earlier one sets.
 */
package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameThread extends Canvas implements Runnable {
    public static Thread gameThread;
    public static Graphics graphics;
    public static boolean running = true;
    public static int gameState;
    public static int[] valueTable;
    public static int lastKey;
    public static byte[][][] levelData;
    public static byte[] byteTable;
    public static int[] dataTable;
    public static Sprite[] sprites = new Sprite[3];
    public static boolean soundEnabled;
    public static byte pendingColor;
    public static byte extraBytes[];
    public static byte[] enemyTypes;
    public static final String deviceModel = new String("SonyEricssonK700i");
    public static String lastError = null;
    public static boolean isFlipped = false;
    public static boolean paused;
    public static int stageCount;
    public static int handleStageClear;
    public static int combo;
    public static int phase;
    public static int hitLimit;
    public static boolean gameOver;
    public static int baseScore;
    public static int hintCount;
    public static int errorCount2;
    public static int hits;
    public static int gameMode;
    public static int bonusA;
    public static int bonusB;
    public static int dialogState;
    public static int cycles;
    public static int bonus;
    public static int gridWidth;
    public static int bubbleCount;
    public static int hudTop;
    public static int columnCount;
    public static int buttonOffsetX;
    /**
     * Five lanes, each with a head unit, a member array, a count and a bounding box; a lane with
     * count 0 is skipped everywhere.
     */
    static Lane[] slots = new Lane[5];
    /**
     * Contact bits per lane pair. Bit 1 means the padded boxes overlap. Bit 4 in [a][b] means a's
     * head box reaches b's box, and bit 2 in [a][b] means b's head reaches a. The diagonal [a][a]
     * holds the OR of every bit lane a received.
     */
    static byte[][] collisionMatrix = new byte[5][5];
    public static int hitIndex;
    /**
     * Parallel queue columns indexed by a storage slot: event to push, flags, required-set mask,
     * required-clear mask, required-rising mask and required-falling mask.
     */
    static int[] pathX2 = new int[50];
    static int[] keyBuffer2 = new int[50];
    static int[] queueMaskA = new int[50];
    static int[] queueMaskB = new int[50];
    static int[] queueMaskC = new int[50];
    static int[] pathX3 = new int[50];
    /**
     * Order permutation: pathY2[i] is the storage slot of the i-th live queue entry; removal swaps
     * entries here, not in the columns.
     */
    static int[] pathY2 = new int[50];
    public static int queueLength;
    /**
     * Condition bits built by updateKeyState in this call; prevKeyState keeps the previous word,
     * hintsUsed collects bits that turned on, and hudY collects bits that turned off.
     */
    public static int frameTick;
    public static int hintsUsed;
    public static int hudY;
    public static int prevKeyState;
    public static short[] levelTiles;
    public static int bubbleX;
    public static int bubbleY;
    public static int animFrame2;
    /**
     * Aim in 16.16 fixed point, clamped to plus or minus cellWidth; boardSize keeps the previous
     * frame's value so the aim sprite is only re-framed on change.
     */
    public static int angle;
    public static int boardSize;
    public static int cellWidth;
    public static int angleSpeed;
    public static int musicTrack;
    public static int jumpCount;
    /**
     * Launcher state: 0 ready, 1 waiting to launch, 2 reload, 3 waiting for the reload slide, 4
     * colour swap, 5 suspended, 6 removed. animLimit saves the state to return to from 5.
     */
    public static int animSpeed;
    public static int animLimit;
    public static int animTimer;
    public static int curCombo;
    public static int bubbleCount2;
    public static int nextRightColor;
    public static Sprite cursorSprite;
    public static int aimFrameCount;
    public static Cell currentMenu;
    public static Cell focusSprite;
    public static Cell bannerUnit;
    public static int reloadFrames;
    /**
     * Frames since the last shot, counted only while the game is not over; it feeds missCount and
     * the 0x80 and 0x100 condition bits.
     */
    public static int countdown;
    public static int configA;
    public static int configB;
    public static int configC;
    static byte[] paletteA = new byte[21];
    public static int reserveD;
    public static int buttonY;
    public static int missCount;
    public static int dropTimer;
    public static short[] spriteFrames;
    public static short[] cellColors;
    public static boolean leftHeld;
    public static Sprite spriteSheet;
    public static boolean bubblesMoving;
    public static int animationTick;
    static Cell[] bubbles = new Cell[10];
    public static Cell btnPlay;
    public static int leftX;
    static byte[] extraData = new byte[20];
    public static int cellCount;
    public static int cellTotal;
    public static int bonusTimer;
    static int[] fontWidths = new int[10];
    public static byte[] levelTable;
    public static int[] unitTypes;
    public static int levelIndex;
    public static int rowSpacing;
    public static int activeRows;
    public static int animTarget;
    public static int pauseTimer2;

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
            if (lane.count > 0) {
                BattleUnit unit = lane.unit;
                int innerIdx = outerIdx;
                // Lane bounds are relative to the head unit and padded by 7 on every side; for
                // example a head at x=100 with boundLeft -10 gives a left edge of 83.
                int outerX0 = lane.boundLeft + unit.fixedX - margin;
                int outerX1 = lane.boundRight + unit.fixedX + margin;
                int outerY0 = lane.boundTop + unit.fixedY - margin;
                int outerY1 = lane.boundBottom + unit.fixedY + margin;
                while (--innerIdx >= 0) {
                    Lane inner = slots[innerIdx];
                    if (inner.count > 0 && collisionMatrix[outerIdx][innerIdx] == 0) {
                        BattleUnit otherUnit = inner.unit;
                        int ox0 = inner.boundLeft + otherUnit.fixedX - margin;
                        int ox1 = inner.boundRight + otherUnit.fixedX + margin;
                        int oy0 = inner.boundTop + otherUnit.fixedY - margin;
                        int oy1 = inner.boundBottom + otherUnit.fixedY + margin;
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
            if (laneOwner.count > 0 && collisionMatrix[ownerIdx][ownerIdx] != 0) {
                BattleUnit unitOwner = laneOwner.unit;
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
                    if (otherLane.count > 0 && ownerBits != 0) {
                        // ownerReach allows other-lane members to be caught in the owner's head
                        // box, otherReach allows owner members to be caught in the other head's
                        // box, and overlap allows member-to-member proximity checks.
                        int ownerReach = (ownerBits & 4) > 0 ? 1 : 0;
                        int otherReach = (otherBits & 4) > 0 ? 1 : 0;
                        int overlap = (ownerBits & 1) > 0 ? 1 : 0;
                        int linked = 0;
                        BattleUnit[] ownerUnits = laneOwner.units;
                        BattleUnit[] otherUnits = otherLane.units;
                        BattleUnit otherHead = otherLane.unit;
                        int ohLeft = otherHead.fixedX - 524288 - 458752;
                        int ohTop = otherHead.fixedY - 2097152 - 458752;
                        int ohRight = otherHead.fixedX + 524288 + 458752;
                        int ohBottom = otherHead.fixedY;

                        // Scan owner units vs other head bounds, then vs every unit of the other lane
                        for (int curK = laneOwner.count - 1; curK >= 0 && linked == 0; curK--) {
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
                            for (int k = otherLane.count - 1; k >= 0 && linked == 0; k--) {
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
        a.unit.velX = 0;
        a.unit.velY = 0;
        nudgeSlot(slotA, a.unit.fixedX - a.offsetX - cosX, a.unit.fixedY - a.offsetY - sinY);
        Lane b = slots[slotB];
        b.unit.velX = 0;
        b.unit.velY = 0;
        nudgeSlot(slotB, b.unit.fixedX - b.offsetX + cosX, b.unit.fixedY - b.offsetY + sinY);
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
            if (lane.count > 0) {
                BattleUnit unit = lane.unit;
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
            int keyCode = keyBuffer2[slot];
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
        keyBuffer2[queueLength] = keyCode;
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
        if (BattleUnit.gameOver) {
            frameTick |= 8;
        }
        int zero = 0;
        // fontWidths is read as tuning thresholds here: [1] pulse period, [2] and [3] countdown
        // limits, [6] and [7] periods and limits for hintCount and errorCount2.
        int threshold = fontWidths[1];
        if (BattleUnit.target != null && BattleUnit.target.owner >= 0) {
            Lane lane = slots[BattleUnit.target.owner];
            byte pulses = lane.pulses;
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
                // In mode 4 a live enemy, active effects or pauseTimer2 of 2 keep the launcher in
                // state 0.
                if (busy == 0 && !leftHeld && (isKeyPressed(262176) || consumeEvent(37))) {
                    if (!interactive && BattleUnit.hasEnemy() || gameMode == 4 && (BattleUnit.hasEffects() || pauseTimer2 == 2)) {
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
                        // animTarget above zero makes animFrame2 the spawn height instead of
                        // bubbleY.
                        if (animTarget > 0) {
                            spawnY = animFrame2;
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
                        dropTimer = scaleTo11(3000);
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
        updateBubbles();
    }

    public static final void updateMenu() {
        onPause();
    }

    public static final void updatePause() {
        onResume();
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
            short x = focusSprite.anchor;
            short y = focusSprite.anchor;
            hideSprite(focusSprite);
            allocSprite(BattleUnit.breakSprite, 0, x, y - 18, 3, 0, 1, true, true, -1, -1, 0);
        }
        if (bannerUnit != null) {
            short x = bannerUnit.anchor;
            short y = bannerUnit.anchor;
            hideSprite(bannerUnit);
            allocSprite(BattleUnit.breakSprite, 0, x, y - 18, 3, 0, 1, true, true, -1, -1, 0);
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
            spriteSheet.setFrame(i, 0, -1, -1);
        }
        spriteSheet.next = null;
    }

    /**
     * Creates ten hidden sprites from the sheet and advances sprite i by 10-i updates, so each
     * starts at a different animation phase.
     */
    public static final void initButtons() {
        boolean flag = false;
        for (int i = 0; i < 10; i++) {
            bubbles[i] = allocSprite(spriteSheet, 0, 0, 0, 1, 1, 2, true, flag, -1, -1, 0);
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
}
