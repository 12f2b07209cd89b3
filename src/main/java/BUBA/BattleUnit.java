/*
 * Runs a fixed pool of 150 battle units, each with a 16.16 fixed-point position, a pixel position,
 * a kind, an owner slot and a word of bit flags, while static fields hold state shared by every
 * unit for the frame and a 23×28 grid of 8-pixel cells for neighbour lookups. allocUnit and
 * releaseUnit keep the live units packed in the first activeCount entries of activeUnits. Each
 * frame, updateAll consumes queued GameThread events, releases units marked for removal, snapshots
 * moved positions, calls update on every live unit from a rotating start, and then recounts. A
 * unit with owner -1 moves in four substeps and bounces off the side bounds. When the grid shows
 * it touching another unit, attack settles it beside that target and schedules delayed actions,
 * and update later counts those delays down to run each kind's effect.
 */
package BUBA;

import java.io.DataInputStream;

public final class BattleUnit {
  /**
   * Index of this unit in unitPool, set once by createPool; releaseUnit and unitById find the unit
   * through it.
   */
  short typeId;
  // 16.16 fixed-point position and velocity
  int fixedX, fixedY, velX, velY;
  /**
   * Pixel position, taken from the fixed-point position by updatePixelPos; it is only current
   * after that call.
   */
  int x;
  int y;
  /**
   * Pixel position at the last snapshot; update and drawShadow compare it with x and y to detect
   * movement, and markArea measures from it.
   */
  int prevX, prevY;
  /**
   * Drive the wobble offset in draw: heading is an angle passed to the GameThread sin and cos
   * lookups, and speed scales the offset in pixels.
   */
  int heading, speed;
  /**
   * moveLeft drops by one per drawn frame; moveTotal keeps the starting value so draw can work out
   * how far the wobble has run.
   */
  int moveLeft, moveTotal;
  /**
   * Cell of cellGrid that holds this unit, or -1 on both axes when the unit is not registered; the
   * two values are always set together.
   */
  int gridX, gridY;
  /**
   * Values below 8 are plain soldiers (see isIdleSoldier), and higher values choose special
   * handling in update and attack; kind 42 is never drawn and gets no cursor sprite in issueOrder.
   */
  int kind;
  int drawState;
  /**
   * Index into GameThread.slots when 0 or more; -1 marks a free-flying unit that update moves in
   * substeps and tests for hits; -2 also gets marked for removal off screen, but without counting
   * as an exit.
   */
  int owner;
  /**
   * Owner as it was at the start of the latest update, so the removal code can still reach the old
   * slot and updateMovement can tell units that were free.
   */
  int prevOwner;
  /**
   * followParent places a unit 15 px across per formation step, and 7.5 px across and 13 px up per
   * group step, from its slot's anchor; action case 22 uses formation differences as delays.
   */
  int formation;
  int group;
  /**
   * -1 means nothing scheduled; a positive value counts down once per update, and 0 runs the
   * kind's action on the next update.
   */
  int actionDelay;
  /**
   * The low six bits (mask 63) make a unit busy; 131072 marks it for release; 262144 asks
   * drawShadow to mark its old area; 524288 asks for a redraw and a position snapshot; 1048576
   * turns on gravity; 16777216 is the stance set by setAllStance.
   */
  int flags;
  int scratch;
  /**
   * Delay that attack gives to units still carrying bit 65536 after a match of three or more.
   */
  int priority;
  /**
   * Frame painted while effectTimer is 3 or more and the unit is not busy; startAnim copies
   * drawState into it.
   */
  int idleAnim;
  /**
   * effectTimer counts down from 5 once animTimer, used as a start delay, has run out; draw shows
   * effect frame effectTimer only while animTimer is 0 or less.
   */
  int effectTimer;
  int animTimer;
  /**
   * Six neighbour links indexed by direction; releaseChildren also clears the neighbour's own
   * link, found at slotIndex of the direction.
   */
  BattleUnit[] children;
  public static Sprite unitSprites, arrowSprites, effectSprites;
  /**
   * Count of each soldier kind 0–7, rebuilt by recountUnits.
   */
  static int[] kindCounts = new int[8];
  /**
   * Bit k is set when some soldier of kind k is not busy and has nothing scheduled.
   */
  public static int aliveKindMask;
  public static boolean enemyPresent;
  public static boolean alert;
  public static boolean bounced;
  public static boolean newlySpawned;
  /**
   * Number of owner -1 units that left the screen box.
   */
  public static int exitCount;
  public static int lastKind;
  public static int facing;
  public static int attackX, attackY;
  public static int dropX, dropY;
  /**
   * Run lengths of consecutive attack calls in which a scheduleAction did or did not get through.
   */
  public static int hitStreak, missStreak;
  /**
   * Units with a scheduled action at the last recount; a fall from above zero to zero pushes event
   * 31.
   */
  public static int pendingCount;
  public static boolean battleOver;
  public static int attackCount;
  /**
   * Moves counted this frame, reset by updateAll; with handleLoading 4, only the first six moves
   * bump moveTick and ask for a redraw.
   */
  public static int stepCount;
  /**
   * Start offset into activeUnits for the update loop, so the order in which units update rotates
   * as moves pile up.
   */
  public static int moveTick;
  /**
   * Pixel margins set by computeBounds; 176 - bottomMargin is the right pixel edge.
   */
  public static int leftLimit, bottomMargin;
  /**
   * The same edges as leftLimit and 176 - bottomMargin, in 16.16.
   */
  public static int leftBound, rightBound;
  /**
   * Drops every updateAll; attack sets it to 8 or 20, and while it is above zero, owned units past
   * buttonY trigger nothing.
   */
  public static int cooldown;
  /**
   * Weighted sum of the four depth bands, 1, 2, 4 and 8 per unit from near to farthest.
   */
  public static int totalWeight;
  /**
   * Owned units per band of fixedY plus 7 px, split by GameThread thresholds; outOfRangeCount also
   * counts units past outerBound.
   */
  public static int nearCount, midCount, farCount, farthestCount, outOfRangeCount;
  public static boolean allUngrouped;
  public static boolean rebuildPending;
  public static int frameIndex;
  /**
   * Per-direction steps read through dirDx and dirDy: dirDx counts 15-pixel formation steps and
   * dirDy counts group rows, as in canMoveTo.
   */
  public static byte[] dirDx;
  public static byte[] dirDy;
  /**
   * adjacencyAt shifts both offsets by one, so each of -1, 0 and 1 indexes this 3×3 table.
   */
  public static byte[][] adjacency = new byte[][]{new byte[]{(byte) -1, (byte) 3, (byte) 4}, new byte[]{(byte) 2, (byte) -1, (byte) 5}, new byte[]{(byte) 1, (byte) 0, (byte) -1}};
  /**
   * slotIndex gives the neighbour's back-link slot for a direction and the wander sector in
   * attack; slotOrder is walked from a random start in action case 25.
   */
  public static byte[] slotIndex;
  public static byte[] slotOrder;
  /**
   * One unit per 8-pixel cell (fixed >> 19 equals pixel >> 3), 23 cells across and 28 down; a
   * later writer replaces an earlier one.
   */
  static BattleUnit[][] cellGrid = new BattleUnit[23][28];
  /**
   * Filled by collectNearby; 25 entries fit the 5×5 window that findTarget asks for, the largest
   * window used here.
   */
  static BattleUnit[] nearbyBuf = new BattleUnit[25];
  public static int nearbyCount;
  /**
   * Set by findTarget: the unit that was hit and the sector, 0 to 5, around it that the mover came
   * from.
   */
  public static BattleUnit target;
  public static int lane;
  /**
   * Cursor sprites allocated by issueOrder that event 26 has not yet finished.
   */
  public static int pendingEvents;
  public static Sprite cursorSprite;
  /**
   * Set by every scheduleAction that passes the bit-256 check; attack clears it first, so
   * afterwards it tells whether the hit scheduled anything.
   */
  public static boolean actionTaken;
  /**
   * unitPool is fixed by id; activeUnits holds the same objects reordered so that the first
   * activeCount are live.
   */
  static BattleUnit[] unitPool = new BattleUnit[150];
  static BattleUnit[] activeUnits = new BattleUnit[150];
  public static int activeCount;

  /**
   * gridX and gridY start at -1 so that the updateGridCell inside reset finds no change and leaves
   * cellGrid[0][0] alone.
   */
  BattleUnit(short s) {
    this.typeId = s;
    this.children = new BattleUnit[6];
    this.gridX = -1;
    this.gridY = -1;
    reset();
  }

