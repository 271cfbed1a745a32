/*
 * Follows a fresh canvas from start-up to the title: screen 30 for 18 frames, then the prelude as
 * screen 15, then the title as screen 9, reached on FIVE or by itself. The title menu opens with
 * SOFT1, wraps its four entries at both ends and leads to help (10), about (11) and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartAndTitleTest {

	@Test
	public void splashThenPreludeThenTitle() throws Exception {
		GameHarness game = new GameHarness(false);
		assertEquals(30, game.canvas.screen);
		game.frames(7);
		// logo2 fills the screen behind netease_1 in the second phase
		assertEquals(0x3c3cc8, game.pixel(1, 1));
		game.frames(11);
		assertEquals(15, game.canvas.screen);
		assertEquals(111, game.canvas.message.length());
		game.frames(5);
		assertEquals(125, game.canvas.textY);
		game.press(GameHarness.FIVE);
		assertEquals(9, game.canvas.screen);
		assertNull(game.canvas.message);
	}

	@Test
	public void preludeEndsByItselfAfterScrollingPast() throws Exception {
		GameHarness game = new GameHarness(false);
		// The prelude lasts 335 frames after the 18 frames of start-up and gives way on the next
		// frame.
		game.frames(18 + 335);
		assertEquals(15, game.canvas.screen);
		game.frame();
		assertEquals(9, game.canvas.screen);
	}

	@Test
	public void titleMenuOpensWrapsAndShowsHelpAndAbout() throws Exception {
		GameHarness game = new GameHarness(false);
		game.frames(18);
		game.press(GameHarness.FIVE, GameHarness.DOWN);
		assertFalse(game.canvas.menuOpen);
		game.press(GameHarness.SOFT1);
		assertTrue(game.canvas.menuOpen);
		game.press(GameHarness.UP);
		assertEquals(4, game.canvas.menuIndex);
		game.press(GameHarness.DOWN);
		assertEquals(1, game.canvas.menuIndex);
		game.press(GameHarness.DOWN, GameHarness.FIVE);
		assertEquals(10, game.canvas.screen);
		for (int i = 0; i < 9; i++) {
			// Nine RIGHTs stop at page 8, the last help page.
			game.press(GameHarness.RIGHT);
		}
		assertEquals(8, game.canvas.pageIndex);
		game.press(GameHarness.LEFT);
		assertEquals(7, game.canvas.pageIndex);
		game.press(GameHarness.SOFT2);
		assertEquals(9, game.canvas.screen);
		game.press(GameHarness.DOWN, GameHarness.FIVE);
		assertEquals(11, game.canvas.screen);
		game.press(GameHarness.SOFT2);
		assertEquals(9, game.canvas.screen);
		// Back from about, the cursor stays on entry 3.
		assertEquals(3, game.canvas.menuIndex);
		game.press(GameHarness.SOFT1);
		assertFalse(game.canvas.menuOpen);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		GameHarness game = new GameHarness(false);
		game.frames(18);
		game.press(GameHarness.FIVE, GameHarness.SOFT1, GameHarness.UP, GameHarness.FIVE);
		assertTrue(game.canvas.exiting);
		assertNull(MIDletBridge.getMIDletContext(MinatourMain.instance));
		// the game loop ends at once
		game.canvas.run();
	}
}
