/*
 * A game canvas that keeps all of its state in static fields and drives several screens plus a
 * packed resource loader. Each screen handler takes (mode, state): state 0 sets the screen up, 2
 * reads keys and advances logic, 3 draws, and 1 releases what 0 loaded. Key callbacks turn key
 * codes into bit masks. info.bar maps each resource id to a block file and an entry index.
 * prepareBlock then splits every entry of one block into sub-entries held in blockCache, which
 * getSpriteData reads by id. A 90-second demo timer stops the main loop by clearing mainThread.
 */
package BUBA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameThread extends Canvas implements Runnable
{
	public static Thread			mainThread;
	public static Graphics			graphics;
	public static int				stateIndex;
	public static int				stateDepth;
	public static int[]				flags;
	public static int[]				stateStack;
	/**
	 * Parsed sub-entries indexed [sub-block][entry]; rebuilt wholesale by prepareBlock and read
	 * through getSpriteData.
	 */
	public static byte[][][]		blockCache;
	/**
	 * Raw entries of each block file, indexed [block][entry]; a null slot means the block is not
	 * held in memory, and the readers then stream from the file instead.
	 */
	public static byte[][][]		dataBlocks;
	/**
	 * For each resource id, the block number taken from bits 24 to 30 of its index word.
	 */
	public static byte[]			dataBuffer;
	/**
	 * For each resource id, the entry index inside its block, taken from the low 24 bits of the
	 * index word.
	 */
	public static int[]				blockOffsets;
	public static Sprite[]			sprites = new Sprite[3];
	public static int				activeKeys;
	public static int				releasedKeys;
	public static int				cursorX3;
	public static int				keysDown;
	/**
	 * Accumulated by keyPressed and keyReleased; the query methods below read activeKeys and
	 * cursorX3, not these.
	 */
	public static int				pendingPressed;
	public static int				pendingReleased;
	public static Graphics			backBuffer3;
	public static int				frameCount;
	public static boolean			needsRedraw;
	public static int				frameTime;
	public static int				lastFrameTime;
	public static int				combo;
	public static int				phase;
	public static int				baseScore;
	public static Sprite			currentSprite;
	public static boolean			isPaused;
	public static int				bonusA;
	public static int				bonusB;
	public static int				dialogState;
	public static int				cycles;
	public static int[]				levelProgress;
	static int[]					scoreTable = new int[20];
	public static int				viewLeft;
	public static int				viewTop;
	public static int				viewRight;
	public static int				viewBottom;
	public static int				cameraX;
	public static int				cameraY;
	public static int				targetX;
	public static int				targetY;
	public static int				scrollSpeed;
	static int[]					pointsX = new int[50];
	static int[]					pointsY = new int[50];
	public static int				shakeTimer;
	public static Sprite			hudSprite;
	public static SpriteInstance	cursorInstance;
	public static short[]			textIds;
	public static SpriteInstance	btnPlay;
	public static int				leftX;
	public static SpriteInstance	btnMenu;
	public static int				menuState;
	public static Sprite			spriteC;
	public static SpriteInstance	btnSound;
	public static int				highlightY;
	static short[][]				layerTiles = new short[2][15];
	static Image[]					layerImages = new Image[2];
	static boolean[]				layerVisible = new boolean[2];
	static int[]					layerOffsets = new int[2];
	public static int				selectedIndex = -1;
	public static int				selectionTimer;
	public static boolean			hardMode;
	public static int				menuCursor;
	public static int				menuOffset;
	public static short				lastSoundId = -1;
	public static int				bonusFrame;
	public static int				dialogTimer;
	public static byte				savedFirst;
	public static byte				gridFlag;
	public static int				recordScore;
	public static int				recordTime;
	public static int				recordLevel;
	public static int				recordCombo;
	static int[]					levelValues = new int[10];
	public static int				bonusCount;
	public static int				bonusTimer;
	public static int				hitCount;
	public static int				hitTimer;
	public static int				missCount;
	public static int				missTimer;
	static byte[]					effectData = new byte[6];
	public static SpriteInstance	confirmMenu;
	public static int				optionCount;
	public static int				gridWidth2;
	public static int				columnWidth;
	public static boolean			dataLoaded;
	public static short[]			optionNames;
	public static short[]			optionIcons;
	public static short[]			optionLabels;
	public static short[]			optionAvailable;
	public static byte[]			optionX;
	public static byte[]			optionFlags;
	public static boolean			isRightSelected;
	public static int				messageId;
	public static int				curY;
	public static int				curFrame;
	public static byte				bonusType;
	public static int				difficulty;
	public static int				opponentScore;
	public static Sprite			bonusSprite;
	public static int				animPhase;
	public static int				flashCount;
	public static boolean			allowContinue;
	public static int				turnIndex;
	public static int				waitFrames2;
	public static boolean			allDone;
	public static int				scrollRow;
	public static short[]			iconIds = new short[11];
	public static int[]				iconRows = new int[11];
	public static int[]				iconPositions = new int[11];
	public static byte[]			iconModes = new byte[11];
	public static byte[]			rowBuffer5 = new byte[5];
	public static byte[]			lineBuffer = new byte[8];
	public static byte[]			numberBuffer = new byte[3];
	public static Sprite			gameOverSprite;
	public static int				levelCount;
	public static Sprite			overlayPanel;
	public static SpriteInstance	activeOverlay;
	public static int				fadeFrames;
	/**
	 * Absolute time in milliseconds at which the demo ends; 0 means the timer is stopped or
	 * paused.
	 */
	private static long				demoEndTime = 0L;
	/**
	 * Milliseconds left, saved by pauseDemoTimer so restartDemoTimer can resume from the same
	 * point.
	 */
	private static long				demoRemaining = 0L;
	private static boolean			demoDebug = false;
	private static boolean			demoPaused = false;
	/**
	 * Length in bytes of the entry that openResourceStream last positioned on.
	 */
	public static int				lastResourceSize;

	/**
	 * Draws 15 columns by 19 rows of squares on a 12-pixel pitch centred on points from (6,6),
	 * each square 2*animPhase wide; e.g. animPhase 3 gives 6-pixel squares starting at x 3, 15,
	 * 27.
	 */
	public static final void drawGrid() 
	{
		int x = 6;
		int y = 6;

		int x0 = x - animPhase;
		int y0 = y - animPhase;

		for (int i = 0; i < 15; i++)
		{
			for (int j = 0; j < 19; j++)
			{
				// draw square
				graphics.fillRect(x0, y0, animPhase * 2, animPhase * 2);

				y0 += 12;
			}
			x0 += 12;
			// Column finished: y goes back to the top row for the next column.
			y0 = 6 - animPhase;
		}
	}

	/**
	 * Results screen that reveals the 11 rows prepared by initRowData one at a time. A key press
	 * either finishes the reveal at once or, once all rows are shown, restores the background and
	 * leaves the screen.
	 */
	public static final void updateIntroScreen(int mode, int state)
	{
		if (state == 2)
		{
			if (isKeyPressed(393248))
			{
				// check if we still have any rows left to display
				if (turnIndex < 11)
				{
					allDone = true;
					needsRedraw = true;
				}
				else
				{
					drawSprite(54, backBuffer3, 0, 0, 88, 110);
					popState();
				}
			}

			updateAllSprites();
		}
		else if(state == 3)
		{
			if (needsRedraw)
			{
				resetClipAndRefresh();
				drawHeader(graphics, 1597);
				// The footer icon differs while rows are still being revealed.
				drawHudIcons(graphics, -1, !allDone && turnIndex < 11 ? 1601 : 1604);
			}

			if (allDone)
			{
				// draw all remaining rows at once
				while (turnIndex < 11)
					drawRow(turnIndex++);
			}
			else if (turnIndex < 11)
			{
				// waitFrames2 is reset to 3 after each row and counted down to 0, so a new row
				// appears every fourth draw pass.
				if (waitFrames2 == 0)
				{
					// draw the next row after a short wait
					waitFrames2 = (byte)(Math.abs(3));

					drawRow(turnIndex++);

					if (turnIndex == 11)
					{
						// After the last row, a bonus sprite is placed beside row 5, shifted up by
						// scrollRow. Its frame is 5-(difficulty>>2): difficulty 2 gives 5, 4 gives
						// 4, 8 gives 3.
						if (difficulty > opponentScore)
						{
							// E.g. scrollRow 2 gives y 91, and the sprite sits at 76.
							int y = 55 + (5-scrollRow)*12;
							allocSprite(bonusSprite, 0, 83, y - 15, 5-(difficulty>>2), 1,1, true,false, -1,-1, 0);
						}

						// Only the 15-pixel strip at y 205 is redrawn so the footer can be swapped
						// without repainting the rows.
						graphics.setClip(0,205, 176,15);
						drawBackBuffer();
						drawHudIcons(graphics, -1, 1604);
					}
				}
				else
				{
					waitFrames2--;
				}
			}

			applySpriteMoves();
			clearLayers();
		}
		else if (state == 0)
		{
			clearSpriteRefs();

			allDone = false;
			turnIndex = 0;
			scrollRow = 0;
			// Same wait as between rows, so the first row also appears after a short delay.
			waitFrames2 = (byte)(Math.abs(3));

			resetGame();

			btnSound = allocSprite(spriteC, highlightY, 60,200, 9, 1,2, true,false, -1,-1, 0);

			// Loaded once and kept across visits to this screen.
			if (bonusSprite == null)
				bonusSprite = loadSprite(56);

			drawSprite(54, backBuffer3, 0, 0, 88, 110);
		}
	}

	/**
	 * Fills the 11 row tables read by drawRow. iconIds holds the label, and 1792 marks a blank
	 * row. iconRows holds the left number, and -1 hides it. iconPositions holds the right-hand
	 * value. iconModes bit 1 means time format and bit 2 means style 1.
	 */
	public static final void initRowData()
	{
		final short SYS_FLASH = 1792;

		// no value shown by default
		for (int i = 0; i < 11; i++)
			iconRows[i] = -1;

		iconModes[0]= 0;
		iconModes[1]= 0;
		iconModes[2]= 0;
		iconModes[4]= 1;
		iconModes[5]= 0;

		iconModes[7]= 2;
		iconModes[8]= 2;

		// Phase 4 shows a single counted row worth 500 each. Other phases show three rows worth
		// 100, 200 and 200 each; e.g. dialogState 3 gives 300.
		if (phase == 4)
		{
			iconIds[0] = 1800;
			iconIds[1] = SYS_FLASH;
			iconIds[2] = SYS_FLASH;

			iconRows[0] = cycles;
			iconPositions[0] = cycles * 500;
		}
		else
		{
			iconIds[0] = 1798;
			iconIds[1] = 1799;
			iconIds[2] = (phase == 3) ? SYS_FLASH : 1801;

			// When cycles is 0 the third row counts bonusB instead.
			int line3 = (cycles == 0 ? bonusB : cycles);

			iconRows[0] = dialogState;
			iconRows[1] = bonusA;
			iconRows[2] = line3;

			iconPositions[0] = dialogState * 100;
			iconPositions[1] = bonusA * 200;
			iconPositions[2] = line3 * 200;
		}

		iconIds[3] = SYS_FLASH;
		iconIds[4] = hardMode ? (short)1795 : (short)1794;

		// Label 1797 makes drawRow skip the right-hand value, and 1796 makes it draw the bonus
		// frame.
		iconIds[5] = (opponentScore >= difficulty) ? (short)1797 : (short)1796;

		iconIds[6] = SYS_FLASH;

		iconIds[7] = 1802;
		iconIds[8] = (allowContinue ? SYS_FLASH : (short)1803);

		iconIds[9] = SYS_FLASH;
		iconIds[10] = SYS_FLASH;

		// In hard mode the value shown is levelValues[6] minus baseScore rather than baseScore
		// itself.
		iconPositions[4] = (hardMode ? levelValues[6] - baseScore
									: baseScore);
		// hitCount is shown only at difficulty 8; every other difficulty shows 0.
		iconPositions[5] = (difficulty == 8
																	? hitCount : 0);
		iconPositions[7] =	dialogTimer;
		iconPositions[8] =	bonusFrame;

	}

	/**
	 * Draws one row into both backBuffer3 and the screen, so later back-buffer restores keep it.
	 * Rows sit at y = 55 + (row-scrollRow)*12; e.g. row 4 with scrollRow 2 lands at 79.
	 */
	public static final void drawRow(int row)
	{
		// these are the item IDs for each row...
		if (iconIds[row] != 1792)
		{
			int x = 10;
			// draw static text
			int y = 55 + (row-scrollRow)*12;

			Sprite font = sprites[0];

			font.setStyle(0);

			byte buf[] = getSpriteData(iconIds[row]);

			writeDecimal(iconRows[row], numberBuffer, 0);
			font.drawText(backBuffer3, buf, x, y, 2);
			font.drawText(graphics, buf, x, y, 2);

			// draw the numerical value
			if (iconRows[row] >= 0)
			{
				writeDecimal(iconRows[row], numberBuffer, 0);
				blankLeadingZeros(numberBuffer, 0, 2);
				// The number starts right after the label, measured without the label's last byte.
				x += font.measureText(buf, 0, (buf.length - 1));

				font.drawText(backBuffer3, numberBuffer, x, y, 2);
				font.drawText(graphics, numberBuffer, x, y, 2);
			}

			if ((iconIds[row] == 1796) && (difficulty > opponentScore))
			{
				final int f;

				// Difficulty picks the frame: 2 gives 17, 4 gives 16, 8 gives 15, and any other
				// value falls through to 17.
				switch (difficulty)
				{
					default:
					case 2:		f = 17;		break;
					case 4:		f = 16;		break;
					case 8:		f = 15;		break;
				}

				bonusSprite.drawFrame(backBuffer3, f, 83, y - 15);
				bonusSprite.drawFrame(graphics, f, 83, y - 15);
			}

			if ((iconModes[row] & 2) != 0)
				font.setStyle(1);

			// Time-mode rows show iconPositions divided by 11, formatted by formatMinutes and
			// right-aligned at x 166 like the plain numbers.
			if ((iconModes[row] & 1) != 0)
			{
				formatMinutes((iconPositions[row]/11), rowBuffer5);

				font.drawText(backBuffer3, rowBuffer5, 166, y, 0xa);
				font.drawText(graphics, rowBuffer5, 166, y, 0xa);
			}
			else if (iconIds[row] != 1797)
			{
				writeDecimal(iconPositions[row], lineBuffer, 0);
				clearLeadingZeros(lineBuffer, 0);
				font.drawText(backBuffer3, lineBuffer, 166, y, 0xa);
				font.drawText(graphics, lineBuffer, 166, y, 0xa);
			}

			// The border marker is added only during the row-by-row reveal, not when the rest is
			// dumped at once.
			if (!allDone)
			{
				if (iconIds[row] != 1797)
				{
					allocSprite(Assets.borderSprite, 0, 155, y, 0, 1,1, true,false, -1,-1, 0);
				}
			}
		}
		else
		{
			// consecutive empty rows move the following rows up
			if ((row > 0) && (row < 9))
			{
				// A blank row after another blank row in rows 1 to 8 pulls later rows up 12
				// pixels. In phase 4, rows 1 to 3 are blank, so scrollRow reaches 2 and row 4
				// moves up two places.
				if (iconIds[row-1] == 1792)
					scrollRow++;
			}
		}
	}

	/**
	 * Shows level progress pieces and blinks the newest one. levelCount is one more than the
	 * larger of countCompletedLevels() and combo+1; e.g. 3 and 5 give 6.
	 */
	public static final void updateGameOverScreen(int mode, int state)
	{
		if (state == 2)
		{
			updateAllSprites();

			if (isKeyPressed(393248))
			{
				popState();
			}

			// flashCount reaches 0 when the blink ends; dropping it to -1 makes this run only
			// once.
			if (0 == flashCount)
			{
				flashCount--;

				if (levelCount == 10)
				{
					allocSprite(gameOverSprite, 0, 88, 100, 0, 3,2, true,false, -1,-1, 0);
				}
			}
		}
		else if(state == 3)
		{
			if (needsRedraw)
			{
				scrollCamera(1);
				refreshScreen();
			}
			else if (flashCount > 0)
			{
				// Every 5 ticks the newest piece is alternately erased (at multiples of 10, by
				// restoring the back buffer) and redrawn, giving four blinks over 40 ticks.
				if ((flashCount % 5) == 0)
				{
					if ((flashCount % 10) == 0)
					{
						graphics.setClip(0,21, 176,144);
						drawBackBuffer();
					}
					else
					{
						gameOverSprite.drawFrame(
							graphics, levelCount - 1, 88, 100
							);
					}
                }

				// At the end the piece is committed to the back buffer so later redraws keep it.
				if (--flashCount == 0)
				{
                    gameOverSprite.drawFrame(
						backBuffer3, levelCount - 1, 88, 100
						);
				}
			}

			applySpriteMoves();
			clearLayers();

			// The top bit of this mode's flags word also adds the footer icons.
			if ((flags[mode] & (1 << 31)) != 0)
				drawHudIcons(graphics, -1, 1604);
		}
		else if (state == 0)
		{
			final int egs = countCompletedLevels();

			levelCount = (egs > (combo + 1) ? egs : (combo + 1)) + 1;

			gameOverSprite = loadSprite(36);

			drawBox(backBuffer3, 0,21,176,144);

			Sprite fontBig = sprites[0];

			fontBig.setStyle(1);
			fontBig.drawText(backBuffer3, getSpriteData(1620), 88,29, 0x11);

			gameOverSprite.drawFrame(backBuffer3, 16, 88, 100);

			// Frame 16 is the base; frames 0 to levelCount-2 are the pieces already earned, capped
			// at 11 frames.
			for(int i=0;i<(levelCount-1);i++)
			{
				if(i < 11)
					gameOverSprite.drawFrame(backBuffer3, i, 88, 100);
			}

			flashCount = 40;
		}
		else if (state == 1)
		{
            gameOverSprite = null;
			confirmMenu = null;
		}
    }

	/**
	 * Runs the two-part reveal driven by updateTimeline. Events 59 and 60 are the ids that
	 * updateTimeline gives the first and second overlay panels.
	 */
	public static final void updateResultScreen2(int mode, int state)
	{
		if (state == 2)
		{
			updateAllSprites();
			updateTimeline();

			if (consumeEvent(59))
			{
				// The first panel's event freezes it and moves the timeline from step 4 to 5.
				freezeSprite(activeOverlay);
				animPhase++;
			}
			else if (consumeEvent(60))
				popState();
		}
		else if (state == 3)
		{
			if (isPaused)
				shakeScreen();

			if (messageId == -1)
				scrollCamera(1);
			else
				scrollCamera(2);
			refreshScreen();

			clearLayers();

			if ((flags[mode] & (1 << 31)) != 0)
				drawHudIcons(graphics, -1, 1604);
		}
		else if (state == 0)
		{
			animPhase = 0;
			isPaused = true;
			// The pause before the first step; updateTimeline vibrates when it starts.
			fadeFrames = (byte)(Math.abs(15));

			setSpriteFrameFull(btnPlay,  leftX,	2, true, -1,-1, 0);
			setSpriteFrameFull(btnMenu,  menuState,	2, true, -1,-1, 0);
			setSpriteFrameFull(btnSound, 0,		2, true, -1,-1, 0);

			overlayPanel = loadSprite(37);
		}
	}

	/**
	 * Steps through the sequence kept in animPhase. A pause counts fadeFrames down after the
	 * decrement test, so 15 lasts 16 ticks before animPhase advances. Steps 1 and 5 show each side
	 * through state 20. Steps 3 and 6 place overlay panels. Steps 4 and 7 wait for the panel
	 * events handled by updateResultScreen2.
	 */
	public static final void updateTimeline()
	{
		if (isPaused)
		{
			if ((fadeFrames == (byte)(Math.abs(15))) ||
				(fadeFrames == (byte)(Math.abs(15))))
			{
				// Fires only while fadeFrames still holds its starting 15, so the 14-tick pause
				// set by step 2 never vibrates.
				vibrate();
			}

			if (fadeFrames-- <= 0)
			{
				isPaused = false;

				animPhase++;
			}
		}
		else
		{
			switch(animPhase)
			{
				// start of sequence
				case 1:
					// isRightSelected decides which side comes first: curY 41 pairs with
					// savedFirst and curY 42 with gridFlag, and step 5 shows the other one.
					if (isRightSelected)
					{
						curY = 41;
						bonusType = savedFirst;
					}
					else
					{
						curY = 42;
						bonusType = gridFlag;
					}

					messageId = 1625; curFrame = 0;
					pushState(20);
					animPhase++;
					break;

				case 2:
					// animPhase is left at 2 here; the pause's end advances it to 3.
					fadeFrames = (byte)(Math.abs(14));
					isPaused = true;
					break;

				case 3:
					activeOverlay = allocSprite(overlayPanel,0, 88, 110, 0, 3,1,
												true,false, 2,2, 59);
					animPhase++;
					break;

				case 5:
					animPhase++;

					if (isRightSelected)
					{
						curY = 42;
						bonusType = gridFlag;
					}
					else
					{
						curY = 41;
						bonusType = savedFirst;
					}

					messageId = 1626; curFrame = 0;
					pushState(20);
					break;

				case 6:
					hideSprite(activeOverlay);
					activeOverlay = allocSprite(overlayPanel,1, 88, 110, 1, 3,1,
												true,false, 3,2, 60);

					animPhase++;
					break;
			}
		}
	}

	/**
	 * State 0 reads an int option count from resource 32, then one 11-byte record per option. Wide
	 * slots take their icon and label ids from the record; narrow slots get the fixed ids 3102 and
	 * 3103. Any read exception stops the loop silently and leaves later options unfilled.
	 */
	public static final void loadStageData(int mode, int state)
	{
		if (state == 2)
		{
			handleOptionInput();
		}
		else if (state == 3)
		{
			drawOptions();
		}
		else if(state == 0)
		{
			try 
			{
				DataInputStream data = openIndexedResource(32);

				optionCount = data.readInt();

				gridWidth2 = 30;
				columnWidth= 16;

				dataLoaded = true;

				initOptions();

				optionNames[0] = 2107;

				for (int i = 0; i < optionCount; i++)
				{
					// wide slot?
					boolean bigSquare = isSlotWide(i);

					if (bigSquare)
					{
						// Wide record layout: 2 skipped bytes, icon, label, availability, x,
						// flags, 1 skipped byte.
						data.skip(2);

						// load 2 resources for this slot
						optionIcons[i] = data.readShort();
						optionLabels[i] = data.readShort();
					}
					else
					{
						// Narrow record layout: 6 skipped bytes, availability, x, 1 skipped byte,
						// flags; it is the same length but the flags byte is last.
						data.skip(6);

						optionIcons[i] = 3102;
						optionLabels[i] = 3103;
					}

					optionAvailable[i] = data.readShort();

					optionX[i] = data.readByte();

					if (bigSquare)
					{
						optionFlags[i] = data.readByte();
						data.skip(1);
					}
					else
					{
						data.skip(1);
						optionFlags[i] = data.readByte();
					}
				}// for
			}
			catch (Exception e)
			{
			}
		}
		else if (state == 1)
		{
			clearResources();
		}
	}

	private static final void startDemoTimer()
	{
		if (demoDebug)
			System.out.println("DemoTimer_Start()");

		demoRemaining = 0L;
		// 90 000 ms, so the loop stops 90 seconds after this call unless the timer is paused.
		demoEndTime = System.currentTimeMillis() + 90000L;
		demoPaused = false;
	}

	private static final void updateDemoTimer()
	{
		if (demoDebug)
			System.out.println("DemoTimer_Update()");

		// timer not running
		if (demoEndTime < 1L)
			return;

		if (demoDebug)
			System.out.println("DemoTimer_Update() remaining=" + (demoEndTime - System.currentTimeMillis()));

		if (System.currentTimeMillis() >= demoEndTime)
			endDemoTimer();
	}

	private static final void pauseDemoTimer()
	{
		if (demoDebug)
			System.out.println("DemoTimer_Pause()");

		if (demoEndTime < 1L)
			return;

		// The time left is kept in demoRemaining while the end time is zeroed, so updates do
		// nothing until restart.
		demoRemaining = demoEndTime - System.currentTimeMillis();
		demoEndTime = 0L;
		demoPaused = true;
	}

	private static final void restartDemoTimer()
	{
		if (demoDebug)
			System.out.println("DemoTimer_Restart()");

		// The end time is rebuilt from the saved time left, so time spent paused is not counted.
		demoEndTime = System.currentTimeMillis() + demoRemaining;
		demoRemaining = 0L;
		demoPaused = false;
	}

	private static final void endDemoTimer()
	{
		if (demoDebug)
			System.out.println("DemoTimer_End()");

		// Both values are zeroed, so later updates return early.
		demoEndTime = 0L;
		demoRemaining = 0L;

		try
		{
			// stops the main loop
			mainThread = null;
			return;
		}
		catch (Exception e)
		{
			if (demoDebug)
				System.out.println("Exception at DemoTimer_End(): [" + e + "].");
			return;
		}
	}

	/**
	 * Records the key's bit both as newly pressed and as currently down; unmapped keys give mask 0
	 * and change nothing.
	 */
	protected void keyPressed(int keyCode)
	{
		int mask = keyToMask(keyCode);
		pendingPressed |= mask;
		keysDown |= mask;
	}

	protected void keyReleased(int keyCode)
	{
		int mask = keyToMask(keyCode);
		pendingReleased |= mask;
		// Only keysDown loses the bit; the release itself is kept in pendingReleased.
		keysDown &= ~mask;
	}

	public static boolean isKeyHeld(int mask)
	{
		return (cursorX3 & mask) != 0;
	}

	public static boolean hasAnyKey()
	{
		return activeKeys != 0;
	}

	public static boolean isKeyPressed(int mask)
	{
		return (activeKeys & mask) != 0;
	}

	public static void clearKeysState()
	{
		activeKeys = releasedKeys = cursorX3 = keysDown = pendingPressed = pendingReleased = 0;
	}

	/**
	 * Digits map to bits 0 to 9, up, left, down and right to 10 to 13, '#' to 14, '*' to 15, the
	 * soft keys to 16 and 17, and fire to 18. Raw device codes are tested before getGameAction, so
	 * they win over whatever game action the platform reports.
	 */
	private int keyToMask(int keyCode)
	{
		// As a safety measure, we handle normal ASCII input for emulators and platforms that map
		// keys to normal input
		if (keyCode >= '0' && keyCode <= '9')
			return 1 << (keyCode - '0');  // return "0".."9"

		// device specific key codes
		if (keyCode == -1)
			return 1 << 10;
		if (keyCode == -3)
			return 1 << 11;
		if (keyCode == -2)
			return 1 << 12;
		if (keyCode == -4)
			return 1 << 13;
		if (keyCode == -5)
			return 1 << 18;
		if (keyCode == '*')
			return 1 << 15;
		if (keyCode == '#')
			return 1 << 14;
		if (keyCode == -6)
			return 1 << 17;
		if (keyCode == -7)
			return 1 << 16;
		if (keyCode == 6)
			return 1 << 17;
		if (keyCode == 7)
			return 1 << 16;

		int	gameAction	= this.getGameAction(keyCode);
		// The game action is used if available, otherwise the corresponding key is used.

		if (gameAction != 0)	//Availabe game action
			keyCode = gameAction;

		if(keyCode == Canvas.UP)
			return 1 << 10;
		else if(keyCode == Canvas.LEFT)
			return 1 << 11;
		else if(keyCode == Canvas.DOWN)
			return 1 << 12;
		else if(keyCode == Canvas.RIGHT)
			return 1 << 13;
		else if(keyCode == Canvas.FIRE)
			return 1 << 18;
		else if(keyCode == '#')
			return 1 << 14;
		else if(keyCode == '*')
			return 1 << 15;
		else
			return 0;
	}

	public static DataInputStream openResource(String name)
	{
		// Loads "/name" from the class path through String's class.
		return new DataInputStream("".getClass().getResourceAsStream("/" + name));
	}
	
	/**
	 * Load the resource index from the info.bar file
	 */
	void loadIndexFile()
	{
		// info.bar holds an unsigned byte block count and an int resource count, then one int per
		// resource. That int holds the block number in bits 24 to 30 and the entry index in the
		// low 24 bits; e.g. 0x02000005 is block 2, entry 5. Any exception leaves the tables as far
		// as they got.
		try 
		{
			DataInputStream is = openResource("info.bar");
			dataBlocks = new byte[is.readUnsignedByte()][][];
			dataBuffer = new byte[is.readInt()];
			blockOffsets = new int[dataBuffer.length];
			
			for(int i=0;i<dataBuffer.length;i++)
			{
				final int data = is.readInt();
				dataBuffer[i] = (byte)(data >> 24 & 0x7F);
	    	 	blockOffsets[i] = data & 0xFFFFFF;
			}
			
			is.close();
		}
	  	catch(Exception e)
	  	{
	  		
	  	}
	}
	
	
	public static DataInputStream openDataFile(int i)
	{
		// Pads to three digits by keeping the last three characters: 7 becomes "007" and 123 stays
		// "123".
		String s = "00" + i;
		s = s.substring(s.length() - 3, s.length());
		return openResource("data" + s + ".bar");
	}
	
	public static DataInputStream openDataStream(int i)
	{
		return new DataInputStream(new ByteArrayInputStream(readResourceBytes(i)));
	}
	
	/**
	 * If the block is cached, this returns the cached entry array itself. Otherwise it walks the
	 * file, skipping the count and then resIndex length-prefixed entries, and reads the target.
	 * After a read failure the result may be null or partly filled.
	 */
	public static byte[] readResourceBytes(int i)
	{
		int blockIndex = dataBuffer[i];
		int resIndex = blockOffsets[i];
		byte data[] = null;
		
		if(dataBlocks[blockIndex] == null)
		{
			DataInputStream is = openDataFile(blockIndex);
			try
			{
				is.readInt();
		
				while(--resIndex >= 0)
					is.skip(is.readInt());
				
				data = new byte[is.readInt()];
				is.readFully(data);
				is.close();
			}
			catch(Exception exception)
			{
				
			}
		}
		else
			data = dataBlocks[blockIndex][resIndex];
		
		return data;
	}
	
	/**
	 * Same walk as readResourceBytes, but it returns the stream positioned at the entry's first
	 * byte and stores the entry length, read as a big-endian int built byte by byte, in
	 * lastResourceSize.
	 */
	public static InputStream openResourceStream(int i)
	{
		int blockIndex = dataBuffer[i];
		int resIndex = blockOffsets[i];
		int offset = 0;
		InputStream is;

		if(dataBlocks[blockIndex] == null)
		{
			String s = "00" + blockIndex;
			s = s.substring(s.length() - 3, s.length());
			is = "".getClass().getResourceAsStream("/" + "data" + s + ".bar");
			
			try
			{
				is.skip(4);
		
				while(--resIndex >= 0)
					is.skip((is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0));
			
				offset = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
			}
			catch(Exception exception)
			{
				
			}
		}
		else
		{
			is = new ByteArrayInputStream(dataBlocks[blockIndex][resIndex]);
			offset = dataBlocks[blockIndex][resIndex].length;
		}
		lastResourceSize = offset;
		
		return is;
	}

	/**
	 * Load a resource block, i.e. data001.bar
	 * @param blockIndex
	 */
	public static void loadBlock(int blockIndex)
	{
		// Block file layout: an int entry count, then for each entry an int length and that many
		// bytes. An already loaded block is left as it is.
		if(dataBlocks[blockIndex] == null)
		{
			DataInputStream is = openDataFile(blockIndex);
			try
			{
				dataBlocks[blockIndex] = new byte[is.readInt()][];
				
				for(int i=0;i<dataBlocks[blockIndex].length;i++)
				{
					dataBlocks[blockIndex][i] = new byte[is.readInt()];
					is.readFully(dataBlocks[blockIndex][i]);
				}
				
				is.close();
			}
			catch(Exception exception)
			{
			}
		}		
	}
	
	/**
	 * Replaces blockCache with the parsed contents of one block. The loop finds the first resource
	 * id that lives in this block, and entry i is then read as resource firstId+i. This relies on
	 * the block's entries having consecutive ids; e.g. if ids 40 to 45 are block 3, sub-block 2
	 * comes from id 42.
	 */
	public static void prepareBlock(int prepareBlockIndex)
	{
		blockCache = null;
		// Loading the block first makes each loadSubBlock read come from memory rather than
		// reopening the file.
		loadBlock(prepareBlockIndex);
		
		int blockIndex = 0;
		while (blockIndex < dataBuffer.length && dataBuffer[blockIndex] != prepareBlockIndex)
			blockIndex++;
		
		blockCache = new byte[dataBlocks[prepareBlockIndex].length][][];
		for(int i=0;i<dataBlocks[prepareBlockIndex].length;i++)
			loadSubBlock(i, blockIndex);
		
		// Only the raw block is dropped; blockCache keeps the arrays built by loadSubBlock.
		unloadBlock(prepareBlockIndex);
	}

	/**
	 * Unload a block resource previously loaded with loadBlock
	 * @param blockIndex
	 */
	public static void unloadBlock(int blockIndex)
	{
		dataBlocks[blockIndex] = null;
	}
	
	public static byte[] getSpriteData(int resId)
	{
		// The high byte picks the sub-block and the low byte the entry; e.g. 1620 is
		// blockCache[6][84]. Valid only after prepareBlock has built the matching block.
		return blockCache[resId >> 8][resId & 0xFF];
	}
	
	public static byte[][] loadSubBlock(int subBlock, int blockIndex)
	{
		if(blockCache[subBlock] == null)
		{
			try
			{
				DataInputStream is = openDataStream(subBlock + blockIndex);
				byte data[][] = new byte[is.readUnsignedByte()][];
				for(int i=0;i<data.length;i++)
				{
					// Each length is one unsigned byte, and 255 means an unsigned short follows;
					// e.g. bytes FF 01 2C give 300.
					int length = is.readUnsignedByte();
					if(length == 255)
						length = is.readUnsignedShort();
					data[i] = new byte[length];
					is.readFully(data[i]);
				}
				
				blockCache[subBlock] = data;
				is.close();
			}
			catch(Exception e)
			{
			}
		}
		
		return blockCache[subBlock];
	}

}