  /**
   * Puts the unit at -1000 px (-65536000 is -1000 << 16), so updateGridCell drops any grid cell it
   * held, whatever the owner is at that moment; then it clears the unit back to a free,
   * unscheduled state.
   */
  final void reset() {
    this.fixedX = -65536000;
    this.fixedY = -65536000;
    this.velX = 0;
    this.velY = 0;
    this.x = 0;
    this.y = 0;
    this.prevX = 0;
    this.prevY = 0;
    this.moveLeft = 0;
    updateGridCell();
    this.kind = 0;
    this.drawState = 0;
    this.owner = -1;
    this.formation = 0;
    this.group = 0;
    this.actionDelay = -1;
    this.effectTimer = 0;
    this.animTimer = 0;
    this.flags = 0;
    // Only the redraw bit survives, so the next updateAll snapshots the new previous position.
    this.flags |= 524288;
    for (int i = 0; i < 6; i++) {
      this.children[i] = null;
    }
  }

  /**
   * Runs one frame for one unit: movement and hit tests for owner -1, anchor following or free
   * motion for others, then the action countdown and the effect timers.
   */
  final void update() {
    this.prevOwner = this.owner;
    // The box runs 15 px past the 176×220 play area on every side.
    if ((this.owner == -2 || this.owner == -1) && (this.x < -15 || this.x > 191 || this.y < -15 || this.y > 235)) {
      this.flags |= 131072;
      if (this.owner == -1) {
        exitCount++;
        newlySpawned = true;
      }
    }
    if (this.owner == -1) {
      this.flags |= 262144;
      this.flags |= 524288;
      lastKind = this.kind;
      // Each substep moves a quarter of the velocity; afterwards velX and velY are rebuilt as the
      // step times 4, so their two lowest bits are cleared every frame.
      int stepX = this.velX >> 2;
      int stepY = this.velY >> 2;
      // Gravity adds 13107 per substep, so velY gains 52428 per frame, the same amount the other
      // branch adds.
      int gravityStep = 13107;
      for (int i = 0; i < 4; i++) {
        this.fixedX += stepX;
        this.fixedY += stepY;
        if ((this.flags & 1048576) != 0) {
          stepY += gravityStep;
        }
        boolean hitWall = false;
        if (this.fixedX < leftBound) {
          // Reflects the position across the bound: with leftBound 20 << 16 and fixedX 18 << 16,
          // the result is 22 << 16.
          this.fixedX += (leftBound - this.fixedX) * 2;
          stepX *= -1;
          this.velX *= -1;
          bounced = true;
          hitWall = true;
        } else if (this.fixedX > rightBound) {
          this.fixedX -= (this.fixedX - rightBound) * 2;
          stepX *= -1;
          this.velX *= -1;
          bounced = true;
          hitWall = true;
        }
        // Outside phases 2 and 3, a bounce places an arrow sprite at the wall and a second one 15
        // px away along a direction taken from the reflected velocity.
        if (hitWall && GameThread.phase != 2 && GameThread.phase != 3) {
          int p = this.velX <= 0 ? 176 - bottomMargin : leftLimit;
          GameThread.allocSpriteSimple(arrowSprites, 0, p, this.y, 0, 0, 1, true);
          int atan2Lookup = GameThread.atan2Lookup(this.velY, -this.velX);
          int sinLookup = GameThread.sinLookup(atan2Lookup + 256);
          int cosLookup = GameThread.cosLookup(atan2Lookup + 256);
          int arrowX = p + ((sinLookup * 15) >> 16);
          int arrowY = this.y + ((cosLookup * -15) >> 16);
          GameThread.allocSpriteSimple(arrowSprites, 0, arrowX, arrowY, 1, 0, 1, true);
        }
        // Hits are only tested once the unit is below the top edge.
        if (this.fixedY > 0) {
          // A contact found through the grid ends the frame for this unit: attack runs, and the
          // countdown and effect timers are skipped.
          if (findTarget(this, this.fixedX, this.fixedY, stepX, stepY)) {
            battleOver = true;
            attack();
            return;
          } else if (GameThread.hitsCell(this.fixedX, this.fixedY)) {
            scheduleAction(this, 0, true);
            if (this.kind == GameThread.targetKind || this.kind == 11 || this.kind == 8 || this.kind == 10 || this.kind == 12 + GameThread.targetKind) {
              GameThread.evacuateSlot(GameThread.hitIndex);
            } else {
              GameThread.slots[GameThread.hitIndex].stepDue = true;
            }
          }
        }
      }
      updatePixelPos();
      this.velX = stepX << 2;
      this.velY = stepY << 2;
      // facing is only updated below GameThread.fontWidths[0].
      if (this.y > GameThread.fontWidths[0]) {
        facing = this.velX > 0 ? 0 : 3;
      }
      if (this.fixedY > 0) {
        if (GameThread.phase == 1) {
          GameThread.checkTowerHit(this);
        } else if (GameThread.phase == 4) {
          GameThread.checkParticleHit(this);
        }
        GameThread.handleTouch(this);
      }
    } else {
      // A unit marked for release no longer moves; resolveBlocked frees it on the next updateAll.
      if ((this.flags & 131072) != 0) {
        return;
      }
      // Bit 32768 is given to the first unit of each group in loadUnits; such units, and unowned
      // ones, move by velocity, while the rest snap to their slot's anchor.
      if (this.owner < 0 || (this.flags & 32768) != 0) {
        this.fixedX += this.velX;
        this.fixedY += this.velY;
        if ((this.flags & 1048576) != 0) {
          this.velY += 52428;
        }
      } else {
        followParent();
      }
      updatePixelPos();
      // An owned unit below buttonY with no cooldown left triggers a phase- or mode-dependent
      // response every frame it stays there.
      if (!GameThread.gameOver && this.owner >= 0 && cooldown <= 0 && this.y > GameThread.buttonY) {
        if (GameThread.phase == 1) {
          GameThread.applyUnitDamage(this);
        } else if (GameThread.phase == 6) {
          GameThread.applyHit(this);
        } else if (GameThread.gameMode != 4) {
          GameThread.pushEvent(51);
        } else {
          GameThread.advanceStep();
        }
      }
      // A non-zero difference means the unit moved since the last snapshot.
      int dx = this.prevX - this.x;
      int dy = this.prevY - this.y;
      if (dx != 0 || dy != 0) {
        stepCount++;
        if (GameThread.handleLoading != 4 || stepCount < 6) {
          moveTick++;
          this.flags |= 262144;
          this.flags |= 524288;
        }
      }
    }
    // A delay of 2 counts down to 1 and then 0, and the action runs on the third update.
    if (this.actionDelay > 0) {
      this.actionDelay--;
    } else if (this.actionDelay == 0) {
      // true means the unit is used up and gets marked for release below; cases that keep the unit
      // set it false, and its actionDelay returns to -1.
      boolean usedUp = true;
      GameThread.actionReady |= (this.flags & 512) != 0;
      if ((this.flags & 1048576) == 0) {
        // Units without gravity record where they settled.
        dropX = this.x;
        dropY = this.y;
      }
      switch (this.kind) {
        // Sets off the children with delays 1, 2 and so on; kind 10 also reaches grandchildren
        // that have nothing scheduled, sharing the same counter, so the delays ripple outward.
        case 8:
        case 9:
        case 10:
          if (this.kind == 10) {
            GameThread.fadeFrames = 15;
            GameThread.vibrate2();
          }
          int rippleDelay = 1;
          for (int dir = 0; dir < 6; dir++) {
            BattleUnit child = this.children[dir];
            if (child != null && !child.isBusy()) {
              if (child.kind == 25) {
                child.flags |= 2048;
              }
              int childDelay = rippleDelay;
              rippleDelay++;
              scheduleAction(child, childDelay, true);
              if (this.kind == 10) {
                // Bit 1024 makes the default case later call issueOrder with 1 instead of 0.
                child.flags |= 1024;
                for (int grandDir = 0; grandDir < 6; grandDir++) {
                  BattleUnit grandchild = child.children[grandDir];
                  if (grandchild != null && !grandchild.isBusy() && grandchild.actionDelay < 0) {
                    int grandchildDelay = rippleDelay;
                    rippleDelay++;
                    scheduleAction(grandchild, grandchildDelay, true);
                  }
                }
              }
            }
          }
          GameThread.removeUnit(this);
          issueOrder(this, 1);
          break;
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
          // The soldier kind that this unit sets off across its slot.
          int soldierKind = this.kind - 12;
          if (this.owner >= 0) {
            BattleUnit[] battleUnitArr = GameThread.slots[this.owner].units;
            int index = GameThread.slots[this.owner].unitCount;
            int nextDelay = 0;
            while (true) {
              // The loop visits entries count-1 down to 0 and gives each matching idle unit the
              // next delay, 0, 1, 2 and so on.
              int oldIndex = index;
              index--;
              if (oldIndex <= 0) {
                break;
              }
              BattleUnit unit = battleUnitArr[index];
              if (unit.kind == soldierKind && !unit.isBusy()) {
                int delay = nextDelay;
                nextDelay++;
                scheduleAction(unit, delay, true);
              }
            }
          }
          GameThread.removeUnit(this);
          issueOrder(this, 1);
          break;
        case 21:
          // Sets off only children of kind 21, with delays counting up from 1.
          int chainDelay = 1;
          for (int dir = 0; dir < 6; dir++) {
            BattleUnit child = this.children[dir];
            if (child != null && !child.isBusy() && child.kind == 21) {
              int childDelay = chainDelay;
              chainDelay++;
              scheduleAction(child, childDelay, true);
            }
          }
          GameThread.removeUnit(this);
          issueOrder(this, 2);
          break;
        case 22:
          if (this.owner >= 0) {
            // Sets off every idle unit of the slot in the same group; the delay is the formation
            // distance, so formations 5 and 3 give 2.
            GameThread.Lane queueSlot = GameThread.slots[this.owner];
            int index = queueSlot.unitCount;
            while (true) {
              int oldIndex = index;
              index--;
              if (oldIndex <= 0) {
                break;
              }
              BattleUnit unit = queueSlot.units[index];
              if (unit.group == this.group && !unit.isBusy()) {
                int formationDiff = unit.formation - this.formation;
                if (unit.kind == 25) {
                  unit.flags |= 2048;
                }
                scheduleAction(unit, formationDiff < 0 ? -formationDiff : formationDiff, true);
              }
            }
          }
          GameThread.removeUnit(this);
          issueOrder(this, 1);
          break;
        case 23:
          if (this.owner >= 0) {
            GameThread.slots[this.owner].jumpDue = true;
          }
          GameThread.removeUnit(this);
          issueOrder(this, 1);
          break;
        case 25:
          // An owned unit without bit 2048 stays alive, rolls a new kind and refills its
          // neighbourhood; otherwise it is used up with issueOrder 0.
          if (this.owner >= 0 && (this.flags & 2048) == 0) {
            // Stagger for the neighbours' start delays; it rises on every direction, reachable or
            // not, so it runs from 3 to 8.
            int stagger = 3;
            int nextRandom = GameThread.nextRandom(6);
            for (int i = 0; i < 6; i++) {
              byte b = slotOrder[(i + nextRandom) % 6];
              if (canMoveTo(b, true)) {
                BattleUnit neighbour = this.children[b];
                if (neighbour == null) {
                  // A missing neighbour is allocated with drawState 42 and placed next to this
                  // unit in direction b before it is rerolled.
                  neighbour = allocUnit();
                  neighbour.drawState = 42;
                  GameThread.placeUnitNear(neighbour, this, b);
                }
                if (neighbour.isIdleSoldier()) {
                  neighbour.kind = GameThread.pickBubbleColor();
                  neighbour.startAnim(stagger);
                }
              }
              stagger++;
            }
            this.kind = GameThread.pickBubbleColor();
            resetAnim();
            usedUp = false;
            break;
          } else {
            issueOrder(this, 0);
            break;
          }
        case 26:
          if (this.owner >= 0) {
            GameThread.slots[this.owner].stepDue = true;
          }
          GameThread.removeUnit(this);
          issueOrder(this, 1);
          break;
        case 27:
          if (this.owner >= 0) {
            // Shifts the slot by 15 px (983040 is 15 << 16) through moveSlot; cases 28 and 29 pass
            // the offset, negative then positive, in the first position instead.
            GameThread.moveSlot(this.owner, 0, -983040, 0, 0);
          }
          GameThread.removeUnit(this);
          issueOrder(this, 1);
          break;
        case 28:
          if (this.owner >= 0) {
            GameThread.moveSlot(this.owner, -983040, 0, 0, 0);
          }
          GameThread.removeUnit(this);
          issueOrder(this, 1);
          break;
        case 29:
          if (this.owner >= 0) {
            GameThread.moveSlot(this.owner, 983040, 0, 0, 0);
          }
          GameThread.removeUnit(this);
          issueOrder(this, 1);
          break;
        case 35:
        case 41:
          // Kinds 35 and 41 come from loadUnits, in place of flag 4096 or 8192 units when the
          // reserve slot is not wide.
          if ((!GameThread.gameOver || GameThread.hasSave) && GameThread.rewardSlot >= 0) {
            GameThread.fillOrDrawRect(this.x, this.y, GameThread.bannerWidth, GameThread.bannerHeight, false);
          }
          GameThread.removeUnit(this);
          issueOrder(this, 1);
          break;
        case 40:
          // Sets off children of kind 40 without checking whether they are busy.
          int followerDelay = 1;
          for (int dir = 0; dir < 6; dir++) {
            BattleUnit child = this.children[dir];
            if (child != null && child.kind == 40) {
              int childDelay = followerDelay;
              followerDelay++;
              scheduleAction(child, childDelay, true);
            }
          }
          GameThread.removeUnit(this);
          issueOrder(this, 2);
          break;
        default:
          // A busy owned unit survives and only loses its scheduled action.
          if (isBusy() && this.owner >= 0) {
            usedUp = false;
            break;
          } else {
            GameThread.removeUnit(this);
            if ((this.flags & 1024) != 0) {
              issueOrder(this, 1);
              break;
            } else {
              issueOrder(this, 0);
              break;
            }
          }
      }
      // Release bookkeeping: units loaded from the stream (bit 8388608) lower viewWidth, and in
      // phase 0 progress becomes viewWidth as a percent of barMax, so 30 of 40 gives 75.
      if (usedUp) {
        this.flags |= 131072;
        if (!isIdleSoldier()) {
          GameThread.addScore(0);
        }
        if (this.prevOwner >= 0) {
          GameThread.removeMatchingUnits(this.prevOwner);
        }
        if ((this.flags & 8388608) != 0) {
          GameThread.viewWidth--;
          if (GameThread.phase == 0) {
            if (GameThread.gameOver && GameThread.hasSave) {
              GameThread.setProgress(0);
            } else {
              GameThread.setProgress((GameThread.viewWidth * 100) / GameThread.barMax);
            }
          }
          GameThread.stepCount++;
        }
      } else {
        this.actionDelay = -1;
      }
    }
    // animTimer delays the effect countdown, and effectTimer then drops by one per frame with a
    // redraw each time.
    if (this.effectTimer > 0 && this.animTimer-- <= 0) {
      this.effectTimer--;
      this.flags |= 524288;
    }
  }

