/*
 * Builds an array of MIDI and WAV players from a packed sound resource and plays one track at a
 * time, with currentTrack recording which one is playing. It also simulates tournament matches on
 * shared static tables: cardStates holds one 8-byte record per team, avoid2 logs each simulated
 * fixture, and flagsA holds knockout bracket slots. loadPlayers must run before playTrack; it
 * reads the packed file and then adds slot 12 through loadMidiTrack. initBoardStats and
 * updateStatsForDepth choose a group round, a group ranking or a knockout round from level. Each
 * match goes through evaluateMove, and the callers then add its result to the records.
 */
package game2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Loads and plays the sound tracks, and simulates the results of the other
// tournament matches (group tables and knockout rounds).
public class GameCanvas extends Canvas implements Runnable {

	private static Graphics screenGraphics;
	private static Image backImage;
	static Graphics auxGraphics;
	public static byte[] baseCounts			= { 3, 3 };

	public static String statusText;

	public static byte STATE_OBJECTIVE = 0;

	private static int[] activeSides		 		= new int[2];

	static Graphics backBuffer2;
	static int SND_MOVE = 2;
	static int SND_CAPTURE = 3;
	static int SND_WIN = 4;

	static int SND_LOSE = 5;
	static int SND_NONE = 0;
	static int enemyCountNow;
	/**
	 * One timestamp slot for each of 22 entries.
	 */
	public static long[] timers = new long[22];
	static byte[] bufferB;
	private static boolean blinkOn;

	public static Player[] players;
	/**
	 * The value -1 means no track is playing. stopCurrentTrack resets it to -1, and playTrack
	 * checks for -1 before it indexes players with it.
	 */
	public static int currentTrack = -1;
	public static int difficulty2;
	/**
	 * One record per team. Byte 0 is the strength that random scores are based on, and byte 1 is
	 * points (3 for a win, 1 for a draw). Bytes 2 to 4 count results, indexed as 1+result for the
	 * second team and 5-result for the first, so byte 2 counts wins, byte 3 draws and byte 4
	 * losses. Bytes 5 and 6 hold the goal difference as a high-byte-first short, and byte 7 holds
	 * goals scored.
	 */
	private static byte[][] cardStates = new byte[58][8];
	/**
	 * Two halves of 16 bracket slots, chosen by phase2 % 2. Inside a half, columnData gives where
	 * each knockout round's entries start.
	 */
	private static short[] flagsA = new short[32];

	private static byte[] columnData;
	/**
	 * Maps a position to a team index. evaluateMove uses it when mode2 is 4 and level is past 14.
	 */
	private static short[] flagsB = new short[16];

	/**
	 * A value of -1 marks a league place with no team. updateStatsForDepth skips the match for
	 * such a place and records a bye instead.
	 */
	private static short[] board2 = new short[58];
	private static byte ownWeight;
	private static byte oppWeight;
	private static int level = 0;
	
	private static int focus = 0;
	/**
	 * Fixture log with four shorts per entry: first team id, second team id, first team's goals,
	 * second team's goals. The value -1 marks an empty entry.
	 */
	private static short[] avoid2 = new short[112];
	private static int moveCount2 = 0;
	private static byte centerWeight = 0;
	private static boolean confirmPending2;
	private static int size = 0;
	private static int mode2 = 0;

	private static int phase2 = 0;
	private static int mode3;
	
	private static boolean flagAm;
	public static boolean playerTurn = true;

