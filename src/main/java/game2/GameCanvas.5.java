package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shared canvas state and the drawing routines for the score panel, banners, text boxes,
// menu lists, segment bars, framed boxes and the hexagon chart.
public class GameCanvas extends Canvas implements Runnable {
	public static long startTime = 0L;
	public static long lastTime = 0L;
	public static int animFrame2 = 0;
	public static boolean isActive = true;
	private static Graphics backBuffer;
	public static boolean stateFlag;
	static boolean updateFlag;
	public static String[] strings;
	static int stateValue;
	static Graphics altGraphics;
	static int stateIndex;
	static int stateCounter;
	public static int currentScreen;
	public static int bulletCount = 0;
	private static Image bannerImage;
	private static Image overlayImage;
	private static Image buttonImage;
	private static boolean busy = false;
	public static int lastTeam = -1;
	public static byte[] boardCells;
	public static byte[] baseCounts = {3, 3};
	public static byte[] currentCounts = {3, 3};
	public static String statusText;
	private static int clipHeight;
	private static boolean firstRun = true;
	public static int animFrame = 0;
	public static int bannerOffsetY = 0;
	public static int slideIndex = 0;
	public static int panelHeight;
	public static int[][] polyX = new int[3][6];
	public static int[][] polyY = new int[3][6];
	// sin(30°) and cos(30°) in 8.8 fixed point
	private static int hexSin = 128;
	private static int hexCos = 222;
	public static boolean autoCycle;
	private static int cursor;
	private static int hoverIndex;
	public static int phase;
	static Graphics overlayGraphics;
	public static String dialogText = null;
	static byte[] charWidthBase = new byte[3];
	static byte[] charWidthTrim = new byte[3];
	public static int gameMode;
	private static String[] choiceLabels = new String[2];
	public static String[][] cardNames = new String[2][21];
	public static boolean playerTurn = true;

	/**
	 * Draws a horizontal bar filled in proportion to value/max, with value clamped to max. The two
	 * branches give two looks: with firstRun an outlined track, otherwise a white box with a black
	 * border. max must be non-zero, or the integer division throws.
	 */
	private static void drawProgressBar(int x, int y, int width, int value, int max) {
		backBuffer.setClip(0, 0, 176, 220);
		if (firstRun) {
			backBuffer.setColor(0x172056);
			backBuffer.fillRect(x, y + 2, width, 1 + (firstRun ? 1 : 0));
			backBuffer.setColor(0xFF7700);
			if (value > max) {
				value = max;
			}

			// Fill width is value*width/max, truncated; e.g. value 3, max 7, width 50 gives 21 px.
			// A negative value gives a negative width, which draws nothing.
			backBuffer.fillRect(x, y + 2, value * width / max, 1 + (firstRun ? 1 : 0));
			backBuffer.setColor(0xCCCCCC);
			backBuffer.drawRect(x - 2, y, width + 3, 4 + (firstRun ? 1 : 0));
		} else {
			backBuffer.setColor(0xFFFFFF);
			backBuffer.fillRect(x, y, width, 4);
			backBuffer.setColor(0);
			backBuffer.drawRect(x, y, width - 1, 3);
			backBuffer.setColor(0xFF7700);
			if (value > max) {
				value = max;
			}

			// The fill is 2 px narrower than the scaled width so it stays inside the border. For
			// small values the width can go to zero or below, and then nothing is filled.
			backBuffer.fillRect(x + 1, y + 1, value * width / max - 2, 2);
		}
	}

	private static void drawLabel(int x, int y, String text, int align, int labelColor, int anchor, boolean drawBase) {
	    backBuffer.setClip(0, 0, 176, 220);

	    // Background art drawn first
	    if (drawBase) {
	        GameHub.instance.sprites.drawFrame(backBuffer, 16, 1, x, y, 0, 0);
	        GameHub.instance.sprites.drawFrame(backBuffer, 14, 0, x + 29, y + 2, 0, 0);
	    } else {
	        GameHub.instance.sprites.drawFrame(backBuffer, 31, 0, x + 20, y + 1, 0, 0);
	    }

	    // Vertical text nudge depends on the font
	    int textY = y + (align == 2 ? 3 : 2);

	    // Anchor bit 2 set => text is placed at the screen center instead of the given x
	    if ((anchor & 2) != 0) {
	        drawText(backBuffer, text, 88, textY, align, anchor, labelColor);
	    } else {
	        drawText(backBuffer, text, x, textY, align, anchor, labelColor);
	    }
	}

