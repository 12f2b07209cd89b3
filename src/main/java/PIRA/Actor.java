/*
 * An Actor is one game object: a fixed-point position with 8 fractional bits, an animation state
 * driven by sprite tables, per-kind behaviour chosen by `kind` in update, and collision against
 * the tile grid. Its lifecycle runs activate or spawn to bind a slot, then reset to clear motion
 * and run kind setup, then update, animate and render each frame, then remove and release. Many
 * results go through static fields shared by every actor: scratch boxes, adjustX/adjustY from
 * resolveMove and the boolean flags from scanAhead. They must be read right after the call that
 * fills them. loadCollisionLayer must run before any tile query, because the tile methods all read
 * tileData and the map sizes it copies.
 */
package PIRA;

import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Index into GameCanvas.sceneOffsets; when negative the actor has no scene record, so scene
     * reads through getAttr give 0 and scene writes through setAttr are dropped.
     */
    int group;
    int kind;
    /**
     * -1 when the actor is free; activate refuses to rebind while this is non-negative.
     */
    int slot;
    /**
     * Fixed point with 8 fractional bits, so posX >> 8 is the pixel x and 256 units are one pixel.
     */
    int posX;
    int posY;
    /**
     * Index of the current piece in the animation group; frameTick counts up toward that piece's
     * duration.
     */
    int frame;
    int animState;
    /**
     * Bit set read and written only through hasFlag, setFlag and clearFlag, which ignore the top
     * two bits of every mask.
     */
    int flags;
    /**
     * loadHitBox overwrites these four from the sprite's box table on state changes; updateWalk
     * and updatePushBlock integrate them.
     */
    int velX;
    int velY;
    int accX;
    int accY;
    /**
     * Taken from GameCanvas.spriteSizes in reset; kind 7 forces it to 0.
     */
    int speed;
    int sheetIndex;
    /**
     * Counts frames or ticks within a mode or state; its unit depends on the caller (speed() per
     * call in updateWalk, one per call elsewhere).
     */
    int timer;
    /**
     * updateWalk's behaviour selector; -1 after reset and changed through setMode or directly.
     */
    int mode;
    int health;
    /**
     * State updateWalk and setMode will switch to; setState runs only when it differs from
     * animState.
     */
    int nextState;
    /**
     * Per-actor attributes addressed by indices carrying bit 0x2000; applyFrame fills entries 22
     * to 31 with box edges relative to the origin.
     */
    short[] attrs = new short[32];
    boolean invulnerable;
    final int maxAttrs = 5;
    int frameTick;
    /**
     * Set by a kind 12 actor when the player stands inside its bounds.
     */
    static boolean triggered = false;
    /**
     * Fixed-point distance the current push block has been shoved; reset when the block falls or a
     * kind 8 actor unlinks.
     */
    static int pushTotal = 0;
    /**
     * Shared scratch rectangles; any call that fills one overwrites what an earlier caller left
     * there.
     */
    static short[] tmpBoxA = new short[4];
    static short[] tmpBoxB = new short[4];
    static short[] scratchBox = new short[4];
    /**
     * Vertical offset added by findBlocking to this actor's y, cleared at the end of each
     * findBlocking call.
     */
    static int reachOffset;
    /**
     * Set by scanAhead when it accepts a slope, to the side of the open neighbouring tile.
     */
    static int lastDir;
    /**
     * Map size in pixels and tiles plus the tile bytes, copied from layer 2 by loadCollisionLayer.
     */
    static int mapPixelW;
    static int mapPixelH;
    static byte[] tileData;
    static int mapTileW;
    static int mapTileH;
    /**
     * Before-move and after-move boxes built by move for resolveMove.
     */
    static short[] trialBox = new short[4];
    static short[] wallBox = new short[4];
    /**
     * Correction resolveMove computes, returned in fixed point (pixels shifted left by 8).
     */
    static int adjustX;
    static int adjustY;
    /**
     * Parameters for scanDistance, set by resolveMove just before each call.
     */
    static int scanStep;
    static int scanStride;
    static int scanLimit;
    static int scanSpan;
    static int scanStart;
    /**
     * Results of the last scanAhead call; each is reset at the start of scanAhead and read by
     * whoever ran it last.
     */
    static boolean spikeAhead;
    static boolean blockedLeft;
    static boolean blocked;
    static boolean blockedSide;
    static boolean hitWallRear;
    static boolean solidNear;
    static boolean centerSolid;
    static boolean startSolid;
    static boolean endSolid;
    static boolean floorSolid;
    static boolean ledgeFound;
    static boolean ledgeDeep;
    static boolean slopeFound;
    static boolean canStep;
    static int ledgeX;
    static int ledgeY;
    static boolean rampFound;
    static boolean ceilingFound;
    static int slopeX;
    static int slopeY;
    static int rampX;
    static boolean outOfBounds;
    /**
     * Set by takeDamage: 1 while handling a kind 1 hit, 0 for other kinds.
     */
    public static int lastHitFlag;

    /**
     * Binds a free actor to slot objSlot and, for a scene record, loads its data; returns false if
     * the slot is already bound or, unless force is set, if the record's stored flags carry the
     * mask that remove writes.
     */
    boolean activate(int objSlot, int objGroup, boolean force) {
        if (this.slot >= 0) {
            return false;
        }
        // group must be set first, because getAttr uses it to locate the scene record.
        group = objGroup;
        if (group >= 0) {
            flags = getAttr((short)16385);
            if (!force && hasFlag(-2147483646)) {
                return false;
            }
            // Scene slots 0 to 5 are read here (16384 & 0xff is 0, 16388 is slot 4 and so on);
            // pixel coordinates are shifted left 8 into fixed point.
            kind = getAttr((short)16384);
            posX = getAttr((short)16388) << 8;
            posY = getAttr((short)16389) << 8;
            sheetIndex = GameCanvas.spriteIds[kind];
            animState = getAttr((short)16387);
        } else {
            // Actors without a scene record keep their kind, position and state and only get this
            // fixed flag set.
            flags = -2147483640;
        }
        this.slot = objSlot;
        return true;
    }

    boolean release() {
        if (slot < 0) {
            return false;
        }
        // Actors still holding this mask, or the one the level holds as physicsTarget, stay live;
        // release reports false and leaves the slot as is.
        if (hasFlag(-2147483520)) {
            return false;
        }
        if (Level.physicsTarget == this) {
            return false;
        }
        // Marking the slot -1 makes the actor available to activate again.
        slot = -1;
        return true;
    }

    /**
     * Returns the actor to its starting condition for its kind; callers set kind, sheetIndex and
     * animState first, since speed and the animation are read from them.
     */
    void reset() {
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
        // speed holds a per-kind size value here; the velocities zeroed above are usually reloaded
        // by loadHitBox inside setState below.
        speed = GameCanvas.spriteSizes[kind];
        timer = 0;
        invulnerable = false;
        for (int i = 0; i < 32; i++) {
            attrs[i] = 0;
        }
        mode = -1;
        // This mask is set before setState so that setState calls loadHitBox and the state's
        // starting velocity and acceleration replace the zeros.
        setFlag(1107296256);
        clearFlag(-2147483616);
        setState(animState);
        switch (kind) {
            case 1:
                // A kind 1 actor without a scene record turns toward the player, takes health from
                // scene slot 11 (0 when unbound), and is dropped to the ground by die.
                if (group < 0) {
                    applyForce(GameCanvas.player.posX - posX);
                }
                mode = 1;
                health = getAttr((short)16395);
                die();
                break;
            case 5:
                clearFlag(1073742080);
                if (GameCanvas.mode == 1) clearFlag(-2147483640);
                break;
            case 7:
                speed = 0;
                break;
            case 8:
                // When scene slot 11 holds 1, the block marks its box's cells with tile bit 64;
                // since tileAt keeps bit 0x40 and solidity tests use >= 10, those cells then count
                // as solid.
                if (getAttr((short)16395) == 1) {
                    getBox(1, tmpBoxA);
                    setTileFlags(tmpBoxA, 64, true);
                }
                mode = 0;
                break;
        }
    }

    /**
     * Drops level references to this actor and clears the tile marks that reset or updatePushBlock
     * placed, so the grid stops treating the old cells as solid.
     */
    void unlink() {
        if (Level.leftTarget == this) Level.leftTarget = null;
        if (Level.rightTarget == this) Level.rightTarget = null;
        if (kind == 8) {
            pushTotal = 0;
            getBox(1, tmpBoxA);
            setTileFlags(tmpBoxA, 64, false);
        }
        // Kind 20 clears the low four tile bits under both of its boxes.
        if (kind == 20) {
            getBox(1, tmpBoxA);
            setTileFlags(tmpBoxA, 15, false);
            getBox(2, tmpBoxA);
            setTileFlags(tmpBoxA, 15, false);
        }
    }

    // Draws a row of sprite pieces along the line from (srcX, srcY) to (dstX, dstY).
    void drawChain(int srcX, int srcY, int dstX, int dstY, int spriteId, int pieceIdx, int r) {
        // Endpoints are converted to screen coordinates by subtracting the camera position.
        int startX = srcX - GameCanvas.cameraX;
        int startY = srcY - GameCanvas.cameraY;
        int endX = dstX - GameCanvas.cameraX;
        int endY = dstY - GameCanvas.cameraY;
        int dx = endX - startX;
        int dy = endY - startY;
        int angle = GameCanvas.angleOf(dx, dy);
        // A zero-length chain draws nothing and also avoids dividing by a zero step below.
        if (dx == 0 && dy == 0) return;
        // sx and sy are the per-piece step in fixed point; the dominant axis is used for the
        // division so the divisor is the larger step component.
        int sx = GameCanvas.sinScale(r << 8, angle);
        int sy = GameCanvas.cosScale(r << 8, angle);
        int steps;
        // Example: if dx is 40 pixels and the x step is 1280 (5 pixels), steps is (40 << 8) / 1280
        // = 8, and the loop draws 9 pieces because it runs from 8 down to 0.
        if (Math.abs(dx) > Math.abs(dy)) {
            steps = (dx << 8) / sx;
        } else {
            steps = (dy << 8) / sy;
        }
        // Start is shifted back by half the piece size so pieces are centred on the line, then
        // moved into fixed point.
        startX -= r / 2;
        startX <<= 8;
        startY -= r / 2;
        startY <<= 8;
        Sprite spr = GameCanvas.sprites[spriteId];
        // groupIndices packs the frame index in bits 6 to 15 and the duration in bits 0 to 5.
        int virt = spr.groupIndices[pieceIdx][0] >> 6;
        virt &= 0x3ff;
        while (steps >= 0) {
            spr.drawFrame(virt, startX >> 8, startY >> 8, hasFlag(-2147483647));
            startX += sx;
            startY += sy;
            steps--;
        }
    }

    /**
     * Draws the current frame at the pixel position minus the camera, mirrored by the facing flag;
     * several kinds take special paths or are hidden.
     */
    void render(Graphics g) {
        // Before the map is ready only kinds 0, 1, 2 and 5 are drawn.
        if (!GameCanvas.mapReady && kind != 0 && kind != 1 && kind != 2 && kind != 5) return;
        if (sheetIndex < 0 || animState < 0) {
            // A kind 15 actor with no sprite draws a chain from an edge of its target's box 2 to
            // its own origin; the target comes through scene slot 10 and GameCanvas.objectSlots,
            // and negative indices at either step draw nothing.
            if (kind == 15) {
                short slotIdx = getAttr((short)16394);
                if (slotIdx < 0) return;
                short objSlot = GameCanvas.objectSlots[slotIdx];
                if (objSlot < 0) return;
                Actor target = GameCanvas.objects[objSlot];
                int edgeX;
                // The facing decides which stored edge of the target's box 2 the chain starts
                // from.
                if (target.hasFlag(-2147483647)) edgeX = target.getAttr((short)8216);
                else                               edgeX = target.getAttr((short)8218);
                drawChain(edgeX + (target.posX >> 8), target.getAttr((short)8217) + (target.posY >> 8), posX >> 8, posY >> 8, GameCanvas.player.sheetIndex, 50, 5);
            }
            return;
        }
        Sprite spr = GameCanvas.sprites[sheetIndex];
        switch (kind) {
            case 5:
                // Kind 5 is drawn only while it holds its touch mask or is in state 19.
                if (hasFlag(1073742080) || animState == 19) break;
                return;
            default:
                break;
        }
        // Kind 1 is drawn 6 pixels higher (24 << 6 is 1536, which is 6 pixels in fixed point);
        // posY is shifted only for the draw and restored afterwards.
        int trailOff = 0;
        if (kind == 1) trailOff -= 24 << 6;
        posY += trailOff;
        int virt = spr.groupIndices[animState][frame] >> 6;
        virt &= 0x3ff;
        // Kind 6 draws at its raw pixel position without camera offset or mirroring.
        if (kind == 6)
            spr.drawFrame(virt, posX >> 8, posY >> 8, false);
        else
            spr.drawFrame(virt, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, hasFlag(-2147483647));
        posY -= trailOff;
    }

    /**
     * Per-frame behaviour dispatched on kind, followed by a write-back of the animation state and,
     * for kind 8, the position into the scene record.
     */
    void update() {
        switch (kind) {
            case 1:
                updateWalk();
                break;
            case 3:
                updateIdle();
                break;
            case 4:
                // Kind 4 in state 13 removes itself once its animation has ended and counts up
                // Level.reservedCounter.
                if (animState == 13) {
                    if (hasFlag(1207959552)) {
                        remove(false);
                        Level.reservedCounter++;
                        GameCanvas.needsRedraw = true;
                        return;
                    }
                } else if (animState == 14) {
                    if (touchesPlayer()) {
                        setState(19);
                        timer = 6;
                    }
                } else if (animState == 19) {
                    GameCanvas.player.getBox(1, tmpBoxA);
                    // timer is clamped at 1 so the division never divides by zero.
                    if (--timer < 1) timer = 1;
                    // (a + b) << 7 equals the box centre (a + b) / 2 in fixed point.
                    int dx = ((tmpBoxA[0] + tmpBoxA[2] << 7) - posX) / timer;
                    int dy = ((tmpBoxA[1] + tmpBoxA[3] << 7) - posY) / timer;
                    posX += scaleByTime(dx);
                    posY += scaleByTime(dy);
                    if (overlaps(GameCanvas.player)) setState(13);
                }
                break;
            case 5:
                updateAttack();
                break;
            case 7:
                updateSwitch();
                break;
            case 8:
                updatePushBlock();
                break;
            case 10:
                // Kind 10 registers itself as the grab target when it overlaps the player, holds
                // the flag mask and scene slot 14 is not 1.
                if (Level.grabTarget != this && overlaps(GameCanvas.player) && hasFlag(-2147483640) && getAttr((short)16398) != 1) {
                    Level.grabTarget = this;
                }
                break;
            case 11:
                if (hasFlag(1207959552)) {
                    remove(false);
                    return;
                }
                break;
            // Kind 12 is a region trigger: it removes itself once the flag mask is set, otherwise
            // it acts only while the player's pixel origin lies inside its scene bounds.
            case 12:
                if (hasFlag(1342177280)) {
                    remove(false);
                    break;
                }
                GameCanvas.readBounds(group, tmpBoxA);
                if (!GameCanvas.rectContains(tmpBoxA, GameCanvas.player.posX >> 8, GameCanvas.player.posY >> 8)) break;
                triggered = true;
                // Bit 0 of animState pins the camera x to this actor, otherwise scene slot 10 is
                // ORed into bits 8 and up of Level.slideAmount; bit 1 does the same for y with
                // slot 11 in the low bits.
                if ((animState & 1) != 0) {
                    GameCanvas.setCameraTarget(posX >> 8, GameCanvas.cameraTargetY);
                } else {
                    Level.slideAmount |= getAttr((short)16394) << 8;
                }
                if ((animState & 2) != 0) {
                    GameCanvas.setCameraTarget(GameCanvas.cameraTargetX, posY >> 8);
                } else {
                    Level.slideAmount |= getAttr((short)16395);
                }
                // The state value itself is placed in the top byte of slideAmount.
                Level.slideAmount |= animState << 24;
                break;
            case 14:
                if (touchesPlayer()) Level.switchTarget = this;
                break;
        }
        // Actors whose kind has spriteExtra bit 0x20 store their state, and kind 8 its pixel
        // position, in scene slots 3 to 5, which activate reads back.
        if (group >= 0 && (GameCanvas.spriteExtra[kind] & 0x20) != 0) {
            setAttr((short)16387, animState);
            if (kind == 8) {
                setAttr((short)16388, posX >> 8);
                setAttr((short)16389, posY >> 8);
            }
        }
    }

    /**
     * Advances the animation: frameTick grows by speed() each call, and when it reaches the
     * current piece's duration the next piece is shown.
     */
    void animate() {
        if (sheetIndex < 0 || animState < 0) return;
        Sprite spr = GameCanvas.sprites[sheetIndex];
        // Example: with a duration of 4, speed 3 advances on the second call (3, then 6); with
        // cameraLocked, speed 1 needs four calls.
        frameTick += speed();
        // The duration is the low 6 bits of the packed group entry.
        if (frameTick < (spr.groupIndices[animState][frame] & 0x3f)) return;
        frameTick = 0;
        frame++;
        if (frame < spr.pieceCounts[animState]) {
            applyFrame();
            return;
        }
        // Past the last piece the end mask is set, which many update methods poll; setState clears
        // it.
        setFlag(1207959552);
        // With this mask the animation holds on its last piece; without it the animation wraps to
        // piece 0.
        if (hasFlag(1140850688)) {
            frame--;
        } else {
            frame = 0;
            applyFrame();
        }
    }

    /**
     * Switches to a new animation state, restarting it at piece 0, rewriting the box attributes
     * and, when the load mask is already set, reloading velocities from the sprite.
     */
    void setState(int state) {
        animState = state;
        // Kind 20 restarts its timer even when the actor has no sprite.
        if (kind == 20) timer = 0;
        // Without a sheet or with a negative state only animState changes; the animation fields
        // are left alone.
        if (sheetIndex < 0 || animState < 0) return;
        frame = 0;
        frameTick = 0;
        clearFlag(1207959552);
        applyFrame();
        // loadHitBox runs only if the mask was set before this call; the mask is then set so later
        // state changes always reload.
        if (hasFlag(1107296256)) loadHitBox();
        setFlag(1107296256);
    }

    /**
     * Copies the current piece's two rectangles from the sprite tables into attrs: attrs 28 to 31
     * hold box 1 (used by getBox(1)), attrs 24 to 27 hold box 2, and attrs 22 and 23 hold the
     * front and back x edges.
     */
    void applyFrame() {
        Sprite spr = GameCanvas.sprites[sheetIndex];
        int virt = spr.groupIndices[animState][frame] >> 6;
        virt &= 0x3ff;
        byte[] attrData = spr.extraData;
        byte[] dimData = spr.auxData;
        // frameRefs holds two bytes per frame, each an index of a 4-byte rectangle (left, top,
        // right, bottom) in extraData or auxData.
        int ai = (spr.frameRefs[virt * 2] & 0xff) << 2;
        int di = (spr.frameRefs[virt * 2 + 1] & 0xff) << 2;
        setAttr((short)8221, attrData[ai + 1]);
        setAttr((short)8223, attrData[ai + 3]);
        setAttr((short)8217, dimData[di + 1]);
        setAttr((short)8219, dimData[di + 3]);
        // When mirrored, left and right are swapped and negated so the box reflects about the
        // origin; for example left -3 and right 5 become left -5 and right 3.
        if (hasFlag(-2147483647)) {
            setAttr((short)8220, -attrData[ai + 2]);
            setAttr((short)8222, -attrData[ai + 0]);
            setAttr((short)8216, -dimData[di + 2]);
            setAttr((short)8218, -dimData[di + 0]);
            setAttr((short)8214, -attrData[ai + 2]);
            setAttr((short)8215, -attrData[ai + 0]);
        } else {
            setAttr((short)8220, attrData[ai + 0]);
            setAttr((short)8222, attrData[ai + 2]);
            setAttr((short)8216, dimData[di + 0]);
            setAttr((short)8218, dimData[di + 2]);
            setAttr((short)8214, attrData[ai + 2]);
            setAttr((short)8215, attrData[ai + 0]);
        }
    }

    /**
     * Loads the starting velocity and acceleration for the current state from the sprite's box
     * table, at index groupFlags[animState] * 4; the x parts are negated when the actor is
     * mirrored.
     */
    void loadHitBox() {
        Sprite spr = GameCanvas.sprites[sheetIndex];
        short[] boxes = spr.boxes;
        int bi = spr.groupFlags[animState] << 2;
        velX = boxes[bi + 0];
        velY = boxes[bi + 1];
        accX = boxes[bi + 2];
        accY = boxes[bi + 3];
        if (hasFlag(-2147483647)) {
            velX = -velX;
            accX = -accX;
        }
    }

    /**
     * Fills box with one of the two stored rectangles moved to the pixel position and returns the
     * same array; 8220 & 0xff selects attrs 28 to 31 for box 1, 8216 & 0xff selects attrs 24 to 27
     * otherwise.
     */
    short[] getBox(int which, short[] box) {
        System.arraycopy(attrs, (which == 1 ? 8220 : 8216) & 0xff, box, 0, 4);
        GameCanvas.moveRect(box, posX >> 8, posY >> 8);
        return box;
    }

    /**
     * True only when every bit of the mask, after the top two bits are dropped, is set in flags.
     */
    boolean hasFlag(int mask) {
        // Dropping the top two bits lets constants with the sign bit set name low bits; for
        // example the facing mask -2147483647 becomes 1, which is why hasFlag(1) tests the same
        // bit.
        mask &= 0x3fffffff;
        return (flags & mask) == mask;
    }

    /**
     * Like hasFlag, setting and clearing touch only the low 30 bits.
     */
    void setFlag(int mask) {
        flags |= mask & 0x3fffffff;
    }

    void clearFlag(int mask) {
        flags &= ~(mask & 0x3fffffff);
    }

    /**
     * Indices with bit 0x2000 read attrs at their low byte (8220 reads attrs[28]); others read the
     * scene record at sceneOffsets[group] plus the low byte (16395 reads slot 11).
     */
    short getAttr(short idx) {
        if ((idx & 0x2000) != 0) return attrs[idx & 0xff];
        // An actor with no scene record reads 0 for every scene attribute.
        if (group < 0) return 0;
        return GameCanvas.sceneData[(idx & 0xff) + GameCanvas.sceneOffsets[group]];
    }

    void setAttr(short idx, int val) {
        // Values are truncated to short; scene writes are ignored when group is negative.
        if ((idx & 0x2000) != 0) { attrs[idx & 0xff] = (short)val; return; }
        if (group >= 0) {
            GameCanvas.sceneData[(idx & 0xff) + GameCanvas.sceneOffsets[group]] = (short)val;
        }
    }

    /**
     * Returns the tile's low four bits plus bit 0x40; cells outside the map read as 15, so with
     * the class's >= 10 solidity test the map border and marked cells both count as solid.
     */
    static int tileAt(int tx, int ty) {
        if (tx < 0 || tx >= mapTileW || ty < 0 || ty >= mapTileH) return 0xf;
        return tileData[mapTileW * ty + tx] & 0x4f;
    }

    /**
     * ORs mask into, or clears it from, every tile covered by a pixel rectangle; the rectangle
     * passed in is rewritten in place to tile coordinates.
     */
    static void setTileFlags(short[] box, int mask, boolean set) {
        // The 8-pixel shift before dividing by 16 rounds edges to the nearest tile boundary; for
        // example x from 20 to 52 becomes 28 to 60 and then columns 1 to 3, so columns 1 and 2 are
        // touched.
        GameCanvas.moveRect(box, 8, 8);
        box[0] = (short)(box[0] / 16);
        box[2] = (short)(box[2] / 16);
        box[1] = (short)(box[1] / 16);
        box[3] = (short)(box[3] / 16);
        // At least one row is always processed; the column range can still be empty.
        if (box[3] <= box[1]) box[3] = (short)(box[1] + 1);
        int row = mapTileW * box[1] + box[0];
        // For clearing, the mask is inverted so the AND below removes just those bits.
        if (!set) mask ^= 0xFFFFFFFF;
        for (int y = box[1]; y < box[3]; y++) {
            int rowStart = row;
            for (int x = box[0]; x < box[2]; x++) {
                if (set) tileData[rowStart] |= mask;
                else     tileData[rowStart] &= mask;
                rowStart++;
            }
            row += mapTileW;
        }
    }

    /**
     * Mirrors the actor in place, keeping box 1 at the same world position while its facing and x
     * motion reverse.
     */
    void bounce() {
        short saved = getAttr((short)8220);
        short tmp = getAttr((short)8222);
        // Example: box 1 from -4 to 10 moves posX right 6 pixels and becomes -10 to 4, so the
        // world span x-4 to x+10 is unchanged.
        posX += (saved + tmp) << 8;
        setAttr((short)8220, -tmp);
        setAttr((short)8222, -saved);
        saved = getAttr((short)8214);
        tmp = getAttr((short)8215);
        setAttr((short)8214, -saved);
        setAttr((short)8215, -tmp);
        saved = getAttr((short)8216);
        tmp = getAttr((short)8218);
        setAttr((short)8216, -tmp);
        setAttr((short)8218, -saved);
        // The facing flips and the x velocity and acceleration change sign to match the mirrored
        // boxes.
        applyForce(-facingSign());
        velX = -velX;
        accX = -accX;
    }

    /**
     * Sets the facing from the sign of dx: negative faces left, positive faces right, and zero
     * leaves the facing unchanged.
     */
    void applyForce(int dx) {
        if (dx < 0) setFlag(-2147483647);
        else if (dx > 0) clearFlag(-2147483647);
    }

    /**
     * Turns to face the other actor; equal x leaves the facing as it was.
     */
    void alignTo(Actor other) {
        applyForce(other.posX - posX);
    }

    /**
     * Returns -1 when facing left and 1 when facing right.
     */
    int facingSign() {
        return hasFlag(-2147483647) ? -1 : 1;
    }

    /**
     * XOR with -1 flips the sign of the difference, so when facing left an actor at the same x
     * also counts as in front.
     */
    boolean isBehind(Actor other) {
        // True when the other actor lies on the side this actor faces.
        return ((posX - other.posX) ^ facingSign()) < 0;
    }

    /**
     * Compares the box 1 of both actors through the shared scratch boxes.
     */
    boolean overlaps(Actor other) {
        getBox(1, tmpBoxA);
        other.getBox(1, tmpBoxB);
        return GameCanvas.rectsOverlap(tmpBoxA, tmpBoxB);
    }

    /**
     * The player's box 1 is compared with the bounds read from this actor's scene record, not with
     * this actor's own box.
     */
    boolean touchesPlayer() {
        GameCanvas.player.getBox(1, tmpBoxA);
        GameCanvas.readBounds(group, tmpBoxB);
        return GameCanvas.rectsOverlap(tmpBoxA, tmpBoxB);
    }

    /**
     * Binds the collision queries to map layer 2; it must run before tileAt, setTileFlags,
     * resolveMove or scanAhead.
     */
    public static void loadCollisionLayer() {
        mapPixelW = GameCanvas.mapPixelWidths[2];
        mapPixelH = GameCanvas.mapPixelHeights[2];
        mapTileW = GameCanvas.mapTileWidths[2];
        mapTileH = GameCanvas.mapTileHeights[2];
        tileData = GameCanvas.layerTiles[2];
    }

    /**
     * Moves by a fixed-point delta and pushes the actor back out of solid tiles, then snaps any
     * corrected axis to a whole pixel.
     */
    void move(int dx, int dy) {
        // The box before the move is kept as the starting box; its x range is collapsed to its
        // centre so scans start from the middle column.
        getBox(1, trialBox);
        posX += dx;
        posY += dy;
        getBox(1, wallBox);
        trialBox[0] = trialBox[2] = (short)((trialBox[0] + trialBox[2]) / 2);
        trialBox[0] = trialBox[2] = (short)((trialBox[0] + trialBox[2]) / 2);
        // adjustX and adjustY come back in fixed point and are read at once, before any other
        // actor reuses them.
        resolveMove(trialBox, wallBox, true);
        // Only a corrected axis has its fractional bits cleared; an uncorrected move keeps its
        // subpixel position.
        if (adjustX != 0) {
            posX += adjustX;
            posX &= ~0xff;
        }
        if (adjustY != 0) {
            posY += adjustY;
            posY &= ~0xff;
        }
    }

    /**
     * Compares a starting box with a moved box and sets adjustX/adjustY to the shift that keeps
     * the moved box out of solid cells; forward also shifts the column span used for the vertical
     * scans to match the horizontal correction.
     */
    static void resolveMove(short[] box, short[] wall, boolean forward) {
        // A null moved box leaves adjustX and adjustY unchanged.
        if (wall == null) return;
        // With no starting box, a point is built on the moved box's top row: its centre if its two
        // top corners are both solid or both free, otherwise the corner on the side of the solid
        // one.
        if (box == null) {
            box = trialBox;
            boolean diag = tileAt(wall[0] / 16, wall[1] / 16) >= 10;
            if (diag == (tileAt(wall[2] / 16, wall[1] / 16) >= 10)) {
                box[0] = box[2] = (short)((wall[0] + wall[2]) / 2);
                box[1] = box[3] = (short)((wall[1] + wall[3]) / 2);
            } else if (diag) {
                box[0] = box[2] = wall[2];
                box[1] = box[3] = wall[1];
            } else {
                box[0] = box[2] = wall[0];
                box[1] = box[3] = wall[1];
            }
        }
        adjustX = 0;
        adjustY = 0;
        // The moved box is first kept within x from 1 to mapPixelW - 2, recording the shift in
        // adjustX.
        if (wall[0] < 1) {
            adjustX += 1 - wall[0];
            wall[0] = 0;
            wall[2] += adjustX;
        } else if (wall[2] >= mapPixelW - 1) {
            adjustX += mapPixelW - 2 - wall[2];
            wall[2] = (short)(mapPixelW - 2);
            wall[0] += adjustX;
        }
        // Rows above or below the map are clamped, and the scan in that direction is skipped.
        boolean needUp = true;
        boolean needDown = true;
        int l = box[0] / 16;
        int r = box[2] / 16;
        int u = box[1] / 16;
        int d = box[3] / 16;
        if (u < 0) { needUp = false; u = 0; }
        if (d >= mapTileH) { needDown = false; d = mapTileH - 1; }
        // When the clamped rows leave no range, the method returns before any scan and before the
        // final shift to fixed point.
        if (u > d) return;
        int sl = wall[0] / 16;
        int sr = wall[2] / 16;
        int su = wall[1] / 16;
        int sd = wall[3] / 16;
        if (su < 0) su = 0;
        if (sd >= mapTileH) sd = mapTileH - 1;
        // Leftward scan: each column between the start and the moved left edge is checked over the
        // start's rows; if a solid column is met first, adjustX moves the left edge to the start
        // of the last free column. Example: start column 5, moved left edge at pixel 40 (column
        // 2), column 4 solid, gives dist 0 and adjustX = 80 - 40 = 40.
        if (sl < l) {
            scanStep = -1;
            scanStride = mapTileW;
            scanLimit = l - sl;
            scanSpan = d - u + 1;
            scanStart = u * mapTileW + l;
            int dist = scanDistance();
            if (dist < scanLimit) {
                adjustX += (int)((l - dist) * 16) - wall[0];
                // With forward, the horizontal span for the vertical scans follows the corrected
                // position.
                if (forward) {
                    sr += scanLimit - dist;
                    sl = l - dist;
                }
            }
        }
        // Rightward scan, the mirror of the leftward one, ends the moved box on the last pixel of
        // the last free column it computes.
        if (sr > r) {
            scanStep = 1;
            scanStride = mapTileW;
            scanLimit = sr - r;
            scanSpan = d - u + 1;
            scanStart = u * mapTileW + r;
            int dist = scanDistance();
            if (dist < scanLimit) {
                adjustX += (int)(l + dist) * 16 + 16 - 1 - wall[2];
                if (forward) {
                    sl -= scanLimit - dist;
                    sr = r + dist;
                }
            }
        }
        // Upward and downward scans walk rows across the (possibly shifted) column span and clamp
        // the moved top or bottom edge the same way.
        if (su < u && needUp) {
            scanStep = -mapTileW;
            scanStride = 1;
            scanLimit = u - su;
            scanSpan = sr - sl + 1;
            scanStart = u * mapTileW + sl;
            int dist = scanDistance();
            if (dist < scanLimit) {
                adjustY += (int)((u - dist) * 16) - wall[1];
            }
        }
        if (sd > d && needDown) {
            scanStep = mapTileW;
            scanStride = 1;
            scanLimit = sd - d;
            scanSpan = sr - sl + 1;
            scanStart = d * mapTileW + sl;
            int dist = scanDistance();
            if (dist < scanLimit) {
                adjustY += (int)(d + dist) * 16 + 16 - 1 - wall[3];
            }
        }
        // Corrections are computed in pixels and converted to fixed point here.
        adjustX = adjustX << 8;
        adjustY = adjustY << 8;
    }

    // Number of free tile lines crossed before a solid tile is met (at most scanLimit).
    static int scanDistance() {
        // Lines are counted from scanStart + scanStep, so the starting line itself is never
        // tested; each line checks scanSpan cells spaced scanStride apart. Example: scanLimit 3
        // with a solid cell only on the third line returns 2.
        int idx = scanStart;
        int i = 0;
        while (i < scanLimit) {
            idx += scanStep;
            int j = 0;
            int ptr = idx;
            while (true) {
                j++;
                if (j > scanSpan) break;
                if ((tileData[ptr] & 0x4f) >= 10) break;
                ptr += scanStride;
            }
            // j at most scanSpan means the inner loop stopped on a solid cell in this line.
            if (j <= scanSpan) return i;
            i++;
        }
        return i;
    }

    /**
     * Probes the tiles in and around a pixel box for a move in direction dir (positive right,
     * negative left) and reports what it finds only through the static flags and coordinates.
     */
    static void scanAhead(short[] box, int dir, int accumulate) {
        // Every result is reset first, so flags from an earlier call never carry over; canStep
        // starts true.
        spikeAhead = false;
        outOfBounds = false;
        Actor.blockedLeft = false;
        Actor.blocked = false;
        Actor.blockedSide = false;
        hitWallRear = false;
        solidNear = false;
        centerSolid = false;
        startSolid = false;
        endSolid = false;
        floorSolid = false;
        slopeFound = false;
        ledgeFound = false;
        ledgeDeep = false;
        rampFound = false;
        ceilingFound = false;
        canStep = true;
        // A box whose bottom is not within 1 to mapPixelH - 2 only sets outOfBounds; the top edge
        // is pulled to at least 1 pixel.
        if (box[3] >= mapPixelH - 1 || box[3] < 1) {
            outOfBounds = true;
            return;
        }
        if (box[1] < 1) box[1] = 1;
        // At the map's side edges, the edge being moved into sets blocked and the other edge sets
        // blockedSide.
        if (box[0] <= 1) {
            if (dir > 0) blockedSide = true;
            else         blocked = true;
        }
        if (box[2] >= mapPixelW - 2) {
            if (dir < 0) blockedSide = true;
            else         blocked = true;
        }
        // l, r, u and d are the box's tile bounds; li, ri, ui and di are the tiles one pixel
        // outside each edge, so they differ from l, r, u and d only when an edge sits on a tile
        // boundary.
        int l = box[0] / 16;
        int r = box[2] / 16;
        int u = box[1] / 16;
        int d = box[3] / 16;
        // mid is the centre column: the pixel average divided by 16, written as the sum over 32.
        int mid = (box[0] + box[2]) / 32;
        int li = (box[0] - 1) / 16;
        int ri = (box[2] + 1) / 16;
        int ui = (box[1] - 1) / 16;
        int di = (box[3] + 1) / 16;
        int front;
        int back;
        int leftEdge;
        int rightEdge;
        int edgeOffset;
        // front is the leading column and back the trailing one; leftEdge is the column just
        // outside the leading side and rightEdge the one outside the trailing side; edgeOffset
        // picks the tile's last pixel when moving right and its first pixel when moving left.
        if (dir > 0) {
            front = r;
            back = l;
            leftEdge = ri;
            rightEdge = li;
            edgeOffset = 15;
        } else {
            front = l;
            back = r;
            leftEdge = li;
            rightEdge = ri;
            edgeOffset = 0;
        }
        // offB and offF are the row offsets of the box's top and bottom tile rows.
        int offB = u * mapTileW;
        int offF = d * mapTileW;
        int dir1;
        // Coordinates like rampX are built as (tile * 16 + edgeOffset) << 8, a fixed-point pixel;
        // for example front 3 moving right gives (48 + 15) << 8.
        if ((tileData[offF + mid] & 0xf) == 1) ceilingFound = true;
        if ((tileData[offF + front] & 0xf) == 7 && (tileData[offF + front + dir] & 0x4f) >= 10) {
            rampFound = true;
            rampX = front * 16 + edgeOffset << 8;
        }
        // Walks the column just outside the leading side from the top row to the bottom row: a
        // type 11 cell with a free cell above records a ledge, and any solid cell sets blocked,
        // plus floorSolid on the bottom row.
        int p = offB + leftEdge;
        int row = u - 1;
        // midRow is the column distance from the centre to one column past the front, the limit
        // for slope candidates below.
        int midRow = Math.abs(front + dir - mid);
        dir1 = row;
        while (dir1 != d) {
            dir1++;
            row = tileData[p];
            if ((row & 0xf) == 11 && (tileData[p - mapTileW] & 0x4f) < 10) {
                ledgeFound = true;
                ledgeX = front * 16 + edgeOffset << 8;
                ledgeY = dir1 * 16 - 1 << 8;
                // This reads three rows up from p, only when that row lies inside the map.
                if (p - mapTileW * 3 >= 0 && (tileData[p - mapTileW * 3] & 0x4f) >= 10) ledgeDeep = true;
            }
            if ((row & 0x4f) >= 10) {
                blocked = true;
                if (dir1 == d) floorSolid = true;
            }
            p += mapTileW;
        }
        // Walks one row from the front column back to the back column, on the box's bottom row or
        // on the row below it when the bottom edge ends on a tile's last pixel.
        p = offF + front;
        if (di > d) p += mapTileW;
        int sc2 = front + dir;
        // A type 11 cell under the front column rules out a step.
        if ((tileData[p] & 0xf) == 11) canStep = false;
        dir1 = sc2;
        while (dir1 != back) {
            dir1 -= dir;
            row = tileData[p];
            // A type 11 cell nearer the centre than midRow is a slope only if one horizontal
            // neighbour is free; lastDir points toward the free side, and with both neighbours
            // solid it is rejected.
            if ((row & 0xf) == 11 && midRow > Math.abs(dir1 - mid)) {
                slopeFound = true;
                if ((tileData[p + dir] & 0x4f) < 10) lastDir = -dir;
                else if ((tileData[p - dir] & 0x4f) < 10) lastDir = dir;
                else slopeFound = false;
                if (slopeFound) {
                    slopeY = di * 16 - 1 << 8;
                    slopeX = dir1 * 16 + (lastDir > 0 ? -1 : 16) << 8;
                }
            }
            // Solid cells in this row set solidNear and mark whether the front, back or centre
            // column is solid; a solid type 14 sets spikeAhead.
            if ((row & 0x4f) >= 10) {
                solidNear = true;
                if (dir1 == front) startSolid = true;
                if (dir1 == back) endSolid = true;
                if (dir1 == mid) centerSolid = true;
                if ((row & 0xf) == 14) spikeAhead = true;
            }
            p -= dir;
        }
        // Any solid cell in the column just outside the trailing side sets blockedSide.
        p = offB + rightEdge;
        row = u - 1;
        dir1 = row;
        while (dir1 != d) {
            dir1++;
            if ((tileData[p] & 0x4f) >= 10) blockedSide = true;
            p += mapTileW;
        }
        // Any solid cell in the column past the front, over the box's rows, rules out a step, as
        // does that column lying outside the map.
        if (front + dir < mapTileW && front + dir >= 0) {
            p = offB + front + dir;
            dir1 = row;
            while (dir1 != d) {
                dir1++;
                if ((tileData[p] & 0x4f) >= 10) canStep = false;
                p += mapTileW;
            }
        } else {
            canStep = false;
        }
        // Walks the top row, or the row above when the top edge is on a tile's first pixel, from
        // front to back: a type 11 cell whose neighbour toward dir is solid records a ledge one
        // pixel above, and solid cells set hitWallRear.
        p = offB + front;
        if (ui < u) p -= mapTileW;
        sc2 = front + dir;
        while (sc2 != back) {
            sc2 -= dir;
            row = tileData[p];
            if ((row & 0xf) == 11 && (tileData[p + dir] & 0xf) >= 10 && sc2 != back) {
                ledgeFound = true;
                ledgeY = ui * 16 - 1 << 8;
                ledgeX = sc2 * 16 + (dir > 0 ? -1 : 16) << 8;
            }
            if ((row & 0x4f) >= 10) hitWallRear = true;
            p -= dir;
        }
        // After the loop p + dir is the back column; a wall there cancels a ledge found on this
        // row.
        if (hitWallRear && ledgeFound && (tileData[p + dir] & 0x4f) >= 10) {
            ledgeFound = false;
        }
    }

    /**
     * Returns the nearest object, by approximate pixel distance, that has the given kind or shares
     * a bit of requireFlags with its kind's spriteExtra entry, limited to half-planes by dirX and
     * dirY.
     */
    Actor findNearest(int type, int requireFlags, int maxDist, int dirX, int dirY) {
        Actor best = null;
        // maxDist of 0 or less means no distance limit; a candidate must be strictly closer than
        // the limit.
        int bestDist = maxDist > 0 ? maxDist : Integer.MAX_VALUE;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        // A positive dirX accepts only objects strictly to the right (pdx > 0), a negative one
        // only those strictly to the left, and zero accepts both sides; dirY works the same way
        // for below and above.
        if (dirX >= 0) right = Integer.MAX_VALUE;
        if (dirX <= 0) left = Integer.MIN_VALUE;
        if (dirY >= 0) bottom = Integer.MAX_VALUE;
        if (dirY <= 0) top = Integer.MIN_VALUE;
        int idx = GameCanvas.firstObject;
        while (idx >= 0) {
            Actor o = GameCanvas.objects[idx];
            if (o.kind == type || (requireFlags & GameCanvas.spriteExtra[o.kind]) != 0) {
                // The actor itself is skipped by comparing slots.
                if (o.slot != slot) {
                    int pdx = o.posX - posX;
                    int pdy = o.posY - posY;
                    if (pdx > left && pdx < right && pdy > top && pdy < bottom) {
                        int d = GameCanvas.approxLength(pdx >> 8, pdy >> 8);
                        // Strict comparison keeps the earlier object in list order when two are
                        // equally close.
                        if (d < bestDist) { best = o; bestDist = d; }
                    }
                }
            }
            idx = GameCanvas.nextLink[idx];
        }
        return best;
    }

    /**
     * Like findNearest, but a candidate must match both kind and animState exactly.
     */
    Actor findNearestOfType(int type, int animVal, int maxDist, int dirX, int dirY) {
        Actor best = null;
        int bestDist = maxDist > 0 ? maxDist : Integer.MAX_VALUE;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        if (dirX >= 0) right = Integer.MAX_VALUE;
        if (dirX <= 0) left = Integer.MIN_VALUE;
        if (dirY >= 0) bottom = Integer.MAX_VALUE;
        if (dirY <= 0) top = Integer.MIN_VALUE;
        int idx = GameCanvas.firstObject;
        while (idx >= 0) {
            Actor o = GameCanvas.objects[idx];
            if (o.kind == type && o.animState == animVal && o.slot != slot) {
                int pdx = o.posX - posX;
                int pdy = o.posY - posY;
                if (pdx > left && pdx < right && pdy > top && pdy < bottom) {
                    int d = GameCanvas.approxLength(pdx >> 8, pdy >> 8);
                    if (d < bestDist) { best = o; bestDist = d; }
                }
            }
            idx = GameCanvas.nextLink[idx];
        }
        return best;
    }

    /**
     * Returns the first object in list order whose box 1 overlaps this actor's box 1 stretched by
     * reach pixels toward the sign of reach, or null when reach is 0.
     */
    Actor findTarget(int reach) {
        if (reach == 0) return null;
        int idx = GameCanvas.firstObject;
        while (idx >= 0) {
            Actor o = GameCanvas.objects[idx];
            boolean special = false;
            if (o.kind == 3 && o.animState == 15) special = true;
            else if (o.kind == 8 && o.animState == 47) special = true;
            // Kind 3 in state 15, kind 8 in state 47, or live objects of kinds with spriteExtra
            // bit 8 that hold the flag mask are candidates.
            if (0 != (8 & GameCanvas.spriteExtra[o.kind]) &&
                o != this &&
                (reach ^ o.posX - posX) >= 0 &&
                o.hasFlag(-2147483640) &&
                o.health > 0
               ) special = true;
            // reach ^ (o.posX - posX) is non-negative when both have the same sign, so only
            // objects on the reach side (or at the same x when reach is positive) are tested.
            if (special && (reach ^ o.posX - posX) >= 0) {
                getBox(1, tmpBoxA);
                o.getBox(1, tmpBoxB);
                // Only the edge on the reach side is extended.
                if (reach > 0) tmpBoxA[2] += reach;
                else            tmpBoxA[0] += reach;
                if (GameCanvas.rectsOverlap(tmpBoxA, tmpBoxB)) return o;
            }
            idx = GameCanvas.nextLink[idx];
        }
        return null;
    }

    /**
     * Marks the actor as removed, stores its persistent flags in the scene record and frees its
     * object slot; an unbound actor is left as is.
     */
    void remove(boolean force) {
        if (slot < 0) return;
        clearFlag(-2147483520);
        // -2147483646 keeps bit value 2 after masking, and that bit survives the 0x300000ff filter
        // below, so a later activate on this scene record without force returns false.
        setFlag(-2147483646);
        setFlag(-2147483616);
        if (force) setFlag(-2147483632);
        velX = 0;
        // Only the low byte and bits 28 and 29 of flags are written to scene slot 1.
        if (group >= 0) setAttr((short)16385, flags & 0x300000ff);
        int objSlot = slot;
        // The successor is read before destroyObject so the draw cursor can skip to it if it
        // pointed at this slot.
        int next = GameCanvas.nextLink[objSlot];
        if (GameCanvas.destroyObject(slot) != null) {
            unlink();
            // Tile marks and level references are cleared only when destroyObject returns an
            // object.
            if (GameCanvas.drawCursor == objSlot) {
                GameCanvas.drawCursor = next;
            }
        }
    }

    /**
     * Spawns an object at an x offset mirrored by facingLeft and a y offset, both in fixed point.
     */
    Actor spawnAt(int kind, int animState, boolean facingLeft, int offX, int offY) {
        int x = posX + (facingLeft ? -offX : offX);
        int y = posY + offY;
        return spawn(kind, animState, x, y, facingLeft);
    }

    /**
     * Creates an object with no scene record, sets kind, state and position, then runs reset and
     * faces it.
     */
    static Actor spawn(int kind, int state, int x, int y, boolean facingLeft) {
        Actor o = GameCanvas.spawnObject(-1, true);
        o.posX = x;
        o.posY = y;
        o.kind = kind;
        // A state of -1 keeps whatever animState the new object already had.
        if (state != -1) o.animState = state;
        // Negative kinds get no sprite sheet, so they are never drawn or animated.
        o.sheetIndex = kind < 0 ? -1 : GameCanvas.spriteIds[o.kind];
        // reset runs kind setup before the facing and state are applied; the state is then set
        // again so it restarts after setup.
        o.reset();
        o.applyForce(facingLeft ? -1 : 1);
        if (state != -1) o.setState(state);
        o.setFlag(-2147483640);
        // In GameCanvas.mode 1, kind 5 spawns without the flag mask, matching reset's kind 5 case.
        if (GameCanvas.mode == 1 && o.kind == 5) o.clearFlag(-2147483640);
        return o;
    }

    /**
     * Per-frame logic for kind 1: update targeting, react to hits, step the mode machine, pick the
     * next state, then check and integrate horizontal and vertical motion.
     */
    void updateWalk() {
        // timer advances by speed(), 3 per frame normally or 1 when the camera is locked.
        timer += speed();
        nextState = animState;
        Level player = GameCanvas.player;
        int prevMode = mode;
        // Living actors outside mode 10 compete to be the level's nearest targets; the second
        // competition runs only when the player is visible and the state is not 6.
        if (health > 0 && mode != 10) {
            updateLeftTarget();
            if (canSee() && animState != 6) {
                updateRightTarget();
            }
        }
        // Overlap with the player is sampled once here, before any movement this frame.
        boolean hit = overlaps(player);
        short bounce = 0;
        // A hit from takeDamage sets this mask; the stored damage in attrs 9 becomes bounce, the
        // actor turns (mirroring in place or facing the player) and enters mode 7.
        if (hasFlag(1073742080)) {
            clearFlag(1073742080);
            bounce = getAttr((short)8201);
            if (hasFlag(1073743872)) {
                bounce();
            } else {
                applyForce(player.posX - posX);
            }
            mode = 7;
            if (animState != 3) clearFlag(1207959552);
        }
        // pl and pr are the tile column of the origin and the row just below the origin's tile,
        // used as the ground cell.
        int pl = (posX >> 8) / 16;
        int pr = (posY >> 8) / 16 + 1;
        // Modes: 1 waits to see the player, 3 faces it, 4 chases, 6 attacks, 7 reacts to a hit, 10
        // dies, 25 waits after losing sight, 27 waits out state 6.
        switch (mode) {
            case 1:
                // Seeing or overlapping the player moves to mode 3, which faces the player and
                // enters mode 4 on the next frame.
                if (!canSee() && !hit) {
                    nextState = 0;
                } else {
                    mode = 3;
                }
                break;
            case 3:
                mode = 4;
                nextState = 0;
                alignTo(player);
                break;
            // In mode 4, losing sight switches to mode 25; a gap over 30 pixels means walking;
            // closer than that, the attack starts once timer passes 3.
            case 4:
                if (!canSee()) {
                    mode = 25;
                } else if (gapTo(player) > 30) {
                    int tile = tileAt(pl, pr);
                    nextState = 1;
                    GameCanvas.applyFocus(0);
                    // On a failed check the actor stands still and canStep is set back to true.
                    if (!blocked && (tile == 10 || tile == 11) && canStep) {
                        // keep walking
                    } else {
                        nextState = 0;
                        canStep = true;
                    }
                } else if (timer > 3) {
                    mode = 6;
                    if ((posY >> 8) + getAttr((short)8221) < player.posY >> 8 ||
                        player.mode == 6) {
                        nextState = 2;
                    }
                } else {
                    nextState = 0;
                }
                break;
            // The attack continues while this actor is Level.selectedSlot or the player is not in
            // mode 26; otherwise the actor returns to chasing.
            case 6:
                if (Level.selectedSlot == this || player.mode != 26) {
                    // At the end of the attack animation the actor goes back to chasing in state
                    // 0; the nextState = 2 just before is replaced.
                    if (hasFlag(1207959552)) {
                        nextState = 2;
                        invulnerable = false;
                        mode = 4;
                        nextState = 0;
                    } else if (canReach()) {
                        player.takeDamage(this, 15);
                    }
                } else {
                    mode = 4;
                }
                break;
            // The hit reaction ends when its animation finishes or the mirror-on-hit mask is set;
            // at zero health the death state is chosen (5 after a mirror, otherwise 4 with a
            // sound) and mode 10 begins.
            case 7:
                if (hasFlag(1207959552) || hasFlag(1073743872)) {
                    mode = 4;
                    nextState = 0;
                    if (health <= 0) {
                        if (hasFlag(1073743872)) {
                            nextState = 5;
                        } else {
                            GameCanvas.startTrack(4);
                            nextState = 4;
                        }
                        mode = 10;
                    }
                } else if (bounce != 0) {
                    // While the reaction runs and damage was just taken, state 3 is shown.
                    nextState = 3;
                }
                break;
            // Dying actors keep moving with their velocity and collision; when the animation ends
            // the scene-record event runs and the method returns without the integration below.
            case 10:
                move(velX, velY);
                if (hasFlag(1207959552)) {
                    triggerEvent((short)16396);
                    return;
                }
                break;
            // Mode 25 waits until timer exceeds 10: about four frames at speed 3 (3, 6, 9, 12),
            // eleven when the camera is locked.
            case 25:
                if (timer > 10) mode = 1;
                break;
            // Mode 27 ends with the same event once state 6 has finished.
            case 27:
                if (hasFlag(1207959552) && animState == 6) {
                    triggerEvent((short)16396);
                }
                break;
        }
        // Any mode change restarts timer, so the mode checks above always count from zero.
        if (prevMode != mode) timer = 0;
        if (nextState != animState) setState(nextState);
        // Horizontal motion is stopped by walls, by an object within 16 pixels when the front and
        // back cells are solid, or by a missing ground cell.
        if (velX != 0) {
            GameCanvas.applyFocus(0);
            if (blocked || blockedSide) {
                velX = 0;
            } else if (endSolid && startSolid) {
                // Slot 0 is excluded, so the object in slot 0 never stops the walk.
                Actor hitActor = findTarget(velX > 0 ? 16 : -16);
                if (hitActor != null && hitActor.slot != 0) {
                    accX = 0;
                    velX = 0;
                }
            } else {
                // During a hit reaction the ground cell checked is the one behind the facing,
                // where knockback carries the actor.
                if (mode == 7) {
                    pl += (hasFlag(-2147483647) ? 1 : -1);
                }
                int tileCheck = tileAt(pl, pr);
                if (tileCheck != 10 && tileCheck != 11) {
                    velX = 0;
                }
            }
            // A stop outside modes 7 and 10 also resets the animation to state 0.
            if (velX == 0 && mode != 7 && mode != 10) {
                setState(0);
            }
        }
        // Position is advanced before velocity, and each term goes through scaleByTime so a locked
        // camera slows everything to a third.
        posX += scaleByTime(velX);
        velX += scaleByTime(accX);
        posY += scaleByTime(velY);
        velY += scaleByTime(accY);
    }

    /**
     * Ends the actor through remove, forcing the extra removal mask when the given attribute is
     * non-zero, then writes the flags to scene slot 1 again after removal.
     */
    void triggerEvent(short attrIdx) {
        hasFlag(-2147483647);
        setFlag(-2147483616);
        remove(getAttr(attrIdx) != 0);
        setAttr((short)16385, flags & 0x300000ff);
    }

    /**
     * Subtracts damage from health unless the actor is invulnerable or dying; only kind 1 reports
     * the hit with true, stores the damage in attrs 9 and sets the hit mask.
     */
    boolean takeDamage(Actor source, int damage) {
        if (invulnerable) return false;
        if (mode == 10) return false;
        lastHitFlag = 1;
        // Health drops for every kind that gets here, even those that return false.
        health -= damage;
        switch (kind) {
            case 1:
                GameCanvas.startTrack(4);
                // In state 33 the damage is stored but the hit reaction is not started.
                setAttr((short)8201, damage);
                if (animState == 33) return true;
                setFlag(1073742080);
                return true;
            default:
                lastHitFlag = 0;
                return false;
        }
    }

    /**
     * Competes for Level.leftTarget or rightTarget: an actor left of the player tries for
     * leftTarget, one right of it tries for rightTarget, and it replaces the holder only when
     * strictly closer to the player.
     */
    void updateLeftTarget() {
        Actor player = GameCanvas.player;
        // An actor 16 or more pixels above the player does not compete.
        if (posY - player.posY <= -16 << 8) return;
        // Sides are judged by box 1 centres in fixed point ((left + right) << 7).
        int myX = posX + (getAttr((short)8222) + getAttr((short)8220) << 7);
        int pX = player.posX + (player.getAttr((short)8222) + player.getAttr((short)8220) << 7);
        int facing = myX < pX ? 1 : 0;
        Actor neighbor = facing != 0 ? Level.leftTarget : Level.rightTarget;
        // Distances here are approxLength of fixed-point differences; both use the same units so
        // the comparison holds.
        if (neighbor != null) {
            int d1 = GameCanvas.approxLength(player.posX - neighbor.posX, player.posY - neighbor.posY);
            int d2 = GameCanvas.approxLength(player.posX - posX, player.posY - posY);
            if (d1 <= d2) return;
        }
        if (facing != 0) Level.leftTarget = this;
        else              Level.rightTarget = this;
    }

    /**
     * Same competition for Level.leftEnemy and rightEnemy, judged by origin x and open only to
     * actors whose pixel origin is inside the inclusive camera rectangle.
     */
    void updateRightTarget() {
        int px = posX >> 8;
        int py = posY >> 8;
        if (px < GameCanvas.cameraRect[0] || px > GameCanvas.cameraRect[2] ||
            py < GameCanvas.cameraRect[1] || py > GameCanvas.cameraRect[3]) return;
        Actor player = GameCanvas.player;
        Actor neighbor;
        if (posX < GameCanvas.player.posX) neighbor = Level.leftEnemy;
        else                                neighbor = Level.rightEnemy;
        if (neighbor != null) {
            int d1 = GameCanvas.approxLength(player.posX - neighbor.posX, player.posY - neighbor.posY);
            int d2 = GameCanvas.approxLength(player.posX - posX, player.posY - posY);
            if (d1 <= d2) return;
        }
        if (posX < GameCanvas.player.posX) Level.leftEnemy = this;
        else                                Level.rightEnemy = this;
    }

    /**
     * Kind 3 reacts only while overlapping the player, except that states 15, 26 and 27 run
     * regardless.
     */
    void updateIdle() {
        if (!overlaps(GameCanvas.player) && animState != 15 && animState != 26 && animState != 27) return;
        switch (animState) {
            // State 12 acts when the player is alive and not moving vertically: the player
            // switches to state 14 and this actor to 11.
            case 12:
                if (GameCanvas.player.health > 0 && GameCanvas.player.velY == 0) {
                    timer = 0;
                    GameCanvas.player.setAnimationState(14);
                    setState(11);
                    setFlag(-2147483584);
                }
                break;
            // State 10 restores the living player's health to Level.maxHp, removes itself, spawns
            // a kind 9 object at the player and sets a flag on the menu button.
            case 10:
                if (GameCanvas.player.health <= 0) break;
                GameCanvas.player.health = Level.maxHp;
                remove(false);
                GameCanvas.player.spawnAt(9, 0, false, 0, 0);
                GameCanvas.menuButton.setFlag(1073758208);
                break;
            case 26:
                if (hasFlag(1207959552)) {
                    setState(27);
                }
                break;
            // State 15 acts only when the player is not in state 39 or 139, input is not locked
            // and the player is inside this actor's scene bounds.
            case 15:
                if (GameCanvas.player.animState == 39 || GameCanvas.player.animState == 139) break;
                if (Level.inputLocked) break;
                if (!touchesPlayer()) break;
                Level.pendingCount = 8;
                setState(26);
                GameCanvas.startTrack(2);
                GameCanvas.player.setState(139);
                // The mask applied here makes animate hold the player's last piece instead of
                // looping.
                GameCanvas.player.setFlag(1140850688);
                break;
        }
        // A redraw is requested whenever the method gets past the early return, even if no case
        // acted.
        GameCanvas.needsRedraw = true;
    }

    /**
     * Kind 5 logic for actors with a scene record: it toggles a touch mask while the player
     * touches its bounds and, in state 19, moves the player's saved scene position here and
     * restores state.
     */
    void updateAttack() {
        if (group < 0) return;
        // Once the mask is set in state 5, the actor removes itself.
        if (hasFlag(1342177280) && animState == 5) {
            remove(false);
            return;
        }
        Actor player = GameCanvas.player;
        // Each finished animation counts once in timer and restarts; after three restarts the
        // touch masks clear so the next touch is handled again.
        if (hasFlag(1207959552)) {
            timer++;
            setState(animState);
            if (timer >= 3) {
                clearFlag(-2147483520);
                clearFlag(1073742080);
            }
        }
        // Handling runs only on a touch when the touch mask is clear, so a lingering player does
        // not trigger it every frame.
        if (!hasFlag(1073742080) && touchesPlayer()) {
            setFlag(1073742080);
            // In state 19, unless the player is in one of the listed states, this actor's pixel
            // position, the player's persistent flags and kind are written to the player's scene
            // slots 4, 5, 1 and 0 before restoreState runs.
            if (animState == 19 &&
                player.animState != 15 &&
                player.animState != 16 &&
                player.animState != 39 &&
                player.animState != 8 &&
                player.animState != 9 &&
                player.animState != 35 &&
                player.animState != 10
               ) {
                player.setAttr((short)16388, posX >> 8);
                player.setAttr((short)16389, posY >> 8);
                player.setAttr((short)16385, player.flags & 0x300000ff);
                player.setAttr((short)16384, player.kind);
                remove(false);
                GameCanvas.restoreState();
            }
            // timer restarts with the animation so the three-restart count starts over.
            timer = 0;
            setState(animState);
            setFlag(-2147483520);
        }
    }

    /**
     * Sets a mode, restarts timer and picks a state for some modes; modes without a case keep the
     * nextState left from the previous update.
     */
    void setMode(int newMode) {
        timer = 0;
        mode = newMode;
        switch (newMode) {
            // Mode 21 becomes the dying mode 10 with zero health and state 33.
            case 21:
                mode = 10;
                health = 0;
                nextState = 33;
                break;
            // Mode 12 keeps at least 1 health and takes its state from attrs 4.
            case 12:
                if (health < 1) health = 1;
                nextState = getAttr((short)8196);
                break;
            case 13:
                if (kind == 1) nextState = 0;
                break;
            case 24:
                nextState = 0;
                break;
        }
        // The animation restarts only when the chosen state differs from the current one.
        if (nextState != animState) setState(nextState);
    }

    /**
     * Kind 8 logic: a block the player can push, tip over and drop, keeping tile bit 64 set on the
     * cells under its box so the block blocks movement.
     */
    void updatePushBlock() {
        // Once the mask is set in state 47, the block removes itself.
        if (hasFlag(1342177280) && animState == 47) {
            remove(false);
            return;
        }
        boolean playerRight = GameCanvas.player.posX > this.posX;
        // The block's tile marks are cleared before each move and set again afterwards, so only
        // its current cells stay solid; getBox is called again each time because setTileFlags
        // rewrites tmpBoxA.
        switch (animState) {
            // States 0 and 38 wait; touching the player makes this the level's push block.
            case 0:
            case 38:
                if (touchesPlayer()) {
                    Level.pushBlock = this;
                }
                break;
            // In these states the mark is removed after 1 tick (states 2, 40) or 8 ticks (1, 39)
            // when scene slot 11 holds 1, and the block removes itself when the animation ends.
            case 1:
            case 2:
            case 39:
            case 40: {
                timer++;
                boolean quick = animState == 2 || animState == 40;
                if (timer == (quick ? 1 : 8) && getAttr((short)16395) == 1) {
                    getBox(1, tmpBoxA);
                    setTileFlags(tmpBoxA, 64, false);
                }
                if (hasFlag(1207959552)) {
                    Level.pushBlock = null;
                    remove(false);
                }
                break;
            }
            // State 11 holds its cells clear for two ticks, then marks them again, moves to state
            // 12 and removes the nearest kind 5 object in state 5 within 176.
            case 11: {
                timer++;
                if (timer <= 2) {
                    getBox(1, tmpBoxA);
                    setTileFlags(tmpBoxA, 64, false);
                    Level.physicsTarget = null;
                    break;
                }
                getBox(1, tmpBoxA);
                setTileFlags(tmpBoxA, 64, true);
                setState(12);
                Actor near = findNearestOfType(5, 5, 176, 0, 0);
                if (near != null) {
                    near.remove(false);
                }
                break;
            }
            // States 14 and 18 push the block one pixel (256 units) per frame away from the player
            // while the push key is held.
            case 14:
            case 18: {
                timer++;
                int oldX = this.posX;
                getBox(1, tmpBoxA);
                setTileFlags(tmpBoxA, 64, false);
                // The fall test uses box 1 width before this frame's move; for example a width of
                // 48 gives a limit of 32, so the block starts to fall on the frame pushTotal first
                // exceeds 32 pixels.
                int width = getAttr((short)8222) - getAttr((short)8220);
                // pushed far enough: the block starts to fall
                if (Math.abs(pushTotal) >> 8 > width * 2 / 3) {
                    GameCanvas.player.setState(120);
                    if (playerRight) {
                        setState(19);
                        break;
                    }
                    setState(15);
                    break;
                }
                // The push direction is away from the player's side.
                if (playerRight) {
                    velX = 256;
                } else {
                    velX = -256;
                }
                this.posX += velX;
                pushTotal += velX;
                getBox(1, tmpBoxA);
                setTileFlags(tmpBoxA, 64, true);
                // A valid physics point moves along with the block.
                if (Level.physicsX >= 0 && Level.physicsY >= 0) {
                    Level.physicsX += this.posX - oldX;
                }
                // Releasing the key (bits 262656) ends the push in state 17 or 13 and restarts
                // timer.
                if (!GameCanvas.isKeyHeld(262656)) {
                    if (playerRight) {
                        setState(17);
                    } else {
                        setState(13);
                    }
                    timer = 0;
                }
                break;
            }
            // Tipping states move the block 28 pixels (7168 units) away from the player in one
            // step, enter the falling state 20 or 16 and reset pushTotal.
            case 15:
            case 19: {
                getBox(1, tmpBoxA);
                setTileFlags(tmpBoxA, 64, false);
                if (playerRight) {
                    velX = 7168;
                } else {
                    velX = -7168;
                }
                this.posX += velX;
                pushTotal += velX;
                if (playerRight) {
                    setState(20);
                } else {
                    setState(16);
                }
                Level.physicsTarget = null;
                pushTotal = 0;
                // The nearest kind 5 object in state 5 within 176 is removed, as when state 11
                // finishes.
                Actor near = findNearestOfType(5, 5, 176, 0, 0);
                if (near != null) {
                    near.remove(false);
                }
                getBox(1, tmpBoxA);
                setTileFlags(tmpBoxA, 64, true);
                break;
            }
            // Falling states apply velY and accY directly (without scaleByTime) until centerSolid,
            // as left by the last scanAhead, reports ground under the centre.
            case 16:
            case 20: {
                getBox(1, tmpBoxA);
                setTileFlags(tmpBoxA, 64, false);
                posY += velY;
                velY += accY;
                // The camera focus follows the block while it falls.
                GameCanvas.setFocus(this);
                GameCanvas.applyFocus(0);
                if (centerSolid) {
                    if (playerRight) {
                        setState(17);
                    } else {
                        setState(13);
                    }
                    // Landing starts the impact effect for 4 ticks and ends in state 17 or 13 by
                    // the player's side.
                    GameCanvas.impactTimer = 4;
                    GameCanvas.impactPending = true;
                }
                getBox(1, tmpBoxA);
                setTileFlags(tmpBoxA, 64, true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Kind 7 logic: in state 21 it fires when the player falls onto it, shows state 22 for one
     * animation, then returns to 21; states 0, 1 and 9 remove the switch when their animation
     * ends.
     */
    void updateSwitch() {
        switch (animState) {
            case 21:
                // A switch already held as Level.flyTrigger does not fire again.
                if (Level.flyTrigger == this) break;
                if (overlaps(GameCanvas.player)) {
                    if (GameCanvas.player.velY > 0) {
                        // The limit is two box 1 heights below the origin in fixed point, since
                        // (bottom - top) << 8 is doubled; the player must be falling and have its
                        // origin at or above it.
                        int my = posY + (2 * (getAttr((short)8223) - getAttr((short)8221) << 8));
                        if (GameCanvas.player.posY <= my) {
                            Level.flyTrigger = this;
                            setState(22);
                        }
                    }
                }
                break;
            case 22:
                if (hasFlag(1207959552)) {
                    setState(21);
                }
                break;
            case 0:
            case 1:
            case 9:
                if (hasFlag(1207959552)) {
                    remove(false);
                }
                break;
        }
    }

    /**
     * Line of sight to the player: it fails when the player is behind, more than 94 pixels off
     * vertically or over 184 pixels away, or when neither the player's box bottom nor box top is
     * visible.
     */
    boolean canSee() {
        Actor player = GameCanvas.player;
        int sx = posX >> 8;
        int sy = posY >> 8;
        int px = player.posX >> 8;
        int py = player.posY >> 8;
        // The eye point is 30 pixels above the origin.
        sy -= 30;
        // Facing right, a player to the left fails; facing left, a player to the right or at the
        // same x fails.
        if (sx > px != hasFlag(-2147483647)) return false;
        int dy = py - sy;
        if (Math.abs(dy) >= 95) return false;
        int dist = GameCanvas.approxLength(sx - px, sy - py);
        if (dist > 184) return false;
        // Line checks use pixel coordinates; the box-bottom check runs first and the box-top check
        // only if it fails.
        if (!GameCanvas.lineClear(sx, sy, px, py + player.getAttr((short)8223))) {
            if (!GameCanvas.lineClear(sx, sy, px, py + player.getAttr((short)8221))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when this actor's box 2 overlaps the player's box 1.
     */
    boolean canReach() {
        getBox(2, tmpBoxA);
        GameCanvas.player.getBox(1, tmpBoxB);
        return GameCanvas.rectsOverlap(tmpBoxA, tmpBoxB);
    }

    /**
     * Horizontal gap in pixels between the box 1 edges facing each other, negative when they
     * overlap; for example a right edge at 100 and the other's left edge at 130 gives 30.
     */
    int gapTo(Actor other) {
        int gap;
        if (posX < other.posX) {
            int left = (other.posX >> 8) + other.getAttr((short)8220);
            int right = (posX >> 8) + getAttr((short)8222);
            gap = left - right;
        } else {
            int left = (posX >> 8) + getAttr((short)8220);
            int right = (other.posX >> 8) + other.getAttr((short)8222);
            gap = left - right;
        }
        return gap;
    }

    /**
     * Focuses the camera on the actor and drops it up to 64 pixels (16384 >> 8), letting
     * resolveMove stop it at the first solid row.
     */
    void die() {
        GameCanvas.setFocus(this);
        move(0, 16384);
    }

    /**
     * 1 tick per frame when the camera is locked and 3 otherwise; animate and updateWalk advance
     * by this.
     */
    public int speed() {
        return GameCanvas.cameraLocked ? 1 : 3;
    }

    /**
     * With the camera locked a step is cut to a third using integer division, so 256 becomes 85.
     */
    public int scaleByTime(int speed) {
        return GameCanvas.cameraLocked ? speed / 3 : speed;
    }

    /**
     * Returns an absolute fixed-point x, the other actor's position plus the difference of the
     * chosen x edges (attrs 22 or 23) on each side.
     */
    int distanceX(Actor other) {
        short myAttr = isBehind(other) ? (short)8214 : (short)8215;
        short oAttr = other.isBehind(this) ? (short)8214 : (short)8215;
        return distanceGap(myAttr, other, oAttr);
    }

    /**
     * The result is a position, other.posX + ((other edge - own edge) << 8), not a distance.
     */
    int distanceGap(short myAttr, Actor other, short oAttr) {
        return other.posX + (other.getAttr(oAttr) - getAttr(myAttr) << 8);
    }

    /**
     * Uses attrs 22 for this actor and, for the other, 23 when both face the same way and 22
     * otherwise.
     */
    int edgeDistanceTo(Actor other) {
        int myAttr = facingSign() == other.facingSign() ? 8215 : 8214;
        return distanceGap((short)8214, other, (short)myAttr);
    }

    /**
     * Changes state while keeping the point named by xAttr/yAttr fixed in the world: the old
     * offset is added, setState rewrites the attributes, and the new offset is subtracted; -1
     * skips an axis.
     */
    void jumpOffset(int state, short xAttr, short yAttr) {
        if (xAttr != -1) posX += getAttr(xAttr) << 8;
        if (yAttr != -1) posY += getAttr(yAttr) << 8;
        nextState = state;
        setState(state);
        // Net effect: an attribute going from -4 to -10 moves posX by -4 + 10 = 6 pixels.
        if (xAttr != -1) posX -= getAttr(xAttr) << 8;
        if (yAttr != -1) posY -= getAttr(yAttr) << 8;
    }

    /**
     * Finds the object nearest along x within |dx| (fixed point) on the side set by the facing and
     * the sign of dx, within maxDx of this actor's y plus reachOffset.
     */
    Actor findBlocking(int dx, int kindFilter, int flagFilter, int maxDx, boolean useFacing) {
        Actor best = null;
        int minDx = dx;
        // hasFlag(1) reads the same bit as the facing mask, so side starts as -1 when facing left.
        int side = hasFlag(1) ? -1 : 1;
        // A negative dx turns the search to the opposite side and uses its magnitude as the limit.
        if (minDx < 0) { minDx = -minDx; side = -side; }
        int idx = GameCanvas.firstObject;
        while (idx >= 0) {
            Actor o = GameCanvas.objects[idx];
            if (o.slot != slot && (kindFilter < 0 || o.kind == kindFilter)) {
                // maxDx bounds the vertical distance, not the horizontal one.
                if (Math.abs(o.posY - (posY + reachOffset)) <= maxDx) {
                    if (flagFilter < 0 || (flagFilter & GameCanvas.spriteExtra[o.kind]) == 1) {
                        int delta = side * (o.posX - posX);
                        // Without useFacing both sides are accepted by taking the absolute
                        // distance.
                        if (!useFacing) {
                            delta = delta < 0 ? -delta : delta;
                        }
                        // delta > 0 skips objects at the same x; with <= a later object at the
                        // same distance replaces an earlier one.
                        if (delta <= minDx && delta > 0) {
                            minDx = delta;
                            best = o;
                        }
                    }
                }
            }
            idx = GameCanvas.nextLink[idx];
        }
        // reachOffset is cleared on every call, so a caller sets it just before calling.
        reachOffset = 0;
        return best;
    }

    /**
     * Returns the first object in list order whose box 1 overlaps this actor's box 1; here dx
     * filters by kind, negative meaning any kind.
     */
    Actor findMatching(int dx, int flagFilter, boolean checkBehind) {
        int idx = GameCanvas.firstObject;
        while (idx >= 0) {
            Actor o = GameCanvas.objects[idx];
            if (o.slot != slot && (dx < 0 || o.kind == dx)) {
                if (flagFilter < 0 || (flagFilter & GameCanvas.spriteExtra[o.kind]) == 1) {
                    // With checkBehind, only objects on the side this actor faces are tested.
                    if (!checkBehind || isBehind(o)) {
                        o.getBox(1, tmpBoxA);
                        getBox(1, tmpBoxB);
                        if (GameCanvas.rectsOverlap(tmpBoxA, tmpBoxB)) {
                            return o;
                        }
                    }
                }
            }
            idx = GameCanvas.nextLink[idx];
        }
        return null;
    }
}
