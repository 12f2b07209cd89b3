/*
 * Walks the launcher's canvas through its screens by sending key codes and waiting on its fields,
 * which are read and written by reflection. The states reached are 0 sound question, 6 loading, 2
 * game list, 3 carousel, 9 confirmation, 11 options and 12 help, plus 4 after a module returns and
 * 10 from there. startThroughIntro runs once for the class, and enter then jumps to any state by
 * writing fields, so no test depends on another's order. LauncherEndTest and PiraTest reuse these
 * helpers.
 */
package SellaNia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static SellaNia.Host.*;
import static org.junit.Assert.*;

/**
 * The launcher's screens, driven with keys from the sound question that follows the intro. Each
 * test starts from the state it names, as the screen before it leaves it.
 */
public class LauncherTest
{
	/**
	 * Negative key codes for the arrows, select and the two soft keys, as the canvas receives them
	 * through key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	@BeforeClass
	public static void startThroughIntro()
	{
		start();
		await("the sound question after the intro and logos", () -> state() == 0, 90000);
	}

	/**
	 * Puts the launcher in a state, after the loading screen has read the art if it has not yet,
	 * with no scroll request, overlay row or exit question left from the screen before.
	 */
	static void enter(int state)
	{
		Object canvas = canvas();
		// States other than 0 and 6 need the art read first, so enter(6) runs loading; it cannot
		// recurse again because 6 is excluded here.
		if (state != 0 && state != 6 && get(canvas, "imgTabs") == null)
		{
			enter(6);
			await("the art", () -> get(canvas, "imgTabs") != null, 20000);
		}
		set(canvas, "s_iScrollTime_Up", 0);
		set(canvas, "s_iScrollTime_Down", 0);
		set(canvas, "selection", 0);
		set(canvas, "confirmExit", false);
		set(canvas, "bReset", true);
		set(canvas, "time", 0);
		set(canvas, "state", state);
		frames(2);
	}

	static void awaitState(int state)
	{
		await("launcher state " + state, () -> canvas() != null && state() == state, 20000);
	}

	static void awaitValue(String what, Object value)
	{
		// value must be non-null and of the field's boxed type: Integer 1 equals an int field's
		// value, while a Long 1 never would.
		await(what + " " + value, () -> value.equals(get(canvas(), what)), 20000);
	}

	static int selected()
	{
		return ((Integer)get(canvas(), "selMenuEntry")).intValue();
	}

	@Test
	public void soundQuestionTextIsDrawnAndEitherAnswerGoesOnToLoading()
	{
		enter(0);
		Image buffer = (Image)get(midlet, "buffer");
		int[] row = new int[176 * 12];
		// Reads a 176 x 12 strip at y 110 of the MIDlet's buffer; any pixel whose RGB, with alpha
		// masked off, is not black counts as drawn text.
		buffer.getRGB(row, 0, 176, 0, 110, 176, 12);
		boolean text = false;
		for (int i = 0; i < row.length; i++)
			text |= (row[i] & 0xffffff) != 0;
		assertTrue("the question is drawn", text);
		key(SOFT_RIGHT);
		awaitState(6);
		// SOFT_RIGHT leaves GloftGLMH.ready false and SOFT_LEFT sets it true; PiraTest switches
		// the game's sound through the same field.
		assertEquals(Boolean.FALSE, get("SellaNia.GloftGLMH", "ready"));
		enter(0);
		key(SOFT_LEFT);
		awaitState(6);
		assertEquals(Boolean.TRUE, get("SellaNia.GloftGLMH", "ready"));
	}

	@Test
	public void loadingReadsTheArtThenFireOpensTheGameList()
	{
		set(canvas(), "imgBkImage", null);
		enter(6);
		await("loading", () -> ((Integer)get(canvas(), "time")).intValue() > 11, 20000);
		Object[] tabs = (Object[])get(canvas(), "imgTabs");
		for (int i = 0; i < 4; i++)
			assertNotNull(get(tabs[i], "images"));
		assertNotNull(get(get(canvas(), "font6"), "images"));
		key(FIRE);
		awaitState(2);
	}

