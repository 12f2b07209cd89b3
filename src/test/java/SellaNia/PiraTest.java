/*
 * Plays PIRA's level from the launcher and checks movement, walls, the walker, the collectible,
 * deaths, restarts, the exit and a host pause. It presses keys through MicroEmulator's display
 * access and reads or writes the game's statics by reflection. startLevel enters the level from
 * the launcher only when it is not already playing. Before every test it copies the first-seen
 * savedScene back and sets GameCanvas state 24, after which the game plays again at state 1.
 * Positions are in 1/256 px; live actors form a list from firstActive along nextLink, and
 * objectSlots holds each group's slot, or -1 once the group is gone.
 */
package SellaNia;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static SellaNia.Host.*;
import static org.junit.Assert.*;

/**
 * PIRA played from the launcher: its level (src/main/resources/PIRA) runs in GameCanvas, with the
 * player (Level) and the other actors (Actor) joined as the program joins them. Each test starts
 * from the level's start, its scene records as shipped. Groups: 0 player, 1 collectible, 2 walker,
 * 3 checkpoint, 4 exit; the floor's top is y 224; a one-tile wall fills x 224-239, a spike x
 * 608-623, a deep shaft x 704-735.
 */
public class PiraTest
{
	static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, FLOOR = 224;
	/**
	 * Filled on the first startLevel and kept across tests, so every restart goes back to the
	 * shipped record even after play has rewritten the live one.
	 */
	static short[] shipped;

	static Object gc(String name) { return get("PIRA.GameCanvas", name); }

	static void gcSet(String name, Object value)
	{
		// Loads GameCanvas through the MIDlet's class loader, where the running game's statics
		// live, and turns any reflective failure into a test failure.
		try { field(midlet.getClass().getClassLoader().loadClass("PIRA.GameCanvas"), name).set(null, value); }
		catch (Exception e) { throw new AssertionError(e); }
	}

	static int num(Object o, String name) { return ((Number)get(o, name)).intValue(); }

	static Object player() { return gc("player"); }

	/**
	 * posX is in 1/256 px, and the arithmetic shift gives whole pixels: 10240 >> 8 is 40, the
	 * start x.
	 */
	static int px() { return num(player(), "posX") >> 8; }

	static int py() { return num(player(), "posY") >> 8; }

	static int slotOf(int group) { return ((short[])gc("objectSlots"))[group]; }

	/**
	 * The group must still be in the pool: for a group whose slot is -1, the array index throws.
	 */
	static Object actor(int group) { return ((Object[])gc("objects"))[slotOf(group)]; }

	static boolean playing()
	{
		Object current = Display.getDisplay(midlet).getCurrent();
		return current != null && current.getClass().getName().equals("PIRA.GameCanvas") && num(current, "state") == 1;
	}

	/**
	 * 66 ms a frame, about 15 a second; inside this class it hides Host's frames.
	 */
	static void frames(int n) { sleep(66L * n); }

	/** Holds a key on the device for about n frames. */
	static void hold(int key, int n)
	{
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		frames(n);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
	}

