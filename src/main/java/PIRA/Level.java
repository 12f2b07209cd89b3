/*
 * Runs the player actor one frame at a time. update calls updateState, which dispatches on mode to
 * an inline case or a per-mode handler. It then runs the contact checks that actionFlags asks for,
 * pushes apart from an actor returned by findTarget, moves by velocity, adds acceleration and
 * repositions the camera through updateCamera. Every mode change goes through setAnimationState,
 * which records previousState, zeroes timer, resets actionFlags to 8 and writes the mode's first
 * animation into nextState; update calls setState only when nextState or the facing flip changed.
 * The target references live in static fields shared by all methods and are cleared at the end of
 * update, so a handler sees only values assigned since the previous frame; positions are fixed
 * point with 8 fractional bits, so >> 8 yields pixels and 4096 is 16 pixels.
 */
package PIRA;

import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled actor: movement, grabbing, swinging and combat state
 * machine, plus camera tracking around the player.
 */
public class Level extends Actor {
    // Hit-box rectangles used when looking for a target, four shorts per slot.
    static final short[] hitBoxes = {
        -64, -1, 64, 0, -136, -1, 136, 0, -48, -128, 48, -32, -16,
        -96, 16, 0, -56, -80, 56, 0, -80, 8, 80, 80
    };

    // Narrower hit-box checked for slot 0 once the wide one matched.
    static final short[] altHitBoxes = {-24, -1, 24, 1, -32, -1, 32, 1};

    static int maxHp;
    /**
     * Contact and movement options that update reads after the mode handler runs: value 8 enables
     * the findTarget push-apart pass and 0x10 adds velocity directly instead of calling move.
     * Handlers OR bits in every frame because each mode change resets the value.
     */
    static int actionFlags;
    /**
     * Set on entering mode 1 or 15. While it is true, changeStateOrWait routes through mode 13,
     * and several transitions pick an alternate animation: 14 instead of 13, 5 instead of 4, 34
     * instead of 33, and a jump ends early in 55.
     */
    static boolean trackActivated;
    // group of the object the player last grabbed
    static int movingTargetId;
    /**
     * Object the player aims at or swings around. moveToward sets it, and chargeTowardTarget,
     * pickRunAnim, pickHitAnim, handleLeap, climbState and updateTrail read it. Any of them
     * reached with it null would throw, so the modes that use it are only entered after moveToward
     * succeeded.
     */
    static Actor physicsTarget;
    /**
     * Has two meanings: the travelling aim point in chargeTowardTarget, and the swing radius in
     * handleLeap. A value of -1 (set by moveToward and countdownAndCheck) hides the trail in
     * updateTrail and tells chargeTowardTarget to start the aim point at the player.
     */
    static int physicsX;
    static int physicsY;
    static Actor leftTarget;
    static Actor rightTarget;
    /**
     * Set by tryAttack to the actor it just damaged and cleared at the end of every update.
     */
    static Actor hitTarget;
    /**
     * Candidate chosen by selectTarget, or the carried or finished-off target in modes 17, 31 and
     * 32. It is not cleared per frame, so it survives until a mode drops it.
     */
    static Actor selectedSlot;
    // marker shown above the selected target
    static Actor cursor;
    /**
     * When this is non-null, findTargetResult, deadState, checkInterrupt and mode 27 switch to
     * mode 25, which copies its position and group.
     */
    static Actor grabTarget;
    /**
     * Any non-null value makes checkInterrupt enter mode 42.
     */
    static Actor flyTrigger;
    /**
     * Copied from link attribute 16394 in checkInterrupt. While it is set, grabState moves
     * straight into the 96/97 loop instead of waiting for input, and linkLost clears it.
     */
    static boolean autoSwing = false;
    /**
     * Set by mode 43 so that the next checkInterrupt ignores linkTarget once. That call resets it,
     * which lets the player leave a link without being re-attached to it in the same frame.
     */
    static boolean skipLink = false;
    static int reservedCounter;
    // camera framing flags
    static int frameFlags;
    /**
     * True in airborne or travelling modes. It widens or narrows findNearest, keeps the last
     * grabbed group excluded there, picks hurt animation 35 in takeDamage and lets checkInterrupt
     * treat solid ground as a landing.
     */
    static boolean hasMoved;
    /**
     * While above zero, takeDamage refuses every hit whose source is not the player itself. update
     * decrements it once per frame, so 15 gives 15 frames of protection.
     */
    static int invulnTicks;
    /**
     * Has two uses: a frame counter in fall animation 131 that gates the ledge catch in
     * checkInterrupt, and the current swing angle in handleLeap, where it is clamped to 28..100.
     */
    static int jumpTicks;
    static int previousState;
    /**
     * Swing phase read by handleLeap. 0 starts a swing, 1 and 2 sweep in opposite directions, 3
     * and 4 pause at the ends, 5 is released, 6 is stuck after hitting a wall, and 7 is after
     * striking an enemy.
     */
    static int knockbackCount;
    /**
     * Countdown shared by the handleLeap pauses (5 frames) and the release phase (10 frames).
     */
    static int walkTicks;
    /**
     * Frames spent out of bounds in checkInterrupt: at 7 health drops to 0, and at 15 the game
     * state changes to 24 and the counter resets.
     */
    static int exitTicks;
    // camera framing override, cleared every frame
    static int slideAmount;
    /**
     * -1 means no window is open. startCooldown sets it to 6, and update counts it down; a press
     * of 262656 while it is above zero sets flag 1082130432, which throwState reads as the request
     * for a follow-up.
     */
    static int cooldown;
    /**
     * True when the grabbed object fixed the ride direction through attribute 16395. In that case
     * multiLoop starts moving on its own instead of reading input.
     */
    static boolean presetDirection;
    /**
     * The camera frames between these two when exactly one is set. idleState and walkState treat
     * either being set as having a neighbour, and getNearbyKind and findNearest change their
     * answers with them.
     */
    static Actor leftEnemy;
    static Actor rightEnemy;
    /**
     * Link object checked by checkInterrupt, handleLink and grabState: animState 2 attaches in
     * mode 27, animState 1 hangs in mode 10.
     */
    static Actor linkTarget;
    /**
     * Object toggled by mode 41: on its first frame the mode advances this object's animState by
     * one.
     */
    static Actor switchTarget;
    // the push block the player touches, set by the block itself
    static Actor pushBlock;
    static int pendingCount;
    static boolean inputLocked;
    // last camera pan offset
    static int cameraPan;
    // countdown of the camera slide animation
    static int panTicks = 0;
    // meter shown by drawSpeedBar
    static int frameBreak = 20;

    // resets the player to the idle state
    void reset() {
        // Health and maxHp both start at 60; the HUD redraw in takeDamage reads health afterwards.
        health = 60;
        maxHp = 60;
        movingTargetId = -1;
        cooldown = -1;
        // A fresh cursor actor is spawned on every reset; selectTarget moves it above the chosen
        // target and toggles flag 1073742080 on it.
        cursor = spawnAt(5, 6, false, 0, 0);
        physicsTarget = null;
        grabTarget = null;
        linkTarget = null;
        flyTrigger = null;
        switchTarget = null;
        leftEnemy = null;
        rightEnemy = null;
        slideAmount = 0;
        jumpTicks = 0;
        super.reset();
        resetMotion();
        trackActivated = false;
        setAnimationState(0);
        // setAnimationState(0) only fills nextState, so setState must follow here; update does the
        // same on later frames.
        setState(nextState);
        updateCamera();
    }

    // stops the player: velocity and acceleration
    void resetMotion() {
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
    }

    // runs the handler of the current mode
    void updateState() {
        // Incremented before the handler runs, and setAnimationState zeroes it, so a handler sees
        // timer == 1 on the first frame of a new mode; mode 41 relies on this.
        timer++;

        switch (mode) {
            case 0:
                idleState();
                break;
            case 1:
                walkState();
                break;
            case 2:
                jumpState();
                break;
            case 3:
                kickState();
                break;
            case 4:
                // Mode 4 uses animations 13 and 14 for the input-driven part and 20 for the part
                // that only waits for flag 1207959552 before returning to 13 or 14.
                if (animState != 13 && animState != 14) {
                    if (animState == 20) {
                        actionFlags |= 5;

                        if (hasFlag(1207959552)) {
                            nextState = trackActivated ? 14 : 13;
                        }
                    }

                    break;
                }

                // The input checks below run in order and each one ends the case, so 225 wins over
                // the direction masks and 262656 is only seen when nothing earlier matched.
                actionFlags |= 4;

                if (GameCanvas.isPressed(225)) {
                    GameCanvas.applyFocus(0);

                    if (!Actor.hitWallRear) {
                        setAnimationState(0);
                    }

                    break;
                }

                if (GameCanvas.isPressed(0x1002 | getLeftRightMask(true))) {
                    nextState = 20;
                    actionFlags |= 5;
                    break;
                }

                if (GameCanvas.isPressed(getLeftRightMask(false))) {
                    bounce();
                    break;
                }

                if (GameCanvas.isPressed(262656)) {
                    GameCanvas.applyFocus(0);

                    if (!Actor.hitWallRear) {
                        setAnimationState(15);
                    }
                }

                break;
            case 5:
                // Mode 5 re-targets only in animation 16, when no interrupt fired, 262656 is
                // pressed and moveToward finds a kind-10 object with a clear line.
                if (checkInterrupt() || animState != 16 ||
                    !GameCanvas.isPressed(262656) || !moveToward(null, 10)) {
                    break;
                }

                setAnimationState(23);
                break;
            case 6:
                fallState();
                break;
            case 7:
                // Animation 18 tries to push into whatever is ahead: the position is saved first,
                // because when the contact probe reports blocked or hitWallRear the move is undone
                // and the mode switches to animation 19.
                if (animState == 18) {
                    int x = posX;
                    int y = posY;
                    GameCanvas.applyFocus(0);

                    // Otherwise it strikes, nudges any actor found 16 pixels ahead in the facing
                    // direction and, once flag 1207959552 is set, returns to idle and steps 16
                    // pixels forward.
                    if (!Actor.blocked && !Actor.hitWallRear) {
                        tryAttack(-1);
                        Actor o = findTarget(hasFlag(-2147483647) ? -16 : 16);

                        if (o != null) {
                            o.posX = o.distanceX(this);
                        }

                        if (hasFlag(1207959552)) {
                            setAnimationState(0);
                            jumpOffset(nextState, (short) 8214, (short) -1);
                            posX += (facingSign() < 0 ? -16 : 16) << 8;
                        }

                        break;
                    }

                    posX = x;
                    posY = y;
                    nextState = 19;
                    setFlag(1073774592);
                    break;
                }

                if (animState == 19 && hasFlag(1207959552)) {
                    setAnimationState(6);
                }

                break;
            case 9:
                if (hasFlag(1207959552)) {
                    bounce();

                    // n is half the difference of attributes 8214 and 8215 in pixels; for example
                    // 10 and 4 give n = 3, so posX moves 3 pixels (768 units) toward negative x
                    // before mode 3 begins.
                    int n = (getAttr((short) 8214) - getAttr((short) 8215)) / 2;
                    posX += -n << 8;
                    setFlag(1073742848);
                    setFlag(1073745920);
                    setAnimationState(3);
                    clearFlag(1090519040);

                    // Flag 1073742080 is set by fallState. It sends this landing to animation 11
                    // instead of 8 and is consumed here.
                    if (hasFlag(1073742080)) {
                        clearFlag(1073742080);
                        nextState = 11;
                        break;
                    }

                    nextState = 8;
                }

                break;
            case 10:
                grabState();
                break;
            case 11:
                deadState();
                break;
            case 12:
                startState();
                break;
            case 13:
                // Mode 13 is the wait entered by changeStateOrWait; when flag 1207959552 is set it
                // enters the mode stored in attribute 8192.
                if (selectTarget(1)) {
                    return;
                }

                if (hasFlag(1207959552)) {
                    trackActivated = false;
                    setAnimationState(getAttr((short) 8192));
                }

                break;
            case 14:
                // Refreshed every frame, so the player stays protected for as long as mode 14
                // lasts and for 5 frames after it.
                invulnTicks = 5;

                if (hasFlag(1207959552) && animState == 32) {
                    setAnimationState(0);
                    invulnTicks = 0;
                    setFlag(-2147483584);
                }

                break;
            case 15:
                throwState();
                break;
            case 16:
                hurtState();
                break;
            case 17:
                stickState();
                break;
            case 18:
                knockState();
                break;
            case 19:
                pickupState();
                break;
            case 20:
                actionFlags |= 6;

                if (!GameCanvas.isHeld(getLeftRightMask(false))) {
                    setAnimationState(1);
                }

                break;
            case 21:
                idleState();

                if (hasFlag(1207959552)) {
                    setAnimationState(0);
                }

                break;
            case 23:
                chargeTowardTarget(false);
                break;
            case 25:
                multiLoop();
                break;
            case 27:
                if (grabTarget != null) {
                    setAnimationState(25);
                    break;
                }

                GameCanvas.applyFocus(0);

                if (Actor.blocked) {
                    setAnimationState(5);
                    posY += 16384;
                }

                break;
            case 31:
                if (hasFlag(1207959552)) {
                    setAnimationState(1);
                    selectedSlot = null;
                    physicsTarget = null;
                    break;
                }

                // A selected actor whose slot reads -1 is dropped. For kind 1, the canvas fade
                // follows whether the current frame is non-zero.
                if (selectedSlot != null) {
                    if (selectedSlot.slot == -1) {
                        selectedSlot = null;
                        break;
                    }

                    if (selectedSlot.kind == 1) {
                        GameCanvas.fade = frame != 0;
                    }
                }

                break;
            case 32:
                if (animState == 5) {
                    if (gapTo(selectedSlot) <= 16) {
                    }

                    break;
                }

                if (hasFlag(1207959552)) {
                    setAnimationState(1);
                    // The shift binds looser than the sum, so this is ((a + b) << 8) / 2:
                    // attributes 10 and 4 move posX by 7 pixels (1792 units).
                    posX += (getAttr((short) 8214) + getAttr((short) 8215) << 8) / 2;
                    break;
                }

                // On animation frame 5 the carried actor is finished: a sound plays, the actor is
                // put in mode 10 with zero health, and the reference is released.
                if (frame == 5) {
                    GameCanvas.playSound(4);
                    selectedSlot.mode = 10;
                    selectedSlot.health = 0;
                    selectedSlot = null;
                }

                break;
            case 41:
                // timer is 1 only on the first frame after entering mode 41, so the switch
                // advances exactly once per use, together with a one-tick screen shake.
                if (timer == 1) {
                    switchTarget.setState(++switchTarget.animState);
                    GameCanvas.shaking = true;
                    GameCanvas.shakeTicks = 1;
                    break;
                }

                if (hasFlag(1207959552)) {
                    setAnimationState(0);
                    timer = 0;
                }

                break;
            case 42:
                flyState();
                break;
            case 43:
                if (hasFlag(1207959552)) {
                    bounce();
                    setFlag(1073745920);
                    setAnimationState(3);
                    // skipLink stops the next checkInterrupt from re-attaching to the link being
                    // left; animation 141 is then played through mode 3.
                    skipLink = true;
                    nextState = 141;
                    jumpOffset(nextState, (short) 8214, (short) 8221);
                }

                break;
            case 45:
                // The interrupt check runs first, so ledges, landings and links take over before
                // the swing logic in handleLeap. Either exit drops physicsTarget.
                if (checkInterrupt()) {
                    physicsTarget = null;
                    break;
                }

                if (handleLeap()) {
                    physicsTarget = null;
                }

                break;
            case 46:
                climbState();
                break;
            case 48:
                if (hasFlag(1207959552)) {
                    setAnimationState(0);
                }

                break;
            default:
                break;
        }
    }