	/**
	 * Banner animation driven by animFrame, which is incremented once per call. Frames 0-22 sweep
	 * white lines in from both sides, by 36 px per frame. From frame 5 the orange band is filled
	 * in. From frame 18 to 22 the band closes by 4 px per frame. After frame 22, slideIndex moves
	 * the top line right by 88 px per frame.
	 */
	private static void drawBanner(String text) {
		backBuffer.setClip(0, 29, 176, 43);
		if (animFrame < 23) {
			backBuffer.setColor(0xFFFFFF);
			backBuffer.drawLine(0, 29 + bannerOffsetY, animFrame * 36, 29 + bannerOffsetY);
			backBuffer.drawLine(176 - animFrame * 36, 70 - bannerOffsetY, 176, 70 - bannerOffsetY);
		} else {
			backBuffer.setColor(0xFFFFFF);
			backBuffer.drawLine(slideIndex, 29 + bannerOffsetY, 176, 29 + bannerOffsetY);
		}

		if (animFrame > 4) {
		    // Fires only on frame 5, so the track starts once per banner rather than on every
		    // frame the band is visible.
		    if (GameState.eventType == 0 && GameState.matchPhase >= 3 && GameState.matchPhase <= 8 && phase != 99 && animFrame == 5) {
		        playTrack(5);
		    }

			backBuffer.setColor(0xFF6C0C);
			// The band height shrinks by twice bannerOffsetY, so it collapses symmetrically. After
			// five closing frames the offset is 20, which gives 40 - 40 = 0.
			backBuffer.fillRect(0, 30 + bannerOffsetY, 176, 40 - bannerOffsetY * 2);
			backBuffer.setClip(0, 16, 176, 220);
			// The image is placed so its right edge sits at x = 158. The text is then centred
			// (anchor 18) at half of that x.
			int imageX = 158 - bannerImage.getWidth();
			if (animFrame < 17) {
				backBuffer.drawImage(bannerImage, imageX, 21, 0);
			}

			if (animFrame < 18) {
				drawText(backBuffer, text, imageX >> 1, 50, 0, 18, 0);
			}

			if (animFrame > 17 && animFrame < 23) {
				bannerOffsetY += 4;
			}

			if (animFrame > 22) {
				slideIndex += 88;
			}
		}

		++animFrame;
	}

	/**
	 * Must be called once per frame. It scales panelHeight by 3/4 outside phase 1 and then
	 * restores the default height at the end. The restore line must run before the next call, or
	 * the panel would shrink again from the already-shrunk value.
	 */
	private static void drawStatsPanel() {
		// Shrink the panel unless the match is in phase 1
		if (GameState.matchPhase != 1) {
			panelHeight = panelHeight * 3 / 4;
		}

		// This early return skips the final restore, so in mode 2 panelHeight stays at the 3/4
		// value.
		if (gameMode == 2) {
			return;
		}

		backBuffer.setClip(0, 0, 176, 220);

		drawSplitBars(136, panelHeight, 50, 0xFF6C0C);

		// Contents are only drawn while the panel is shown (4 < animFrame < 45)
		if (animFrame > 4 && animFrame < 45) {
			// The row is vertically centred in the panel. In phase 1 it is moved up 6 px to leave
			// room for the status text below.
			int y = 137 + (panelHeight >> 1) - (GameState.matchPhase == 1 ? 6 : 0);

			drawArrowIconAt(GameState.homeTeam, 46, y, 16);
			drawTeamIcon(backBuffer, GameState.homeTeam, 46, y, 0, 16);
			drawArrowIconAt(GameState.awayTeam, 117, y, 16);
			drawTeamIcon(backBuffer, GameState.awayTeam, 117, y, 0, 16);

			// Team name labels
			drawText(backBuffer, choiceLabels[GameState.homeTeam], 39, y, 0, 20, 0);
			drawText(backBuffer, choiceLabels[GameState.awayTeam], 137, y, 0, 17, 0);

			// Left score; in phase 1 it blinks unless its team is highlighted
			if (GameState.matchPhase != 1 || GameState.highlightTeam == GameState.homeTeam || (GameState.frameCounter % 6) < 3) {
				// playerTurn swaps which side's score appears on the left. The team icons and
				// labels stay fixed to homeTeam/awayTeam.
				GameState side = playerTurn ? GameState.homeSide : GameState.awaySide;
				drawText(backBuffer, "" + side.score, 80, y, 0, 20, 0);
			}

			// Right score, same rule for the other team
			if (GameState.matchPhase != 1 || GameState.highlightTeam == GameState.awayTeam || (GameState.frameCounter % 6) < 3) {
				GameState side = playerTurn ? GameState.awaySide : GameState.homeSide;
				drawText(backBuffer, "" + side.score, 97, y, 0, 17, 0);
			}

			// Center dash between the two numbers
			drawText(backBuffer, "-", 88, y, 0, 18, 0);

			// In phase 1 the status text is shown below the scores
			if (GameState.matchPhase == 1) {
				int textY = y + charWidthBase[1];
				drawText(backBuffer, statusText, 88, textY, 2, 2, 1);
			}
		}

		// Restore the default panel height
		panelHeight = (charWidthBase[2] + 2) * 3 + 6;
	}