  /**
   * Runs when findTarget has set target and lane: settles this unit beside the target, sets off
   * special neighbours, counts the connected group, and scores and pushes the slot on a match of
   * three or more.
   */
  final void attack() {
    GameThread.pushEvent(21);
    attackCount++;
    GameThread.needsRedraw = true;
    attackX = this.x;
    attackY = this.y;
    // Cleared here so that afterwards it shows whether this hit scheduled any action.
    actionTaken = false;
    cooldown = isIdleSoldier() ? 8 : 20;
    // Velocity is saved before placeUnitNear, because the push direction for a non-match is taken
    // from it.
    int savedVelX = this.velX;
    // Keeps the unit inside the side margins: lane 2 with no child in slot 1 and the target closer
    // than 8 px to leftLimit switches to lane 1, and the same holds mirrored for the right edge.
    if (lane == 2 && target.children[1] == null && target.x - 8 < leftLimit) {
      lane = 1;
    } else if (lane == 1 && target.children[2] == null && target.x + 8 > 176 - bottomMargin) {
      lane = 2;
    }
    BattleUnit targetUnit = target;
    int slot = targetUnit.owner;
    // Against an unowned target the unit is not placed and nothing further happens.
    if (slot < 0) {
      return;
    }
    if (this.kind == 30) {
      this.kind = GameThread.pickBubbleColor();
      resetAnim();
    }
    // The anchor is read before placement; the push after a match uses its x against the target's.
    BattleUnit leader = GameThread.slots[slot].leader;
    GameThread.placeUnitNear(this, targetUnit, lane);
    updateGridCell();
    // Kind 11 takes the target's kind if the target is an idle soldier, or else the first idle
    // soldier child in a lane-dependent order; if none is found, it keeps kind 11 and its flags.
    if (this.kind == 11) {
      boolean found = true;
      if (target.kind < 8 && !target.isBusy()) {
        this.kind = target.kind;
      } else {
        int n = 0;
        int[] iArr = lane == 1 ? new int[]{5, 3, 0, 2, 1} : new int[]{4, 0, 3, 1, 2};
        while (true) {
          if (n >= 5) {
            break;
          }
          BattleUnit child = this.children[iArr[n]];
          if (child != null && !child.isBusy() && child.kind < 8) {
            break;
          } else {
            n++;
          }
        }
        if (n == 5) {
          found = false;
        } else {
          this.kind = this.children[iArr[n]].kind;
        }
      }
      if (found) {
        this.flags = 0;
        this.flags |= 524288;
        resetAnim();
      }
    }
    // Idle children wander within their own direction's sector, special kinds get their action at
    // delay 0 without stopping, kind 25 children get bit 2048 (which blocks their refill) when
    // this unit is kind 8 or 10, and kind 11 children copy an idle attacker's kind and flags.
    for (int dir = 0; dir < 6; dir++) {
      BattleUnit child = this.children[dir];
      if (child != null) {
        if (!child.isBusy()) {
          child.setWander(dir, false);
        }
        GameThread.actionReady |= (child.flags & 512) != 0;
        if ((child.flags & 64) != 0) {
          child.drawState = 24;
          child.resetAnim();
          child.flags &= -65;
        }
        if (child.kind == 8 || child.kind == 9 || child.kind == 22 || child.kind == 23 || child.kind == 26 || ((child.kind >= 12 && child.kind <= 19) || child.kind == 27 || child.kind == 28 || child.kind == 29 || child.kind == 10 || child.kind == 35 || child.kind == 41)) {
          if (!child.isBusy()) {
            scheduleAction(child, 0, false);
          }
        } else if (child.kind == 25) {
          if (!child.isBusy()) {
            scheduleAction(child, 0, false);
          }
          if (this.kind == 8 || this.kind == 10) {
            child.flags |= 2048;
          }
        } else if (child.kind == 11) {
          if (!child.isBusy() && isIdleSoldier()) {
            child.kind = this.kind;
            child.flags = this.flags & (-8388609);
            child.flags |= 524288;
            child.resetAnim();
          }
        } else if (child.kind == 31) {
          if (!child.isBusy()) {
            scheduleAction(child, 0, false);
          }
        } else if (child.kind == 32) {
          if (!child.isBusy()) {
            scheduleAction(child, 0, false);
          }
        } else if (child.kind == 40) {
          scheduleAction(child, 0, false);
        }
      }
    }
    // Bit 65536 must start clear, because after the counts every unit still carrying it is
    // scheduled with its priority.
    clearMovedFlags();
    int countConnectedFrom = GameThread.countConnectedFrom(this, 1);
    // With more than one active slot, the count also adds the group around the first idle unit of
    // the same kind in another slot within 30 px Manhattan (1966080 is 30 << 16).
    if (GameThread.countActiveSlots() > 1) {
      for (int i = 0; i < activeCount; i++) {
        BattleUnit other = activeUnits[i];
        if (other.owner != this.owner && other.kind == this.kind && !other.isBusy() && distanceBetween(this, other) < 1966080) {
          countConnectedFrom += GameThread.countConnectedFrom(other, 1);
          break;
        }
      }
    }
    if (countConnectedFrom < 3) {
      // No match: if a bounce happened while an enemy was present and the slot has an anchor, the
      // slot is pushed 6 px toward the side the unit was moving.
      if (bounced && leader != null) {
        GameThread.moveSlot(slot, (savedVelX < 0 ? -6 : 6) << 16, 0, 0, 0);
      }
    } else {
      // A match of four scores 400; the slot loses one free place and, with an anchor, is pushed
      // 6 px plus a quarter of the anchor-to-target x distance.
      GameThread.addScore(countConnectedFrom * 100);
      GameThread.dialogState += countConnectedFrom;
      GameThread.slots[slot].tick--;
      for (int i = 0; i < activeCount; i++) {
        BattleUnit unit = activeUnits[i];
        if ((unit.flags & 65536) != 0) {
          scheduleAction(unit, unit.priority, true);
        }
      }
      GameThread.removeMatchingUnits(slot);
      if (leader != null) {
        GameThread.moveSlot(slot, ((leader.fixedX - target.fixedX < 0 ? -6 : 6) << 16), 0, (leader.fixedX - target.fixedX) >> 2, 0);
      }
    }
    // A special kind sets off its own action at once once it is in place.
    if (this.kind == 8 || this.kind == 22 || this.kind == 23 || this.kind == 26 || this.kind == 23 || this.kind == 40 || this.kind == 25 || (this.kind >= 12 && this.kind <= 19) || this.kind == 27 || this.kind == 28 || this.kind == 29 || this.kind == 10 || this.kind == 35 || this.kind == 41) {
      scheduleAction(this, 0, true);
    }
    // Kind 21 turns itself and its neighbours into kind 40; a kind 21 neighbour does the same to
    // its own neighbours and converts this unit too.
    if (this.kind == 21) {
      commandSquad();
    }
    for (int dir = 0; dir < 6; dir++) {
      BattleUnit child = this.children[dir];
      if (child != null && child.kind == 21) {
        child.commandSquad();
        becomeFollower();
      }
    }
    // Streak counts rely on actionTaken, which every successful scheduleAction during this call
    // has set.
    if (actionTaken) {
      hitStreak++;
      missStreak = 0;
      if (hitStreak > 1) {
        GameThread.addScore(0 * (hitStreak == 2 ? 2 : 1));
      }
    } else {
      hitStreak = 0;
      missStreak++;
    }
    // The unit itself wanders in its lane's sector with half the usual swing.
    setWander(slotIndex[lane], true);
    if (!actionTaken) {
      GameThread.playSound(130);
    } else {
      GameThread.playSound(131);
    }
  }

