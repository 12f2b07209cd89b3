package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: match clock, camera control and the wrapped tile back-buffer.
public class GameCanvas extends Canvas implements Runnable {
	public static int cameraX;

	public static int cameraY2;

	public static long perf = 0L;

	public static int anchorTime = 0;

	private static Graphics screenGraphics;

	static int menuIndex;

	static int counter2;

	public static int cameraX3;

	public static int cameraY3;

	private static Image bannerImage3;

	private static Image cursorImage5;

	private static Image boxImage;

	private static Image cursorImage2;

	public static Image iconLeft;

	public static Image background;

	static byte[][][] playerFrames;

	public static int panelHeight;

	public static byte difficulty = 0;

	public static boolean closeOnExit = false;

	public static int selectedIndex = -1;

	public static int phase;

	private static long playTimeMs;

	public static long elapsedMs;

	private static long lastClockMs;

	public static int minutes;

	public static int seconds;

	public static int averageTime;

	public static int hitCount;

	public static int bestMinutes;

	public static int bestSeconds;

	private static int dashTicks;

	private static boolean dashing;

	private static boolean eventFired;

	private static boolean hasCursor;

	private static int climbTicks;

	private static int climbSpeed;

	protected static int cursorX2;

	protected static int cursorY2;

	private static int cloudX;

	private static int cloudY;

	private static int cameraMode;

	private static boolean bossTimer;

	private static boolean bossAlive;

	private static Sprite target;

	private static boolean bossVisible;

	private static int bossX;

	private static int bossY;

	private static int bossHealth;

	private static int bossTicks;

	private static int bossPhase;

	private static int bossDir;

	private static int bossShots;

	public static boolean atTarget;

	public static int followFrames;

	public static boolean dirtyFlag;

	static byte[] decodedBlock;

	// 192x240 wrapped buffer holding the map tiles around the view.
	static Image backBuffer;

	// The Graphics context of backBuffer, used by redrawTiles.
	static Graphics backBuffer2;

	// Tileset of the lower map layer (5 tiles per row).
	static Image imgCard;

	// Tileset of the upper map layer (8 tiles per row).
	static Image flashImage;

	// Tile bounds currently painted into backBuffer.
	private static int dropX;

	private static int dropY;

	private static int dropSpeed;

	private static int dropTicks;

	// Forces a full back-buffer redraw on the next drawVisibleTiles call.
	static boolean hasDropped;

	static int frameWidth;

	static int chunkCount;

	static short[] blockFlags = new short[4784];

	public static int gamemode;

	private static int matchDurationMs = 300000;

	private static boolean extraTime;

	public static int scrollOffsetA;

	public static int scrollOffsetB;

	public static boolean playerTurn = true;

	public static boolean autoSave;

	// Whether the left side is ahead; with extraTime the scroll offsets are added and
	// a tie is decided by playerTurn.
	public static boolean isSideAhead() {
		// Phase 99 compares with scroll offsets added but has no tie rule, so a tie returns false.
		if (phase == 99) {
			return extraTime ? GameState.left.position + scrollOffsetA > GameState.right.position + scrollOffsetB
					: GameState.left.position > GameState.right.position;
		}
		return !extraTime && GameState.left.position > GameState.right.position
				|| extraTime && (GameState.left.position + scrollOffsetA > GameState.right.position + scrollOffsetB
						|| (GameState.left.position + scrollOffsetA == GameState.right.position + scrollOffsetB
								&& (playerTurn && scrollOffsetA > GameState.right.position
										|| !playerTurn && GameState.left.position > scrollOffsetB)));
	}

	private static void startRound() {
		phase++;
		now:
		elapsedMs = 0L;
		// Phase 2 starts at 45 minutes and phase 4 at 15 minutes; each later half of a pair
		// continues the earlier one's clock.
		minutes = (phase == 2) ? 45 : ((phase == 4) ? 15 : 0);
		seconds = 0;
		dashing = false;
		eventFired = false;
		hasCursor = false;
		dashTicks = 0;
		// Added time is 2-3 minutes for phase 1 and 2-5 otherwise; hitCount is the minute at which
		// the half ends including it.
		bestMinutes = randomRange(2, (phase == 1) ? 3 : 5);
		bestSeconds = 0;
		hitCount = ((phase <= 2) ? 45 : 15) + bestMinutes;
	}