	@Test
	public void gameListMovesAndOpensTheCarouselOrTheOptions()
	{
		enter(2);
		key(DOWN);
		awaitValue("selMenuEntry", 1);
		key(UP);
		awaitValue("selMenuEntry", 0);
		key(UP);
		awaitValue("selMenuEntry", 3);
		key(FIRE);
		awaitState(3);
		enter(2);
		key(SOFT_LEFT);
		awaitState(11);
	}

	@Test
	public void carouselTurnsThroughFiveEntriesAndFireAsksToConfirm()
	{
		set(canvas(), "selMenuEntry", 0);
		enter(3);
		for (int i = 1; i <= 5; i++)
		{
			key(RIGHT);
			// i % 5 makes the fifth RIGHT wrap from entry 4 back to 0.
			awaitValue("selMenuEntry", i % 5);
		}
		key(LEFT);
		awaitValue("selMenuEntry", 4);
		key(LEFT);
		awaitValue("selMenuEntry", 3);
		key(FIRE);
		awaitState(9);
	}

	@Test
	public void playLaunchesEachStandInModuleAndItsKeyComesBackToTheBuyScreen()
	{
		String[] modules = { "ASP3.SplashScreen", "BBRK.MenuScreen" };
		for (int m = 0; m < 2; m++)
		{
			String module = modules[m];
			set(canvas(), "selMenuEntry", m);
			enter(3);
			key(FIRE);
			awaitState(9);
			key(UP);
			awaitValue("confirmSelection", 1);
			key(FIRE);
			await("the module's screen", () -> Display.getDisplay(midlet).getCurrent() != null
				&& Display.getDisplay(midlet).getCurrent().getClass().getName().equals(module), 30000);
			assertNull(get(midlet, "gameCore"));
			key(FIRE);
			// The module's FIRE brings the launcher back at state 4 with the played entry still
			// selected.
			awaitState(4);
			assertEquals(m, selected());
		}
		key(SOFT_LEFT);
		awaitState(10);
		key(FIRE);
		awaitState(4);
	}

	@Test
	public void optionsGoBackShowHelpPagesAndAskBeforeExit()
	{
		set(canvas(), "selMenuEntry", 0);
		set(canvas(), "page", 0);
		enter(3);
		key(SOFT_LEFT);
		awaitState(11);
		key(FIRE);
		awaitState(3);
		key(SOFT_LEFT);
		awaitState(11);
		key(DOWN);
		awaitValue("selection", 1);
		key(FIRE);
		awaitState(12);
		key(RIGHT);
		awaitValue("page", 1);
		key(LEFT);
		awaitValue("page", 0);
		key(LEFT);
		// LEFT from page 0 wraps to 5, the last of six pages.
		awaitValue("page", 5);
		key(SOFT_RIGHT);
		awaitState(3);
		key(SOFT_LEFT);
		awaitState(11);
		key(UP);
		awaitValue("selection", 3);
		key(FIRE);
		awaitValue("confirmExit", Boolean.TRUE);
		key(FIRE);
		awaitValue("confirmExit", Boolean.FALSE);
		// With selection still 3, the second FIRE declines the exit and returns to the carousel,
		// and nothing is recorded in requests.
		awaitState(3);
		assertTrue(requests.isEmpty());
	}

	@Test
	public void hostPauseOpensTheOptionsAndResumeShowsTheLauncherAgain() throws Exception
	{
		enter(3);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		awaitState(11);
		awaitValue("paused", Boolean.TRUE);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		awaitValue("paused", Boolean.FALSE);
		await("the launcher shown", () -> Display.getDisplay(midlet).getCurrent() == canvas(), 20000);
	}
}
