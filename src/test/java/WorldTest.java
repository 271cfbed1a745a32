/*
 * Plays the shipped stage data through GameHarness: the opening dialog, stepping and view
 * scrolling, pause and quit, pickups, doors, and stairs through all twenty stages. A position is
 * heroViewX + viewX and heroViewY + viewY, and a cell is tiles[y × 11 + x][0], where 0 is open
 * ground and negative values are monsters. A pickup or door is taken from the next cell without
 * moving the hero, so only the following step moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** New game, the map, pickups, doors and stairs, on the shipped world data. */
public class WorldTest {

	private GameHarness game;

	@Before
	public void newGame() throws Exception {
		game = new GameHarness(false);
	}

	@Test
	public void newGameShowsTheOpeningDialogThenStageOne() throws Exception {
		game.frames(18);
		game.press(GameHarness.FIVE, GameHarness.SOFT1, GameHarness.FIVE);
		assertEquals(14, game.canvas.screen);
		// 20 pages reach offset 286 of the 293-character text, and the 21st FIVE closes it,
		// matching the 21 taps in GameHarness.newGame.
		assertEquals(293, game.canvas.message.length());
		for (int i = 0; i < 20; i++) {
			game.press(GameHarness.FIVE);
		}
		assertEquals(20, game.canvas.dialogPage);
		assertEquals(286, game.canvas.dialogOffset);
		game.press(GameHarness.FIVE);
		assertEquals(0, game.canvas.screen);
		assertNull(game.canvas.message);
		assertEquals(1, game.canvas.map.getStage());
		assertEquals(1, game.heroX());
		assertEquals(0, game.heroY());
		// the status bar below the map
		assertEquals(0x64543f, game.pixel(64, 126));
	}

	@Test
	public void theHeroStepsOneCellWallsBlockAndTheViewScrolls() throws Exception {
		game.newGame();
		game.step(GameHarness.RIGHT);
		// The entry x of 1 with heroViewX 2 means viewX starts at -1.
		assertEquals(2, game.heroX());
		assertEquals(0, game.canvas.viewX);
		game.step(GameHarness.RIGHT);
		assertEquals(3, game.heroX());
		// the map slides under the hero instead of the hero leaving the middle
		assertEquals(1, game.canvas.viewX);
		assertEquals(2, MapConfig.heroViewX);
		game.step(GameHarness.RIGHT);
		assertEquals(3, game.heroX());
		// The third step is refused by code 1 at (4,0).
		assertEquals(1, game.cell(4, 0));
	}

	@Test
	public void theViewFollowsDownToTheMapsEdgeAndNoFurther() throws Exception {
		game.newGame();
		game.canvas.tiles[3 * 11 + 2][0] = 0;
		game.walk(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.RIGHT, GameHarness.DOWN,
				GameHarness.DOWN, GameHarness.RIGHT, GameHarness.RIGHT);
		assertEquals(4, game.heroX());
		assertEquals(4, game.heroY());
		for (int i = 0; i < 7; i++) {
			game.step(GameHarness.DOWN);
		}
		// Seven steps from y 4 end at y 10, so one is refused, and viewY = 10 - 3 = 7.
		assertEquals(10, game.heroY());
		assertEquals(7, game.canvas.viewY);
		assertEquals(3, MapConfig.heroViewY);
	}

	@Test
	public void pauseStopsTheHeroAndSoftKeyTwoQuitsToTheTitle() throws Exception {
		game.newGame();
		game.step(GameHarness.RIGHT);
		game.press(GameHarness.SOFT1);
		assertTrue(game.canvas.paused);
		game.step(GameHarness.RIGHT);
		assertEquals(2, game.heroX());
		game.press(GameHarness.SOFT1);
		assertFalse(game.canvas.paused);
		game.step(GameHarness.RIGHT);
		assertEquals(3, game.heroX());
		game.press(GameHarness.SOFT2);
		assertTrue(game.canvas.inspectMode);
		game.press(GameHarness.SOFT2);
		assertFalse(game.canvas.inspectMode);
		game.canvas.stats.gold = 99;
		// SOFT1 pauses, and SOFT2 while paused quits to the title, resetting the stats and the
		// hero's place; while playing, SOFT2 only toggles inspectMode.
		game.press(GameHarness.SOFT1, GameHarness.SOFT2);
		assertEquals(9, game.canvas.screen);
		assertFalse(game.canvas.paused);
		assertEquals(0, game.canvas.stats.gold);
		assertEquals(1, game.heroX());
		assertEquals(0, game.heroY());
		// the next new game starts on the entry cell too
		game.newGame();
		assertEquals(1, game.heroX());
		assertEquals(0, game.heroY());
	}

