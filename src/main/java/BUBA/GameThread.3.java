/*
 * Holds the game's shared static state and does two jobs with it: drawing pooled cells layer by
 * layer, and moving up to five lanes. Each lane is a cluster of BattleUnit objects that follows
 * one leader unit and is shown by one head cell. Units join a lane through addUnit or
 * placeUnitNear, which link them to their grid neighbours and widen the lane's extents. Every
 * frame, updateSlots pulls each leader toward the lane anchor with a damped, clamped velocity, and
 * evacuateSlot or removeUnit throw units out again. initSlots must run before any lane call, and
 * computeThresholds before updateSlots, because the depth bands read its values.
 */
package BUBA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas: shared game state, cell drawing and the lanes of stacked units.
 */
public final class GameThread extends Canvas implements Runnable {

    // -----------------------------------------------------------------------
    // Game thread infrastructure
    // -----------------------------------------------------------------------

    public static Thread gameThread;
    public static Graphics graphics;
    public static boolean running = true;
    public static int animTick;
    public static int frameCounter;
    public static long lastTickTime;
    public static int[] flags;
    public static int[] itemValues;
    public static int bonusPoints;
    public static byte[] levelData;
    public static int fadeLevel;
    public static byte[][][] dataBlocks;
    public static int[] blockOffsets;
    public static int cursorX3;
    public static int cursorY3;
    public static int cameraX;
    public static int animTimer2;
    public static boolean paused;
    public static byte[] extraBytes;
    public static byte[] enemyTypes;
    public static Sprite bgSprite;
    public static int currentScreen;
    public static int handleLoading;
    public static int handleStageClear;
    public static int combo;
    public static int col;
    public static int phase;
    public static int flags2;
    public static int handleResults;
    public static int hitCount3;
    public static boolean gameOver;
    public static boolean hasSave;
    public static int gameMode;
    public static boolean firePressed;
    public static int bonusA;
    public static int bonusB;
    public static int bonus;
    public static int elapsed;
    /**
     * Pool of 60 cells; drawLayer walks only the first elapsed entries, so elapsed must stay
     * within 0..60 and every entry below it must be non-null.
     */
    static Cell[] cells = new Cell[60];

    /** Scratch array filled by Sprite.getBounds(). */
    static int[] boundsBuf = new int[4];
    public static int currentWave;
    public static int buttonOffsetX;
    public static int buttonOffsetY;
    public static int hintX;
    public static int hintY;
    public static int threshold90;
    public static int minHeight;
    public static Sprite currentLevel;
    public static int targetX2;
    public static int hudX;
    public static int animFrame;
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
    public static boolean actionBlocked;
    public static boolean actionHeld;

