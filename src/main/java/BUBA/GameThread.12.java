/*
 * A canvas-based game screen that keeps all of its state in static fields and runs each menu or
 * screen through a handler taking a state index and a command. Command 0 sets up the screen and
 * loads its sprites, 1 releases them, 2 reads keys and events, and 3 paints, mostly only when
 * needsRedraw is set. Handlers move between screens with switchState, pushState and popState, and
 * pass choices through shared fields such as cursorIndex, rowSelection, savedFirst, gridFlag and
 * dirtyFlag. The text viewer pages through a message by visibleLines, and decodeText fills numeric
 * placeholders in it.
 */
package BUBA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameThread extends Canvas implements Runnable {

	public static Thread gameThread;
	public static Graphics graphics;
	public static int tickCount;
	public static int frameCount;
	/**
	 * Only the sign bit is read here: it is passed to renderFrame by the start menu and gates
	 * painting of the load menu's slot box.
	 */
	public static int[] flags;
	public static int[] stateIds;
	public static int runMode;
	public static int runStep;
	public static byte[] dataBuffer;
	public static int[] valueTable;
	/**
	 * sprites[0] is the text sprite that every handler here uses for drawText and line height.
	 */
	public static Sprite[] sprites = new Sprite[3];
	public static int cursorX3;
	public static int cameraX;
	public static final String platformK700i = new String("SonyEricssonK700i");
	public static boolean isFlipped = false;
	public static Sprite mainSprite;
	public static int currentScreen;
	public static boolean needsRedraw;
	public static int stateTimer;
	public static int combo;
	public static int stage;
	public static int phase;
	public static int menuTimer;
	public static int timeLeft;
	public static int timeLimit;
	public static boolean hasSave;
	public static int baseScore;
	public static int hintCount;
	public static int levelIndex;
	public static Sprite hudSprite;
	public static int bonusCount;
	public static int gameMode;
	public static boolean gameOver2;
	public static int delayTimer;
	public static int cycles;
	public static int savedSelection;
	public static Sprite overlaySprite;
	public static int[] blockOffsets;
	public static boolean fillMode;
	public static int columnCount;
	static Cell[] cells = new Cell[60];
	/**
	 * Filled by Sprite.getBounds; only entries 2 and 3 are read, to offset the option labels.
	 */
	static int[] boundsBuf = new int[4];
	public static int hintX, hintY;
	public static int gridStep;
	public static int viewLength, viewWidth;
	static int[] keyBuffer2 = new int[50];
	public static int animFrame2;
	public static int animSpeed;
	public static int animDelay;
	public static int animTimer;
	public static short[] spriteFrames;
	public static short[] cellColors;
	public static int difficultyLevel;
	/**
	 * Per-slot tables of 15 entries, indexed by slot 0 or 1 like rowColors, rowCounts, rowLimits
	 * and cursorIndex.
	 */
	static short[][] byteArrayTable = new short[2][15];
	static short[][] itemCounts = new short[2][15];
	static int[] rowColors = new int[2];
	static int[] rowCounts = new int[2];
	static short[] rowLimits = new short[2];
	static int[] cursorIndex = new int[2];
	public static int lastMessage = -1;
	public static boolean hasFocus;
	public static boolean soundEnabled = true;
	public static int readLevelData;
	static short[] charCodes = new short[30];
	static short[] charStyles = new short[30];
	public static int bonusFrame;
	public static int menuY, menuWidth;
	public static int menuHeight;
	public static int menuIndex;
	public static int savedHits, savedErrors;
	public static int col;
	public static int savedBonus;
	public static int savedCombo;
	public static byte savedFirst;
	public static byte gridFlag;
	public static byte dirtyFlag;
	static short[][] fontMap = new short[11][15];
	static int[] fontWidths = new int[10];
	public static int commandCount;
	public static int selectedCommand;
	public static int savedCursor;
	public static Sprite leftIcon;
	public static Sprite rightIcon;
	public static Sprite boxSprite;
	public static boolean isRightSelected;
	public static boolean isConfirming;
	public static boolean isAltLayout;
	public static boolean needsRefresh;
	public static Sprite listSprite;
	public static int activeRow;
	public static int rowCountLimit;
	/**
	 * Each row holds a name at the start, a space at index 4 and a single ASCII digit at index 5
	 * showing rowSelection plus one.
	 */
	static byte[][] rowText = new byte[3][6];
	static int[] rowSelection = new int[3];
	static Sprite[] arrowSprites = new Sprite[3];
	static boolean[] rowValid = new boolean[3];
	/**
	 * Centre x of each of the three slot columns, shared by the arrows, the labels and the row
	 * sprites.
	 */
	public static int[] columnX = {34, 88, 142};
	/**
	 * Added to selection minus one to form the index passed to isSlotWide for each row.
	 */
	public static byte[] columnOffsets = {30, 46, 38};
	public static int menuChoice;
	public static Sprite textIcon;
	public static int textScroll;
	public static int visibleLines;
	public static int totalLines;
	public static int messageId;
	public static int curY;
	public static int curFrame;
	public static byte bonusType;
	public static byte effectLayer;
	public static byte decodeMode;
	public static byte animCode;
	public static boolean shouldClose;
	public static boolean canScrollUp, isCancelled, textDirty;
	public static byte[] messageBuffer = new byte[25];
	public static boolean restartRequested;
	public static boolean isBackPressed;
	public static int pendingChoice;
	public static int pageIndex;
	public static short[] iconIds = new short[11];
	public static int[] iconRows = new int[11];
	public static int[] iconPositions = new int[11];
	public static byte[] iconModes = new byte[11];
	public static byte[] lineBuffer = new byte[8];
	public static byte[] numberBuffer = new byte[3];
	private static boolean demoPaused = false;

	/**
	 * Rows are 12 pixels apart starting at y 55, so entry 5 is drawn at y 115; entries whose id is
	 * 2560 (3 and 6 to 10) are skipped, leaving their position unused.
	 */
	public static final void drawIconTable() {
		drawHeader(graphics, 2088);
		for (int i = 0; i < iconRows.length; i++) {
			iconRows[i] = -1;
		}
		// iconModes[5] is not set here and keeps its earlier value; bit 0 selects time formatting
		// and bit 1 selects sprite frame 1.
		iconModes[0] = iconModes[1] = iconModes[3] = iconModes[4] = 0;
		iconModes[2] = 1;
		iconIds[0] = 2568;
		iconIds[1] = 2569;
		iconIds[2] = 2562;
		iconIds[3] = 2560;
		iconIds[4] = 2565;
		iconIds[5] = 2566;
		iconIds[6] = 2560;
		iconIds[7] = 2560;
		iconIds[8] = 2560;
		iconIds[9] = 2560;
		iconIds[10] = 2560;
		iconPositions[0] = savedHits;
		// The error count is shown one higher than the stored value.
		iconPositions[1] = savedErrors + 1;
		iconPositions[2] = col;
		iconPositions[4] = savedBonus;
		iconPositions[5] = savedCombo;
		for (int i = 0; i < iconIds.length; i++) {
			if (iconIds[i] != 2560) {
				int y = 55 + i * 12;
				Sprite sprite = sprites[0];
				sprite.setFrame(0);
				byte[] str = getSpriteData(iconIds[i]);
				writeDecimal(iconRows[i], numberBuffer, 0);
				sprite.drawText(graphics, str, 10, y, 2);
				if ((iconModes[i] & 2) != 0) {
					sprite.setFrame(1);
				}
				if ((iconModes[i] & 1) != 0) {
					// Mode bit 0 is set only for entry 2, so col is divided by 11 and shown as a
					// time rather than a plain number.
					formatTime(iconPositions[i] / 11, lineBuffer);
				} else {
					writeDecimal(iconPositions[i], lineBuffer, 0);
					clearLeadingZeros(lineBuffer, 0);
				}
				sprite.drawText(graphics, lineBuffer, 166, y, 10);
			}
		}
	}
	// State handler: cmd 0 enters, 1 leaves, 2 handles input, 3 paints.
	public static final void updateStartMenu(int idx, int cmd) {
		if (cmd == 2) {
			updateMenuFrame();
			if (isBackPressed) {
				clearProgress();
				stage = 0;
				combo = 0;
				releaseResources2();
				isBackPressed = false;
			} else if (isKeyPressed(65536)) {
				switchState(9);
			} else if (consumeEvent(12)) {
				// The cursor is saved before leaving so that cmd 0 can restore it when the menu is
				// re-entered.
				savedCursor = cursorIndex[0];
				int p = getCursorCode(0);
				// Cursor code 16 opens a message instead of changing state; every other code is
				// used directly as the target state.
				if (p == 16) {
					showMessageSimple(2102);
					pendingChoice = 0;
				} else {
					switchState(p);
				}
			}
		} else if (cmd == 3) {
			renderFrame((flags[idx] & 0x80000000) != 0);
		} else if (cmd == 0) {
			prepareMenu(26);
			isBackPressed = false;
			// Restores the position saved by the confirm branch; prepareMenu must run first so the
			// restored index is not overwritten.
			cursorIndex[0] = savedCursor;
		} else if (cmd == 1) {
			resetSlot(0);
		}
	}
	public static final void updateOptionsMenu(int idx, int cmd) {
		if (cmd == 2) {
			updateSceneFrame();
			// Input has two phases: choosing while isConfirming is false, then waiting for event
			// 2, which ends the confirmation animation, while all keys are ignored.
			if (!isConfirming) {
				// With only two choices, both key masks flip the selection.
				if (isKeyPressed(2064)) {
					isRightSelected = !isRightSelected;
					needsRedraw = true;
				} else if (isKeyPressed(8256)) {
					isRightSelected = !isRightSelected;
					needsRedraw = true;
				}
				if (isKeyPressed(393248)) {
					// The box sprite is placed at x 97 or 12, matching the fill in
					// drawSelectionBox and the frames in drawSelectionArrows.
					setSpriteTimer(allocSpriteSimple(boxSprite, 0, isRightSelected ? 97 : 12, isRightSelected ? 58 : 58, 2, 0, 1, true), 2);
					playSound(isRightSelected ? 133 : 132);
					isConfirming = true;
					needsRefresh = true;
				} else if (isKeyPressed(65536)) {
					switchState(isAltLayout ? 9 : 16);
				}
			} else {
				if (consumeEvent(2)) {
					// The choice is stored only after the animation event, so leaving during the
					// animation keeps the old option.
					setOption(4, isRightSelected);
					releaseResources2();
					applySettings();
					switchState(isAltLayout ? 30 : 16);
					isConfirming = false;
				}
			}
		} else if (cmd == 3) {
			if (needsRedraw) {
				resetClipAndRefresh();
				drawHudIcons(graphics, 1590, 1588);
				drawHeader(graphics, 2089);
				drawSelectionBox();
				leftIcon.draw(graphics, 1, 17, 65);
				rightIcon.draw(graphics, 1, 101, 63);
				drawSelectionArrows();
				drawBox(graphics, 0, 178, 176, 24);
				Sprite sprite = sprites[0];
				sprite.setVariant(0);
				sprite.drawText(graphics, getSpriteData(2818), 88, 190, 3);
				leftIcon.getBounds(boundsBuf, 1, 0, 0, 0, 0, 0, 0);
				// Label offsets come from the left icon's bounds; for example boundsBuf[2] = 16384
				// gives dx = 32, and both labels use the left icon's offsets.
				int dx = boundsBuf[2] >> 9, dy = boundsBuf[3] >> 8;
				// Variant 1 marks the selected side's label; the right label uses the opposite
				// test.
				sprite.setVariant(!isRightSelected ? 1 : 0);
				sprite.drawText(graphics, getSpriteData(2816), 17 + dx, 65 + dy + 10, 3);
				sprite.setVariant(!isRightSelected ? 0 : 1);
				sprite.drawText(graphics, getSpriteData(2817), 101 + dx, 63 + dy + 12, 3);
			}
			if (needsRefresh) {
				needsRefresh = false;
				// After confirming, only the bottom 15-pixel strip is repainted from the back
				// buffer instead of the whole screen.
				graphics.setClip(0, 205, 176, 15);
				drawBackBuffer();
			}
			clearLayers();
		} else if (cmd == 0) {
			clearEvents();
			clearSpriteRefs();
			leftIcon = loadSprite(41);
			rightIcon = loadSpriteVariant(42, gridFlag);
			boxSprite = loadSprite(58);
			// The initial choice mirrors the stored option 4, which the confirm path writes back
			// with setOption.
			isRightSelected = hasOption(4);
			isConfirming = false;
			stopSound();
		} else if (cmd == 1) {
			leftIcon = rightIcon = boxSprite = null;
		}
	}
	public static final void drawSelectionBox() {
		graphics.setColor(16763194);
		// The 64 by 68 fill starts 2 pixels right of the box x, giving 14 or 99.
		graphics.fillRect((isRightSelected ? 97 : 12) + 2, 60, 64, 68);
	}
	public static final void drawSelectionArrows() {
		// Frame 1 highlights only the selected box and only before confirmation; both boxes drop
		// to frame 0 once confirming starts.
		boxSprite.drawFrame(graphics, !isRightSelected && !isConfirming ? 1 : 0, 0, 12, 58);
		boxSprite.drawFrame(graphics, isRightSelected && !isConfirming ? 1 : 0, 0, 97, 58);
	}
	public static final void updateSlotMenu(int idx, int cmd) {
		if (cmd == 2) {
			// The first two masks move between rows 0 to 2 and reload the row's limit; the other
			// two change the active row's selection within 0 to rowCountLimit minus 1.
			if (isKeyPressed(2064)) {
				if (activeRow - 1 >= 0) {
					activeRow--;
					updateSlotCount();
					needsRedraw = true;
				}
			} else if (isKeyPressed(8256)) {
				if (activeRow + 1 < 3) {
					activeRow++;
					updateSlotCount();
					needsRedraw = true;
				}
			} else if (isKeyPressed(1028)) {
				if (rowSelection[activeRow] + 1 < rowCountLimit) {
					rowSelection[activeRow]++;
					needsRedraw = true;
				}
			} else if (isKeyPressed(4352)) {
				if (rowSelection[activeRow] - 1 >= 0) {
					rowSelection[activeRow]--;
					needsRedraw = true;
				}
			}
			// Starts from the confirm icon id and falls to -1 if any row is invalid; the -1 hides
			// the confirm icon in drawHudIcons and blocks confirmation below.
			savedSelection = 1589;
			for (int i = 0; i < 3; i++) {
				int sel = rowSelection[i];
				// Selection 0 is always valid; otherwise, for example, row 1 with selection 3
				// checks isSlotWide(3 - 1 + 46) = isSlotWide(48).
				boolean valid = sel == 0 || isSlotWide(sel - 1 + columnOffsets[i]);
				rowValid[i] = valid;
				if (!valid) {
					savedSelection = -1;
				}
			}
			if (isKeyPressed(65536)) {
				switchState(16);
			}
			if (isKeyPressed(393248)) {
				// Confirmation needs every row valid, so all rowValid entries are true past this
				// check.
				if (savedSelection != -1) {
					if (rowValid[0]) savedFirst = (byte) rowSelection[0];
					// Row 2 maps to gridFlag and row 1 to dirtyFlag; cmd 0 loads rowSelection in
					// the same mapping, so both must change together.
					if (rowValid[0]) gridFlag = (byte) rowSelection[2];
					if (rowValid[0]) dirtyFlag = (byte) rowSelection[1];
					setLevelIndex(savedFirst, gridFlag, dirtyFlag);
					releaseResources2();
					switchState(16);
				}
			}
			// Converts the selection to an ASCII digit, for example selection 2 gives 51, the
			// character 3; limits of 9 or less keep it a single digit.
			rowText[activeRow][5] = (byte) (rowSelection[activeRow] + 1 + 48);
		} else if (cmd == 3) {
			if (needsRedraw) {
				resetClipAndRefresh();
				drawHeader(graphics, 2094);
				drawBox(graphics, 0, 178, 176, 24);
				Sprite sprite = sprites[0];
				sprite.setVariant(0);
				sprite.drawText(graphics, getSpriteData(2095), 88, 190, 3);
				// The panel and arrows are drawn only for the active row, before the row labels so
				// the text lies on top.
				drawSlotArrows(columnX[activeRow], 127, activeRow, rowSelection[activeRow]);
				for (int i = 0; i < 3; i++) {
					sprites[0].drawText(graphics, rowText[i], columnX[i], 127, 3);
					if (!rowValid[i]) {
						sprites[0].drawText(graphics, getSpriteData(2098), columnX[i], 154, 3);
					}
					arrowSprites[i].setFrame(rowSelection[i]);
					// Invalid rows use draw variant 1 and get an extra line of text at y 154.
					arrowSprites[i].draw(graphics, rowValid[i] ? 0 : 1, columnX[i], 102);
				}
				drawHudIcons(graphics, 1590, savedSelection);
			}
		} else if (cmd == 0) {
			clearEvents();
			clearSpriteRefs();
			arrowSprites[0] = loadCachedSprite(59, 0, false);
			arrowSprites[1] = loadCachedSprite(61, 0, false);
			arrowSprites[2] = loadCachedSprite(60, 0, false);
			arrowSprites[0].visible = arrowSprites[1].visible = arrowSprites[2].visible = true;
			listSprite = getSpriteOrLoad(62);
			rowSelection[0] = savedFirst;
			rowSelection[1] = dirtyFlag;
			rowSelection[2] = gridFlag;
			loadSlotName((short) 2097, 0);
			loadSlotName((short) 2097, 2);
			loadSlotName((short) 2096, 1);
			updateSlotCount();
		} else if (cmd == 1) {
			listSprite = null;
		}
	}
	public static final void loadSlotName(short nameId, int row) {
		byte[] str = getSpriteData(nameId);
		int len = str.length;
		// The space at index 3 survives only for names shorter than four bytes; the copy
		// overwrites it otherwise.
		rowText[row][3] = 32;
		for (int j = 0; j < len; j++) {
			rowText[row][j] = str[j];
		}
		rowText[row][4] = 32;
		rowText[row][5] = (byte) (rowSelection[row] + 1 + 48);
	}
	public static final void drawSlotArrows(int x, int y, int row, int sel) {
		// A 50 by 21 panel centred on x; the side arrows appear only where another row exists, and
		// the vertical arrows only where the selection can still move.
		drawPanel(graphics, x - 25, y - 10 - 1, 50, 21);
		if (row > 0) {
			listSprite.drawIcon(graphics, 8, 0, x - 25 - 2, y, 0, 0, 0);
		}
		if (row < 2) {
			listSprite.drawIcon(graphics, 9, 0, x + 25 + 1, y, 0, 0, 0);
		}
		if (sel < rowCountLimit - 1) {
			listSprite.drawIcon(graphics, 1, 0, x, y - 10 - 6, 0, 0, 0);
		}
		if (sel > 0) {
			listSprite.drawIcon(graphics, 4, 0, x, y + 10 + 5, 0, 0, 0);
		}
	}
	public static final void updateSlotCount() {
		// Only activeRow's limit is kept, so it is recomputed whenever the row changes and on
		// entry.
		switch (activeRow) {
		case 0:
			rowCountLimit = 9;
			break;
		case 1:
			rowCountLimit = 8;
			break;
		case 2:
			rowCountLimit = 9;
			break;
		}
	}
	public static final void updateLoadMenu(int idx, int cmd) {
		if (cmd == 2) {
			updateSlot(0);
			// The cursor code is read before the back handling so both branches see the same
			// frame's cursor.
			int p = getCursorCode(0);
			if (isBackPressed) {
				// menuChoice records which confirmation was asked; code 5 below sets it to 1, so a
				// later confirmation resets the game and goes to state 9.
				if (menuChoice == 0) {
					restartRequested = true;
					// Difficulty 0 becomes 2 and any other value becomes 1.
					difficultyLevel = difficultyLevel == 0 ? 2 : 1;
					hasSave = false;
					setState(7, true);
				} else if (menuChoice == 1) {
					releaseResources2();
					resetGame();
					setState(9, true);
				} else if (menuChoice == 2) {
					releaseResources2();
					resetGame();
					setState(32, true);
				}
			}
			if (isKeyPressed(65536)) {
				resumeDemoTimer();
				popState();
			} else if (!consumeEvent(13)) {
				if (isKeyPressed(393248)) {
					if (p == 3) {
						resumeDemoTimer();
						popState();
					} else if (p != 4) {
						if (p == 5) {
							showMessageSimple(2103);
							pendingChoice = 0;
							menuChoice = 1;
						} else if (p == 7) {
							gameThread = null;
						} else if (p == 6) {
							pushState(22);
						} else if (p == 26) {
							pushState(26);
						}
					}
				}
			}
		} else if (cmd == 3) {
			if (needsRedraw) {
				drawGameScreen();
			}
			if ((flags[idx] & 0x80000000) != 0) {
				// The box grows 12 pixels per slot row and is centred on y 110; for example 4 rows
				// give h = 112, top = 54, and slot rows start at y 114.
				int h = (rowCounts[0] + 2) * 12 + 40;
				int top = 110 - (h >> 1);
				if (needsRedraw) {
					clearBackground();
					drawBox(graphics, 0, top, 176, h);
					drawScore(graphics, 1594, top + 20);
					Sprite sprite = sprites[0];
					sprite.setVariant(0);
					sprite.drawText(graphics, messageBuffer, 88, top + 41, 3);
					drawHudIcons(graphics, 2072, 1588);
				}
				rowLimits[0] = (short) (top + 60);
				drawSlot(0, needsRedraw);
			}
		} else if (cmd == 0) {
			// demoPaused is only read here; while it stays false the timer is paused on every
			// entry and resumeDemoTimer runs on the two resume paths.
			if (!demoPaused) {
				pauseDemoTimer();
			}
			stopSound();
			if (gameMode == 4 || gameMode == 3 || gameMode == 1) {
				lastMessage = 2106;
			}
			readSlot(0, 21);
			rowColors[0] = 16763194;
			// Entries 0 and 2 show variant 1 when their sound flag is off.
			setEntryVariant(0, findEntry(0, 0), SoundManager.enabled ? 0 : 1);
			setEntryVariant(0, findEntry(0, 2), soundEnabled ? 0 : 1);
			isBackPressed = false;
		} else if (cmd == 1) {
			resetSlot(0);
		} else if (cmd == 7) {
			cursorIndex[0] = 0;
		}
	}
	public static final void updateTextView(int idx, int cmd) {
		if (cmd == 2) {
			if (runMode == 1) {
				if (consumeEvent(65)) {
					releaseResources2();
				}
				if (consumeEvent(66)) {
					advanceBonus();
				}
			}
			// Advances when the confirm mask is pressed, or when mask 4352 is pressed with more
			// pages left; otherwise mask 66564 pages back, or cancels on the first page if
			// canScrollUp allows it and mask 65536 is held.
			if (!isKeyPressed(393248) && (textScroll + visibleLines >= totalLines || !isKeyPressed(4352))) {
				if (isKeyPressed(66564)) {
					if (textScroll > 0) {
						textScroll -= visibleLines;
						textDirty = true;
					} else if (canScrollUp && isKeyPressed(65536)) {
						isCancelled = true;
						popState();
					}
				}
			} else if (textScroll + visibleLines < totalLines) {
				textScroll += visibleLines;
				textDirty = true;
			} else {
				// Reaching past the last page closes the view as accepted, which callers can tell
				// from isCancelled being false.
				isCancelled = false;
				popState();
			}
		} else if (cmd == 3) {
			if (needsRedraw) {
				clipRegion(1);
				textDirty = true;
			}
			if (textDirty) {
				clearBackground();
				drawHudIcons(graphics, (canScrollUp || textScroll != 0) ? 1590 : -1, 1604);
				if (messageId < 0) {
					totalLines = 0;
				} else {
					Sprite sprite = sprites[0];
					sprite.setFrame(0);
					int h = sprite.getLineHeight();
					byte[] str = decodeText(getSpriteData(messageId));
					totalLines = sprite.layoutText(str, 152, false);
					int lh, top;
					// A nonzero effectLayer selects a box centred on y 110 sized to the whole
					// text, with no paging; otherwise a box of visibleLines plus one lines is
					// anchored near the bottom and pages.
					if (effectLayer != 0) {
						// 0 when the first line break is followed by a blank line
						int noBlankLine = 1;
						for (int k = 0; k < str.length - 1; k++) {
							if (str[k] != 10) {
								continue;
							}
							if (str[k + 1] == 10) {
								noBlankLine = 0;
							}
							break;
						}
						// For example 4 lines at line height 10 give lh = 52 and top = 84.
						lh = (totalLines + 1) * h + 2;
						top = 110 - (lh >> 1);
						drawBox(graphics, 0, top, 176, lh);
						graphics.setColor(16770926);
						// With h = 10 the band is 27 pixels high and the rule is at top + 30, or
						// 17 pixels and top + 20 when a blank line follows the first break.
						graphics.fillRect(0, top + 3, 176, h * (noBlankLine != 0 ? 2 : 1) - 3 + h);
						drawHorizontalLine(top + h * (noBlankLine != 0 ? 3 : 2), 5583633);
						drawText(sprite, graphics, str, 88, top + (h >> 1) + 1, 17);
						visibleLines = totalLines;
					} else {
						lh = h * (visibleLines + 1);
						// With h = 10 and 3 visible lines, lh = 40 and top = 164.
						top = 220 - lh - 16;
						drawBox(graphics, 0, top, 176, lh);
						// The wrapped-text count replaces the layout count, so the paging arrows
						// use what was actually drawn.
						totalLines = drawWrappedText(sprite, graphics, str, 8, top + (h >> 1), 20, textScroll, visibleLines);
					}
					Sprite arrow = getSpriteOrLoad(62);
					if (textScroll > 0) {
						arrow.drawFrame(graphics, 1, 0, 167, top + 10);
					}
					if (textScroll + visibleLines < totalLines) {
						arrow.drawFrame(graphics, 4, 0, 167, top + lh - 10);
					}
					if (textIcon != null) {
						textIcon.draw(graphics, curFrame, 88, top);
					}
				}
				textDirty = false;
			}
		} else if (cmd == 0) {
			// A missing message or shouldClose pops the view at once, but the rest of the setup
			// still runs.
			if (messageId < 0 || shouldClose) {
				shouldClose = false;
				popState();
			}
			if (curY >= 0) {
				// Icon ids 42 and 43 take their variant from gridFlag and dirtyFlag; other ids
				// keep bonusType as it was.
				if (curY == 42) {
					bonusType = gridFlag;
				} else if (curY == 43) {
					bonusType = dirtyFlag;
				}
				textIcon = loadCachedSprite(curY, bonusType, false);
				textIcon.isStatic = true;
				textIcon.visible = true;
			} else {
				textIcon = null;
			}
			textScroll = 0;
			visibleLines = 3;
			totalLines = 0;
			// cmd 1 resets animCode to 1, so unless a caller raises it first the argument is 0.
			messageId += nextRandom(animCode - 1);
		} else if (cmd == 1) {
			// Clears every setting, so each caller must set messageId, curY, curFrame,
			// effectLayer, decodeMode and animCode before entering again.
			textIcon = null;
			messageId = -1;
			curY = -1;
			curFrame = 0;
			effectLayer = decodeMode = 0;
			animCode = 1;
		}
	}
	public static final byte[] decodeText(byte[] str) {
		switch (decodeMode) {
		case 0:
			return str;
		case 1:
			// The template arguments depend on the id at fontMap[combo][pageIndex]; ids not listed
			// fall through to the zero-argument call below, as does any other decodeMode.
			switch (fontMap[combo][pageIndex]) {
			case 1562:
			case 1563:
			case 1564:
			case 1565:
			case 1567:
				return formatTemplate(str, cycles, 0);
			case 1566:
				// fontWidths[6] is divided by 11, the same scale drawIconTable uses for its time
				// column.
				return formatTemplate(str, fontWidths[6] / 11, cycles);
			case 1569:
				return formatTemplate(str, cycles, fontWidths[6] / 11);
			}
			break;
		}
		return formatTemplate(str, 0, 0);
	}
	public static final void updateSaveMenu(int idx, int cmd) {
		if (cmd == 2) {
			updateSlot(1);
			if (consumeEvent(12) || isKeyPressed(65536)) {
				popState();
			}
		} else if (cmd == 3) {
			if (needsRedraw) {
				clearBackground();
				drawPanel(graphics, 10, 10, 156, 200);
			}
			// The slot is drawn every frame, but the panel behind it only on a full redraw.
			drawSlot(1, needsRedraw);
		} else if (cmd == 0) {
			readSlot(1, 19);
			// Entry 0 of charCodes and charStyles is skipped; for example readLevelData 5 copies
			// entries 1 to 4 into four slot rows, and the slot tables limit readLevelData to at
			// most 16.
			rowCounts[1] = readLevelData - 1;
			for (int i = 0; i < readLevelData - 1; i++) {
				itemCounts[1][i] = charCodes[i + 1];
				byteArrayTable[1][i] = charStyles[i + 1];
			}
			fillMode = true;
			// columnCount receives the same colour value that updateLoadMenu stores in
			// rowColors[0].
			columnCount = 16763194;
		} else if (cmd == 1) {
			resetSlot(1);
			fillMode = false;
		}
	}
	public static final void updateExitMenu(int idx, int cmd) {
		if (cmd == 2) {
			// isBackPressed decides: true releases resources and clears gameThread, as cursor code
			// 7 in updateLoadMenu does; false clears hasFocus and returns to the previous state.
			if (isBackPressed) {
				releaseResources2();
				gameThread = null;
			} else {
				hasFocus = false;
				popState();
			}
		} else if (cmd == 3) {
			clipRegion(2);
		} else if (cmd == 0) {
			showMessageSimple(1592);
			pendingChoice = 0;
		}
	}
}