	/**
	 * The text parameter is ignored; the method wraps and draws the static dialogText. It also
	 * overwrites dialogText with the wrapped result, so the next call wraps text that is already
	 * wrapped.
	 */
	private static void drawTextBox(String text, int unused) {
	    drawStatusBar();

	    // Wrap text to fit panel width
	    dialogText = wrapText(dialogText, 55, 162);

	    // Count lines and expand panel when needed
	    int lineCount = countLines(dialogText);
	    // The panel grows only for four or more lines; up to three lines fit the default height.
	    // e.g. charWidthBase[2] = 10 with 5 lines gives (10+5)*5 = 75.
	    if (lineCount > 3) {
	        panelHeight = (charWidthBase[2] + 5) * lineCount;
	    }

	    drawSplitBars(137, panelHeight + 3, 35, 0xFF6C0C);

	    // Contents are only drawn in this short animation window
	    if (animFrame > 4 && animFrame < 30) {
	        // The item list replaces the text only for event type 12, and only when the team's
	        // count has changed since baseCounts. lastTeam == -1 means there is no team, and the
	        // check also guards the array index.
	        if (lastTeam != -1 && currentCounts[lastTeam] != baseCounts[lastTeam] && GameState.eventType == 12) {
	            // Mode 3 is used for frames 5-16 and mode 0 afterwards. This selects the black or
	            // green arrow, and the label colour.
	            drawItemList(lastTeam, animFrame < 17 ? 3 : 0);
	        } else {
	            drawTextLines(dialogText, 55, 142, 9, 1, 1, 1, -1);
	        }

	        // Icon at the bottom of the panel; variant 1 for event type 2
	        if (GameState.eventType == 2) {
	            drawIcon(5, 133 + panelHeight - clipHeight, 1);
	        } else {
	            drawIcon(5, 133 + panelHeight - clipHeight, 0);
	        }
	    }

	    // Restore the default panel height
	    panelHeight = (charWidthBase[2] + 2) * 3 + 6;
	}

	/**
	 * Draws one row for each entry between baseCounts[team] and currentCounts[team]. If
	 * currentCounts is less than or equal to the base, no rows are drawn.
	 */
	public static void drawItemList(int team, int mode) {
	    drawArrowIcon(team, 55, 150);

	    backBuffer.setColor(0xCCCCCC);

	    // One row per item added since baseCounts
	    for (int row = 0; row < currentCounts[team] - baseCounts[team]; row++) {
	        backBuffer.setClip(55, 149, 121, panelHeight + 5);

	        // Arrow color and direction depend on the mode
	        backBuffer.setColor(mode == 3 ? 0x000000 : 0x00FF00);
	        int x = 193;
	        int y = 163 + row * 13;

	        // Mode 0 draws the triangle with its apex 5 px above the base, pointing up. Any other
	        // mode flips it so it points down.
	        backBuffer.fillTriangle(x,     y - (mode == 0 ? 0 : 5), x + 9, y - (mode == 0 ? 0 : 5), x + 4, y - (mode == 0 ? 5 : 0));

	        // Item name
	        drawText(
	            backBuffer,
	            cardNames[team][boardCells[(team * 6) + row + mode + 3 - currentCounts[team]]],
	            75,
	            166 - (currentCounts[team] - baseCounts[team]) * 13 / 2 + 13 * row,
	            2,
	            9,
	            mode == 3 ? 4 : 1
	        );
	    }
	}