  /**
   * Any of the six lowest flag bits makes the unit busy.
   */
  final boolean isBusy() {
    return (this.flags & 63) != 0;
  }

  final boolean isIdleSoldier() {
    return this.kind < 8 && !isBusy();
  }

  /**
   * Bits 0 or 3 allow any kind; kinds 2 to 4 also accept bits 1 or 4, and other kinds bits 2 or 5,
   * so kind 3 with flags 2 can act and kind 5 with flags 2 cannot.
   */
  final boolean canAct(int dir) {
    return (this.flags & 9) != 0 || ((isRangedKind(dir) && (this.flags & 18) != 0) || (!isRangedKind(dir) && (this.flags & 36) != 0));
  }

  /**
   * The effect plays five frames once delay frames pass, and the current frame is kept as the idle
   * frame.
   */
  final void startAnim(int delay) {
    this.animTimer = delay;
    this.idleAnim = this.drawState;
    this.effectTimer = 5;
  }

  final void resetAnim() {
    startAnim(0);
  }

  final void becomeFollower() {
    // Only idle soldiers and kinds 11 and 21 become kind 40.
    if (isIdleSoldier() || this.kind == 11 || this.kind == 21) {
      this.kind = 40;
      resetAnim();
    }
  }

  final void commandSquad() {
    for (int i = 0; i < 6; i++) {
      BattleUnit battleUnit = this.children[i];
      if (battleUnit != null) {
        battleUnit.becomeFollower();
      }
    }
    becomeFollower();
  }

  /**
   * Heading falls in a 170-unit arc from sector*170 - 85; the swing is 6–12, or 3–6 when half is
   * set, and lasts 6–8 frames; phases 2 and 3 leave the wander unchanged.
   */
  final void setWander(int sector, boolean half) {
    if (GameThread.phase != 2 && GameThread.phase != 3) {
      int sectorStart = (sector * 170) - 85;
      int sectorWidth = 170;
      this.heading = sectorStart + GameThread.nextRandom(sectorWidth);
      int minSwing = 6;
      int maxSwing = 12;
      if (half) {
        minSwing >>= 1;
        maxSwing >>= 1;
      }
      this.speed = GameThread.randomRange(minSwing, maxSwing);
      this.moveLeft = GameThread.randomRange(6, 8);
      this.moveTotal = this.moveLeft;
    }
  }