    // switches to a new mode and prepares its first animation
    void setAnimationState(int index) {
        // The camera lock that selectTarget may set for slot 2 is released on every mode change.
        GameCanvas.setCameraLocked(false);

        // hasMoved is cleared for every new mode and only modes that travel set it again; the old
        // value is kept for case 23, which picks its animation by it.
        boolean wasMoved = hasMoved;
        hasMoved = false;
        previousState = mode;
        mode = index;
        timer = 0;
        // Modes that need contact checks OR bits back in, either here or in their handler each
        // frame.
        actionFlags = 8;
        setFlag(1140850688);
        clearFlag(-2147483584);

        // The framing is reset to 1549 (vertical byte 13, horizontal byte 6) except when leaving
        // mode 33.
        if (previousState != 33) {
            frameFlags = 1549;
        }

        switch (index) {
            case 0:
                GameCanvas.fade = true;
                clearFlag(1140850688);

                // Entering mode 0 while trackActivated is set immediately re-enters mode 1 with
                // previousState 0, so mode 0 only stays active when not running.
                if (trackActivated) {
                    setAnimationState(1);
                } else {
                    nextState = 1;
                }

                actionFlags |= 6;
                break;

            case 1:
                trackActivated = true;
                clearFlag(1140850688);
                nextState = 2;
                actionFlags |= 6;
                break;

            case 2:
                if (trackActivated) {
                    nextState = 5;
                } else {
                    nextState = 4;
                }

                clearFlag(1140850688);
                clearFlag(1073807360);
                actionFlags |= 5;
                break;

            case 3: {
                // A jump started while running skips the rest of the setup and plays animation 55;
                // kickState sends it back to mode 1 on solid ground, or to a fall.
                if (trackActivated) {
                    actionFlags |= 2;
                    nextState = 55;
                    return;
                }

                // Attribute 8194 records the take-off height in pixels; case 21 compares the
                // landing height with it to charge fall damage.
                setAttr((short) 8194, posY >> 8);

                // Flag 1073745920 is a one-shot request from the caller to keep the animation it
                // has already chosen. It is consumed here and the mode ends without a target
                // search.
                if (hasFlag(1073745920)) {
                    hasMoved = true;
                    setFlag(1090519040);
                    clearFlag(1073745920);
                    return;
                }

                clearFlag(1090519040);
                setFlag(1073742848);

                // findTargetResult may itself switch to mode 25 and return -2; in that case
                // nothing more is done here. -1 and -3 use the plain jump animation 6.
                int type = findTargetResult();

                if (type != -1 && type != -3) {
                    if (type >= 0) {
                        // A non-negative result is a target x in pixels, and the player is placed
                        // so that x plus attribute 8214 lands on it: target 200 with attribute 10
                        // puts posX at 190 pixels.
                        posX = type - getAttr((short) 8214) << 8;
                        nextState = 7;
                    }

                    break;
                }

                nextState = 6;
                break;
            }

            case 4:
                nextState = trackActivated ? 14 : 13;
                break;

            case 5:
                hasMoved = true;
                actionFlags = 0;

                // A moving player falls with animation 16 and a standing one with 15. Flag
                // 1073742848 follows the same test.
                if (velX != 0) {
                    nextState = 16;
                } else {
                    nextState = 15;
                }

                if (velX == 0) {
                    clearFlag(1073742848);
                } else {
                    setFlag(1073742848);
                }

                // The fall start height is stored with attribute 8223 added, so the landing check
                // in case 21 measures from that offset point.
                setAttr((short) 8194, (posY >> 8) + getAttr((short) 8223));
                break;

            case 6:
                hasMoved = true;
                actionFlags = 0;
                nextState = 17;

                // Actor.ledgeDeep swaps in animation 129, which fallState follows with 130 and
                // 131.
                if (Actor.ledgeDeep) {
                    nextState = 129;
                    setFlag(1073774592);
                }

                break;

            case 7:
                actionFlags = 0;
                // Attribute 8193 carries the animation chosen by the caller (18 or 19) and must be
                // set before entering mode 7; it is applied immediately.
                nextState = getAttr((short) 8193);
                setFlag(1107296256);
                setState(nextState);

                if (nextState == 19) {
                    setFlag(1073774592);
                }

                break;

            case 10:
                // Entering mode 10 needs linkTarget; checkInterrupt only enters it after checking
                // that. The top of the link's bounds is stored in attribute 8203, and grabState
                // never lets posY go above it.
                GameCanvas.readBounds(linkTarget.group, Actor.tmpBoxA);
                setAttr((short) 8203, Actor.tmpBoxA[1]);

                if (posY < Actor.tmpBoxA[1] << 8) {
                    posY = Actor.tmpBoxA[1] << 8;
                }

                hasMoved = true;
                actionFlags = 0;
                jumpOffset(25, (short) -1, (short) 8221);
                nextState = 25;
                frameFlags = 2055;
                clearFlag(1073742336);
                break;

            case 11:
                setAttr((short) 8194, posY >> 8);
                hasMoved = true;
                nextState = 27;
                frameFlags |= 0x2000000;
                break;

            case 12:
                nextState = 29;
                clearFlag(1140850688);
                clearFlag(1074266112);
                // Mode 12 starts with 15 frames of protection; startState keeps 5 more frames
                // going for as long as it runs.
                invulnTicks = 15;
                break;

            case 13:
                nextState = 31;
                break;

            case 14:
                invulnTicks = 15;
                setState(32);
                nextState = 32;
                physicsTarget = null;
                break;

            case 15:
                actionFlags |= 5;
                trackActivated = true;
                nextState = 86;
                // Opens a 6-frame window for a follow-up press and stores 87, the next step, in
                // attribute 8200.
                startCooldown(nextState + 1);
                break;

            case 16:
                actionFlags |= 2;
                invulnTicks = 15;
                break;

            case 17:
                actionFlags = 0;
                // speed is lowered for the finishing move and restored from kindSpeeds in
                // stickState animations 72 and 75.
                speed -= 10;

                // Attribute 8196 holds the hit-box slot that selectTarget matched, so each slot
                // gets its own finishing animation.
                switch (getAttr((short) 8196)) {
                    case 0:
                        nextState = 73;
                        break;

                    case 2:
                        hasMoved = true;
                        nextState = 70;
                        setState(nextState);
                        // A quarter of the gap is covered per frame, which closes it in the 4
                        // frames that stickState animation 70 waits outside slow motion; a
                        // 40-pixel gap gives 10 pixels per frame.
                        velX = (selectedSlot.posX - posX) / 4;
                        velY = (selectedSlot.posY - posY +
                                (selectedSlot.getAttr((short) 8221) -
                                 getAttr((short) 8223) << 8)) / 4;
                        break;

                    case 4:
                        nextState = 75;
                        clearFlag(1107296256);
                        break;

                    case 5:
                        // Slot 5 puts the target in mode 24 and makes it the aim target, and the
                        // player closes a fifth of the gap per frame toward the target's attribute
                        // 8215 offset.
                        selectedSlot.setMode(24);
                        physicsTarget = selectedSlot;
                        nextState = 40;
                        velX = (selectedSlot.posX - posX +
                                (selectedSlot.getAttr((short) 8215) << 8)) / 5;
                        velY = (selectedSlot.posY - posY) / 5;
                        setAttr((short) 8198, 5);
                        clearFlag(1107296256);
                        applyForce(selectedSlot.posX - posX);
                        break;

                    default:
                        break;
                }

                break;

            case 18:
                spawnAt(7, 0, hasFlag(-2147483647), 6144, 0);
                nextState = 37;
                actionFlags |= 4;
                clearFlag(1073742336);
                break;

            case 19:
                frameFlags = 1549;
                hasMoved = true;
                posX = Actor.rampX - (getAttr((short) 8214) << 8);
                jumpOffset(28, (short) 8214, (short) -1);
                break;

            case 20:
                clearFlag(1140850688);
                actionFlags |= 2;
                nextState = 38;
                break;

            case 21: {
                // landing: damage depends on the height of the fall
                short startY = getAttr((short) 8194);
                int landY = posY >> 8;
                posY &= 0xffff00;
                spawnAt(7, 1, hasFlag(-2147483647), 0, 0);

                // Example: a take-off at 100 and a landing at 230 is a 130-pixel drop; that is
                // over 112, so the landing costs 15 health, and since it is at most 144 the
                // landing proceeds with animation 12 (or 72 while flag 1074790400 is set).
                if (landY - startY > 112) {
                    takeDamage(this, 15);
                    GameCanvas.needsRedraw = true;
                    GameCanvas.menuButton.setFlag(1073758208);
                }

                // mode is already 21 when takeDamage runs above, which counts as invulnerable
                // there, so the fall damage does not replace this landing animation.
                if (landY - startY <= 144 && health > 0) {
                    if (hasFlag(1074790400)) {
                        nextState = 72;
                        clearFlag(1074790400);
                        break;
                    }

                    nextState = 12;
                    break;
                }

                // A drop over 144 pixels, or a landing at zero health, takes all remaining health
                // and plays animation 39; the early return skips the flag handling at the end.
                takeDamage(this, health);
                nextState = 39;
                GameCanvas.menuButton.setFlag(1073758208);
                return;
            }

            case 23:
                // Both pickers read physicsTarget. Every caller of mode 23 passes through
                // moveToward first, which sets it.
                if (wasMoved) {
                    nextState = pickRunAnim();
                } else {
                    nextState = pickHitAnim();
                }

                clearFlag(1107296256);
                break;

            case 25:
                hasMoved = true;
                frameFlags = 1545;
                // The grabbed group is remembered so that findNearest skips it while the player is
                // still airborne.
                movingTargetId = grabTarget.group;
                clearFlag(1140850688);
                setFlag(1107296256);
                nextState = 51;
                posX = grabTarget.posX;
                posY = grabTarget.posY;
                clearFlag(1073742336);
                clearFlag(1073872896);
                setFlag(1090519040);
                presetDirection = false;

                // Attribute 16395 of 1 fixes the direction. The comparison parses as (attribute
                // 16394 == 1) != facing flag, so flag 1073742336 is set when that attribute
                // disagrees with the current facing, and multiLoop then turns the player.
                if (grabTarget.getAttr((short) 16395) == 1) {
                    if (grabTarget.getAttr((short) 16394) == 1 != hasFlag(-2147483647)) {
                        setFlag(1073742336);
                    } else {
                        clearFlag(1073742336);
                    }

                    presetDirection = true;
                }

                // Attribute 16396 decides whether multiLoop also sets state 6 on the grabbed
                // object and finishes the ride through animation 58.
                if (grabTarget.getAttr((short) 16396) == 1) {
                    setFlag(1073750016);
                } else {
                    clearFlag(1073750016);
                }

                // The group in attribute 8205 is later turned back into the object through
                // GameCanvas.objectSlots.
                setAttr((short) 8205, grabTarget.group);
                actionFlags = 0;
                break;

            case 27:
                frameFlags = 1538;
                nextState = 53;
                setState(nextState);
                clearFlag(1140850688);
                break;

            case 31:
                // Entering mode 31 counts stats[2] once per carry.
                GameCanvas.stats[2]++;
                actionFlags = 0;
                spawnAt(11, 0, hasFlag(-2147483647), 4096, -4096);
                break;

            case 32:
                nextState = 5;
                break;

            case 42: {
                nextState = 95;
                setState(nextState);
                // rise is v squared over 2a, the height still to climb at constant acceleration;
                // velY -2048 and accY 128 give 4194304 / 256 = 16384 units, so attribute 8194
                // receives the apex 64 pixels above posY.
                int rise = Math.abs(velY * velY / (accY * 2));
                setAttr((short) 8194, posY - rise >> 8);
                break;
            }

            case 45:
                knockbackCount = 0;
                // The framing uses vertical byte 9 (12 pixels above the player) and horizontal
                // byte 10 or 5 chosen by flag 1, which updateCamera turns into an offset of 22 or
                // -33 pixels.
                frameFlags = 9 | (hasFlag(1) ? 2560 : 1280);
                hasMoved = true;
                setAttr((short) 8194, posY >> 8);
                clearFlag(1107296256);
                nextState = pickRunAnim();
                break;

            case 46:
                nextState = 117;
                break;

            case 48:
                nextState = 128;
                break;

            default:
                break;
        }
    }