	/**
	 * Ten-cell meter in which cells with index below filled are coloured. filled is effectively
	 * limited to 0-10: values above 10 colour every cell.
	 */
	private static void drawCellBar(int x, int y, int style, int filled) {
	    final int CELLS = 10;   // fixed number of segments
	    final int STEP  = 6;    // horizontal step between cell x-origins
	    final int W     = 5;    // filled rect width
	    final int H     = 5;    // filled rect height

	    backBuffer.setClip(x - 1, y - 1, 63, 7);

	    // Color ramp per cell: blue upwards for style 0, yellow downwards otherwise
	    int base = (style == 0) ? 0x0000FF : 0xFFFF00;
	    // The green channel changes by 0x18 per cell. Over cells 0-9 this reaches at most 0xD8, so
	    // it never carries into red. For style 1 it only subtracts from 0xFF.
	    int delta= (style == 0) ? 0x1800 : -0x1800;

	    // The first "filled" cells are painted; every cell gets its separators
	    for (int i = 0; i < CELLS; i++) {
	        if (i < filled) {
	            backBuffer.setColor(base + delta * i);
	            backBuffer.fillRect(x + i * STEP, y, W, H);
	        }
	        backBuffer.setColor(0);
	        backBuffer.drawLine(x + i * STEP, y, x + i * STEP, y + H - 1);
	        backBuffer.drawLine(x + i * STEP + W, y, x + i * STEP + W, y + H - 1);
	    }

	    // Closing line after the last cell
	    backBuffer.setColor(0);
	    backBuffer.drawLine(x + STEP * CELLS, y - 1, x + STEP * CELLS, y + H);
	    // Outer border for the whole meter
	    backBuffer.drawRect(x - 1, y - 1, 60, 6);

	    backBuffer.setClip(0, 0, 176, 220);
	}

	/**
	 * Draws a selectable list, one row per entry of items, indexed from row. On screen 101 the
	 * window is seven rows from bulletCount, so items must hold at least bulletCount + 7 entries.
	 * y advances 14 + rowGap per row, e.g. 24 px for two-entry lists.
	 */
	public static void drawMenuList(Graphics g, int x, int y, int count, int rowWidth, int[] items, int textOffset, boolean enabled) {
	    // Extra vertical gap between rows; larger when the list has two entries
	    int rowGap = count == 2 ? 10 : 7;

	    // Frame count of the cursor animation
	    int frameCount = autoCycle
	        ? GameHub.instance.sprites.frameCount(3)
	        : GameHub.instance.sprites.frameCount(4);

	    g.setClip(0, 0, 176, 220);

	    // On screen 101 a seven-row window starting at bulletCount is drawn; otherwise the first count rows
	    for (int row = 0 + (currentScreen == 101 ? bulletCount : 0);
	         row < (currentScreen == 101 ? bulletCount + 7 : count);
	         row++) {

	        if (hoverIndex != cursor) {
	            hoverIndex = cursor;
	        }

	        // Selected row gets an animated frame
	        if (row == cursor) {
	            if (autoCycle) {
	                // The frame index wraps with % frameCount. The sprite set must report a
	                // non-zero frame count, or this throws.
	                GameHub.instance.sprites.drawFrame(g, 3, animFrame2 % frameCount, 9, y, 0, 0);
	            } else {
	                // half speed
	                GameHub.instance.sprites.drawFrame(g, 4, (animFrame2 >> 1) % frameCount, 9, y, 0, 0);
	            }
	        } else {
	            GameHub.instance.sprites.drawFrame(g, 2, 0, 9, y, 0, 0);
	        }

	        // Render label
	        if (isBlocked(items[row])) {
	            // disabled item look
	            drawText(g, strings[items[row]], x + textOffset, y + 5, 1, 1, 5);
	        } else if (items[row] == 26) {
	            drawText(g, strings[items[row]], x + textOffset, y + 5, 1, 1, 2);
	        } else {
	            // normal item
	            drawText(g, strings[items[row]], x + textOffset, y + 5, 1, 1, 0);
	        }

	        // Step to the next row's Y
	        y += 14 + rowGap;
	    }
	}

	public static void drawGradient() {
	    backBuffer.setClip(0, 0, 176, 220);

	    // Horizontal lines from the bottom up, darkening every two lines
	    for (int i = 0; i < 0; i++) {
	        backBuffer.setColor(0xFFCC44 - (i / 2) * 2827);
	        backBuffer.drawLine(0, 220 - i, 176, 220 - i);
	    }
	}