  /**
   * The rectangle is measured from the previous pixel position, where the sprite was last drawn.
   */
  final void markArea(int dx, int dy, int width, int height) {
    GameThread.setClipRegion(this.prevX + dx, this.prevY + dy, width, height);
  }

  /**
   * Marks the old sprite area of moved or released units through setClipRegion and then clears bit
   * 262144.
   */
  final void drawShadow() {
    if ((this.flags & 262144) != 0 || (this.flags & 131072) != 0) {
      int dx = this.prevX - this.x;
      int dy = this.prevY - this.y;
      if (GameThread.handleLoading == 3 || GameThread.handleLoading == 4) {
        // In loading modes 3 and 4, moving down by one pixel only uncovers the top rim of the old
        // 15-px disc, and moving up only the bottom rim, so just those strips are marked; any
        // other move marks the whole disc row by row.
        if (dy == -1) {
          markArea(-2, -7, 5, 1);
          markArea(-4, -6, 9, 1);
          markArea(-5, -5, 11, 1);
          markArea(-6, -4, 13, 1);
          markArea(-7, -2, 15, 1);
        } else if (dy == 1) {
          markArea(-7, 2, 15, 1);
          markArea(-6, 4, 13, 1);
          markArea(-5, 5, 11, 1);
          markArea(-4, 6, 9, 1);
          markArea(-2, 7, 5, 1);
        } else {
          markArea(-2, -7, 5, 1);
          markArea(-4, -6, 9, 1);
          markArea(-5, -5, 11, 1);
          markArea(-6, -4, 13, 2);
          markArea(-7, -2, 15, 5);
          markArea(-6, 3, 13, 2);
          markArea(-5, 5, 11, 1);
          markArea(-4, 6, 9, 1);
          markArea(-2, 7, 5, 1);
        }
      } else if (dy == -1 && dx == 0) {
        markArea(-6, -6, 13, 5);
      } else if (dy == 1 && dx == 0) {
        markArea(-6, 2, 13, 5);
      } else {
        markArea(-7, -7, 15, 15);
      }
    }
    this.flags &= -262145;
  }

  /**
   * Paints units that are not released and not kind 42, when a global redraw, the bottom area,
   * flags 524288 or 128, or loading modes 0–2 call for it.
   */
  final void draw() {
    if ((this.flags & 131072) == 0 && this.kind != 42) {
      boolean inBottomArea = this.y > GameThread.buttonY - 15;
      if (GameThread.needsRedraw || inBottomArea || (this.flags & 524416) != 0 || GameThread.handleLoading == 2 || GameThread.handleLoading == 0 || GameThread.handleLoading == 1) {
        int drawX = this.x;
        int drawY = this.y;
        if (this.moveLeft > 0) {
          // Progress runs from 0 to 768 in lookup units: with moveTotal 8 and moveLeft 4 it is
          // 384. Past 256 the sine is halved and raised by 32768, that is 0.5, before it scales
          // speed.
          int progress = ((this.moveTotal - this.moveLeft) * 768) / this.moveTotal;
          int wave = GameThread.sinLookup(progress);
          if (progress > 256) {
            wave = (wave / 2) + 32768;
          }
          int offset = (wave * this.speed) >> 16;
          int headingSin = GameThread.sinLookup(this.heading);
          drawX += (GameThread.cosLookup(this.heading) * offset) >> 16;
          drawY += (headingSin * offset) >> 16;
          this.moveLeft--;
        }
        int frame = this.kind;
        // Flags 1 and 8 replace the frame; while effectTimer is below 3, stance or bit 64 forces
        // frame 24, and from 3 upward an idle unit shows idleAnim.
        if ((this.flags & 1) != 0) {
          frame = 33;
        } else if ((this.flags & 8) != 0) {
          frame = 34;
        }
        if (this.effectTimer < 3) {
          if ((this.flags & 16777216) != 0 || (this.flags & 64) != 0) {
            frame = 24;
          }
        } else if (!isBusy()) {
          frame = this.idleAnim;
        }
        unitSprites.drawFrame(GameThread.graphics, frame, drawX, drawY);
        // Overlay frames for flags 16, 32, 2 and 4 are skipped in stance or while bit 64 is set.
        if ((this.flags & 16777216) == 0 && (this.flags & 64) == 0) {
          if ((this.flags & 16) != 0) {
            unitSprites.drawFrame(GameThread.graphics, 36, drawX, drawY);
          }
          if ((this.flags & 32) != 0) {
            unitSprites.drawFrame(GameThread.graphics, 37, drawX, drawY);
          }
          if ((this.flags & 2) != 0) {
            unitSprites.drawFrame(GameThread.graphics, 38, drawX, drawY);
          }
          if ((this.flags & 4) != 0) {
            unitSprites.drawFrame(GameThread.graphics, 39, drawX, drawY);
          }
        }
        this.drawState = frame;
        if (this.effectTimer > 0 && this.animTimer <= 0) {
          effectSprites.drawFrame(GameThread.graphics, 0, this.effectTimer, drawX, drawY);
        }
        if ((this.flags & 128) != 0) {
          if (GameThread.gameMode != 4 || GameThread.tutorialState != 0) {
            // frameIndex runs 0–4, so this marker cycles through frames 0, 1 and 2.
            effectSprites.drawFrame(GameThread.graphics, 2, frameIndex >> 1, drawX, drawY);
          }
        }
      }
      this.flags &= -262145;
    }
  }

  /**
   * Only the fixed-point position changes; x and y stay stale until updatePixelPos or
   * savePosition.
   */
  final void setPosition(int px, int py) {
    this.fixedX = px << 16;
    this.fixedY = py << 16;
  }

  /**
   * Making prev equal to current means the next frame sees no movement for this unit.
   */
  final void savePosition() {
    updatePixelPos();
    this.prevX = this.x;
    this.prevY = this.y;
    this.flags |= 524288;
  }

  final void followParent() {
    if (this.owner >= 0) {
      BattleUnit battleUnit = GameThread.slots[this.owner].leader;
      if (battleUnit != null) {
        // Formation 2 and group -1 put the unit 22.5 px right of the anchor and 13 px below it.
        this.fixedX = battleUnit.fixedX + (this.formation * 983040) + (this.group * 491520);
        this.fixedY = battleUnit.fixedY + (this.formation * 0) + (this.group * -851968);
        updatePixelPos();
      }
    }
  }

  final void updatePixelPos() {
    // The arithmetic shift rounds down, so -0.5 px becomes -1.
    this.x = this.fixedX >> 16;
    this.y = this.fixedY >> 16;
  }

  final boolean isNear(int px, int py) {
    int dx = this.x - px;
    int dy = this.y - py;
    // True strictly inside 14 px: offsets of 10 and 9 give 181 and count as near.
    return (dx * dx) + (dy * dy) < 196;
  }

  final boolean inRect(int left, int top, int width, int height) {
    // The rectangle is widened by 7 px on each side, about the sprite's half-size.
    return this.x >= left - 7 && this.x <= left + width + 7 && this.y >= top - 7 && this.y <= top + height + 7;
  }

  final void releaseChildren() {
    for (int i = 0; i < 6; i++) {
      BattleUnit battleUnit = this.children[i];
      if (battleUnit != null) {
        this.children[i] = null;
        battleUnit.children[slotIndex[i]] = null;
      }
    }
  }

  /**
   * Tests the spot one step in direction dir: the group row must stay at 0 or above it, x must lie
   * within the bounds, and unless allowBelow is set the spot must not be below buttonY.
   */
  boolean canMoveTo(int dir, boolean allowBelow) {
    int spotX = this.fixedX + (dirDx(dir) * 983040) + (dirDy(dir) * 491520);
    int spotGroup = this.group + dirDy(dir);
    if (!allowBelow && this.fixedY + (dirDx(dir) * 0) + (dirDy(dir) * -851968) > GameThread.buttonY << 16) {
      return false;
    }
    if (spotGroup > 0 || spotX < leftBound || spotX > rightBound) {
      return false;
    }
    return true;
  }

