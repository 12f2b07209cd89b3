/*
 * Ends the MIDlet through each of the launcher's three exits (buy, more games and a confirmed
 * exit) and checks the platform request made first, where one is expected. Each test reruns
 * LauncherTest's startup wait, and assertEnds waits up to 20 s for notifyDestroyed among the
 * recorded requests.
 */
package SellaNia;

import org.junit.Before;
import org.junit.Test;

import static SellaNia.Host.*;
import static SellaNia.LauncherTest.*;
import static org.junit.Assert.*;

/**
 * The ways out of the launcher, each of which ends the MIDlet: each test starts it anew.
 */
public class LauncherEndTest
{
	@Before
	public void startThroughIntro()
	{
		LauncherTest.startThroughIntro();
	}

	@Test
	public void buyOpensTheModulesFullVersionUrlThenEnds()
	{
		set(canvas(), "selMenuEntry", 2);
		enter(3);
		key(FIRE);
		awaitState(9);
		key(FIRE);
		assertEnds("platformRequest http://localhost/full/BUBA");
	}

	@Test
	public void moreGamesOpensTheOperatorUrlThenEnds()
	{
		set(canvas(), "selMenuEntry", 4);
		enter(3);
		key(FIRE);
		assertEnds("platformRequest http://localhost/more-games");
	}

	@Test
	public void exitYesEndsTheMidlet()
	{
		enter(3);
		key(SOFT_LEFT);
		awaitState(11);
		key(UP);
		awaitValue("selection", 3);
		key(FIRE);
		awaitValue("confirmExit", Boolean.TRUE);
		key(DOWN);
		// While the exit question is open, selection 2 is the answer that ends; FIRE on 3
		// declines, as LauncherTest shows.
		awaitValue("selection", 2);
		key(FIRE);
		assertEnds(null);
	}

	static void assertEnds(String request)
	{
		await("the MIDlet's end", () -> requests.contains("notifyDestroyed"), 20000);
		if (request != null)
			assertEquals(request, requests.get(0));
	}
}