	/**
	 * Draws a two-pixel octagonal frame whose corners are cut diagonally by thr. The frame spans
	 * ox-1 .. ox+w+thr+1 horizontally and oy-1 .. oy+h+thr+1 vertically, so it extends thr beyond
	 * w and h.
	 */
	public static void drawOutline(int ox, int oy, int w, int h, int thr, int col) {
	    backBuffer.setClip(0, 0, 176, 220);
	    backBuffer.setColor(col);

	    { // top
	        backBuffer.drawLine(ox + thr,        oy,           ox + w,       oy);
	        backBuffer.drawLine(ox + thr + 1,    oy - 1,       ox + w - 1,   oy - 1);

	        backBuffer.drawLine(ox + thr,        oy,           ox,           oy + thr);
	        backBuffer.drawLine(ox + thr - 1,    oy,           ox,           oy + thr - 1);
	    }

	    { // left / bottom
	        backBuffer.drawLine(ox,              oy + thr,     ox,           oy + h);
	        backBuffer.drawLine(ox - 1,          oy + thr + 1, ox - 1,       oy + h - 1);

	        backBuffer.drawLine(ox,              oy + h,       ox + thr,     oy + h + thr);
	        backBuffer.drawLine(ox,              oy + h + 1,   ox + thr - 1, oy + h + thr);
	    }

	    { // right
	        backBuffer.drawLine(ox + w,          oy,           ox + w + thr, oy + thr);
	        backBuffer.drawLine(ox + w + 1,      oy,           ox + w + thr, oy + thr - 1);

	        backBuffer.drawLine(ox + w + thr,    oy + thr,     ox + w + thr, oy + h);
	        backBuffer.drawLine(ox + w + thr + 1,oy + thr + 1, ox + w + thr + 1, oy + h - 1);

	        backBuffer.drawLine(ox + w + thr,    oy + h,       ox + w,       oy + h + thr);
	        backBuffer.drawLine(ox + w + thr,    oy + h + 1,   ox + w + 1,   oy + h + thr);
	    }

	    // bottom
	    backBuffer.drawLine(ox + thr,   oy + h + thr,     ox + w,       oy + h + thr);
	    backBuffer.drawLine(ox + thr + 1, oy + h + thr + 1, ox + w - 1, oy + h + thr + 1);

	    // restore default neutral color
	    backBuffer.setColor(0x545151);
	    backBuffer.setClip(0, 0, 176, 220);
	}

	/**
	 * Fills the same beveled shape as drawOutline and strokes it in the same colour. inset shrinks
	 * the box by 4 px per side, so w and h must exceed 8.
	 */
	public static void fillRoundRect(int ox, int oy, int w, int h, int thr, int col, boolean inset) {
	    // If inset requested, shrink by 4px on all sides
	    if (inset) {
	        ox += 4;
	        oy += 4;
	        w -= 8;
	        h -= 8;
	    }
	    backBuffer.setClip(0, 0, 176, 220);
	    backBuffer.setColor(col);

	    // --- Fill body: two overlapping rects plus the four beveled corners ---
	    backBuffer.fillRect(ox + thr, oy, w - thr, h + thr);
	    backBuffer.fillRect(ox,        oy + thr, w + thr, h - thr);
	    // Corners (top-left, bottom-left, top-right, bottom-right)
	    backBuffer.fillTriangle(ox + thr, oy,          ox,             oy + thr,        ox + thr, oy + thr);
	    backBuffer.fillTriangle(ox,        oy + h,   ox + thr,      oy + h,        ox + thr, oy + h + thr);
	    backBuffer.fillTriangle(ox + w, oy,          ox + w,      oy + thr,        ox + w + thr, oy + thr);
	    backBuffer.fillTriangle(ox + w, oy + h + thr, ox + w, oy + h,        ox + w + thr, oy + h);
	    // --- Outline in the same color, two pixels thick ---
	    backBuffer.drawLine(ox + thr,    oy,   ox + w,    oy);
	    backBuffer.drawLine(ox + thr + 1, oy - 1, ox + w - 1, oy - 1);

	    backBuffer.drawLine(ox + thr,    oy,   ox,           oy + thr);
	    backBuffer.drawLine(ox + thr - 1, oy,  ox,           oy + thr - 1);

	    backBuffer.drawLine(ox,           oy + thr,  ox,     oy + h);
	    backBuffer.drawLine(ox - 1,       oy + thr + 1, ox - 1, oy + h - 1);

	    backBuffer.drawLine(ox,           oy + h, ox + thr,  oy + thr + h);
	    backBuffer.drawLine(ox,           oy + h + 1, ox + thr - 1, oy + thr + h);
	    // Right edge stroke
	    backBuffer.drawLine(ox + w,    oy,             ox + w + thr,          oy + thr);
	    backBuffer.drawLine(ox + w + 1, oy,            ox + w + thr,          oy + thr - 1);

	    backBuffer.drawLine(ox + w + thr,    oy + thr,  ox + w + thr,   oy + h);
	    backBuffer.drawLine(ox + w + thr + 1, oy + thr + 1, ox + w + thr + 1, oy + h - 1);

	    backBuffer.drawLine(ox + w + thr,     oy + h,        ox + w,        oy + h + thr);
	    backBuffer.drawLine(ox + w + thr,     oy + h + 1,    ox + w + 1,    oy + h + thr);
	    // Bottom edge stroke (inset by radius)
	    backBuffer.drawLine(ox + thr,   oy + h + thr,     ox + w,       oy + h + thr);
	    backBuffer.drawLine(ox + thr + 1, oy + h + thr + 1, ox + w - 1, oy + h + thr + 1);

	    // Restore default neutral color
	    backBuffer.setColor(0x545151);
	    backBuffer.setClip(0, 0, 176, 220);
	}

