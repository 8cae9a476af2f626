import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheMainMenuWhoseEntriesOpenTheirPages() {
		GameHarness.frames(1);
		assertTrue(Navigator.current() instanceof MenuScreen);
		assertTrue(Menu.open);
		GameHarness.press(GameHarness.FIRE);
		assertSame(Game.pageScreen, Navigator.current());
		assertEquals(7, PageScreen.screenId);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(Navigator.current() instanceof MenuScreen);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, PageScreen.screenId);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("the intro leads to the level selection", 7, PageScreen.screenId);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.FIRE);
		assertTrue("no entry is chosen after a page", Navigator.current() instanceof MenuScreen);
		for (int i = 0; i < 3; i++)
			GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, PageScreen.screenId);
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertTrue("help goes back to the menu", Navigator.current() instanceof MenuScreen);
	}
}