	/** Holds a key on the device until the condition holds. */
	static void holdUntil(int key, String what, java.util.function.BooleanSupplier condition)
	{
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		// The key is released in finally, so a timed-out wait leaves no key held for the next
		// test.
		try { await(what, condition, 20000); }
		finally { MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key); }
	}

	/** Puts the standing player at x on the floor. */
	static void place(int x)
	{
		set(player(), "posX", x << 8);
		// posY is left alone, so the player must already stand on the floor; two frames let the
		// loop take the new x.
		frames(2);
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception
	{
		Method m = midlet.getClass().getClassLoader().loadClass("PIRA.GameCanvas").getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	@Before
	public void startLevel()
	{
		start();
		// The level may still be playing from the test before, or the launcher may sit at 4 after
		// the exit test; from the launcher, entry 3 and state 8 start PIRA.
		if (!playing())
		{
			await("the launcher", () -> canvas() != null && (state() == 0 || state() == 4), 90000);
			set(canvas(), "selMenuEntry", 3);
			LauncherTest.enter(8);
			await("PIRA's level", PiraTest::playing, 60000);
		}
		if (shipped == null)
			shipped = ((short[])gc("savedScene")).clone();
		// Copied into the existing array, since the game keeps its own reference to it.
		System.arraycopy(shipped, 0, (short[])gc("savedScene"), 0, shipped.length);
		gcSet("state", 24);
		await("the level's restart", () -> ((Integer)gc("state")).intValue() == 1, 20000);
		await("the player on the floor", () -> py() == FLOOR && num(player(), "mode") == 0, 20000);
	}

	@Test
	public void theLevelStartsWithEveryGroupInThePoolAndThePlayerLastInTheActiveList()
	{
		assertEquals(40, px());
		assertEquals(FLOOR, py());
		assertEquals(0, slotOf(0));
		int[] next = (int[])gc("nextLink");
		int count = 0, last = -1;
		// Walks the active list from firstActive along nextLink until the first negative slot,
		// counting each member and keeping the last one.
		for (int s = ((Integer)gc("firstActive")).intValue(); s >= 0; s = next[s], count++)
			last = s;
		// the five groups and the cursor the player spawns
		assertEquals(6, count);
		assertEquals(0, last);
		for (int g = 1; g < 5; g++)
			assertEquals(g, num(actor(g), "group"));
		assertEquals(Boolean.TRUE, gc("mapReady"));
	}

	@Test
	public void rightHeldRunsAlongTheFloorAndStopsOnRelease()
	{
		holdUntil(RIGHT, "the run", () -> px() >= 50);
		assertEquals(FLOOR, py());
		// The player counts as stopped once x is unchanged over four frames; the poll repeats
		// until then.
		await("the stop", () -> {
			int stopped = px();
			frames(4);
			return stopped == px();
		}, 20000);
	}

	@Test
	public void nearTheWalkerAfterAnAttackTheStanceWalksAtHalfTheRunSpeed()
	{
		place(340);
		hold(FIRE, 2);
		await("the stance", () -> num(player(), "mode") == 1, 20000);
		int x = px();
		holdUntil(RIGHT, "the stance's walk", () -> num(player(), "animState") == 5 && px() > x);
		// a frame's step, in 1/256 px: the run makes about 5 px a frame
		int step = num(player(), "velX");
		// The bounds 64 and 384 are 0.25 and 1.5 px a frame.
		assertTrue("steps " + step, step > 64 && step < 384);
	}

	@Test
	public void upJumpsOffTheFloorAndLandsOnItAgain()
	{
		holdUntil(UP, "the rise", () -> py() < FLOOR - 10);
		await("the landing", () -> py() == FLOOR && num(player(), "mode") == 0, 20000);
		assertTrue(px() > 40);
	}

	@Test
	public void aQuickTapOfTheBackKeyTurnsThePlayerOnce()
	{
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(LEFT);
		// Press and release with no frame between them make a tap; bit 0 of flags turning on marks
		// the turn, and x must stay 40.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(LEFT);
		await("the turn", () -> (num(player(), "flags") & 1) == 1, 20000);
		frames(4);
		assertEquals(40, px());
	}

	@Test
	public void theWallStopsTheRunAndTheFloorHoldsThePlayer()
	{
		place(190);
		// the body's right edge (x + 6) rests against the wall's first column, 224
		holdUntil(RIGHT, "the wall", () -> px() >= 217);
		hold(RIGHT, 8);
		assertEquals(217, px());
		assertEquals(FLOOR, py());
	}

	@Test
	public void aLedgeInTheMapsSecondRowIsFoundByTheScanAhead() throws Exception
	{
		Class<?> actor = midlet.getClass().getClassLoader().loadClass("PIRA.Actor");
		byte[] tiles = (byte[])get("PIRA.Actor", "tileData");
		// Index mapTileW + 5 is column 5 of the map's second row, the same column as index 5 in
		// the first row, which is emptied below so the scan can only find the lower cell.
		int cell = ((Integer)get("PIRA.Actor", "mapTileW")).intValue() + 5;
		byte[] kept = { tiles[5], tiles[cell] };
		tiles[5] = 0;
		tiles[cell] = 11;
		field(actor, "ledgeY").set(null, 0);
		try
		{
			Method scan = actor.getDeclaredMethod("scanAhead", short[].class, int.class, int.class);
			scan.setAccessible(true);
			// a box in the top two rows, moving right, its front edge on column 5
			scan.invoke(null, new short[] { 66, 4, 79, 20 }, 1, 0);
			assertEquals("the ledge's top, row 1", 15 << 8, ((Integer)get("PIRA.Actor", "ledgeY")).intValue());
		}
		finally
		{
			// tileData is the running level's map, so the two cells are put back whatever the
			// assertion did.
			tiles[5] = kept[0];
			tiles[cell] = kept[1];
		}
	}

	@Test
	public void theCollectibleIsTakenFromThePoolAndCountedInTheHud()
	{
		Image buffer = (Image)gc("buffer");
		int[] before = new int[30 * 20], after = new int[30 * 20];
		// The HUD's count is read as the 30 x 20 pixel area at (146, 198) of the game's buffer.
		buffer.getRGB(before, 0, 30, 146, 198, 30, 20);
		int counted = ((Integer)get("PIRA.Level", "reservedCounter")).intValue();
		place(100);
		holdUntil(RIGHT, "the count", () -> ((Integer)get("PIRA.Level", "reservedCounter")).intValue() == counted + 1);
		assertEquals(-1, slotOf(1));
		int[] next = (int[])gc("nextLink");
		Object[] objects = (Object[])gc("objects");
		for (int s = ((Integer)gc("firstActive")).intValue(); s >= 0; s = next[s])
			assertNotEquals(1, num(objects[s], "group"));
		buffer.getRGB(after, 0, 30, 146, 198, 30, 20);
		assertFalse("the HUD's count is redrawn", java.util.Arrays.equals(before, after));
	}

	@Test
	public void theWalkerSeesOnlyAheadAndNear()
	{
		place(460);
		frames(15);
		// The walker's mode stays 1 both with the player behind it at 460 and with the player 220
		// px away at 200.
		assertEquals("behind it", 1, num(actor(2), "mode"));
		place(200);
		frames(15);
		assertEquals("220 px away", 1, num(actor(2), "mode"));
	}

	@Test
	public void theWalkerSeesApproachesAndHits()
	{
		place(320);
		await("the walker's hit", () -> num(player(), "health") == 45, 30000);
		assertTrue(num(actor(2), "posX") >> 8 < 400);
	}

	/** Keeps the walker's blows off the player for a while, so they do not cut its attacks short. */
	static void shield()
	{
		try { field(midlet.getClass().getClassLoader().loadClass("PIRA.Level"), "invulnTicks").set(null, 1000); }
		catch (Exception e) { throw new AssertionError(e); }
	}

	@Test
	public void attacksBeatTheWalker()
	{
		place(392);
		shield();
		// Attacks in 8-frame FIRE holds with 2-frame steps right, until the walker's slot is -1 or
		// 60 s pass; the assertion after the loop turns a timeout into a failure.
		for (long end = System.currentTimeMillis() + 60000; slotOf(2) >= 0 && System.currentTimeMillis() < end; )
		{
			hold(FIRE, 8);
			hold(RIGHT, 2);
			frames(2);
		}
		assertEquals(-1, slotOf(2));
	}

	@Test
	public void aHitOnTheWalkerPlaysItsTrackOnlyWhenTheLauncherSoundIsOn()
	{
		gcSet("track", null);
		place(392);
		shield();
		setLauncherSound(false);
		hold(FIRE, 8);
		await("the hit", () -> num(actor(2), "health") < 16, 20000);
		assertNull(gc("track"));
		setLauncherSound(true);
		for (long end = System.currentTimeMillis() + 60000; gc("track") == null && System.currentTimeMillis() < end; )
		{
			frames(2);
			hold(FIRE, 8);
		}
		// Sound is switched off before the assertion, so a failure still leaves later tests
		// silent.
		setLauncherSound(false);
		assertNotNull(gc("track"));
	}

	static void setLauncherSound(boolean on)
	{
		try { field(midlet.getClass(), "ready").set(null, on); }
		catch (IllegalAccessException e) { throw new AssertionError(e); }
	}

	@Test
	public void theSpikeKillsAndPlayRestartsFromTheCheckpoint()
	{
		place(500);
		// Running right from 500 passes the checkpoint before the spike at 608, so after this
		// death the restart is at the checkpoint's x 520.
		holdUntil(RIGHT, "the spike", () -> num(player(), "animState") == 39 && num(player(), "health") == 0);
		assertEquals("the checkpoint is used up", -1, slotOf(3));
		await("the restart", () -> num(player(), "health") == 60, 20000);
		assertEquals(520, px());
		assertEquals(FLOOR, py());
	}

	@Test
	public void aLongFallKillsAndPlayRestartsFromTheStart()
	{
		place(680);
		holdUntil(RIGHT, "the death", () -> num(player(), "animState") == 39);
		assertTrue("fell to " + py(), py() > 400);
		await("the restart", () -> num(player(), "health") == 60, 20000);
		// No checkpoint was taken in this test, so the restart goes back to the start x 40.
		assertEquals(40, px());
	}

	@Test
	public void theExitEndsTheModuleAndTheLauncherShowsState4()
	{
		place(860);
		// animState 139 is the exit's animation; the launcher then comes back at state 4, which
		// startLevel accepts for the next test.
		holdUntil(RIGHT, "the exit's animation", () -> num(player(), "animState") == 139);
		await("the launcher", () -> canvas() != null && state() == 4, 20000);
		assertEquals(Boolean.TRUE, gc("gameOver"));
		assertNull(get("PIRA.AppController", "instance"));
		await("the launcher's canvas shown", () -> Display.getDisplay(midlet).getCurrent().getClass().getName().equals("SellaNia.GameCanvas"), 20000);
	}

	@Test
	public void angleAndVectorMathsAsDrawChainUsesThem() throws Exception
	{
		// angleOf's results put a quarter turn at 64, so a full turn is 256, and (-10, -10), at
		// 225 degrees, gives 160.
		Class<?>[] ints = { int.class, int.class };
		assertEquals(0, call("angleOf", ints, 10, 0));
		assertEquals(64, call("angleOf", ints, 0, 10));
		assertEquals(160, call("angleOf", ints, -10, -10));
		assertEquals(-100, call("sinScale", ints, 100, 128));
		assertEquals(70, call("cosScale", ints, 100, 32));
		Class<?>[] boxes = { short[].class, short[].class };
		// Boxes that share only the corner (10, 10) overlap, so edges count as inside; a one-pixel
		// gap at x 11 does not overlap.
		assertEquals(true, call("rectsOverlap", boxes, new short[] { 0, 0, 10, 10 }, new short[] { 10, 10, 20, 20 }));
		assertEquals(false, call("rectsOverlap", boxes, new short[] { 0, 0, 10, 10 }, new short[] { 11, 0, 20, 10 }));
	}

	static int count() { return ((Integer)get("PIRA.Level", "reservedCounter")).intValue(); }

	/** The HUD's count as drawn, read twice a frame apart until the two reads agree. */
	static int[] hudCount()
	{
		Image buffer = (Image)gc("buffer");
		int[][] read = new int[2][30 * 20];
		// Two reads a frame apart must match, so a read taken while the count is being redrawn is
		// retried.
		await("a steady HUD", () ->
		{
			buffer.getRGB(read[0], 0, 30, 146, 198, 30, 20);
			frames(1);
			buffer.getRGB(read[1], 0, 30, 146, 198, 30, 20);
			return java.util.Arrays.equals(read[0], read[1]);
		}, 20000);
		return read[0];
	}

	@Test
	public void afterTakeDieAndRestartTheHudShowsTheCountOfTheRestartRecord()
	{
		int counted = count();
		place(500);
		holdUntil(RIGHT, "the checkpoint", () -> slotOf(3) == -1);
		int[] recorded = hudCount();
		place(100);
		holdUntil(RIGHT, "the collectible", () -> count() == counted + 1);
		assertFalse("the HUD's count rose", java.util.Arrays.equals(recorded, hudCount()));
		place(680);
		holdUntil(RIGHT, "the fall", () -> num(player(), "animState") == 39);
		// The restart puts the collectible back (slot 1 is no longer -1) and the player at 520,
		// and both the count and the HUD must match what the checkpoint recorded, not the later
		// take.
		await("the restart at the checkpoint", () -> slotOf(1) >= 0 && px() == 520 && num(player(), "health") == 60, 20000);
		assertEquals(counted, count());
		assertArrayEquals(recorded, hudCount());
	}

	@Test
	public void whileTheHostPausesTheMidletThePlayerAndTheWalkerStayPutUntilStartApp() throws Exception
	{
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		place(300);
		int walker = num(actor(2), "posX") >> 8;
		access.getDisplayAccess().keyPressed(RIGHT);
		try
		{
			await("the run and the walker's approach", () -> px() > 310 && num(actor(2), "posX") >> 8 < walker, 20000);
			access.pauseApp();
			// Waiting for the game thread to leave RUNNABLE lets a frame already under way finish
			// before the positions are read.
			await("the frame in flight", () -> ((Thread)gc("thread")).getState() != Thread.State.RUNNABLE, 20000);
			int x = px(), y = py(), wx = num(actor(2), "posX"), wy = num(actor(2), "posY");
			// what is tested: fifteen frames' time with the host's pause on
			sleep(1000);
			assertEquals(x, px());
			assertEquals(y, py());
			assertEquals(wx, num(actor(2), "posX"));
			assertEquals(wy, num(actor(2), "posY"));
			access.startApp();
			await("the loop going on", () -> px() != x || num(actor(2), "posX") != wx, 20000);
		}
		finally
		{
			// startApp and the key release run again in finally, so a failed check does not leave
			// the game paused or RIGHT held; on success startApp runs twice.
			access.startApp();
			access.getDisplayAccess().keyReleased(RIGHT);
		}
	}
}