	/**
	 * Beveled box with a coloured body and a border; style 2 uses black, other styles green. Style
	 * 1 also adds a 2 px grey drop shadow offset to the right and below.
	 */
	public static void drawShadowedBox(int ox, int oy, int w, int h, int thr, int col, int style) {
	    backBuffer.setClip(0, 0, 176, 220);

	    // Body in the given color
	    backBuffer.setColor(col);
	    backBuffer.fillRect(ox + thr, oy,              w - thr, h + thr);
	    backBuffer.fillRect(ox,        oy + thr,       w + thr, h - thr);

	    // Four triangles that bevel the corners
	    backBuffer.fillTriangle(ox + thr, oy,              ox,             oy + thr,        ox + thr, oy + thr);
	    backBuffer.fillTriangle(ox,        oy + h,       ox + thr,      oy + h,        ox + thr, oy + h + thr);
	    backBuffer.fillTriangle(ox + w, oy,              ox + w,      oy + thr,        ox + w + thr, oy + thr);
	    backBuffer.fillTriangle(ox + w, oy + h + thr, ox + w, oy + h,        ox + w + thr, oy + h);

	    // Border: black for style 2, green otherwise
	    backBuffer.setColor(style == 2 ? 0x000000 : 0x88C313);

	    backBuffer.drawLine(ox + thr,    oy,           ox + w,       oy);
	    backBuffer.drawLine(ox + thr + 1, oy - 1,      ox + w - 1,   oy - 1);

	    backBuffer.drawLine(ox + thr,    oy,           ox,              oy + thr);
	    backBuffer.drawLine(ox + thr - 1, oy,          ox,              oy + thr - 1);

	    backBuffer.drawLine(ox,           oy + thr,    ox,              oy + h);
	    backBuffer.drawLine(ox - 1,       oy + thr + 1,ox - 1,         oy + h - 1);

	    backBuffer.drawLine(ox,           oy + h,    ox + thr,       oy + thr + h);
	    backBuffer.drawLine(ox,           oy + h + 1,ox + thr - 1,   oy + thr + h);

	    backBuffer.drawLine(ox + w,    oy,           ox + w + thr, oy + thr);
	    backBuffer.drawLine(ox + w + 1, oy,          ox + w + thr, oy + thr - 1);

	    backBuffer.drawLine(ox + w + thr,  oy + thr,       ox + w + thr, oy + h);
	    backBuffer.drawLine(ox + w + thr + 1, oy + thr + 1, ox + w + thr + 1, oy + h - 1);

	    backBuffer.drawLine(ox + w + thr,   oy + h,   ox + w,      oy + h + thr);
	    backBuffer.drawLine(ox + w + thr,   oy + h + 1, ox + w + 1, oy + h + thr);

	    backBuffer.drawLine(ox + thr,   oy + h + thr,      ox + w,   oy + h + thr);
	    backBuffer.drawLine(ox + thr + 1, oy + h + thr + 1, ox + w - 1, oy + h + thr + 1);

	    // Neutral color, also used for the drop shadow
	    backBuffer.setColor(0x545151);

	    if (style == 1) {
	        // Right side of the shadow (two columns)
	        int shadowX = ox + w + 2;
	        int shadowTop = oy;
	        backBuffer.drawLine(shadowX,     shadowTop + 1, shadowX,     shadowTop + h + 2);
	        backBuffer.drawLine(shadowX + 1, shadowTop + 1, shadowX + 1, shadowTop + h + 2);

	        // Bottom side of the shadow (two rows)
	        int shadowLeft = ox + 1;
	        int shadowY = oy + h + 2;
	        backBuffer.drawLine(shadowLeft, shadowY,     shadowLeft + w + 2, shadowY);
	        backBuffer.drawLine(shadowLeft, shadowY + 1, shadowLeft + w + 2, shadowY + 1);
	    }

	    backBuffer.setClip(0, 0, 176, 220);
	}