	private static void updateMatchClock() {
		// The clock only runs in normal play; otherwise keep lastClockMs current.
		if (anchorTime == 1 || GameState.panelHeight != 0) {
			lastClockMs = System.currentTimeMillis();
		} else {
			if (gamemode == 2 || gamemode == 6)
				return;
			if (phase == 99)
				return;
			if (!eventFired) {
				// matchDurationMs of real time make 5400 game seconds (90 minutes).
				long ms = System.currentTimeMillis();
				elapsedMs += ms - lastClockMs;
				playTimeMs += ms - lastClockMs;
				// playTimeMs keeps growing across rounds, unlike elapsedMs which startRound
				// resets; 90 real seconds of total play ends the game via shutdown.
				if (playTimeMs / 1000L >= 90L) {
					closeOnExit = true;
					GameCanvas.shutdown();
				}
				lastClockMs = ms;
				// Worked example: with matchDurationMs 300000, 150000 ms elapsed gives
				// 5400*150000/300000 = 2700 game seconds, i.e. 45:00.
				seconds = (int) (5400L * elapsedMs / matchDurationMs);
				minutes = seconds / 60;
				seconds %= 60;
			}
			// Past the regular length of the half, count down the remaining added time.
			if (minutes >= ((phase <= 2) ? 45 : 15)) {
				dashing = true;
				bestMinutes = hitCount - minutes;
				int prev = bestSeconds;
				// Seconds count down from 60 to 0; at seconds == 0 the whole minute is still left,
				// so one minute is added back.
				bestSeconds = (60 - seconds) % 60;
				if (bestSeconds == 0) {
					bestMinutes += 1;
				}
				// Clamped so the added-time display never shows a negative value.
				if (bestMinutes <= 0) {
					bestSeconds = 0;
					bestMinutes = 0;
				}
			}
			// The end-of-half event fires only when the player's position allows it.
			if (minutes >= hitCount) {
				boolean onGoal = false;
				if (Sprite.player.worldX <= 67584 && Sprite.player.worldX >= -67584) {
					onGoal = true;
				} else if (Sprite.player.worldX > 67584) {
					if (Unit.leftUnit != null && GameState.slots[Unit.leftUnit.sprite.typeId].flipped == false
							&& Unit.rightUnit != null
							&& GameState.slots[Unit.rightUnit.sprite.typeId].flipped == false)
						onGoal = true;
					else if (GameState.panelHeight != 0 && GameState.panelHeight == 3) {
						if (GameState.slots[Unit.leftUnit.slot].flipped == false)
							onGoal = true;
					}
				} else if (Sprite.player.worldX < -67584) {
					if (Unit.leftUnit != null && GameState.slots[Unit.leftUnit.sprite.typeId].flipped == true
							&& Unit.rightUnit != null
							&& GameState.slots[Unit.rightUnit.sprite.typeId].flipped == true)
						onGoal = true;
					else if (GameState.panelHeight != 0 && GameState.panelHeight == 3) {
						if (GameState.slots[GameState.activeSlot].flipped == true)
							onGoal = true;
					}
				}
				if (onGoal) {
					if (Unit.leftUnit == null && Unit.pendingUnit == null
							|| (Unit.leftUnit != null && Unit.leftUnit.state != 13)) {
						if (autoSave) {
							GameCanvas.adjustDirection();
						}
						GameState.triggerEvent(9, GameState.eventId, Sprite.player.worldX, Sprite.player.worldY);
						eventFired = true;
					}
				}
				// From here the clock is pinned to the end of added time, so the event test
				// repeats every tick until it fires.
				minutes = hitCount;
				seconds = 0;
			}
			// Later halves show minutes offset from 45 or 15, so the displayed time continues from
			// the previous half.
			if (phase == 2) {
				minutes += 45;
			} else if (phase == 4) {
				minutes += 15;
			}
			// Repaint the timer only when the shown value moved far enough.
			if (seconds > averageTime + 14 || seconds == 0 || seconds + 14 < averageTime) {
				paintTimer();
				averageTime = seconds;
			}
			// Cells advance only during the first 15 seconds of each minute.
			if (seconds < 15) {
				if (gamemode == 4) {
					GameState.right.extraCell.advance(minutes);
					return;
				}
				for (int i = 10; i >= 0; i--) {
					boolean lowLeft = gamemode == 6 && GameState.sceneTime >= 33 && !GameState.left.cells[i].idle;
					if (!lowLeft) {
						GameState.left.cells[i].advance(minutes);
					}
					if (gamemode != 2 && (gamemode != 6 || i == 0 || GameState.panelHeight != 0
							|| GameState.sceneTime >= 33 && i == 9)) {
						GameState.right.cells[i].advance(minutes);
					} else if (i == 0) {
						GameState.right.extraCell.advance(minutes);
					}
				}
			}
		}
	}