    // one frame of player logic: state handler, collisions and movement
    void update() {
        // Animation 139 freezes all player logic; once flag 1207959552 is set the game-over flag
        // is raised.
        if (animState == 139) {
            if (hasFlag(1207959552)) {
                GameCanvas.gameOver = true;
            }

            return;
        }

        // Both counters tick before the handler, so a value set during this frame first takes
        // effect on the next one.
        if (invulnTicks > 0) {
            invulnTicks--;
        }

        // A 262656 press during the window latches flag 1082130432 and closes the window at -1, so
        // only one follow-up is recorded.
        if (cooldown > 0) {
            cooldown--;

            if (GameCanvas.isPressed(262656)) {
                cooldown = -1;
                setFlag(1082130432);
            }
        }

        // The facing is sampled before the handler so that a flip done by bounce can be detected
        // below.
        boolean facingLeft = hasFlag(-2147483647);
        nextState = animState;
        updateState();

        // setState restarts the animation when it changed, or when the flip state differs from
        // flag 1074003968: a flip with that flag set does not restart, which multiLoop and
        // flyState rely on after turning.
        if (nextState != animState ||
            (facingLeft ^ hasFlag(-2147483647)) != hasFlag(1074003968)) {
            setState(nextState);
        }

        // blocked makes the move call below keep x still; it is set by the contact checks or by
        // the push-apart pass.
        int blocked = 0;

        // Bits 0-2 of actionFlags ask for contact checks. Bit 1 stops horizontal movement while
        // blocked, bit 2 while blockedSide, and bit 4 runs the hurt, airborne and grab checks.
        // setAnimationState resets actionFlags to 8, so each mode enables them again.
        if ((actionFlags & 7) != 0) {
            GameCanvas.applyFocus(0);

            if ((actionFlags & 1) != 0 && Actor.blocked) {
                blocked = 1;
            }

            if ((actionFlags & 2) != 0 && Actor.blockedSide) {
                blocked = 1;
            }

            if ((actionFlags & 4) != 0) {
                // The order matters: spikes kill first, then missing ground starts a fall, and
                // only then does a slope lift the player into mode 7 with animation 19.
                if (Actor.spikeAhead) {
                    takeDamage(this, health);
                    setState(39);
                } else if (!Actor.solidNear) {
                    setAnimationState(5);
                    setFlag(1107296256);
                    setState(15);
                } else if (Actor.slopeFound && !Actor.centerSolid) {
                    applyForce(Actor.lastDir);
                    posX = Actor.slopeX;
                    posY = Actor.slopeY;
                    setAttr((short) 8193, 19);
                    changeStateOrWait(7);
                    setState(nextState);
                }
            }
        }

        // The probe direction comes from the sign of the velocity in whole pixels, falling back to
        // the facing when the speed is under one pixel per frame.
        if ((actionFlags & 8) != 0) {
            int facing = velX >> 8;

            if (facing == 0) {
                facing = hasFlag(-2147483647) ? -1 : 1;
            }

            Actor obj = findTarget(facing);

            if (obj != null) {
                // Outside mode 10 and animation 68 the overlap is resolved sideways (the other
                // actor moves when the player is blocked); while hanging it is resolved
                // vertically, by the side the player is moving toward.
                if (mode != 10 && animState != 68) {
                    if (blocked != 0) {
                        obj.posX = obj.distanceX(this);
                    } else {
                        posX = distanceX(obj);
                    }
                } else if (posY < obj.posY && velY >= 0) {
                    posY = obj.posY - (getAttr((short) 8223) << 8);
                } else if (posY > obj.posY && velY <= 0) {
                    posY = obj.posY + (obj.getAttr((short) 8223) << 8);
                }

                blocked = 1;
            }
        }

        // With 0x10 in actionFlags the position changes without the collision-aware move.
        if (velX != 0 || velY != 0) {
            if ((actionFlags & 0x10) == 0) {
                move(blocked != 0 ? 0 : velX, velY);
            } else {
                posX += velX;
                posY += velY;
            }
        }

        // Acceleration is added after moving, so a velocity change takes effect on the following
        // frame.
        velX += accX;
        velY += accY;

        updateCamera();

        // These references are filled anew between frames, so clearing them here keeps a stale
        // target from being used on the next frame.
        leftTarget = null;
        rightTarget = null;
        leftEnemy = null;
        rightEnemy = null;
        hitTarget = null;
        grabTarget = null;
        flyTrigger = null;
        linkTarget = null;
        switchTarget = null;
    }

    // moves the camera toward the player, or between two neighbours
    void updateCamera() {
        // While the main actor is in mode 31 the camera target is left untouched for this frame.
        if (GameCanvas.mainActor.mode == 31) {
            return;
        }

        GameCanvas.cameraSmoothing = 0;

        // Flight forces framing 2055 (horizontal byte 8, so no horizontal offset, and vertical
        // byte 7, so 12 pixels below) with smoothing 80, and discards any override.
        if (mode == 42) {
            slideAmount = 0;
            frameFlags = 2055;
            GameCanvas.cameraSmoothing = 80;
        }

        // An override without high bits replaces the framing outright. Otherwise each low byte of
        // slideAmount overrides the matching byte of frameFlags only when it is non-zero, and the
        // high bits come from slideAmount alone.
        int highBits = slideAmount & ~0xffffff;
        int flg;

        if (slideAmount != 0 && highBits == 0) {
            flg = slideAmount;
        } else {
            flg = highBits |
                  ((slideAmount & 0xff) != 0 ? slideAmount : frameFlags) & 0xff |
                  ((slideAmount & 0xff00) != 0 ? slideAmount : frameFlags) & 0xff00;
        }

        int camY;

        // A high byte of exactly 0x02 pins the vertical target to focusY. Otherwise the target
        // sits 12 pixels per step of the low byte above 8 higher than the player: low byte 13
        // gives 60 pixels.
        if ((flg & ~0xffffff) == 33554432) {
            camY = GameCanvas.focusY;
        } else {
            camY = (posY >> 8) - ((flg & 0xff) - 8) * 12;

            // With the sign bit set the camera target never sits below focusY.
            if ((flg & 0x80000000) != 0 && GameCanvas.focusY < camY) {
                camY = GameCanvas.focusY;
            }
        }

        // With bit 0x1000000 the offset aims the camera at focusX. Otherwise each step of the
        // second byte away from 8 shifts it 11 pixels, so frameFlags 1549 (byte 6) gives -22, a
        // target 22 pixels ahead of a player facing positive x.
        if (leftEnemy == null && rightEnemy == null || mode == 47) {
            int offset = (flg & 0x1000000) != 0 ?
                    (posX >> 8) - GameCanvas.focusX :
                    ((flg & 0xff00) - 2048 >> 8) * 11;

            // The offset is mirrored for the facing flag unless the horizontal byte came from an
            // override.
            if ((flg & 0x1000000) == 0 && (slideAmount & 0xff00) == 0 &&
                hasFlag(-2147483647)) {
                offset = -offset;
            }

            // panTicks (set to 30 on a turn) eases from the last pan toward the new offset:
            // cameraPan -22, a target of 22 and panTicks 20 give -22 + 44 * 10 / 30 = -8.
            int delta = offset - cameraPan;

            // Actor.triggered skips the easing for one frame and is consumed.
            if (panTicks > 0 && !Actor.triggered) {
                offset = cameraPan + delta * (30 - panTicks) / 30;
            }

            if (Actor.triggered) {
                Actor.triggered = false;
            }

            GameCanvas.setCameraTarget((posX >> 8) - offset, camY);

            if (panTicks > 0 && mode != 0 && mode != 1) {
                panTicks -= 5;
                cameraPan = offset;
            }
        } else {
            int camX;

            // With one neighbour the camera x is the average of both positions in pixels, using >>
            // 9 as >> 8 and halving: a player at 100 and a neighbour at 160 give 130. With both
            // neighbours set it stays on the player.
            if (leftEnemy == null) {
                camX = rightEnemy.posX + posX >> 9;
            } else if (rightEnemy == null) {
                camX = leftEnemy.posX + posX >> 9;
            } else {
                camX = posX >> 8;
            }

            GameCanvas.setCameraTarget(camX, camY);
        }

        // Overrides last one frame, so a mode that wants one must set slideAmount again every
        // frame, as hurtState does.
        slideAmount = 0;
    }

    // standing: jump, run, turn, attack or use a nearby object
    void idleState() {
        // applyFocus(0) is called before the Actor contact fields are read, here and in every
        // handler below that reads them.
        GameCanvas.applyFocus(0);

        // Only slot 0 (mask 1) is offered to selectTarget while standing; a fire press on a match
        // starts a finishing move and ends this frame.
        int hasNeighbor = leftEnemy == null && rightEnemy == null ? 0 : 1;

        if (selectTarget(1)) {
            return;
        }

        // Mask 4098 either climbs a slope, when one is found and its start or end is free, or
        // enters mode 4.
        if (GameCanvas.isPressed(4098)) {
            if (Actor.slopeFound && (!Actor.startSolid || !Actor.endSolid)) {
                applyForce(Actor.lastDir);
                posX = Actor.slopeX;
                posY = Actor.slopeY;
                setAttr((short) 8193, 19);
                setAnimationState(7);
            } else {
                setAnimationState(4);
            }

            return;
        }

        // Forward input, pressed or held, falls through to mode 2 at the bottom; every other
        // branch returns.
        if (!GameCanvas.isPressed(getLeftRightMask(true)) &&
            !GameCanvas.isHeld(getLeftRightMask(true))) {
            // A backward press turns the player, starts the 30-step camera pan and asks for the
            // blocked check on this frame.
            if (GameCanvas.isPressed(getLeftRightMask(false))) {
                panTicks = 30;
                bounce();
                actionFlags |= 1;
                return;
            }

            // A jump press (0x41 or forward) climbs a ramp through mode 19 when not running;
            // otherwise it starts mode 3 with flag 1073745920 cleared, so the target search runs.
            if (GameCanvas.isPressed(0x41 | getDirMask(true))) {
                if (!trackActivated && Actor.rampFound) {
                    setAnimationState(19);
                } else {
                    clearFlag(1073745920);
                    setAnimationState(3);
                }

                return;
            }

            // A backward press without neighbours turns first and then jumps, passing through mode
            // 13 while running; with a neighbour it jumps in running style without turning.
            if (GameCanvas.isPressed(getDirMask(false))) {
                if (hasNeighbor == 0) {
                    bounce();
                    changeStateOrWait(3);
                } else {
                    trackActivated = true;
                    setAnimationState(3);
                }

                return;
            }

            // For 262656 the uses are tried in order: nearby kind 8 (mode 46), kind 10 (mode 23),
            // a switch that passes isBehind within 48 pixels (mode 41 with animation 94), and
            // otherwise the attack of mode 15.
            if (GameCanvas.isPressed(262656)) {
                if (canUseItem()) {
                    setAnimationState(48);
                    return;
                }

                int action = getNearbyKind();

                if (action == 2) {
                    setAnimationState(46);
                    return;
                }

                if (action == 1) {
                    setAnimationState(23);
                    return;
                }

                // 12288 units is 48 pixels of horizontal distance.
                if (switchTarget != null && isBehind(switchTarget) &&
                    Math.abs(switchTarget.posX - posX) <= 12288) {
                    setAnimationState(41);
                    nextState = 94;
                    return;
                }

                setAnimationState(15);
                return;
            }

            return;
        }

        setAnimationState(2);
    }

    // walking: run, turn, jump, attack or use a nearby object
    void walkState() {
        // Which neighbour counts as ahead depends on the facing flag: with it set, rightEnemy is
        // the one ahead.
        int hasNeighbor = leftEnemy == null && rightEnemy == null ? 0 : 1;
        Actor enemy = hasFlag(-2147483647) ? rightEnemy : leftEnemy;
        Actor otherEnemy = hasFlag(-2147483647) ? leftEnemy : rightEnemy;

        if (selectTarget(1)) {
            return;
        }

        if (!GameCanvas.isPressed(getLeftRightMask(true)) &&
            !GameCanvas.isHeld(getLeftRightMask(true))) {
            // This block runs unless backward was pressed or released while nothing is ahead; that
            // combination jumps at the bottom of the method instead.
            if (!GameCanvas.isPressed(getDirMask(false)) &&
                !GameCanvas.isReleased(getLeftRightMask(false)) || enemy != null) {
                // A backward press faces the neighbour behind through mode 20, merely turns toward
                // one ahead, and with no neighbour turns with a camera pan into mode 2.
                if (GameCanvas.isPressed(getLeftRightMask(false))) {
                    if (otherEnemy != null) {
                        setAnimationState(20);
                    } else if (enemy != null) {
                        bounce();
                    } else {
                        bounce();
                        panTicks = 30;
                        changeStateOrWait(2);
                    }

                    return;
                }

                // 65 pressed or held leaves the block: with a neighbour the player enters mode 12,
                // otherwise it jumps.
                if (!GameCanvas.isPressed(65) && !GameCanvas.isHeld(65)) {
                    // This check does not return, so a later input check on the same frame can
                    // replace the jump it requested.
                    if (GameCanvas.isPressed(getDirMask(true)) && hasNeighbor == 0) {
                        changeStateOrWait(3);
                    }

                    if (GameCanvas.isPressed(262656)) {
                        if (canUseItem()) {
                            changeStateOrWait(48);
                            return;
                        }

                        int action = getNearbyKind();

                        if (action == 2) {
                            changeStateOrWait(46);
                            return;
                        }

                        if (action == 1) {
                            changeStateOrWait(23);
                            return;
                        }

                        if (switchTarget != null && isBehind(switchTarget) &&
                            Math.abs(switchTarget.posX - posX) <= 12288) {
                            setAnimationState(41);
                            nextState = 94;
                            return;
                        }

                        setAnimationState(15);
                        return;
                    }

                    // Like the forward check above, this one does not return, so a 16 press on the
                    // same frame can still switch to mode 0.
                    if (GameCanvas.isPressed(4098)) {
                        if (Actor.slopeFound && (!Actor.startSolid || !Actor.endSolid)) {
                            applyForce(Actor.lastDir);
                            posX = Actor.slopeX;
                            posY = Actor.slopeY;
                            setAttr((short) 8193, 19);
                            changeStateOrWait(7);
                        } else {
                            setAnimationState(4);
                        }
                    }

                    if (GameCanvas.isPressed(16)) {
                        changeStateOrWait(0);
                        return;
                    }

                    return;
                }

                // 65 input with a neighbour present enters mode 12, which startState holds while
                // 65 stays held.
                if (hasNeighbor != 0) {
                    setAnimationState(12);
                } else {
                    changeStateOrWait(3);
                }

                return;
            }

            // This jump is reached when backward was pressed or released and no neighbour is
            // ahead.
            if (hasNeighbor != 0) {
                setAnimationState(3);
            } else {
                bounce();
                changeStateOrWait(3);
            }

            return;
        }

        // Forward input continues or starts mode 2; without neighbours it goes through
        // changeStateOrWait, so a running player finishes the run first.
        if (hasNeighbor != 0) {
            setAnimationState(2);
        } else {
            changeStateOrWait(2);
        }
    }