	/**
	 * board[i][k] equal to level+1 means place i meets place k in league round level.
	 */
	private static byte[][] board;


	
	/**
	 * Fills buffer from the start with up to buffer.length bytes and returns the total read. Any
	 * exception returns -1, including the one raised when the resource is not found and the stream
	 * is null.
	 */
	public static int readResource(String resourcePath, byte[] buffer) {
		int bytesRead = -1;
		InputStream inputStream = null;

		try {
			// The path is looked up through the String class, so a leading slash makes it absolute
			// from the root of the application's resources.
			inputStream = resourcePath.getClass().getResourceAsStream(resourcePath);
			bytesRead = inputStream.read(buffer);
			int n;
			// Keeps reading until the buffer is full or a read returns 0 or -1. A first read of 0
			// or -1 skips the loop and returns that value as it is.
			while (bytesRead > 0 && bytesRead < buffer.length && (n = inputStream.read(buffer, bytesRead, buffer.length - bytesRead)) > 0) {
				bytesRead += n;
			}
			inputStream.close();
			inputStream = null;
			return bytesRead;
		} catch (Exception ex) {
			
			return -1;
		}
	}

	/**
	 * Each byte becomes a char in the range 0 to 255. The offset counts from a fixed base position
	 * inside bufferB, not from its start.
	 */
	static String readString(int offset, int length) {
		char[] string = new char[length];

		int i;
		for (i = 0; i < length; ++i) {
			string[i] = (char) (bufferB[offset + 42640 + i] & 255);
		}

		String result = new String(string, 0, i);
		string = null;
		return result;
	}