	/**
	 * Builds the hexagon in polyX[0]/polyY[0], overwriting any previous contents. Vertices are
	 * spaced 60° apart and offsets use 8.8 fixed point, e.g. radius 40 gives x offset 40*222>>8 =
	 * 34 and y offset 40*128>>8 = 20.
	 */
	public static void drawHexChart(byte kind, int cx, int cy, int radius, boolean altLabels) {
	    // --- Hexagon around (cx, cy) with the given radius; vertex 0 at the top, clockwise ---
	    int[] xs = polyX[0];

	    polyX[0][3] = cx;
	    xs[0] = cx;
	    polyY[0][0] = cy - radius;
	    polyX[0][1] = polyX[0][2] = cx + (radius * hexCos >> 8);
	    polyY[0][1] = polyY[0][5] = cy - (radius * hexSin >> 8);
	    polyY[0][2] = polyY[0][4] = cy + (radius * hexSin >> 8);
	    polyY[0][3] = cy + radius;
	    polyX[0][4] = polyX[0][5] = cx - (radius * hexCos >> 8);

	    // --- Labels at the six vertices ---
	    int font = 2;
	    final int PAIRS = 0;
	    final int NUMB = (radius * 32) >> 8;
	    // Top
	    drawText(backBuffer, strings[170 + (altLabels ? 2 : 0)], polyX[0][0], polyY[0][0] - charWidthBase[font] + charWidthTrim[font], font, 2, 4);
	    // Upper right
	    drawText(backBuffer, strings[168], polyX[0][0] + 38 - 4, polyY[0][1] - charWidthBase[font], font, 4, 4);
	    // Lower right
	    drawText(backBuffer, strings[453], polyX[0][0] + 38 - 4, polyY[0][2] + (charWidthBase[font] >> 1), font, 4, 4);
	    // Bottom
	    drawText(backBuffer, strings[171], polyX[0][3], polyY[0][3] + 2, font, 2, 4);
	    // Lower left
	    drawText(backBuffer, strings[454], polyX[0][0] - 38 + 4, polyY[0][4] + 4, font, 1, 4);
	    // Upper left
	    drawText(backBuffer, strings[169 + (altLabels ? 0 : 4)], polyX[0][0] - 38 + 4, polyY[0][5] - charWidthBase[font], font, 1, 4);

	    backBuffer.setColor(0x6B6973);
	    backBuffer.setClip(0, 0, 176, 220);
	    // Fan triangulation from vertex 0 fills the hexagon with four triangles, covering vertices
	    // 1-2 through 4-5.
	    for (int i = 1; i < polyX[0].length - 1; i++) {
	        backBuffer.fillTriangle(polyX[0][0], polyY[0][0], polyX[0][i],
	            polyY[0][i], polyX[0][i + 1], polyY[0][i + 1]);
	    }
	    backBuffer.setColor(0xBFC1BF);
	    // Diagonals between opposite vertices
	    for (int i = 0; i < polyX[0].length >> 1; i++) {
	        backBuffer.drawLine(polyX[0][i], polyY[0][i], polyX[0][i + 3], polyY[0][i + 3]);
	    }
	}

	public static void drawSprite(int x, int y, int size, byte[] data, int offset, int count, int mode) {
	    drawPolygon(x, y, size, data, offset, count, mode, 0xFF6C0C);
	}
}