    // while running, finishes the run first and remembers the wanted mode
    void changeStateOrWait(int index) {
        // While running, the wanted mode is parked in attribute 8192 and mode 13 plays first; mode
        // 13 enters it once flag 1207959552 is set.
        if (trackActivated) {
            setAttr((short) 8192, index);
            setAnimationState(13);
        } else {
            trackActivated = false;
            setAnimationState(index);
        }
    }

    /**
     * Mode 12 keeps 5 frames of protection each frame. Animation 29 holds while 65 is held, and
     * its release drops the protection and returns to mode 0; any other animation waits for flag
     * 1207959552 and then enters mode 1.
     */
    void startState() {
        invulnTicks = 5;

        if (animState == 29) {
            if (!GameCanvas.isHeld(65)) {
                invulnTicks = 0;
                setAnimationState(0);
            }
        } else {
            actionFlags |= 2;

            if (hasFlag(1207959552)) {
                setAnimationState(1);
            }
        }
    }

    /**
     * Mode 2 checks ground and side contact each frame and gives priority to a finishing move,
     * then a ramp climb. Releasing forward ends it: in mode 18 when flag 1073807360 was latched
     * while not running, otherwise in mode 0.
     */
    void jumpState() {
        GameCanvas.applyFocus(0);

        actionFlags |= 5;

        if (selectTarget(1)) {
            return;
        }

        if (!trackActivated && Actor.rampFound &&
            GameCanvas.isHeld(getLeftRightMask(true))) {
            setAnimationState(19);
            return;
        }

        // Flag 1073807360 latches once the animation reports flag 1207959552; entering mode 2
        // clears it, so only a full cycle counts.
        if (hasFlag(1207959552) && !trackActivated) {
            setFlag(1073807360);
        }

        if (!GameCanvas.isHeld(getLeftRightMask(true))) {
            if (!trackActivated && hasFlag(1073807360)) {
                setAnimationState(18);
                return;
            }

            setAnimationState(0);
        }
    }

    // hanging on a link object
    void grabState() {
        actionFlags = 0;

        switch (animState) {
            case 23: {
                // Attribute 8203 was stored from the link bounds on entering mode 10; posY may not
                // go above it.
                int minY = getAttr((short) 8203) << 8;

                if (posY < minY) {
                    posY = minY;
                }

                actionFlags = 8;

                // Once flag 1207959552 is set and 65 is no longer held, animation 25 resumes.
                if (hasFlag(1207959552) && !GameCanvas.isHeld(65)) {
                    nextState = 25;
                    return;
                }

                GameCanvas.applyFocus(0);

                if (Actor.hitWallRear) {
                    velY = 0;
                }

                break;
            }

            case 24:
                if (hasFlag(1207959552)) {
                    bounce();
                    nextState = 25;
                }

                break;

            case 25:
                actionFlags = 8;

                // When autoSwing is set, animation 25 hands over to the 96/97 loop without waiting
                // for input, unless the link has vanished.
                if (autoSwing) {
                    if (linkLost()) {
                        autoSwing = false;
                        return;
                    }

                    nextState = 96;
                    clearFlag(1140850688);
                    return;
                }

                // 1292 and a forward press start the turn animation 24, which bounces when it
                // ends.
                if (GameCanvas.isPressed(1292)) {
                    nextState = 24;
                    return;
                }

                // A backward press, or flag 1073742336 left over from a turn, drops the player off
                // the link at the bottom of this case.
                if (!GameCanvas.isPressed(getDirMask(false)) && !hasFlag(1073742336)) {
                    if (GameCanvas.isPressed(getDirMask(true))) {
                        nextState = 24;
                        setFlag(1073742336);
                        return;
                    }

                    if (GameCanvas.isPressed(65)) {
                        nextState = 23;
                        clearFlag(1140850688);
                        return;
                    }

                    if (GameCanvas.isPressed(4098)) {
                        if (linkLost()) {
                            return;
                        }

                        nextState = 26;
                        clearFlag(1140850688);
                        return;
                    }

                    if (GameCanvas.isPressed(262656)) {
                        nextState = 59;
                    }

                    break;
                }

                // Letting go jumps away through mode 3, using flag 1073745920 so mode 3 keeps its
                // animation, and then plays animation 11.
                clearFlag(1073742336);
                bounce();
                setFlag(1073745920);
                setFlag(1073742848);
                setAnimationState(3);
                nextState = 11;
                jumpOffset(nextState, (short) -1, (short) 8221);
                return;

            case 26:
                actionFlags = 8;

                if (linkLost()) {
                    return;
                }

                if (!GameCanvas.isHeld(4098) && !autoSwing) {
                    nextState = 25;
                }

                break;

            case 59:
                tryAttack(-1);

                if (hasFlag(1207959552)) {
                    nextState = 25;
                }

                break;

            case 60:
                if (GameCanvas.isPressed(262656)) {
                    tryAttack(10);
                    cursor.clearFlag(1073742080);
                    nextState = 62;
                }

                break;

            case 62:
                if (hasFlag(1207959552)) {
                    nextState = 25;
                }

                break;

            case 96:
                // timer >= 3 keeps a strike from being triggered again in the first frames after
                // animation 96 restarts.
                if (GameCanvas.isPressed(262656) && timer >= 3) {
                    nextState = 97;
                    return;
                }

                if (linkLost()) {
                    autoSwing = false;
                    return;
                }

                // Leaving needs the input that matches the link orientation in attribute 16395:
                // 193 when it is 0, 97 when it is 1. The player is dropped 48 pixels.
                if (GameCanvas.isPressed(193) && linkTarget.getAttr((short) 16395) == 0) {
                    setAnimationState(43);
                    nextState = 21;
                    posY += 12288;
                    return;
                }

                if (GameCanvas.isPressed(97) && linkTarget.getAttr((short) 16395) == 1) {
                    setAnimationState(43);
                    nextState = 21;
                    posY += 12288;
                    return;
                }

                break;

            case 97: {
                // The two 7424 terms add up to 14848, so the victim must lie 42 to 74 pixels below
                // posY, on the side the player faces, at least 2 frames into the strike.
                Actor victim = findNearest(-1, 1, -1, 0, 0);

                if (victim != null && victim.health > 0 && timer >= 2 &&
                    hasFlag(-2147483647) == victim.posX < posX &&
                    Math.abs(victim.posY - 7424 - (posY + 7424)) <= 4096) {
                    victim.takeDamage(this, 99);
                }

                if (linkLost()) {
                    autoSwing = false;
                    return;
                }

                if (hasFlag(1207959552)) {
                    nextState = 96;
                    setState(nextState);
                    timer = 0;
                }

                break;
            }

            default:
                break;
        }
    }

    // drops the player when the link object is gone
    boolean linkLost() {
        // When the link is gone the player falls from the current height, which becomes the new
        // take-off point for fall damage.
        if (linkTarget == null) {
            setAnimationState(5);
            jumpOffset(15, (short) 8214, (short) 8221);
            setAttr((short) 8194, posY >> 8);
            return true;
        }

        return false;
    }

    /**
     * Mode 19 climbs a ramp: a found ledge snaps the player onto it in mode 6, a rear wall hit
     * turns the climb into a fall, and a finished animation lands through mode 9 with animation
     * 21.
     */
    void pickupState() {
        GameCanvas.applyFocus(0);

        if (Actor.ledgeFound) {
            posX = Actor.ledgeX;
            posY = Actor.ledgeY;
            setAnimationState(6);
        } else if (Actor.hitWallRear) {
            setFlag(1073742848);
            setAnimationState(5);
            jumpOffset(15, (short) 8214, (short) -1);
        } else if (hasFlag(1207959552)) {
            setAnimationState(9);
            nextState = 21;
        }
    }

    /**
     * Mode 11. Any grab target takes over first. For the first 12 frames a target in slot 4 is
     * taken without a fire press; afterwards the cursor is hidden, and once handleLink has nothing
     * to do the mode falls unless jump input is held and the animation is still running.
     */
    void deadState() {
        if (grabTarget != null) {
            setAnimationState(25);
            return;
        }

        // Attribute 8197 mirrors timer, and flag 1073758208 makes selectTarget act without a fire
        // press while it is set.
        setAttr((short) 8197, timer);
        setFlag(1073758208);

        if (timer < 12 && selectTarget(16)) {
            return;
        }

        clearFlag(1073758208);

        if (timer >= 12) {
            cursor.clearFlag(1073742080);
        }

        if (!handleLink() &&
            (!GameCanvas.isHeld(0x41 | getDirMask(true)) || hasFlag(1207959552))) {
            // velX is halved in place and both values are written back after the transition, so
            // the fall keeps half the horizontal speed and no upward speed.
            int keptVelX = velX >>= 1;
            int keptVelY = velY > 0 ? velY : 0;
            setAnimationState(5);
            actionFlags |= 8;
            setState(nextState);
            velX = keptVelX;
            velY = keptVelY;
        }
    }

    /**
     * Returns true when it changed the mode: attached to a link in animation 2, landing on step
     * ground through mode 21, or falling through mode 5. It returns false only when a step is
     * possible but no solid ground is near.
     */
    boolean handleLink() {
        GameCanvas.applyFocus(0);

        if (linkTarget != null && linkTarget.animState == 2) {
            posX = linkTarget.posX;
            posY = linkTarget.posY;
            setAnimationState(27);
        } else if (Actor.canStep && !Actor.hitWallRear && !Actor.startSolid) {
            if (!Actor.solidNear) {
                return false;
            }

            setAnimationState(21);
            jumpOffset(nextState, (short) -1, (short) 8223);
        } else {
            setAnimationState(5);
        }

        return true;
    }

    /**
     * Mode 15: the attack may land on any frame. When the animation ends, a latched follow-up
     * press (flag 1082130432) against a live target in front either continues 86 into 87 with a
     * new window, or after a landed hit on a kind-1 target starts carrying it in mode 31; every
     * other case returns to mode 1 and clears input.
     */
    void throwState() {
        Actor target = hasFlag(-2147483647) ? leftTarget : rightTarget;

        actionFlags |= 1;

        // Flag 1074266112 remembers that this swing connected; it is cleared together with the
        // follow-up latch when the animation ends.
        if (tryAttack(-1)) {
            setFlag(1074266112);
        } else if (Actor.lastHitFlag == -1) {
        }

        if (hasFlag(1207959552)) {
            if (hasFlag(1082130432) && target != null && target.health > 0) {
                if (animState == 86) {
                    nextState = animState + 1;
                    startCooldown(nextState);
                } else if (hasFlag(1074266112)) {
                    int carryState = -1;

                    // Only kind 1 can be carried. It is marked with next state 6, put in mode 27
                    // and the player plays animation 88.
                    if (target.kind == 1) {
                        nextState = 88;
                        carryState = 6;
                    }

                    if (carryState >= 0) {
                        selectedSlot = target;
                        selectedSlot.clearFlag(1073742080);
                        setAnimationState(31);
                        selectedSlot.nextState = carryState;
                        selectedSlot.setMode(27);
                        selectedSlot.setFlag(1140850688);
                    } else {
                        setAnimationState(1);
                        jumpOffset(nextState, (short) 8214, (short) -1);
                        GameCanvas.resetInput();
                    }
                } else {
                    setAnimationState(1);
                    jumpOffset(nextState, (short) 8214, (short) -1);
                    GameCanvas.resetInput();
                }
            } else {
                setAnimationState(1);
                jumpOffset(nextState, (short) 8214, (short) -1);
                GameCanvas.resetInput();
            }

            clearFlag(1074266112);
            clearFlag(1082130432);
        }
    }

    // hits a target in front of the player; a negative damage picks a random one
    boolean tryAttack(int damage) {
        // A negative value draws 5 or 6 from randomRange.
        if (damage < 0) {
            damage = GameCanvas.randomRange(5, 6);
        }

        // Box 2 of the player is tested against box 1 of each target. Targets whose spriteExtra
        // entry has bit 8 also need a clear line to the player, measured from their attribute 8221
        // point.
        getBox(2, Actor.tmpBoxA);

        if (leftTarget != null) {
            leftTarget.getBox(1, Actor.tmpBoxB);

            // leftTarget is tried first, and at most one actor is damaged per call; the result is
            // whatever that actor's takeDamage returns.
            if (GameCanvas.rectsOverlap(Actor.tmpBoxA, Actor.tmpBoxB) &&
                (0 == (8 & GameCanvas.spriteExtra[leftTarget.kind]) ||
                 GameCanvas.lineClear(leftTarget.posX >> 8,
                                      (leftTarget.posY >> 8) + leftTarget.getAttr((short) 8221),
                                      posX >> 8, posY >> 8))) {
                hitTarget = leftTarget;
                return leftTarget.takeDamage(this, damage);
            }
        }

        if (rightTarget != null) {
            rightTarget.getBox(1, Actor.tmpBoxB);

            if (GameCanvas.rectsOverlap(Actor.tmpBoxA, Actor.tmpBoxB) &&
                (0 == (8 & GameCanvas.spriteExtra[rightTarget.kind]) ||
                 GameCanvas.lineClear(rightTarget.posX >> 8,
                                      (rightTarget.posY >> 8) + rightTarget.getAttr((short) 8221),
                                      posX >> 8, posY >> 8))) {
                hitTarget = rightTarget;
                return rightTarget.takeDamage(this, damage);
            }
        }

        return false;
    }

