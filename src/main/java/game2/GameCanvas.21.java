/*
 * Runs one challenge of a football game from its level tables: loadStage reads a 12-byte record
 * for the challenge at currentLimit and sets up teams, colours and random choices. startRound then
 * sets the starting score, phase, match minute, first restart and clock. While play runs,
 * chooseDirection and adjustDirection turn the score into a pass/fail flag using a three-int
 * objective per challenge. resetStats converts the final result into a rating from 0 to 4 and
 * stores it through accessSave in one RMS record. drawUnits and showMenu draw the radar and the
 * fading overlay, and all of these share state through static fields.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    public static int cameraX;
    public static int cameraY2;

    public static boolean running = true;

    private static Graphics screen;

    static int menuIndex;

    static Image logo;
    private static byte[] resourceData;

    public static int currentScreen;
    public static int limit = 101;

    private static Sprite activeSprite;

    private static Image menuImg;
    private static Image titleImage;
    private static Image panelImage;
    private static Image iconImage;

    static int cursorDelta = 0;

    public static byte[] cards1;
    public static byte[] board;
    public static byte[] baseCounts = {3, 3};
    public static byte[] colorB = {3, 3};
    public static byte[] support;
    public static byte diff = 0;

    static int cx = 0;
    static int cy = 0;

    public static final byte[] colorTable = {4, 1, 2, 3, 5, 6, 9, 7, 8, 1};

    /**
     * Team indexes for side 0 and side 1, read from the first two bytes of the challenge record in
     * an order set by _flip1.
     */
    private static int[] fixedPoint = new int[2];
    public static int colorA;

    public static final int[] colIndex = {26, 195, 200, 201};

    public static int phase;
    public static long playerId2;
    private static long lastBeep;

    public static int minutes;
    public static int seconds;
    public static int hitCount;
    public static int bestMinutes;
    protected static int cursorX2;
    protected static int cursorY2;

    // A value equal to the number of choices means "pick at random" in loadStage.
    static int stageChoice = 3;
    static int twoWayChoice = 2;
    static int threeWayChoice = 3;
    static int fourWayChoice = 4;
    static int fiveWayChoice = 5;

    public static int idleCount = 183;

    public static int minOffset;
    public static int barChanged;
    public static int dx;
    public static int dy;
    public static int ang;
    public static int pinCount;
    public static int fieldExtent = 67584;

    private static int _playerC;
    /**
     * Holds 100 entries of 6 bytes, one per goal. Byte 0 is the team (0 for team A) and byte 1 is
     * a type that countPieces matches.
     */
    private static byte[] _cards = new byte[600];
    /**
     * Split into two halves of 294 bytes, one per team, made of 14-byte entries. drawUnits reads
     * byte 13 of the first 11 entries in each half as an icon number.
     */
    public static byte[] itemData = new byte[588];
    public static int teamStrength;
    private static byte[] durationMinutes;
    /**
     * Length in milliseconds of a full 90-minute match. loadStage replaces it with the challenge's
     * duration entry times 60000.
     */
    private static int matchDuration = 300000;
    private static boolean _flip2;
    private static boolean _flip3;
    /**
     * Indexed by team index; saveSlotHeader stores the low 16 bits of fixedPoint[0]'s entry.
     */
    private static short[] teamRecords = new short[58];

    private static int arenaType;
    private static int gameMode;

    public static boolean state = true;

    static RecordStore recordStore = null;

    /**
     * Image of save record 1, filled by writeState and read back by readState.
     */
    private static byte[] saveBuffer = new byte[680];

    private static int loadFlag = 0;
    /**
     * Ten slots of three bytes each, so slot indexes 0 to 9 keep index * 3 + 2 below 30.
     */
    private static byte[] saveTemp = new byte[30];

    /**
     * Index of the current challenge. It selects the 12-byte level record, the objective triple,
     * five levelCosts entries and a bestChoices entry, and the 14 objective triples limit it to 0
     * through 13.
     */
    private static int currentLimit;
    /**
     * When nonzero, the two team bytes and the two starting-goal bytes are read in swapped order.
     */
    private static int _flip1;

    /**
     * showMenu plays animation fadeLevel - 1, so level 1 plays animation 0.
     */
    public static int fadeLevel;
    public static boolean fadeByPieces;

    // Three ints per challenge: objective type followed by two arguments.
    private static final int[] objectives = {8, 0, 0, 1, 0, 0, 64, 0, 0, 2, 3, 1, 32, 0, 0, 128, 5, 0, 16, 0, 0, 4, 9, 0, 2, 3,
            4, 1, 0, 0, 2, 1, 2, 1024, 0, 0, 512, 7, 2, 2, 2, 2};

    /**
     * Result flag set from the score: 1 when the objective is met, -1 when it is lost, and 0 or
     * unchanged while undecided.
     */
    private static int aiDirection;
    /**
     * Rating from 0 to 4 computed by resetStats, where a lower value is better.
     */
    private static int aiChoice;
    /**
     * Best rating per challenge. resetSaveMenu fills it with 5, which is worse than any rating, so
     * the first finished attempt is always saved.
     */
    private static int[] bestChoices = new int[14];

    /**
     * Saves or loads game data.
     *
     * @param save true to save, false to load
     */
    public static void accessSave(boolean save) {
        // Both branches open the store with create set to true. Any exception, including one from
        // a missing record, is swallowed, and the finally block closes the store whenever it was
        // opened.
        try {
            if (save) {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                writeState();
                // Overwrites record ID 1, which is the first record RMS assigns. The load branch
                // creates that record when the store is empty.
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            } else {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                // An empty store gets the current state as its first record, so a fresh install
                // starts from the defaults and later saves can overwrite record 1.
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, saveBuffer, 0);
                    readState();
                } else {
                    writeState();
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            }
        } catch (Exception ex) {
            /* ignore */
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                    /* ignore */
                }
            }
        }
    }

    /**
     * Marks the save slot for the current game mode as used and stores the team's record value in
     * little-endian order, then writes everything to the store.
     */
    private static void saveSlotHeader() {
        int index = 0;
        // Maps modes to slots: 0 and 1 both use slot 0, 2 to 4 use slots 1 to 3, 5 uses 4 plus
        // arenaType, and 6 and 7 share slot 9. For example, mode 5 with arenaType 2 uses slot 6,
        // at bytes 18 to 20.
        switch (gameMode) {
            case 0:
                index = gameMode;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                index = gameMode - 1;
                break;
            case 5:
                index = (gameMode - 1) + arenaType;
                break;
            case 6:
            case 7:
                index = (6 - 1) + 4;
                break;
            default:
                break;
        }
        saveTemp[index * 3] = 1;
        // With a value of 0x0123, byte 1 gets 0x23 and byte 2 gets 0x01.
        saveTemp[index * 3 + 1] = (byte) (teamRecords[fixedPoint[0]] & 0xff);
        saveTemp[index * 3 + 2] = (byte) ((teamRecords[fixedPoint[0]] & 0xff00) >> 8);
        loadFlag = index;
        accessSave(true);
    }

    /**
     * Loads a stage definition from the level data buffer.
     */
    private static void loadStage() {
        // Records are 12 bytes per challenge. Bytes 0 and 1 hold team indexes, byte 2 colours,
        // bytes 3 to 5 are used by startRound, byte 9 a player reference, byte 10 a duration index
        // and byte 11 the stage choice.
        int pos = (12 * currentLimit);
        if (_flip1 == 0) {
            fixedPoint[0] = levelData[pos++];
            fixedPoint[1] = levelData[pos++];
            state = true;
        } else {
            fixedPoint[1] = levelData[pos++];
            fixedPoint[0] = levelData[pos++];
            state = false;
        }
        // Packs one value per side: colorA / 2 goes to side 0 and colorA % 2 to side 1, or the
        // reverse when _flip1 is set. For example, 2 gives 1 and 0.
        colorA = levelData[pos++];
        // Fills both 42-entry arrays with two runs of 0 to 20.
        for (int i = 0; i < 42; i++) {
            cards1[i] = support[i] = (byte) (i % 21);
        }
        for (int i = 0; i < board.length; i++) {
            board[i] = -1;
        }
        baseCounts[0] = colorB[0] = 3;
        baseCounts[1] = colorB[1] = 3;
        teamStrength = 3;
        // Offset 10 of this challenge's record; the increments below then read offsets 10 and 11.
        int base = 12 * (currentLimit + 1) - 2;
        matchDuration = durationMinutes[levelData[base++]] * 60 * 1000;
        // A value equal to the number of choices is replaced by a random pick. Choices already
        // picked are kept for later stages.
        if (twoWayChoice == 2) {
            twoWayChoice = randomRange(0, 1);
        }
        if (threeWayChoice == 3) {
            threeWayChoice = randomRange(0, 2);
        }
        stageChoice = levelData[base++];
        if (stageChoice != 0 && twoWayChoice == 2) {
            twoWayChoice = 1;
        }
        if (fourWayChoice == 4) {
            fourWayChoice = randomRange(0, 3);
        }
        if (fiveWayChoice == 5) {
            fiveWayChoice = randomRange(0, 4);
        }
        // Each side loads its team index and its half of colorA.
        if (_flip1 == 0) {
            loadCard(0, fixedPoint[0], colorA / 2);
            loadCard(1, fixedPoint[1], colorA % 2);
        } else {
            loadCard(0, fixedPoint[0], colorA % 2);
            loadCard(1, fixedPoint[1], colorA / 2);
        }
        updatePalette();
        // Offset 9 is a signed reference: positive means team 0 and negative means team 1, with
        // the magnitude as the player slot. For example, -3 marks team 1's player 3, and 0 marks
        // nobody, so slot 0 cannot be chosen this way.
        int pieceRef = levelData[12 * (currentLimit + 1) - 3];
        if (pieceRef != 0) {
            int side = pieceRef > 0 ? 0 : 1;
            int slot = pieceRef > 0 ? pieceRef : -pieceRef;
            Match.teams[side].players[slot].status = 1;
            Match.teams[side].players[slot].bookings = 2;
        }
    }

    /**
     * Swaps which side is the player and which is the AI.
     */
    private static void swapSides() {
        // Toggles humanSide between 0 and 1 and flips both control flags, so calling it twice
        // restores the original sides.
        Match.humanSide = 1 - Match.humanSide;
        Match.teamA.humanControlled = !Match.teamA.humanControlled;
        Match.teamB.humanControlled = !Match.teamB.humanControlled;
    }

    /**
     * Checks whether the current challenge has objective type 1024 and the match is past its second phase.
     *
     * @return true if both hold
     */
    public static boolean isBonusStage() {
        return objectives[3 * currentLimit] == 1024 && phase > 2;
    }

    /**
     * Cuts a longer label to maxLen - 1 characters plus a dot, for example "Barcelona" with 6
     * becomes "Barce.". maxLen must be at least 1 whenever the label is longer, or substring
     * throws.
     */
    private static String trimLabel(String label, int maxLen) {
        if (label.length() <= maxLen) {
            return label;
        }
        return new StringBuffer().append(label.substring(0, maxLen - 1)).append(".").toString();
    }

    /**
     * Sets up the match for the current challenge: starting scores, objective flags,
     * starting phase and minute, the first restart and the clock.
     */
    private static void startRound() {
        // Starts at offset 3, which holds the starting goals for both sides followed by the minute
        // code at offset 5.
        int pos = (12 * currentLimit) + 3;
        int fixed = 0;
        if (_flip1 == 0) {
            Match.teamA.goals = levelData[pos++];
            Match.teamB.goals = levelData[pos++];
        } else {
            Match.teamB.goals = levelData[pos++];
            Match.teamA.goals = levelData[pos++];
        }
        _playerC = Match.teamA.goals + Match.teamB.goals;
        _flip2 = false;
        // Type 4 pre-fills one _cards entry per starting goal with its team: team A's goals come
        // first, then team B's. For example, a 2-1 start gives teams 0, 0 and 1.
        switch (objectives[3 * currentLimit]) {
            case 4:
                for (int n = 0; n < Match.teamA.goals + Match.teamB.goals; n++) {
                    _cards[n * 6] = (byte) (n < Match.teamA.goals ? 0 : 1);
                }
                break;
            case 8:
                _flip3 = true;
                break;
            case 256:
            case 1024:
                _flip2 = true;
                break;
            default:
                break;
        }

        // Code 120 means a penalty shootout, codes above 90 mean second half or extra time, and 45
        // to 90 means second half. Below 45 the phase keeps its current value.
        int minuteCode = levelData[pos++];
        if (minuteCode == 120) {
            Match.clockRunning = false;
            Match.clockTicks = 0;
            phase = 99;
            // Offset 6 is the number of kicks already taken in the shootout.
            int count = levelData[pos++];
            if (count != 0) {
                int redLeft = Match.teamA.goals;
                int blueLeft = Match.teamB.goals;
                Match.shootoutKicks = count;
                // Team A takes the even kicks and team B the odd ones. A kick counts as scored
                // while that team still has goals left from its starting score. With A=2, B=1 and
                // 5 kicks, the results are true, true, true, false, false.
                for (int k = 0; k < count; k++) {
                    if (k % 2 == 0) {
                        if (redLeft > 0) {
                            redLeft--;
                            Match.shootoutResults[k] = true;
                        } else {
                            Match.shootoutResults[k] = false;
                        }
                    } else if (blueLeft > 0) {
                        blueLeft--;
                        Match.shootoutResults[k] = true;
                    } else {
                        Match.shootoutResults[k] = false;
                    }
                }
            } else {
                Match.shootoutKicks = 0;
            }
            // An odd number of kicks taken swaps the human and AI sides.
            if (count % 2 != 0) {
                swapSides();
            }
            toIsoScreen(103936, 0, 0);
            panToDirection(true, cameraX, cameraY2, 0, -1);
            updateCamera(true);
            Sprite.centerOn(103936, 256);
        } else if (minuteCode > 90) {
            // The same offset 6 byte is reused here. When it is nonzero, the code is treated as a
            // second-half minute and the byte also fixes bestMinutes.
            fixed = levelData[12 * currentLimit + 6];
            if (fixed != 0) {
                phase = 2;
                minuteCode -= 45;
            } else {
                // Extra time: 90 is removed, and 15 or more minutes into it moves to phase 4. For
                // example, code 110 gives phase 4 at minute 5 and swaps sides.
                phase = 3;
                minuteCode -= 90;
                if (minuteCode >= 15) {
                    phase++;
                    minuteCode -= 15;
                    swapSides();
                }
            }
        } else if (minuteCode >= 45) {
            phase = 2;
            minuteCode -= 45;
        }
        // When not fixed, bestMinutes is randomRange(2, 3) in phase 1 and randomRange(2, 5)
        // otherwise.
        if (fixed != 0) {
            bestMinutes = fixed;
        } else {
            bestMinutes = randomRange(2, phase == 1 ? 3 : 5);
        }
        // Phases 1 and 2 get 45 plus bestMinutes, for example 48 with bestMinutes 3. Extra time
        // and shootouts get 15.
        hitCount = phase <= 2 ? 45 + bestMinutes : 15;
        // Re-reads the offset 9 player reference and sets only its status, without bookings.
        int arenaA = levelData[12 * (currentLimit + 1) - 3];
        if (arenaA != 0) {
            int side2 = arenaA > 0 ? 0 : 1;
            int slot2 = arenaA > 0 ? arenaA : -arenaA;
            Match.teams[side2].players[slot2].status = 1;
        }
        // The shootout, challenge 0 and challenge 4 each get their own restart. Challenge 0 also
        // swaps sides and turns on fadeByPieces, and challenge 4 picks the sign of the restart
        // offset at random.
        if (phase == 99) {
            Match.setUpRestart(8, Match.humanSide, 103680, 256);
        } else if (currentLimit == 0) {
            swapSides();
            Unit.selectedUnit = Match.teamB.players[6];
            Match.resetPlayers();
            Match.setUpRestart(4, 1 - Match.humanSide, 119296, 10240);
            fadeByPieces = true;
            Match.beginPlay();
        } else if (currentLimit == 4) {
            Match.resetPlayers();
            Unit.selectedUnit = Match.teamA.players[6];
            Match.setUpRestart(4, 1 - Match.humanSide, 119296, randomRange(0, 1) == 0 ? 10240 : -10240);
            Match.restartType = 4;
            Match.beginPlay();
        } else {
            Match.setUpRestart(2, Match.humanSide, 0, 0);
        }
        lastBeep = System.currentTimeMillis();
        // Scales the match minute to elapsed milliseconds, where 90 minutes equals matchDuration,
        // and adds 1 so the value is never 0. With 300000 ms and minute 30 this gives 100001. It
        // then converts back to seconds as 5400 * 100001 / 300000 = 1800, which is 30:00.
        playerId2 = matchDuration * minuteCode / 90 + 1;
        seconds = (int) (5400L * playerId2 / matchDuration);
        minutes = seconds / 60;
        seconds %= 60;
        // The displayed minutes get the offset of the phase's start: phase 2 adds 45 and phase 4
        // adds 15. Other phases add nothing.
        if (phase == 2) {
            minutes += 45;
        } else if (phase == 4) {
            minutes += 15;
        }
        paintTimer();
    }

    /**
     * Evaluates the current challenge objective against the score and sets the result flag.
     */
    public static void chooseDirection() {
        // Each triple holds the type, arg1 and arg2. For example, challenge 3 is {2, 3, 1},
        // meaning team A must reach 3 goals before team B reaches 1.
        int idx = 3 * currentLimit;
        int type = objectives[idx++];
        int arg1 = objectives[idx++];
        int arg2 = objectives[idx++];
        switch (type) {
            case 1:
            case 16:
                if (Match.teamA.goals > Match.teamB.goals) {
                    aiDirection = 1;
                } else {
                    aiDirection = 0;
                }
                break;
            // The team B limit is checked first, so reaching both limits at once counts as a loss.
            // Neither limit reached leaves aiDirection unchanged.
            case 2:
                if (Match.teamB.goals >= arg2) {
                    aiDirection = -1;
                } else if (Match.teamA.goals >= arg1) {
                    aiDirection = 1;
                }
                break;
            // Not leading resets the flag to 0. Leading with at least three goals of type arg1
            // marks a win.
            case 4:
                if (Match.teamA.goals <= Match.teamB.goals) {
                    aiDirection = 0;
                } else if (countPieces(arg1) >= 3) {
                    aiDirection = 1;
                }
                break;
            case 512:
                if (Match.teamB.goals >= arg2) {
                    aiDirection = -1;
                } else if (Match.teamA.goals >= arg1) {
                    aiDirection = 1;
                }
                break;
            // Only phases 3 and 4 decide the result; a draw leaves the flag as it is.
            case 1024:
                if (phase == 3 || phase == 4) {
                    if (Match.teamA.goals > Match.teamB.goals) {
                        aiDirection = 1;
                    } else if (Match.teamA.goals < Match.teamB.goals) {
                        aiDirection = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Re-evaluates the result flag for the current phase based on the score.
     */
    public static void adjustDirection() {
        // Unlike chooseDirection, this reacts to the phase the match is in and to which objective
        // types care about that phase.
        int flags = objectives[3 * currentLimit];
        if (phase == 1) {
            if (flags == 128) {
                int idx2 = 3 * currentLimit;
                idx2++;
                int arg1 = objectives[idx2++];
                int arg2 = objectives[idx2++];
                // With arg2 at 0, team A must lead and have at least one goal of type arg1,
                // otherwise the result is a loss. Challenge 5, {128, 5, 0}, works this way.
                if (arg2 == 0) {
                    if (Match.teamA.goals > Match.teamB.goals && countPieces(arg1) > 0) {
                        aiDirection = 1;
                    } else {
                        aiDirection = -1;
                    }
                } else if (Match.teamB.goals > arg2) {
                    aiDirection = -1;
                } else if (Match.teamA.goals >= arg1) {
                    aiDirection = 1;
                }
            }
        } else if (phase == 2) {
            // For types other than 256 and 1024, a result still undecided at this point becomes a
            // loss.
            if (flags != 256 && flags != 1024) {
                if (aiDirection == 0) {
                    aiDirection = -1;
                }
            } else if (Match.teamA.goals > Match.teamB.goals) {
                aiDirection = 1;
            } else if (Match.teamA.goals < Match.teamB.goals) {
                aiDirection = -1;
            }
        } else if (phase == 3) {
            if (flags == 256) {
                if (Match.teamA.goals > Match.teamB.goals) {
                    aiDirection = 1;
                } else if (Match.teamA.goals < Match.teamB.goals) {
                    aiDirection = -1;
                }
            }
        } else if (phase == 4) {
            if (flags == 8) {
                if (Match.teamA.goals > Match.teamB.goals) {
                    aiDirection = 1;
                } else if (Match.teamA.goals < Match.teamB.goals) {
                    aiDirection = -1;
                }
            } else if (flags == 32 || flags == 256 || flags == 1024) {
                // In phase 4 these types count a draw as a loss.
                if (Match.teamA.goals > Match.teamB.goals) {
                    aiDirection = 1;
                } else {
                    aiDirection = -1;
                }
            }
        } else if (phase == 99 && (flags == 16 || flags == 8 || flags == 64)) {
            // In a shootout these types give a win only when team A has more goals.
            if (Match.teamA.goals > Match.teamB.goals) {
                aiDirection = 1;
            } else {
                aiDirection = -1;
            }
        }
    }

    /**
     * Scans one 6-byte entry per goal currently scored by both teams and counts team A's entries
     * whose type byte equals the given type.
     */
    private static int countPieces(int type) {
        int count = 0;
        for (int k = 0; k < Match.teamA.goals + Match.teamB.goals; k++) {
            if (_cards[k * 6] == 0 && _cards[k * 6 + 1] == (byte) type) {
                count++;
            }
        }
        return count;
    }

    /**
     * Resets every challenge to the "not yet rated" value 5.
     */
    private static void resetSaveMenu() {
        for (int k = 0; k < bestChoices.length; k++) {
            bestChoices[k] = 5;
        }
    }

    /**
     * Rates the finished challenge and saves the rating when it is at least as good as the stored one.
     */
    private static void resetStats() {
        // Reads five thresholds per challenge from levelCosts, starting at 5 * currentLimit. The
        // first threshold met gives the rating, and 4 is used when none is met.
        int flags = objectives[3 * currentLimit];
        int base = 12 * currentLimit;
        int group = 5 * currentLimit;
        // These are the goals each team scored beyond its starting score at offsets 3 and 4.
        int dxDiff = Match.teamA.goals - levelData[base + 3];
        int dyDiff = Match.teamB.goals - levelData[base + 4];
        // Adds 90 to minutes in place, so minutes becomes the absolute match minute in extra time.
        // Calling this twice adds 90 twice.
        if (phase >= 3) {
            minutes += 90;
        }
        // Offset 5 is the starting minute code, capped at 90, so adjusted is measured from the
        // start of extra time. For example, minutes 12 in phase 3 becomes 102, which gives
        // adjusted 12.
        int timeLimit = levelData[base + 5];
        int adjusted = minutes - (timeLimit > 90 ? 90 : timeLimit);
        // Half the shootout kicks, rounded up after adding one; 7 kicks give 4.
        int halfBoard = (Match.shootoutKicks + 2) / 2;
        aiChoice = 4;
        switch (flags) {
            // Compares the final goal difference, not the extra goals.
            case 1:
            case 2: {
                for (int j = 0; j < 5; j++) {
                    if (Match.teamA.goals - Match.teamB.goals >= levelCosts[group + j]) {
                        aiChoice = j;
                        break;
                    }
                }
                break;
            }
            case 4:
            case 128: {
                int gCount = countPieces(objectives[3 * currentLimit + 1]);
                for (int j = 0; j < 5; j++) {
                    if (gCount >= levelCosts[group + j]) {
                        aiChoice = j;
                        break;
                    }
                }
                break;
            }
            // Finishing in phase 4 rates best. In a shootout only ratings 1 to 4 are possible, and
            // any other phase keeps 4.
            case 8: {
                if (phase == 4) {
                    aiChoice = 0;
                    break;
                } else if (phase == 99) {
                    for (int j = 1; j < 5; j++) {
                        if (halfBoard <= levelCosts[group + j]) {
                            aiChoice = j;
                            break;
                        }
                    }
                }
                break;
            }
            case 16:
            case 64: {
                for (int j = 0; j < 5; j++) {
                    if (halfBoard <= levelCosts[group + j]) {
                        aiChoice = j;
                        break;
                    }
                }
                break;
            }
            // When team B scored nothing extra, the high nibble of ratings 0 to 2 is checked
            // against team A's extra goals shifted into that nibble. For example, 2 goals gives
            // 32. Otherwise the low nibble of ratings 3 and 4 caps team B's extra goals.
            case 32: {
                if (dyDiff == 0) {
                    for (int j = 0; j < 3; j++) {
                        if (dxDiff << 4 >= (levelCosts[group + j] & 0xf0)) {
                            aiChoice = j;
                            break;
                        }
                    }
                } else {
                    for (int j = 3; j < 5; j++) {
                        if (dyDiff <= (levelCosts[group + j] & 0xf)) {
                            aiChoice = j;
                            break;
                        }
                    }
                }
                break;
            }
            // Ending in phase 2 rates best, phase 3 compares the minutes into extra time against
            // ratings 1 to 3, and any other phase gets 4.
            case 256:
            case 1024: {
                if (phase == 2) {
                    aiChoice = 0;
                    break;
                } else if (phase == 3) {
                    for (int j = 1; j < 4; j++) {
                        if (adjusted <= levelCosts[group + j]) {
                            aiChoice = j;
                            break;
                        }
                    }
                } else {
                    aiChoice = 4;
                }
                break;
            }
            case 512: {
                for (int j = 0; j < 5; j++) {
                    if (dxDiff >= levelCosts[group + j]) {
                        aiChoice = j;
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Saves on an equal rating too, not only on a better one.
        if (aiChoice <= bestChoices[currentLimit]) {
            bestChoices[currentLimit] = aiChoice;
            accessSave(true);
        }
    }

    /**
     * Draws the icons of both teams' players that are still on the field.
     */
    private static void drawUnits() {
        // Each team has its own drawing bounds, and only players with status 0 are drawn.
        Sprite.radar.frames.drawPanel(screen, 1, 0, 9, 57, 0, 0);
        setBounds(-11, 60, 112, 58);
        for (int i = 0; i < 11; i++) {
            Unit unit = Match.teams[0].players[i];
            if (unit.status == 0) {
                int unitFrame = unit.frame;
                // The x mapping parses as -((-16 + (posX + 16) / 2) << 5). For example, posX 48
                // gives -512. computeLinePoint leaves the result in cx and cy, and the icon is
                // drawn offset by 3 from it.
                computeLinePoint(1, -(-16 + (unit.posX + 16) / 2 << 5), unit.posY << 5);
                byte raw = itemData[i * 14 + 13];
                // Icon values above 33 are clamped to 34. Team A draws from frame 1 plus the icon
                // and team B from frame 35 plus the icon.
                byte icon = raw > 33 ? (byte) 34 : raw;
                Sprite.radar.frames.drawIcon(screen, 1 + icon, cx - 3, cy - 3, 0, 0, 0);
            }
        }
        setBounds(-11, 102, 112, 58);
        for (int i = 0; i < 11; i++) {
            Unit unit = Match.teams[1].players[i];
            if (unit.status == 0) {
                int unitFrame = unit.frame;
                computeLinePoint(0, -(-16 + (unit.posX + 16) / 2 << 5), unit.posY << 5);
                byte raw = itemData[294 + i * 14 + 13];
                byte icon = raw > 33 ? (byte) 34 : raw;
                Sprite.radar.frames.drawIcon(screen, 35 + icon, cx - 3, cy - 3, 0, 0, 0);
            }
        }
    }

    /**
     * Draws the overlay and advances its animation; when the animation finishes, moves on to the next fade level.
     *
     * @param withCursor true to draw the visible tiles behind the overlay instead of the plain backdrop
     */
    public static void showMenu(boolean withCursor) {
        Sprite sprite = Sprite.overlay;
        // withCursor draws the map tiles at the cursor position behind the overlay; otherwise a
        // plain panel is drawn.
        if (withCursor) {
            drawVisibleTiles(cursorX2, cursorY2);
        } else {
            Sprite.overlay.frames.drawPanel(screen, 2, 0, 9, 57, 0, 0);
        }
        sprite.setAnimation(fadeLevel - 1, false);
        sprite.frames.drawAnimation(screen, 58, 137, false, false, sprite.currentFrame, 0);
        sprite.update();
        // When the animation ends, level 1 moves to 2. Any later level returns to 1 if
        // fadeByPieces is set, or to 0 if not, so with fadeByPieces the levels alternate between 1
        // and 2.
        if (sprite.finished) {
            Match.changeState(0);
            if (fadeLevel == 1) {
                fadeLevel = fadeLevel + 1;
            } else if (fadeByPieces) {
                fadeLevel = 1;
            } else {
                fadeLevel = 0;
            }
        }
    }

}
