/*
 * Renders the game scene from shared static state. drawSprites filters the global sprite list by
 * stage, game type and sprite kind, and builds a draw list sorted by screen Y. It may then move
 * the shadow within that list, and draws a slider, a ring, motion trails, a name tag, an effect
 * and an overlay; it also advances animations while paused2 is set. cursorX2/cursorY2 act as the
 * screen origin for every draw. A ten-slot particle pool is cleared by resetParticles and drawn by
 * drawParticles.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share the same state and buffers.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static int cameraX;
    public static int cameraY2;

    public static long tickCount = 0L;
    private static Graphics screenGraphics;
    public static boolean paused2;

    public static String[] strings;
    static int menuIndex;
    static Graphics backGraphics;
    static byte[][] mapData;
    public static int cameraX3;
    public static int bulletCount = 0;
    public static int menuSelection = 0;
    public static int energy = 72;
    private static Image background2;
    private static Image cardImage;
    private static Image fontImage;
    private static SpriteSheet dialog;
    private static Image hudImage;
    private static Image logoImage;
    private static Image background3;
    private static Image arrowImage2;
    private static Image bannerImage4;
    private static Image frameImage;
    private static Image imgButton;
    private static Image overlayImage;
    private static Image buttonImage;
    static Graphics barGraphics;
    static int cursorDelta = 0;
    static int clipLeft;
    static byte[][][] mapLayers;

    public static int renderOffset;
    public static short[][] collisionGrid;
    private static boolean flagT = false;
    static boolean flagCritical = false;
    public static int cursorCol = 0;
    public static final int[] frameIndices = {26, 28, 29, 30, 33, 34, 36, 37};
    public static int cellSize = 8;
    // Vertical offset of a unit's name tag above its screen position
    private static int maxScore = 50;
    public static int phase;
    public static int minutes;
    public static int seconds;
    protected static int cursorX2;
    protected static int cursorY2;
    static Graphics backBuffer2;
    static byte[] cellsB = new byte[4784];
    static int SND_CAPTURE = 3;
    private static int chestTicks;
    static boolean bossActive2;

    // Particle pool, 10 slots of {flip bits 7:6 + anim 5:0, current frame, worldX, worldY}
    public static int[] particles = new int[40];
    public static boolean animating = false;
    public static int horizontalOffset;
    public static int verticalOffset;
    public static int fontIndex = 0;
    public static int barLeft = 8;
    public static int barLength;
    public static boolean barVisible = false;
    public static int focusIndex;
    public static int targetX;
    public static int targetY;
    public static int bonusB2;
    public static int bgColor = 67584;
    public static int countSecond;
    public static int idleTicks;
    public static int idleLimit;
    public static int mode = 4;
    public static int gameMode;
    // Name tag texts, indexed by team id and unit name index
    public static String[][] cardNames = new String[2][21];
    public static int currentTrack = -1;
    public static int difficulty2;

    // Builds the depth-sorted draw list and renders the scene sprites
    private static void drawSprites() {
        // drawCount is reset after beginSprites, so the draw list is rebuilt from scratch each
        // frame.
        beginSprites();
        Sprite.drawCount = 0;
        // oX/oY keep a kind-2 sprite's own screen position, which is copied to the shadow after
        // the loop; with no kind-2 sprite the shadow gets (0, 0), and with several the last one
        // wins.
        int oX = 0, oY = 0;
        for (int i = 0; i < Sprite.count; i++) {
            Sprite s = Sprite.all[i];
            if (s.renderMode == 3) continue;

            if (s == Sprite.finaleSprite1 || s == Sprite.finaleSprite2)
                if (GameState.stage != 15) continue;

            // The partner is kept only in game type 12, or in game type 2 when the stage is
            // neither 1 nor 2; for example, type 2 on stage 1 skips it.
            if (s == Sprite.partner)
                if (!((GameState.gameType == 2 || GameState.gameType == 12)
                        && (GameState.gameType != 2 || GameState.stage != 2 && GameState.stage != 1))) continue;

            // Kind 21 is kept on stage 9 with phase 100, on stage 17, or in game types 1, 2 or 12.
            if (s.kind == 21)
                if (GameState.stage != 9 || phase != 100)
                    if (GameState.stage != 17)
                        if (GameState.gameType != 1)
                            if (GameState.gameType != 2)
                                if (GameState.gameType != 12) continue;

            // Kind 22 is kept on stages 15, 17, 1 and 9, in game type 12, or in type 2 when the
            // active team is not the home team or a target is set; stage 15 also needs SND_CAPTURE
            // to be zero.
            if (s.kind == 22) {
                if (!(GameState.stage == 15 || GameState.stage == 17 || GameState.stage == 1 || GameState.stage == 9
                        || (GameState.gameType == 2 || GameState.gameType == 12)
                        && (GameState.gameType != 2 || GameState.activeTeamId != GameState.homeTeam.id || GameState.target != null)))
                    continue;

                if (GameState.stage == 15)
                    if (SND_CAPTURE != 0) continue;
            }
            s.updateScreenPos(cursorX2, cursorY2);
            if (s.visible || s.kind == 2) {
                // Render mode 2 sprites are drawn at once, so they end up beneath everything in
                // the sorted list drawn later.
                if (s.renderMode == 2) {
                    s.draw(screenGraphics, cursorX2, cursorY2);
                } else {
                    // A kind-2 sprite is placed at the player's screen position, raised one pixel
                    // when Unit.lowered; its computed position goes to oX/oY for the shadow.
                    if (s.kind == 2) {
                        oX = s.screenX;
                        s.screenX = Sprite.playerScreenX;
                        oY = s.screenY;
                        s.screenY = Sprite.playerScreenY;
                        if (Unit.lowered)
                            s.screenY--;
                    }
                    // In game mode 2, the partner and any team-1 unit with a nonzero name index
                    // are left out of the draw list.
                    if (gameMode == 2 && s.kind == 0) {
                        Unit u = (Unit) s;
                        if (s == Sprite.partner ||
                                (u.team.id == 1 && u.nameIndex != 0)) continue;
                    }
                    // Insert into the draw list, ordered by screen Y
                    int j = 0;
                    // The scan stops at the first entry whose Y is not smaller, so a sprite lands
                    // before earlier entries of equal Y; inserting Y 20 into 10, 20, 30 gives j =
                    // 1.
                    for (; j < Sprite.drawCount && Sprite.drawList[j].screenY < s.screenY; j++) ;
                    for (int m = Sprite.drawCount; m > j; m--)
                        Sprite.drawList[m] = Sprite.drawList[m - 1];
                    Sprite.drawList[j] = s;
                    Sprite.drawCount++;
                }
            }
        }
        Sprite.shadow.screenX = oX;
        Sprite.shadow.screenY = oY;
        // Beyond either end, move the shadow before or after the kind-3 sprite in the draw order
        if (Sprite.shadow.posX > 135168 || Sprite.shadow.posX < -135168) {
            int ii = -1, h = -1;
            for (int m = 0; m < Sprite.drawCount; m++) {
                Sprite s = Sprite.drawList[m];
                if (s.kind == 3) ii = m;
                else if (s.kind == 2) h = m;
            }
            if (ii != -1 && h != -1) {
                // With kind 3 before kind 2, the entries from ii to h-1 shift one place later,
                // overwriting slot h, and the shadow takes slot ii; the other branch shifts the
                // entries down and puts the shadow at ii.
                if (ii < h) {
                    if (!Sprite.isShadowInFront()) {
                        for (int m = h; m > ii; m--) Sprite.drawList[m] = Sprite.drawList[m - 1];
                        Sprite.drawList[ii] = Sprite.shadow;
                    }
                } else {
                    if (Sprite.isShadowInFront()) {
                        for (int m = h; m < ii; m++) Sprite.drawList[m] = Sprite.drawList[m + 1];
                        Sprite.drawList[ii] = Sprite.shadow;
                    }
                }
            }
        }
        if (barVisible) {
            int hSide = GameState.homeTeam.leftSide ? 135168 : -135168;
            // The slider position moves linearly from slideFrom to slideTo as fontIndex goes from
            // barLeft to barLeft + 66; with barLeft 8 and fontIndex 41 it sits halfway.
            int hpx = Unit.slideFrom + (Unit.slideTo - Unit.slideFrom) * (fontIndex - barLeft) / 66;
            Sprite.slider.setAnimation(GameState.homeTeam.leftSide ? 33 : 34, true);
            // toIsoScreen leaves its result in cameraX/cameraY2, which are read straight back as
            // the slider's screen position.
            toIsoScreen(hSide, hpx, 0);
            Sprite.slider.screenX = cameraX;
            Sprite.slider.screenY = cameraY2;
            Sprite.slider.draw(screenGraphics, cursorX2, cursorY2);
        }
        // Rotating ring around the shadow's screen position
        if (GameState.isRingVisible()) {
            // The request flag is cleared on each frame the ring is drawn.
            GameState.ringRequested = false;
            int cx = Sprite.shadow.screenX - cursorX2 - GameState.ringRadius;
            // The ellipse is 2r wide and r high, centred on the shadow; with r = 20 its box starts
            // 20 pixels left and 10 up.
            int cy = Sprite.shadow.screenY - cursorY2 - (GameState.ringRadius >> 1);
            screenGraphics.setColor(0xFFEA00);
            screenGraphics.drawArc(cx, cy, GameState.ringRadius << 1, GameState.ringRadius, 0, 360);
            // A second arc, one pixel wider on each side, thickens the outline.
            screenGraphics.drawArc(cx - 1, cy, (GameState.ringRadius << 1) + 2, GameState.ringRadius, 0, 360);
            if (GameState.ringAngle < 354)
                screenGraphics.fillArc(cx, cy, GameState.ringRadius << 1, GameState.ringRadius, GameState.ringAngle, 5);
            // The wedge steps 20 degrees a frame, going 0, 20 … 340, then back to 0.
            GameState.ringAngle = GameState.ringAngle < 339 ? GameState.ringAngle + 20 : 0;
        }
        for (int i = 0; i < Sprite.drawCount; i++) {
            // Kind-2 sprites may first be drawn along their recorded trail
            if (Sprite.drawList[i].kind == 2 && (Sprite.trailEnabled && animating && Unit.active.team.control == 0 || bossActive2)) {
                Sprite.drawingTrail = true;
                Sprite s = Sprite.drawList[i];
                // Position and animation state are saved here so the sprite is drawn at its real
                // place after the trail passes.
                int posX = s.posX;
                int posY = s.posY;
                int posZ = s.posZ;
                int animFrame = s.animFrame;
                int animTick = s.animTick;
                // Trail type 7 draws no trail; each trail point holds x, y, z at trailStride ints
                // apart.
                for (int t = 0; t < Sprite.trailLength && Sprite.trailType != 7; t++) {
                    s.posX = Sprite.trail[t * Sprite.trailStride];
                    s.posY = Sprite.trail[t * Sprite.trailStride + 1];
                    s.posZ = Sprite.trail[t * Sprite.trailStride + 2];
                    if (Sprite.trailType == 9 && (Unit.active.flags & 4) != 0 || Sprite.trailType == 1 && (Unit.active.flags & 2) != 0
                            || Sprite.trailType == 2 && (Unit.active.flags & 2) != 0 || Unit.selected != null && (Unit.selected.flags & 0x10) != 0 || bossActive2) {
                        // The animation index counts down along the trail; with length 4, t = 0
                        // gives 8 and t = 3 gives 5 (or 4 and 1 with base 1).
                        s.setAnimation(5 + Sprite.trailLength - t - 1, true);
                    } else {
                        s.setAnimation(1 + Sprite.trailLength - t - 1, true);
                    }
                    s.updateScreenPos(cursorX2, cursorY2);
                    s.draw(screenGraphics, cursorX2, cursorY2);
                }
                s.posX = posX;
                s.posY = posY;
                s.posZ = posZ;
                s.setAnimation(0, true);
                // Frame and tick are restored after setAnimation(0), so the saved values are the
                // ones kept.
                s.animFrame = animFrame;
                s.animTick = animTick;
                s.updateScreenPos(cursorX2, cursorY2);
                Sprite.drawingTrail = false;
            }
            Sprite.drawList[i].draw(screenGraphics, cursorX2, cursorY2);
        }
        // A name tag is drawn for the focus unit only on stages 3 to 7 and in game types 5 to 10.
        if ((GameState.stage == 4 || GameState.stage == 5 || GameState.stage == 3 || GameState.stage == 7 || GameState.stage == 6) && GameState.gameType >= 5 && GameState.gameType < 11) {
            if (GameState.focusUnit != null) drawNameTag(GameState.focusUnit, false);
        }

        if (bossActive2) {
            Sprite.effect.draw(screenGraphics, cursorX2, cursorY2);
            Sprite.effect.animate();
            // Clearing bossActive2 also ends the effect-driven trail and the boss draw.
            if (Sprite.effect.finished) bossActive2 = false;
        }
        // Kind-2 sprites animate more often the faster they move
        if (paused2) {
            for (int i = 0; i < Sprite.count; i++) {
                Sprite s = Sprite.all[i];
                if (s.kind == 2) {
                    int spd = Math.abs(s.velX) + Math.abs(s.velY) + Math.abs(s.velZ);
                    if (spd > 1024) spd = 1024;
                    // Speed is capped at 1024, so tt runs from 10 down to -6; animation happens
                    // only when tt is below 8, meaning speed of at least 192.
                    int tt = 10 - (spd >> 6);
                    // One counter is shared by all kind-2 sprites; at speed 320, tt = 5 and the
                    // sprite animates on every sixth pass, while slower sprites never reset it.
                    if (chestTicks++ >= tt) {
                        if (tt < 8) {
                            chestTicks = 0;
                            s.animate();
                        }
                    }
                } else if (s.renderMode != 3) {
                    s.animate();
                }
            }
        }
        flushQueue();
        // The overlay is advanced and drawn on stages 12 to 15, on stage 1, or when overlayVisible
        // is set.
        if (GameState.stage > 11 && GameState.stage <= 15 || GameState.stage == 1 || GameState.overlayVisible) {
            Sprite.overlay.animate();
            Sprite.overlay.draw(screenGraphics, cursorX2, cursorY2);
        }
    }

    public static void drawNameTag(Unit u, boolean flag) {
        int itemY = u.screenY - cursorY2 - maxScore;
        // The tag drops 16 pixels when the focus unit's team has control 1 or flag is set; this
        // checks GameState.focusUnit, not u.
        if (GameState.focusUnit.team.control == 1 || flag) {
            itemY += 16;
        }
        if (!u.visible) return;
        int sw2 = measureText(cardNames[u.team.id][u.nameIndex], 2);
        // x is clamped so the text fits the 176-pixel width; a 40-pixel name at x 160 moves to
        // 136.
        int x = clamp(u.screenX - cursorX2, 0, 176 - sw2);
        // Two passes offset by (-1, -1) and (+1, +1) with last argument 6 sit under the main pass
        // drawn with 3.
        drawText(screenGraphics, cardNames[u.team.id][u.nameIndex], x - 1, itemY - 1, 2, 18, 6);
        drawText(screenGraphics, cardNames[u.team.id][u.nameIndex], x + 1, itemY + 1, 2, 18, 6);
        drawText(screenGraphics, cardNames[u.team.id][u.nameIndex], x, itemY, 2, 18, 3);
    }

    public void drawParticles() {
        SpriteSheet sprite = SpriteSheet.sheets[14];
        // The frame count comes from sheet 14's first animation entry, read as an unsigned byte.
        int frameCount = sprite.frameCounts[0] & 0xFF;
        for (int i = 0; i < 10; i++) {
            int idx = i << 2;
            // A negative first int marks a free slot, as set by resetParticles.
            if (particles[idx] >= 0) {
                int px = particles[idx + 2] - cursorX2;
                int py = particles[idx + 3] - cursorY2;
                // Only draw particles visible on screen
                if (px + 20 >= 0 && px - 20 <= 176 && py + 20 >= 0 && py - 20 <= 220) {
                    // For example, a slot value of 0x85 gives flip 2 and animation 5.
                    int flip = (particles[idx] & 0xC0) >> 6;
                    int anim = particles[idx] & 0x3F;
                    // The frame stops at the last one and is held there; it only advances while
                    // the particle is on screen.
                    if (particles[idx + 1] < frameCount - 1) {
                        particles[idx + 1]++;
                    }
                    sprite.drawFrame(screenGraphics, anim, particles[idx + 1], px, py, flip, 0, 0);
                }
            }
        }
    }

    public static void resetParticles() {
        // Only the first int of each slot is cleared; the old frame and position values stay in
        // place.
        for (int i = 0; i < 10; i++) particles[i * 4] = -1;
        for (int i = 0; i < 11; i++) {
            // Both teams are assumed to have 11 members each, and each has its effect slot
            // detached.
            GameState.homeTeam.members[i].effectSlot = -1;
            GameState.awayTeam.members[i].effectSlot = -1;
        }
    }

    private static void drawStatusBar() {
        // Draws frame 23 of sheet 4 at (8, 211).
        SpriteSheet.sheets[4].drawFrame(screenGraphics, 23, 0, 8, 211, 2, 0, 0);
    }
}