    // riding a grabbed object
    void multiLoop() {
        // timer wraps every 10 frames, so the events at ticks 1, 3, 4 and 6 repeat while the ride
        // lasts.
        timer %= 10;

        switch (animState) {
            case 51: {
                tryAttack(99);
                clearFlag(1074003968);

                if (presetDirection) {
                    // With a preset direction the ride starts by itself at tick 1 unless a turn is
                    // pending, storing input 65 as the direction.
                    if (timer == 1 && !hasFlag(1073742336)) {
                        setFlag(1073872896);
                        setAttr((short) 8195, 65);

                        if (hasFlag(1073750016)) {
                            // Attribute 8205 holds the group saved on grabbing; objectSlots maps
                            // it to an index in objects.
                            Actor entity = GameCanvas.objects[GameCanvas.objectSlots[getAttr((short) 8205)]];
                            entity.setFlag(1140850688);
                            entity.setState(6);
                        }
                    }
                } else {
                    // Without a preset, 225 stores the raw pressed keys as the direction and
                    // starts the ride, and 1292 requests a turn.
                    if (GameCanvas.isPressed(225)) {
                        setAttr((short) 8195, GameCanvas.keysPressed);
                        setFlag(1073872896);
                    }

                    if (GameCanvas.isPressed(1292)) {
                        setFlag(1073742336);
                    }
                }

                // Once started, tick 3 finishes through animation 58 when flag 1073750016 is set,
                // and tick 4 steps off in the chosen direction.
                if (hasFlag(1073872896)) {
                    if (timer == 3 && hasFlag(1073750016)) {
                        timer = 0;
                        clearFlag(1140850688);
                        nextState = 58;
                    }

                    if (timer == 4) {
                        clearFlag(1140850688);
                        nextState = 52;
                        timer = 0;

                        short keys = getAttr((short) 8195);

                        // Keys containing 0x41 mean straight ahead and are replaced by the facing
                        // direction: 32 with the facing flag set, 128 without.
                        if ((keys & 0x41) != 0) {
                            keys = hasFlag(-2147483647) ? (short) 32 : (short) 128;
                        }

                        // 32 is the direction of the facing flag, so a stored direction that
                        // differs from the current facing turns the player before the 24-pixel
                        // step.
                        if (keys == 32 != hasFlag(-2147483647)) {
                            bounce();
                        }

                        posX += (keys == 32 ? -24 : 24) << 8;
                        setFlag(1073742848);
                    }
                }

                // A pending turn is taken at tick 6: the player turns, animation 51 restarts and
                // is advanced 6 frames to stay in step with timer, and flag 1074003968 keeps
                // update from restarting it for the flip.
                if (timer == 6 && hasFlag(1073742336)) {
                    clearFlag(1073742336);
                    bounce();
                    setState(51);

                    for (int step = 0; step < 6; step++) {
                        animate();
                    }

                    setFlag(1074003968);
                }

                // 4098 drops off a free ride, moving down by 16 pixels less attribute 8221.
                if (GameCanvas.isPressed(4098) && !presetDirection) {
                    clearFlag(1074003968);
                    setAnimationState(5);
                    setState(15);
                    posY += 16 - getAttr((short) 8221) << 8;
                }

                break;
            }

            case 52:
                if ((timer <= 4 || !checkInterrupt()) &&
                    GameCanvas.isPressed(262656) && moveToward(null, 10)) {
                    setAnimationState(23);
                }

                if (hasFlag(1207959552)) {
                    setAnimationState(5);
                    actionFlags |= 9;
                    nextState = 16;
                    jumpOffset(nextState, (short) 8214, (short) -1);
                }

                break;

            case 58:
                if (timer > 3 && checkInterrupt() ||
                    !GameCanvas.isPressed(262656) || !moveToward(null, 10)) {
                    break;
                }

                setAnimationState(23);
                break;

            default:
                break;
        }
    }

    boolean canUseItem() {
        return false;
    }

    /**
     * Mode 3 jump phases: 6 and 7 rise and can catch a ledge, 8 to 11 are airborne and hand over
     * to checkInterrupt, and 55 is the short running hop.
     */
    void kickState() {
        switch (animState) {
            case 6:
            case 7:
                GameCanvas.applyFocus(0);

                if (Actor.ledgeFound) {
                    posX = Actor.ledgeX;
                    posY = Actor.ledgeY;
                    setAnimationState(6);

                    if (!Actor.ledgeDeep) {
                        clearFlag(1073774592);
                    }

                    return;
                }

                // A rising animation that ends without a ledge becomes airborne animation 8 or 9,
                // with timer reset so checkInterrupt's timer guards count from here.
                if (hasFlag(1207959552)) {
                    nextState = animState == 6 ? 8 : 9;
                    actionFlags |= 1;
                    timer = 0;
                    hasMoved = true;
                }

                break;

            case 8:
            case 9:
            case 10:
            case 11:
                hasMoved = true;

                // Interrupts (ledges, landings, links, out of bounds) win over the inputs below.
                if (checkInterrupt()) {
                    break;
                }

                // Held jump input while not falling, with a step available, climbs through mode
                // 11.
                if (GameCanvas.isHeld(0x41 | getDirMask(true)) && Actor.canStep && velY <= 0) {
                    setAnimationState(11);
                    return;
                }

                if (GameCanvas.isPressed(225)) {
                    setFlag(1090519040);
                    break;
                }

                if (GameCanvas.isPressed(262656) && moveToward(null, 10)) {
                    setAnimationState(23);
                }

                break;

            case 55:
                if (animState == 55) {
                    actionFlags |= 2;
                } else {
                    actionFlags |= 1;
                }

                // When the hop ends, solid ground returns to mode 1; otherwise running stops and
                // the player falls.
                if (hasFlag(1207959552)) {
                    GameCanvas.applyFocus(0);

                    if (Actor.solidNear) {
                        setAnimationState(1);
                        break;
                    }

                    trackActivated = false;
                    setAnimationState(5);
                    jumpOffset(15, (short) 8214, (short) -1);
                }

                break;

            case 141:
                if (checkInterrupt()) {
                }

                if (hasFlag(1207959552)) {
                    setAnimationState(5);
                }

                break;

            default:
                break;
        }
    }

    // x of a usable target ahead, -2 when a grab started, -3 when one is near behind, else -1
    int findTargetResult() {
        // Only an object within 32 pixels horizontally and 96 vertically counts as close; a
        // further one within 80 pixels on both axes on the facing side returns -3.
        Actor hit = findNearest(10, 0, 176, 0, -1);

        if (hit != null) {
            int dx = Math.abs(hit.posX - posX);
            int dy = Math.abs(hit.posY - posY);

            if (dx < 8192 && dy < 24576) {
                // A close object with flag -2147483640 whose attribute 16398 is not 1 is grabbed
                // at once, so the caller sees -2 after the mode already changed to 25.
                if (hit.hasFlag(-2147483640) && hit.getAttr((short) 16398) != 1) {
                    grabTarget = hit;
                    setAnimationState(25);
                    return -2;
                }

                // A close object facing the same way that passes isBehind yields its x in pixels;
                // a close one failing this yields -1.
                if (hit.facingSign() == facingSign() && isBehind(hit)) {
                    return hit.posX >> 8;
                }
            } else if (hasFlag(-2147483647) == hit.posX < posX && dx < 20480 && dy < 20480) {
                return -3;
            }
        }

        return -1;
    }

    /**
     * Mode 42. Input 292 or 1160 first turns the player toward that side, setting flag 1074003968
     * so update does not restart the animation, and once facing that way sets a speed of 6 pixels
     * per frame (1536). With neither pressed, 262656 can re-target a kind-10 object.
     */
    void flyState() {
        hasMoved = true;
        clearFlag(1074003968);

        if (checkInterrupt()) {
            return;
        }

        boolean flipped = hasFlag(-2147483647);

        if (!GameCanvas.isPressed(292) && !GameCanvas.isHeld(292)) {
            if (!GameCanvas.isPressed(1160) && !GameCanvas.isHeld(1160)) {
                if (GameCanvas.isPressed(262656) && moveToward(null, 10)) {
                    setAnimationState(23);
                }
            } else if (flipped) {
                bounce();
                setFlag(1074003968);
            } else {
                velX = 1536;
            }
        } else if (!flipped) {
            bounce();
            setFlag(1074003968);
        } else {
            velX = -1536;
        }
    }

    /**
     * Mode 18 recovery. Jump input leaps (a ramp when not running, otherwise mode 3 into animation
     * 10), 4098 enters mode 4, and holding backward latches flag 1073742336 so the player turns
     * and walks at timer 3.
     */
    void knockState() {
        GameCanvas.applyFocus(0);
        actionFlags |= 1;

        if (selectTarget(1)) {
            return;
        }

        if (animState == 37) {
            // Sliding stops where the end probe is solid but the center is not.
            if (velX != 0 && Actor.endSolid && !Actor.centerSolid) {
                velX = 0;
            }

            if (GameCanvas.isPressed(getDirMask(true) | 0x41)) {
                if (!trackActivated && Actor.rampFound) {
                    setAnimationState(19);
                } else {
                    setFlag(1073745920);
                    setAnimationState(3);
                    nextState = 10;
                    actionFlags |= 1;
                }

                return;
            }

            if (GameCanvas.isPressed(4098)) {
                setAnimationState(4);
                nextState = 20;
                return;
            }

            if (hasFlag(1207959552)) {
                setAnimationState(0);
            }

            if (GameCanvas.isHeld(getLeftRightMask(false))) {
                setFlag(1073742336);
            }

            if (timer == 3 && hasFlag(1073742336)) {
                panTicks = 30;
                bounce();
                setAnimationState(2);
            }
        }
    }

    // steps the aim point toward physicsTarget and leaps once it arrives
    void chargeTowardTarget(boolean force) {
        if (hasFlag(1207959552) || force) {
            // The aim point only advances on frames with flag 1207959552 unless force is true.
            // Both positions are fixed point, and the player's point is raised by attribute 8217.
            int px = physicsTarget.posX;
            int py = physicsTarget.posY;
            int x = this.posX;
            int y = this.posY + (getAttr((short) 8217) << 8);

            // moveToward leaves -1 in both fields, so the first step starts from the player's own
            // point.
            if (physicsX <= 0 && physicsY <= 0) {
                physicsX = x;
                physicsY = y;
            }

            // Each step moves the aim point 30 pixels along the angle from the player to the
            // target, using GameCanvas.sinScale and cosScale on that angle.
            int diff = px - x;
            int angle = GameCanvas.angleOf(diff, py - y);
            int stepLength = 30;
            int stepX = GameCanvas.sinScale(stepLength << 8, angle);
            int stepY = GameCanvas.cosScale(stepLength << 8, angle);

            // Arrival is declared as soon as one step would reach or pass the target on either
            // axis; the aim is then reset to 0, the player faces the target and launches in mode
            // 45.
            if (Math.abs(stepX) >= Math.abs(physicsX - px) ||
                Math.abs(stepY) >= Math.abs(physicsY - py) || force) {
                physicsX = 0;
                physicsY = 0;
                setAnimationState(45);

                if (hasFlag(-2147483647) != diff < 0) {
                    bounce();
                }

                // The launch speed is 20 pixels per frame (5120) along the same angle.
                velX = GameCanvas.sinScale(5120, angle);
                velY = GameCanvas.cosScale(5120, angle);
                return;
            }

            physicsX += stepX;
            physicsY += stepY;
        }
    }

    // 2 for a kind-8 object, 1 for a kind-10 object in reach, else 0
    int getNearbyKind() {
        // Returns 0 whenever a neighbour is present. Otherwise the nearest candidate only counts
        // if moveToward can lock onto it with the matching kind, which also sets physicsTarget.
        if (leftEnemy == null && rightEnemy == null) {
            Actor obj = findNearest(-1);

            if (obj == null) {
                return 0;
            }

            if (obj.kind == 8) {
                if (moveToward(obj, 8)) {
                    return 2;
                }
            } else if (obj.kind == 10 && moveToward(obj, 10)) {
                return 1;
            }

            return 0;
        }

        return 0;
    }

    // angle in degrees
    int angleOf(int dx, int dy) {
        // Scales GameCanvas.angleOf by 360 / 256 and mirrors it: a raw 192 becomes 192 * 360 / 256
        // = 270, returned as 90.
        return 360 - GameCanvas.angleOf(dx, dy) * 360 / 256;
    }

    // leap animation chosen by the angle to physicsTarget
    int pickRunAnim() {
        // Offsets are the player minus the target in pixels, so y stays below 10 unless the target
        // is at least 10 pixels above.
        int x = posX - physicsTarget.posX >> 8;
        int y = posY - physicsTarget.posY >> 8;

        if (y < 10) {
            return 44;
        }

        // Mirroring x for the facing flag makes the angle independent of facing, so one table
        // serves both sides.
        if (hasFlag(-2147483647)) {
            x = -x;
        }

        // The degrees are bucketed in 10-degree bands: 285 gives 43, 265 gives 41, and anything at
        // 260 or below gives 40.
        int d = angleOf(x, y);

        if (d > 300) {
            return 45;
        }

        if (d > 290) {
            return 44;
        }

        if (d > 280) {
            return 43;
        }

        if (d > 270) {
            return 42;
        }

        if (d > 260) {
            return 41;
        }

        return 40;
    }

    /**
     * Passes the horizontal pixel offset toward physicsTarget to applyForce and always uses
     * animation 48.
     */
    int pickHitAnim() {
        applyForce(-(posX - physicsTarget.posX >> 8));
        return 48;
    }