  /**
   * createPool must come before any allocUnit, and the sprite cache is cleared before the three
   * unit sheets are reloaded.
   */
  public static final void initLevel() {
    createPool();
    initSprites();
    enemyPresent = false;
    cooldown = 0;
    attackCount = 0;
    hitStreak = 0;
    missStreak = 0;
    exitCount = 0;
    lastKind = -1;
    clearGrid();
    GameThread.clearSpriteCache();
    unitSprites = GameThread.getSpriteOrLoad(68);
    arrowSprites = GameThread.getSpriteOrLoad(69);
    effectSprites = GameThread.getSpriteOrLoad(70);
  }

  /**
   * With fontWidths[4] at 10, leftLimit is 17 and leftBound is 17 << 16; update and canMoveTo both
   * need these values set.
   */
  public static final void computeBounds() {
    leftLimit = GameThread.fontWidths[4] + 7;
    bottomMargin = GameThread.fontWidths[5] + 7;
    leftBound = leftLimit << 16;
    rightBound = (176 - bottomMargin) << 16;
  }

  public static final int dirDx(int dir) {
    return dirDx[dir];
  }

  public static final int dirDy(int dir) {
    return dirDy[dir];
  }

  public static final int adjacencyAt(int dx, int dy) {
    return adjacency[dx + 1][dy + 1];
  }

  public static final boolean isRangedKind(int dir) {
    return dir >= 2 && dir <= 4;
  }

  /**
   * Clears bit 65536 on every live unit.
   */
  public static final void clearMovedFlags() {
    for (int i = 0; i < activeCount; i++) {
      activeUnits[i].flags &= -65537;
    }
  }

  /**
   * Rebuilds the soldier counts, depth bands and pending count in one pass, then pauses GameThread
   * while any owned unit reaches past buttonY.
   */
  public static final void recountUnits() {
    allUngrouped = true;
    for (int i = 0; i < 8; i++) {
      kindCounts[i] = 0;
    }
    enemyPresent = false;
    aliveKindMask = 0;
    outOfRangeCount = 0;
    farthestCount = 0;
    farCount = 0;
    midCount = 0;
    nearCount = 0;
    // The old pending count is kept so that the change to zero can push event 31 once.
    int oldPending = pendingCount;
    pendingCount = 0;
    boolean reachesButton = false;
    for (int i = 0; i < activeCount; i++) {
      BattleUnit battleUnit = activeUnits[i];
      if (battleUnit.group != 0) {
        allUngrouped = false;
      }
      if (battleUnit.actionDelay != -1) {
        pendingCount++;
      }
      if (battleUnit.kind < 8) {
        int[] iArr = kindCounts;
        int kind = battleUnit.kind;
        iArr[kind] = iArr[kind] + 1;
        if (!battleUnit.isBusy() && battleUnit.actionDelay < 0) {
          aliveKindMask |= 1 << battleUnit.kind;
        }
      }
      if (battleUnit.owner >= 0) {
        int depth = battleUnit.fixedY + 458752;
        if (depth < GameThread.buttonOffsetX) {
          nearCount++;
        } else if (depth < GameThread.buttonOffsetY) {
          midCount++;
        } else if (depth < GameThread.hintX) {
          farCount++;
        } else {
          farthestCount++;
        }
        if (depth > GameThread.threshold90) {
          outOfRangeCount++;
        }
        // y + 7 is the unit's bottom edge.
        if (battleUnit.y + 7 > GameThread.buttonY) {
          reachesButton = true;
        }
      }
      if (battleUnit.owner == -1) {
        enemyPresent = true;
        if (GameThread.gameMode == 4) {
          // alert is only ever set here.
          alert = true;
        }
      }
    }
    GameThread.setPaused(reachesButton);
    int oldWeight = totalWeight;
    // Two near units and one far unit give 2 + 4 = 6.
    totalWeight = (nearCount * 1) + (midCount * 2) + (farCount * 4) + (farthestCount * 8);
    if (!enemyPresent) {
      bounced = false;
    }
    if (oldPending > 0 && pendingCount == 0) {
      GameThread.pushEvent(31);
    }
  }

  public static final int getAliveKindMask() {
    return aliveKindMask;
  }

  public static final boolean hasEnemy() {
    return enemyPresent;
  }

  /**
   * Reads a count byte, then for each group its x and y in thousandths of 176×220 (500 gives 88
   * and 110), a round byte, a unit count, and per unit two placement bytes, a kind byte and a
   * flags short.
   */
  public static final void loadUnits(DataInputStream dataInputStream) {
    boolean staggerEntry;
    try {
      boolean laterRound = false;
      // Units of any round after the first play a staggered entry animation, except in mode 4.
      if (GameThread.currentRound > 0) {
        laterRound = true;
      }
      staggerEntry = laterRound;
      if (GameThread.gameMode == 4) {
        staggerEntry = false;
      }
      byte groupCount = dataInputStream.readByte();
      GameThread.cycles = groupCount;
      GameThread.barMax = 0;
      GameThread.viewHeight = 0;
      // Every group gets a slot index and adds to barMax, but only groups whose round equals
      // currentRound create units; the rest are read past at 5 bytes a unit, and hitLimit grows to
      // the highest round plus one.
      for (int i = 0; i < groupCount; i++) {
        int groupX = (dataInputStream.readShort() * 176) / 1000;
        int groupY = (dataInputStream.readShort() * 220) / 1000;
        byte round = dataInputStream.readByte();
        if (round >= GameThread.hitLimit) {
          GameThread.hitLimit = round + 1;
        }
        int groupSize = dataInputStream.readInt();
        GameThread.barMax += groupSize;
        for (int unitIndex = 0; unitIndex < groupSize; unitIndex++) {
          if (round == GameThread.currentRound) {
            GameThread.viewHeight++;
            BattleUnit allocUnit = allocUnit();
            if (unitIndex == 0) {
              // The group's first unit gets bit 32768 and the absolute position; the others are
              // placed by followParent after the read.
              allocUnit.flags |= 32768;
              allocUnit.fixedX = groupX << 16;
              allocUnit.fixedY = groupY << 16;
            }
            byte formation = dataInputStream.readByte();
            byte group = dataInputStream.readByte();
            allocUnit.kind = dataInputStream.readByte();
            allocUnit.flags |= dataInputStream.readShort();
            if ((allocUnit.flags & 4096) != 0) {
              if (!GameThread.isSlotWide(GameThread.rewardSlot)) {
                allocUnit.kind = 35;
              }
            } else if ((allocUnit.flags & 8192) != 0 && !GameThread.isSlotWide(GameThread.rewardSlot)) {
              allocUnit.kind = 41;
            }
            GameThread.addUnit(allocUnit, i, formation, group);
            allocUnit.flags |= 8388608;
            if ((allocUnit.flags & 32768) != 0) {
              allocUnit.fixedX += 0;
              allocUnit.fixedY += 0;
            }
            allocUnit.savePosition();
            allocUnit.updateGridCell();
            if (staggerEntry) {
              allocUnit.drawState = 42;
              allocUnit.startAnim(unitIndex * 1);
            }
          } else {
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readShort();
          }
        }
        // The slot's start is set to its current count, and its fill counters reset.
        GameThread.Lane queueSlot = GameThread.slots[i];
        queueSlot.prevCount = queueSlot.unitCount;
        queueSlot.pushCount = 0;
        queueSlot.tick = 0;
      }
      // Any read failure ends loading quietly, and the steps after it still run on whatever was
      // loaded.
      GameThread.viewWidth = GameThread.barMax;
    } catch (Exception e) {
    }
    for (int i = 0; i < activeCount; i++) {
      activeUnits[i].followParent();
    }
    recountUnits();
    shuffleUnits();
  }

  /**
   * on sets the stance bit and shows the unit's kind; false clears it and shows frame 24; noRestart
   * suppresses the effect restart.
   */
  public static final void setAllStance(boolean on, boolean noRestart) {
    for (int i = 0; i < activeCount; i++) {
      BattleUnit battleUnit = activeUnits[i];
      if (on) {
        if ((battleUnit.flags & 16777216) == 0) {
          battleUnit.drawState = battleUnit.kind;
          if (!noRestart) {
            battleUnit.resetAnim();
          }
          battleUnit.flags |= 16777216;
        }
      } else if ((battleUnit.flags & 16777216) != 0) {
        battleUnit.drawState = 24;
        if (!noRestart) {
          battleUnit.resetAnim();
        }
        battleUnit.flags &= -16777217;
      }
      battleUnit.flags |= 524288;
    }
  }