    /** Draw every cell on {@code layer} and store its on-screen bounds. */
    public static final void drawLayer(int layer, boolean prepare) {
        // Runs before the loop so that preparation happens once per layer draw, not once per cell.
        if (prepare) {
            prepareLayerDraw();
        }
        for (int i = 0; i < elapsed; i++) {
            Cell cell = cells[i];
            if (cell.layer == layer) {
                Sprite sprite = cell.sprite;
                // only cells with bit 0x40 set and bit 0x08 clear are drawn
                if (sprite != null && (cell.state & 8) == 0 && (cell.state & 0x40) != 0) {
                    // The cell's own palette is swapped in only for this draw and put back
                    // afterwards, so other users of a shared Sprite keep the palette they set.
                    byte palette = cell.palette;
                    int previousPalette = sprite.getPalette();
                    sprite.setPalette(palette);
                    sprite.draw(graphics, cell.x, cell.frame, cell.posX, cell.posY, 0, 0, 0);
                    if (palette != previousPalette) {
                        sprite.setPalette(previousPalette);
                    }
                    cell.prevX = cell.posX;
                    cell.prevY = cell.posY;
                    // The bounds come back scaled by 256, so each is shifted right by 8 to get
                    // pixels. For example, a left edge of -2048 puts boundX 8 pixels left of posX.
                    sprite.getBounds(boundsBuf, cell.x, cell.frame, 0, 0, 0, 0, 0);
                    cell.boundX = (short) (cell.posX + (boundsBuf[0] >> 8));
                    cell.boundY = (short) (cell.posY + (boundsBuf[1] >> 8));
                    // Subtraction binds tighter than the shift, so the width is (right - left) >>
                    // 8; a span of 4096 gives 16 pixels.
                    cell.boundW = (short) (boundsBuf[2] - boundsBuf[0] >> 8);
                    cell.boundH = (short) (boundsBuf[3] - boundsBuf[1] >> 8);
                } else {
                    // Hidden or skipped cells get a zero rectangle, so the bounds a previous frame
                    // stored for them do not linger.
                    cell.boundX = 0;
                    cell.boundY = 0;
                    cell.boundW = 0;
                    cell.boundH = 0;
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
        // exist before resetAll2, because clearSlot nulls every entry in them.
        for (int i = 0; i < 5; i++) {
            if (slots[i] == null) {
                slots[i] = new Lane();
                slots[i].units = new BattleUnit[130];
            }
        }
        resetAll2();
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
    public static final void resetAll2() {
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

    /** Remove all units from lane {@code s} and deactivate its head sprite. */
    public static final void clearSlot(int s, boolean immediate) {
        Lane lane = slots[s];
        // targetX2 is the total unit count over all lanes: addUnit adds one, and removeUnit and
        // this line take units away.
        targetX2 -= lane.unitCount;
        if (lane.engaged) {
            bonusB++;
            // With immediate set, the head cell is released at once. Otherwise it plays animation
            // 5, and in phase 1 it is kept in enemyUnits.
            if (immediate) {
                releaseCell(lane.headCell);
            } else {
                setCellAnim(lane.headCell, 5, 1);
                if (phase == 1) enemyUnits[s] = lane.headCell;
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
                lane.anchorY += growth * (growth > 0 ? stepUpDelta : stepDownDelta);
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
                moveCell(lane.headCell, leader.fixedX >> 16, leader.fixedY >> 16);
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
                        if (lane.headCell.x != pose) lane.headCell.dirty = 1;
                        setCellFrame(lane.headCell, pose, 2);
                    }
                }
                // A due step raises the anchor by the band's step-up limit and plays animation 4.
                // With drift active, the flag is dropped without moving.
                if (lane.stepDue) {
                    if (lane.drift == 0) {
                        nudgeSlot(i, 0, stepUpLimit);
                        setCellAnim(lane.headCell, 4, 1);
                        lane.pose = 0;
                        setCellFrame(lane.headCell, lane.pose, 2);
                    }
                    lane.stepDue = false;
                }
                // jumpDue is set outside this code; it lowers the anchor by the step-down limit
                // and plays animation 8.
                if (lane.jumpDue) {
                    if (lane.drift == 0) {
                        nudgeSlot(i, 0, -stepDownLimit);
                        setCellAnim(lane.headCell, 8, 1);
                        lane.pose = 0;
                        setCellFrame(lane.headCell, lane.pose, 2);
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

    /** Scatter all units in lane {@code s} away from its leader and schedule their removal. */
    public static final void evacuateSlot(int s) {
        Lane lane = slots[s];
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
        clearSlot(s, false);
        decrementFrames(s);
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
            int unitCount2 = lane.unitCount;
            for (int i = 0; i < unitCount2; i++) {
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

    public static final void moveSlot(int s, int dir, int dAnchorY, int dVelX, int dVelY) {
        // Ignored in phases 2 and 3. actionBlocked and actionHeld record the sign of dir for other
        // code to read.
        if (phase == 2 || phase == 3) return;
        actionBlocked = dir < 0;
        actionHeld = dir > 0;
        Lane lane = slots[s];
        lane.anchorY += dAnchorY;
        lane.velY += dVelY;
        // Phases 1 and 5 allow only vertical changes. Otherwise a non-zero dir shifts the anchor,
        // and the head cell plays animation 6 or 7 and then keeps its current pose frame.
        if (phase != 1 && phase != 5) {
            lane.anchorX += dir;
            lane.velX += dVelX;
            if (dir > 0) {
                setCellAnim(lane.headCell, 6, 1);
                setCellFrame(lane.headCell, lane.pose, 2);
            } else if (dir < 0) {
                setCellAnim(lane.headCell, 7, 1);
                setCellFrame(lane.headCell, lane.pose, 2);
            }
        }
    }

    /** Shift the anchor of slot {@code s} without changing its velocity. */
    public static final void nudgeSlot(int s, int dir, int dAnchorY) {
        moveSlot(s, dir, dAnchorY, 0, 0);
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
    }
}