	@Test
	public void eachPickupRaisesItsStatAndVanishes() throws Exception {
		game.newGame();
		PlayerStats s = game.canvas.stats;
		// Each code is put at (1,1) in turn; together they give a key, a torch, a bomb, +10
		// attack, +3 defence and +200 HP.
		int[] codes = { 25, 26, 27, 28, 31, 32 };
		for (int code : codes) {
			game.canvas.tiles[11 + 1][0] = (byte) code;
			game.step(GameHarness.DOWN);
			assertEquals(0, game.heroY());
			assertEquals(0, game.cell(1, 1));
		}
		assertEquals(1, s.keys);
		assertEquals(1, s.torches);
		assertEquals(1, s.bombs);
		assertEquals(20, s.attack);
		assertEquals(6, s.defense);
		assertEquals(1200, s.hp);
		game.step(GameHarness.DOWN);
		assertEquals(1, game.heroY());
	}

	@Test
	public void aDoorOpensWithItsItemAndBlocksWithout() throws Exception {
		game.newGame();
		PlayerStats s = game.canvas.stats;
		// the key on stage 1 opens its key door
		game.step(GameHarness.DOWN);
		game.step(GameHarness.DOWN);
		assertEquals(1, s.keys);
		game.walk(GameHarness.DOWN, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.UP, GameHarness.RIGHT);
		assertEquals(3, game.heroX());
		assertEquals(0, game.cell(4, 1));
		assertEquals(0, s.keys);
		for (int i = 0; i < 5; i++) {
			game.step(GameHarness.RIGHT);
		}
		// the torch door at (8, 1), and no torch
		assertEquals(7, game.heroX());
		// 37 is the torch door; without a torch the hero stays at x 7.
		assertEquals(37, game.cell(8, 1));
		s.torches = 2;
		game.step(GameHarness.RIGHT);
		assertEquals(0, game.cell(8, 1));
		assertEquals(1, s.torches);
		// a bomb door
		game.canvas.tiles[2 * 11 + 7][0] = 38;
		game.step(GameHarness.DOWN);
		assertEquals(1, game.heroY());
		s.bombs = 1;
		game.step(GameHarness.DOWN);
		assertEquals(0, game.cell(7, 2));
		assertEquals(0, s.bombs);
	}

	@Test
	public void stairsLeadThroughAllStagesAndKeepWhatChanged() throws Exception {
		game.newGame();
		game.step(GameHarness.DOWN);
		game.step(GameHarness.DOWN);
		assertEquals(0, game.cell(1, 2));
		// Back to (1,0), so onward stairs laid at (2,0) are one step right.
		game.step(GameHarness.UP);
		for (int stage = 1; stage < 20; stage++) {
			// stairs onward put beside the entry cell
			game.canvas.tiles[2][0] = 8;
			game.step(GameHarness.RIGHT);
			assertEquals(stage + 1, game.canvas.map.getStage());
			assertEquals(1, game.heroX());
			assertEquals(0, game.heroY());
			assertNotNull(game.canvas.tileImages[0]);
		}
		assertEquals(-11, game.cell(10, 10));
		for (int stage = 20; stage > 1; stage--) {
			if (stage < 20) {
				// Index 8 × 11 + 9 is (9,8), just above where the hero lands on each lower stage;
				// code 16 there takes one stage back.
				game.canvas.tiles[8 * 11 + 9][0] = 16;
				game.step(GameHarness.UP);
			} else {
				// Stage 20's stairs back are already left of the arrival cell.
				game.step(GameHarness.LEFT);
			}
			assertEquals(stage - 1, game.canvas.map.getStage());
			assertEquals(9, game.heroX());
			assertEquals(9, game.heroY());
		}
		// Stage 1 comes back as it was left: the key taken, the key door (15) shut and the guard
		// at (9,6) unfought.
		assertEquals(0, game.cell(1, 2));
		assertEquals(15, game.cell(4, 1));
		assertEquals(-4, game.cell(9, 6));
	}

	@Test
	public void cellsPastIndexHundredAreKeptAcrossAStageChange() throws Exception {
		game.newGame();
		// HP pickup at cell 106 taken; the guard at cell 75 is not
		game.canvas.tiles[106][0] = 0;
		game.canvas.tiles[2][0] = 8;
		game.step(GameHarness.RIGHT);
		game.step(GameHarness.LEFT);
		assertEquals(1, game.canvas.map.getStage());
		assertEquals(0, game.cell(7, 9));
		assertEquals(-4, game.cell(9, 6));
		assertEquals(-1, game.cell(2, 3));
	}
}