  /**
   * In loading modes 3 and 4, marks for redraw the units whose cells overlap the rectangle grown
   * by 7 px: x 20 and width 10 cover cells 1 to 4.
   */
  public static final void markCells(int x, int y, int width, int height) {
    if (GameThread.handleLoading == 3 || GameThread.handleLoading == 4) {
      int minCol = (x - 7) >> 3;
      int minRow = (y - 7) >> 3;
      int endCol = (((x + width) + 7) >> 3) + 1;
      int endRow = (((y + height) + 7) >> 3) + 1;
      if (minCol < 0) {
        minCol = 0;
      }
      if (minRow < 0) {
        minRow = 0;
      }
      if (endCol > 23) {
        endCol = 23;
      }
      if (endRow > 28) {
        endRow = 28;
      }
      for (int row = minRow; row < endRow; row++) {
        for (int col = minCol; col < endCol; col++) {
          BattleUnit battleUnit = cellGrid[col][row];
          if (battleUnit != null) {
            battleUnit.flags |= 524288;
          }
        }
      }
    }
  }

  /**
   * Looks through a 4-cell window, then accepts the first unit within 15 px Manhattan (983040 is
   * 15 << 16).
   */
  public static final boolean hasNearby(int fx, int fy) {
    boolean found = false;
    if (hasUnitNear(fx, fy, 4)) {
      for (int i = 0; i < nearbyCount; i++) {
        if (distanceToPoint(nearbyBuf[i], fx, fy) <= 983040) {
          return true;
        }
      }
    }
    return found;
  }

  /**
   * Manhattan distance, in 16.16 units.
   */
  public static final int distanceBetween(BattleUnit a, BattleUnit b) {
    int dx = b.fixedX - a.fixedX;
    int dy = b.fixedY - a.fixedY;
    return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
  }

  public static final int distanceToPoint(BattleUnit battleUnit, int fx, int fy) {
    int dx = fx - battleUnit.fixedX;
    int dy = fy - battleUnit.fixedY;
    return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
  }

  public static final int manhattan(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
  }

  /**
   * The order matters: events first, then slots, then releases, because releaseUnit reorders
   * activeUnits; then snapshots before the updates, and the recount and collisions after them.
   */
  public static final void updateAll() {
    frameIndex++;
    frameIndex %= 5;
    // The stance sound plays only if the first active unit was not already in stance.
    if (GameThread.consumeEvent(44)) {
      if ((activeUnits[0].flags & 16777216) == 0) {
        GameThread.playSound(129);
      }
      setAllStance(true, false);
    }
    if (GameThread.consumeEvent(45)) {
      setAllStance(false, false);
    }
    // Event 23 removes the first of bits 1, 2 and 4 from each unit and lowers its slot's queued
    // count; kind 31 units get their action, and event 24 does the same for bits 8, 16 and 32 with
    // kind 32.
    if (GameThread.consumeEvent(23)) {
      for (int i = 0; i < activeCount; i++) {
        BattleUnit unit = activeUnits[i];
        int bit = -1;
        if ((unit.flags & 1) != 0) {
          bit = 1;
        } else if ((unit.flags & 2) != 0) {
          bit = 2;
        } else if ((unit.flags & 4) != 0) {
          bit = 4;
        }
        if (bit != -1) {
          unit.resetAnim();
          // bit ^ -1 is the bitwise complement, so only that one bit is cleared.
          unit.flags &= bit ^ -1;
          if (unit.owner >= 0) {
            GameThread.slots[unit.owner].busyCount--;
          }
        }
        if (unit.kind == 31) {
          scheduleAction(unit, 0, false);
        }
      }
    }
    if (GameThread.consumeEvent(24)) {
      for (int i = 0; i < activeCount; i++) {
        BattleUnit unit = activeUnits[i];
        int bit = -1;
        if ((unit.flags & 8) != 0) {
          bit = 8;
        } else if ((unit.flags & 16) != 0) {
          bit = 16;
        } else if ((unit.flags & 32) != 0) {
          bit = 32;
        }
        if (bit != -1) {
          unit.resetAnim();
          unit.flags &= bit ^ -1;
          if (unit.owner >= 0) {
            GameThread.slots[unit.owner].busyCount--;
          }
        }
        if (unit.kind == 32) {
          scheduleAction(unit, 0, false);
        }
      }
    }
    GameThread.updateSlots();
    resolveBlocked();
    for (int i = 0; i < activeCount; i++) {
      BattleUnit unit = activeUnits[i];
      if ((unit.flags & 524288) != 0) {
        unit.flags &= -524289;
        unit.prevX = unit.x;
        unit.prevY = unit.y;
        unit.updateGridCell();
      }
    }
    battleOver = false;
    stepCount = 0;
    if (activeCount > 0) {
      // Keeps the rotating start offset within the live range.
      moveTick %= activeCount;
    }
    int start = moveTick;
    for (int i = 0; i < activeCount; i++) {
      activeUnits[(i + start) % activeCount].update();
    }
    recountUnits();
    GameThread.resolveCollisions();
    // When phase 0 has no active slots left, the round advances: reaching hitLimit pushes event
    // 50, and otherwise the level reloads.
    if (GameThread.gameMode != 4 && GameThread.phase == 0 && GameThread.countActiveSlots() == 0 && !GameThread.gameOver) {
      GameThread.currentRound++;
      if (GameThread.currentRound >= GameThread.hitLimit) {
        GameThread.pushEvent(50);
      } else {
        GameThread.reloadLevel();
      }
    }
    cooldown--;
    onFrameEnd();
    if (rebuildPending) {
      rebuildGrid();
      rebuildPending = false;
    }
  }

  /**
   * releaseUnit moves the last live unit into index i, so a unit moved there is only checked on a
   * later call.
   */
  public static final void resolveBlocked() {
    for (int i = 0; i < activeCount; i++) {
      BattleUnit battleUnit = activeUnits[i];
      if ((battleUnit.flags & 131072) != 0) {
        releaseUnit(battleUnit.typeId);
      }
    }
  }

  /**
   * In loading mode 1 the slots are drawn and only units that were free at their last update get
   * their old area marked.
   */
  public static final void updateMovement() {
    if (GameThread.handleLoading == 1) {
      GameThread.drawSlots();
      for (int i = 0; i < activeCount; i++) {
        if (activeUnits[i].prevOwner < 0) {
          activeUnits[i].drawShadow();
        }
      }
      return;
    }
    for (int i = 0; i < activeCount; i++) {
      activeUnits[i].drawShadow();
    }
  }

  public static final void drawAll() {
    GameThread.setClipBelowStatus();
    for (int i = 0; i < activeCount; i++) {
      activeUnits[i].draw();
    }
  }

  public static final void onFrameEnd() {
  }

  public static final void clearGrid() {
    for (int row = 0; row < 28; row++) {
      for (int col = 0; col < 23; col++) {
        cellGrid[col][row] = null;
      }
    }
  }

  /**
   * Only owned units are placed, by fixed >> 19; the others get -1.
   */
  public static final void rebuildGrid() {
    clearGrid();
    for (int i = 0; i < activeCount; i++) {
      BattleUnit battleUnit = activeUnits[i];
      if (battleUnit != null) {
        if (battleUnit.owner >= 0) {
          battleUnit.gridX = battleUnit.fixedX >> 19;
          battleUnit.gridY = battleUnit.fixedY >> 19;
          if (battleUnit.gridX >= 0 && battleUnit.gridY >= 0) {
            cellGrid[battleUnit.gridX][battleUnit.gridY] = battleUnit;
          }
        } else {
          battleUnit.gridY = -1;
          battleUnit.gridX = -1;
        }
      }
    }
  }

  public static final boolean hasUnitNear(int fx, int fy, int size) {
    return collectNearby(fx >> 19, fy >> 19, size);
  }

