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
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	@BeforeClass
	public static void startThroughIntro()
	{
		start();
		await("the sound question after the intro and logos", () -> state() == 0, 40000);
	}

	/** Puts the launcher in a state, after the loading screen has read the art if it has not yet. */
	static void enter(int state)
	{
		Object canvas = canvas();
		if (state != 0 && state != 6 && get(canvas, "imgTabs") == null)
		{
			enter(6);
			await("the art", () -> get(canvas, "imgTabs") != null, 5000);
		}
		set(canvas, "bReset", true);
		set(canvas, "time", 0);
		set(canvas, "state", state);
		sleep(300);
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
		buffer.getRGB(row, 0, 176, 0, 110, 176, 12);
		boolean text = false;
		for (int i = 0; i < row.length; i++)
			text |= (row[i] & 0xffffff) != 0;
		assertTrue("the question is drawn", text);
		key(SOFT_RIGHT);
		assertEquals(6, state());
		assertEquals(Boolean.FALSE, get("SellaNia.GloftGLMH", "ready"));
		enter(0);
		key(SOFT_LEFT);
		assertEquals(6, state());
		assertEquals(Boolean.TRUE, get("SellaNia.GloftGLMH", "ready"));
	}

	@Test
	public void loadingReadsTheArtThenFireOpensTheGameList()
	{
		set(canvas(), "imgBkImage", null);
		enter(6);
		await("loading", () -> ((Integer)get(canvas(), "time")).intValue() > 11, 5000);
		Object[] tabs = (Object[])get(canvas(), "imgTabs");
		for (int i = 0; i < 4; i++)
			assertNotNull(get(tabs[i], "images"));
		assertNotNull(get(get(canvas(), "font6"), "images"));
		key(FIRE);
		assertEquals(2, state());
	}

	@Test
	public void gameListMovesAndOpensTheCarouselOrTheOptions()
	{
		enter(2);
		key(DOWN);
		assertEquals(1, selected());
		key(UP);
		key(UP);
		assertEquals(3, selected());
		key(FIRE);
		assertEquals(3, state());
		enter(2);
		key(SOFT_LEFT);
		assertEquals(11, state());
	}

	@Test
	public void carouselTurnsThroughFiveEntriesAndFireAsksToConfirm()
	{
		set(canvas(), "selMenuEntry", 0);
		enter(3);
		for (int i = 1; i <= 5; i++)
		{
			key(RIGHT);
			assertEquals(i % 5, selected());
		}
		key(LEFT);
		assertEquals(4, selected());
		key(LEFT);
		key(FIRE);
		assertEquals(9, state());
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
			assertEquals(9, state());
			key(UP);
			key(FIRE);
			await("the module's screen", () -> Display.getDisplay(midlet).getCurrent() != null
				&& Display.getDisplay(midlet).getCurrent().getClass().getName().equals(module), 15000);
			assertNull(get(midlet, "gameCore"));
			key(FIRE);
			await("the launcher back", () -> get(midlet, "gameCore") != null, 5000);
			assertEquals(4, state());
			assertEquals(m, selected());
		}
		sleep(500);
		key(SOFT_LEFT);
		assertEquals(10, state());
		key(FIRE);
		assertEquals(4, state());
	}

	@Test
	public void optionsGoBackShowHelpPagesAndAskBeforeExit()
	{
		set(canvas(), "selMenuEntry", 0);
		enter(3);
		key(SOFT_LEFT);
		assertEquals(11, state());
		key(FIRE);
		assertEquals(3, state());
		key(SOFT_LEFT);
		key(DOWN);
		key(FIRE);
		assertEquals(12, state());
		key(RIGHT);
		assertEquals(1, get(canvas(), "page"));
		key(LEFT);
		key(LEFT);
		assertEquals(5, get(canvas(), "page"));
		key(SOFT_RIGHT);
		assertEquals(3, state());
		key(SOFT_LEFT);
		key(UP);
		key(FIRE);
		assertEquals(Boolean.TRUE, get(canvas(), "confirmExit"));
		key(FIRE);
		assertEquals(Boolean.FALSE, get(canvas(), "confirmExit"));
		assertEquals(3, state());
		assertTrue(requests.isEmpty());
	}

	@Test
	public void hostPauseOpensTheOptionsAndResumeShowsTheLauncherAgain() throws Exception
	{
		enter(3);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		sleep(300);
		assertEquals(11, state());
		assertEquals(Boolean.TRUE, get(canvas(), "paused"));
		MIDletBridge.getMIDletAccess(midlet).startApp();
		sleep(300);
		assertEquals(Boolean.FALSE, get(canvas(), "paused"));
		assertSame(canvas(), Display.getDisplay(midlet).getCurrent());
	}
}
