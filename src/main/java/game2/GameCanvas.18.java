/*
 * Fills a board of card slots from a grid of card values and builds, round by round, the slot
 * pairs each round plays. loadLevel fills board2, picks focus (the slot tied to the grid cell at
 * cameraX2, cameraY), and for slots 56 and 57 prepares a seeded draw in flagsB. buildMoves and
 * buildLevelMoves then read level and write pairs into moves: round-robin pairs inside groups of
 * four, rankings that keep the top two of each group, and rounds whose pair count halves. Each
 * builder records focus's opponent in activeSides[1] and sets playerTurn from which side of the
 * pair focus sits on. swapCards edits board2 between rounds and keeps levelCardSet and focus in
 * step with it.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    private static Graphics screenGraphics;

    /**
     * Card values read as [row][column], with -1 for a cell holding no card; loadLevel draws from
     * rows 0 to 3 between boardMin and boardMax.
     */
    public static short[][] cellData;

    private static int cameraX2;
    private static int cameraY;
    /**
     * Inclusive column bounds for drawing from cellData; boardMax - boardMin + 1 is the row width
     * that maps a flat pick to a row and column.
     */
    private static int boardMin, boardMax;
    private static Image backImage;

    public static String statusText;
    public static byte difficulty = 0;

    private static int hoverIndex;

    /**
     * Index 0 holds the focus slot and index 1 the slot it is paired with in the current round.
     */
    private static int[] activeSides = new int[2];

    static int countB;

    static int hitBoxW = 3;

    static int targetX, targetY;

    static int spareValue;

    static byte[] bufferB;

    /**
     * One 8-byte record per slot: byte 0 is copied from bufferB for the slot's card, byte 1 is the
     * rank sorted on, and readShort at offset 5 supplies the tie-break key. After the level 14 and
     * 15 setups, rows 0 to 15 are keyed by position in flagsB, not by slot.
     */
    private static byte[][] levelCardSet = new byte[58][8];

    /**
     * Two banks of 16 slot indices, chosen by phase2 % 2; rounds read their pairs from the offset
     * columnData gives. Reset to -1 whenever levelCardSet is cleared.
     */
    private static short[] flagsA = new short[32];

    private static byte[] columnData;
    /**
     * Sixteen slot indices that levels 15 to 18 read as four groups of four.
     */
    private static short[] flagsB = new short[16];

    /**
     * Card held by each slot, or -1 when empty: 7 rows of 8 slots plus slots 56 and 57.
     */
    private static short[] board2 = new short[56 + 2];

    /**
     * Selects the branch in the move builders: 0-2 and 15-17 pair inside groups of four, 3-6 and
     * 19-21 read halving pair lists from flagsA, and 14 and 18 rank groups.
     */
    private static int level = 0;

    private static int focus = 0;

    /**
     * Pair n sits at [4n] and [4n + 1]; the stride of four leaves room for 28 pairs in 112
     * entries.
     */
    private static short[] moves = new short[112];
    private static int moveCount = 0;

    /**
     * Set by the level 14 and 18 rankings: true when focus finished outside the top two of its
     * group.
     */
    private static boolean confirmPending2;

    private static int size = 0;

    /**
     * Decides how swapCards reads its arguments: two slots to exchange when true, a card value and
     * a target slot when false.
     */
    private static boolean cardPicked = false;

    private static int emptyCount = 0;

    /**
     * Only its parity is used, to choose which half of flagsA level 18 writes.
     */
    private static int phase2 = 0;

    private static int mode3;

    /**
     * Flips the turn in the branches that use it: focus as first of its pair gives !flagAm, as
     * second gives flagAm.
     */
    private static boolean flagAm;

    public static boolean playerTurn = true;

    private static byte[][] board;

    /**
     * Writes this round's pairs into moves for levels 0 to 6 and sets activeSides[1] and
     * playerTurn for focus.
     */
    private static void buildMoves() {

        moveCount = 0;

        for (int i = 0; i < 8 * 8; i++) {
            moves[i] = -1;
        }

        // Each block of four slots gets two pairs per level. For block i = 2: level 0 gives
        // (8,9),(10,11); level 1 gives (8,10),(9,11); level 2 gives (8,11),(9,10), so three levels
        // pair every slot of the block with every other once.
        if (level < 3) {
            for (int i = 0; i < size >> 2; i++) {
                moves[moveCount * 4] = (short) (i * 4);
                moves[moveCount * 4 + 1] = (short) (i * 4 + level + 1);
                moveCount++;
                moves[moveCount * 4] = (short) (i * 4 + (4 - level) / 2);
                moves[moveCount * 4 + 1] = (short) (i * 4 + 3 - level / 2);
                moveCount++;
            }

            // size >> 1 is the number of pairs just written; the scan stops at the first pair
            // holding focus, and the side focus occupies decides playerTurn.
            for (int i = 0; i < size >> 1; i++) {
                if (moves[i << 2] == activeSides[0]) {
                    activeSides[1] = moves[(i << 2) + 1];
                    playerTurn = !flagAm;
                    return;
                } else if (moves[(i << 2) + 1] == activeSides[0]) {
                    activeSides[1] = moves[i << 2];
                    playerTurn = flagAm;
                    return;
                }
            }
        } else if (level < 7) {
            // power(2, 6 - level) gives 8, 4, 2 and 1 pairs for levels 3 to 6, read from flagsA
            // starting at columnData[level - 3]. There is no early return here, so focus is
            // checked against every pair.
            for (int i = 0; i < power(2, 6 - level); i++) {
                moves[moveCount * 4] = flagsA[columnData[level - 3] + i * 2];
                moves[moveCount * 4 + 1] = flagsA[columnData[level - 3] + i * 2 + 1];

                if (moves[moveCount * 4] == activeSides[0]) {
                    activeSides[1] = moves[moveCount * 4 + 1];
                    playerTurn = !flagAm;
                } else if (moves[moveCount * 4 + 1] == activeSides[0]) {
                    activeSides[1] = moves[moveCount * 4];
                    playerTurn = flagAm;
                }

                moveCount++;
            }
        }
    }

    /**
     * Builds pairs for levels up to 21, with levels 14 and 18 instead ranking groups and storing
     * their top two for later rounds.
     */
    private static void buildLevelMoves() {
        int slot = 0;

        moveCount = 0;

        for (int i = 0; i < size * 2; i++) {
            moves[i] = -1;
        }

        // For each board cell marked level + 1, row and col name two positions in a row of 8; step
        // repeats the pair in each of the 7 rows, filling that row's four pair places in moves at
        // slot + step * 4.
        if (level < 14) {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    int found = 1;
                    if (board[row][col] == level + 1) {
                        for (int step = 0; step < 7; step++) {
                            // The pair goes to the next free place only when both slots hold a
                            // card, or when slot has already reached the last place; otherwise it
                            // is parked in the row's last place, 3 + step * 4.
                            if ((board2[row + step * 8] != -1 && board2[col + step * 8] != -1) || slot == 3) {
                                int shifted = 0;

                                // When the target place is already filled, the pair goes one place
                                // further and slot is put back afterwards, so the shift affects
                                // only this write.
                                if (moves[4 * (slot + step * 4)] != -1 && moves[4 * (slot + step * 4) + 1] != -1) {
                                    slot++;
                                    shifted = 1;
                                }

                                moves[4 * (slot + step * 4)] = (short) (row + step * 8);
                                moves[4 * (slot + step * 4) + 1] = (short) (col + step * 8);

                                if (moves[(slot + step * 4) * 4] == activeSides[0]) {
                                    activeSides[1] = moves[(slot + step * 4) * 4 + 1];
                                    playerTurn = true;
                                } else if (moves[(slot + step * 4) * 4 + 1] == activeSides[0]) {
                                    activeSides[1] = moves[(slot + step * 4) * 4];
                                    playerTurn = false;
                                }

                                if (shifted != 0) {
                                    slot--;
                                }
                            } else {
                                moves[4 * (3 + step * 4)] = (short) (row + step * 8);
                                moves[4 * (3 + step * 4) + 1] = (short) (col + step * 8);

                                if (moves[(3 + step * 4) * 4] == activeSides[0]) {
                                    activeSides[1] = moves[(3 + step * 4) * 4 + 1];
                                    playerTurn = true;
                                } else if (moves[(3 + step * 4) * 4 + 1] == activeSides[0]) {
                                    activeSides[1] = moves[(3 + step * 4) * 4];
                                    playerTurn = false;
                                }

                                // A pair parked in the last place does not advance slot, so the
                                // next marked cell reuses the same place.
                                found = 0;
                            }
                        }

                        if (found != 0) {
                            slot++;
                        }
                    }
                }
            }
        } else if (level == 14) {

            for (int i = 0; i < size * 2; i++) {
                moves[i] = -1;
            }

            for (int group = 0; group < 7; group++) {
                byte[] ranks = new byte[8];
                short[] keys = new short[8];
                for (int c = 0; c < 8; c++) {
                    // Group g covers slots g*8 to g*8+7; rank comes from byte 1 and the tie-break
                    // key from readShort at offset 5.
                    ranks[c] = levelCardSet[group * 8 + c][1];
                    keys[c] = readShort(levelCardSet[group * 8 + c], 5);
                }

                byte[] order = {0, 1, 2, 3, 4, 5, 6, 7};

                // Exchange sort, descending: higher rank first, equal ranks ordered by larger key.
                // order tracks which card of the group each sorted position came from.
                for (int c = 0; c < 8; c++) {
                    for (int c2 = c + 1; c2 < 8; c2++) {
                        if ((ranks[c] < ranks[c2]) || ((ranks[c] == ranks[c2]) && (keys[c] < keys[c2]))) {
                            byte tmpB = ranks[c];
                            ranks[c] = ranks[c2];
                            ranks[c2] = (byte) tmpB;
                            byte tmpO = order[c];
                            order[c] = order[c2];
                            order[c2] = (byte) tmpO;
                            short tmpS = keys[c];
                            keys[c] = keys[c2];
                            keys[c2] = tmpS;
                        }
                    }
                }

                // In focus's group only: if focus sorted third or fourth but ties the second card
                // on both rank and key, the two trade places, so on a full tie focus takes second.
                if ((group * 8 <= focus) && (focus <= group * 8 + 7)) {
                    if (order[3] + group * 8 == focus) {
                        if ((ranks[3] == ranks[1]) && (keys[3] == keys[1])) {
                            byte tmpB = order[3];
                            order[3] = order[1];
                            order[1] = (byte) tmpB;
                        }
                    } else if (order[2] + group * 8 == focus) {
                        if ((ranks[2] == ranks[1]) && (keys[2] == keys[1])) {
                            byte tmpB = order[2];
                            order[2] = order[1];
                            order[1] = (byte) tmpB;
                        }
                    }

                    if (order[0] + group * 8 == focus || order[1] + group * 8 == focus) {
                        confirmPending2 = false;
                    } else {
                        confirmPending2 = true;
                    }
                }

                // The top two of each group go to flagsB[2g] and flagsB[2g+1] as board slot
                // numbers.
                flagsB[group * 2] = (short) (order[0] + group * 8);
                flagsB[group * 2 + 1] = (short) (order[1] + group * 8);
            }

            flagsB[7 * 2] = 56;
            flagsB[7 * 2 + 1] = 57;

            // Swaps (0,9), (2,11), (4,13), (6,15). Afterwards flagsB holds g4b,g0b,g5b,g1b |
            // g6b,g2b,57,g3b | g4a,g0a,g5a,g1a | g6a,g2a,56,g3a, where a and b are each group's
            // first and second, so a group's top two land in different groups of four.
            for (int i = 0; i < 8 / 2; i++) {
                short tmpS = flagsB[i * 2];
                flagsB[i * 2] = flagsB[i * 2 + 8 + 1];
                flagsB[i * 2 + 8 + 1] = tmpS;
            }

            for (int i = 0; i < levelCardSet.length; i++) {
                for (int c = 0; c < 8; c++) {
                    levelCardSet[i][c] = 0;
                }
            }

            for (int i = 0; i < flagsA.length; i++) {
                flagsA[i] = -1;
            }

            // Rows 0 to 15 of levelCardSet are now keyed by flagsB position; an empty slot gives
            // -1 in byte 0.
            for (int i = 0; i < 7 * 2 + 1 + 1; i++) {
                if (board2[flagsB[i]] == -1) {
                    levelCardSet[i][0] = -1;
                } else {
                    levelCardSet[i][0] = bufferB[board2[flagsB[i]]];
                }
            }
        } else if (level > 14 && level < 18) {

            // The same three-level pattern as levels 0 to 2, applied to flagsB groups. For level
            // 16, group i = 1 pairs flagsB[4] with flagsB[6] and flagsB[5] with flagsB[7].
            for (int i = 0; i < 4; i++) {
                moves[moveCount * 4] = flagsB[i * 4];
                moves[moveCount * 4 + 1] = flagsB[i * 4 + level - 15 + 1];

                moveCount++;

                moves[moveCount * 4] = flagsB[i * 4 + (4 - (level - 15)) / 2];
                moves[moveCount * 4 + 1] = flagsB[i * 4 + 3 - (level - 15) / 2];

                moveCount++;
            }

            for (int i = 0; i < 4 * 2; i++) {
                if (moves[i << 2] == activeSides[0]) {
                    activeSides[1] = moves[(i << 2) + 1];
                    playerTurn = !flagAm;
                    return;
                } else if (moves[(i << 2) + 1] == activeSides[0]) {
                    activeSides[1] = moves[i << 2];
                    playerTurn = flagAm;
                    return;
                }
            }

        } else if (level == 18) {
            // Ranks each group of four in flagsB by the records levelCardSet holds for those
            // positions, using the same sort and tie rule as level 14.
            for (int group = 0; group < 4; group++) {
                byte[] ranks = new byte[4];
                short[] keys = new short[4];
                for (int c = 0; c < 4; c++) {
                    ranks[c] = levelCardSet[group * 4 + c][1];
                    keys[c] = readShort(levelCardSet[group * 4 + c], 5);
                }

                byte[] order = {0, 1, 2, 3};

                for (int c = 0; c < 4; c++) {
                    for (int c2 = c + 1; c2 < 4; c2++) {
                        if ((ranks[c] < ranks[c2]) || ((ranks[c] == ranks[c2]) && (keys[c] < keys[c2]))) {
                            byte tmpB = ranks[c];
                            ranks[c] = ranks[c2];
                            ranks[c2] = (byte) tmpB;
                            byte tmpO = order[c];
                            order[c] = order[c2];
                            order[c2] = (byte) tmpO;
                            short tmpS = keys[c];
                            keys[c] = keys[c2];
                            keys[c2] = tmpS;
                        }
                    }
                }

                for (int c = 0; c < 4; c++) {
                    // focus is compared with the slot numbers stored in flagsB, since levelCardSet
                    // rows here are positions, not slots.
                    if (flagsB[group * 4 + c] == focus) {
                        if (flagsB[order[3] + group * 4] == focus) {
                            if ((ranks[3] == ranks[1]) && (keys[3] == keys[1])) {
                                byte tmpB = order[3];
                                order[3] = order[1];
                                order[1] = (byte) tmpB;
                            }
                        } else if (flagsB[order[2] + group * 4] == focus) {
                            if ((ranks[2] == ranks[1]) && (keys[2] == keys[1])) {
                                byte tmpB = order[2];
                                order[2] = order[1];
                                order[1] = (byte) tmpB;
                            }
                        }

                        if (flagsB[order[0] + group * 4] == focus || flagsB[order[1] + group * 4] == focus) {
                            confirmPending2 = false;
                        } else {
                            confirmPending2 = true;
                        }
                    }
                }

                // Top two of group g are written to flagsA at (phase2 % 2) * 16 + 2g and the next
                // entry.
                flagsA[(phase2 % 2) * 4 * 4 + group * 2] = flagsB[order[0] + group * 4];
                flagsA[(phase2 % 2) * 4 * 4 + group * 2 + 1] = flagsB[order[1] + group * 4];
            }

            // Swaps entries 1 and 4, then 3 and 6, of the bank. Pairs become (g0 first, g2 first),
            // (g1 first, g3 first), (g0 second, g2 second), (g1 second, g3 second).
            for (int i = 0; i < 8 / 4; i++) {
                short tmpS = flagsA[(phase2 % 2) * 4 * 4 + i * 2 + 1];
                flagsA[(phase2 % 2) * 4 * 4 + i * 2 + 1] = flagsA[(phase2 % 2) * 4 * 4 + i * 2 + 4];
                flagsA[(phase2 % 2) * 4 * 4 + i * 2 + 4] = tmpS;
            }
        } else if (level < 22) {
            // power(2, 21 - level) gives 4, 2 and 1 pairs for levels 19 to 21, read from flagsA at
            // columnData[level - 18].
            for (int i = 0; i < power(2, 21 - level); i++) {
                moves[moveCount * 4] = flagsA[columnData[level - 18] + i * 2];
                moves[moveCount * 4 + 1] = flagsA[columnData[level - 18] + i * 2 + 1];

                if (moves[moveCount * 4] == activeSides[0]) {
                    activeSides[1] = moves[moveCount * 4 + 1];
                    playerTurn = !flagAm;
                } else if (moves[moveCount * 4 + 1] == activeSides[0]) {
                    activeSides[1] = moves[moveCount * 4];
                    playerTurn = flagAm;
                }

                moveCount++;
            }
        }
    }

    /**
     * Repeated multiplication: power(2, 3) is 8, and an exponent of zero or less gives 1. The
     * exponents passed here stay between 0 and 3.
     */
    private static int power(int i1, int i2) {
        int result = 1;
        for (int i = 0; i < i2; i++) {
            result *= i1;
        }

        return result;
    }

    /**
     * Returns to round 0 and clears the per-slot records and the flagsA pair banks.
     */
    private static void resetState() {
        level = 0;

        for (int i = 0; i < levelCardSet.length; i++) {
            for (int c = 0; c < 8; c++) {
                levelCardSet[i][c] = 0;
            }
        }

        for (int i = 0; i < flagsA.length; i++) {
            flagsA[i] = -1;
        }
    }

    /**
     * Moves a card into slot to, keeping levelCardSet byte 0 and focus in step with board2;
     * hoverIndex is cleared at the end.
     */
    private static void swapCards(short from, short to) {
        int found = -1;

        short old = board2[to];
        if (cardPicked) {
            // Exchanging two empty slots changes nothing, so it returns before touching focus or
            // hoverIndex.
            if (board2[to] == -1 && board2[from] == -1) {
                return;
            }

            board2[to] = board2[from];
            board2[from] = (short) old;

            if (board2[from] != -1) {
                levelCardSet[from][0] = bufferB[board2[from]];
            }

            // focus follows its card: if focus was one of the two slots, it moves to the other.
            if (focus == from || focus == to) {
                focus = focus == from ? to : from;
            }
        } else {
            // Here from is a card value; any slot already holding it is emptied first, so the card
            // is on the board at most once.
            for (int i = 0; i < size; i++) {
                if (board2[i] == from) {
                    board2[i] = -1;
                    // Clearing old stops the increment below, since a card moved within the board
                    // does not fill a new slot.
                    old = 0;

                    if (i == focus) {
                        focus = to;
                    }
                    if (board2[to] != -1) {
                        emptyCount--;
                    }
                }
            }

            board2[to] = from;

            // While emptyCount is zero, focus is set to the newly placed slot.
            if (emptyCount == 0) {
                focus = to;
            }

            // Placing a card from outside the board into an empty slot raises emptyCount by one.
            if (old == -1) {
                emptyCount++;
            }
        }

        if (board2[to] != -1) {
            levelCardSet[to][0] = bufferB[board2[to]];
        }

        hoverIndex = -1;
    }

    /**
     * Fills board2 for a count of 32 or 56 slots, or tops up empty slots from cellData, then sets
     * focus and loads the round data.
     */
    private static void loadLevel(boolean noAllOperations, int count) {
        // With 32 slots each slot holds its own index, and the card at the camera cell becomes
        // focus directly.
        if (!noAllOperations && count == 8 * 4) {
            for (int i = 0; i < count; i++) {
                board2[i] = (short) i;
            }

            focus = activeSides[0] = cellData[cameraX2][cameraY];
        } else if (!noAllOperations && count == 8 * 7) {
            int tileIdx = 2;
            board2 = new short[count + 2];
            for (int i = 0; i < (count + 2); i++) {
                board2[i] = -1;
            }

            for (int i = 0; i < count + 2; i++) {
                int spare = 0;
                int spare2 = 0;
                // (i + 1) % 8 == 0 marks the last slot of a row of 8; the (i + 1) / 8 == 1 test
                // keeps slot 7 filled, so slots 15, 23, 31, 39, 47 and 55 stay empty while 56 and
                // 57 are filled.
                if ((i + 1) / 8 == 1 || (i + 1) % 8 != 0) {
                    short tile = tileOrder[tileIdx];
                    // A -1 entry in tileOrder is skipped by retrying the same slot, while tileIdx
                    // still moves on.
                    if (tile == -1) {
                        i--;
                    } else {
                        board2[i] = (short) tile;
                    }

                    // tileIdx starts at 2 and wraps to 0 after 51, cycling over 52 entries.
                    if (++tileIdx >= 8 * 7 - 4) {
                        tileIdx -= 8 * 7 - 4;
                    }

                } else {
                    board2[i] = -1;
                }
            }

            // If the camera cell's card is in several slots, the last match becomes focus.
            for (int i = 0; i < board2.length; i++) {
                if (board2[i] == cellData[cameraX2][cameraY]) {
                    activeSides[0] = i;
                    focus = i;
                }
            }

            // With focus on slot 56 or 57, the draw for level 15 is prepared here: each row gives
            // two distinct random slots, row 0 from its 8 and rows 1 to 6 from their first 7.
            if (focus == 56 || focus == 57) {
                for (int i = 0; i < 7; i++) {
                    flagsB[2 * i] = (short) (i == 0 ? randomRange(0, 7) : randomRange(0, 6) + 8 * i);
                    flagsB[2 * i + 1] = (short) (i == 0 ? randomRange(0, 7) : randomRange(0, 6) + 8 * i);

                    if (flagsB[2 * i] == flagsB[2 * i + 1]) {
                        i--;                                    // retry
                    }
                }

                flagsB[7 * 2] = 56;
                flagsB[7 * 2 + 1] = 57;

                // Jumps straight to level 15 and repeats the level 14 exchange and record reload
                // on the new flagsB.
                level = 14 + 1;

                for (int i = 0; i < 8 / 2; i++) {
                    short tmpS = flagsB[i * 2];
                    flagsB[i * 2] = flagsB[i * 2 + 8 + 1];
                    flagsB[i * 2 + 8 + 1] = tmpS;
                }

                for (int i = 0; i < levelCardSet.length; i++) {
                    for (int c = 0; c < 8; c++) {
                        levelCardSet[i][c] = 0;
                    }
                }

                for (int i = 0; i < flagsA.length; i++) {
                    flagsA[i] = -1;
                }

                for (int i = 0; i < 7 * 2 + 1 + 1; i++) {
                    if (board2[flagsB[i]] == -1) {
                        levelCardSet[i][0] = -1;
                    } else {
                        levelCardSet[i][0] = bufferB[board2[flagsB[i]]];
                    }
                }
            }
        } else if (mode3 == 5) {
            int pos = 0;

            for (int i = 0; i < count; i++) {
                if (board2[i] == -1) {

                    int avail = 0;
                    for (int col = boardMin; col <= boardMax; col++) {
                        for (int row = 0; row < 8 / 2; row++) {
                            if (cellData[row][col] != -1) {
                                avail++;
                            }
                        }
                    }

                    int row = 0;

                    // pos maps to row (pos % 32) / 8 and column boardMin + 8 * (pos / 32) + pos %
                    // 8; pos = 37 gives row 0, column boardMin + 13. pos carries over between
                    // empty slots, so each slot gets the next card not already placed.
                    short cell = cellData[(pos % (8 * 8 / 2)) / 8][boardMin + 8 * (pos / (8 * 8 / 2)) + ((pos % (8 * 8 / 2)) % 8)];
                    while (true) {
                        int hit = 0;

                        for (int j = 0; j < count; j++) {
                            if (board2[j] == cell || cell == -1) {
                                hit = 1;

                                pos += 1;

                                pos %= 8 * 8;
                                cell = cellData[(pos % (8 * 8 / 2)) / 8][boardMin + 8 * (pos / (8 * 8 / 2)) + ((pos % (8 * 8 / 2)) % 8)];

                                break;
                            }
                        }

                        if (hit == 0) {
                            break;
                        }
                    }
                    board2[i] = (short) cell;

                    short shown = cellData[(pos % (8 * 8 / 2)) / 8][boardMin + 8 * (pos / (8 * 8 / 2)) + ((pos % (8 * 8 / 2)) % 8)];
                }
            }

            if (emptyCount == 0) {
                focus = randomRange(0, count - 1);
            }
        } else {
            // Empty slots take a random card from rows 0 to 3 of cellData; with 56 slots the last
            // slot of each row after the first stays empty.
            for (int i = 0; i < (count == 8 * 7 ? count + 2 : count); i++) {
                if (board2[i] == -1) {
                    if ((count == 8 * 7) && ((i + 1) / 8 != 1) && ((i + 1) % 8 == 0)) {
                        board2[i] = -1;
                    } else {
                        int avail = 0;
                        for (int col = boardMin; col < boardMax; col++) {
                            for (int row = 0; row < 8 / 2; row++) {
                                if (cellData[row][col] != -1) {
                                    avail++;
                                }
                            }
                        }

                        if (mode3 > 5) {
                            avail += 8;
                        }

                        int pick = randomRange(0, avail - 1);
                        // pick is split by the row width: with boardMin 2 and boardMax 6 the width
                        // is 5, so pick 12 reads cellData[2][4].
                        short cell = cellData[pick / ((boardMax - boardMin + 1))][boardMin + pick % ((boardMax - boardMin + 1))];
                        while (true) {
                            int hit = 0;

                            for (int j = 0; j < (count == 8 * 7 ? count + 2 : count); j++) {
                                if (board2[j] == cell || cell == -1) {
                                    hit = 1;
                                    pick++;
                                    // The walk steps forward over the four rows, wrapping at width
                                    // * 4, until it finds a card not already on the board.
                                    pick %= ((boardMax - boardMin + 1) << 2);
                                    cell = cellData[pick / ((boardMax - boardMin + 1))][boardMin + pick % ((boardMax - boardMin + 1))];
                                    break;
                                }
                            }

                            if (hit == 0) {
                                break;
                            }
                        }

                        board2[i] = (short) cell;
                    }
                }
            }

            if (emptyCount == 0) {
                // When mode3 exceeds 5 focus may land on slots 56 or 57; picks on the last slot of
                // a row past row 0 are drawn again.
                if (mode3 > 5) {
                    int pick = randomRange(0, count + 1);
                    while (true) {
                        if (pick / 8 == 0 || pick % 8 != 7) {
                            break;
                        } else {
                            pick = randomRange(0, count + 1);
                        }
                    }

                    focus = pick;
                } else {
                    focus = randomRange(0, count - 1);
                }
            }

            if (focus == 56 || focus == 57) {
                for (int i = 0; i < 7; i++) {
                    flagsB[2 * i] = (short) (i == 0 ? randomRange(0, 7) : randomRange(0, 6) + 8 * i);
                    flagsB[2 * i + 1] = (short) (i == 0 ? randomRange(0, 7) : randomRange(0, 6) + 8 * i);

                    if (flagsB[2 * i] == flagsB[2 * i + 1]) {
                        i--;                                    // retry
                    }
                }

                flagsB[7 * 2] = 56;
                flagsB[7 * 2 + 1] = 57;

                level = 14 + 1;

                for (int i = 0; i < 8 / 2; i++) {
                    short tmpS = flagsB[i * 2];
                    flagsB[i * 2] = flagsB[i * 2 + 8 + 1];
                    flagsB[i * 2 + 8 + 1] = tmpS;
                }

                for (int i = 0; i < levelCardSet.length; i++) {
                    for (int c = 0; c < 8; c++) {
                        levelCardSet[i][c] = 0;
                    }
                }

                for (int i = 0; i < flagsA.length; i++) {
                    flagsA[i] = -1;
                }

                for (int i = 0; i < 7 * 2 + 1 + 1; i++) {
                    if (board2[flagsB[i]] == -1) {
                        levelCardSet[i][0] = -1;
                    } else {
                        levelCardSet[i][0] = bufferB[board2[flagsB[i]]];
                    }
                }
            }
        }

        // loadUnitFlags runs only when focus is not on slot 56 or 57.
        if (focus != 56 && focus != 57) {
            loadUnitFlags();
        }

        loadDescriptions();

        // emptyCount is set to size once loading ends.
        emptyCount = size;
    }
}