    /**
     * Locks onto obj, or onto the nearest object of wantedKind when obj is null, but only with a
     * clear line between the two positions. On success physicsTarget is set and the aim point
     * marked -1 for chargeTowardTarget.
     */
    boolean moveToward(Actor obj, int wantedKind) {
        if (obj == null) {
            obj = findNearest(wantedKind);
        }

        if (obj == null) {
            return false;
        }

        if (!GameCanvas.lineClear(obj.posX >> 8, obj.posY >> 8, posX >> 8, posY >> 8)) {
            return false;
        }

        applyForce(obj.posX - posX);
        physicsX = -1;
        physicsY = -1;
        physicsTarget = obj;
        return true;
    }

    // nearest usable object above the player, null when a kind-8 object blocks
    Actor findNearest(int wantedKind) {
        // No search happens once the player is within one pixel of the map bottom or below the
        // level bounds.
        if (posY < Actor.mapPixelH - 1 << 8 && posY < GameCanvas.levelBounds[3] << 8) {
            Actor closest = null;
            int bestDist = Integer.MAX_VALUE;
            // Airborne the reach is 150 pixels, on the ground 200, but the separate check below
            // limits x to ±150 either way.
            int range = hasMoved ? 150 : 200;
            int maxDy = 0;
            // On the ground the grab exclusion is dropped, so the last grabbed group becomes
            // usable again after landing.
            movingTargetId = hasMoved ? movingTargetId : -1;
            int nextObj = GameCanvas.firstActive;

            while (nextObj >= 0) {
                Actor other = GameCanvas.objects[nextObj];
                nextObj = GameCanvas.nextLink[nextObj];

                // An object is skipped for the wrong kind, unless it is a kind-10 object of
                // another group with attribute 16398 equal to 1 or a kind-8 object in animation 9,
                // 13 or 17. A grounded player also skips kind-10 objects less than 58 pixels
                // above, and anything failing isBehind.
                if (wantedKind != -1 && other.kind != wantedKind ||
                    (other.kind != 10 || other.group == movingTargetId ||
                     other.getAttr((short) 16398) != 1) &&
                    (other.kind != 8 || other.animState != 13 &&
                     other.animState != 9 && other.animState != 17) ||
                    other.kind == 10 && !hasMoved && other.posY > posY - 14848 ||
                    !isBehind(other)) {
                    continue;
                }

                int dx = other.posX - posX >> 8;
                int dy = other.posY - posY >> 8;

                // maxDy is 0, so only objects strictly above the player are taken.
                if (dx > -range && dx < range && dy > -range && dy < maxDy &&
                    dx < 150 && dx > -150) {
                    int dist = GameCanvas.approxLength(dx, dy);

                    if (dist < bestDist) {
                        closest = other;
                        bestDist = dist;
                    }

                    // A kind-8 object in range can still be recorded as closest, but with no
                    // neighbours it voids the whole search when it is more than 58 pixels above,
                    // more than 112 pixels away sideways, or on the side its animation excludes;
                    // with a neighbour any in-range kind 8 voids it.
                    if (other.kind == 8) {
                        if (leftEnemy == null && rightEnemy == null) {
                            if (other.posY < posY - 14848) {
                                return null;
                            }

                            if (Math.abs(other.posX - posX) > 28672) {
                                return null;
                            }

                            if (other.animState == 13 && other.posX < posX ||
                                other.animState == 17 && other.posX > posX) {
                                return null;
                            }

                            continue;
                        }

                        return null;
                    }
                }
            }

            return closest;
        }

        return null;
    }

    /**
     * Only in modes 0 and 1: returns the neighbour on the facing side (leftEnemy when the facing
     * flag is set) when it is in mode 27, for selectTarget's slot -1 path.
     */
    Actor getFallbackTarget() {
        if (mode != 0 && mode != 1) {
            return null;
        }

        Actor target = hasFlag(-2147483647) ? leftEnemy : rightEnemy;

        if (target != null && target.mode == 27) {
            return target;
        }

        return null;
    }

    /**
     * With the facing flag clear, true gives 1032 and false gives 260; the facing flag swaps them.
     */
    int getLeftRightMask(boolean right) {
        return right ^ hasFlag(-2147483647) ? 1032 : 260;
    }

    /**
     * forward without the facing flag gives 128, with it 32; backward is the reverse, matching the
     * 32/128 mapping in multiLoop and handleLeap.
     */
    int getDirMask(boolean forward) {
        return forward != hasFlag(-2147483647) ? 128 : 32;
    }

    /**
     * Called by fallState; false only when flag 1073774592 is set, no jump input is pressed, 4098
     * is not pressed and the tile 2 pixels ahead of and below the player is 10 or higher.
     * Otherwise it changes the animation and returns true.
     */
    boolean tryGrab() {
        if (hasFlag(1073774592) && !GameCanvas.isPressed(0x41 | getDirMask(true))) {
            if (!GameCanvas.isPressed(4098) &&
                Actor.tileAt(((posX >> 8) + (hasFlag(-2147483647) ? -2 : 2)) / 16,
                             ((posY >> 8) + 2) / 16) >= 10) {
                return false;
            }

            setAnimationState(5);
            // Drops the player to a 16-pixel row: a y of 100 pixels becomes (164 / 16) * 16 = 160.
            posY = ((posY >> 8) + 64) / 16 * 16 << 8;
            jumpOffset(15, (short) 8214, (short) -1);
            return true;
        }

        // Deep-ledge animation 129 moves on to 130 instead of a new mode.
        if (animState == 129) {
            nextState = 130;
            setState(nextState);
            return true;
        }

        // The default catches the ledge through mode 7 with animation 18.
        setAttr((short) 8193, 18);
        setAnimationState(7);
        return true;
    }

    // handles events that override the current mode; true when the mode changed
    boolean checkInterrupt() {
        // Flag 1073758208 lets selectTarget finish off a slot-2 match (mask 4) without a fire
        // press; it is cleared when nothing matched.
        setFlag(1073758208);

        if (selectTarget(4)) {
            return true;
        }

        clearFlag(1073758208);

        if (linkTarget != null) {
            if (!skipLink) {
                // The timer > 3 guards keep a link that the player has just left from grabbing
                // them again on the next frames.
                if (linkTarget.animState == 2 && (previousState != 27 || timer > 3)) {
                    posX = linkTarget.posX;
                    posY = linkTarget.posY;
                    applyForce(linkTarget.facingSign());
                    setAnimationState(27);
                } else if (linkTarget.animState == 1 &&
                           (previousState != 10 && previousState != 3 &&
                            previousState != 43 || timer > 3)) {
                    posX = linkTarget.posX;
                    setAnimationState(10);

                    int floor = linkTarget.getAttr((short) 16391) << 8;

                    if (posY < floor) {
                        posY = floor;
                    }

                    // A link with attribute 16394 of 1 swings on its own, and attribute 16395 sets
                    // the facing: the flag is set for 0 and cleared for 1.
                    autoSwing = linkTarget.getAttr((short) 16394) == 1;

                    if (autoSwing) {
                        if (linkTarget.getAttr((short) 16395) == 0) {
                            setFlag(-2147483647);
                        } else {
                            clearFlag(-2147483647);
                        }
                    }
                } else if (mode == 45) {
                    return false;
                }

                return true;
            }

            // skipLink holds for exactly one call: the link is ignored and the flag reset.
            skipLink = false;
        }

        if (grabTarget != null) {
            setAnimationState(25);
            return true;
        }

        if (flyTrigger != null) {
            setAnimationState(42);
            return true;
        }

        GameCanvas.applyFocus(0);

        // While out of bounds, horizontal speed is zeroed each frame and false is returned until
        // exitTicks reaches 15. A swing in progress only counts once released (phase 5).
        if (Actor.outOfBounds && (mode != 45 || knockbackCount == 5)) {
            if (exitTicks >= 15) {
                GameCanvas.setState(24);
                exitTicks = 0;
                return true;
            }

            exitTicks++;

            // Health is zeroed at tick 7 and the HUD drawn immediately so it shows before the
            // state change at tick 15.
            if (exitTicks == 7) {
                health = 0;
                GameCanvas.needsRedraw = true;
                GameCanvas.drawHud(GameCanvas.screenGraphics);
            }

            velX = 0;
            return false;
        }

        if (Actor.spikeAhead) {
            takeDamage(this, health);
            nextState = 39;
            return true;
        }

        // A ledge is caught when not rising fast and, if the mode was just entered from 6, after 5
        // frames. In mode 6 it needs 5 frames of animation 131, which fallState counts in
        // jumpTicks.
        if (Actor.ledgeFound && (previousState != 6 || timer > 5) && velY < 8192 && mode != 6 ||
            Actor.ledgeFound && mode == 6 && jumpTicks >= 5) {
            jumpTicks = 0;
            cursor.clearFlag(1073742080);
            posX = Actor.ledgeX;
            posY = Actor.ledgeY;
            setAnimationState(6);
            setFlag(1107296256);

            if (!Actor.ledgeDeep) {
                clearFlag(1073774592);
            }

            return true;
        }

        // Hitting something stops horizontal motion. With flag 1073742848, 0x41 or backward input
        // (or flag 1090519040) and solid floor, the player rebounds through mode 9 with animation
        // 22.
        if (Actor.blocked) {
            velX = 0;

            if (velY < 8192 && hasFlag(1073742848) &&
                (GameCanvas.isPressed(0x41 | getDirMask(false)) || hasFlag(1090519040)) &&
                Actor.floorSolid && mode != 45 && mode != 6) {
                setAnimationState(9);
                jumpOffset(22, (short) 8214, (short) -1);
                return true;
            }
        }

        // Airborne contact with ground lands, on a slope through mode 7 or else through mode 21,
        // which charges fall damage. A swing only lands in animation 109.
        if (hasMoved && Actor.solidNear && (mode != 45 || animState == 109)) {
            if (Actor.slopeFound && (!Actor.startSolid && !Actor.centerSolid || !Actor.endSolid) &&
                velY < 8192) {
                posX = Actor.slopeX;
                posY = Actor.slopeY;
                applyForce(Actor.lastDir);
                setAttr((short) 8193, 19);
                setAnimationState(7);
                clearFlag(1073774592);
            } else {
                setAnimationState(21);
            }

            return true;
        }

        // Hitting a ceiling while moving up cancels the upward speed.
        if (Actor.hitWallRear && velY < 0) {
            velY = 0;
        }

        return false;
    }

    /**
     * Mode 46 acts on a kind-8 object. Animation 117 leads to 121 when that object is in animation
     * 9, or to 118 and 119 when it is in 13 or 17. The 121 and 127 pair is a tapping contest on
     * the frameBreak meter; success ends in animation 120 with the object set to state 11.
     */
    void climbState() {
        // On tick 4 the aim point is moved onto the kind-8 object, so the trail points straight at
        // it.
        if (timer == 4 && physicsTarget != null && physicsTarget.kind == 8) {
            physicsX = physicsTarget.posX;
            physicsY = physicsTarget.posY;
        }

        switch (animState) {
            case 117:
                // When the approach ends, the meter restarts at 20 and timer at 0, and the object
                // is set to state 18 or 14 depending on which side of it the player stands.
                if (hasFlag(1207959552)) {
                    if (physicsTarget.animState == 9) {
                        nextState = 121;
                    } else if (physicsTarget.animState == 13 || physicsTarget.animState == 17) {
                        nextState = 118;

                        if (posX > physicsTarget.posX) {
                            physicsTarget.setState(18);
                        } else {
                            physicsTarget.setState(14);
                        }
                    }

                    frameBreak = 20;
                    timer = 0;
                    clearFlag(1140850688);
                }

                break;

            case 118:
                // Holding or pressing 262656 moves from 118 to 119; releasing it in 119 returns to
                // 118.
                if (!GameCanvas.isPressed(262656) && !GameCanvas.isHeld(262656)) {
                    break;
                }

                nextState = 119;
                break;

            case 119:
                // While held, the object is kept in state 18 when the player is right of it, or
                // state 14 when left of it, and setState is only called when that changes.
                if (GameCanvas.isHeld(262656)) {
                    if (posX > physicsTarget.posX) {
                        if (physicsTarget.animState != 18) {
                            physicsTarget.setState(18);
                        }

                        break;
                    }

                    if (physicsTarget.animState != 14) {
                        physicsTarget.setState(14);
                    }

                    break;
                }

                nextState = 118;
                break;

            case 120:
                if (hasFlag(1207959552)) {
                    setAnimationState(0);
                }

                break;

            case 121:
                // 121 and 127 alternate with the press, and each frame countdownAndCheck drains or
                // fills the meter; reaching 40 wins, and falling below 0 returns to mode 0.
                if (!GameCanvas.isPressed(262656)) {
                    nextState = 127;
                }

                if (countdownAndCheck(262656)) {
                    nextState = 120;
                    frameBreak = -1;
                    physicsTarget.setState(11);
                    physicsTarget.setFlag(1140850688);
                }

                break;

            case 127:
                if (GameCanvas.isPressed(262656)) {
                    nextState = 121;
                }

                if (countdownAndCheck(262656)) {
                    nextState = 120;
                    frameBreak = -1;
                    physicsTarget.setState(11);
                    physicsTarget.setFlag(1140850688);
                }

                break;

            default:
                break;
        }
    }