	private static void updateFrame() {
		for (int i = Sprite.spriteCount - 1; i >= 0; i--) {
			Sprite s = Sprite.sprites[i];
			if (s.spriteState == 0) {
				s.update();
			}
		}
		Unit.updateAll();
		if (GameState.isFinished()) {
			Sprite.player.refresh();
			return;
		}
		GameState.tick();
		GameState.left.update();
		GameState.right.update();
		for (int i = 10; i >= 0; i--) {
			boolean holdLeft = gamemode == 6 && GameState.sceneTime >= 33 && !GameState.left.cells[i].idle
					&& GameState.sceneTime != 40;
			if (!holdLeft) {
				GameState.left.cells[i].animate();
			}
			if (gamemode != 2 && (gamemode != 6 || i == 0 || GameState.panelHeight != 0
					|| GameState.sceneTime >= 33 && i == 9
					|| GameState.showDigits && (i == 10 || i == 9 || i == 8))) {
				GameState.right.cells[i].animate();
			} else if (i == 0) {
				GameState.right.extraCell.animate();
			}
		}
		Sprite.player.refresh();
	}

	// Hands the camera back to automatic target selection.
	public static void setCameraFollow(boolean follow) {
		cameraMode = 0;
		bossAlive = follow;
	}

	// Pans to a point, then follows the given sprite once the point has been held for
	// the given number of frames.
	public static void followTargetFor(boolean follow, Sprite t, int x, int y, boolean flag, int speed, int frames) {
		target = t;
		followFrames = frames;
		panToDirection(follow, x, y, speed, -1);
		bossTimer = true;
	}

	// Follows the given sprite with no time limit.
	public static void followSprite(boolean follow, Sprite t, boolean visible) {
		cameraMode = 1;
		bossAlive = follow;
		target = t;
		bossVisible = visible;
	}

	// Sets up a linear, speed-limited pan from the current camera position to the given
	// point, shifted by the given direction (-1 for none).
	public static void panToDirection(boolean follow, int x, int y, int speed, int dir) {
		switch (dir) {
			case 0 :
				x -= 29;
				y -= 20;
				break;
			case 1 :
				y -= 20;
				break;
			case 2 :
				x += 29;
				y -= 20;
				break;
			case 3 :
				x += 29;
				break;
			case 4 :
				x += 29;
				y += 20;
				break;
			case 5 :
				y += 20;
				break;
			case 6 :
				x -= 29;
				y += 20;
				break;
			case 7 :
				x -= 29;
				break;
		}

		cameraMode = 2;
		bossAlive = follow;
		bossTimer = false;
		// Nothing to set up if the target point is unchanged.
		if (bossX != x - 88 || bossY != y - 110) {
			bossX = x - 88;
			bossY = y - 110;
			// Clamped to the scrollable range so the pan never aims outside the map.
			bossX = clamp(bossX, 0, climbTicks);
			bossY = clamp(bossY, 0, climbSpeed);
			// Per-step deltas in 8.8 fixed point.
			int absX = Math.abs(bossX - cursorX2);
			int absY = Math.abs(bossY - cursorY2);
			// With one axis at zero the other gets the full speed; otherwise the longer axis gets
			// the speed and the shorter one is scaled so both arrive together. Example: absX 100,
			// absY 50, speed 4 give steps of 1024 and 512 (4.0 and 2.0 px).
			if (absX == 0 || absY == 0) {
				bossHealth = clamp(speed, 0, absX) << 8;
				bossTicks = clamp(speed, 0, absY) << 8;
			} else if (absX > absY) {
				bossHealth = clamp(speed, 0, absX) << 8;
				bossTicks = ((bossHealth * absY) / absX);
			} else {
				bossTicks = clamp(speed, 0, absY) << 8;
				bossHealth = ((bossTicks * absX) / absY);
			}

			if (bossX < cursorX2) {
				bossHealth = -bossHealth;
			}

			if (bossY < cursorY2) {
				bossTicks = -bossTicks;
			}

			// Start of the pan.
			bossPhase = 1;
			bossDir = cursorX2;
			bossShots = cursorY2;
		}
	}