	/**
	 * Runs only once, because a non-null players array means loading has already been done.
	 */
	private static void loadPlayers() {
		if (players != null) {

		} else {

			try {
				DataInputStream dataInputStream = new DataInputStream(
						"/RF08/s".getClass().getResourceAsStream("/RF08/s"));
				byte[] intBuffer = new byte[4];
				dataInputStream.readFully(intBuffer);
				// The header gives a count of 4-byte offsets. The track sizes are differences
				// between consecutive offsets, so N offsets describe N-1 tracks. For example,
				// offsets 0, 100 and 250 give tracks of 100 and 150 bytes.
				int trackCount = readIntLittleEndian(intBuffer, 0);
				intBuffer = null;
				byte[] trackData = new byte[trackCount * 4];
				dataInputStream.readFully(trackData, 0, trackCount * 4);
				--trackCount;
				// Sized to the number of offsets, so the array ends with one slot that the packed
				// file never fills.
				players = new Player[trackCount + 1];
				ByteArrayInputStream ba = null;

				int trackSize;
				for (int i = 0; i < trackCount; ++i) {
					trackSize = readIntLittleEndian(trackData, (i + 1) * 4)
							- readIntLittleEndian(trackData, i * 4);
					byte[] trackBytes = new byte[trackSize];
					dataInputStream.readFully(trackBytes, 0, trackSize);
					// Tracks 0 to 4 are MIDI, track 5 is WAV, and every later track is MIDI again.
					// If creating a track fails, only its slot stays null, and playTrack skips
					// null slots.
					if (i < 5) {
						try {
							ba = new ByteArrayInputStream(trackBytes);
							players[i] = Manager.createPlayer(ba, "audio/midi");
							// Realizing here means playTrack only has to set the position and
							// start.
							players[i].realize();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (i < 6) {
						try {
							ba = new ByteArrayInputStream(trackBytes);
							players[i] = Manager.createPlayer(ba, "audio/x-wav");
							players[i].realize();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (i >= -1) {
						try {
							ba = new ByteArrayInputStream(trackBytes);
							players[i] = Manager.createPlayer(ba, "audio/midi");
							players[i].realize();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (ba != null) {
						ba.close();
						ba = null;
					}

					trackBytes = null;
				}

				dataInputStream.close();
				dataInputStream = null;
				trackData = null;
				intBuffer = null;
			} catch (Exception ex) {

			}

			// Slot 12 is filled from a separate resource after the packed file has been read.
			loadMidiTrack();
		}
	}

	private static void loadMidiTrack() {
		// Skips loading if slot 12 already holds a player. releaseMidiTrack empties the slot, so
		// this method can rebuild it.
		if (players[12] != null) {

		} else {

			try {
				byte[] midiData = new byte[13000];
				readResource("/RF08/m5", midiData);
				InputStream inputStream = new ByteArrayInputStream(
						midiData);
				players[12] = Manager.createPlayer(inputStream, "audio/midi");
				players[12].realize();
				inputStream.close();
				midiData = null;
				inputStream = null;
			} catch (Exception exception) {
				exception.printStackTrace();
			}

		}
	}

	private static void releaseMidiTrack() {
		if (players[12] == null) {
		} else {

			try {
				// Stop, deallocate and close run in this order to take the player through its
				// lifecycle down to CLOSED. A closed player cannot be reused, so the slot is set
				// to null below.
				players[12].stop();
				players[12].deallocate();
				players[12].close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			players[12] = null;

			System.gc();
		}
	}

	public static void playTrack(int trackNumber) {
		// Nothing plays while blinkOn is false. Track numbers out of range and empty slots are
		// also ignored.
		if (!blinkOn) {

		} else if (trackNumber >= 0 && trackNumber < players.length) {
			if (players[trackNumber] == null) {

			} else {
				// Leaves the running track alone if it is still STARTED and any of these holds:
				// the same track is requested; track 9 is requested while 12 plays; 6, 7 or 8 is
				// requested while 1 to 5 plays; or 1 or 2 is requested while 3, 4 or 5 plays. For
				// example, playTrack(7) while track 3 is started changes nothing.
				if ((currentTrack == trackNumber || (trackNumber == 9 || trackNumber == 9) && currentTrack == 12 ||
						(trackNumber == 7 || trackNumber == 6 || trackNumber == 8) && (currentTrack == 1 || currentTrack == 2 || currentTrack == 3 || currentTrack == 5 || currentTrack == 4) ||
						(trackNumber == 1 || trackNumber == 2) && (currentTrack == 3 || currentTrack == 5 || currentTrack == 4)) && currentTrack != -1 && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED) {

				} else {
					try {
						// The old player must stop before currentTrack changes, because
						// stopCurrentTrack finds the player through currentTrack.
						stopCurrentTrack();
						currentTrack = trackNumber;
						players[currentTrack].setMediaTime(0L);
						int loopCount = 1;
						// Track 2 loops 255 times while Match.state is not 0, track 0 plays three
						// times, and every other track plays once.
						if (currentTrack == 2 && Match.state != 0) {
							loopCount = 255;
						} else if (currentTrack == 0) {
							loopCount = 3;
						}

						players[trackNumber].setLoopCount(loopCount);
						players[trackNumber].start();
						Thread.sleep(10L);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		} else {

		}
	}

	/**
	 * Stopping a started player leaves it PREFETCHED, and deallocating then returns it to
	 * REALIZED, the same state loadPlayers left it in. This lets playTrack rewind and start it
	 * again.
	 */
	private static void stopCurrentTrack() throws Exception {
		if (currentTrack != -1 && players != null && players[currentTrack] != null) {
			if (players[currentTrack].getState() == Player.STARTED) {
				players[currentTrack].stop();
			}

			if (players[currentTrack].getState() == Player.PREFETCHED) {
				players[currentTrack].deallocate();
			}

			currentTrack = -1;
		}
	}

	/**
	 * difficulty2 0 picks the first argument, 1 picks the second, and any other value picks the
	 * third.
	 */
	public static int selectByVariant(int minLevel, int mediumLevel, int maxLevel) {
		if (difficulty2 == 0) {
			return minLevel;
		} else {
			return difficulty2 == 1 ? mediumLevel : maxLevel;
		}
	}

	private static byte evaluateMove(int enemyIndex, int playerIndex) {
		// In this mode the callers pass team ids. Each id is turned into its first matching
		// position in flagsB so that it can index cardStates.
		if (level > 18 && mode2 == 4) {
			boolean foundEnemy = true;
			boolean foundPlayer = true;

			for (int i = 0; i < 16; ++i) {
				if (foundEnemy && flagsB[i] == enemyIndex) {
					enemyIndex = i;
					foundEnemy = false;
				}

				if (foundPlayer && flagsB[i] == playerIndex) {
					playerIndex = i;
					foundPlayer = false;
				}
			}
		}

		// key and kj are the team ids that are compared with focus and written to the log. They
		// equal the raw arguments unless mode2 is 4 and level is past 14.
		int key = level <= 14 || mode2 != 4 ? (int) enemyIndex : flagsB[enemyIndex];
		int kj = level <= 14 || mode2 != 4 ? (int) playerIndex : flagsB[playerIndex];
		// A match without the focus team gets a random score. A match with it takes the real score
		// from Match.
		if (key != focus && kj != focus) {
			int[] baseWeight = new int[2];
			baseWeight[0] = cardStates[enemyIndex][0];
			baseWeight[1] = cardStates[playerIndex][0];
			// The stronger side's goals come from how far its strength is above the average. For
			// bases 20 and 8, the average is 14 and ps = (20-14)/3 = 2, before the random offset
			// and the clamp at zero.
			int avgBase = (baseWeight[0] + baseWeight[1]) / 2;
			int baseSel = baseWeight[0] >= baseWeight[1] ? 0 : 1;
			int ps = (baseWeight[baseSel] - avgBase) / 3;
			if (ps == 0) {
				ps = 1;
			}

			ps += randomRange(-2, 2);
			if (ps < 0) {
				ps = 0;
			}

			int oppMove = randomRange(0, 2);
			// From level 3 onward, an equal score gives the stronger side one more goal, so these
			// matches do not end in a draw.
			if (level > 2 && oppMove == ps) {
				++ps;
			}

			int oppUser;
			if (baseSel == 0) {
				// Goal difference gains the first team's goals minus the second's. It is stored
				// back below as a high byte and a low byte.
				oppUser = readShort(cardStates[enemyIndex], 5) + (ps - oppMove);
			} else {
				oppUser = readShort(cardStates[enemyIndex], 5) + (oppMove - ps);
			}

			cardStates[enemyIndex][5] = (byte) ((oppUser & '\uff00') >> 8);
			cardStates[enemyIndex][6] = (byte) (oppUser & 255);
			cardStates[enemyIndex][7] = (byte) (cardStates[enemyIndex][7] + (baseSel == 0 ? ps : oppMove));
			if (baseSel == 0) {
				oppUser = readShort(cardStates[playerIndex], 5) + (oppMove - ps);
			} else {
				oppUser = readShort(cardStates[playerIndex], 5) + (ps - oppMove);
			}

			cardStates[playerIndex][5] = (byte) ((oppUser & '\uff00') >> 8);
			cardStates[playerIndex][6] = (byte) (oppUser & 255);
			cardStates[playerIndex][7] = (byte) (cardStates[playerIndex][7] + (baseSel == 0 ? oppMove : ps));
			// Compares the goals already in this log entry with this match's total, XORed with
			// playerTurn. The mode3 == 3 rule below uses it to settle a level goal difference.
			boolean eligibilityFlag = avoid2[moveCount2 * 4 + 2]
					+ avoid2[moveCount2 * 4 + 3] > (byte) ps + (byte) oppMove ^ playerTurn;
			avoid2[moveCount2 * 4] = (short) (level <= 14 || mode2 != 4 ? (int) enemyIndex : flagsB[enemyIndex]);
			avoid2[moveCount2 * 4 + 1] = (short) (level <= 14 || mode2 != 4 ? (int) playerIndex : flagsB[playerIndex]);
			avoid2[moveCount2 * 4 + 2] = (short) (baseSel == 0 ? ps : oppMove);
			avoid2[moveCount2 * 4 + 3] = (short) (baseSel == 0 ? oppMove : ps);
			// The log entry only advances outside the mode2 4 case at levels up to 14.
			if (mode2 != 4 || level > 14) {
				++moveCount2;
			}

			// Here the result follows the accumulated goal difference: negative loses, positive
			// wins, and zero is settled by eligibilityFlag. Returns 3 when the first team wins, 2
			// for a draw and 1 when it loses.
			if (mode3 == 3 && level >= 3 && flagAm) {
				return readShort(cardStates[enemyIndex], 5) <= 0
						&& (readShort(cardStates[enemyIndex], 5) != 0 || !eligibilityFlag) ? (byte) 1 : 3;
			} else {
				return ps > oppMove
						? (byte) (baseSel == 0 ? 3 : 1)
						: (ps == oppMove ? 2 : (byte) (baseSel == 0 ? 1 : 3));
			}
		} else {
			avoid2[moveCount2 * 4] = (short) (level <= 14 || mode2 != 4 ? (int) enemyIndex : flagsB[enemyIndex]);
			avoid2[moveCount2 * 4 + 1] = (short) (level <= 14 || mode2 != 4 ? (int) playerIndex : flagsB[playerIndex]);
			short baseSel = readShort(cardStates[enemyIndex], 5);
			short baseCard;
			// The player team's score is credited to whichever side is focus, and the log keeps
			// the first team's goals in the third short.
			if ((level <= 14 || mode2 != 4 ? (int) enemyIndex : flagsB[enemyIndex]) == focus) {
				avoid2[moveCount2 * 4 + 2] = (short) Match.playerTeam.score;
				avoid2[moveCount2 * 4 + 3] = (short) Match.opponentTeam.score;
				baseCard = (short) (baseSel + (Match.playerTeam.score - Match.opponentTeam.score));
			} else {
				avoid2[moveCount2 * 4 + 3] = (short) Match.playerTeam.score;
				avoid2[moveCount2 * 4 + 2] = (short) Match.opponentTeam.score;
				baseCard = (short) (baseSel + (Match.opponentTeam.score - Match.playerTeam.score));
			}

			cardStates[enemyIndex][5] = (byte) ((baseCard & '\uff00') >> 8);
			cardStates[enemyIndex][6] = (byte) (baseCard & 255);
			cardStates[enemyIndex][7] = (byte) (cardStates[enemyIndex][7]
					+ ((level <= 14 || mode2 != 4 ? (int) enemyIndex : flagsB[enemyIndex]) == focus
							? ownWeight
							: oppWeight));
			baseSel = readShort(cardStates[playerIndex], 5);
			if ((level <= 14 || mode2 != 4 ? (int) enemyIndex : flagsB[enemyIndex]) == focus) {
				baseCard = (short) (baseSel + (Match.opponentTeam.score - Match.playerTeam.score));
			} else {
				baseCard = (short) (baseSel + (Match.playerTeam.score - Match.opponentTeam.score));
			}

			cardStates[playerIndex][5] = (byte) ((baseCard & '\uff00') >> 8);
			cardStates[playerIndex][6] = (byte) (baseCard & 255);
			cardStates[playerIndex][7] = (byte) (cardStates[playerIndex][7]
					+ ((level <= 14 || mode2 != 4 ? (int) enemyIndex : flagsB[enemyIndex]) == focus
							? oppWeight
							: ownWeight));
			if (mode2 != 4 || level > 14) {
				++moveCount2;
			}

			if (mode3 == 3 && level >= 3 && flagAm) {
				return readShort(cardStates[enemyIndex], 5) >= 0 ? (byte) 3 : 1;
			} else {
				// Mirrors centerWeight for the other side. With centerWeight 3, focus as the first
				// team gives 3, and focus as the second team gives 4-3 = 1.
				return (byte) ((level <= 14 || mode2 != 4 ? (int) enemyIndex : flagsB[enemyIndex]) == focus
						? centerWeight
						: 4 - centerWeight);
			}
		}
	}

	private static void initBoardStats() {
		// Clears only the first 16 log entries, which is enough for one group round.
		moveCount2 = 0;

		for (int m = 0; m < 64; ++m) {
			avoid2[m] = -1;
		}

		int i;
		byte result;
		if (level < 3) {
			// Each block of four rows is a group. Level 0 pairs (0,1) and (2,3), level 1 pairs
			// (1,2) from the second call and (0,2) from the first, and level 2 pairs (0,3) and
			// (1,2).
			for (i = 0; i < size / 4; ++i) {
				result = evaluateMove(i * 4, i * 4 + level + 1);
				cardStates[i * 4][5 - result] = (byte) (cardStates[i * 4][5 - result] + 1);
				cardStates[i * 4 + level + 1][1 + result] = (byte) (cardStates[i * 4 + level + 1][1 + result] + 1);
				if (result == 3) {
					cardStates[i * 4][1] = (byte) (cardStates[i * 4][1] + 3);
				} else if (result == 2) {
					cardStates[i * 4][1] = (byte) (cardStates[i * 4][1] + 1);
					cardStates[i * 4 + level + 1][1] = (byte) (cardStates[i * 4 + level + 1][1] + 1);
				} else {
					cardStates[i * 4 + level + 1][1] = (byte) (cardStates[i * 4 + level + 1][1] + 3);
				}

				result = evaluateMove(i * 4 + (4 - level) / 2, i * 4 + 3 - level / 2);
				cardStates[i * 4 + (4 - level) / 2][5 - result] = (byte) (cardStates[i * 4 + (4 - level) / 2][5 - result]
						+ 1);
				cardStates[i * 4 + 3 - level / 2][1 + result] = (byte) (cardStates[i * 4 + 3 - level / 2][1 + result]
						+ 1);
				if (result == 3) {
					cardStates[i * 4 + (4 - level) / 2][1] = (byte) (cardStates[i * 4 + (4 - level) / 2][1] + 3);
				} else if (result == 2) {
					cardStates[i * 4 + (4 - level) / 2][1] = (byte) (cardStates[i * 4 + (4 - level) / 2][1] + 1);
					cardStates[i * 4 + 3 - level / 2][1] = (byte) (cardStates[i * 4 + 3 - level / 2][1] + 1);
				} else {
					cardStates[i * 4 + 3 - level / 2][1] = (byte) (cardStates[i * 4 + 3 - level / 2][1] + 3);
				}
			}

			// After the last group round, sorts each group by points and then by goal difference,
			// highest first, carrying the original positions in order.
			if (level == 2 && mode3 != 3 || level == 0 && mode3 == 3 && flagAm) {
				for (i = 0; i < size / 4; ++i) {
					byte[] stats = new byte[4];
					short[] user = new short[4];

					int j;
					for (j = 0; j < 4; ++j) {
						stats[j] = cardStates[i * 4 + j][1];
						user[j] = readShort(cardStates[i * 4 + j], 5);
					}

					byte[] order = new byte[] { 0, 1, 2, 3 };

					for (j = 0; j < 4; ++j) {
						for (int k = j + 1; k < 4; ++k) {
							if (stats[j] < stats[k]
									|| stats[j] == stats[k] && user[j] < user[k]) {
								result = stats[j];
								stats[j] = stats[k];
								stats[k] = result;
								result = order[j];
								order[j] = order[k];
								order[k] = result;
								short usr = user[j];
								user[j] = user[k];
								user[k] = usr;
							}
						}
					}

					// A tie with the runner-up is decided in favour of the player's team
					if (i * 4 <= focus && focus <= i * 4 + 3) {
						if (order[3] + i * 4 == focus) {
							if (stats[3] == stats[1] && user[3] == user[1]) {
								result = order[3];
								order[3] = order[1];
								order[1] = result;
							}
						} else if (order[2] + i * 4 == focus && stats[2] == stats[1] && user[2] == user[1]) {
							result = order[2];
							order[2] = order[1];
							order[1] = result;
						}

						// confirmPending2 is set only when focus is outside the top two of its own
						// group.
						if (order[0] + i * 4 != focus && order[1] + i * 4 != focus) {
							confirmPending2 = true;
						} else {
							confirmPending2 = false;
						}
					}

					// Group i's winner goes to slot i*2 and its runner-up to slot i*2+1 in the
					// half that phase2 selects.
					flagsA[phase2 % 2 * 16 + i * 2] = (short) (order[0] + i * 4);
					flagsA[phase2 % 2 * 16 + i * 2 + 1] = (short) (order[1] + i * 4);
				}

				// Swaps runners-up between the first half of the groups and the groups size/4
				// slots later. With size 32, group 0's winner then meets group 4's runner-up.
				for (i = 0; i < size / 8; ++i) {
					short flag = flagsA[phase2 % 2 * 16 + i * 2 + 1];
					flagsA[phase2 % 2 * 16 + i * 2 + 1] = flagsA[phase2 % 2 * 16 + i * 2 + 1 + size / 4];
					flagsA[phase2 % 2 * 16 + i * 2 + 1 + size / 4] = flag;
				}
			}
		} else if (level < 7) {
			confirmPending2 = true;

			// Knockout rounds: level 3 plays 2^3 = 8 ties and level 6 plays one. The winner of tie
			// i moves to entry i of the next round.
			for (i = 0; i < power(2, 6 - level); ++i) {
				if (evaluateMove(flagsA[columnData[level - 3] + i * 2],
						flagsA[columnData[level - 3] + i * 2 + 1]) == 3) {
					flagsA[columnData[level - 2] + i] = flagsA[columnData[level - 3] + i * 2];
					if (flagsA[columnData[level - 3] + i * 2] == activeSides[0]) {
						// Starts true and is cleared when activeSides[0] advances, so it stays
						// true only if that side went out.
						confirmPending2 = false;
					}
				} else {
					flagsA[columnData[level - 2] + i] = flagsA[columnData[level - 3] + i * 2 + 1];
					if (flagsA[columnData[level - 3] + i * 2 + 1] == activeSides[0]) {
						confirmPending2 = false;
					}
				}
			}
		}

	}

	private static void updateStatsForDepth() {
		moveCount2 = 0;
		int i;
		int k;
		if (level < 14) {
			for (i = 0; i < 112; ++i) {
				avoid2[i] = -1;
			}

			// League round: seven leagues of eight places each, with league l using rows l*8 to
			// l*8+7. Each pair (i,k) scheduled for this round is played in every league.
			for (i = 0; i < 8; ++i) {
				for (k = 0; k < 8; ++k) {
					boolean flag = true;
					if (board[i][k] == level + 1) {
						for (int l = 0; l < 7; ++l) {
							if (board2[i + l * 8] != -1 && board2[k + l * 8] != -1) {
								boolean slotTaken = false;
								// If the current log entry is already filled (the reserved bye
								// entry), this moves on one for the match and restores the index
								// afterwards.
								if (avoid2[moveCount2 * 4] != -1 && avoid2[moveCount2 * 4 + 1] != -1) {
									++moveCount2;
									slotTaken = true;
								}

								byte result = evaluateMove(i + l * 8, k + l * 8);
								// Only a non-zero result is added to the records.
								if (result > 0) {
									cardStates[i + l * 8][5 - result] = (byte) (cardStates[i + l * 8][5 - result] + 1);
									cardStates[k + l * 8][1 + result] = (byte) (cardStates[k + l * 8][1 + result] + 1);
									if (result == 3) {
										cardStates[i + l * 8][1] = (byte) (cardStates[i + l * 8][1] + 3);
									} else if (result == 2) {
										cardStates[i + l * 8][1] = (byte) (cardStates[i + l * 8][1] + 1);
										cardStates[k + l * 8][1] = (byte) (cardStates[k + l * 8][1] + 1);
									} else {
										cardStates[k + l * 8][1] = (byte) (cardStates[k + l * 8][1] + 3);
									}
								}

								if (slotTaken) {
									--moveCount2;
								}
							} else {
								if (i == 7) {
									// A bye is logged in entry 3+4*l, the last of this league's
									// four entries for the round, and the absent team's points
									// byte is set to -1.
									avoid2[4 * (3 + l * 4)] = (short) (i + l * 8);
									avoid2[4 * (3 + l * 4) + 1] = (short) (k + l * 8);
									cardStates[i + l * 8][1] = -1;
								} else if (k == 7) {
									avoid2[4 * (3 + l * 4)] = (short) (i + l * 8);
									avoid2[4 * (3 + l * 4) + 1] = (short) (k + l * 8);
									cardStates[k + l * 8][1] = -1;
								}

								flag = false;
							}

							// Log entries are interleaved by league, so pair p of league l uses
							// entry p+4*l. Taking the index mod 4 afterwards brings it back to p
							// before the next pair.
							moveCount2 += 4;
						}

						moveCount2 %= 4;
						if (flag) {
							++moveCount2;
						}
					}
				}
			}
		} else if (level < 18) {
			// Group matches on rows 0 to 15 use the same pairings as initBoardStats with round
			// index level-15. For example, level 15 pairs (0,1) and (2,3) in each group.
			for (i = 0; i < 4; ++i) {
				byte result = evaluateMove(i * 4, i * 4 + (level - 15) + 1);
				cardStates[i * 4][5 - result] = (byte) (cardStates[i * 4][5 - result] + 1);
				cardStates[i * 4 + (level - 15) + 1][1 + result] = (byte) (cardStates[i * 4 + (level - 15) + 1][1
						+ result] + 1);
				if (result == 3) {
					cardStates[i * 4][1] = (byte) (cardStates[i * 4][1] + 3);
				} else if (result == 2) {
					cardStates[i * 4][1] = (byte) (cardStates[i * 4][1] + 1);
					cardStates[i * 4 + (level - 15) + 1][1] = (byte) (cardStates[i * 4 + (level - 15) + 1][1] + 1);
				} else {
					cardStates[i * 4 + (level - 15) + 1][1] = (byte) (cardStates[i * 4 + (level - 15) + 1][1] + 3);
				}

				result = evaluateMove(i * 4 + (4 - (level - 15)) / 2, i * 4 + 3 - (level - 15) / 2);
				cardStates[i * 4 + (4 - (level - 15)) / 2][5 - result] = (byte) (cardStates[i * 4
						+ (4 - (level - 15)) / 2][5 - result] + 1);
				cardStates[i * 4 + 3 - (level - 15) / 2][1 + result] = (byte) (cardStates[i * 4 + 3 - (level - 15) / 2][1
						+ result] + 1);
				if (result == 3) {
					cardStates[i * 4 + (4 - (level - 15)) / 2][1] = (byte) (cardStates[i * 4 + (4 - (level - 15)) / 2][1]
							+ 3);
				} else if (result == 2) {
					cardStates[i * 4 + (4 - (level - 15)) / 2][1] = (byte) (cardStates[i * 4
							+ (4 - (level - 15)) / 2][1] + 1);
					cardStates[i * 4 + 3 - (level - 15) / 2][1] = (byte) (cardStates[i * 4 + 3 - (level - 15) / 2][1]
							+ 1);
				} else {
					cardStates[i * 4 + 3 - (level - 15) / 2][1] = (byte) (cardStates[i * 4 + 3 - (level - 15) / 2][1]
							+ 3);
				}
			}
		} else if (level < 22) {
			confirmPending2 = true;

			// Knockout rounds like those in initBoardStats: level 18 plays 8 ties and level 21
			// plays the single final.
			for (i = 0; i < power(2, 21 - level); ++i) {
				if (evaluateMove(flagsA[columnData[level - 18] + i * 2],
						flagsA[columnData[level - 18] + i * 2 + 1]) == 3) {
					flagsA[columnData[level - 17] + i] = flagsA[columnData[level - 18] + i * 2];
					if (flagsA[columnData[level - 18] + i * 2] == activeSides[0]) {
						confirmPending2 = false;
					}
				} else {
					flagsA[columnData[level - 17] + i] = flagsA[columnData[level - 18] + i * 2 + 1];
					if (flagsA[columnData[level - 18] + i * 2 + 1] == activeSides[0]) {
						confirmPending2 = false;
					}
				}
			}
		}

	}
}