    // swinging around physicsTarget; knockbackCount holds the swing phase
    boolean handleLeap() {
        // The swing radius and angle are measured from the target to a point 64 pixels above the
        // player's position.
        if (knockbackCount == 0) {
            int x = this.posX - physicsTarget.posX;
            int y = this.posY - 16384 - physicsTarget.posY;
            physicsX = GameCanvas.approxLength(x, y);
            jumpTicks = GameCanvas.angleOf(x, y);

            // Angles outside 28..100 snap to the end on the player's side: 28 when the player is
            // to the right of the target, otherwise 100.
            if (jumpTicks > 100 || jumpTicks < 28) {
                jumpTicks = x > 0 ? 28 : 100;
            }

            velX = 0;
            // The sweep starts with phase 1 when the facing flag is set and with phase 2
            // otherwise.
            knockbackCount = hasFlag(-2147483647) ? 1 : 2;
        } else if (knockbackCount == 5) {
            // After release, 10 frames pass in which 262656 can re-target a kind-10 object; then
            // the interrupt check runs and true is returned so mode 45 drops physicsTarget.
            walkTicks--;

            if (GameCanvas.isPressed(262656)) {
                if (moveToward(null, 10)) {
                    setAnimationState(23);
                }
            } else if (walkTicks <= 0) {
                checkInterrupt();
                return true;
            }
        } else if (knockbackCount == 6) {
            // Stuck to a wall, losing the wall or the tile ahead ends the hold: the player moves
            // down 58 pixels, takes the new height as the fall start and falls.
            if (Actor.solidNear || isBlocked()) {
                this.posY += 14848;
                setAttr((short) 8194, this.posY >> 8);
                setAnimationState(5);
                return true;
            }

            if (animState == 112) {
                // Holding 65 climbs while below the target and clear above; otherwise this frame's
                // vertical step is taken back.
                if (GameCanvas.isHeld(65)) {
                    if (!Actor.hitWallRear && this.posY > physicsTarget.posY) {
                        nextState = 111;
                    } else {
                        this.posY -= velY;
                    }
                } else if (GameCanvas.isHeld(4098)) {
                    nextState = 114;
                    clearFlag(1107296256);
                } else if (GameCanvas.isPressed(262656)) {
                    nextState = 115;
                    clearFlag(1107296256);
                    accY = 0;
                    velY = 0;
                } else if (GameCanvas.isPressed(hasFlag(-2147483647) ? 128 : 32)) {
                    this.posY += 14848;
                    setAnimationState(9);
                    jumpOffset(22, (short) 8214, (short) -1);
                    return true;
                }
            } else if (animState == 111) {
                if (GameCanvas.isHeld(65) && !Actor.hitWallRear && this.posY > physicsTarget.posY) {
                    if (Actor.ledgeFound) {
                        setFlag(1140850688);
                        setAttr((short) 8193, 18);
                        setAnimationState(7);
                        this.posX += hasFlag(-2147483647) ? -4096 : 4096;
                        return true;
                    }
                } else {
                    nextState = 112;
                }
            } else if (animState == 114) {
                velY = 0;

                // The attribute on the facing side (8216 or 8218) is tested; a value of 15 or more
                // in either direction kills the player.
                short lean = getAttr(hasFlag(-2147483647) ? (short) 8216 : (short) 8218);

                if ((lean < 0 ? -lean : (int) lean) >= 15) {
                    die();
                }

                if (Actor.solidNear || isBlocked()) {
                    this.posY += 14848;
                    setAttr((short) 8194, this.posY >> 8);
                    setAnimationState(5);
                    return true;
                }

                if (hasFlag(1207959552)) {
                    nextState = 112;
                }
            } else if (animState == 116) {
                if (hasFlag(1207959552)) {
                    nextState = 112;
                }
            } else if (animState == 115 && hasFlag(1207959552)) {
                // A finished strike looks 176 pixels ahead with a reach offset of 58 pixels and
                // kills what it finds below the player.
                Actor.reachOffset = 14848;

                Actor entity = findBlocking(-45056, -1, 1, 7680, true);

                if (entity != null && entity.posY > this.posY) {
                    entity.takeDamage(this, entity.health);
                }

                nextState = 112;
            }
        } else if (knockbackCount == 7) {
            // The hit recovery places the player 58 pixels lower and 35 pixels ahead, then falls.
            if (hasFlag(1207959552)) {
                this.posY += 14848;
                this.posX += hasFlag(-2147483647) ? -8960 : 8960;
                setAttr((short) 8194, this.posY >> 8);
                setAnimationState(5);
                return true;
            }
        } else {
            // Release works only near the forward end of the arc: angles 27 to 42 without the
            // facing flag, 86 to 101 with it.
            if (GameCanvas.isPressed(0x40241 | getDirMask(true)) &&
                (jumpTicks >= 27 && jumpTicks <= 42 && !hasFlag(-2147483647) ||
                 jumpTicks >= 86 && jumpTicks <= 101 && hasFlag(-2147483647))) {
                knockbackCount = 5;
                nextState = 109;
                walkTicks = 10;
                physicsX = 0;
                physicsTarget = null;
                return false;
            }

            int adjusting = 0;

            // The radius eases toward 82 pixels (20992) by 15 pixels (3840) per frame and snaps
            // when within 15. Turning with the backward key is only allowed once it has settled.
            if (physicsX != 20992 && Math.abs(physicsX - 20992) <= 3840) {
                physicsX = 20992;
            } else if (physicsX > 20992) {
                physicsX -= 3840;
                adjusting = 1;
            } else if (physicsX < 20992) {
                physicsX += 3840;
                adjusting = 1;
            }

            if (adjusting == 0 && GameCanvas.isPressed(getLeftRightMask(false))) {
                bounce();
            }

            int oldX = this.posX;
            int oldY = this.posY;

            // The position is recomputed from radius and angle around the target every frame, so
            // the player moves on a circle rather than by velocity.
            this.posX = GameCanvas.sinScale(physicsX, jumpTicks) + physicsTarget.posX;
            this.posY = GameCanvas.cosScale(physicsX, jumpTicks) + physicsTarget.posY;

            // Kind-1 actors are checked first, then kind-8 objects. A kind-8 object in animation 0
            // is advanced by two states with a 9-tick shake; anything else is killed, and the
            // swing ends in phase 7.
            Actor enemy = findMatching(-1, 1, false);

            if (enemy == null) {
                enemy = findMatching(8, -1, false);
            }

            if (enemy != null) {
                if (enemy.kind == 8 && enemy.animState == 0) {
                    enemy.setState(enemy.animState += 2);
                    GameCanvas.shaking = true;
                    GameCanvas.shakeTicks = 9;
                } else {
                    enemy.takeDamage(this, enemy.health);
                }

                nextState = 110;

                if (!isBehind(enemy)) {
                    bounce();
                }

                knockbackCount = 7;
                return false;
            }

            if (knockbackCount == 2) {
                // Speed peaks at 10 angle steps per frame at angle 64 and falls toward the ends,
                // with a minimum of 1: angle 48 gives 10 - 16 / 4 = 6.
                int pace = 10 - Math.abs(jumpTicks - 64) / 4;
                int paceTicks = pace <= 0 ? 1 : pace;
                jumpTicks -= paceTicks;

                if (jumpTicks < 28) {
                    knockbackCount = 4;
                    walkTicks = 5;
                }

                // The swing animation is chosen in bands of 18 angle steps: without the facing
                // flag, angle 64 in phase 2 gives 99 + 36 / 18 = 101.
                nextState = !hasFlag(-2147483647) ?
                        99 + (100 - jumpTicks) / 18 :
                        108 - (jumpTicks - 28) / 18;
            } else if (knockbackCount == 4) {
                nextState = hasFlag(-2147483647) ? 108 : 103;
                walkTicks--;

                if (walkTicks == 0) {
                    knockbackCount = 1;
                }
            } else if (knockbackCount == 1) {
                int pace = 10 - Math.abs(jumpTicks - 64) / 4;
                int paceTicks = pace <= 0 ? 1 : pace;
                jumpTicks += paceTicks;

                if (jumpTicks > 100) {
                    knockbackCount = 3;
                    walkTicks = 5;
                }

                nextState = !hasFlag(-2147483647) ?
                        104 + (jumpTicks - 28) / 18 :
                        103 - (100 - jumpTicks) / 18;
            } else if (knockbackCount == 3) {
                nextState = hasFlag(-2147483647) ? 104 : 99;
                walkTicks--;

                if (walkTicks == 0) {
                    knockbackCount = 2;
                }
            }

            // When the move would pass through a wall the old position is restored and the player
            // clings to the wall in phase 6 with animation 112, the angle reset to 64.
            if (!GameCanvas.lineClear(oldX >> 8, oldY >> 8, this.posX >> 8, this.posY >> 8)) {
                if (hasFlag(-2147483647) && knockbackCount == 2 ||
                    !hasFlag(-2147483647) && knockbackCount == 1) {
                    bounce();
                }

                this.posX = oldX;
                this.posY = oldY;

                // snap to the 16-pixel tile grid
                int deviatedTo = (this.posX + (getAttr((short) 8214) << 8) >> 8) % 16;

                // Example: attribute 8214 plus posX at 181 pixels leaves 181 % 16 = 5, so the
                // player moves back 5 pixels with the facing flag or forward 11 without it.
                if (hasFlag(-2147483647)) {
                    this.posX -= deviatedTo << 8;
                } else {
                    this.posX += 16 - deviatedTo << 8;
                }

                knockbackCount = 6;
                nextState = 112;
                clearFlag(1140850688);
                jumpTicks = 64;
            }
        }

        return false;
    }

    // true when the tile in front of the player's feet is not tile 10
    boolean isBlocked() {
        // The probe starts at the point given by attributes 8214 and 8223 and tests the tile one
        // column ahead in the facing direction; for example 108 pixels is column 6, so column 7 is
        // tested, or column 5 with the facing flag.
        int x = posX + (getAttr((short) 8214) << 8);
        int y = posY + (getAttr((short) 8223) << 8);
        int tileX = (x >> 8) / 16;
        int tileY = (y >> 8) / 16;

        if (Actor.tileAt(tileX + (hasFlag(-2147483647) ? -1 : 1), tileY) != 10) {
            return true;
        }

        return false;
    }

    /**
     * Mode 6 falling: animation 130 runs to 131, and 131 counts frames and lets checkInterrupt
     * handle the landing or the ledge.
     */
    void fallState() {
        if (animState == 130) {
            if (hasFlag(1207959552)) {
                nextState = 131;
            }

            return;
        }

        if (animState == 131) {
            jumpTicks++;
            checkInterrupt();
            return;
        }

        // Only when tryGrab declines does a backward press start mode 9 with animation 21, setting
        // flag 1073742080 so the landing in mode 9 becomes mode 11.
        if (!tryGrab()) {
            if (GameCanvas.isPressed(32) && !hasFlag(-2147483647) ||
                GameCanvas.isPressed(128) && hasFlag(-2147483647)) {
                frameFlags = 1549;
                setAnimationState(9);
                jumpOffset(21, (short) -1, (short) 8223);
                setFlag(1073742080);
            }
        } else {
            clearFlag(1073774592);
        }
    }

    // damages the player; returns whether damage was dealt
    boolean takeDamage(Actor source, int damage) {
        // lastHitFlag stays 1 unless the hit is refused, blocked, or kills in most modes; then it is
        // -1.
        Actor.lastHitFlag = 1;

        // Dead players ignore hits. In mode 17 only the selected target can hurt the player.
        if (health <= 0) {
            Actor.lastHitFlag = -1;
            return false;
        }

        if (mode == 17 && source != selectedSlot) {
            Actor.lastHitFlag = -1;
            return false;
        }

        int invulnerable = 0;

        // Outside mode 12, a hit from another source during invulnTicks is refused; hits the
        // player deals to itself (falls, spikes, out of bounds) always pass.
        if (mode == 12) {
            // Facing the source in mode 12 blocks the hit: damage becomes 0 and lastHitFlag -1.
            if (isBehind(source)) {
                damage = 0;
                setState(30);
                setFlag(1140850688);
                spawnAt(7, 9, !hasFlag(-2147483647), 0, -9728);
                invulnerable = 1;
                Actor.lastHitFlag = -1;
            }
        } else if (invulnTicks > 0 && source != this) {
            return false;
        }

        // Modes 21 and animation 93 take the damage but keep their animation; a fall-damage
        // landing therefore continues normally.
        if (mode == 21) {
            invulnerable = 1;
        } else if (animState == 93) {
            invulnerable = 1;
        }

        // The player is turned to face the source unless the source is of kind 2 or 20.
        if (source != this && source.kind != 2 && source.kind != 20) {
            alignTo(source);
        }

        // Each damaging hit grants 15 frames of protection, and health is clamped at 0.
        if (damage > 0) {
            invulnTicks = 15;
            health -= damage;

            if (health < 0) {
                health = 0;
            }

            GameCanvas.needsRedraw = true;
            GameCanvas.menuButton.setFlag(1073758208);
        }

        nextState = animState;

        // A surviving hit picks a reaction by mode: 68 while hanging, 36 in mode 4, 144 in mode
        // 27, phase-dependent in a swing, a knock-back fall in mode 6, and otherwise 35 when
        // airborne or 33/34 when standing.
        if (health > 0) {
            if (invulnerable != 0) {
                return damage > 0;
            }

            if (mode == 10) {
                nextState = 68;
            } else if (mode == 4) {
                nextState = 36;
            } else if (mode == 27) {
                nextState = 144;
            } else {
                if (mode == 45) {
                    if (knockbackCount == 6) {
                        setState(116);
                    }

                    return damage > 0;
                }

                if (mode == 6) {
                    if (hasFlag(-2147483647)) {
                        posX += 8192;
                    } else {
                        posX -= 8192;
                    }

                    posY += 8192;
                    setState(15);
                    setAnimationState(5);
                    return damage > 0;
                }

                if (hasMoved) {
                    nextState = 35;
                } else {
                    nextState = !trackActivated ? 33 : 34;

                    if (mode == 47) {
                        clearFlag(1107296256);
                        velX = 0;
                    }

                    actionFlags |= 4;
                }
            }
        } else {
            // A fatal hit picks 66 in modes 10 and 33, 35 in a swing, and 39 otherwise, setting
            // flag 1107296256 in every case.
            if (mode == 10) {
                nextState = 66;
            } else if (mode == 33) {
                nextState = 66;
            } else if (mode == 45) {
                nextState = 35;
            } else {
                nextState = 39;
                Actor.lastHitFlag = -1;
            }

            setFlag(1107296256);
        }

        // A death animation goes through jumpOffset; a survivor's reaction is set directly.
        if (health <= 0) {
            jumpOffset(nextState, (short) -1, (short) 8223);
        } else {
            setState(nextState);
        }

        physicsTarget = null;

        // setAnimationState clears hasMoved, so it is saved and restored so that hurtState still
        // knows whether the hit came in the air.
        boolean movedBefore = hasMoved;
        setAnimationState(16);
        hasMoved = movedBefore;

        GameCanvas.fade = true;

        return damage > 0;
    }