	public static void updateCamera(boolean snap) {
		// A pending follow request forces one snap, so mode changes jump rather than pan.
		if (bossAlive) {
			snap = true;
			bossAlive = false;
		}
		if (cameraMode == 0) {
			if ((Unit.leftUnit != null && (Unit.unitCount > 2 || GameState.panelHeight != 0))
					|| Unit.pendingUnit != null) {
				if (Unit.leftUnit != null) {
					target = Unit.leftUnit;
				} else {
					target = Unit.pendingUnit;
				}

				bossVisible = true;
			} else {
				target = Sprite.player;
				bossVisible = false;
			}
		}

		if (cameraMode == 0 || cameraMode == 1) {
			int tx = target.worldX;
			int ty = target.worldY;
			if (cameraMode == 0) {
				if (GameState.panelHeight == 0) {
					ty = clamp(ty, -0x14A00, 0x14A00);
				} else if (GameState.panelHeight == 5) {
					ty = clamp(ty, -0x14A00, 0x14A00);
				}

				// In panel mode 3 the camera is left where it is.
				if (GameState.panelHeight == 3) {
					return;
				}

				// Set when the vertical clamp moved the followed point.
				if (ty == target.worldY && tx == target.worldX) {
					dirtyFlag = false;
				} else {
					dirtyFlag = true;
				}
			}
			toIsoScreen(tx, ty, 0);
			bossHealth = cameraX - target.focusX;
			bossTicks = cameraY2 - target.focusY;
			// Top-left corner that centres the target on the 176x220 screen.
			bossX = cameraX - 88;
			bossY = cameraY2 - 110;
			// Shift the view ahead of the unit in the direction it faces.
			if (bossVisible && dirtyFlag == false) {
				Unit unit = (Unit) target;
				switch (unit.facing) {
					case 0 :
						bossX -= 29;
						bossY -= 20;
						break;
					case 1 :
						bossY -= 20;
						break;
					case 2 :
						bossX += unit.sprite.flipped ? 29 : 0;
						bossY -= unit.sprite.flipped ? 20 : 0;
						break;
					case 3 :
						bossX += unit.sprite.flipped ? 29 : 0;
						break;
					case 4 :
						bossX += 29;
						bossY += 20;
						break;
					case 5 :
						bossY += 20;
						break;
					case 6 :
						bossX -= unit.sprite.flipped ? 0 : 29;
						bossY += unit.sprite.flipped ? 0 : 20;
						break;
					case 7 :
						bossX -= unit.sprite.flipped ? 0 : 29;
						break;
				}
			}
		}
		// Jump straight to the target point.
		if (snap) {
			hasDropped = true;
			cursorX2 = bossX;
			cursorY2 = bossY;
			cloudX = 0;
			cloudY = 0;
		}
		// Linear pan towards the target point.
		else if (cameraMode == 2) {
			atTarget = false;
			int nextX = bossDir + ((bossHealth * bossPhase) >> 8);
			int nextY = bossShots + ((bossTicks * bossPhase) >> 8);

			// The next step would pass the target, so stop on it.
			if (segmentCrossesLine(bossX, bossY, cursorX2, cursorY2, nextX, nextY)) {
				cursorX2 = bossX;
				cursorY2 = bossY;
			} else if (cursorX2 == bossX && cursorY2 == bossY) {
				atTarget = true;

				// followTargetFor holds the target point for followFrames frames, then switches to
				// following the target sprite.
				if (bossTimer && --followFrames <= 0) {
					cameraMode = 1;
					bossTimer = false;

					if (GameState.panelHeight == 1) {
						bossAlive = true;
					}
				}
			} else {
				cursorX2 = nextX;
				cursorY2 = nextY;
				bossPhase++;
			}
		}
		// Damped follow.
		else {
			int deltaX = bossX - cursorX2;
			int deltaY = bossY - cursorY2;

			int stepX = dampStep(deltaX, bossHealth);
			int stepY = dampStep(deltaY, bossTicks);

			// Never reverse the direction of the previous step.
			if ((cloudX > 0 && stepX < 0) || (cloudX < 0 && stepX > 0)) {
				stepX = 0;
			}

			if ((cloudY > 0 && stepY < 0) || (cloudY < 0 && stepY > 0)) {
				stepY = 0;
			}

			cursorX2 += stepX;
			cursorY2 += stepY;
			cloudX = stepX;
			cloudY = stepY;
		}

		// Applied after every mode so neither snap nor follow can leave the map bounds.
		cursorX2 = clamp(cursorX2, 0, climbTicks);
		cursorY2 = clamp(cursorY2, 0, climbSpeed);
		if (cursorX2 < 503) {
			Sprite.camera.focusX = 95;
			Sprite.camera.focusY = 816;
		} else if (cursorX2 < 1175) {
			Sprite.camera.focusX = 913;
			Sprite.camera.focusY = 1090;
		} else if (cursorX2 < 1848) {
			Sprite.camera.focusX = 1440;
			Sprite.camera.focusY = 366;
		} else {
			Sprite.camera.focusX = 2258;
			Sprite.camera.focusY = 640;
		}
	}

