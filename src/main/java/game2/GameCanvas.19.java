/*
 * Builds and draws the ranking and bracket screens from static game state: card rows in
 * cardStates, icon values in board2, price arrays and the flagsA/flagsB index maps. buildRowTable
 * must run before drawStats, because drawStats only reads the three recordTable tables that
 * buildRowTable fills and sorts. drawItemList sorts card rows itself each call, and drawSlotGrid
 * draws slot labels and connecting lines from flagsA. Every draw method shares screenGraphics,
 * cursor, focus, highlightIndex and frameCounter, and makes the focused entry blink by drawing its
 * icon only while frameCounter % 10 is below 5 (or, in one drawItemList branch, at 5 or more).
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public class GameCanvas extends Canvas implements Runnable {
	public static int animFrame2 = 0;
	public static boolean running = true;
	private static Graphics screenGraphics;
	public static String[] strings;
	static int menuIndex2;
	public static int cameraX3;
	public static int currentScreen;
	private static Image logoImage;
	private static Image frameImage;
	private static Image cursorImage3;
	private static Image[] bannerImages = new Image[2];
	public static boolean easyMode = false;
	public static String statusText;
	private static int fallSpeed;
	public static byte difficulty = 0;
	private static int frameCounter;
	private static int cursor;
	private static int highlightIndex;
	private static int[] activeSides = new int[2];
	public static final int[] blockedTiles = { 29, 30, 33, 34 };
	static int bonusCount;
	public static int moneyA;
	public static int maxUnits = 9;
	public static int mapWidth = 192;
	private static String[] labels;
	/**
	 * One 8-byte row per card; byte 7 feeds the record values, bytes 1 to 4 are shown as columns,
	 * and readShort reads a second sort key from offset 5. Rows are addressed as cursor *
	 * groupSize + row.
	 */
	private static byte[][] cardStates = new byte[58][8];
	private static short[] flagsA = new short[32];
	static short[] indexTable;
	/**
	 * Maps a display row to a board row when level is above 14; drawStats and drawItemList route
	 * row indexes through it in that case.
	 */
	private static short[] flagsB = new short[16];
	/**
	 * Indexed like cardStates rows; its values are passed to drawFramedIcon and, in drawSlotGrid,
	 * used as indexes into labels.
	 */
	private static short[] board2 = new short[58];
	private static byte[] levels = new byte[10];
	/**
	 * Three tables of {value, packed} pairs; the high byte of packed holds a row index (or
	 * focusRow for price entries) and the low byte holds a tag, a price index or a findBestIndex
	 * result.
	 */
	private static short[][][] recordTable;
	private static short[] prices = new short[21];
	private static short[] altPrices = new short[21];
	private static short[] bonusPrices = new short[11];
	private static int level = 0;
	private static int category = 0;
	private static int focus = 0;
	private static int size = 0;
	private static int mode2 = 0;
	private static int phase2 = 0;
	private static int extraSlots;
	private static int mode3;
	/**
	 * Row count used when mode3 is 5, chosen by extraSlots.
	 */
	private static final int[] blockSizes = { 20, 20, 20, 20, 18 };

	/**
	 * Zeros the three price arrays and the per-entry offsets in levels, so the extra entries that
	 * buildRowTable appends start at value 0 and the table-2 values start at 800.
	 */
	public static void resetPrices() {
		for (int i = 0; i < prices.length; i++) {
			prices[i] = 0;
		}
		for (int i = 0; i < altPrices.length; i++) {
			altPrices[i] = 0;
		}
		for (int i = 0; i < bonusPrices.length; i++) {
			bonusPrices[i] = 0;
		}
		for (int i = 0; i < levels.length; i++) {
			levels[i] = 0;
		}
	}

	// Builds the three record tables, each sorted by value in descending order.
	private static void buildRowTable() {
		// Row count by mode: mode3 up to 3 gives size, 4 gives half of size, 5 gives
		// blockSizes[extraSlots], and above 5 gives 16 past level 14, else size. For example, size
		// 10 with mode3 4 gives 5 rows. drawStats repeats this rule, and the two must agree.
		final int rowCount;
		if (mode3 <= 3) {
			rowCount = size;
		} else if (mode3 < 5) {
			rowCount = size >> 1;
		} else {
			if (mode3 == 5) {
				rowCount = blockSizes[extraSlots];
			} else {
				rowCount = level > 14 ? 16 : size;
			}
		}
		// Nonzero only for mode3 4 and 5, where rows are read from the group selected by cursor;
		// otherwise card rows start at index 0.
		final int groupSize = mode3 > 3 && mode3 < 6 ? rowCount : 0;
		// When level is above 14 and mode2 is 4, the loop keeps the last flagsB index equal to
		// focus; with no match, focusRow stays focus.
		int focusRow = focus;
		if (level > 14 && mode2 == 4) {
			for (int i = 0; i < 16; i++) {
				if (flagsB[i] == focus) {
					focusRow = i;
				}
			}
		}
		boolean inGroup = true;
		// Splits focus into group and row. With groupSize 5 and focus 7, focusRow is 2 and the
		// extra entries are only added when cursor is 1.
		if (groupSize != 0 && mode3 != 5) {
			focusRow = focus % groupSize;
			inGroup = cursor == focus / groupSize;
		}
		// Table 0 holds two entries per row, table 1 one per row, table 2 ten. When inGroup, each
		// gets 21, 21 and 11 tail entries (19, 20, 11 added because the focused row is dropped),
		// which reach exactly prices[0..20], altPrices[0..20] and bonusPrices[0..10]. With
		// rowCount 5 the sizes are 29, 25 and 21.
		final int[] counts = new int[3];
		counts[0] = (rowCount << 1) + (inGroup ? 19 : 0);
		counts[1] = rowCount + (inGroup ? 20 : 0);
		counts[2] = 10 + (inGroup ? 11 : 0);
		recordTable = new short[3][][];
		recordTable[0] = new short[counts[0]][2];
		recordTable[1] = new short[counts[1]][2];
		recordTable[2] = new short[counts[2]][2];
		// At level 15 in the higher modes, the appended price entries are forced to value 0.
		if (level == 15 && mode3 > 5) {
			for (byte b = 0; b < 21; b++) {
				prices[b] = 0;
				altPrices[b] = 0;
			}
			for (byte b = 0; b < 11; b++)
				bonusPrices[b] = 0;
		}
		for (int slot = 0; slot < counts[0]; slot++) {
			// Once past focusRow in the focused group, entries read row (slot >> 1) + 1, so the
			// focused row itself is skipped; slots from 2 * rowCount - 2 on hold price entries
			// instead.
			if ((slot >> 1) >= focusRow && inGroup) {
				if (slot >> 1 < focusRow || slot >= (rowCount << 1) - 2) {
					if (slot >= (rowCount << 1) - 2) {
						recordTable[0][slot][1] = (short) (slot - ((rowCount << 1) - 2));
						recordTable[0][slot][1] |= (focusRow << 8);
						recordTable[0][slot][0] = prices[slot - (rowCount << 1) + 2];
					}
				} else {
					// Even slots take v / 3 + v % 3 tagged 10, and odd slots take v / 3 tagged 9,
					// where v is card byte 7. For v = 8 that gives 4 and 2.
					if (slot % 2 == 0) {
						recordTable[0][slot][0] = (short) (cardStates[cursor * groupSize + (slot + 2 >> 1)][7] / 3 + cardStates[cursor * groupSize + (slot + 2 >> 1)][7]
								% 3);
						recordTable[0][slot][1] = 10;
					} else {
						recordTable[0][slot][0] = (short) (cardStates[cursor * groupSize + (slot + 2 >> 1)][7] / 3);
						recordTable[0][slot][1] = 9;
					}
					recordTable[0][slot][1] |= ((slot + 2 >> 1) << 8);
				}
			} else {
				if (slot % 2 == 0) {
					recordTable[0][slot][0] = (short) (cardStates[cursor * groupSize + (slot >> 1)][7] / 3 + cardStates[cursor * groupSize + (slot >> 1)][7] % 3);
					recordTable[0][slot][1] = 10;
				} else {
					recordTable[0][slot][0] = (short) (cardStates[cursor * groupSize + (slot >> 1)][7] / 3);
					recordTable[0][slot][1] = 9;
				}
				recordTable[0][slot][1] |= ((slot >> 1) << 8);
			}
		}
		for (byte b = 0; b < counts[1]; b++) {
			if (b >= focusRow && inGroup) {
				if (b < focusRow || b >= rowCount - 1) {
					if (b >= rowCount - 1) {
						recordTable[1][b][1] = (short) (b - (rowCount - 1));
						recordTable[1][b][1] |= (focusRow << 8);
						recordTable[1][b][0] = altPrices[b - (rowCount - 1)];
					}
				} else {
					// In the mode3 above 5 layouts below level 15, rows 15, 23 and so on (index at
					// least 8 with index % 8 == 7) are skipped, and their entries stay {0, 0}.
					if (level >= 15 || ((b + 1) / 8 == 0 || (b + 1) % 8 != 7 || mode3 <= 5)) {
						recordTable[1][b][1] = (short) findBestIndex(b + 1);
						recordTable[1][b][1] |= ((b + 1) << 8);
						// Half of the even table-0 entry for the same row, rounded up for
						// non-negative values (4 gives 2, 5 gives 3). Table 0 is still unsorted at
						// this point, so index b << 1 still matches row b.
						recordTable[1][b][0] = (short) (recordTable[0][b << 1][0] / 2 + recordTable[0][b << 1][0] % 2);
					}
				}
			} else if (level >= 15 || (b / 8 == 0 || b % 8 != 7 || mode3 <= 5)) {
				recordTable[1][b][1] = (short) findBestIndex(b);
				recordTable[1][b][1] |= (b << 8);
				recordTable[1][b][0] = (short) (recordTable[0][b << 1][0] / 2 + recordTable[0][b << 1][0] % 2);
			}
		}
		// The sort at the end of each pass runs for group 0 and 1 before group 2 is filled, so
		// table 2 copies keys from the already-sorted tables.
		for (int group = 0; group < 3; group++) {
			if (group == 2) {
				int pos = 0;
				if (level == 16 && mode3 > 5) {
					for (byte b = 0; b < 10; b++)
						levels[b] = (byte) (randomRange(-1, 1) * 100);
				}
				// The first five entries take the highest-valued keys of table 0 and the next five
				// those of table 1; pos restarts at 5 and skips any key whose high byte equals
				// focusRow, which excludes the price entries. Values are 800 plus levels[b].
				for (byte b = 0; b < counts[2]; b++) {
					if (b < 10) {
						recordTable[2][b][0] = (short) (levels[b] + 800);
						if (b == 5) {
							pos = 0;
						}
						for (; (recordTable[b < 5 ? 0 : 1][pos][1] & 0xFF00) >> 8 == focusRow; pos++)
							;
						recordTable[2][b][1] = recordTable[b < 5 ? 0 : 1][pos][1];
						pos++;
					} else {
						recordTable[2][b][1] = (short) (b - 10);
						recordTable[2][b][1] |= (focusRow << 8);
						recordTable[2][b][0] = bonusPrices[b - 10];
					}
				}
			}
			// An exchange sort in descending order of element 0 that swaps whole pair arrays;
			// equal values may change order.
			for (int first = 0; first < counts[group]; first++) {
				for (int second = first + 1; second < counts[group]; second++) {
					if (recordTable[group][first][0] < recordTable[group][second][0]) {
						short[] tmp = recordTable[group][first];
						recordTable[group][first] = recordTable[group][second];
						recordTable[group][second] = tmp;
					}
				}
			}
		}
	}

	/**
	 * Draws four rows of recordTable[category - 1] starting at highlightIndex, so category must be
	 * 1 to 3 and highlightIndex + 3 must stay inside that table.
	 */
	private static void drawStats() {
		final int rowCount;
		if (mode3 <= 3) {
			rowCount = size;
		} else if (mode3 < 5) {
			rowCount = size >> 1;
		} else {
			if (mode3 == 5) {
				rowCount = blockSizes[extraSlots];
			} else {
				rowCount = level > 14 ? 16 : size;
			}
		}
		final int groupSize = mode3 > 3 && mode3 < 6 ? rowCount : 0;
		drawOutline(5, 38, 162, 113, 4, 7104883);
		fillRoundRect(5, 56, 162, 93, 4, 13816534, true);
		drawLabel(13, 40, strings[246 + category - 1], 1, 1, 2, false);
		if (mode3 > 3 && mode3 < 6) {
			Resources.controller.refresh();
			drawUnitSpriteIdle(88, 132, 61, 1);
		}
		// The sprite variant is 0 for highlightIndex 1 to 5, 6 for 0 or below, and 5 otherwise.
		drawUnitSpriteIdle(88, 106, 44, highlightIndex > 0 && highlightIndex < 6 ? 0 : highlightIndex <= 0 ? 6 : 5);
		String[] headers = { strings[243], strings[245], strings[249 + category - 1] };
		fallSpeed = 298;
		for (int i = 0; i < 3; i++) {
			drawText(screenGraphics, headers[i], 51 + i * 45, 71, 1, 2, 6);
		}
		for (int row = 0; row < 4; row++) {
			// The row index comes from the high byte; past level 14 in the higher modes it is
			// mapped through flagsB before being compared with focus.
			final int recordIndex = (recordTable[category - 1][row + highlightIndex][1] & 0xFF00) >> 8;
			if (((level > 14 && mode3 > 5 ? (int) flagsB[cursor * groupSize + recordIndex] : cursor * groupSize + recordIndex) != focus) || frameCounter % 10 < 5) {
				drawFramedIcon(screenGraphics, level > 14 && mode3 > 5 ? board2[flagsB[cursor * groupSize + recordIndex]] : board2[cursor * groupSize + recordIndex], 20, 64
						+ row * 15 + 20);
			}
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(36, 64 + row * 15 + 20 + 1, 132, 8);
			drawText(screenGraphics, "" + (row + 1 + highlightIndex), 51, 66 + row * 15 + 20, 2, 2, 4);
			final short value = level > 14 && mode3 > 5 ? board2[flagsB[cursor * groupSize + recordIndex]] : board2[cursor * groupSize + recordIndex];
			final int unitIndex = recordTable[category - 1][row + highlightIndex][1] & 0xFF;
			drawText(screenGraphics, "" + getUnitName(value, unitIndex), 96, 66 + row * 15 + 20, 2, 2, 4);
			String text = String.valueOf(recordTable[category - 1][row + highlightIndex][0]);
			// Category 3 values are shown as hundredths: 805 gives "8.05" and 850 gives "8.50";
			// the zero pad applies when cents is below 10.
			if (category == 3) {
				final int cents = recordTable[category - 1][row + highlightIndex][0] % 100;
				text = String.valueOf((recordTable[category - 1][row + highlightIndex][0] / 100) + "." + (cents / 10 == 0 ? "0" : "") + cents);
			}
			drawText(screenGraphics, text, 141, 66 + row * 15 + 20, 2, 2, 4);
		}
	}

	/**
	 * The row count comes from mode2: 1 gives 4, 2 gives the blockSizes entry or half of size, 4
	 * gives 4 or 8, and any other mode gives 0.
	 */
	private static void drawItemList() {
		int count = 0;
		switch (mode2) {
		case 1:
			count = 4;
			break;
		case 2:
			if (mode3 == 5) {
				count = blockSizes[extraSlots];
				break;
			}
			count = size >> 1;
			break;
		case 4:
			count = level > 14 ? 4 : 8;
			break;
		}
		// Group index 7 at mode2 4 below level 15 shows only the two fixed entries board2[56] and
		// board2[57], then returns.
		if (cursor == 7 && level <= 14 && mode2 == 4) {
			drawOutline(5, 38, 162, 113, 4, 7104883);
			fillRoundRect(5, 38, 162, 93, 4, 13816534, true);
			final int frameCount = Resources.hud.sprites.frameCount(16);
			Resources.hud.sprites.drawFrame(screenGraphics, 16, animFrame2 % frameCount, 13, 137, 0, 0);
			Resources.hud.sprites.drawFrame(screenGraphics, 14, 0, 43, 139, 0, 0);
			drawUnitSprite(88, 141, 61, 1, 0);
			drawText(screenGraphics, strings[432], 88, 140, 1, 2, 4);
			for (int i = 0; i < 2; i++) {
				drawFramedIcon(screenGraphics, board2[56 + i], 20, 66 + i * 15);
				drawText(screenGraphics, strings[432], 91, 66 + i * 15 + 3, 2, 2, 4);
			}
			return;
		}
		final byte[] order = new byte[count];
		for (int i = 0; i < count; i++) {
			order[i] = (byte) i;
		}
		final byte[] keys = new byte[count];
		final short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			keys[i] = cardStates[cursor * count + i][1];
			values[i] = readShort(cardStates[cursor * count + i], 5);
		}
		// Sorts descending by card byte 1, breaking ties by the offset-5 value, and permutes order
		// with the keys so order[i] keeps the original row.
		for (int i = 0; i < count; i++) {
			for (int other = i + 1; other < count; other++) {
				if (keys[i] < keys[other] || keys[i] == keys[other] && values[i] < values[other]) {
					byte tmpByte = keys[i];
					keys[i] = keys[other];
					keys[other] = (byte) tmpByte;
					byte tmpIdx = order[i];
					order[i] = order[other];
					order[other] = (byte) tmpIdx;
					short tmpShort = values[i];
					values[i] = values[other];
					values[other] = (short) tmpShort;
				}
			}
		}
		screenGraphics.setClip(0, 0, 176, 220);
		drawOutline(5, 38, 162, 113, 4, 7104883);
		fillRoundRect(5, 38, 162, 93, 4, 13816534, true);
		if (level > 0 && (level != 15 || mode2 != 4)) {
			GameCanvas.fallSpeed = 298;
		}
		final int frameCount = Resources.hud.sprites.frameCount(16);
		Resources.hud.sprites.drawFrame(screenGraphics, 16, animFrame2 % frameCount, 13, 137, 0, 0);
		Resources.hud.sprites.drawFrame(screenGraphics, 14, 0, 43, 139, 0, 0);
		// The title is a mode string followed by a letter from cursor, so cursor 2 gives "C".
		drawText(screenGraphics, strings[mode3 > 3 && mode3 < 6 ? 30 : 210] + " " + (char) (65 + cursor), 88, 139, 1, 2, 4);
		if (count != 4 || (blockSizes[extraSlots] != 4 && mode3 == 5)) {
			drawUnitSpriteIdle(88, 86, 42, 0);
		}
		if (mode3 != 5) {
			drawUnitSprite(88, 141, 61, 1, 0);
		}
		screenGraphics.setColor(0);
		for (int i = 0; i < 6; i++) {
			drawText(screenGraphics, strings[204 + i], 51 + i * 20, 51, 1, 2, 5);
		}
		// On frame 1 the list scrolls to the focused row's sorted position, then clamps it so four
		// rows fit: with count 8, position 6 becomes 4.
		if (mode2 == 2 && frameCounter == 1) {
			for (int i = 0; i < count; i++) {
				if (focus == order[i] && mode3 != 5) {
					highlightIndex = i;
					break;
				}
			}
			if (highlightIndex > count - 4) {
				highlightIndex = count - 4;
			}
		}
		if (mode2 == 4 && frameCounter == 1 && level < 15) {
			for (int i = 0; i < count; i++) {
				if (cursor * count + order[i] == focus) {
					highlightIndex = i;
					break;
				}
			}
			// When cursor is not 0, the clamp is one row tighter, so count 8 allows at most 3.
			if (highlightIndex > count - 4 && cursor == 0 && count != 4) {
				highlightIndex = count - 4;
			} else if (highlightIndex > count - 5 && cursor != 0 && count != 4) {
				highlightIndex = count - 5;
			}
		}
		// The backing box covers the first two rows less the scroll, so highlightIndex 0 shades
		// two rows and 1 shades one.
		if (currentScreen == 126 && (highlightIndex == 0 || highlightIndex == 1)) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(9, 64, 159, 15 * (2 - highlightIndex) + 1);
			screenGraphics.setColor(16776960);
			screenGraphics.fillRect(10, 65, 157, 15 * (2 - highlightIndex) - 1);
		}
		for (int i = 0; i < 4; i++) {
			final int y = 66 + i * 15 + 3;
			// In the mode3 6+ layouts past level 14, the icon comes through flagsB and blinks when
			// the mapped row equals focus. Otherwise the icon is hidden only for the focused row
			// during the second half of each ten-frame cycle.
			if ((level > 14 && mode3 >= 6) || cursor * count + order[i + highlightIndex] == focus && frameCounter % 10 >= 5) {
				if (!(level > 14 && mode3 >= 6) || (flagsB[cursor * count + order[i + highlightIndex]] != focus || frameCounter % 10 < 5)) {
					if (level > 14 && mode3 >= 6) {
						drawFramedIcon(screenGraphics, board2[flagsB[cursor * count + order[i + highlightIndex]]], 20, y - 4);
					}
				}
			} else {
				drawFramedIcon(screenGraphics, board2[cursor * count + order[i + highlightIndex]], 20, y - 4);
			}
			screenGraphics.setClip(0, 0, 176, 176);
			screenGraphics.setColor(16777215);
			if (currentScreen == 126 && i < 2) {
				screenGraphics.fillRect(36, y - 3, 131, 10);
			} else {
				screenGraphics.fillRect(36, y - 3, 132, 10);
			}
			drawText(screenGraphics, "" + (i + 1 + highlightIndex), 51, y - 1, 2, 2, 4);
			for (int col = 1; col < 5; col++) {
				drawText(screenGraphics, "" + cardStates[cursor * count + order[i + highlightIndex]][col], 51 + col * 20, y - 1, 2, 2, 4);
			}
			final short value = readShort(cardStates[cursor * count + order[i + highlightIndex]], 5);
			drawText(screenGraphics, "" + value, 150, y - 1, 2, 2, 4);
		}
	}

	private static void drawSlotGrid() {
		// An even phase lays out eight slots per side 18 pixels apart; an odd phase lays out four
		// per side 36 pixels apart and reads flagsA from index 16. For example, parity 1 uses
		// flagsA[16..19] on the left and [20..23] on the right.
		final int parity = phase2 % 2;
		for (int slot = 0; slot < 8 / (1 + parity); slot++) {
			final int y = 25 + (8 * (1 + parity)) + (slot * (18 + (parity * 18)));
			final int x = 7 + (parity * 8);
			screenGraphics.setClip(0, 0, 176, 220);
			drawText(screenGraphics, labels[board2[flagsA[parity * 16 + slot]]], x - 4, y + 3, 2, 1, 4);
			if (flagsA[parity * 16 + slot] != activeSides[0] || frameCounter % 10 < 5) {
				drawFramedIcon(screenGraphics, board2[flagsA[parity * 16 + slot]], x + 18, y);
			}
			final int x2 = 165 - (parity * 8);
			screenGraphics.setClip(0, 0, 176, 220);
			drawText(screenGraphics, labels[board2[flagsA[parity * 16 + slot + 8 / (1 + parity)]]], x2 - 12, y + 3, 2, 1, 4);
			if (flagsA[parity * 16 + slot + 8 / (1 + parity)] != activeSides[0] || frameCounter % 10 < 5) {
				drawFramedIcon(screenGraphics, board2[flagsA[parity * 16 + slot + 8 / (1 + parity)]], x2 - 30, y);
			}
		}
		screenGraphics.setClip(0, 0, 176, 220);
		// Each depth draws 2^depth segments (16, 8, 4, 2), split between left and right by k % 2
		// with dir -1 or 1. Phase 1 omits the outermost depth.
		for (int depth = 4; depth > 0; depth--) {
			if (phase2 == 1 && depth == 4) {
				continue;
			}
			for (int k = 0; k < (2 << depth - 1); k++) {
				final int dy = k % 4 <= 1 ? 1 : -1;
				final int side = k % 2;
				final int dir = side * 2 - 1;
				final int gridLevel = mode3 > 5 ? level - 15 : level;
				// Segments at depths not yet reached by gridLevel keep the base color; the others
				// take one color when their flagsA entry equals activeSides[0] and another color
				// otherwise.
				if (gridLevel <= 6 - depth) {
					screenGraphics.setColor(3368550);
				} else {
					if (depth == 1) {
						if (flagsA[28 + side] == activeSides[0]) {
							screenGraphics.setColor(16723968);
						} else {
							screenGraphics.setColor(16776960);
						}
					} else {
						if (flagsA[(4 - depth) * (10 - 2 * (4 - depth)) * 2 + side * indexTable[depth - 1] + (k / 2)] == activeSides[0]) {
							screenGraphics.setColor(16723968);
						} else {
							screenGraphics.setColor(16776960);
						}
					}
				}
				final int y1 = 10 * (indexTable[4 - depth] - 1) + (k / 2) * indexTable[4 + (4 - depth)];
				final int y2 = 10 * (indexTable[4 - (depth - 1)] - 1) + (k / 2 / 2) * indexTable[4 + (4 - (depth - 1))];
				// Each line is drawn twice, one pixel apart, to make it two pixels thick.
				for (int j = 0; j < 2; j++) {
					screenGraphics.drawLine(7 + 158 * side - 35 * dir - 8 * (4 - depth) * dir + 1 * dir, 41 + y1 + j * dy, 7 + 158 * side - 35 * dir - 8 * (4 - depth + 1) * dir, 41 + y1 + j * dy);
				}
				if (depth != 1) {
					// The vertical joint to the next depth is colored only when the two linked
					// flagsA entries match and gridLevel is past this depth plus one.
					final int connected = flagsA[16 + (4 - depth) * (10 - 2 * (4 - depth)) + side * indexTable[depth - 2] + (k / 2 / 2)] == flagsA[(4 - depth) * (10 - 2 * (4 - depth)) * 2 + side
							* indexTable[depth - 1] + (k / 2)] && gridLevel > 6 - depth + 1 ? 1 : 0;
					if (connected != 0) {
						if (flagsA[16 + (4 - depth) * (10 - 2 * (4 - depth)) + side * indexTable[depth - 2] + (k / 2 / 2)] == activeSides[0]) {
							screenGraphics.setColor(16723968);
						} else {
							screenGraphics.setColor(16776960);
						}
					} else {
						screenGraphics.setColor(3368550);
					}
					for (int j = 0; j < 2; j++) {
						screenGraphics.drawLine(7 + 158 * side - 35 * dir - 8 * (4 - depth + 1) * dir + j * dir, 41 + y1, 7 + 158 * side - 35 * dir - 8 * (4 - depth + 1) * dir + j * dir, 41 + y2);
					}
				}
			}
		}
		// mode3 picks a 20-pixel column of cursorImage3 shown through a 20x22 clip, so mode3 must
		// be 0 to 7. mode3 4 gives offset 3, which shows image columns 60 to 79.
		final int[] cursorOffset = { 4, 4, 1, 2, 3, 2, 1, 1 };
		final int iconShift = cursorOffset[mode3];
		screenGraphics.setClip(78, 102, 20, 22);
		screenGraphics.drawImage(cursorImage3, 78 - iconShift * 20, 102, 0);
		screenGraphics.setClip(0, 0, 176, 220);
		fallSpeed = 298;
	}

}
