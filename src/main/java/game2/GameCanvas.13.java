/*
 * Draws the overlay layer of a 176x220 match screen on top of the pitch: weather, power bar,
 * score, clock, mode-specific text boxes and banners, the penalty scoreboard and cut-scene
 * players. All state is static and shared with other game classes, so GameState.mode and
 * GameState.phase decide what appears on each frame. updateAndPaint is the per-frame entry and
 * calls the other painters in a fixed order. paintFlash draws the fade transition and advances it,
 * and paintTimer renders the clock into the separate timerGraphics surface. Painting goes through
 * canvasGraphics, which must be set before any of these run.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Read right after each toIsoScreen call and copied into the effect sprite's screen position,
     * together with cameraY2.
     */
    public static int cameraX;
    public static int cameraY2;
    /**
     * Frame counter used as the clock for weather rolls and for the time limit in Match.barUntil.
     */
    public static long tickCount = 0L;
    public static long frameStamp = 0L;
    public static int screenState = 1;
    public static int pendingScreen = 0;
    public static boolean running = true;
    private static Graphics canvasGraphics;
    public static boolean stateFlag;
    public static String[] texts;
    static int loadStep;
    static Image mainImage;
    static byte[][] resourceData;
    public static Sprite activeSprite;
    static int viewMode;
    public static int viewIndex;
    private static int[] slotValues = new int[4];
    public static int menuIndex;
    public static int menuX = 101;
    public static int menuY = 0;
    public static int menuWidth = 72;
    public static int menuOffset = 0;
    private static Image titleImage;
    private static SpriteSheet barSheet;
    private static Image fieldImage;
    private static Image panelImage;
    private static Image iconImage;
    private static Image arrowImage;
    private static Image frameImage;
    private static Image[] flagImages = new Image[2];
    static Graphics timerGraphics;
    static Graphics bufferGraphics;
    public static int modeIndex = 0;
    private static boolean loaded = false;
    public static String messageText;
    /**
     * Icon index shown next to messageText in the match comment box; -1 is its initial value.
     */
    public static int messageIcon = -1;
    private static int boxOffset;
    public static int textY = 0;
    private static boolean firstRun = true;
    public static int animTick = 0;
    public static int boxHeight;
    public static int commentIndex = 0;
    public static int[][] matchStats = new int[3][6];
    public static byte option = 0;
    public static short[][] tableData;
    public static int cursorX;
    public static int cursorY;
    public static int speedLevel = 5;
    public static final int[] specialFrames = {26, 28, 29, 30, 33, 34, 36, 37};
    public static int selected = -1;
    public static int tileSize = 16;
    public static int halfTile = 8;
    public static int matchMode;
    private static long elapsedMillis;
    public static int minutes;
    public static int seconds;
    public static int addedMinutes;
    public static int addedSeconds;
    public static int bestMinutes;
    public static int bestSeconds;
    private static boolean dashing;
    protected static int scrollX;
    protected static int scrollY;
    static int animFrame = 0;
    static int animSpeed = 8;
    /**
     * Per-team byte buffers handed to drawPlayer for the home and away cut-scene figures;
     * awayBuffer has the same 4784-byte size.
     */
    static byte[] homeBuffer = new byte[4784];
    static byte[] awayBuffer = new byte[4784];
    /**
     * 0 turns weather off; 1 paints rain and 2 paints the waving character.
     */
    static int weather = 3;
    static int sceneIndex = 3;
    static boolean weatherReset;
    /**
     * Weather cycle: -1 idle, 0 rising toward weatherTarget, 1 holding, 2 fading back down to 2.
     */
    static int weatherState;
    static int weatherLevel;
    static int weatherTarget;
    private static boolean drawHud = true;
    public static String commentText = null;
    public static int barX = 9;
    public static int barY = 192;
    private static int barFrame = 0;
    private static StringBuffer timeBuffer = new StringBuffer();
    public static int statusTop = 183;
    public static int statusValue;
    public static int statusX;
    public static int statusY;
    static byte[] fontMetrics = new byte[3];
    public static int overlayParam = 4;
    /**
     * 6 replaces the bottom strip with a black bar and timer; 2 shows only the timer. Both skip
     * the rest of updateAndPaint.
     */
    public static int overlayMode;
    public static int markerX = 0;
    public static int markerY = 0;
    /**
     * Six bytes per goal, indexed by total goals minus one, so 600 bytes hold 100 records.
     */
    private static byte[] goalLog = new byte[600];
    /**
     * Divided by 1800 to get the weather roll interval: 300000 / 1800 = 166 ticks in integer
     * division.
     */
    private static int matchLength = 300000;
    /**
     * Chooses which team is drawn on the left of the score and which cut-scene player gets frame
     * 1.
     */
    public static boolean playerTurn = true;

    /**
     * Runs the overlay for one frame in a fixed order: weather, indicators, power bar, optional
     * overlay shortcut, the per-mode switch, then the HUD. drawHud is cleared before the switch
     * and only cases that set it again get score, timer and clock drawn.
     */
    private static void updateAndPaint() {
        if (weather != 0) {
            // weather intensity rises to a random target, holds, then fades out again
            if (weatherState == -1 && tickCount % (matchLength / 1800) == 0L && randomRange(0, 100) < 15) {
                weatherState = 0;
                weatherTarget = randomRange(40, 60);
            }
            // A held storm is ended the same way, with randomRange below 10 on a 166-tick
            // boundary.
            if (weatherState == 1 && tickCount % (matchLength / 1800) == 0L && randomRange(0, 100) < 10) {
                weatherState = 2;
            }
            // Level moves by one per frame, so a target of 50 is reached about 50 frames after the
            // storm begins.
            if (weatherState == 0) {
                if (weatherLevel < weatherTarget) {
                    weatherLevel++;
                } else {
                    weatherState = 1;
                }
            } else if (weatherState == 2) {
                if (weatherLevel > 2) {
                    weatherLevel--;
                } else {
                    weatherState = -1;
                }
            }
            // Weather is hidden in modes 11 to 18, in mode 1 until phase 5, and in mode 9 once
            // canContinue holds.
            if (GameState.mode != 11 && GameState.mode != 12 && GameState.mode != 13 && GameState.mode != 14 && GameState.mode != 15 && GameState.mode != 16 && GameState.mode != 17
                    && GameState.mode != 18 && (GameState.mode != 1 || GameState.phase > 4) && (GameState.mode != 9 || !canContinue())) {
                // weatherReset makes initWeather run once, just before the next weather paint, and
                // is then cleared.
                if (weatherReset) {
                    initWeather();
                    weatherReset = false;
                }
                if (weather == 1) {
                    paintRain();
                } else if (weather == 2) {
                    paintWavingChar();
                }
            }
        }
        // Indicators are skipped in the same cut-scene modes, in mode 9, in mode 1 phase 0 and
        // under overlay 6.
        if (GameState.mode != 11 && GameState.mode != 12 && GameState.mode != 13 && GameState.mode != 14 && GameState.mode != 15 && GameState.mode != 17 && GameState.mode != 16
                && GameState.mode != 18 && GameState.mode != 9 && (GameState.mode != 1 || GameState.phase != 0) && overlayMode != 6) {
            paintIndicators();
        }
        // The power bar is painted before the overlay returns, so it is still shown under overlay
        // modes 2 and 6.
        paintPowerBar();
        if (overlayMode == 6) {
            canvasGraphics.setColor(0);
            canvasGraphics.setClip(0, 202, 176, 18);
            canvasGraphics.fillRect(0, 202, 176, 18);
            // Text 113 is used while modeIndex is below 2 and text 114 otherwise.
            drawText(canvasGraphics, texts[modeIndex < 2 ? 113 : 114], 168, 215, 2, 12, 0);
            drawText(canvasGraphics, texts[283], 8, 215, 2, 9, 0);
            drawTimerPanel();
            return;
        }
        if (overlayMode == 2) {
            drawTimerPanel();
            return;
        }
        // The switch sets this back to true where the HUD should follow.
        drawHud = false;
        switch (GameState.mode) {
            case 1:
                if (GameState.phase == 2) {
                    drawTextBox(texts[218], 3);
                } else {
                    // In the opening phase the view follows the focus sprite only when it belongs
                    // to the team the player does not control.
                    if (GameState.phase == 0 && Match.focusSprite != null && Match.focusSprite.team.id != GameState.controlledTeam) {
                        focusOn(Match.focusSprite, true);
                    }
                    updateSelection();
                    // Particles and score wait until phaseTimer passes 8, and only through phase
                    // 4.
                    if (GameState.phase <= 4 && GameState.phaseTimer > 8) {
                        canvasGraphics.setClip(0, 0, 176, 220);
                        updateParticles();
                        paintScore(canvasGraphics);
                    }
                    if (GameState.phaseTimer <= 85) {
                        if (GameState.phaseTimer == 35) {
                            triggerCue();
                        }
                        paintIntro();
                        // At phaseTimer 85 the comment is picked: 374 if the latest goal's bytes 0
                        // and 2 differ, else 365 plus a random offset. With a 2-1 score the record
                        // starts at (3 - 1) * 6 = 12, so goalLog[12] is compared with goalLog[14].
                        if (GameState.phaseTimer == 85) {
                            commentText = null;
                            commentIndex = 365;
                            int goalIndex = (GameState.homeTeam.score + GameState.awayTeam.score - 1) * 6;
                            if (goalLog[goalIndex] != goalLog[goalIndex + 2]) {
                                commentIndex = 374;
                            } else {
                                commentIndex += randomRange(0, 3);
                            }
                            commentText = texts[commentIndex];
                            resetAnimation();
                        }
                    } else if (GameState.phaseTimer < 200) {
                        drawSplitBars(115, boxHeight + 3, 55, 16739340);
                        if (animTick > 4 && animTick < 50) {
                            if (animTick < 30) {
                                canvasGraphics.setClip(0, 118, 176, boxHeight - 2);
                                canvasGraphics.setColor(16739340);
                                canvasGraphics.fillRect(0, 118, 176, boxHeight - 2);
                                textY = 120;
                                drawTextLines(commentText, 50, 120, 9, 1, 1, 1, 3);
                            } else {
                                drawMessageIcon(messageIcon, 51, 134, 16);
                                drawText(canvasGraphics, messageText, 70, 134, 2, 17, 1);
                            }
                            drawIcon(5, 112 + boxHeight - boxOffset, 0);
                        }
                    }
                }
                // Reaching phase 5 hands control to GameState.nextPhase on the same frame, and
                // that happens only after the phase-specific drawing above.
                if (GameState.phase == 5) {
                    GameState.nextPhase();
                }
                drawHud = true;
                break;
            case 2:
                if (GameState.phase == 5) {
                    drawStatsPanel();
                    GameState.nextPhase();
                }
                drawHud = true;
                break;
            case 3:
                if ((GameState.phase == 5 || GameState.phase == 12) && !GameState.fading) {
                    drawTextBox(texts[273], 9);
                }
                if (GameState.phase == 0 && GameState.phaseTimer > 8) {
                    drawBanner(texts[219]);
                }
                drawHud = true;
                break;
            case 4:
                if (GameState.phase == 3 || GameState.phase == 5) {
                    drawTextBox(new StringBuffer().append(texts[266]).append(' ').append(texts[267]).toString(), 1);
                }
                if (GameState.phase == 0 && GameState.phaseTimer > 8) {
                    drawBanner(texts[216]);
                }
                drawHud = true;
                break;
            case 5:
                if (GameState.phase == 3 || GameState.phase == 5) {
                    drawTextBox(texts[217], 2);
                }
                if (GameState.phase == 0 && GameState.phaseTimer > 8) {
                    drawBanner(texts[217]);
                }
                drawHud = true;
                drawActionHints();
                break;
            case 6:
                if ((GameState.phase == 1 || GameState.phase == 12) && !GameState.fading) {
                    drawTextBox(texts[218], 3);
                }
                if (GameState.phase == 2) {
                    drawTextBox(commentText, 3);
                }
                if (GameState.phase == 0 && GameState.phaseTimer > 8) {
                    drawBanner(texts[221]);
                }
                drawHud = true;
                break;
            case 7:
                if ((GameState.phase == 1 || GameState.phase == 12 || GameState.phase == 2) && !GameState.fading) {
                    drawTextBox(texts[218], 3);
                }
                if (GameState.phase == 0 && GameState.phaseTimer > 8) {
                    drawBanner(texts[222]);
                }
                drawActionHints();
                drawHud = true;
                break;
            case 8:
                if (GameState.phase == 0 && GameState.phaseTimer > 8) {
                    canvasGraphics.setColor(0);
                    drawBanner(texts[220]);
                }
                if (GameState.phase == 2 && !GameState.fading) {
                    drawTextBox((String) null, 0);
                }
                // The restart marker is drawn only when team 1 is controlled, above the first home
                // player for restartSide -1 and below for 1.
                if (GameState.phase == 5 && GameState.controlledTeam == 1) {
                    Sprite firstPlayer = GameState.homeTeam.players[0];
                    if (GameState.restartSide == -1) {
                        // The second toIsoScreen call overrides the first, moving the marker from
                        // 1280 units left to 1280 units right of the player when not in penalty
                        // mode and the goalkeeper's team is not on the left side.
                        toIsoScreen(firstPlayer.posX - 1280, firstPlayer.posY - 7680, 0);
                        if (matchMode != 99 && !GameState.goalkeeper.team.leftSide) {
                            toIsoScreen(firstPlayer.posX + 1280, firstPlayer.posY - 7680, 0);
                        }
                        Sprite.fx.screenX = cameraX;
                        Sprite.fx.screenY = cameraY2;
                        // The animation is switched only when it differs from the current one, so
                        // repeated frames keep the running animation.
                        if (Sprite.fx.animId != 37) {
                            Sprite.fx.setAnimation(37, true);
                        }
                        Sprite.fx.paint(canvasGraphics, scrollX, scrollY);
                        Sprite.fx.update();
                    } else if (GameState.restartSide == 1) {
                        toIsoScreen(firstPlayer.posX - 1280, firstPlayer.posY + 5120, 0);
                        if (matchMode != 99 && !GameState.goalkeeper.team.leftSide) {
                            toIsoScreen(firstPlayer.posX + 1280, firstPlayer.posY + 5120, 0);
                        }
                        Sprite.fx.screenX = cameraX;
                        Sprite.fx.screenY = cameraY2;
                        if (Sprite.fx.animId != 38) {
                            Sprite.fx.setAnimation(38, true);
                        }
                        Sprite.fx.paint(canvasGraphics, scrollX, scrollY);
                        Sprite.fx.update();
                    }
                }
                // penalty shoot-out scoreboard
                if (matchMode == 99 && GameState.penaltyCount != 0 && GameState.phase == 0) {
                    canvasGraphics.setClip(0, 0, 176, 220);
                    drawShadowedBox(30, 140, 116, 36, 0, 6710886, 1);
                    drawShadowedBox(30, 176, 116, 20, 0, 0, 1);
                    canvasGraphics.setClip(0, 0, 176, 220);
                    canvasGraphics.setColor(3355443);
                    canvasGraphics.drawLine(56, 158, 144, 158);
                    for (int column = 0; column < 5; column++) {
                        canvasGraphics.drawLine(56 + 18 * column, 141, 56 + 18 * column, 174);
                    }
                    drawArrowIcon(0, 37, 146);
                    drawArrowLabel(canvasGraphics, 0, 37, 146);
                    drawArrowIcon(1, 37, 162);
                    drawArrowLabel(canvasGraphics, 1, 37, 162);
                    drawText(canvasGraphics, texts[220], 88, 186, 2, 18, 0);
                    // Only the current round of ten kicks is shown: penaltyCount 12 gives 11 % 10
                    // + 1 = 2 marks, penaltyCount 10 gives 10.
                    for (int shot = 0; shot < (GameState.penaltyCount - 1) % 10 + 1; shot++) {
                        Sprite.fx.setAnimation(GameState.penaltyScored[shot] ? 32 : 31, false);
                        // Kicks alternate rows and fill a column per pair; kick 3 lands in column
                        // 1, row 1 at (83, 167). Frame 32 marks a scored kick, frame 31 a missed
                        // one.
                        Sprite.fx.animation.draw(canvasGraphics, 65 + 18 * (shot / 2), 149 + 18 * (shot % 2), false, false, Sprite.fx.frame, 0);
                    }
                }
                break;
            case 9:
                {
                    if (canContinue() && GameState.phaseTimer > 30) {
                        updateParticles();
                    }
                    if (GameState.phaseTimer == 1) {
                        // The HUD is drawn on the single frame where phaseTimer is 1; on later
                        // frames drawHud stays false.
                        drawHud = true;
                    }
                    if (screenState == 5) {
                        drawVisibleTiles(scrollX, scrollY);
                        paintSprites();
                    }
                    // Stats show for the first 54 frames, frame 55 only restarts the animation,
                    // and the comment box follows from frame 56.
                    if (GameState.phaseTimer < 55) {
                        drawStatsPanel();
                        break;
                    }
                    if (GameState.phaseTimer == 55) {
                        resetAnimation();
                        break;
                    }
                    commentText = wrapText(commentText, 55, 162);
                    int lineCount = countLines(commentText);
                    // Up to three lines keep the current height; for more, each line takes the
                    // font height plus 4, so 4 lines with a height byte of 10 give 56.
                    if (lineCount > 3) {
                        boxHeight = (fontMetrics[2] + 4) * lineCount;
                    }
                    drawSplitBars(148, boxHeight + 3, 80, 16739340);
                    if (animTick > 4 && animTick < 75) {
                        drawTextLines(commentText, 55, 153, 9, 1, 1, 1, -1);
                        drawIcon(5, 144 + boxHeight - boxOffset, 0);
                    }
                    break;
                }
            case 11:
            case 12:
            case 13:
            case 14:
                // sceneIndex picks the cut-scene location and mode picks the step within it; the
                // fixed numbers are world positions shifted by the scroll offset.
                if (sceneIndex == 0) {
                    if (GameState.mode == 12) {
                        redrawAt(1872, 384);
                    }
                } else if (sceneIndex == 1) {
                    if (GameState.mode == 13) {
                        advanceFrame(false);
                        drawPlayer(272 - scrollX, 416 - scrollY, 2, homeBuffer);
                        advanceFrame(true);
                        drawPlayer(512 - scrollX, 336 - scrollY, 2, awayBuffer);
                    } else if (GameState.mode == 12) {
                        redrawAt(1408, 128);
                    }
                } else if (sceneIndex == 2) {
                    if (GameState.mode == 14) {
                        advanceFrame(false);
                        drawPlayer(1824 - scrollX, 80 - scrollY, 3, homeBuffer);
                        advanceFrame(true);
                        drawPlayer(2048 - scrollX, 160 - scrollY, 3, awayBuffer);
                    } else if (GameState.mode == 13) {
                        redrawAt(448, 384);
                    }
                }
                // Selection is updated in every combination except mode 12 in scene 0.
                if (GameState.mode != 12 || sceneIndex != 0) {
                    updateSelection();
                }
                updateParticles();
                if (GameState.mode == 12 || GameState.mode == 13) {
                    drawIntro();
                }
                drawSoftKeys(225, true);
                break;
            case 15:
            case 16:
            case 17:
                if (GameState.mode == 15 || GameState.mode == 17) {
                    updateSelection();
                    // Scene 0 uses no delay and a 300-frame window; other scenes draw the pair
                    // from frame 101 to 289.
                    int delay = sceneIndex == 0 ? 0 : 100;
                    if (GameState.mode == 15 && sceneIndex == 0) {
                        advanceFrame(false);
                        drawPlayer(460 - scrollX, 348 - scrollY, 2, homeBuffer);
                        advanceFrame(true);
                        drawPlayer(700 - scrollX, 268 - scrollY, 2, awayBuffer);
                    } else if (GameState.phaseTimer > delay && GameState.phaseTimer < 200 + (sceneIndex == 0 ? 100 : delay - 10)) {
                        // playerTurn swaps frames 1 and 5 between the two figures, so the figure
                        // at (640, 684) and the one at (848, 610) always show opposite frames.
                        if (playerTurn) {
                            setFrame(1, 2);
                        } else {
                            setFrame(5, 2);
                        }
                        drawPlayer(640 - scrollX, 684 - scrollY, 1, homeBuffer);
                        if (playerTurn) {
                            setFrame(5, 2);
                        } else {
                            setFrame(1, 2);
                        }
                        drawPlayer(848 - scrollX, 610 - scrollY, 1, homeBuffer);
                    } else if (GameState.mode == 17 && GameState.phaseTimer == 200 + delay) {}
                    drawSoftKeys(225, true);
                    canvasGraphics.setClip(0, 24, 176, 172);
                    updateParticles();
                }
                // Modes 15, 16 and 17 select menu screens 0, 1 and 2.
                drawMenuScreen(GameState.mode - 15);
                break;
            case 18:
                {
                    updateSelection();
                    int originX;
                    int originY;
                    if (sceneIndex == 0) {
                        originX = 460;
                        originY = 348;
                    } else if (sceneIndex == 1) {
                        originX = 272;
                        originY = 416;
                    } else {
                        originX = 1824;
                        originY = 80;
                    }
                    int side;
                    // The kicking side flips with the ball's horizontal half: a ball at positive
                    // posX keeps GameState.kickingSide, otherwise the other side is used. The side
                    // picks both the frame set and the home or away buffer.
                    if (Sprite.ball.posX > 0) {
                        side = GameState.kickingSide;
                    } else {
                        side = 1 - GameState.kickingSide;
                    }
                    advanceFrame(side != 0);
                    drawPlayer(originX - scrollX, originY - scrollY, sceneIndex == 2 ? 3 : 2, side == 0 ? homeBuffer : awayBuffer);
                    canvasGraphics.setClip(0, 0, 176, 220);
                    updateParticles();
                    drawSoftKeys(225, true);
                    // The scene stays until phaseTimer reaches 60 or a key in mask 4352 is
                    // pressed.
                    if (GameState.phaseTimer < 60 && !isKeyPressedNow(4352)) {
                        break;
                    }
                    // Leaving the scene switches back to match mode 1 at phase 4 and returns at
                    // once, so no HUD or final clip reset is drawn on this frame.
                    setScreen(2);
                    changeState(107);
                    resetAnimation();
                    GameState.mode = 1;
                    GameState.phase = 4;
                    return;
                }
            default:
                drawHud = true;
                break;
        }
        if (drawHud) {
            canvasGraphics.setClip(0, 0, 176, 220);
            // The full HUD is for open play; the penalty mode (99) gets only the timer panel.
            if (matchMode != 99) {
                // Marker types 1 and 10 place animation 20 at Sprite.markerX and Sprite.markerY
                // unless the marker is hidden.
                if ((Sprite.markerType == 1 || Sprite.markerType == 10) && !Sprite.markerHidden) {
                    toIsoScreen(Sprite.markerX, Sprite.markerY, 0);
                    Sprite.fx.screenX = cameraX;
                    Sprite.fx.screenY = cameraY2;
                    Sprite.fx.setAnimation(20, true);
                    Sprite.fx.paint(canvasGraphics, scrollX, scrollY);
                }
                drawSlideBadge();
                paintScore(canvasGraphics);
                drawTimerPanel();
                drawDialogBox();
                // Countdown from 90 seconds: elapsedMillis 30500 shows 90 - 30 = 60.
                drawText(canvasGraphics, new StringBuffer().append(texts[494]).append(" ").append(90L - elapsedMillis / 1000L).toString(), 88, 24, 1,
                        18, 2);
                if (GameState.hasDistance()) {
                    // Distance is rounded to the nearest tenth-unit step: 247 gives (247 + 5) / 10
                    // = 25 m. It is drawn twice in style 4, one pixel up-left and one down-right,
                    // then centred in style 3.
                    drawText(canvasGraphics, new StringBuffer().append((GameState.getDistance() + 5) / 10).append(" m").toString(), 89, 49, 2, 18, 4);
                    drawText(canvasGraphics, new StringBuffer().append((GameState.getDistance() + 5) / 10).append(" m").toString(), 87, 47, 2, 18, 4);
                    drawText(canvasGraphics, new StringBuffer().append((GameState.getDistance() + 5) / 10).append(" m").toString(), 88, 48, 2, 18, 3);
                }
            } else {
                drawTimerPanel();
            }
            drawText(canvasGraphics, new StringBuffer().append(texts[494]).append(" ").append(90L - elapsedMillis / 1000L).toString(), 88, 24, 1, 18, 2);
        } else if (GameState.mode == 8 && GameState.phase > 3) {
            canvasGraphics.setClip(0, 0, 176, 220);
            if (matchMode != 99) {
                drawSlideBadge();
                paintScore(canvasGraphics);
            }
            drawTimerPanel();
            drawText(canvasGraphics, new StringBuffer().append(texts[494]).append(" ").append(90L - elapsedMillis / 1000L).toString(), 88, 24, 1, 18, 2);
        } else if ((GameState.mode == 7 || GameState.mode == 3 || GameState.mode == 6 || GameState.mode == 5 || GameState.mode == 4) && GameState.phase > 5) {
            drawSlideBadge();
            paintScore(canvasGraphics);
            drawTimerPanel();
        }
        // Leaves the full-screen clip in place for whatever paints next.
        canvasGraphics.setClip(0, 0, 176, 220);
    }

    /**
     * While GameState.fading is set, covers a 12 by 14 grid of 16-pixel cells with black squares
     * centred at 8 + 16k, then advances the fade. The grid spans 192 by 224 pixels, enough to
     * cover the whole 176 by 220 screen.
     */
    private static void paintFlash() {
        if (GameState.fading) {
            canvasGraphics.setColor(0, 0, 0);
            int tick = GameState.fadeTick;
            int count = 0;
            if (tick > 0) {
                // squares grow and shrink over a 16-tick cycle
                int size = tick % 16 < 8 ? tick % 16 * 2 : 32 - tick % 16 * 2;
                for (int col = 0; col < 12; col++) {
                    for (int row = 0; row < 14; row++) {
                        canvasGraphics.fillRect(col * 16 + 8 - (size >> 1), row * 16 + 8 - (size >> 1), size, size);
                    }
                }
            }
            // The fade advances on every fading frame, including tick 0 when nothing is drawn.
            GameState.updateFade();
        }
    }

    /**
     * Shows the shot charge as a clipped bar frame plus an optional blinking mark. Under overlay 6
     * it is raised 20 pixels to clear the black strip.
     */
    private static void paintPowerBar() {
        int yShift = 0;
        if (overlayMode == 6) {
            yShift = 20;
        }
        if (Match.actionType == 5 && Match.charge >= 3 || Match.actionType == 7 || Match.actionType == 2 || Match.actionType == 3
                || Match.kicker != null && (Match.kicker.action == 3 || Match.kicker.action == 4) || tickCount < Match.barUntil && GameState.mode != 9) {
            // A kicker in action 3 or 4 who is at or past x 49152 toward his attacking side, with
            // the sign set by team.leftSide, hides the bar.
            if (Match.kicker != null && (Match.kicker.action == 3 || Match.kicker.action == 4)
                    && (!Match.kicker.team.leftSide ? Match.kicker.posX >= 49152 : Match.kicker.posX <= -49152)) {
                return;
            }
            int frameIndex = 1;
            byte barWidth = barSheet.frameWidths[frameIndex];
            byte barHeight = barSheet.frameHeights[frameIndex];
            // Action type 7 fills over 15 charge steps, all others over 12.
            int maxCharge = Match.actionType == 2 ? 12 : Match.actionType == 7 ? 15 : 12;
            // The whole frame is drawn but clipped to the charged width: a 60-pixel bar at charge
            // 6 of 12 shows 30 pixels.
            int fillWidth = barWidth * Match.charge / maxCharge;
            canvasGraphics.setClip(barX, barY - yShift, fillWidth, barSheet.frameHeights[frameIndex]);
            barSheet.drawFrame(canvasGraphics, frameIndex, barX, barY - yShift, 0);
            if (Match.markCharge != 0) {
                // The mark is clamped to the bar's end so an overcharge never places it past the
                // bar.
                int markWidth = barWidth * Match.markCharge / maxCharge;
                if (markWidth > barWidth) {
                    markWidth = barWidth;
                }
                int markX = barX + markWidth - 5;
                SpriteSheet.sheets[4].drawCell(canvasGraphics, 42, barFrame, markX, barY - 7, 0, 0);
                // barFrame alternates between cell 0 and 1 on each call, making the mark blink
                // every frame.
                barFrame = barFrame == 0 ? 1 : 0;
            }
        }
    }

    /**
     * Draws a strip of team icon, score, icon and score only when screenState is 4, with
     * playerTurn choosing which team sits on the left.
     */
    public static void paintScore(Graphics graphics) {
        if (4 != screenState) {
            return;
        }
        graphics.setClip(0, 0, 176, 220);
        int leftIcon = playerTurn ? 0 : 1;
        int offset = 0;
        int leftScore;
        int rightScore;
        if (playerTurn) {
            leftScore = GameState.homeTeam.score;
            rightScore = GameState.awayTeam.score;
        } else {
            rightScore = GameState.homeTeam.score;
            leftScore = GameState.awayTeam.score;
        }
        // Two-digit scores get an 11-pixel box instead of 7, and every later box shifts by that
        // width.
        int leftWidth = leftScore > 9 ? 11 : 7;
        int rightWidth = rightScore > 9 ? 11 : 7;
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(34, 7, 13, 11);
        drawSelectedFrame(graphics, leftIcon, 36, 9);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(47, 7, leftWidth, 11);
        // The score is centred in its box: leftWidth 11 gives 34 + 5 + 13 = 52, the middle of the
        // 47 to 58 box.
        drawText(graphics, new StringBuffer().append("").append(leftScore).toString(), 34 + (leftWidth >> 1) + 13, 12, 2, 18, 4);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(47 + leftWidth, 7, 13, 11);
        // The second icon starts right after the left score box, so a score of 10 moves it to x 60
        // instead of 56.
        drawSelectedFrame(graphics, 1 - leftIcon, 47 + leftWidth + 2, 9);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16777215);
        graphics.fillRect(60 + leftWidth, 7, rightWidth, 11);
        drawText(graphics, new StringBuffer().append("").append(rightScore).toString(), 60 + leftWidth + (rightWidth >> 1), 12, 2, 18, 4);
    }

    public static void refreshTimer() {
        paintTimer();
    }

    /**
     * Renders the clock into a 30 by 22 surface: the top 11 rows hold the match time and, when
     * dashing is set, the bottom rows hold the best time.
     */
    public static void paintTimer() {
        timerGraphics.setClip(0, 0, 30, 22);
        timerGraphics.setColor(43, 62, 77);
        timerGraphics.fillRect(0, 0, 30, 11);
        timerGraphics.setColor(0);
        timerGraphics.drawRect(0, 0, 29, 10);
        if (dashing) {
            timerGraphics.setColor(291267);
            timerGraphics.fillRect(0, 11, 30, 11);
            timerGraphics.setColor(0);
            timerGraphics.drawRect(0, 11, 29, 10);
            timeBuffer.delete(0, timeBuffer.length());
            // Best time is shown with a leading '0' and one minute subtracted, clamped at zero:
            // bestMinutes 3 and bestSeconds 7 give "02:07".
            timeBuffer.append(new StringBuffer().append('0').append(String.valueOf(bestMinutes - 1 < 0 ? 0 : bestMinutes - 1)).append(':')
                    .toString());
            if (bestSeconds < 10) {
                timeBuffer.append('0');
            }
            timeBuffer.append(bestSeconds);
            drawText(timerGraphics, timeBuffer.toString(), 15, 16, 2, 18, 0);
        }
        timeBuffer.delete(0, timeBuffer.length());
        // Once the minutes reach the period limit, 45 for matchMode 1 and 90 otherwise, the
        // display freezes at "45:00" or "90:00".
        if (minutes >= (matchMode == 1 ? 45 : 90)) {
            timeBuffer.append(new StringBuffer().append(String.valueOf(matchMode == 1 ? 45 : 90)).append(':')
                    .append(String.valueOf(0)).append(String.valueOf(0)).toString());
        } else {
            // Minutes and seconds are zero-padded to two digits, so 7 minutes 5 seconds shows
            // "07:05".
            if (minutes < 10) {
                timeBuffer.append('0');
            }
            timeBuffer.append(minutes);
            timeBuffer.append(':');
            if (seconds < 10) {
                timeBuffer.append('0');
            }
            timeBuffer.append(seconds);
        }
        drawText(timerGraphics, timeBuffer.toString(), 15, 5, 2, 18, 0);
    }
}