    // hurt and death animations
    void hurtState() {
        // Mode 16: flag 1207959552 ends each reaction and returns to its earlier mode; the default
        // branch handles the death animations.
        actionFlags |= 2;

        boolean key = hasFlag(1207959552);

        switch (animState) {
            // Animation 57 also asks for the edge and ground checks, then ends like 33 and 34 and
            // resets the meter to 20.
            case 57:
                actionFlags |= 4;
                // falls through
            case 33:
            case 34:
                if (key) {
                    setAnimationState(0);
                    frameBreak = 20;
                    return;
                }

                break;

            // An airborne hit lands on solid ground: a survivor lands through mode 21 (after 4
            // frames the interrupt check may take over), and a dead player switches to 39.
            case 35:
                GameCanvas.applyFocus(0);

                // When health is 0 the interrupt check is skipped, so a dead player cannot catch
                // ledges.
                if ((health <= 0 || timer <= 4 || !checkInterrupt()) && Actor.solidNear) {
                    if (health > 0) {
                        setAnimationState(21);
                    } else {
                        nextState = 39;
                        Actor.lastHitFlag = -1;
                    }
                }

                // A dead player out of bounds goes straight to game state 24.
                if (Actor.outOfBounds && health <= 0) {
                    GameCanvas.setState(24);
                }

                break;

            case 36:
                if (key) {
                    setAnimationState(4);
                }

                break;

            case 65:
                if (hasFlag(1207959552)) {
                    setAnimationState(33);
                }

                break;

            case 68:
            case 98:
                if (hasFlag(1207959552)) {
                    setAnimationState(10);
                }

                break;

            case 144:
                if (hasFlag(1207959552)) {
                    setAnimationState(27);
                }

                break;

            // Death: horizontal motion stops, a falling body settles into animation 39 on ground,
            // and game state 24 follows once the animation flag is set after 30 frames.
            default:
                accX = 0;
                velX = 0;

                if (velY > 0) {
                    GameCanvas.applyFocus(0);

                    if (Actor.solidNear) {
                        velY = 0;
                        accY = 0;

                        if (animState != 39) {
                            jumpOffset(39, (short) -1, (short) 8223);
                        }
                    }
                }

                // The high-byte override below is set every frame so that updateCamera frames on
                // focusX during death.
                if (key && timer >= 30) {
                    GameCanvas.setState(24);
                }

                slideAmount |= 0x3000000;
                break;
        }
    }

    // finishing moves on the selected target
    void stickState() {
        // Mode 17 plays the finishing move chosen by slot: 70 to 72 for slot 2, 73 to 74 for slot
        // 0, 75 for slot 4.
        boolean key = hasFlag(1207959552);

        switch (animState) {
            case 70:
                // The player closes in for 4 frames, or 12 in slow motion, before striking; the
                // strike lines up with the target's attribute 8221 point and deals 99 damage.
                if (timer >= (GameCanvas.slowMotion ? 12 : 4)) {
                    nextState = 71;
                    setState(nextState);
                    posY = selectedSlot.posY + (selectedSlot.getAttr((short) 8221) << 8);
                    GameCanvas.playSound(4);
                    selectedSlot.takeDamage(this, 99);
                    GameCanvas.stats[3]++;
                }

                break;

            case 71:
                if (key) {
                    // After the strike a nearby target can chain a jump (-3); a grab (-2) has
                    // already changed the mode; any other result stands still in animation 72.
                    int target = findTargetResult();

                    if (target == -3) {
                        setFlag(1073742848);
                        setFlag(1073745920);
                        setAnimationState(3);
                        nextState = 8;
                    } else if (target != -2) {
                        nextState = 72;
                        resetMotion();
                    }

                    GameCanvas.playSound(4);
                }

                break;

            // The end of the move restores speed from kindSpeeds and returns to idle.
            case 72:
                if (key) {
                    speed = GameCanvas.kindSpeeds[kind];
                    selectedSlot = null;
                    setAnimationState(0);
                }

                break;

            case 73:
                // The move waits until the player overlaps the target or the animation ends, then
                // places the player with edgeDistanceTo and puts the target in mode 21.
                if (!overlaps(selectedSlot) && !key) {
                    break;
                }

                nextState = 74;
                setState(nextState);
                posX = edgeDistanceTo(selectedSlot);
                selectedSlot.setMode(21);
                GameCanvas.playSound(4);
                break;

            case 74:
                if (key) {
                    selectedSlot.takeDamage(this, 99);
                    GameCanvas.stats[3]++;
                    selectedSlot = null;
                    setAnimationState(1);
                    jumpOffset(nextState, (short) 8214, (short) -1);
                }

                break;

            case 75: {
                // handleLink runs every frame, so the move can attach to a link or land. The
                // target is struck at tick 4, and without a link the player falls at the end,
                // keeping velX across the mode change.
                boolean linked = handleLink();

                if (timer == 4) {
                    speed = GameCanvas.kindSpeeds[kind];
                    GameCanvas.playSound(4);
                    selectedSlot.takeDamage(this, 99);
                    GameCanvas.stats[3]++;
                    selectedSlot = null;
                }

                if (key && !linked) {
                    int keptVelX = velX;
                    setAnimationState(5);
                    setState(nextState);
                    velX = keptVelX;
                }

                break;
            }

            default:
                break;
        }
    }

    // target for the given hit-box slot, or null
    Actor findMatchingEntity(int slot) {
        // Slot 5 searches with findNearest; the other slots use the target on the facing side.
        Actor entity;

        if (slot == 5) {
            entity = findNearest(-1, 1, 264, 0, -1);
        } else {
            entity = hasFlag(-2147483647) ? leftTarget : rightTarget;
        }

        if (entity == null) {
            return null;
        }

        if (entity.health <= 0) {
            return null;
        }

        // The target must be an alive kind-1 actor whose facing flag equals whether the player is
        // to its right; the facing flag means facing negative x, so the target faces away. Slots 0
        // to 4 also need the player to face the same way.
        if (slot == 5) {
            if (entity.kind != 1 || entity.hasFlag(-2147483647) != posX > entity.posX) {
                return null;
            }
        } else if (entity.kind != 1 ||
                   entity.hasFlag(-2147483647) != hasFlag(-2147483647) ||
                   entity.hasFlag(-2147483647) != posX > entity.posX) {
            return null;
        }

        // Both ends of the line are raised by the player's own attribute 8221.
        if (!GameCanvas.lineClear(entity.posX >> 8, (entity.posY >> 8) + getAttr((short) 8221),
                                  posX >> 8, (posY >> 8) + getAttr((short) 8221))) {
            return null;
        }

        // The player's box 1 is made relative to the target's x and feet (posY plus attribute
        // 8223), so the hitBoxes entries, stored as x, y, x, y, are offsets from the feet: slot 2
        // spans x -48..48 and y -128..-32.
        getBox(1, Actor.tmpBoxA);

        int footY = (entity.posY >> 8) + entity.getAttr((short) 8223);
        Actor.tmpBoxA[0] -= entity.posX >> 8;
        Actor.tmpBoxA[1] -= footY;
        Actor.tmpBoxA[2] -= entity.posX >> 8;
        Actor.tmpBoxA[3] -= footY;

        // Slot n reads four shorts from offset n * 4.
        System.arraycopy(hitBoxes, slot << 2, Actor.tmpBoxB, 0, 4);

        if (GameCanvas.rectsOverlap(Actor.tmpBoxA, Actor.tmpBoxB)) {
            if (slot != 0) {
                return entity;
            }

            // Slot 0 matches the wide band (x ±64 at the feet) but not the inner ±24 band; a
            // player inside the inner band makes the target bounce and nothing is selected.
            System.arraycopy(altHitBoxes, slot << 2, Actor.tmpBoxB, 0, 4);

            if (!GameCanvas.rectsOverlap(Actor.tmpBoxA, Actor.tmpBoxB)) {
                return entity;
            }

            entity.bounce();
        }

        return null;
    }

    // picks a target for the slots set in slotMask and acts on it when fire is pressed
    boolean selectTarget(int slotMask) {
        // i counts every bit, set or not, so it ends as the slot number of the match: mask 16
        // reaches i = 4.
        int i = 0;

        for (; slotMask != 0; slotMask >>= 1) {
            if ((slotMask & 1) != 0) {
                selectedSlot = findMatchingEntity(i);

                if (selectedSlot != null) {
                    break;
                }
            }

            i++;
        }

        // With no slot match the facing neighbour in mode 27 is used, marked with i = -1.
        if (selectedSlot == null) {
            selectedSlot = getFallbackTarget();
            i = -1;
        }

        // The cursor is hidden only when it is not flagged with 1073742336; the camera lock is
        // released in every case.
        if (selectedSlot == null) {
            if (!cursor.hasFlag(1073742336)) {
                cursor.clearFlag(1073742080);
            }

            GameCanvas.setCameraLocked(false);
            return false;
        }

        // The cursor sits 64 pixels above the target, or above the player for slot 5.
        if (i == 5) {
            cursor.posY = posY - 16384;
            cursor.posX = posX;
        } else {
            cursor.posY = selectedSlot.posY - 16384;
            cursor.posX = selectedSlot.posX;
        }

        cursor.setFlag(1073742080);

        if (cursor.animState != 5) {
            cursor.setState(5);
        }

        // Without a fire press or flag 1073758208 only the cursor moves and selectedSlot stays set
        // to the candidate; slot 2 also locks the camera.
        if (!GameCanvas.isPressed(262656) && !hasFlag(1073758208)) {
            if (i == 2) {
                GameCanvas.setCameraLocked(true);
            }

            return false;
        }

        clearFlag(1073758208);

        // The fallback neighbour is handled by mode 32.
        if (i == -1) {
            setAnimationState(32);
            return true;
        }

        // A slot match puts the target in mode 13, records the slot in attribute 8196 and starts
        // mode 17, which reads it.
        cursor.clearFlag(1073742080);
        selectedSlot.setMode(13);
        selectedSlot.setFlag(1073743872);
        setAttr((short) 8196, i);
        setAnimationState(17);
        return true;
    }

    // draws the trail from the player to the aim point or target
    void updateTrail() {
        // Negative aim values hide the trail. A positive aim point is drawn to, and an aim of 0
        // draws to the target's hand point on the side opposite the player's.
        if (physicsX >= 0 && physicsY >= 0 && physicsTarget != null) {
            int x;
            int y;

            if (physicsX > 0 && physicsY > 0) {
                x = physicsX >> 8;
                y = physicsY >> 8;
            } else {
                x = physicsTarget.getAttr(hasFlag(-2147483647) ? (short) 8218 : (short) 8216) +
                    (physicsTarget.posX >> 8);
                y = physicsTarget.getAttr((short) 8217) + (physicsTarget.posY >> 8);
            }

            // The trail starts at the player's attribute 8216 or 8218 point, chosen by facing, at
            // the height of attribute 8217.
            drawChain(getAttr(hasFlag(-2147483647) ? (short) 8216 : (short) 8218) + (posX >> 8),
                       getAttr((short) 8217) + (posY >> 8),
                       x, y, sheetIndex, 50, 5);
        }
    }

    // drains the meter; true once it is filled, resets to idle when it runs out
    boolean countdownAndCheck(int action) {
        // The meter drains by 1 each frame and gains 5 on a press, so pressing every frame nets
        // +4: from 20, five pressed frames reach 40.
        frameBreak--;

        if (GameCanvas.isPressed(action)) {
            frameBreak += 5;
        }

        if (frameBreak >= 40) {
            return true;
        }

        // An empty meter drops the aim and returns to mode 0; the caller still sees false.
        if (frameBreak < 0) {
            physicsX = -1;
            physicsY = -1;
            setAnimationState(0);
        }

        return false;
    }

    // draws the meter icon and a vertical bar of the given height
    static void drawSpeedBar(int x, int y, int height) {
        // The clip is reset to 176 by 220 so that the bar draws regardless of the clip left by
        // earlier drawing.
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);

        Sprite sprite = GameCanvas.sprites[GameCanvas.spriteIds[7]];

        if (sprite != null) {
            // Frame ids are packed in bits 6 to 15 of each groupIndices entry.
            int frameId = sprite.groupIndices[25][0] >> 6 & 0x3ff;
            sprite.drawFrame(frameId, x + 5, y - 20, false);
        }

        GameCanvas.screenGraphics.setColor(12716035);
        // The bar is three 1-pixel columns at x + 4, x + 5 and x + 6, growing upward from y by
        // height pixels.
        GameCanvas.screenGraphics.fillRect(x + 4, y - height, 1, height);

        GameCanvas.screenGraphics.setColor(16713216);
        GameCanvas.screenGraphics.fillRect(x + 5, y - height, 1, height);

        GameCanvas.screenGraphics.setColor(12716035);
        GameCanvas.screenGraphics.fillRect(x + 6, y - height, 1, height);
    }

    void render(Graphics g) {
        // The trail is drawn before the sprite so that it appears beneath it.
        updateTrail();

        // The meter is shown only while the aim target is in animation 9 and frameBreak is
        // positive; climbState sets it to -1 to hide it.
        if (physicsTarget != null && physicsTarget.animState == 9 && frameBreak > 0) {
            drawSpeedBar((posX >> 8) - GameCanvas.viewX + 40,
                         (posY >> 8) - GameCanvas.viewY - 30, frameBreak);
        }

        // The sprite is drawn 6 pixels higher than posY; posY is restored right after, so no other
        // code sees the shifted value.
        posY -= 1536;

        Sprite sprite = GameCanvas.sprites[sheetIndex];
        int frameId = sprite.groupIndices[animState][frame] >> 6 & 0x3ff;
        sprite.frameCache.selectPalette(0);
        sprite.drawFrame(frameId, (posX >> 8) - GameCanvas.viewX,
                         (posY >> 8) - GameCanvas.viewY, hasFlag(-2147483647));

        posY += 1536;
    }

    /**
     * Opens a 6-frame follow-up window, clears any earlier latch so that only a new press counts,
     * restarts timer and stores i in attribute 8200.
     */
    public void startCooldown(int i) {
        cooldown = 6;
        clearFlag(1082130432);
        timer = 0;
        setAttr((short) 8200, i);
    }
}
