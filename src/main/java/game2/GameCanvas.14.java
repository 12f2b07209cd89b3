/*
 * Draws parts of the game screen onto the shared static Graphics `main`: a sliding banner, the
 * power bar and status text, a dialog sprite, icons cut from vertical image strips, an intro page
 * and two team pages timed by GameState.timer, soft-key bars and a slide badge. Nearly all state
 * is in static fields, so counters such as animFrame, blinkFrame, animating, bestRun and dashTicks
 * carry over between calls, and each call draws one frame. buildIcons renders two tile icons into
 * the off-screen images cursorImage5 and smallCursorImage, and drawArrowIconAt and
 * drawSelectedFrame later cut rows from those, so buildIcons has to run first. Most helpers set a
 * clip rectangle and then draw a whole strip image shifted up, so that only one cell shows.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public static long tickCount = 0L;
    public static long startTime = 0L;
    /**
     * Screen selector read here: 2 switches drawButtonIcon to character sprites, 4 enables
     * drawSlideBadge, and 9 stops drawSoftKeys from filling its black bars.
     */
    public static int screenState = 1;
    public static int screenParam = 0;
    public static boolean running = true;
    /**
     * Target of almost every drawing call in this class; a draw method leaves its last clip and
     * colour on it.
     */
    private static Graphics main;
    public static boolean pause;
    static boolean redrawPending;
    public static String[] strings;
    static int menuIndex;
    static Image bufferImage;
    static int menuIndex2;
    static int counter;
    public static int cameraX3;
    private static int[] tempValues = new int[4];
    public static int actualScreen;
    public static int scrollOffset = 0;
    private static Sprite activeSprite;
    private static SpriteSheet dialog;
    private static Image hudImage;
    private static Image buttonImage2;
    private static Image imgDoor;
    private static Image cursorImage4;
    private static Image cloudImage;
    private static Image arrowImage;
    private static Image bannerImage3;
    private static Image cursorImage5;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image cursorImage2;
    private static Image panelImage;
    private static Image smallCursorImage;
    private static Image cursorImage;
    private static Image buttonImage;
    private static Image imgButton;
    private static Image flagImage;
    private static Image barrelImage;
    private static Image overlayImage;
    private static Image bannerImage;
    private static Image bannerImage2;
    static Graphics g;
    static Graphics g2;
    public static int softKeyMode = 0;
    private static boolean firstRun = false;
    static int stateTimer = 0;
    public static byte[] resourceData;
    private static boolean keyHeld = false;
    private static int clipHeight;
    private static int animDelay = 0;
    private static String infoText;
    public static int labelY = 0;
    private static boolean playerTurn = true;
    public static int animFrame = 0;
    public static int panelHeight;
    static int cursorX = 0;
    static int cursorY = 0;
    private static int frameCounter;
    /**
     * Two icon indices. When boardMode is 0 they go straight to the tile drawers; otherwise they
     * index into board, and the short found there is drawn.
     */
    private static int[] activeSides = new int[2];
    public static String[] levelNames = new String[2];
    public static final int[] specialIndices = {26, 195, 200, 201};
    public static int minutes;
    public static int seconds;
    public static int bestMinutes;
    public static int bestSeconds;
    private static int dashTicks;
    private static boolean dashing;
    private static boolean hasCursor;
    protected static int boxW;
    protected static int boxH;
    public static int followFrames;
    static int gridColumns = 4;
    static int gridRows = 5;
    public static boolean isAnimating = false;
    public static String dialogText = null;
    private static int boxX = 0;
    private static int barFillWidth;
    /**
     * Put back to 176 by drawDialogBox on every call made while the dialog sprite is not
     * animating.
     */
    private static int fadeAlpha = 176;
    /**
     * Tick at which the full-bar flash in drawStatusPanel2 ends; set to tickCount + 300 when the
     * flash starts.
     */
    public static long bestRun = 0L;
    public static boolean animating = false;
    private static boolean dialogEnabled = true;
    static String emptyText = null;
    public static int blinkFrame;
    public static int animIndex;
    public static int animFrameIndex;
    public static int anchorX;
    public static int anchorY;
    /**
     * Entry 2 serves as the line height for wrapped text and for centering captions, together with
     * charWidthTrim[2].
     */
    static byte[] charWidthBase = new byte[3];
    static byte[] charWidthTrim = new byte[3];
    public static int gameState;
    /**
     * Holds 100 records of six bytes. drawStatusPanel2 uses byte 2 as a team index and byte 1 as a
     * unit index, and treats only values below 11 as units.
     */
    private static byte[] boardData = new byte[600];
    static String[] playerNames = new String[2];
    public static String[][] cardNames = new String[2][21];
    public static byte[][] itemStats = new byte[2][8];
    /**
     * Two teams of 294 bytes, that is 21 records of 14 bytes; the team pages show byte 13 of each
     * unit's record.
     */
    public static byte[] itemData = new byte[588];
    /**
     * Maps activeSides entries to icon indices when boardMode is not 0.
     */
    private static short[] board = new short[58];
    private static int boardMode = 0;
    /**
     * When true, team page one shows team 0 and page two shows team 1; when false the order is
     * swapped.
     */
    public static boolean normalOrder = true;

    /**
     * Slides a 78x24 panel across the screen by GameState.timer. Ticks 0-4 move it left 30 px per
     * tick from 264, so it is still off-screen at first; ticks 5-14 hold it at 88; ticks 15-20
     * move it left again, ending at 88-150 = -62. Ticks 21-34 keep the last position, and from
     * tick 35 on drawStatsPanel draws instead.
     */
    private static void drawBanner() {
        if (GameState.timer < 35) {
            if (GameState.timer < 5) {
                boxX = 264 - GameState.timer * 30;
            } else if (GameState.timer < 15) {
                boxX = 88;
            } else if (GameState.timer < 21) {
                boxX = 88 - (GameState.timer - 15) * 30;
            }
            // During the hold the panel is skipped on two of every four ticks, so it blinks.
            if (GameState.timer > 5 && GameState.timer < 15 && GameState.timer % 4 < 2) {
                return;
            }
            // The clip and image are both centred on boxX; anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            main.setClip(boxX - 39, 80, 78, 24);
            main.drawImage(panelImage, boxX - 39, 80, 20);
        } else {
            drawStatsPanel();
        }

    }

    // Draws the power bar and the status text at the bottom of the screen
    private static void drawStatusPanel2() {
        // gameState 3 draws no status panel, and gameState 6 raises the whole panel by 20 px.
        if (gameState == 3) {
            return;
        }
        int yOffset = 0;
        if (gameState == 6) {
            yOffset = 20;
        }

        // Icon
        int iconIndex = 4;
        main.setClip(8, 191 - yOffset, dialog.widths[iconIndex], dialog.heights[iconIndex]);
        dialog.drawFrame(main, iconIndex, 8, 191 - yOffset, 0);

        // Progress bar
        int barIndex = 0;
        int barW = dialog.widths[barIndex];
        int barH = dialog.heights[barIndex];
        int barX = 9;
        int barY = 197 - yOffset;

        // The fill width is power out of 110 with integer division. For example, power 55 on a 60
        // px bar clips the bar frame to 30 px.
        barFillWidth = GameState.activePlayer.power * barW / 110;

        // Filled part of the bar
        main.setClip(barX, barY, barFillWidth, barH);
        dialog.drawFrame(main, barIndex, barX, barY, 0);

        // Detect when bar reaches max once
        if (!animating && GameState.activePlayer.power > 107) {
            animating = true;
            // Flash duration in ticks
            bestRun = tickCount + 300L;
        }

        if (animating) {
            if (tickCount < bestRun) {
                main.setClip(barX, barY, barW, barH);

                // Alternate colors by ticks
                if ((tickCount % 2L) == 0L) {
                    main.setColor(0x4C6FE0);
                } else {
                    main.setColor(0x01269D);
                }
                main.fillRect(barX, barY, barW, barH);
            } else {
                // When the flash window ends, power goes back to 0 and the latch is cleared, so
                // the bar empties and can trigger again later.
                animating = false;
                GameState.activePlayer.power = 0;
            }
        }

        // Status text; defaults to the text set by setStatusText
        String boxText = emptyText;
        boolean description_2 = false;
        if (Unit.selected != null) {
            description_2 = Unit.selected.status > 0;
        } else if (GameState.selectedUnit != null && GameState.selectedUnit.owner.id == 0) {
            description_2 = GameState.selectedUnit.status > 0;
        }

        // In phase 1 with subPhase below 4, and outside gameState 6 and 2, the text becomes the
        // name of the board entry at the two players' combined position. The index is capped at 99
        // so it stays within boardData's 100 records; for example, positions 40 and 70 give 109,
        // which is capped to 99.
        if (GameState.phase == 1 && GameState.subPhase < 4 && gameState != 6 && gameState != 2) {
            int iconSize = 6;
            int index = GameState.activePlayer.position + GameState.otherPlayer.position - 1;
            if (index > 99) {
                index = 99;
            }
            boolean status = false;

            boxText = (getItemName(index, boardData[index * iconSize + 2]));
            if (boardData[index * iconSize + 1] < 11) {
                status = GameState.teams[boardData[index * iconSize + 2]].units[boardData[index * iconSize + 1]].status == 1;
            }
        }

        // Centres the text over the bar: x is 8 plus half the bar width, and y is the bar's middle
        // shifted by the same yOffset.
        drawText(main, boxText, 8 + (barW >> 1), 196 + (barH >> 1) - yOffset + 1, 2, 18, 0);
    }

    /**
     * While enabled and animating, places dialogSprite relative to boxW/boxH, advances it one
     * frame and draws it. When the sprite reports finished, isAnimating is cleared, so later calls
     * only reset fadeAlpha.
     */
    private static void drawDialogBox() {
        if (dialogEnabled && isAnimating) {
            Sprite.dialogSprite.x = boxW + 88;
            Sprite.dialogSprite.y = (46) + boxH;
            Sprite.dialogSprite.update();
            Sprite.dialogSprite.draw(main, boxW, boxH);
            if (Sprite.dialogSprite.finished) {
                isAnimating = false;
            }

        } else {
            fadeAlpha = 176;
        }
    }

    /**
     * drawStatusPanel2 shows this text unless the phase-1 board name replaces it; null makes
     * drawText return 0 without drawing.
     */
    public static void setStatusText(String text) {
        emptyText = text;
    }

    // Icons are spread over several atlas images by index range, one 10 px row per icon
    private static void drawTileIcon(Graphics icons, int index, int x, int y) {
        int spriteW = 13, spriteH = 10;
        icons.setClip(x, y, spriteW, spriteH);
        // Only the first strip is offset by index + 1, so its row 0 is never shown. The other
        // strips start at row 0; for example, index 90 draws row 4 of buttonImage2, shifted up 40
        // px. Indices of 208 or more draw nothing.
        if (index < 86) {
            icons.drawImage(hudImage, x, y - (index + 1) * spriteH, 0);
        } else if (index < 106) {
            icons.drawImage(buttonImage2, x, y - (index - 86) * spriteH, 0);
        } else if (index < 126) {
            icons.drawImage(imgDoor, x, y - (index - 106) * spriteH, 0);
        } else if (index < 146) {
            icons.drawImage(cloudImage, x, y - (index - 126) * spriteH, 0);
        } else if (index < 166) {
            icons.drawImage(cursorImage4, x, y - (index - 146) * spriteH, 0);
        } else if (index < 184) {
            icons.drawImage(arrowImage, x, y - (index - 166) * spriteH, 0);
        } else if (index < 208) {
            icons.drawImage(bannerImage3, x, y - (index - 184) * spriteH, 0);
        }
    }

    /**
     * With the TOP flag the box moves up 5 px. Inside a 15x11 clip it draws a bottom line and a 2
     * px wide right-hand bar in the given colour.
     */
    private static void drawProgressBar(Graphics icons, int level, int x, int y, int color, int flags) {
        if ((flags & Graphics.TOP) != 0) {
            y -= 5;
        }
        icons.setClip(x, y, 15, 11);
        icons.setColor(color);
        icons.drawLine(x + 1, y + 10, x + 13, y + 10);
        icons.fillRect(x + 13, y + 1, 2, 10);
    }

    private static void drawFramedIcon(Graphics icons, int index, int x, int y) {
        // Resetting the clip to the full 176x220 screen lets the black backing and outline draw
        // outside any clip left by earlier calls. The 15x12 backing starts one pixel right and
        // down, so it shows as a shadow.
        icons.setClip(0, 0, 176, 220);
        icons.setColor(0x000000);
        icons.fillRect(x + 1, y + 1, 15, 12);
        icons.drawRect(x - 1, y - 1, 14, 11);
        drawTileIcon(icons, index, x, y);
    }

    private static void drawFrameOutline(Graphics icons, int index, int x, int y) {
        // Draws the same one-pixel border that drawFramedIcon puts around a 13x10 cell, without
        // drawing the icon.
        icons.setClip(x - 1, y - 1, 15, 12);
        icons.setColor(0x000000);
        icons.drawRect(x - 1, y - 1, 14, 11);
    }

    /**
     * Uses the same index ranges as drawTileIcon, but cuts 9x7 cells from a second set of strips.
     */
    private static void drawSmallTileIcon(Graphics icons, int index, int x, int y) {
        int spriteW = 9, spriteH = 7;
        icons.setClip(x, y, spriteW, spriteH);
        if (index < 86) {
            icons.drawImage(cursorImage, x, y - (index + 1) * spriteH, 0);
        } else if (index < 106) {
            icons.drawImage(buttonImage, x, y - (index - 86) * spriteH, 0);
        } else if (index < 126) {
            icons.drawImage(imgButton, x, y - (index - 106) * spriteH, 0);
        } else if (index < 146) {
            icons.drawImage(barrelImage, x, y - (index - 126) * spriteH, 0);
        } else if (index < 166) {
            icons.drawImage(flagImage, x, y - (index - 146) * spriteH, 0);
        } else if (index < 184) {
            icons.drawImage(overlayImage, x, y - (index - 166) * spriteH, 0);
        } else if (index < 208) {
            icons.drawImage(bannerImage, x, y - (index - 184) * spriteH, 0);
        }
    }

    /**
     * Row index comes from smallCursorImage, which buildIcons fills with exactly two 7 px rows, so
     * 0 and 1 are the rows it holds.
     */
    private static void drawSelectedFrame(Graphics icons, int index, int x, int y) {
        icons.setColor(0x000000);
        icons.drawRect(x - 1, y - 1, 10, 8);
        icons.setClip(x, y, 9, 7);
        icons.drawImage(smallCursorImage, x, y - index * 7, 0);
    }

    private static void drawArrowIcon(int index, int x, int y) {
        drawArrowIconAt(index, x, y, 0);
    }

    /**
     * cursorImage5 holds two 10 px rows built by buildIcons; the TOP flag lifts the icon 5 px, as
     * in drawProgressBar.
     */
    private static void drawArrowIconAt(int index, int x, int y, int flags) {
        if ((flags & Graphics.TOP) != 0) {
            y -= 5;
        }
        main.setClip(x, y, 13, 10);
        main.drawImage(cursorImage5, x, y - index * 10, 0);
    }

    /**
     * Does nothing in gameState 2. Each call allocates two new mutable images and draws the icons
     * for both activeSides entries into them, stacked one row apart. After the call g2 still
     * refers to smallCursorImage.
     */
    private static void buildIcons() {
        if (gameState == 2) {
            return;
        }

        cursorImage5 = Image.createImage(13, 20);
        g2 = cursorImage5.getGraphics();
        if (boardMode != 0) {
            drawTileIcon(g2, board[activeSides[0]], 0, 0);
            drawTileIcon(g2, board[activeSides[1]], 0, 10);
        } else {
            drawTileIcon(g2, activeSides[0], 0, 0);
            drawTileIcon(g2, activeSides[1], 0, 10);
        }

        smallCursorImage = Image.createImage(9, 14);
        g2 = smallCursorImage.getGraphics();

        // The dark fill fills in any pixels of the 9x14 image that the small icons leave
        // uncovered.
        g2.setColor(0x3A0D03);
        g2.setClip(0, 0, 9, 14);
        g2.fillRect(0, 0, 9, 14);

        if (boardMode != 0) {
            drawSmallTileIcon(g2, board[activeSides[0]], 0, 0);
            drawSmallTileIcon(g2, board[activeSides[1]], 0, 7);
        } else {
            drawSmallTileIcon(g2, activeSides[0], 0, 0);
            drawSmallTileIcon(g2, activeSides[1], 0, 7);
        }
    }

    /**
     * Frame 0 always uses markerSprite with animation 28, whatever the type. Otherwise, types 1
     * and 4 use the horizontal beam, 0, 5 and 6 the vertical beam, 2 the character sprite, and 3
     * or any other value defaultSprite. The sprite is advanced once per call before it is drawn.
     */
    private static void drawUnitSprite(int x, int y, int yOffset, int type, int frame) {
        Sprite unitS;
        if (frame == 0) {
            unitS = Sprite.markerSprite;
            unitS.setAnimation(28, false);
        } else if (type == 0) {
            unitS = Sprite.verticalBeamSprite;
            unitS.setAnimation(26, false);
        } else if (type == 1) {
            unitS = Sprite.horizontalBeamSprite;
            unitS.setAnimation(27, false);
        } else if (type == 2) {
            unitS = Sprite.characterSprite;
            unitS.setAnimation(29, false);
        } else if (type == 4) {
            unitS = Sprite.horizontalBeamSprite;
            unitS.setAnimation(27, false);
        } else if (type == 5) {
            unitS = Sprite.verticalBeamSprite;
            unitS.setAnimation(26, false);
        } else if (type == 6) {
            unitS = Sprite.verticalBeamSprite;
            unitS.setAnimation(26, false);
        } else {
            unitS = Sprite.defaultSprite;
        }

        unitS.update();
        // Type 1 draws two copies yOffset left and right of x, with the left one mirrored. Type 0
        // draws copies above and below, with the lower one flipped. Types 3-6 draw a single side,
        // and type 2 draws its right half from animation 30.
        if (type == 1) {
            unitS.animation.drawFrame(main, x - yOffset, y, true, false, unitS.frameId, 0);
            unitS.animation.drawFrame(main, x + yOffset, y, false, false, unitS.frameId, 0);
        } else if (type == 0) {
            unitS.animation.drawFrame(main, x, y - yOffset, false, false, unitS.frameId, 0);
            unitS.animation.drawFrame(main, x, y + yOffset, false, true, unitS.frameId, 0);
        } else if (type == 2) {
            unitS.animation.drawFrame(main, x - yOffset, y, false, false, unitS.frameId, 0);
            unitS.animation.drawFrameAt(main, 30, unitS.frameIndex, x + yOffset, y, 0, 0);
        } else if (type == 3 || type == 4) {
            unitS.animation.drawFrame(main, x + (type == 3 ? -yOffset : yOffset), y, type == 3, false, unitS.frameId, 0);
        } else if (type == 5 || type == 6) {
            unitS.animation.drawFrame(main, x, y + (type == 5 ? -yOffset : yOffset), false, type != 5, unitS.frameId, 0);
        }
    }

    /**
     * Passes frame 1, so the marker sprite is never chosen here.
     */
    private static void drawUnitSpriteIdle(int x, int y, int yOffset, int type) {
        drawUnitSprite(x, y, yOffset, type, 1);
    }

    /**
     * State 0 is the intro: the intro animation and player names for timer 10-89, an animation
     * reset at 90, then scrolling text. A non-zero state shows the team pages: page one from timer
     * 10 and page two from 531 to 1029, with offsets counted from 10 and 530.
     */
    private static void drawMenuScreen(int state) {
        if (state == 2) {
            return;
        }
        if (state != 0) {
            // Menu title separator
            drawSoftKeys(225, false);
            int height = 24;
            int heightOffset = 0;
            // The orange strip is drawn during ticks 6-515 and 527-1035, which leaves short gaps
            // around the switch between pages.
            if ((GameState.timer > 5 && GameState.timer < 516) || (GameState.timer > 526 && GameState.timer < 1036)) {
                main.setClip(0, 0, 176, 220);
                main.setColor(0xFF6C0C);
                main.fillRect(0, 154 + heightOffset, 176, height);
                main.setColor(0x000000);

                main.drawRect(-1, 154 + heightOffset, 178, height - 1);
            }
            if (GameState.timer > 5 && GameState.timer < 520) {
                drawScrollingLine(55, 166, 0, 3, 495);
            }
            // At exactly tick 520 the animation is reset once between the two pages.
            if (GameState.timer - (520) == 0) {
                resetAnimation();
            }
            if (GameState.timer > 526) {
                drawScrollingLine(55, 166, 0, 3, 495);
            }
        }
        // Outside the first page only the second page (timer 531..1029) is drawn
        if ((GameState.timer < 10 || GameState.timer > 510) && state != 0) {
            if (GameState.timer <= 530 || GameState.timer >= 1030) {
                return;
            }
            // Forcing state 2 makes unitA and offsetT use the second page's values. For example,
            // timer 600 gives offsetT 600 - 530 = 70.
            state = 2;
        }
        if (state == 0) {
            if (!(GameState.timer >= 10 && GameState.timer < 90)) {
                if (GameState.timer == 90) {
                    resetAnimation();
                } else if (GameState.timer > 90) {
                    drawSplitBars(80 + 62, panelHeight + 3, 80, 0xFF6C0C);

                    if (animFrame > 4 && animFrame < 75) {
                        int pos = animFrame - 4;
                        int num = 50;
                        dialogText = wrapText(dialogText, num, 162);
                        int countTotal = countLines(dialogText);
                        int countOffset = 10;

                        int h = charWidthBase[2];
                        // offsetIndex is the number of ticks spent on each line, (72 - 10) /
                        // (lines - 2), with 1 used when there are exactly two lines to avoid
                        // dividing by zero; for example, 5 lines give 62 / 3 = 20.
                        int offsetIndex = (72 - countOffset) / ((countTotal - 2) == 0 ? 1 : (countTotal - 2));

                        main.setClip(0, 80 + 64, 176, panelHeight + 1);
                        main.setColor(0xFF6C0C);
                        main.fillRect(0, 80 + 63, 176, panelHeight + 1);

                        int labelY_2 = labelY = 81 + 66;

                        // After 10 ticks, each period of offsetIndex ticks scrolls the text up by
                        // one line: 1 px per tick for h ticks, then a pause. With h = 8 and
                        // offsetIndex = 20, pos 35 gives 25 % 20 = 5, so 5 + 8 = 13 px; pos 45
                        // gives 15, which is at least 8, so 8 + 8 = 16 px.
                        drawTextBlock(
                                dialogText,
                                num,
                                labelY_2 - (pos > countOffset
                                ? (((pos - countOffset) % offsetIndex) < h
                                ? (((pos - countOffset) % offsetIndex) + (pos - countOffset) / offsetIndex * h)
                                : ((pos - countOffset) / offsetIndex * h + h))
                                : 0),
                                h + 2,
                                1, 1, 1, 3, false, true);
                        drawIcon(5, 146 - clipHeight + 20, 0);
                    }
                }

            } else {

                // Intro animation, then the player names
                if (!Sprite.introSprite.finished) {
                    Sprite.introSprite.animation.drawFrame(main, 0, 0, false, false, Sprite.introSprite.frameId, 0);
                    int total = Sprite.introSprite.animation.frameCount(0);
                    Sprite.introSprite.update();
                    // The names and arrows appear only while the intro shows its last frame.
                    if (Sprite.introSprite.frameIndex == total - 1) {
                        drawText(main, playerNames[GameState.firstPlayer], 13 + 13, 63, 1, 1, 1);
                        drawArrowIcon(GameState.firstPlayer, 11, 63);

                        drawText(main, playerNames[GameState.secondPlayer], 150, 112, 1, 4, 1);
                        drawArrowIcon(GameState.secondPlayer, 146 + 6, 112);
                    }
                }
            }
        } else if (state != 0) {

            // With normalOrder, page one (state 1) gives team 0 and page two gives team 1;
            // otherwise the two are swapped.
            int unitA = normalOrder ? state - 1 : 2 - state;
            setBounds(20, 52, 136, 80);
            // Background
            drawFramedIcon2(unitA, 0, 0, 176, 220);

            int posY;
            int offsetT = state == 1 ? (GameState.timer - (10)) : (GameState.timer - 520 - 10);
            // Centres the captions vertically around y 166, using the line height minus the trim.
            posY = 166 - (charWidthBase[2] - charWidthTrim[2] >> 1);

            // The caption changes every 12 ticks: the name, the level, a label, then two terrain
            // strings. After 60 ticks the unit details take over.
            if (offsetT >= 0 && offsetT < 12) {
                drawText(main, playerNames[unitA], 80, posY, 2, 1, 1);
            } else if (offsetT >= 12 && offsetT < 12 + 12) {
                drawText(main, strings[223] + ": " + levelNames[unitA], 80, posY, 2, 1, 1);
            } else if (offsetT >= 24 && offsetT < 24 + 12) {
                drawText(main, strings[117] + ":", 80, posY, 2, 1, 1);
            } else if (offsetT >= 24 + 12 && offsetT < 24 + 24) {
                drawText(main, strings[118 + getTerrainType(itemStats[unitA][6], 6)], 80, posY, 2, 1, 1);
            } else if (offsetT >= 24 + 24 && offsetT < 24 + 36) {
                drawText(main, strings[122 + getTerrainType(itemStats[unitA][7], 7)], 70, posY, 2, 1, 1);
            }

            // Units
            for (int unit = 0; unit < 11; unit++) {
                int yOffset;
                Unit unitObj = GameState.teams[unitA].units[unit];
                // Halves the unit's x around -16; for example, x 40 gives -16 + 28 = 12.
                yOffset = -16 + (unitObj.x + 16) / 2;

                // The highlighted unit moves on every 40 ticks after tick 60; for example, offsetT
                // 145 gives unit 2. Before tick 60 it is -1, so no unit is highlighted.
                int c = offsetT < 60 ? -1 : (offsetT - 60) / 40; // Default or Selected

                computeLinePoint(unitA, -(yOffset << 5), unitObj.y << 5);

                // The highlighted unit's icon is marked selected only during five of every ten
                // ticks, so it blinks.
                drawButtonIcon(cursorX, cursorY, unitObj.type, c == unit && (unitA == 0 ? GameState.timer % 10 < 5 : (GameState.timer - 520) % 10 < 5));
                if (c == unit) {
                    int posDX = 47;

                    drawText(main, strings[226 + unitObj.type] + strings[458] + cardNames[unitA][unit], posDX, posY, 2, 1, 1);

                    // Reads byte 13 of this unit's 14-byte record inside its team's 294-byte
                    // block.
                    String info = strings[140] + ":" + itemData[unitA * 294 + unit * 14 + 13];
                    drawText(main, info, 137, posY, 2, 1, 1);
                }
            }
            if (GameState.phase - 15 > 0 && offsetT < 510) {
                if (offsetT < 60) {

                    drawArrowIcon(unitA, 51, posY - 2);
                    main.setClip(51, posY - 3, 14, 11);
                    main.setColor(0x000000);
                    main.drawRect(51, posY - 3, 13, 10);
                }
                drawIcon(5, 154 - clipHeight + 20, 0);
            }
        }
    }

    /**
     * On screenState 2 the character sprite uses animation 22 + type, and type 0 is lowered by 2
     * px. Otherwise buttonSprite uses a selected/unselected animation pair per type, and types 3
     * and up share pair 2/7.
     */
    private static void drawButtonIcon(int x, int y, int type, boolean selected) {
        Sprite s = Sprite.buttonSprite;
        if (screenState == 2) { // CHARACTER
            s = Sprite.characterSprite;
            s.setAnimation(22 + type, true);
            if (type == 0) {
                y += 2;
            }
        } else {
            if (type == 0) {
                s.setAnimation(selected ? 1 : 6, false);
            } else if (type == 1) {
                s.setAnimation(selected ? 4 : 9, false);
            } else if (type == 2) {
                s.setAnimation(selected ? 3 : 8, false);
            } else {
                s.setAnimation(selected ? 2 : 7, false);
            }
        }
        // Only a selected icon advances. On the character screen it advances only when
        // frameCounter % 4 is 2 or 3 and actualScreen is 51.
        if (selected && (screenState != 2 || (frameCounter % 4 > 1 && actualScreen == 51))) {
            s.update();
        }

        s.animation.drawFrame(main, x, y, false, false, s.frameId, 0);
    }

    /**
     * A null text returns 0 and draws nothing. For font 2, pos is grouped: 0-3 become 0, 4-6
     * become 4, and 7 stays 7; other values pass through. The whole string then goes to the ranged
     * overload, whose argument order puts tm before font.
     */
    private static int drawText(Graphics graphics, String text, int x, int y, int font, int tm, int pos) {
        if (text == null) {
            return 0;
        }
        if (font == 2) {
            switch (pos) {
                case 0:
                case 1:
                case 2:
                case 3:
                    pos = 0;
                    break;
                case 4:
                case 5:
                case 6:
                    pos = 4;
                    break;
                case 7:
                    pos = 7;
                    break;
            }
        }
        return drawText(graphics, text, 0, text.length(), x, y, tm, font, pos);
    }

    /**
     * Counts '^' line separators plus one; for example, "a^b^c" gives 3, and a string with no
     * separator gives 1. The search accepts only hits after index 0, so a '^' as the first
     * character ends the count.
     */
    public static int countLines(String s) {
        int amount = 1;
        int index = -1;
        while ((index = s.indexOf('^', index + 1)) > 0) {
            amount++;
        }

        return amount;
    }

    /**
     * Runs only on screenState 4. While dashing, dashTicks grows by 2 each frame and the second
     * copy of the badge is revealed from below, up to the full 11 px.
     */
    public static void drawSlideBadge() {
        if (screenState != 4) {
            return;
        }

        int w = 30, h = 11;
        int x = 4, y = 29 - h;
        main.setClip(x, 7, w, h);
        main.drawImage(backgroundImage, x, 7, 0);

        if (dashing) {
            int step = 2;
            int dashSlide = dashTicks += step;
            int dashOffset = dashSlide > h ? h : dashSlide;
            main.setClip(x, y + h - dashOffset, w, 11);
            main.drawImage(backgroundImage, x, 7, 0);
        }

        // animDelay is set to 176 at minutes 39 and 84, just before the ticker windows at 40-44
        // and 85-89, in which the ticker runs only while hasCursor is false.
        if (minutes == 39 || minutes == 84) {
            animDelay = 176;
        }

        if (((minutes > 39 && minutes < 45) || (minutes > (84) && minutes < 84 + 6)) && !hasCursor) {
            infoText = strings[474] + bestMinutes + strings[475];
            drawTicker();
        }
    }

    private static void drawHeaderText() {
        drawSoftKeys(softKeyMode < 2 ? 113 : 114, false);

        // blinkFrame cycles from 0 to 15 and then wraps.
        blinkFrame++;
        if (blinkFrame > 15) {
            blinkFrame = 0;
        }
        String info = strings[GameState.messageId];

        int posX = cursorImage2.getWidth() + 6;

        String lines = wrapText(info, posX, 162);
        // The box height is (lines + 1) times (line height + 3); for example, 3 lines with height
        // 8 give 44 px. The box and text are placed up from the bottom by that amount.
        int skipHighlight = (countLines(lines) + 1) * (charWidthBase[2] + 3);

        if (animFrame < 44) {
            // INFO
            drawSplitBars(175 - skipHighlight + 22, skipHighlight, 50, 0xFF6C0C);

            if (animFrame >= 44) {
                animFrame = 43;
            }
        }
        drawTextLines(lines, posX, 180 - skipHighlight + 20, 9, 1, 1, 1, -1);
        drawIcon(5, 195 - clipHeight - skipHighlight + 15, 0);
    }

    /**
     * The top bar is 24 px high; the bottom bar is 24 px when bottom2 is set and 18 px otherwise.
     * Neither is filled on screenState 9.
     */
    private static void drawSoftKeys(int labelIndex, boolean bottom2) {
        int h = 24, hBottom2 = bottom2 ? h : 18;
        main.setClip(0, 0, 176, 220);
        main.setColor(0x000000);

        if (screenState != 9) {
            main.fillRect(0, 0, 176, h);
            main.fillRect(0, 220 - hBottom2, 176, hBottom2);
        }

        if (labelIndex != -1) {
            // Labels 113, 114 and 225 are drawn at x 168 and all other labels at x 8, with
            // different alignment codes.
            if (labelIndex == 113 || labelIndex == 114 || labelIndex == 225) {
                drawText(main, strings[labelIndex], 160 + 8, 215, 2, 12, 0);
            } else {
                drawText(main, strings[labelIndex], 8, 215, 2, 9, 0);
            }
        }

        // strings[448] is added at the left for label 114, while paused, or in gameState 6 with
        // message 415 or 404.
        if (labelIndex == 114 || GameState.paused || (gameState == 6 && (GameState.messageId == 415 || GameState.messageId == 404))) {
            drawText(main, strings[448], 8, 215, 2, 9, 0);
        }
    }

    private static void drawOverlayHint() {
        // Phases 15 and 18 get the tall bottom bar and phase 16 the short one, both with no label.
        if (GameState.phase == 15 || GameState.phase == 18) {
            drawSoftKeys(-1, true);
        } else if (GameState.phase == 16) {
            drawSoftKeys(-1, false);
        }
    }
}
