package SellaNia;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static SellaNia.BubaTest.*;
import static SellaNia.Host.*;
import static SellaNia.LauncherTest.*;
import static org.junit.Assert.*;

/**
 * BUBA played as the launcher starts it: new game, stage map, level grid, loader, intro, play of
 * level 107 (three rows of colours 0 to 3 hanging from a row of eleven hidden anchors at the top), the
 * pause menu and the demo limits. The tests run in name order and share one game until the module ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BubaPlayTest
{
	static final String BU = "BUBA.BattleUnit";

	static int units()
	{
		return ((Integer)get(BU, "activeCount")).intValue();
	}

	/** The i-th live unit of the board. */
	static Object unit(int i)
	{
		return ((Object[])get(BU, "activeUnits"))[i];
	}

	static int score()
	{
		return gti("bonusFrame");
	}

	static long demoEnd()
	{
		return ((Long)gt("demoEndTime")).longValue();
	}

	/** From BUBA's main menu: confirms every screen on the way until play (state 8) runs. */
	static void play()
	{
		choose(102);
		long end = System.currentTimeMillis() + 60000;
		while (top() != 8)
		{
			assertTrue("reached play", System.currentTimeMillis() < end);
			int t = top();
			if (t == 17 || t == 27 || t == 31 || t == 20 || t == 32)
				key(FIRE);
			else
				sleep(100);
		}
		awaitReady();
	}

	/**
	 * Waits until the launcher can fire at a coloured board: no shot in flight, nothing popping or
	 * falling, no colour of the launcher being swapped for one still on the board.
	 */
	static void awaitReady()
	{
		await("ready to shoot", () -> top() != 8 || ((Integer)get(BU, "aliveKindMask")).intValue() != 0 && Boolean.TRUE.equals(gt("bubblesMoving")) && gti("animSpeed") == 0 && Boolean.FALSE.equals(gt("leftHeld"))
			&& Boolean.FALSE.equals(get(BU, "enemyPresent")) && ((Integer)get(BU, "pendingCount")).intValue() == 0, 30000);
	}

	/** Fires the current bubble straight up in colour c and lets it settle. */
	static void shoot(int colour) throws Exception
	{
		awaitReady();
		setGt("angle", 0);
		setGt("bubbleCount2", colour);
		int shots = gti("jumpCount");
		key(FIRE);
		await("the shot", () -> gti("jumpCount") > shots, 20000);
		awaitReady();
	}

	/** From play: the pause menu's Menú principal, answered Sí, leaves the level for the main menu. */
	static void leaveForTheMainMenu()
	{
		key(SOFT_LEFT);
		awaitTop(19);
		choose(5);
		awaitTop(24);
		key(UP);
		key(FIRE);
		awaitTop(9);
	}

	static void awaitLauncherState4()
	{
		await("the launcher back", () -> get("BUBA.GameDisplay", "instance") == null && canvas() != null, 30000);
		awaitState(4);
	}

	@BeforeClass
	public static void start()
	{
		LauncherTest.startThroughIntro();
		launch();
		key(FIRE);
		awaitTop(9);
	}

	@Test
	public void a_newGameGoesThroughStageMapAndLevelGridToPlayWithTheDemoTimerStarted()
	{
		choose(102);
		awaitTop(17);
		key(FIRE);
		awaitTop(27);
		key(FIRE);
		awaitTop(31);
		assertEquals("cursor on the first stage", 1, gti("cursorCell"));
		key(FIRE);
		awaitTop(20);
		key(FIRE);
		awaitTop(32);
		key(FIRE);
		await("play", () -> top() == 8, 30000);
		assertEquals("level 107 from the stage table", 107, gti("handleResults"));
		assertEquals("the level's 31 bubbles and 11 anchors", 42, units());
		long left = demoEnd() - System.currentTimeMillis();
		assertTrue("90-second demo timer running: " + left, left > 80000 && left <= 90000);
		awaitReady();
	}

	@Test
	public void b_connectedCountsFollowColourAndTheHexNeighbours() throws Exception
	{
		// The leader's neighbour below and to the left: its neighbours at the sides are anchors.
		Object below = ((Object[])get(get(((Object[])gt("slots"))[0], "leader"), "children"))[2];
		Class<?> gtc = midlet.getClass().getClassLoader().loadClass(GT);
		Method count = gtc.getMethod("countConnectedFrom", below.getClass(), int.class);
		count.setAccessible(true);
		assertEquals("the colour-3 patch under the leader: two in the first row, one below", 3, count.invoke(null, below, 1));
	}

	@Test
	public void ba_aUnitAtRestBesideABoardUnitFindsItAsItsTarget() throws Exception
	{
		Object below = ((Object[])get(get(((Object[])gt("slots"))[0], "leader"), "children"))[2];
		Method find = below.getClass().getMethod("findTarget", below.getClass(), int.class, int.class, int.class, int.class);
		find.setAccessible(true);
		// no step at all, 8 px under the unit
		assertEquals(true, find.invoke(null, below, get(below, "fixedX"), ((Integer)get(below, "fixedY")).intValue() + (8 << 16), 0, 0));
	}

	@Test
	public void c_aimKeysTurnTheLauncherBothWays() throws Exception
	{
		key(RIGHT);
		await("aimed", () -> gti("angle") != 0, 20000);
		int right = gti("angle");
		key(LEFT);
		key(LEFT);
		await("aimed to the other side", () -> Integer.signum(gti("angle")) == -Integer.signum(right), 20000);
		setGt("angle", 0);
	}

	@Test
	public void d_aShotThatCompletesAGroupOfThreeRemovesItAndScores300() throws Exception
	{
		int n = units(), s = score();
		shoot(0);
		await("the score 300 up", () -> score() == s + 300, 20000);
		assertEquals("shot and the two it joined are gone", n - 2, units());
	}

	@Test
	public void e_aShotThatMatchesNothingStays() throws Exception
	{
		int n = units(), s = score();
		Object lane = ((Object[])gt("slots"))[0];
		await("the lane's update", () -> get(lane, "prevCount").equals(get(lane, "unitCount")), 20000);
		int anchor = (Integer)get(lane, "anchorY");
		shoot(5);
		assertEquals(s, score());
		assertEquals(n + 1, units());
		// one unit more in the lane raises its anchor by one step of the band its lowest edge is in
		await("the lane's update", () -> get(lane, "prevCount").equals(get(lane, "unitCount")), 20000);
		int depth = (Integer)get(lane, "maxY") + (Integer)get(get(lane, "leader"), "fixedY") + (7 << 16);
		int step = depth < gti("buttonOffsetX") ? 5 : depth < gti("buttonOffsetY") ? 4 : depth < gti("hintX") ? 3 : 2;
		assertEquals(anchor + (step << 16), get(lane, "anchorY"));
	}

	@Test
	public void f_leftSoftKeyPausesTheDemoTimerAndResumeContinues()
	{
		key(SOFT_LEFT);
		awaitTop(19);
		assertEquals("timer stopped", 0L, demoEnd());
		long left = ((Long)gt("demoRemaining")).longValue();
		assertTrue(left > 0 && left < 90000);
		sleep(1000);
		assertEquals(0L, demoEnd());
		long resume = System.currentTimeMillis();
		choose(3);
		awaitTop(8);
		assertTrue("time left kept while paused", demoEnd() - resume >= left - 500 && demoEnd() - System.currentTimeMillis() <= left);
	}

	@Test
	public void fa_restartAsksThenLoadsTheLevelAgainAndPlayGoesOnInIt() throws Exception
	{
		key(SOFT_LEFT);
		awaitTop(19);
		choose(4);
		awaitTop(24);
		key(UP);
		key(FIRE);
		await("the level loaded again and played: " + top() + ", " + units(),
			() -> top() == 8 && units() == 42, 20000);
		assertNotNull("the module still runs", get("BUBA.GameDisplay", "instance"));
		assertEquals("level 107 again", 107, gti("handleResults"));
		int n = units();
		shoot(5);
		assertEquals("play goes on", n + 1, units());
		leaveForTheMainMenu();
	}

	@Test
	public void fb_aShotThroughAGapInTheFirstDrawnRowStopsUnderTheTopAndStays() throws Exception
	{
		play();
		int n = units();
		shoot(0);
		shoot(3);
		assertEquals("two of colour 0, then five of colour 3 from the first row down, are gone", n - 2 - 5, units());
		shoot(1);
		assertEquals("the shot through the gap stays", n - 6, units());
		boolean inTheGap = false;
		for (int i = 0; i < units(); i++)
			inTheGap |= (Integer)get(unit(i), "kind") == 1 && (Integer)get(unit(i), "group") == -1 && ((Integer)get(unit(i), "formation") & -2) == 0;
		assertTrue("it stopped in the first drawn row, where the gap is", inTheGap);
		leaveForTheMainMenu();
	}

	@Test
	public void h_theDemoTimerRunningOutEndsTheModule() throws Exception
	{
		play();
		setGt("demoEndTime", System.currentTimeMillis() + 300);
		awaitLauncherState4();
		assertEquals(0L, demoEnd());
		launch();
		key(FIRE);
		awaitTop(9);
	}

	@Test
	public void i_quitFromThePauseMenuEndsTheModule()
	{
		play();
		key(SOFT_LEFT);
		awaitTop(19);
		choose(6);
		awaitTop(24);
		key(UP);
		key(FIRE);
		awaitLauncherState4();
		launch();
		key(FIRE);
		awaitTop(9);
	}

	@Test
	public void z_clearingTheLevelShowsTheResultThenTheModuleEnds() throws Exception
	{
		play();
		assertTrue("fresh demo timer", demoEnd() - System.currentTimeMillis() > 80000);
		int s = score();
		// One colour across the board, so that a single shot clears it down to the anchors.
		for (int i = 0; i < units(); i++)
			if ((Integer)get(unit(i), "kind") < 8)
				set(unit(i), "kind", 0);
		shoot(0);
		await("level result", () -> top() == 7 || top() == 25, 20000);
		assertEquals("won", Boolean.TRUE, gt("hasSave"));
		assertTrue(score() > s);
		await("reward screen", () -> top() == 25, 30000);
		for (int i = 0; i < 6 && get("BUBA.GameDisplay", "instance") != null; i++)
			key(FIRE);
		awaitLauncherState4();
	}

	@Test
	public void za_aPlayedLevelLeftForTheMainMenuRaisesWhatStatisticsShows() throws Exception
	{
		launch();
		key(FIRE);
		awaitTop(9);
		play();
		shoot(0);
		await("a group of three scored", () -> score() == 300, 20000);
		leaveForTheMainMenu();
		choose(16);
		awaitTop(16);
		choose(14);
		int[] shown = (int[])gt("iconPositions");
		await("Estadísticas drawn with the level's points", () -> top() == 14 && shown[0] == 300, 20000);
		assertTrue("time played", shown[1] > 0);
		assertEquals("bubbles", 3, shown[8]);
	}
}