	// Limits a step to the given speed, plus 1 or 2 depending on the remaining distance.
	private static int dampStep(int delta, int limit) {
		if (Math.abs(delta) > Math.abs(limit)) {
			// Example: delta 30, limit 4 gives a step of 6; delta 10, limit 4 gives 5, so the
			// camera slightly outruns a moving target.
			delta = ((delta < 0 ? -1 : 1) * (((Math.abs(delta) < 16) ? 1 : 2) + Math.abs(limit)));
		}

		return delta;
	}

	static void createBackBuffer() {
		backBuffer = Image.createImage(192, 240);
		backBuffer2 = backBuffer.getGraphics();
	}

	// Brings the back-buffer up to date for the view at (px, py) and copies the visible
	// 176x220 area to the screen, splitting it where the buffer wraps.
	static void drawVisibleTiles(int px, int py) {
		int tileX0 = px >> 4;
		int tileY0 = py >> 4;
		int tileX1 = (px + 176) >> 4;
		int tileY1 = (py + 220) >> 4;
		// After a snap the whole view is redrawn, since the buffer no longer matches any earlier
		// tile range.
		if (hasDropped) {
			hasDropped = false;
			redrawTiles(tileX0, tileY0, tileX1, tileY1);
			dropX = tileX0;
			dropY = tileY0;
			dropSpeed = tileX1;
			dropTicks = tileY1;
		} else {
			// Only the columns and rows that came into view are drawn.
			if (dropX != tileX0 || dropSpeed != tileX1) {
				int startX, endX;
				// Moving right or down draws only the new trailing columns or rows; otherwise only
				// the new leading ones. A jump wider than the buffer needs hasDropped instead.
				if (dropX < tileX0 || dropSpeed < tileX1) {
					startX = dropSpeed + 1;
					endX = tileX1;
				} else {
					startX = tileX0;
					endX = dropX - 1;
				}

				redrawTiles(startX, tileY0, endX, tileY1);
				dropX = tileX0;
				dropSpeed = tileX1;
			}

			if (dropY != tileY0 || dropTicks != tileY1) {
				int startY, endY;
				if (dropY < tileY0 || dropTicks < tileY1) {
					startY = dropTicks + 1;
					endY = tileY1;
				} else {
					startY = tileY0;
					endY = dropY - 1;
				}

				redrawTiles(tileX0, startY, tileX1, endY);
				dropY = tileY0;
				dropTicks = tileY1;
			}
		}
		// The view can straddle the buffer's wrap edge; 192 and 240 exceed the 176x220 screen by
		// one 16px tile so the start and end tiles of a view always fit without overlapping.
		int clipX = px % 192;
		int clipY = py % 240;
		int clipX2 = (px + 176) % 192;
		int clipY2 = (py + 220) % 240;
		// Up to four blits: when the right or bottom edge wrapped past the buffer edge, the view
		// is split into pieces taken from both ends of the buffer.
		if (clipX2 > clipX) {
			if (clipY2 > clipY) {
				blitBuffer(clipX, clipY, 176, 220, 0, 0);
			} else {
				blitBuffer(clipX, clipY, 176, 220 - clipY2, 0, 0);
				blitBuffer(clipX, 0, 176, clipY2, 0, 220 - clipY2);
			}
		} else if (clipY2 > clipY) {
			blitBuffer(clipX, clipY, 176 - clipX2, 220, 0, 0);
			blitBuffer(0, clipY, clipX2, 220, 176 - clipX2, 0);
		} else {
			blitBuffer(clipX, clipY, 176 - clipX2, 220 - clipY2, 0, 0);
			blitBuffer(clipX, 0, 176 - clipX2, clipY2, 0, 220 - clipY2);
			blitBuffer(0, clipY, clipX2, 220 - clipY2, 176 - clipX2, 0);
			blitBuffer(0, 0, clipX2, clipY2, 176 - clipX2, 220 - clipY2);
		}
		screenGraphics.setClip(0, 0, 176, 220);
	}

