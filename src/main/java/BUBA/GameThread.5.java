/*
 * Holds the whole game's state in static fields on a Canvas and Runnable, and supplies the
 * per-frame helpers that read and change that state. The helpers cover the dotted aim guide, four
 * button sprites, a small sprite cache, panel, box and bar drawing, wrapped text, clip handling,
 * the frame paint and time formatting. Button sprites must be loaded by loadSprites before
 * createButtons builds cells from them. setSpriteVariants, setLevelIndex and releaseButtons null
 * sprites so that the next loadSprites reloads them. Shared state such as needsRedraw,
 * handleLoading, barDrawn and the saved clip carries over from one call, or one frame, to the
 * next.
 */
package BUBA;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameThread extends Canvas implements Runnable {
    public static Thread gameThread;
    public static Graphics graphics;
    /**
     * Its parity picks the colour of the blinking line in paintScreen.
     */
    public static int animTick;
    public static int frameCounter;
    public static int cameraY;
    public static int[] itemValues;
    public static int currentScreen;
    public static int bonusPoints;
    public static byte[] dataBuffer;
    // 0 = text font, 1 = title font
    public static Sprite[] sprites = new Sprite[3];
    public static int stateTimer;
    public static byte gameState;
    public static final String deviceModel = new String("SonyEricssonK700i");
    public static String lastError = null;
    public static boolean isFlipped = false;
    public static Sprite currentPanel;
    public static Sprite bgSprite;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static int keyState;
    /**
     * When set, renderFrame and paintScreen repaint the whole background instead of only updating
     * sprites.
     */
    public static boolean needsRedraw;
    /**
     * paintScreen treats 0 as "redraw the background". After each paint it is copied from
     * handleStageClear, then forced to 0 while events are pending (unless it is 3) or a fade is
     * running.
     */
    public static int handleLoading;
    public static int handleStageClear;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static int menuTimer;
    public static boolean bubblesMoving;
    public static Sprite fontSprite;
    public static int gameMode;
    public static boolean leftPressed;
    public static int score;
    public static int bestScore;
    public static int scoreShown;
    public static int levelNumber;
    public static int levelTime;
    public static int shotCount;
    public static int shotsToDrop;
    public static int dropRows;
    public static int bubbleColors;
    public static int colorMask;
    public static int fieldTop;
    public static int fieldLeft;
    public static int fieldWidth;
    public static int fieldHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int rowCount;
    public static int columnCount;
    public static int rowOffset;
    public static int popCount;
    public static int fallCount;
    public static int launcherX;
    public static int launcherY;
    /**
     * Used as the aim guide's origin row instead of launcherY while altLauncherTimer is positive.
     */
    public static int altLauncherY;
    // Aim angle, fixed-point (16 fractional bits)
    public static int angle;
    public static int aimFrame;
    public static Cell cursorCell;
    /**
     * updateButtons compares it with maxDistance to pick state 1 (beyond) or 2 for the second
     * button.
     */
    public static int shotDistance;
    public static int bottomWall;
    public static int countdown;
    public static short[] textTable;
    /**
     * Integer part of angle plus 512, passed to directionX and directionY.
     */
    public static int aimDirection;
    public static int aimColor;
    /**
     * When false, updateAimGuide hides every guide dot.
     */
    public static boolean aimVisible;
    /**
     * 0 or 1, switched by keys 42 and 43. Style 1 shows up to 10 dots, style 0 only 2.
     */
    public static int aimStyle;
    /**
     * Incremented on every updateAimGuide call; its value modulo the phase count slides the dots
     * along the line.
     */
    public static int aimTick;
    // Cells used as the dots of the aim guide
    static Cell[] bubbles = new Cell[10];

    public static Sprite spriteA;
    public static Cell btnPlay;
    /**
     * The first button's animation state. createButtons passes the old value to allocSprite and
     * then resets it to 0.
     */
    public static int leftX;
    public static int playSpriteFrame;
    public static boolean flagA;
    public static int btnPlayX;
    public static int btnPlayY;
    public static Sprite spriteB;
    public static Cell btnMenu;
    /**
     * The second button's state, kept at 1, 2 or 3 by updateButtons.
     */
    public static int menuState;
    public static int menuSpriteFrame;
    public static boolean flagB;
    public static int btnMenuX;
    public static int btnMenuY;
    public static Sprite spriteC;
    public static Cell btnSound;
    /**
     * Frame used for the third button sprite; setLevelIndex changes it.
     */
    public static int highlightY;
    public static int btnSoundX;
    public static int btnSoundY;
    public static Sprite spriteD;
    public static Cell btnQuit;
    public static int endY;
    public static int btnQuitX;
    public static int btnQuitY;
    /**
     * Threshold for shotDistance in updateButtons.
     */
    public static final int maxDistance = scaleTo11(6000);
    /**
     * Parallel to spriteCacheIds. clearSpriteCache marks a slot free by setting its id to -1.
     */
    static Sprite[] spriteCache = new Sprite[18];
    static int[] spriteCacheIds = new int[18];
    // drawWrappedText line-end offsets scratch
    static short[] lineEnds = new short[150];
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipW;
    public static int savedClipH;
    /**
     * Width already filled by drawProgressBar, so later calls only draw the new part.
     */
    public static int barDrawn;
    static Image[] iconImages = new Image[2];
    static boolean[] imageLoaded = new boolean[2];
    public static int fadeAlpha;
    public static int menuLeft;
    public static int menuRightMargin;
    public static byte[] levelRows;
    public static int levelIndex;
    public static int altLauncherTimer;
    static byte[] digitBuffer = new byte[6];
    /**
     * When it is 9, releaseButtons keeps the third sprite and its cell.
     */
    public static int resultStage;
    public static int fadeFrames;
    public static int lastResourceSize;

    // Lays out the dotted aim guide from the launcher along the aim direction,
    // bouncing off the side walls and stopping at the first obstacle.
    public static final void updateAimGuide() {
        // Key 42 selects the short guide and key 43 the long one; either change forces a full
        // redraw.
        if (isKeyPressed(42)) {
            aimStyle = 0;
            needsRedraw = true;
        }
        if (isKeyPressed(43)) {
            aimStyle = 1;
            needsRedraw = true;
        }
        aimDirection = (angle >> 16) + 512;
        if (aimColor != aimFrame) {
            // Caps the colour at 8, so aimFrame values above 8 all share colour 8.
            aimColor = aimFrame < 8 ? aimFrame : 8;
        }
        int dirX = directionX(aimDirection);
        int dirY = directionY(aimDirection);
        int startDistance = aimStyle == 1 ? 30 : 30;
        int spacing = aimStyle == 1 ? 15 : 15;
        int maxDots = aimStyle == 1 ? 10 : 2;
        int phases = aimStyle == 1 ? 5 : 5;
        // With spacing 15 and 5 phases, tick 7 gives 15*(7%5)/5 = 6, so every dot starts 6 pixels
        // further out than at phase 0.
        int phaseOffset = spacing * (aimTick % phases) / phases;
        aimTick++;
        int originY;
        if (altLauncherTimer > 0) {
            originY = altLauncherY;
        } else {
            originY = launcherY;
        }
        // Positions are 16.16 fixed point, so x >> 16 below is the pixel column. The guide starts
        // 18 pixels above the launcher row.
        int x = (launcherX << 16) + (startDistance + phaseOffset) * dirX;
        int y = (originY - 18 << 16) + (startDistance + phaseOffset) * dirY;
        int stepX = dirX * spacing;
        int stepY = dirY * spacing;
        boolean stopped = false;
        // Walks all 10 cells on every call, so cells past the stopping point or past maxDots are
        // always hidden.
        for (int dot = 0; dot < 10; dot++) {
            if (!stopped && aimVisible) {
                // Mirror the guide at the side walls
                if (x < BattleUnit.leftWall) {
                    x += 2 * (BattleUnit.leftWall - x);
                    stepX *= -1;
                } else if (x > BattleUnit.rightWall) {
                    x -= 2 * (x - BattleUnit.rightWall);
                    stepX *= -1;
                }
                // Reaching maxDots also counts as stopping, so once one dot fails the test every
                // later dot is hidden.
                if (!BattleUnit.isBlocked(x, y) && !hitsBubble(x, y) && dot < maxDots) {
                    setSpritePos(bubbles[dot], x >> 16, y >> 16);
                    setCellColor(bubbles[dot], aimColor);
                    setCellVisible(bubbles[dot], true);
                    x += stepX;
                    y += stepY;
                } else {
                    stopped = true;
                    setCellVisible(bubbles[dot], false);
                }
            } else {
                setCellVisible(bubbles[dot], false);
            }
        }
    }

    // Empty hook.
    public static final void aimGuideHook() {}

    // Empty hook.
    public static final void aimGuideDrawHook() {}

    public static final void loadSprites() {
        // Loads only sprites that are still null, so a sprite dropped by setSpriteVariants or
        // setLevelIndex is loaded again here. The variant flags choose between the resource ids.
        if (spriteA == null) {
            spriteA = loadSprite(GameThread.flagA ? 77 : 74, playSpriteFrame);
        }
        if (spriteB == null) {
            spriteB = loadSprite(GameThread.flagB ? 75 : 76, menuSpriteFrame);
        }
        if (spriteC == null) {
            // Outside mode 3, the third sprite is read without the unlock step and given an
            // explicit frame range instead.
            if (gameMode == 3) {
                spriteC = loadSprite(79, highlightY);
            } else {
                spriteC = readSprite(79, highlightY, false);
                spriteC.setFrameRange(highlightY, 0, 11, -1);
            }
        }
        if (spriteD == null) {
            spriteD = loadSprite(80, endY);
        }
        // All four buttons share one anchor point: x 88 is the middle of the 176-pixel screen
        // width and 220 is its bottom edge.
        btnPlayX = 88;
        btnPlayY = 220;
        btnMenuX = 88;
        btnMenuY = 220;
        btnSoundX = 88;
        btnSoundY = 220;
        btnQuitX = 88;
        btnQuitY = 220;
    }

    public static final void createButtons() {
        // allocSprite receives the old leftX before it is reset to 0, and the frame is then set
        // with the new value. The second button below follows the same order with menuState and 2.
        btnPlay = allocSprite(spriteA, playSpriteFrame, 0, 0, leftX, 1, 2, true, false, -1, -1, 0);
        leftX = 0;
        setSpriteFrame(btnPlay, leftX, 2);
        setSpriteJumpFrame(btnPlay, 25);
        btnMenu = allocSprite(spriteB, menuSpriteFrame, 0, 0, menuState, 1, 2, true, false, -1, -1, 0);
        menuState = 2;
        setSpriteFrame(btnMenu, menuState, 2);
        btnSound = allocSprite(spriteC, highlightY, 0, 0, 0, 1, 2, true, false, -1, -1, 0);
        setSpriteJumpFrame(btnSound, 46);
        btnQuit = allocSprite(spriteD, endY, 0, 0, 0, 3, 2, true, false, -1, -1, 0);
        // Clearing countdown stops updateButtons from replaying the first button's frame 8.
        countdown = 0;
    }

    public static final void releaseButtons() {
        spriteA = null;
        spriteB = null;
        btnPlay = null;
        btnMenu = null;
        // The third sprite survives a release while resultStage is 9, so loadSprites will not
        // reload it then.
        if (resultStage != 9) {
            spriteC = null;
            btnSound = null;
        }
        spriteD = null;
        btnQuit = null;
    }

    // Switches the sprite variants; a changed variant drops the loaded sprite
    // so that it is loaded again.
    public static final void setSpriteVariants(boolean a, boolean b) {
        if (GameThread.flagA != a) {
            spriteA = null;
            GameThread.flagA = a;
        }
        if (GameThread.flagB != b) {
            spriteB = null;
            GameThread.flagB = b;
        }
    }

    // Picks the button sprite frames; a changed frame drops the loaded sprite.
    public static final void setLevelIndex(int baseA, int altA, int baseC) {
        // The second button uses the same altA/baseA pair, chosen by flagB.
        int targetA = GameThread.flagA ? altA : baseA;
        if (playSpriteFrame != targetA) {
            spriteA = null;
            playSpriteFrame = targetA;
        }
        int targetB = GameThread.flagB ? altA : baseA;
        if (menuSpriteFrame != targetB) {
            spriteB = null;
            menuSpriteFrame = targetB;
        }
        if (highlightY != baseC) {
            spriteC = null;
        }
        // Assigned after the comparison, so the third sprite is dropped only when the frame really
        // changes.
        highlightY = baseC;
    }

    public static final void layoutButtons() {
        drawRowSetup(128);
        setSpriteFrameFull(btnPlay, 1, 1, true, leftX, 2, 0);
        setSpriteFrameFull(btnMenu, 0, 1, true, menuState, 2, 0);
        int btnOffset = 0;
        if (gameMode == 3) {
            // Scales the attack count into a frame offset. For example, 3 attacks with 6 rows give
            // 3*4/6 = 2, so the third button shows frame 6 in state 2.
            btnOffset = BattleUnit.attackCount * 4 / levelRows[levelIndex];
        }
        setSpriteFrameFull(btnSound, 4 + btnOffset, 1, true, 0 + btnOffset, 2, 0);
    }

    public static final void updateButtons() {
        // While bubbles move, nothing is updated, not even the button positions.
        if (bubblesMoving) {
            return;
        }

        if (countdown > 0 && hasPendingAction()) {
            setSpriteFrameFull(btnPlay, 8, 2, true, leftX, 2, 0);
        }

        if (BattleUnit.battleOver) {
            int defeatFlags = BattleUnit.hitStreak;
            int defeatStage = BattleUnit.missStreak;
            // hitStreak of 4 or more shows frame 10, 3 shows 9 and 2 shows 8. Only when it is
            // below 2, no unit is out of range and missStreak is at least 4 does the miss branch
            // pick frames 6, 5 or 4.
            if (defeatFlags >= 2) {
                int finalFrame;
                if (defeatFlags >= 4) {
                    finalFrame = 10;
                } else if (defeatFlags >= 3) {
                    finalFrame = 9;
                } else {
                    finalFrame = 8;
                }
                setSpriteFrameFull(btnMenu, finalFrame, 1, true, menuState, 2, 0);
            } else if (BattleUnit.outOfRangeCount == 0 && defeatStage >= 4) {
                int segFrame;
                if (defeatStage >= 6) {
                    segFrame = 6;
                } else if (defeatStage >= 5) {
                    segFrame = 5;
                } else {
                    segFrame = 4;
                }
                setSpriteFrameFull(btnMenu, segFrame, 1, true, menuState, 2, 0);
            }
        }

        // Restart the second button's animation when its state changes.
        int wantMenu = BattleUnit.outOfRangeCount > 0 ? 3 : shotDistance > maxDistance ? 1 : 2;
        if (wantMenu != menuState) {
            menuState = wantMenu;
            // Restarting from frame 1 makes the new state's animation play from its start rather
            // than mid-cycle.
            btnMenu.frame = 1;
            setSpriteAnimRange(btnMenu, menuState, 2);
        }

        setSpritePos(btnPlay, btnPlayX, btnPlayY);
        setSpritePos(btnMenu, btnMenuX, btnMenuY);
        setSpritePos(btnSound, btnSoundX, btnSoundY);
        setSpritePos(btnQuit, btnQuitX, btnQuitY);
    }

    // Switches the button frames between their two looks.
    public static final void showButtonHints(boolean on) {
        // With hints on, the frames are 11, 6 and 9. With hints off, the second and first buttons
        // go back to 7 and 4, and the third button keeps whatever frame it had.
        setSpriteFrameFull(btnMenu, on ? 11 : 7, 2, true, menuState, 2, 0);
        setSpriteFrameFull(btnPlay, on ? 6 : 4, 2, true, leftX, 2, 0);
        if (on) {
            setSpriteFrameFull(btnSound, 9, 2, true, 0, 2, 0);
        }
    }

    // True while the first button is in state 0.
    public static final boolean hasPendingAction() {
        return btnPlay != null && btnPlay.state == 0;
    }

    // True while the second button shows its current state.
    public static final boolean isSecondButtonActive() {
        return btnMenu != null && btnMenu.state == menuState;
    }

    public static final void clearSpriteCache() {
        // Sets every id to -1 so that no id matches a freed slot, then asks for garbage
        // collection.
        for (int idx = 0; idx < 18; idx++) {
            spriteCache[idx] = null;
            spriteCacheIds[idx] = -1;
        }
        System.gc();
    }

    public static final Sprite getSprite(int id, boolean load) {
        // Both getters go through the cache with frame 0. The load flag becomes readSprite's
        // unlock argument.
        return loadCachedSprite(id, load, 0);
    }

    public static final Sprite getSpriteOrLoad(int id) {
        return loadCachedSprite(id, true, 0);
    }

    public static final Sprite loadCachedSprite(int id, boolean load, int frame) {
        // Return a cached instance when available.
        Sprite cached = findCachedSprite(id);
        if (cached != null) {
            return cached;
        }

        // A read that fails returns null, and that null is still stored under its id in a free
        // slot.
        Sprite sprite = readSprite(id, frame, load);

        // Store it in the first free slot, searching from slot 16 down.
        int slot = 17;
        while (slot-- > 0) {
            if (spriteCacheIds[slot] == -1) {
                spriteCacheIds[slot] = id;
                spriteCache[slot] = sprite;
                return sprite;
            }
        }

        // With no free slot, the sprite is returned uncached and is read again on the next
        // request.
        return sprite;
    }

    public static final void evictSprite(int id) {
        // Clears every slot holding the id, not only the first one.
        for (int slot = 0; slot < 18; slot++) {
            if (spriteCacheIds[slot] == id) {
                spriteCache[slot] = null;
                spriteCacheIds[slot] = -1;
            }
        }
    }

    public static final Sprite findCachedSprite(int id) {
        // Returns cached sprite or null.
        for (int slot = 0; slot < 18; slot++) {
            // Scans from slot 0, so the lowest slot with the id wins.
            if (spriteCacheIds[slot] == id) {
                return spriteCache[slot];
            }
        }
        return null;
    }

    public static final Sprite loadSprite(int id) {
        return readSprite(id, 0, true);
    }

    public static final Sprite loadSprite(int id, int frame) {
        return readSprite(id, frame, true);
    }

    public static final Sprite readSprite(int id, int frame, boolean unlock) {
        // Load a sprite from the resource stream; null when loading fails.
        Sprite sprite = new Sprite();
        try {
            InputStream in = openResourceStream(id);
            // The byte count is lastResourceSize, read after openResourceStream has been called.
            sprite.load(in, 0, lastResourceSize);
            in.close();

            // With unlock, the frame range is fixed to this frame and the image reference is
            // dropped after loading.
            if (unlock) {
                sprite.setFrameRange(frame, 0, -1, -1);
                sprite.image = null;
            }
            sprite.setFrameIndex(frame);
        } catch (Exception ex) {
            // Any exception, including one from a missing stream, turns into a null result.
            sprite = null;
        }
        return sprite;
    }

    public static final Sprite loadSpriteUncached(int id, boolean unlock) {
        return readSprite(id, 0, unlock);
    }

    public static final void drawSprite(int id, Graphics g, int variant, int frame, int x, int y) {
        // Uses the cached instance for variant 0; otherwise loads a fresh copy.
        Sprite sprite = findCachedSprite(id);
        // A non-zero variant always reads a fresh copy on each call and never touches the cache.
        if (sprite == null || variant != 0) {
            Sprite temp = loadSpriteUncached(id, false);
            temp.showBox = true;
            temp.clearCaches = true;
            temp.setFrameIndex(variant);
            sprite = temp;
        }
        sprite.drawFrame(g, frame, x, y);
    }

    public static final void scrollCamera(int dx) {
        // Moves the camera up by dx, passing mode 3 to moveCamera.
        moveCamera(GameThread.cameraY - dx, 3);
    }

    public static final void drawHudIcons(Graphics g, int rightTextId, int leftTextId) {
        Sprite textSprite = sprites[0]; // text sprite
        textSprite.setMode(0);

        // A negative id skips that text. Both strings sit on row 219, one near the right edge and
        // one at x 1.
        if (rightTextId >= 0) {
            byte[] text = getSpriteData((short) rightTextId);
            textSprite.drawText(g, text, 175, 219, 36 | 4);
        }
        if (leftTextId >= 0) {
            byte[] text = getSpriteData((short) leftTextId);
            textSprite.drawText(g, text, 1, 219, 32 | 4);
        }
    }

    public static final void startLevel(int levelId, int captureY) {
        clearSpriteRefs();
        // backBuffer is stored as the first icon image only after drawScreen has run, and
        // needsRedraw makes the next frame repaint everything.
        readSlot(0, levelId);
        drawScreen(captureY);
        iconImages[0] = backBuffer;
        needsRedraw = true;
    }

    public static final void startStage(int tower) {
        // Stages are levels captured with mode 4.
        startLevel(tower, 4);
    }

    public static final void resetState() {
        handleInput(0);
        updateAllSprites();
    }

    public static final void renderFrame(boolean flush) {
        if (needsRedraw) {
            // The full repaint happens only on redraw frames. The flush flag then adds the HUD
            // texts 1590 on the right and 1588 on the left.
            resetClipAndRefresh();
            if (flush) {
                drawHudIcons(graphics, 1590, 1588);
            }
        }

        applySpriteMoves();
        clearLayers();

        setClipFullScreen();
        // drawSlot is told whether this frame was a full redraw.
        drawSlot(0, needsRedraw);
    }

    public static final void drawPanel(Graphics g, int x, int y, int w, int h) {
        // Draws a panel with an 8px sprite border.
        Sprite spr = getSpriteOrLoad(64);

        // Top and bottom edges with the filled middle.
        drawBox(g, x + 8, y, w - 16, h);

        // Example with x 0, y 0, w 40, h 30: drawBox covers x 8 to 32. innerH is 14, so there is
        // one side segment with offset 6, drawn at y 14 and ending at the bottom corner's y 22.
        // The edge piece at y 8 covers the leftover gap.
        int rightX = x + w - 8;
        int bottomY = y + h - 8;
        int innerH = h - 16;

        // Draw the four corners.
        spr.drawFrame(g, 0, x, y);
        spr.drawFrame(g, 2, rightX, y);
        spr.drawFrame(g, 5, x, bottomY);
        spr.drawFrame(g, 7, rightX, y + h - 8);

        // Draw the side edges.
        spr.drawFrame(g, 3, x, y + 8);
        spr.drawFrame(g, 4, rightX, y + 8);

        int segments = innerH / 8;
        if (segments > 0) {
            int offset = innerH % 8;
            for (int i = 0; i < segments; i++) {
                int yPos = y + 8 + offset;
                spr.drawFrame(g, 3, x, yPos);
                spr.drawFrame(g, 4, rightX, yPos);
                offset += 8;
            }
        }
    }

    public static final void drawBox(Graphics g, int x, int y, int w, int h) {
        // Draws the top and bottom edges and fills the area between them.
        Sprite spr = getSpriteOrLoad(64);

        // The bottom strip starts 8 pixels above the box bottom, so h should be at least 16 for
        // the strips not to overlap.
        int bottomY = y + h - 8;

        spr.drawFrame(g, 1, x, y);
        spr.drawFrame(g, 6, x, bottomY);

        int segments = w / 8;
        if (segments > 0) {
            // Starting at the remainder makes the last tile end exactly at x + w. For w 20 the
            // tiles go at x+4 and x+12, and the first tile at x fills the gap.
            int offset = w % 8;
            for (int i = 0; i < segments; i++) {
                int xPos = x + offset;
                spr.drawFrame(g, 1, xPos, y);
                spr.drawFrame(g, 6, xPos, bottomY);
                offset += 8;
            }
        }

        // Fill the middle.
        g.setColor(0xFFC93A);
        g.fillRect(x, y + 8, w, h - 16);
    }

    public static final void drawHorizontalLine(int y, int color) {
        graphics.setColor(color);
        // Spans the full 176-pixel screen width.
        graphics.drawLine(0, y, 176, y);
    }

    public static final int drawWrappedText(Sprite fontSpr, Graphics g, byte[] text, int x, int y, int align, int startLine, int maxLines) {
        // Splits the text at '\n', aligns the block vertically and draws the
        // lines from startLine on that lie near the clip. Returns the line count.
        int lines = 0;
        short len = (short) text.length;
        short[] breaks = lineEnds;
        for (short i = 0; i < len; i++) {
            if (text[i] == '\n') {
                breaks[lines++] = i;
            }
        }
        // The text end closes the last line, so a text without newlines still counts as one line.
        breaks[lines++] = len;
        int shown = lines < maxLines ? lines : maxLines;

        // Line pitch is the font's line height plus the low byte of the first frame's height.
        int lineH = fontSpr.getLineHeight() + (fontSpr.frameHeights[0] & 0xFF);
        if ((align & Graphics.BOTTOM) != 0) {
            // The shift uses the shown line count. For example, 3 lines of pitch 12 move up 24 for
            // BOTTOM or 12 for VCENTER, so the block ends at or centres on y.
            y -= lineH * (shown - 1);
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= (lineH * (shown - 1)) >> 1;
        }

        int end = startLine + maxLines;
        if (end > lines) {
            end = lines;
        }

        // Only lines whose y lies strictly between one pitch above the clip top and one pitch
        // below the clip bottom are drawn. y still advances for skipped lines.
        int clipTop = g.getClipY() - lineH;
        int clipBottom = clipTop + g.getClipHeight() + (lineH << 1);
        for (int i = startLine; i < end; i++) {
            Sprite.clipStart = i > 0 ? breaks[i - 1] + 1 : 0;
            Sprite.clipEnd = breaks[i];
            if (y > clipTop && y < clipBottom) {
                fontSpr.drawText(g, text, x, y, align);
            }
            y += lineH;
        }
        // Resetting the range to -1 lets later drawText calls draw whole strings again.
        Sprite.clipStart = -1;
        Sprite.clipEnd = -1;
        // Returns the total number of lines in the text, not the number drawn.
        return lines;
    }

    public static final int drawText(Sprite fontSpr, Graphics g, byte[] text, int x, int y, int align) {
        return drawWrappedText(fontSpr, g, text, x, y, align, 0, 99);
    }

    public static final void setClipFullScreen() {
        graphics.setClip(0, 0, 176, 220);
    }

    public static final void setClipBelowStatus() {
        // Starts the clip at row 17, below the status row.
        graphics.setClip(0, 17, 176, 220);
    }

    // Paired save/restore of the clip rect.
    public static final void saveClip() {
        // There is a single save slot, so nested save/restore pairs overwrite each other.
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipW = graphics.getClipWidth();
        savedClipH = graphics.getClipHeight();
    }

    public static final void restoreClip() {
        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // Redraws the background over the whole screen.
    public static final void resetClipAndRefresh() {
        graphics.setClip(0, 0, 176, 220);
        drawBackBuffer();
    }

    // Redraws the background inside the given rect below the status row;
    // the clip stays on that rect.
    public static final void setClipRegion(int x1, int y1, int w2, int h) {
        graphics.setClip(0, 17, 176, 220);
        // The clip becomes the intersection of the given rect with the area below the status row.
        graphics.clipRect(x1, y1, w2, h);
        drawBackBuffer();
    }

    public static final void drawScore(Graphics g, int textId, int y) {
        // Resets the clip first, so the text is never cut by an earlier clip.
        g.setClip(0, 0, 176, 220);
        Sprite text = sprites[1];
        text.setMode(1);
        byte[] tmpl = getSpriteData(textId);
        // Anchor 3 is HCENTER|VCENTER, so the text is centred on x 88.
        text.drawText(g, tmpl, 88, y, 3);
    }

    public static final void drawHeader(Graphics g, int textId) {
        // Headers are score-style texts centred on row 18.
        drawScore(g, textId, 18);
    }

    public static final void drawProgressBar(Graphics g, int cx, int y, int maxW, int w, boolean firstTime2) {
        // Draws the whole bar on the first call; later calls only extend the
        // fill from the last drawn width.
        Sprite spr = getSpriteOrLoad(65);
        if (w > maxW) {
            w = maxW;
        }
        // The bar is centred on cx: caps are drawn at x0 and x0 + maxW, and frame 4 is drawn once
        // per pixel as the empty track.
        int x0 = cx - (maxW >> 1);
        if (firstTime2) {
            spr.drawFrame(g, 0, x0, y);
            spr.drawFrame(g, 1, x0 + maxW, y);
            for (int xi = 0; xi < maxW; ++xi) {
                spr.drawFrame(g, 4, x0 + xi, y);
            }
            barDrawn = 0;
        }
        // Only columns from barDrawn up to w are filled. For example, barDrawn 40 and w 55 draw
        // columns 40 to 54 and place the end marker at 55.
        for (int xi = barDrawn; xi < w; ++xi) {
            spr.drawFrame(g, 3, x0 + xi, y);
        }
        spr.drawFrame(g, 2, x0 + w, y);
        barDrawn = w;
    }

    public static final void drawPowerBar(int need, int max, boolean redraw, boolean color) {
        int bY = color ? 209 : 209;
        // The fill is scaled to the 158-pixel bar less 2. For example, need 50 of max 100 gives
        // 158*50/100 - 2 = 77.
        int barW = 158 * need / max - 2;
        drawProgressBar(graphics, 88, bY, 158, barW, redraw);
    }

    public static final void paintScreen() {
        // A frame that needs the background repainted skips the battle update, sprite moves, menu
        // and dialog.
        if (GameThread.needsRedraw || GameThread.handleLoading == 0) {
            setClipBelowStatus();
            drawBackBuffer();
        } else {
            BattleUnit.update();
            applySpriteMoves();
            flushSpriteDirty();
            updateMenu();
            drawDialog();
        }

        // Blinking line while the left key is held.
        if (leftPressed && !bubblesMoving) {
            setClipBelowStatus();
            graphics.setColor((animTick & 1) == 0 ? 0x00FF00 : 0xFFFFFF);
            graphics.drawLine(menuLeft + 1, bottomWall, 176 - menuRightMargin - 1, bottomWall);
        }

        drawHud();

        updateDefeatAnimation();

        BattleUnit.drawAll();

        clearStage();
        updatePause();

        // Layers are pushed and cleared from 3 down to 0.
        byte ops = 4;
        while (ops > 0) {
            ops--;
            pushState(ops);
            clearLayer(ops);
        }

        drawDialogSprite();

        repaintIfDirty();
        // Sets up the next frame's choice between a full repaint and an update.
        GameThread.handleLoading = GameThread.handleStageClear;
        if (BattleUnit.pendingEvents > 0 && GameThread.handleLoading != 3) {
            GameThread.handleLoading = 0;
        }
        if (GameThread.fadeAlpha > 0) {
            GameThread.handleLoading = 0;
        }
    }

    public static final void formatMinutes(int totalSeconds, byte[] out) {
        // Fills out[0..4] with "MM:SS".
        if (out.length < 5) {
            return;
        }
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        // Example: 754 seconds give 12 minutes 34 seconds, so the buffer reads "12:34". From 100
        // minutes up, only the last two digits are kept.
        int mt = minutes / 10;
        out[0] = (byte) (0x30 + mt % 10);
        out[1] = (byte) (0x30 + minutes % 10);
        out[2] = 0x3A;
        out[3] = (byte) (0x30 + (seconds / 10) % 10);
        out[4] = (byte) (0x30 + seconds % 10);
    }

    public static final void formatTime(int totalSeconds, byte[] out) {
        // Fills out[0..7] with "HH:MM:SS" for the given elapsed seconds. Caller
        // provides the 8-byte buffer.
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - hours * 3600) / 60;
        int seconds = totalSeconds % 60;
        // Example: 3725 seconds give 1 hour, 2 minutes and 5 seconds, so the buffer reads
        // "01:02:05". From 100 hours up, only the last two hour digits are kept.
        int ht = hours / 10;
        out[0] = (byte) (0x30 + ht % 10);
        out[1] = (byte) (0x30 + hours % 10);
        out[2] = 0x3A;
        out[3] = (byte) (0x30 + (minutes / 10) % 10);
        out[4] = (byte) (0x30 + minutes % 10);
        out[5] = 0x3A;
        out[6] = (byte) (0x30 + (seconds / 10) % 10);
        out[7] = (byte) (0x30 + seconds % 10);
    }

    public static final void shakeScreen() {
        // On even fadeFrames the origin moves by -2,-2 relative to the current translation; odd
        // frames leave it alone. needsRedraw forces a full repaint either way.
        if ((GameThread.fadeFrames & 1) == 0) {
            graphics.translate(-2, -2);
        } else {
            graphics.translate(0, 0);
        }
        GameThread.needsRedraw = true;
    }

    // Moves x so that an image centred on it stays inside the side margins.
    public static final int clampImageX(Image img, int x, int margin) {
        int width = img.getWidth();
        // Example with width 40, x 10 and margin 4: the left edge is -10, so x moves right by 14
        // to 24, placing the left edge at 4. Overflow past 176 - margin on the right is pulled
        // back the same way.
        int left = x - (width >> 1);
        int right = left + width;
        int innerRight = 176 - margin;
        if (left < margin) {
            x += margin - left;
        } else if (right > innerRight) {
            x -= right - innerRight;
        }
        return x;
    }
}
