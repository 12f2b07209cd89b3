/*
 * Loads the two sides for a match from packed byte tables into shared static arrays and builds
 * their sprites. It also runs hidden key sequences and pauses or resumes the game when the canvas
 * is hidden or shown. loadCard reads a team record and nibble-packed sprite parameters, then calls
 * loadCardTable to fill names and 14-byte per-player records. It then groups players by look so
 * that each distinct look is built into one sprite slot. updateCheatMode, updateSecretUnlock and
 * updateDebugMenu check key presses against expected keys each frame and draw on the shared
 * graphics. hideNotify and showNotify save and restore state and music around interruptions.
 */
package game2;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static int cameraX;
    public static int cameraY;
    public static long timestamp = 0L;
    public static int gameState = 1;
    public static int pendingState = 0;
    public static boolean firstRun = true;
    private static Graphics graphics;
    public static String[] texts;
    static int tickCount;
    static Image bufferImage;
    static byte[][] resourceData;
    static int loadStep;
    public static int menuIndex;
    public static int subState;
    public static int loadProgress = 0;
    public static int idleTicks = 0;
    private static Image logoImage;
    private static Image titleImage;
    private static Image backgroundImage;
    private static Image arrowImage;
    private static Image softkeyImage;
    public static boolean initialized = false;
    public static int pressedKeys;
    public static byte[] sideSettings = {3, 3};
    public static String message;
    private static boolean inMenu = true;
    private static boolean needsRedraw = false;
    public static int selectedOption;
    public static int[][] scoreTable = new int[3][6];
    public static byte difficulty = 0;
    private static int keyHoldFrames;
    private static int currentRound;
    public static boolean pausedByInterrupt = false;
    public static boolean pausedDuringMatch = false;
    public static int homeTeamId = 0;
    public static int awayTeamId = 0;
    private static boolean justResumed = false;
    public static final int[] highlightIds = {26, 195, 200, 201};
    public static int matchTime;
    static Graphics offscreenGraphics;
    static int flipMode = 2;
    static int volumeLevel = 5;
    private static boolean fullRedraw = true;
    static int backgroundIndex;
    public static int heldKeyCode = 0;
    private static int[] kitChoices = new int[2];
    private static Random random = new Random();
    static byte[] teamData;
    static byte[] playerData;
    static String[] teamNames = new String[2];
    /**
     * Holds 21 names per side, but loadCardTable fills only indices 0 to 10.
     */
    public static String[][] playerNames = new String[2][21];
    /**
     * Holds two sides of 294 bytes each (21 records of 14 bytes), so 2 × 294 = 588. The record for
     * player t of side p starts at p*294 + t*14, and only the first 11 records of each side are
     * written here.
     */
    public static byte[] playerStats = new byte[588];
    private static byte[] shirtColors = new byte[2];
    private static boolean soundOn;
    public static int currentTrack = -1;
    /**
     * Has the nine low bits set; updateSecretUnlock clears it to 0 once its key sequence
     * completes.
     */
    private static int lockedMask = 511;
    public static boolean autoDirection;
    /**
     * loadCard and buildMatchLabel multiply an entry by 15 to find a 15-byte team record in
     * teamData.
     */
    private static final int[] levelTiles = {10, 55, 91, 147, 7, 137, 0, 64, 94, 96, 158, 10, 96, 137, 7, 7, 94, 117, 10, 167,
            64, 15, 117, 168, 137, 7, 121, 138};
    /**
     * Position in cheatSequence of the next key that must be pressed.
     */
    private static int cheatStep;
    public static boolean cheatEnabled;
    private static boolean debugMenuOpen;
    // key codes that must be pressed in order to enable cheat mode
    private static int[] cheatSequence = {1, 64, 64, 4, 1};
    static int iconPage = 0;
    /**
     * Counts how many keys of the four-key unlock sequence have matched so far, from 0 to 4.
     */
    private static int unlockStep;
    private static boolean unlockEnabled;
    private static boolean hidden;
    private static boolean wasHidden;
    /**
     * Set by hideNotify when a listed track was playing, and cleared by showNotify only while
     * soundOn is true.
     */
    boolean musicWasPlaying = false;
    int pausedTrackId;
    /**
     * showNotify sets this to 3 on every resume.
     */
    static int resumeFrames = 0;

    /**
     * Builds side playerIndex from entry cardIndex. dieIndex 0 takes the high nibble of each
     * packed byte and any other value takes the low nibble. The team name comes from the teamData
     * record at 208 + levelTiles[cardIndex]*15: a 2-byte text start, then a 1-byte length. For
     * cardIndex 0, levelTiles gives 10, so tileBase is 358, the start is read from bytes 358 and
     * 359, and the length from byte 360.
     */
    static void loadCard(int playerIndex, int cardIndex, int dieIndex) {
        int tileIndex = levelTiles[cardIndex] * 15;
        int tileBase = 144 + 64 + tileIndex;
        short nameStart = readShort(teamData, tileBase);
        tileBase += 2;
        byte nameLen = teamData[tileBase++];
        teamNames[playerIndex] = readString(nameStart, nameLen);
        // Four packed bytes follow, then a team id byte. For cardIndex 2, idx starts at 28:
        // nibbles come from bytes 28 to 31 and the id from byte 32.
        int idx = 0 + cardIndex * 11 + 6;
        // each byte packs two nibbles: high for the first variant, low for the second
        int b = playerData[idx++] & 0xFF;
        int d1f = b >> 4;
        int d1b = b & 15;
        b = playerData[idx++] & 0xFF;
        int d2f = b >> 4;
        int d2b = b & 15;
        b = playerData[idx++] & 0xFF;
        int d3f = b >> 4;
        int d3b = b & 15;
        b = playerData[idx++] & 0xFF;
        int d4f = b >> 4;
        int d4b = b & 15;
        if (playerIndex == 0) {
            homeTeamId = playerData[idx++];
            FieldRenderer.homeTeam.setTeamId(homeTeamId);
        } else {
            awayTeamId = playerData[idx++];
            FieldRenderer.awayTeam.setTeamId(awayTeamId);
        }

        if (dieIndex == 0) {
            shirtColors[playerIndex] = (byte) d1f;
            AssetLoader.buildPlayerSprite(
                playerIndex,
                19,
                d1f,
                d2f,
                d3f,
                19,
                19,
                false,
                flipMode == 1,
                d4f,
                0);
        } else {
            shirtColors[playerIndex] = (byte) d1b;
            AssetLoader.buildPlayerSprite(
                playerIndex,
                19,
                d1b,
                d2b,
                d3b,
                19,
                19,
                false,
                flipMode == 1,
                d4b,
                0);
        }

        // Only side 1 stores both nibbles of its first packed byte in kitChoices, whichever
        // dieIndex was chosen.
        if (playerIndex == 1) {
            kitChoices[0] = (byte) d1f;
            kitChoices[1] = (byte) d1b;
        }

        // Must run before the loop below, because the loop reads offsets 0, 6 and 9 of each
        // record, which loadCardTable writes.
        loadCardTable(playerIndex, cardIndex);

        int numVariants = 0;
        byte[][] variants = new byte[22][4];

        // For each of the 11 players, the look comes from byte 9. Bits 2-3 give the shape, bits
        // 6-7 plus 12 give the width, and bits 4-5 plus 15 give the length. Example: flags 212
        // gives shape 1, width 3+12 = 15 and length 1+15 = 16.
        for (int t = 0; t < 11; t++) {
            int idxDice = playerIndex * 294 + t * 14;
            int flags = playerStats[idxDice + 9] & 0xFF;

            byte varShape = (byte) (flags >> 2 & 3);
            byte varW = (byte) ((flags >> 6 & 3) + 12);
            byte varL = (byte) ((flags >> 4 & 3) + 15);

            // Shape 2 forces the length to equal the width.
            if (varShape == 2) {
                varL = varW;
            }

            // The type is the first match among bits 0x20, 0x10, 2 and 4 of byte 6, in that order.
            // Otherwise it is 1 when byte 0 is zero, else 0. Side 1 gets byte 6 = 0 and byte 0 = 5
            // from loadCardTable, so all its players end with type 0.
            int varTy = 0;
            if ((playerStats[idxDice + 6] & 0x20) != 0) {
                varTy = 5;
            } else if ((playerStats[idxDice + 6] & 0x10) != 0) {
                varTy = 4;
            } else if ((playerStats[idxDice + 6] & 2) != 0) {
                varTy = 3;
            } else if ((playerStats[idxDice + 6] & 4) != 0) {
                varTy = 2;
            } else if (playerStats[idxDice + 0] == 0) {
                varTy = 1;
            }

            int deckIdx;
            // Player 0's look also builds slot 2 + playerIndex (2 or 3), with 6 in the four part
            // arguments.
            if (t == 0) {
                deckIdx = 6;
                int dieVal = dieIndex == 0 ? d1f : d1b;
                if (6 == dieVal) {
                    deckIdx = 6;
                }
                AssetLoader.buildPlayerSprite(2 + playerIndex, deckIdx, deckIdx, deckIdx, deckIdx, varW, varL,
                    varShape == 1, flipMode == 1, d4f, varTy);
            }

            // reuse an already built sprite with the same look
            boolean existing = false;
            // Searches entries 1 to numVariants-1 for the same (length, width, type, shape). On a
            // match, byte 9 gets that entry's slot and no new sprite is built.
            for (int v = 1; v < numVariants; v++) {
                if (variants[v][0] != varL || variants[v][1] != varW || variants[v][2] != varTy || variants[v][3] != varShape) {
                    continue;
                }
                // From here on, byte 9 holds a sprite slot instead of look flags. It only reads as
                // flags above because loadCardTable rewrote it just before.
                playerStats[idxDice + 9] = (byte) (6 + 22 * playerIndex + v);
                existing = true;
                break;
            }

            if (existing) continue;

            // Records a new look at position numVariants. Its slot is 6 + 22*side + count; for
            // example, side 1's third new look gets 6+22+2 = 30. At most 11 looks are added per
            // side, which fits the 22 rows.
            variants[numVariants][0] = varL;
            variants[numVariants][1] = varW;
            variants[numVariants][2] = (byte) varTy;
            variants[numVariants][3] = varShape;

            boolean flipNow = flipMode == 1;
            if (dieIndex == 0) {
                AssetLoader.buildPlayerSprite(6 + 22 * playerIndex + numVariants, 19, d1f, d2f, d3f, varW, varL,
                    varShape == 1, flipNow, d4f, varTy);
            } else {
                AssetLoader.buildPlayerSprite(6 + 22 * playerIndex + numVariants, 19, d1b, d2b, d3b, varW, varL,
                    varShape == 1, flipNow, d4b, varTy);
            }

            playerStats[idxDice + 9] = (byte) (6 + 22 * playerIndex + numVariants);
            numVariants++;
        }
    }

    /**
     * Fills names and the 14-byte records for 11 players. Side 0 reads 10-byte entries from offset
     * 308, and side 1 reads 5-byte entries from offset 1848, with cardIndex counted from 14. For
     * side 0 with cardIndex 1 and t 2, ptr is 308 + 13*10 = 438. For side 1 with cardIndex 15 and
     * t 0, ptr is 1848 + 11*5 = 1903.
     */
    static void loadCardTable(int playerIndex, int cardIndex) {
        for (int t = 0; t < 11; t++) {
            if (t >= 11) {
                playerNames[playerIndex][t] = playerNames[playerIndex][t - 4];
                continue;
            }

            int idxDice = playerIndex * 294 + t * 14;
            int y;
            int ptr;
            if (playerIndex == 0) {
                int t2 = 0 + 64 + 244;
                ptr = t2 + (cardIndex * 11 + t) * 10;
            } else {
                int t2 = 1392 + 456;
                ptr = t2 + ((cardIndex - 14) * 11 + t) * 5;
            }

            // Each entry starts with a 2-byte text offset, then a byte whose high nibble is the
            // name length and whose low nibble goes to record offset 7. For example, 0x5A gives
            // length 5 and value 10.
            int textStart = readShort(playerData, ptr) & 0xFFFF;
            int textLenPacked = playerData[ptr += 2] & 0xFF;
            int textLen = textLenPacked >> 4;
            byte cardDmg = (byte) (textLenPacked & 15);
            ++ptr;

            playerNames[playerIndex][t] = readName(textStart, textLen);

            // Side 0 reads three bytes of nibble pairs and stores each nibble as 7 minus its
            // value. Nibble 0 becomes 7, 7 becomes 0, and 15 becomes -8.
            if (playerIndex == 0) {
                y = playerData[ptr];
                playerStats[idxDice + 2] = (byte) (7 - (y >> 4 & 15));
                playerStats[idxDice + 3] = (byte) (7 - (y & 15));
                ++ptr;
                y = playerData[ptr];
                playerStats[idxDice + 1] = (byte) (7 - (y >> 4 & 15));
                playerStats[idxDice + 0] = (byte) (7 - (y & 15));
                ++ptr;
                y = playerData[ptr];
                playerStats[idxDice + 10] = (byte) (7 - (y >> 4 & 15));
                playerStats[idxDice + 11] = (byte) (7 - (y & 15));
                ++ptr;
                y = playerData[ptr];
                // One byte feeds two fields: its low 3 bits go to offset 12 and its low 4 bits to
                // offset 5.
                playerStats[idxDice + 12] = (byte) (y & 7);
                playerStats[idxDice + 5] = (byte) (y & 15);
                ++ptr;
                playerStats[idxDice + 6] = playerData[ptr];
                ++ptr;
            } else {
                playerStats[idxDice + 2] = 5;
                playerStats[idxDice + 3] = 5;
                playerStats[idxDice + 1] = 5;
                playerStats[idxDice + 0] = 5;
                playerStats[idxDice + 10] = 5;
                playerStats[idxDice + 11] = 5;
                playerStats[idxDice + 12] = 0;
                playerStats[idxDice + 13] = 0;
                playerStats[idxDice + 5] = 0;
                playerStats[idxDice + 6] = 0;
            }

            // Offset 8 keeps the player's position t. Offsets 9 and 13 take the next two bytes,
            // which are bytes 8 and 9 of a side 0 entry or bytes 3 and 4 of a side 1 entry.
            playerStats[idxDice + 7] = (byte) cardDmg;
            playerStats[idxDice + 8] = (byte) t;
            playerStats[idxDice + 9] = playerData[ptr++];
            playerStats[idxDice + 13] = playerData[ptr];
            // Called once the record is complete, for each player in turn.
            setRandomBehavior(playerIndex, t);
        }
    }

    /**
     * Builds a name from playerData starting at 2618 + offset, widening each byte to a char in the
     * range 0 to 255. A length of 0 gives an empty string.
     */
    static String readName(int offset, int length) {
        char[] chars = new char[length];

        int i;
        for (i = 0; i < length; ++i) {
            chars[i] = (char) (playerData[2618 + offset + i] & 255);
        }

        String result = new String(chars, 0, i);
        chars = null;
        return result;
    }

    /**
     * Reads two ids from levelData at 12*currentRound and the next index, for example 24 and 25
     * when currentRound is 2. It maps each id to a team record the same way loadCard does and
     * joins the two names with texts[430] between them.
     */
    public static String buildMatchLabel() {
        int baseIdx = 12 * currentRound;
        String[] players = new String[2];

        for (int p = 0; p < 2; ++p) {
            int storedId = levelData[baseIdx + p];
            int tileIndex = levelTiles[storedId] * 15;
            int tileIdx = 144 + 64 + tileIndex;
            short nameStart = readShort(teamData, tileIdx);
            ++tileIdx;
            ++tileIdx;
            byte nameLength = teamData[tileIdx];
            ++tileIdx;
            players[p] = readString(nameStart, nameLength);
        }

        return players[0] + " " + texts[430] + " " + players[1];
    }

    /**
     * Advances cheatStep when the next expected key is pressed and resets it on any other key or
     * when keyHoldFrames is 1. After the fifth key, the mode stays on and its label is drawn on
     * every call. The check of cheatStep against the sequence length runs in the same call as the
     * last increment, so index 5 is never read.
     */
    private static void updateCheatMode() {
        if (!cheatEnabled) {
            if (keyHoldFrames == 1) {
                cheatStep = 0;
            }

            if (isKeyPressedNow(cheatSequence[cheatStep])) {
                ++cheatStep;
            } else if (anyKeyPressed()) {
                cheatStep = 0;
            }

            if (cheatStep == cheatSequence.length) {
                cheatEnabled = true;
            }
        }

        if (cheatEnabled) {
            // Resets the clip to the full 176×220 area before drawing, since earlier drawing may
            // have left a smaller clip.
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(16711680);
            graphics.drawString("Cheat mode enabled", 0, 20, 0);
        }
    }

    /**
     * Does nothing while an overlay is active. Key 4096 toggles the menu. While it is open, each
     * listed key runs one action and closes the menu.
     */
    private static void updateDebugMenu() {
        if (FieldRenderer.overlayState != 0) {
            return;
        }
        if (isKeyPressedNow(4096)) {
            debugMenuOpen = !debugMenuOpen;
            if (!debugMenuOpen) {
                fullRedraw = true;
            }
        }

        if (debugMenuOpen) {
            fillBackground(0);
            graphics.setColor(16777215);
            graphics.drawString(texts[478], 0, 0, 0);
            graphics.drawString(texts[479], 0, 24, 0);
            graphics.drawString(texts[480], 0, 36, 0);
            graphics.drawString(texts[481], 0, 48, 0);
            graphics.drawString(texts[482], 0, 60, 0);
            graphics.drawString(texts[488], 0, 72, 0);
            graphics.drawString(texts[489], 0, 84, 0);
            graphics.drawString(texts[490], 0, 120, 0);
            graphics.drawString(texts[491], 0, 96, 0);
            graphics.drawString(texts[492], 0, 108, 0);
            // These three keys end the match with scores 3-0, 0-0 or 0-3 by setting matchTime to
            // 99 and calling finishMatch.
            if (isKeyPressedNow(64)) {
                FieldRenderer.homeTeam.score = 3;
                FieldRenderer.awayTeam.score = 0;
                matchTime = 99;
                finishMatch();
                debugMenuOpen = false;
            } else if (isKeyPressedNow(256)) {
                FieldRenderer.homeTeam.score = 0;
                FieldRenderer.awayTeam.score = 0;
                matchTime = 99;
                finishMatch();
                debugMenuOpen = false;
            } else if (isKeyPressedNow(4)) {
                FieldRenderer.homeTeam.score = 0;
                FieldRenderer.awayTeam.score = 3;
                matchTime = 99;
                finishMatch();
                debugMenuOpen = false;
            } else if (isKeyPressedNow(1)) {
                // These two keys add a goal to one side, pick a direction when autoDirection is
                // set, and start set piece 1 for the other side.
                FieldRenderer.homeTeam.score++;
                if (autoDirection) {
                    chooseDirection();
                }

                FieldRenderer.startSetPiece(1, 1, 0, 0);
                debugMenuOpen = false;
            } else if (isKeyPressedNow(16)) {
                FieldRenderer.awayTeam.score++;
                if (autoDirection) {
                    chooseDirection();
                }

                FieldRenderer.startSetPiece(1, 0, 0, 0);
                debugMenuOpen = false;
            } else {
                Board tgt;
                if (isKeyPressedNow(128)) {
                    FieldRenderer.activePlayer = FieldRenderer.awayTeam.players[6];
                    // When randomRange(0, 4) returns 1, away player 6 gets both cardPending and
                    // cardShown set to 1.
                    if (randomRange(0, 4) == 1) {
                        tgt = FieldRenderer.activePlayer;
                        FieldRenderer.activePlayer.cardPending = 1;
                        tgt.cardShown = 1;
                    }

                    FieldRenderer.startSetPiece(7, FieldRenderer.homeTeam.sideId, UIManager.ball.ballX, UIManager.ball.ballY);
                    toIsoScreen(UIManager.ball.ballX, UIManager.ball.ballY, 0);
                    panToDirection(false, cameraX, cameraY, 1, -1);
                    debugMenuOpen = false;
                } else if (isKeyPressedNow(2)) {
                    FieldRenderer.activePlayer = FieldRenderer.homeTeam.players[6];
                    FieldRenderer.startSetPiece(7, FieldRenderer.awayTeam.sideId, UIManager.ball.ballX, UIManager.ball.ballY);
                    toIsoScreen(UIManager.ball.ballX, UIManager.ball.ballY, 0);
                    panToDirection(false, cameraX, cameraY, 1, -1);
                    debugMenuOpen = false;
                } else if (isKeyPressedNow(32)) {
                    // The position signs follow the away team's attacksLeft flag and the sign of
                    // the ball's Y coordinate.
                    FieldRenderer.startSetPiece(5, FieldRenderer.homeTeam.sideId, FieldRenderer.awayTeam.attacksLeft ? -134400 : 134400,
                        UIManager.ball.ballY <= 0 ? -85248 : 85248);
                    FieldRenderer.setPieceDelay = 4;
                    toIsoScreen(UIManager.ball.ballX, UIManager.ball.ballY, 0);
                    panToDirection(false, cameraX, cameraY, 1, -1);
                    debugMenuOpen = false;
                } else if (isKeyPressedNow(8)) {
                    FieldRenderer.startSetPiece(4, FieldRenderer.homeTeam.sideId, FieldRenderer.awayTeam.attacksLeft ? 119296 : -119296,
                        UIManager.ball.ballY > 0 ? 10240 : -10240);
                    FieldRenderer.setPieceDelay = 4;
                    toIsoScreen(UIManager.ball.ballX, UIManager.ball.ballY, 0);
                    panToDirection(false, cameraX, cameraY, 1, -1);
                    debugMenuOpen = false;
                }
            }

            // Forces a full repaint on the next frame so the menu text does not remain on screen.
            if (!debugMenuOpen) {
                fullRedraw = true;
            }

            // Runs while the menu is open, including in the frame where an action closed it.
            drawPageIcons();
        }
    }

    /**
     * Draws nine sprite frames at x 88 and y 17, 34 and so on up to 153. Page 0 shows frames 0-8
     * and page 1 shows frames 9-17. Key 2048 turns the page, and the page wraps back to 0 after 1.
     */
    private static void drawPageIcons() {
        graphics.setClip(0, 0, 176, 220);

        for (int i = 0; i < 9; ++i) {
            UIManager.icons.sprite.drawFrame(graphics, i + iconPage * 9, 88, i * 17 + 17, 0, 0, 0);
        }

        if (isKeyPressedNow(2048)) {
            ++iconPage;
        }

        if (iconPage > 1) {
            iconPage = 0;
        }
    }

    /**
     * Works like updateCheatMode but with four keys checked inline. Completing the sequence sets
     * unlockEnabled and clears lockedMask to 0, and both stay set for the rest of the run.
     */
    private static void updateSecretUnlock() {
        if (!unlockEnabled) {
            if (keyHoldFrames == 1) {
                unlockStep = 0;
            }

            if (unlockStep == 0 && isKeyPressedNow(1024) || unlockStep == 1 && isKeyPressedNow(128) || unlockStep == 2 && isKeyPressedNow(2) || unlockStep == 3 && isKeyPressedNow(1024)) {
                ++unlockStep;
            } else if (anyKeyPressed()) {
                unlockStep = 0;
            }

            if (unlockStep == 4) {
                unlockEnabled = true;
                lockedMask = 0;
            }
        }

        if (unlockEnabled) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(16777215);
            graphics.drawString(texts[487], 0, 180, 0);
        }
    }

    /**
     * The MIDP runtime calls this when the canvas leaves the display. Clearing heldKeyCode stops a
     * key held at that moment from repeating after return.
     */
    protected void hideNotify() {
        hidden = true;
        wasHidden = true;
        heldKeyCode = 0;
        // During state 4, or state 2 with subState 50, the game moves to state 3. Only the match
        // case sets pausedDuringMatch; the other case first switches to screen 2.
        if (gameState == 4 || gameState == 2 && subState == 50) {
            if (gameState == 2 && subState == 50) {
                pausedDuringMatch = true;
            } else {
                setScreen(2);
            }

            changeState(3);
            pausedByInterrupt = true;
        }

        // Exceptions from stopping the track are swallowed, so hiding never throws.
        try {
            if (currentTrack == 12 || currentTrack == 0 || currentTrack == 10 || currentTrack == 10) {
                musicWasPlaying = true;
                pausedTrackId = currentTrack;
            }

            stopCurrentTrack();
        } catch (Exception ignored) {
        }
    }

    /**
     * The MIDP runtime calls this when the canvas returns. Idle ticks and pressed keys are cleared
     * so that input from before hiding has no effect.
     */
    protected void showNotify() {
        hidden = false;
        idleTicks = 0;
        justResumed = true;
        if (gameState == 5 && !inMenu) {
            needsRedraw = true;
        }

        // currentRound is reset to 0, then set to 1 for state 1, for state 9, or for state 2 with
        // subState 124 or 53.
        currentRound = 0;
        if (subState == 101) {
            loadProgress = 0;
        }

        pressedKeys = 0;
        if (gameState == 1) {
            currentRound = 1;
        }

        if (gameState == 2 && (subState == 124 || subState == 53) && currentRound == 0 || gameState == 9) {
            currentRound = 1;
        }

        // Only track 12 is restarted, and only when gameState is not 6 and subState is not 3. The
        // flag is cleared in either case as long as sound is on.
        if (soundOn && musicWasPlaying) {
            if (pausedTrackId == 12 && gameState != 6 && subState != 3) {
                playTrack(pausedTrackId);
            }

            musicWasPlaying = false;
        }

        resumeFrames = 3;
    }
}