	// Draws both map layers of the given tile rectangle into the wrapped back-buffer.
	private static void redrawTiles(int x0, int y0, int x1, int y1) {
		// The map is 144 tiles wide.
		int idx = y0 * 144 + x0;
		// After the inner loop idx is at x1+1; adding skip moves it to x0 on the next row of the
		// 144-wide map.
		int skip = 143 - x1 + x0;
		// Tile rows and columns map into the buffer modulo its size, matching the wrapped source
		// offsets in drawVisibleTiles.
		int dy = (y0 << 4) % 240;
		int dx = (x0 << 4) % 192;
		// Byte length of one transform bit plane.
		int pitch = 1278;
		for (int y = y0; y <= y1; y++) {
			int px = dx;
			for (int x = x0; x <= x1; x++) {
				byte tileA = decodedBlock[idx];
				// The upper layer is stored 10224 bytes (144x71 tiles) after the lower; the
				// transform bit planes follow at 20448.
				byte tileB = decodedBlock[10224 + idx];
				// Two bit planes per layer select each tile's drawing transform.
				byte handMask1 = decodedBlock[20448 + (idx >> 3)];
				byte handMask2 = decodedBlock[20448 + (idx >> 3) + pitch + 1];
				byte auraMask1 = decodedBlock[20448 + (idx >> 3) + pitch * 2 + 2];
				byte auraMask2 = decodedBlock[20448 + (idx >> 3) + pitch * 3 + 3];
				// Lower layer.
				if (tileA != (byte) 0xFF) {
					int frame = SpriteSheet.selectFrame((handMask1 & (1 << (idx % 8))) != 0,
							(handMask2 & (1 << (idx % 8))) != 0);
					int rowA = (tileA & 0xFF) / 5;
					int cx = ((tileA & 0xFF) - (rowA * 5)) << 4;
					int cy = rowA << 4;
					backBuffer2.setClip(px, dy, 16, 16);
					if (frame == 0)
						backBuffer2.drawImage(imgCard, px - cx, dy - cy, 0);
					else
						backBuffer2.drawRegion(imgCard, cx, cy, 16, 16, frame, px, dy, 0);
				}
				// Upper layer.
				if (tileB != (byte) 0xFF) {
					int frame = SpriteSheet.selectFrame((auraMask1 & (1 << (idx % 8))) != 0,
							(auraMask2 & (1 << (idx % 8))) != 0);
					int rowB = (tileB & 0xFF) / 8;
					int ax = ((tileB & 0xFF) - (rowB * 8)) << 4;
					int ay = rowB << 4;
					backBuffer2.setClip(px, dy, 16, 16);
					if (frame == 0)
						backBuffer2.drawImage(flashImage, px - ax, dy - ay, 0);
					else
						backBuffer2.drawRegion(flashImage, ax, ay, 16, 16, frame, px, dy, 0);
				}
				px += 16;
				if (px >= 192) {
					px -= 192;
				}
				idx++;
			}

			idx += skip;
			dy += 16;
			if (dy >= 240) {
				dy -= 240;
			}
		}
	}

