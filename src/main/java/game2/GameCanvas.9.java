/*
 * Holds the whole match and menu state of the game as static fields on a MIDP canvas and switches
 * between screens and phases of play. changeState sets the current screen number and clears the
 * shared cursor, scroll and animation fields, then runs setup for that screen: board layout, match
 * statistics and ratings, save-slot keys, or choosing the next bonus. initGame seeds the sides,
 * colours, card ids and the random choices still unset, then moves to screen 6. resetUnits and
 * setupScene put teams, camera and markers in place before play. canContinue and updateFrame2
 * decide after each phase whether the match ends or play resumes with control passed over.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field the shown methods touch is static, so callers share one set of state no matter which
 * instance runs.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * setupScene reads cameraX and cameraY right after each toIsoScreen call and copies them into
     * a marker's screen position.
     */
    public static int cameraX;
    public static int cameraY;
    public static long tickCount = 0L;
    public static boolean running = true;
    private static Graphics screenGraphics;
    public static String[] selectables;
    static int menuIndex;
    static Image tileImage;
    static Graphics backGraphics;
    static byte[][] mapData;
    static int counter2;
    public static short[][] cellData;
    private static int cameraX2;
    private static int originYOffset;
    public static int cameraX3;
    public static int cameraY3;
    private static int boardMin;
    private static int boardMax;
    private static int[] keyStates = new int[4];
    public static int currentScreen;
    /**
     * updateFrame2 sets this to 136 when autoSave is on and to 106 otherwise; both are screen
     * numbers that changeState checks for.
     */
    public static int limit = 101;
    private static boolean paused;
    private static int bonusCount2;
    public static int scrollOffset = 0;
    public static int nutrition = 72;
    public static int cursorX3 = 0;
    private static Sprite activeSprite;
    private static Image cloudImage;
    private static Image bannerImage4;
    private static Image frameImage;
    private static Image cursorImage2;
    private static Image bannerImage;
    public static int difficulty3 = 0;
    public static boolean canNavigate = true;
    public static boolean compact = false;
    static int lastKey2 = -1;
    public static int comboCount4;
    public static byte[] cardIds;
    public static byte[] boardCells;
    public static byte[] colorB = {3, 3};
    public static byte[] baseCounts = {3, 3};
    public static byte[] saveData;
    private static int scrollY = 0;
    private static int animDelay = 0;
    private static boolean flagP;
    private static boolean flagR = false;
    public static int animFrame = 0;
    public static int bannerOffsetX = 0;
    public static int panelHeight;
    public static int coinsHeld = 0;
    public static byte difficulty = 0;
    private static boolean flagS = false;
    public static int animTimer;
    private static int frameCounter;
    private static int selectedIndex;
    private static int hoverIndex;
    private static int highlightIndex;
    private static int listOffset;
    private static int pointerId;
    private static int lastVolume = 1;
    private static int formSide = 0;
    private static int[] activeSides = new int[2];
    private static int equipSlot = 0;
    static boolean flagCritical = false;
    private static int lastValue = 0;
    public static int difficultyIndex;
    private static int dragIndex = 2;
    public static int boardRows = 5;
    public static int boardCols = 5;
    public static boolean dialogOpen = false;
    private static int animOffset = 0;
    public static int cursorCol = 0;
    private static boolean needsRedraw = false;
    /**
     * isBlocked scans these four tile ids one by one.
     */
    public static final int[] blockedTiles = {29, 30, 33, 34};
    public static int selectedX = -1;
    public static int selectedY = -1;
    public static int cellSize = 8;
    private static int minY = -4;
    private static int margin = 8;
    public static int phase;
    public static long budgetMillis;
    public static int minutes;
    public static int seconds;
    public static int averageTime;
    private static boolean hasCursor;
    protected static int cursorX2;
    protected static int cursorY2;
    public static boolean dirtyFlag;
    static int frameWidth;
    static int hitBoxW = 3;
    static int SND_MOVE = 2;
    static int SND_CAPTURE = 3;
    static int bonusCount = 5;
    static int frameHeight;
    public static boolean animating = false;
    public static int targetX;
    public static int targetY;
    public static int worldExtent = 67584;
    static byte[] charWidthBase = new byte[3];
    public static int idleTicks;
    public static int idleLimit;
    public static boolean locked;
    public static int gameMode;
    public static int colorOn = 0;
    public static int bottomColor = 0;
    public static int colorOnRgb = 0;
    public static int bottomTint = 0;
    public static short[][] frameShorts = new short[2][12];
    private static int eventCount;
    /**
     * Match event log of six-byte records; changeState(106) reads the first eventCount records, so
     * 600 bytes hold up to 100 records, and resetUnits empties it by zeroing eventCount.
     */
    private static byte[] boardCells2 = new byte[600];
    private static String[] descriptions;
    private static byte[] pairFlags = new byte[2];
    private static byte[] timeTable;
    private static boolean hasCapture;
    private static boolean hasPromotion;
    /**
     * initGame zeroes bytes 5 and 6 of rows 0 to size/4*4-1.
     */
    private static byte[][] cardStates = new byte[58][8];
    /**
     * With gameType 4 above level 14, changeState searches this for focus, and the matching index
     * divided by 4 becomes chosenIndex.
     */
    private static short[] flagsB = new short[16];
    private static short[] board2 = new short[58];
    /**
     * Indexed by the scorer number (kept below 11) of home goals in changeState(106); altPrices is
     * indexed the same way by the assister.
     */
    private static short[] prices = new short[21];
    private static short[] altPrices = new short[21];
    /**
     * One running average of rating times 100 for each of the 11 home players, updated after each
     * match.
     */
    private static short[] bonusPrices = new short[11];
    private static byte ownWeight;
    private static byte oppWeight;
    private static int level = 0;
    private static int category = 0;
    private static int focus = 0;
    private static boolean confirmPending2;
    private static int size = 0;
    private static int chosenIndex = 0;
    private static int gameType = 0;
    private static boolean boardChanged = false;
    private static int baseRating = 6;
    private static int emptyCount = 0;
    private static int extraSlots;
    private static int mode3;
    private static boolean flagAm;
    public static int bonusA;
    public static int bonusB;
    /**
     * Nine-bit mask; each visit to screen 113 takes its lowest set bit and then shifts the mask
     * left, keeping 9 bits.
     */
    private static int flagMask = 511;
    /**
     * Indexed by extraSlots when mode3 is 5, to wrap highlightIndex back into one block.
     */
    private static final int[] blockSizes = {20, 20, 20, 20, 18};
    public static boolean playerTurn = true;
    private static boolean confirmFlag;
    private static int finalIndex = 0;
    public static int deathCount = 0;
    private static int counter = 0;
    private static byte[] aux = new byte[30];
    private static int frameBufW;
    public static boolean autoSave;
    private static int blinkFrame2;
    /**
     * canContinue reads the entry at frameBufW*3 and compares it with 128 or 1024.
     */
    private static final int[] levelFlags = {8, 0, 0, 1, 0, 0, 64, 0, 0, 2, 3, 1, 32, 0, 0, 128, 5, 0, 16, 0, 0, 4, 9, 0, 2, 3,
            4, 1, 0, 0, 2, 1, 2, 1024, 0, 0, 512, 7, 2, 2, 2, 2};
    private static int aiDirection;

    /**
     * Switches to screen and resets the selection, scroll and animation fields that all screens
     * share, then runs the setup for that screen number in one long else-if chain. Screens not
     * named in the chain get only the common reset.
     */
    public static void changeState(int screen) {
        // resetAnimation is skipped when either the old or the new screen is 3.
        if (currentScreen != 3 && screen != 3) {
            resetAnimation();
        }
        // Checked before currentScreen is overwritten, so leaving the board screen 103 puts the 5
        // by 5 board size and dragIndex 2 back.
        if (currentScreen == 103) {
            hasCursor = false;
            flagP = false;
            boardRows = 5;
            boardCols = 5;
            dragIndex = 2;
        }
        flagS = false;
        currentScreen = screen;
        needsRedraw = true;
        hoverIndex = 0;
        selectedIndex = 0;
        frameCounter = 0;
        highlightIndex = 0;
        pointerId = 0;
        comboCount4 = 0;
        animDelay = 176;
        // Screens 121 and 119 start scrolled to 164 and all others to 100; screens 106 and 135 set
        // their own value further down.
        if (screen != 121 && screen != 119) {
            scrollY = 100;
        } else {
            scrollY = 164;
        }
        animOffset = 176;
        animTimer = 0;
        listOffset = 0;
        // currentScreen already holds the new screen here, so descriptions are dropped for every
        // screen but 103.
        if (currentScreen != 103) {
            descriptions = null;
        }
        if (screen == 103) {
            // focus is set to -2 inside the loop; board2 has 58 entries, so it ends up -2 as if it
            // were set once.
            if (gameType != 0) {
                emptyCount = 0;
                for (int i = 0; i < board2.length; i++) {
                    board2[i] = -1;
                    focus = -2;
                }
            }
            boardChanged = false;
            cameraX2 = 0;
            // Picks the first board row and boardMax from gameType and mode3. For example mode3 5
            // with extraSlots 2 gives originYOffset 48+16=64 and boardMax 71. A mode3 outside 0 to
            // 7 leaves both fields with their old values.
            if (gameType == 0) {
                originYOffset = 0;
                boardMax = 95;
            } else if (mode3 == 5) {
                originYOffset = 48 + extraSlots * 8;
                boardMax = originYOffset + 7;
            } else if (mode3 == 3) {
                originYOffset = 48;
                boardMax = 95;
            } else if (mode3 == 0) {
                originYOffset = 0;
                boardMax = 39;
            } else if (mode3 != 1 && mode3 != 4) {
                if (mode3 == 6 || mode3 == 7 || mode3 == 2) {
                    originYOffset = 0;
                    boardMax = 15;
                }
            } else {
                originYOffset = 0;
                boardMax = 39;
            }
            // Camera and lower bound start at the origin row; cameraX2 was just set to 0, so both
            // sides start from cellData[0][originYOffset] and side 0 loads that form.
            cameraX3 = originYOffset;
            cameraY3 = 0;
            boardMin = originYOffset;
            formSide = 0;
            activeSides[0] = activeSides[1] = cellData[cameraX2][originYOffset];
            loadForm(formSide, activeSides[0], 0);
        } else if (screen != 124 && screen != 53) {
            if (screen == 106) {
                // Scroll start derived from charWidthBase[2]: a width of 10 gives 182-10-2-13 =
                // 157.
                scrollY = 182 - charWidthBase[2] - 2 - 13;
                int count = eventCount;
                // Tally the six-byte records logged during the match.
                for (int i = 0; i < count; i++) {
                    // A record counts as a goal only when bytes 0 and 2 match and both the scorer
                    // (byte 1) and assister (byte 5) are below 11, so they index the 11-player
                    // arrays. Byte 0 equal to 0 credits the home team, any other value the away
                    // team.
                    if (boardCells2[i * 6] == boardCells2[i * 6 + 2] && boardCells2[i * 6 + 1] < 11 && boardCells2[i * 6 + 5] < 11) {
                        if (boardCells2[i * 6] == 0) {
                            if (gameType != 0) {
                                // The weights and price tallies move only when gameType is
                                // nonzero; goals and assists are counted in every mode.
                                ++ownWeight;
                                ++prices[boardCells2[i * 6 + 1]];
                                // An assister value of -1 or 0 credits no assist.
                                if (boardCells2[i * 6 + 5] != -1 && boardCells2[i * 6 + 5] != 0) {
                                    ++altPrices[boardCells2[i * 6 + 5]];
                                }
                            }
                            ++GameState.homeTeam.players[boardCells2[i * 6 + 1]].goals;
                            if (boardCells2[i * 6 + 5] != -1 && boardCells2[i * 6 + 5] != 0) {
                                ++GameState.homeTeam.players[boardCells2[i * 6 + 5]].assists;
                            }
                        } else {
                            if (gameType != 0) {
                                ++oppWeight;
                            }
                            ++GameState.awayTeam.players[boardCells2[i * 6 + 1]].goals;
                            if (boardCells2[i * 6 + 5] != -1 && boardCells2[i * 6 + 5] != 0) {
                                ++GameState.awayTeam.players[boardCells2[i * 6 + 5]].assists;
                            }
                        }
                    }
                }
                // Player ratings from match statistics, clamped to 3..10.
                for (int side = 0; side < 2; side++) {
                    for (int i = 0; i < 11; i++) {
                        GameState team = side == 0 ? GameState.homeTeam : GameState.awayTeam;
                        int scale = timeTable[lastVolume] / 2;
                        team.players[i].rating = 6 + team.players[i].passes / (3 * scale) + team.players[i].tackles / (3 * scale)
                                + team.players[i].shots / (4 * scale) + team.players[i].saves / (2 * scale) + (team.players[i].goals + 1) / 2
                                + (team.players[i].assists + 1) / 2
                                + (team == GameState.homeTeam ? 1 : -1) * (GameState.homeTeam.score > GameState.awayTeam.score ? 1 : GameState.homeTeam.score < GameState.awayTeam.score ? -1 : 0);
                        if (team.players[i].rating < 3) {
                            team.players[i].rating = 3;
                        } else if (team.players[i].rating > 10) {
                            team.players[i].rating = 10;
                        }
                        if (gameType != 0 && side == 0) {
                            // Running average weighted by level: level 3, old 700, rating 8 gives
                            // (800+2100)/4 = 725.
                            bonusPrices[i] = (short) ((team.players[i].rating * 100 + bonusPrices[i] * level) / (level + 1));
                        }
                        // For gameType 4 past level 14 the average restarts from level 15: at
                        // level 15 the divisor is 1 and the old value has weight 0, so the stored
                        // value becomes rating*100.
                        if (gameType == 4 && level > 14 && side == 0) {
                            bonusPrices[i] = (short) ((team.players[i].rating * 100 + bonusPrices[i] * (level - 15)) / (level - 14));
                        }
                    }
                }
                // 7 after a home win, 5 after a home loss, 6 after a draw.
                baseRating = 6 + (GameState.homeTeam.score > GameState.awayTeam.score ? 1 : (GameState.homeTeam.score < GameState.awayTeam.score ? -1 : 0));
            } else if (screen != 114 && screen != 126) {
                // Screen 101 puts the game back to gameType 0 with side 0 first and highlights
                // entry difficulty3.
                if (screen == 101) {
                    selectedIndex = difficulty3;
                    flagCritical = false;
                    paused = false;
                    gameType = 0;
                    GameState.firstSide = 0;
                    GameState.secondSide = 1;
                    frameBufW = 0;
                    confirmFlag = false;
                } else if (screen == 130) {
                    animFrame = 0;
                } else if (screen == 125) {
                    if (counter == 0) {
                        // With counter 0 the asset load starts; otherwise the form id is read from
                        // aux as a little-endian 16-bit value at equipSlot*3+1, so bytes 0x34 and
                        // 0x12 give 0x1234.
                        AssetLoader.start(0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
                    } else {
                        selectedIndex = counter;
                        loadForm(0, aux[equipSlot * 3 + 1] & 0xff | aux[equipSlot * 3 + 2] << 8 & 0xff00, 0);
                    }
                } else if (screen == 104 && gameType != 0) {
                    difficultyIndex = 0;
                    loadForm(0, board2[activeSides[0]], difficultyIndex / 2);
                    loadForm(1, board2[activeSides[1]], difficultyIndex % 2);
                    if (pairFlags[0] == pairFlags[1]) {
                        difficultyIndex = 1;
                        loadForm(1, board2[activeSides[1]], 1);
                    }
                } else if (screen != 102 && screen != 120) {
                    if (screen == 110) {
                        confirmPending2 = false;
                        if (mode3 == 5) {
                            // Slot key is "cl_sav" plus mode3, and extraSlots too for mode3 5:
                            // mode3 5 with extraSlots 2 gives "cl_sav52". Screen 114 uses the same
                            // keys with true as the first argument.
                            persistState(false, new StringBuffer().append("cl_sav").append(mode3).append(extraSlots).toString());
                        } else {
                            persistState(false, new StringBuffer().append("cl_sav").append(mode3).toString());
                        }
                    } else if (screen != 105 && screen != 51 && screen != 109) {
                        if (screen != 104 && screen != 136) {
                            if (screen == 113) {
                                // Takes the lowest set bit of flagMask: 511 gives bit 0 and
                                // bonusCount2 77, and the mask becomes 510; the next visit gives
                                // 78 and 508. After nine visits the mask is 0, bonusCount2 keeps
                                // its last value and paused stays false.
                                for (int i = 0; i < 32; i++) {
                                    if ((flagMask & 1 << i) != 0) {
                                        bonusCount2 = i + 77;
                                        break;
                                    }
                                }
                                paused = true;
                                if (flagMask == 0) {
                                    paused = false;
                                }
                                flagMask = flagMask << 1 & 0x1ff;
                                return;
                            }
                            if (screen == 134) {
                                selectedIndex = frameBufW;
                            } else if (screen == 135) {
                                blinkFrame2 = 0;
                                scrollY = 207;
                            } else if (screen == 139) {
                                selectedIndex = 1;
                            }
                        }
                    } else if (screen == 51) {
                        compact = false;
                    }
                } else {
                    // Screens 102 and 120 call accessSave(false) and scroll back to the top.
                    accessSave(false);
                    scrollOffset = 0;
                }
            } else {
                // Screen 114 persists unless level is 7 with mode3 at most 3; screen 126 never
                // persists.
                if (screen == 114 && (level != 7 || mode3 > 3)) {
                    if (mode3 == 5) {
                        persistState(true, new StringBuffer().append("cl_sav").append(mode3).append(extraSlots).toString());
                    } else {
                        persistState(true, new StringBuffer().append("cl_sav").append(mode3).toString());
                    }
                }
                // Turns focus into a group index: groups of 4 for gameType 1, of 8 for gameType 4
                // up to level 14, of 16 otherwise, where focus 37 gives chosenIndex 2 and
                // highlightIndex 5. In the flagsB search the last match wins, and with no match
                // chosenIndex keeps its old value.
                if (gameType == 1) {
                    chosenIndex = focus >> 2;
                    selectedIndex = chosenIndex;
                } else if (gameType == 4) {
                    if (level > 14) {
                        for (int i = 0; i < 16; i++) {
                            if (flagsB[i] == focus) {
                                chosenIndex = i / 4;
                            }
                        }
                    } else {
                        chosenIndex = focus >> 3;
                    }
                    selectedIndex = chosenIndex;
                } else if (mode3 == 5) {
                    chosenIndex = 0;
                    selectedIndex = chosenIndex;
                    highlightIndex = level == 0 ? focus : finalIndex;
                    // Only one block size is taken off, so the result stays in range only while
                    // the start value is below twice blockSizes[extraSlots].
                    if (highlightIndex >= blockSizes[extraSlots]) {
                        highlightIndex -= blockSizes[extraSlots];
                    }
                } else {
                    chosenIndex = focus >> 4;
                    selectedIndex = chosenIndex;
                    highlightIndex = (level == 0 ? focus : finalIndex) % 16;
                }
                // Runs after chosenIndex is set.
                buildRowTable();
                category = 0;
            }
        } else {
            selectedIndex = 1;
        }
    }

    public static boolean isBlocked(int tile) {
        for (int i = 0; i < blockedTiles.length; ++i) {
            if (blockedTiles[i] == tile) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts a new match: sets the key slots, the two side forms from cellData row 0, columns 2
     * and 5, the kit colours with darkened shades, and card ids cycling 0 to 15. Then it moves to
     * screen 6.
     */
    public static void initGame() {
        keyStates[0] = 0;
        keyStates[1] = 2;
        activeSides[0] = cellData[0][2];
        keyStates[2] = 3;
        keyStates[3] = 5;
        activeSides[1] = cellData[0][5];
        difficultyIndex = 0;
        colorOn = 0x004444FF;
        colorOnRgb = darkenColor(colorOn);
        bottomColor = 0x00FFFF00;
        bottomTint = darkenColor(bottomColor);
        // The first 42 entries of both cardIds and saveData get i&0x0F, so they repeat 0..15.
        for (int i = 0; i < 42; i++) cardIds[i] = saveData[i] = (byte) (i & 0x0F);
        for (int i = 0; i < boardCells.length; i++) {
            boardCells[i] = -1;
        }
        colorB[0] = baseCounts[0] = 3;
        colorB[1] = baseCounts[1] = 3;
        // Values 2 for lastValue and SND_MOVE and 3 for SND_CAPTURE and hitBoxW mean not chosen
        // yet; each is replaced here by a random pick and kept for later matches.
        if (lastValue == 2) {
            lastValue = randomRange(0, 1);
        }
        if (SND_MOVE == 2) {
            SND_MOVE = randomRange(0, 1);
        }
        if (SND_CAPTURE == 3) {
            SND_CAPTURE = randomRange(0, 1);
        }
        if (hitBoxW == 3) {
            int roll = randomRange(0, 9);
            // A roll of 1 gives 1, a roll divisible by 5 gives 2, any other roll gives 0.
            hitBoxW = (roll == 1) ? 1 : (roll % 5 == 0 ? 2 : 0);
            if (hitBoxW != 0 && SND_MOVE == 2) {
                SND_MOVE = 1;
            }
        }
        if (SND_MOVE == 2) {
            SND_MOVE = randomRange(0, 1);
        }
        loadForm(0, activeSides[0], 0);
        loadForm(1, activeSides[1], 0);
        GameState.homeTeam.offsetX = minY;
        GameState.homeTeam.offsetY = margin;
        canNavigate = true;

        gameMode = 0;
        lastKey2 = -1;
        comboCount4 = 0;
        // From level 3 of mode3 3 without flagAm, bytes 5 and 6 of the first size/4 blocks of four
        // cardStates rows are cleared; rows past size/4*4 are left as they are.
        if (mode3 == 3 && level >= 3) {
            if (!flagAm) {
                for (int i = 0; i < size / 4; i++) {
                    for (int k = 0; k < 4; k++) {
                        cardStates[i * 4 + k][5] = 0;
                        cardStates[i * 4 + k][6] = 0;
                    }
                }
            }
        }
        setScreen(6);
    }

    /**
     * Resets both teams and the per-match state.
     */
    private static void resetUnits() {
        GameState.homeTeam.side = 0;
        GameState.awayTeam.side = 1;
        if (gameMode == 3) GameState.homeTeam.side = 1;
        else if (gameMode == 2) {
            GameState.homeTeam.offsetX = minY;
            GameState.homeTeam.offsetY = margin;
        }
        GameState.currentSide = GameState.firstSide = playerTurn ? 0 : 1;
        GameState.secondSide = 1 - GameState.firstSide;
        GameState.homeTeam.hasControl = playerTurn;
        GameState.awayTeam.hasControl = !playerTurn;
        GameState.stopped = false;
        GameState.stateTimer = 0;

        for (int i = 0; i < 12; i++) {
            frameShorts[0][i] = 0;
            frameShorts[1][i] = 0;
        }

        // Last scores are kept in bonusA and bonusB before zeroing; when flagAm is set,
        // canContinue compares the new scores with them.
        bonusA = GameState.homeTeam.score;
        bonusB = GameState.awayTeam.score;
        GameState.homeTeam.score = 0;
        GameState.awayTeam.score = 0;
        // Empties the event log that changeState(106) tallies.
        eventCount = 0;
        GameState.currentTarget = null;
        GameState.nextTarget = null;
        GameState.lastTarget = null;
        Board.activePlayer = null;
        Board.markedPlayers[0] = null;
        Board.markedPlayers[1] = null;
        Board.markedFlags[0] = false;
        Board.markedFlags[1] = false;
        GameState.focusPlayer = -1;

        // Each of the 11 players on both teams gets action 0, a cleared action and timer 0.
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 11; i++) {
                GameState.teams[s].players[i].setAction(0);
                GameState.teams[s].players[i].resetAction();
                GameState.teams[s].players[i].timer = 0;
            }
        }
    }

    /**
     * Prepares the pitch, the teams and the markers before play starts.
     */
    private static void setupScene() {
        // resetUnits runs first, so the scores are already saved and zeroed before positions are
        // set.
        resetUnits();
        for (int s = 0; s < 2; s++) {
            GameState.teams[s].totalTime = 0L;
            GameState.teams[s].firstCount = 0;
            GameState.teams[s].secondCount = 0;
        }
        GameState.pausedPlay = false;
        // AI level is -2 for difficulty3 below 2 and -1 otherwise.
        GameState.aiLevel = difficulty3 < 2 ? -2 : -1;

        if (gameMode == 4) {
            Sprite.placeAt(0x14800, 0);
            updateCamera(true);
            GameState.eventCode = 0;
        } else {
            // gameModes 2 and 6 go straight into state 2 with no camera pan or walk-on positions.
            if (gameMode != 2 && gameMode != 6) {
                GameState.resetPositions();
                GameState.eventCode = -1;
                GameState.previousEventCode = GameState.eventCode;
                // SND_CAPTURE chooses one of three pan targets; players and markers below use one
                // layout for 0 and another for any other value.
                if (flagCritical == false) {
                    if (SND_CAPTURE == 0) {
                        panToDirection(true, 0x740, 0x130, 0, -1);
                    } else if (SND_CAPTURE == 1) {
                        panToDirection(true, 0x570, 0xa0, 0, -1);
                    } else {
                        panToDirection(true, 0x670, 0x120, 0, -1);
                    }
                    updateCamera(true);
                    setFrame(0, 2);
                    GameState.setState(11, GameState.currentSide, 0, 0);
                    Sprite.placeAt(0, 0);
                } else {
                    GameState.inPlay = false;
                    GameState.stateCounter = 0;
                    toIsoScreen(103936, 0, 0);
                    panToDirection(true, cameraX, cameraY, 0, -1);
                    updateCamera(true);
                }
                // Each of the 11 players on both teams is put at a fixed walk-on position and set
                // inactive; playerTurn decides which team takes the first position.
                for (int i = 0; i < 11; i++) {
                    Board a2 = playerTurn ? GameState.homeTeam.players[i] : GameState.awayTeam.players[i];
                    a2.worldX = (SND_CAPTURE == 0) ? 0 : 157696;
                    a2.worldY = (SND_CAPTURE == 0) ? -105216 : -100864;
                    a2.animSet = ((SND_CAPTURE == 0) ? 4 : 5);
                    a2.updatePosition(true);
                    a2.active = false;

                    Board b2 = playerTurn ? GameState.awayTeam.players[i] : GameState.homeTeam.players[i];
                    b2.worldX = (SND_CAPTURE == 0) ? 0 : 159488;
                    b2.worldY = (SND_CAPTURE == 0) ? -105216 : -98816;
                    b2.animSet = ((SND_CAPTURE == 0) ? 4 : 5);
                    b2.updatePosition(true);
                    b2.active = false;
                }
            } else {
                GameState.setState(2, GameState.currentSide, 0, 0);
            }
            // Phase 0 is set before startRound and refreshTimer.
            phase = 0;
            startRound();
            refreshTimer();

            Sprite s2 = Sprite.leftMarker;
            s2.setAnimation(SND_CAPTURE == 0 ? 2 : 3, false);
            s2.worldX = (SND_CAPTURE == 0) ? -8960 : -147968;
            s2.worldY = SND_CAPTURE == 0 ? -86016 : -75776;
            // Each marker's world position is projected through toIsoScreen and the camera result
            // is copied into its screen position.
            toIsoScreen(s2.worldX, s2.worldY, 0);
            s2.screenX = cameraX;
            s2.screenY = cameraY;

            Sprite s1 = Sprite.rightMarker;
            s1.setAnimation(SND_CAPTURE == 0 ? 0 : 1, false);
            s1.worldX = SND_CAPTURE == 0 ? 0x01E00 : -133888;
            s1.worldY = (SND_CAPTURE == 0 ? -0x15000 : -0x16400);
            toIsoScreen(s1.worldX, s1.worldY, 0);
            s1.screenX = cameraX;
            s1.screenY = cameraY;
        }

        // flagCritical jumps straight to phase 99, which canContinue counts as finished, with home
        // in control.
        if (flagCritical) {
            phase = 99;
            GameState.setPieceStep = 0;
            GameState.currentSide = 0;
            GameState.homeTeam.hasControl = true;
            GameState.awayTeam.hasControl = false;
            Sprite.placeAt(103936, 0x100);
            updateCamera(true);
            GameState.setState(8, GameState.currentSide, 103680, 0x100);
        }
        idleTicks = 0;
        idleLimit = 0;
        locked = false;
        animating = false;
        // Particles are reset before they are set up again.
        resetParticles();
        initParticles();
    }

    /**
     * Moves to screen 5 and draws it from tiles and sprites, or by replay when a dialog is open,
     * then draws the backdrop. Then it restarts the run loop and board timers and resets every
     * player.
     */
    public static void restartLevel() {
        GameCanvas.setScreen(5);
        if (!GameCanvas.dialogOpen) {
            GameCanvas.drawVisibleTiles(cursorX2, cursorY2);
            GameCanvas.paintSprites();
        } else {
            GameCanvas.replayPacket();
        }
        GameCanvas.drawBackdrop(false, true);
        GameCanvas.running = true;
        Board.lastTime = 0;
        Board.tickCounter = 0;
        // All 21 indexes get a random behaviour; only the first 11 are also player slots for each
        // team.
        for (int i = 0; i < 21; i++) {

            GameCanvas.setRandomBehavior(0, i);
            if (i < 11) {
                GameState.homeTeam.players[i].state = 0;
                GameState.awayTeam.players[i].state = 0;
                GameState.homeTeam.players[i].setAction(0);
                GameState.awayTeam.players[i].setAction(0);
            }
        }
        GameCanvas.minutes = 0;
    }

    /** Returns whether the current phase of play has ended. */
    public static boolean canContinue() {
        int lvl = 0;
        if (autoSave) {
            // lvl stays 0 without autoSave, so its checks below can only pass with autoSave on.
            lvl = levelFlags[(frameBufW * 3)];
        }
        boolean done = false;
        if (phase == 2) {
            done = (!hasCapture) || (GameState.homeTeam.score != GameState.awayTeam.score && !flagAm)
                    || (flagAm && (GameState.awayTeam.score != bonusA || GameState.homeTeam.score != bonusB));
        } else if (phase == 1 && autoSave) {
            done = lvl == 128 && aiDirection != 0;
        } else if (phase == 3 && autoSave) {
            done = lvl == 1024 && aiDirection != 0;
        } else if (phase == 4) {
            done = (!hasPromotion) || (GameState.homeTeam.score != GameState.awayTeam.score && !flagAm)
                    || (flagAm && (GameState.awayTeam.score != bonusA || GameState.homeTeam.score != bonusB))
                    || (autoSave && lvl == 1024 && aiDirection != 0);
        } else if (phase == 99) {
            done = true;
        } else if (phase == 100) {
            done = true;
        }
        return done;
    }

    /** Ends the match when the phase is decided, otherwise moves on to the next phase with sides swapped. */
    public static void updateFrame2() {
        if (canContinue()) {
            if (currentScreen != 139) {
                restartLevel();
            }
            if (autoSave) {
                if (aiDirection > 0) {
                    evaluateChoice();
                }
                limit = 136;
            } else {
                limit = 106;
            }
            // Counter stops at 255.
            if (deathCount < 255) {
                ++deathCount;
            }
        } else if (phase == 4) {
            phase = 99;
            GameState.setPieceStep = 0;
            GameState.inPlay = false;
            GameState.currentSide = 0;
            GameState.homeTeam.hasControl = true;
            GameState.awayTeam.hasControl = false;
            GameState.setState(8, GameState.currentSide, 103680, 0x100);
        } else {
            GameState.currentSide = 1 - GameState.currentSide;
            GameState.homeTeam.hasControl = !GameState.homeTeam.hasControl;
            GameState.awayTeam.hasControl = !GameState.awayTeam.hasControl;
            GameState.setState(2, GameState.currentSide, 0, 0);
            startRound();
        }
        // Errors from stopping the track are ignored so they cannot break the phase change that
        // has already happened.
        try {
            stopCurrentTrack();
        } catch (Exception e) {
        }
    }
}
