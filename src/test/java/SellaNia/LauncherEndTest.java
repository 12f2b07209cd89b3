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
		assertEquals(9, state());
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
		key(UP);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertEnds(null);
	}

	static void assertEnds(String request)
	{
		await("the MIDlet's end", () -> requests.contains("notifyDestroyed"), 5000);
		if (request != null)
			assertEquals(request, requests.get(0));
	}
}