	// Copies a rectangle of the back-buffer to the given screen position.
	private static void blitBuffer(int srcX, int srcY, int w, int h, int dstX, int dstY) {
		// Panel mode 15 restricts drawing to the band between y 24 and 196.
		if (GameState.panelHeight == 15) {
			screenGraphics.setClip(0, 24, 176, 172);
		} else {
			screenGraphics.setClip(0, 0, 176, 220);
		}

		screenGraphics.clipRect(dstX, dstY, w, h);
		screenGraphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 0);
	}

	// Builds the eight icon frames from the icon sheets and installs them.
	static void loadIcons() {
		// Each frame is pixels followed by width, height and flag; the 3-element frames are empty
		// 0x0 entries.
		int[][] frames = new int[8][];
		frames[0] = new int[3];
		frames[0][0] = 0;
		frames[0][1] = 0;
		frames[0][2] = 1;
		frames[1] = new int[133];
		frames[1][130] = 13;
		frames[1][131] = 10;
		frames[1][132] = 1;
		cursorImage5.getRGB(frames[1], 0, 13, 0, 0, 13, 10);
		frames[1] = scaleImage(frames[1], 26);
		frames[2] = new int[3];
		frames[2][0] = 0;
		frames[2][1] = 0;
		frames[2][2] = 1;
		if (iconLeft == null) {
			frames[3] = new int[133];
			frames[3][130] = 13;
			frames[3][131] = 10;
			frames[3][132] = 1;
			cursorImage5.getRGB(frames[3], 0, 13, 0, 0, 13, 10);
			frames[3] = scaleImage(frames[3], 26);
		} else {
			frames[3] = new int[603];
			frames[3][600] = 30;
			frames[3][601] = 20;
			frames[3][602] = 1;
			iconLeft.getRGB(frames[3], 0, 30, 0, 0, 30, 20);
		}
		frames[4] = new int[3];
		frames[4][0] = 0;
		frames[4][1] = 0;
		frames[4][2] = 1;
		frames[5] = new int[133];
		frames[5][130] = 13;
		frames[5][131] = 10;
		frames[5][132] = 1;
		cursorImage5.getRGB(frames[5], 0, 13, 0, 10, 13, 10);
		frames[5] = scaleImage(frames[5], 26);
		frames[6] = new int[3];
		frames[6][0] = 0;
		frames[6][1] = 0;
		frames[6][2] = 1;
		if (background == null) {
			frames[7] = new int[133];
			frames[7][130] = 13;
			frames[7][131] = 10;
			frames[7][132] = 1;
			cursorImage5.getRGB(frames[7], 0, 13, 0, 10, 13, 10);
			frames[7] = scaleImage(frames[7], 26);
		} else {
			frames[7] = new int[603];
			frames[7][600] = 30;
			frames[7][601] = 20;
			frames[7][602] = 1;
			background.getRGB(frames[7], 0, 30, 0, 0, 30, 20);
		}
		decodeFrames(frames);
		setFrame(0, 2);
	}

	// Nearest-neighbour scale of a frame (pixels followed by width, height and flag) to a
	// new width, keeping the aspect ratio.
	static int[] scaleImage(int[] pixels, int newWidth) {
		// setFrameSize sets frameWidth and chunkCount from the trailer; they are static, so calls
		// must not overlap.
		setFrameSize(pixels);
		// 8.8 fixed-point source step; example 13 to 26 wide gives stepX 128, so each source pixel
		// is doubled and height 10 becomes 20.
		int stepX = (frameWidth << 8) / newWidth;
		int w = newWidth;
		int h = (chunkCount << 8) / stepX;
		int[] out = new int[w * h + 3];
		out[w * h] = w;
		out[w * h + 1] = h;
		out[w * h + 2] = pixels[pixels.length - 1];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				out[x + y * w] = pixels[((x * stepX) >> 8) + (((y * stepX) >> 8) * frameWidth)];
			}
		}
		return out;
	}

}
