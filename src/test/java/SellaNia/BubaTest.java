/*
 * Helpers reach BUBA.GameThread's static fields by reflection through Host, loading the class from
 * the MIDlet's class loader, and drive the device only with key presses, waiting on those fields
 * to change. top() reads the state stack as the array flags indexed by cameraY, masking off the
 * high bit, which the exit test shows is set on the running state and clear on covered ones.
 * choose() picks a menu entry by writing the cursor directly and then presses FIRE. The tests
 * depend on their order: the class setup leaves BUBA at its loaded prompt, state 4, and the first
 * test confirms it into the main menu, state 9.
 */
package SellaNia;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static SellaNia.Host.*;
import static SellaNia.LauncherTest.*;
import static org.junit.Assert.*;

/**
 * BUBA as the launcher starts it: boot, the main menu and the screens it opens, and the way back
 * to the launcher. The tests run in name order; each but the last leaves BUBA at its main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BubaTest
{
	static final String GT = "BUBA.GameThread";

	static Object gt(String field)
	{
		return get(GT, field);
	}

	static int gti(String field)
	{
		return ((Integer)gt(field)).intValue();
	}

	static void setGt(String field, Object value) throws Exception
	{
		// The target is null because the field is static; a missing name ends in an AssertionError
		// from Host.field.
		field(midlet.getClass().getClassLoader().loadClass(GT), field).set(null, value);
	}

	/** The id of the state on top of BUBA's state stack. */
	static int top()
	{
		// cameraY holds the index of the top entry in flags: 0 at the main menu, 2 with the exit
		// dialog over state 22 over state 9.
		int y = gti("cameraY");
		int[] stack = (int[])gt("flags");
		// -1 also while a starting module has no stack yet
		return y < 0 || stack == null ? -1 : stack[y] & 0x7fffffff;
	}

	static void awaitTop(int state)
	{
		await("state " + state + " (now " + top() + ")", () -> top() == state, 20000);
		// The two extra frames make sure the new state has run in BUBA's loop before the caller
		// presses its next key.
		frames(2);
	}

	static void awaitGt(String field, Object value)
	{
		await(field + " " + value, () -> value.equals(gt(field)), 20000);
	}

	/** Puts the cursor of the current menu on the entry with this code and presses FIRE. */
	static void choose(int code)
	{
		// Only row 0 of itemCodes and cursor is used, as the current menu's. A code missing from
		// it runs past the array and throws ArrayIndexOutOfBoundsException rather than timing out.
		short[] codes = ((short[][])gt("itemCodes"))[0];
		int i = 0;
		while (codes[i] != code)
			i++;
		((int[])gt("cursor"))[0] = i;
		key(FIRE);
	}

	/** Launches BUBA from the launcher (carousel entry 2, launch state 8). */
	static void launch()
	{
		set(canvas(), "selMenuEntry", 2);
		enter(8);
		await("BUBA's loader done", () -> get("BUBA.GameDisplay", "instance") != null && top() == 4
			&& Boolean.TRUE.equals(gt("stageFinished")), 60000);
	}

	/** Waits until BUBA's loop, told to idle, has finished its last frame. */
	static void awaitIdle()
	{
		await("the loop idle", () -> {
			// The loop counts as idle when animTick stays the same across a 300 ms sleep.
			int frame = gti("animTick");
			sleep(300);
			return frame == gti("animTick");
		}, 20000);
	}

	@BeforeClass
	public static void startThroughIntro()
	{
		LauncherTest.startThroughIntro();
		launch();
	}

	@Test
	public void a_bootWaitsAtTheLoadedPromptUntilAKeyThenShowsTheMainMenu()
	{
		assertNotNull("resource index read", gt("dataBuffer"));
		// After six frames the state is still 4, so the prompt does not advance on its own.
		frames(6);
		assertEquals(4, top());
		key(FIRE);
		awaitTop(9);
		assertEquals(0, gti("cameraY"));
	}

	@Test
	public void b_keysOnTheDeviceMoveTheMenuCursor()
	{
		int[] cursor = (int[])gt("cursor");
		cursor[0] = 1;
		key(DOWN);
		await("the cursor down", () -> cursor[0] == 2, 20000);
		key(UP);
		await("the cursor up", () -> cursor[0] == 1, 20000);
	}

	@Test
	public void c_mainMenuAndOptionsEntriesOpenTheirScreensAndComeBack()
	{
		// Each pair is the entry code to choose and the state expected after SOFT_RIGHT.
		int[][] main = { { 26, 9 }, { 27, 9 } };
		for (int[] entry : main)
		{
			choose(entry[0]);
			awaitTop(entry[0]);
			key(SOFT_RIGHT);
			awaitTop(entry[1]);
		}
		// These entries open from state 16. Entry 10 returns to 9, so state 16 is chosen again
		// before the next entry.
		int[][] hub = { { 10, 9 }, { 14, 16 }, { 15, 16 }, { 36, 16 } };
		for (int[] entry : hub)
		{
			if (top() == 9)
				choose(16);
			awaitTop(16);
			choose(entry[0]);
			awaitTop(entry[0]);
			key(SOFT_RIGHT);
			awaitTop(entry[1]);
		}
		// Choosing 16 from state 16's menu raises dialog 24, and FIRE answers it back into 16.
		choose(16);
		awaitTop(24);
		key(FIRE);
		awaitTop(16);
		key(SOFT_RIGHT);
		awaitTop(9);
	}

	@Test
	public void d_helpScrollsItsTextWithTheMidletVersionInPlaceOfThePercentSign()
	{
		choose(27);
		awaitTop(27);
		assertTrue(new String((byte[])gt("aboutText")).contains("1.0.0"));
		int y = gti("scrollY");
		await("the text scrolls", () -> gti("scrollY") > y, 20000);
		key(SOFT_RIGHT);
		awaitTop(9);
	}

	@Test
	public void e_menuCellsAreDrawnLayerByLayer() throws Exception
	{
		choose(16);
		awaitTop(16);
		choose(10);
		awaitTop(10);
		Object arrow = ((Object[])gt("upArrow"))[0];
		assertNotNull(arrow);
		assertTrue("drawn, so its rectangle is known", ((Short)get(arrow, "rectW")).shortValue() > 0);
		key(SOFT_RIGHT);
		awaitTop(9);
	}

	@Test
	public void f_soundFollowsTheLauncherAndTheSettingsToggleSoundAndVibration()
	{
		Object ready = get("SellaNia.GloftGLMH", "ready");
		assertEquals(ready, get("BUBA.SoundManager", "enabled"));
		choose(16);
		awaitTop(16);
		choose(10);
		awaitTop(10);
		boolean vibration = ((Boolean)gt("soundEnabled")).booleanValue();
		((int[])gt("cursor"))[0] = 0;
		key(RIGHT);
		await("sound toggled", () -> !ready.equals(get("BUBA.SoundManager", "enabled")), 20000);
		key(RIGHT);
		await("sound back", () -> ready.equals(get("BUBA.SoundManager", "enabled")), 20000);
		((int[])gt("cursor"))[0] = 1;
		key(RIGHT);
		awaitGt("soundEnabled", !vibration);
		key(RIGHT);
		awaitGt("soundEnabled", vibration);
		key(SOFT_RIGHT);
		awaitTop(9);
	}

	@Test
	public void g_newGameAsksTheLevelThenShowsHowToPlay()
	{
		choose(102);
		awaitTop(17);
		assertEquals(2, gti("gameMode"));
		key(FIRE);
		awaitTop(27);
		assertEquals(1612, gti("helpTextId"));
		key(SOFT_RIGHT);
		awaitTop(17);
		key(SOFT_RIGHT);
		awaitTop(9);
	}

	@Test
	public void h_resourcesHoldTheFontsTablesMenusAndTexts()
	{
		Object[] fonts = (Object[])gt("sprites");
		assertNotNull(fonts[0]);
		assertNotNull(fonts[1]);
		int[] sine = (int[])gt("highScores");
		assertEquals(256, sine.length);
		assertTrue(sine[255] > 65000 && sine[0] == 0);
		assertEquals(256, ((byte[])gt("arcTable")).length);
		assertEquals(6, ((int[])gt("rowCounts"))[0]);
		byte[][][] texts = (byte[][][])gt("blockCache");
		short[] ids = ((short[][])gt("itemTextIds"))[0];
		for (int i = 0; i < 6; i++)
			assertTrue("text of entry " + i, texts[ids[i] >> 8][ids[i] & 255].length > 0);
		assertTrue(texts[1596 >> 8][1596 & 255].length > 0);
	}

	@Test
	public void i_hidingTheCanvasPausesTheLoopAndShowingItResumes() throws Exception
	{
		Display display = Display.getDisplay(midlet);
		Displayable canvas = (Displayable)get("BUBA.GameDisplay", "gameLoop");
		display.setCurrent(new Form("x"));
		// running turns TRUE while the canvas is hidden and FALSE once it is shown, so TRUE here
		// means paused.
		awaitGt("running", Boolean.TRUE);
		awaitIdle();
		int frames = gti("animTick");
		sleep(400);
		assertEquals(frames, gti("animTick"));
		display.setCurrent(canvas);
		awaitGt("running", Boolean.FALSE);
		await("frames advance", () -> gti("animTick") > frames, 20000);
		// pauseApp and startApp move running the same way as hiding and showing the canvas.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		awaitGt("running", Boolean.TRUE);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		awaitGt("running", Boolean.FALSE);
		int resumed = gti("animTick");
		await("frames advance again", () -> gti("animTick") > resumed, 20000);
		sleep(800);
		assertEquals("still running", Boolean.FALSE, gt("running"));
		// Exactly one thread must have GameThread.run on its stack, so resuming has not started a
		// second loop.
		await("one game loop left running", () -> Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
			.anyMatch(frame -> frame.getClassName().equals(GT) && frame.getMethodName().equals("run"))).count() == 1, 20000);
	}

	@Test
	public void j_eventQueueKeepsOneCopyPerCodeUnlessFlaggedAndKeeps0x200Events() throws Exception
	{
		// Pausing the loop first keeps it from consuming events between the reflective pushes and
		// the asserts.
		setGt("running", Boolean.TRUE);
		awaitIdle();
		Class<?> c = midlet.getClass().getClassLoader().loadClass(GT);
		Method push = c.getMethod("pushEvent", int.class), consume = c.getMethod("consumeEvent", int.class);
		setGt("eventCount", 0);
		push.invoke(null, 0x41);
		push.invoke(null, 0x41);
		push.invoke(null, 0x141);
		push.invoke(null, 0x100);
		push.invoke(null, 0x242);
		// Five pushes leave three entries. Consuming 0x42 matches 0x242, yet the count stays,
		// while consuming 0x41 removes one, which leaves two.
		assertEquals(3, gti("eventCount"));
		assertEquals(Boolean.TRUE, consume.invoke(null, 0x42));
		assertEquals(Boolean.TRUE, consume.invoke(null, 0x41));
		assertEquals(2, gti("eventCount"));
		// The queue is emptied and the loop resumed, so the later tests start with no stray
		// events.
		setGt("eventCount", 0);
		setGt("running", Boolean.FALSE);
	}

	@Test
	public void k_exitAsksFirstAndNoPopsTheDialogAndTheExitState()
	{
		choose(22);
		awaitTop(24);
		int[] flags = (int[])gt("flags");
		assertEquals(2, gti("cameraY"));
		assertEquals(9, flags[0] & 0x7fffffff);
		assertEquals("covered states are suspended", 0, flags[0] & 0x80000000);
		assertEquals(22, flags[1] & 0x7fffffff);
		key(FIRE);
		awaitTop(9);
		assertEquals(0, gti("cameraY"));
		// Popped slots hold -1.
		assertEquals(-1, flags[1]);
		assertEquals(-1, flags[2]);
		assertTrue("running again", (flags[0] & 0x80000000) != 0);
	}

	@Test
	public void z_exitYesEndsTheModuleAndTheLauncherShowsState4()
	{
		choose(22);
		awaitTop(24);
		// FIRE alone answers No, as k_ shows, so UP first moves the dialog cursor to Yes.
		key(UP);
		key(FIRE);
		awaitState(4);
		assertNull(get("BUBA.GameDisplay", "instance"));
		// BUBA is launched again and left at its main menu after the launcher has shown state 4.
		launch();
		key(FIRE);
		awaitTop(9);
	}
}