  /**
   * The window spans size cells from size/2 before the centre cell, so centre 10 and span 5 give
   * cells 8 to 12, clamped to the grid.
   */
  public static final boolean collectNearby(int centreCol, int centreRow, int size) {
    nearbyCount = 0;
    int minCol = centreCol - (size >> 1);
    int endCol = minCol + size;
    if (minCol < 0) {
      minCol = 0;
    }
    if (endCol >= 23) {
      endCol = 23;
    }
    int minRow = centreRow - (size >> 1);
    int endRow = minRow + size;
    if (minRow < 0) {
      minRow = 0;
    }
    if (endRow >= 28) {
      endRow = 28;
    }
    for (int col = minCol; col < endCol; col++) {
      for (int row = minRow; row < endRow; row++) {
        BattleUnit battleUnit = cellGrid[col][row];
        if (battleUnit != null) {
          nearbyBuf[nearbyCount] = battleUnit;
          nearbyCount++;
        }
      }
    }
    return nearbyCount > 0;
  }

  /**
   * Unowned units first leave the grid; a new cell is only taken when both fixed coordinates are
   * positive, and the grid is only written when the cell changes.
   */
  final void updateGridCell() {
    if (this.owner < 0) {
      clearGridCell();
    }
    int oldCol = this.gridX;
    int oldRow = this.gridY;
    int newCol = -1;
    int fx = this.fixedX;
    int newRow = -1;
    if (fx > 0 && this.fixedY > 0) {
      newCol = this.fixedX >> 19;
      newRow = this.fixedY >> 19;
    }
    if (oldCol != newCol || oldRow != newRow) {
      if (oldCol >= 0) {
        cellGrid[oldCol][oldRow] = null;
      }
      if (this.owner < 0 || newCol < 0 || newCol >= 23 || newRow < 0 || newRow >= 28) {
        newCol = -1;
        newRow = -1;
      } else {
        cellGrid[newCol][newRow] = this;
      }
      this.gridX = newCol;
      this.gridY = newRow;
    }
  }

  final void clearGridCell() {
    int col = this.gridX;
    int row = this.gridY;
    if (col >= 0 && row >= 0) {
      cellGrid[col][row] = null;
    }
    this.gridX = -1;
    this.gridY = -1;
  }

  /**
   * Gathers the units in the 5×5 cells around the point, then for each one within 14 px steps back
   * along the last move from the previous point, to find where contact first happened and which of
   * the six sectors it came from.
   */
  public static final boolean findTarget(BattleUnit mover, int fx, int fy, int stepX, int stepY) {
    boolean found = false;
    hasUnitNear(fx, fy, 5);
    for (int i = 0; i < nearbyCount; i++) {
      BattleUnit other = nearbyBuf[i];
      if (!found) {
        int dx = other.x - (fx >> 16);
        if ((dx < 0 ? -dx : dx) <= 17) {
          int dy = other.y - (fy >> 16);
          if ((dy < 0 ? -dy : dy) <= 17) {
            int distSq = (dx * dx) + (dy * dy);
            if (distSq < 196) {
              int absStepX = stepX < 0 ? -stepX : stepX;
              int wholeStepX = absStepX >> 16;
              int absStepY = stepY < 0 ? -stepY : stepY;
              int wholeStepY = absStepY >> 16;
              // The number of sub-steps is the larger whole-pixel part of the step, at least one, so
              // a step of 3 px by 1 px gives three sub-steps of 1 px by 1/3 px.
              int subSteps = Math.max(wholeStepX > wholeStepY ? wholeStepX : wholeStepY, 1);
              int probeX = fx - stepX;
              int probeY = fy - stepY;
              int subStepX = stepX / subSteps;
              int subStepY = stepY / subSteps;
              // step back along the last move to find the first touching point
              while (true) {
                int stepsLeft = subSteps;
                subSteps--;
                if (stepsLeft <= 0) {
                  break;
                }
                int px = probeX >> 16;
                int py = probeY >> 16;
                if (other.isNear(px, py)) {
                  lane = (GameThread.atan2Lookup(py - other.y, px - other.x) + 85) / 170;
                  lane %= 6;
                  // Sectors 4 and 5 count only against units with a negative group.
                  if (other.group < 0 || (lane != 4 && lane != 5)) {
                    target = other;
                    found = true;
                    break;
                  }
                }
                probeX += subStepX;
                probeY += subStepY;
              }
            } else {
              continue;
            }
          }
        }
      }
    }
    return found;
  }

  public static final void initSprites() {
    pendingEvents = 0;
    cursorSprite = GameThread.getSpriteOrLoad(72);
  }

  /**
   * Bit 256 blocks scheduling; otherwise the earlier delay wins, so a pending 4 becomes 2 but
   * ignores 6, and halt stops motion and gravity only when the delay changes.
   */
  public static final void scheduleAction(BattleUnit battleUnit, int delay, boolean halt) {
    if ((battleUnit.flags & 256) != 0) {
      return;
    }
    actionTaken = true;
    if ((battleUnit.flags & 64) != 0) {
      battleUnit.drawState = 24;
      battleUnit.resetAnim();
      battleUnit.flags &= -65;
    }
    if (battleUnit.actionDelay < 0 || battleUnit.actionDelay > delay) {
      battleUnit.actionDelay = delay;
      if (halt) {
        battleUnit.velX = 0;
        battleUnit.velY = 0;
        battleUnit.flags &= -1048577;
      }
    }
  }

  /**
   * Pushes event 22 each time; a positive variant picks the second sprite flag value, and game over
   * without a save forces variant 3.
   */
  public static final void issueOrder(BattleUnit battleUnit, int variant) {
    GameThread.pushEvent(22);
    int layer = 1;
    if (variant > 0) {
      layer = 0;
    }
    int anim = variant;
    if (GameThread.gameOver && !GameThread.hasSave) {
      anim = 3;
    }
    if (battleUnit.kind == 42) {
      return;
    }
    if (GameThread.allocSprite(cursorSprite, 0, battleUnit.x, battleUnit.y, anim, layer, 1, true, true, -1, -1, 282) != null) {
      pendingEvents++;
    }
  }

  /**
   * Each event 26 finishes one cursor sprite; when the last one ends, actionTaken is cleared.
   */
  public static final void finishEffects() {
    while (GameThread.consumeEvent(26)) {
      if (pendingEvents == 1) {
        actionTaken = false;
      }
      pendingEvents--;
    }
  }

  public static final boolean hasEffects() {
    return pendingEvents > 0;
  }

  /**
   * Only creates missing units, so later calls keep the objects and the current order of
   * activeUnits while activeCount goes back to 0.
   */
  public static final void createPool() {
    activeCount = 0;
    for (short i = 0; i < 150; i = (short) (i + 1)) {
      if (unitPool[i] == null) {
        BattleUnit battleUnit = new BattleUnit(i);
        unitPool[i] = battleUnit;
        activeUnits[i] = battleUnit;
      }
    }
  }

  /**
   * Hands out the next unused unit in activeUnits, or null once all 150 are live.
   */
  public static final BattleUnit allocUnit() {
    BattleUnit battleUnit = null;
    if (activeCount < 150) {
      battleUnit = activeUnits[activeCount];
      newlySpawned = false;
      activeCount++;
      battleUnit.flags |= 16384;
    }
    return battleUnit;
  }

  /**
   * Swaps the unit with the last live entry so that the live units stay packed, unlinks its
   * neighbours and resets it; kinds 31 and 32 push events 23 and 24.
   */
  public static final void releaseUnit(short s) {
    BattleUnit unitById = unitById(s);
    if ((unitById.flags & 16384) == 0) {
    }
    activeCount--;
    if (unitById.kind == 31) {
      GameThread.pushEvent(23);
    }
    if (unitById.kind == 32) {
      GameThread.pushEvent(24);
    }
    unitById.releaseChildren();
    int i = 0;
    while (activeUnits[i] != unitById) {
      i++;
    }
    activeUnits[i] = activeUnits[activeCount];
    activeUnits[activeCount] = unitById;
    unitById.reset();
  }

  public static final void resetPool() {
    for (int i = 0; i < 150; i++) {
      unitPool[i].reset();
    }
    activeCount = 0;
    GameThread.clearAllSlots();
    clearGrid();
  }

  /**
   * Swaps each live unit with a randomly chosen one to vary the update order.
   */
  public static final void shuffleUnits() {
    for (int i = 0; i < activeCount; i++) {
      int nextRandom = GameThread.nextRandom(activeCount - 1);
      BattleUnit battleUnit = activeUnits[i];
      activeUnits[i] = activeUnits[nextRandom];
      activeUnits[nextRandom] = battleUnit;
    }
  }

  /**
   * Id -1 means no unit.
   */
  public static final BattleUnit unitById(short s) {
    if (s == -1) {
      return null;
    }
    return unitPool[s];
  }
}
