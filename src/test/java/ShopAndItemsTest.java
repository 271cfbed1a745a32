/*
 * Drives the shop, the altar, the chests, the wings, the monster book and saving through
 * GameHarness on the shipped world data. Tests write stats and tiles straight into the canvas to
 * skip play, then walk, tap menu keys and check stats and screens. The DOWN counts follow each
 * menu's item order. Stage changes go through goToStage, and saves go through the shop and a
 * second harness that keeps the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** Shop, altar, chests, wings, monster book, save and continue. */
public class ShopAndItemsTest {

	private static final int U = GameHarness.UP, D = GameHarness.DOWN, L = GameHarness.LEFT, R = GameHarness.RIGHT;

	private GameHarness game;

	@Before
	public void newGame() throws Exception {
		game = new GameHarness(false);
		game.newGame();
	}

	/** Takes stairs onward, put below the hero, until the stage is reached. */
	private void goToStage(int stage) throws Exception {
		// Stairs code 8 goes under the hero at index (y + 1) × 11 + x, and a step down takes it;
		// the 20-try cap and the assert stop a stage that never comes.
		for (int i = 0; i < 20 && game.canvas.map.getStage() < stage; i++) {
			game.canvas.tiles[(game.heroY() + 1) * 11 + game.heroX()][0] = 8;
			game.walk(D);
		}
		assertEquals(stage, game.canvas.map.getStage());
	}

	/** From the entry: the key, its door, the torch door (with a torch given), to the top-right chest. */
	private void openTopChest() throws Exception {
		game.canvas.stats.torches = 1;
		// Onward stairs put the hero at (1,0), so this route fits each chest stage: the key at
		// (1,2), the key door at (4,1), the torch door at (8,1), and a final UP that opens the
		// chest at (10,0) in place.
		game.walk(D, D, D, R, R, U, R, R, R, R, R, R, R, R, R, R, R, R, U);
		assertEquals(0, game.cell(10, 0));
	}

	/** From the entry, past stage 1's first monster (taken away), to the cell beside the shop. */
	private void walkToShop() throws Exception {
		// Index 3 × 11 + 2 is (2,3); with that monster gone the route ends at (2,5), with the shop
		// to the left and the altar to the right.
		game.canvas.tiles[3 * 11 + 2][0] = 0;
		game.walk(D, D, D, R, D, D, D);
		assertEquals(2, game.heroX());
		assertEquals(5, game.heroY());
	}

	@Test
	public void theShopSellsUpgradesAndItemsForGold() throws Exception {
		walkToShop();
		PlayerStats s = game.canvas.stats;
		s.gold = 160;
		// Stepping into the shop opens screen 2 without moving the hero; FIVE opens the upgrades
		// as screen 6.
		game.walk(L);
		assertEquals(2, game.canvas.screen);
		game.press(GameHarness.FIVE);
		assertEquals(6, game.canvas.screen);
		game.press(GameHarness.FIVE, D, GameHarness.FIVE, D, GameHarness.FIVE);
		// The three upgrades take attack from 10 to 25, defence from 3 to 18 and HP from 1000 to
		// 1800, for 150 of the 160 gold.
		assertEquals(25, s.attack);
		assertEquals(18, s.defense);
		assertEquals(1800, s.hp);
		assertEquals(10, s.gold);
		// With 10 gold left, the 250-gold level is refused.
		game.press(D, GameHarness.FIVE);
		assertEquals(1, s.level);
		game.press(D, GameHarness.FIVE);
		assertEquals(2, game.canvas.screen);
		game.press(D, GameHarness.FIVE);
		assertEquals(7, game.canvas.screen);
		// The key from (1,2) plus one bought for the last 10 gold makes 2; the second FIVE buys
		// nothing.
		game.press(GameHarness.FIVE, GameHarness.FIVE);
		assertEquals(2, s.keys);
		assertEquals(0, s.gold);
		s.gold = 150;
		game.press(D, GameHarness.FIVE, D, GameHarness.FIVE);
		assertEquals(1, s.torches);
		assertEquals(1, s.bombs);
		assertEquals(0, s.gold);
		game.press(D, GameHarness.FIVE, D, D, GameHarness.FIVE);
		assertEquals(0, game.canvas.screen);
		assertEquals(2, game.heroX());
	}

	@Test
	public void aLevelCostsTwoHundredFiftyAndRaisesEveryStat() throws Exception {
		walkToShop();
		PlayerStats s = game.canvas.stats;
		s.gold = 250;
		game.walk(L);
		game.press(GameHarness.FIVE, D, D, D, GameHarness.FIVE);
		assertEquals(2, s.level);
		assertEquals(1050, s.hp);
		assertEquals(20, s.attack);
		assertEquals(6, s.defense);
		assertEquals(0, s.gold);
	}

	@Test
	public void theAltarSellsForExp() throws Exception {
		walkToShop();
		PlayerStats s = game.canvas.stats;
		s.exp = 300;
		game.walk(R);
		assertEquals(3, game.canvas.screen);
		game.press(GameHarness.FIVE, D, D, D, GameHarness.FIVE);
		// 35 is the starting 10, plus the level's 10, plus 15 from the first choice, all paid from
		// the 300 exp.
		assertEquals(35, s.attack);
		assertEquals(2, s.level);
		assertEquals(1050, s.hp);
		assertEquals(0, s.exp);
		game.press(U, U, GameHarness.FIVE);
		// With no exp left the defence entry is refused; 6 is what the level gave.
		assertEquals(6, s.defense);
		game.press(D, D, D, GameHarness.FIVE);
		assertEquals(0, game.canvas.screen);
	}

	@Test
	public void eachChestStageGivesItsPrize() throws Exception {
		PlayerStats s = game.canvas.stats;
		goToStage(2);
		openTopChest();
		assertTrue(s.hasMonsterBook);
		assertFalse(s.hasFireRing);
		goToStage(3);
		openTopChest();
		assertTrue(s.hasSwordHilt);
		goToStage(7);
		openTopChest();
		assertTrue(s.hasWings);
		goToStage(10);
		openTopChest();
		assertTrue(s.hasThunderCannon);
		goToStage(16);
		openTopChest();
		assertTrue(s.hasIceSoul);
		assertFalse(s.hasSwordOfLight);
		goToStage(19);
		openTopChest();
		assertTrue(s.hasSwordBlade);
		// the sword of light follows once the blade's message has gone
		game.frames(12);
		assertTrue(s.hasSwordOfLight);
		goToStage(20);
		openTopChest();
		assertEquals(2, s.level);
	}

	@Test
	public void stageTwosLowerChestIsTheFireRing() throws Exception {
		goToStage(2);
		game.canvas.tiles[3 * 11 + 2][0] = 0;
		// The route passes the key and the cleared (2,3), goes down column 4 to row 10, then left
		// until the last step opens the chest at (0,10).
		game.walk(D, D, D, R, D, D, R, R, D, D, D, D, D, D, L, L, L, L);
		assertEquals(0, game.cell(0, 10));
		assertTrue(game.canvas.stats.hasFireRing);
		assertFalse(game.canvas.stats.hasMonsterBook);
	}

	@Test
	public void theWingsFlyToAStageLeftBefore() throws Exception {
		goToStage(7);
		openTopChest();
		game.press(GameHarness.ONE);
		assertEquals(4, game.canvas.screen);
		game.press(GameHarness.SOFT2);
		assertEquals(0, game.canvas.screen);
		game.press(GameHarness.ONE, D, D);
		assertEquals(3, game.canvas.menuIndex);
		// only stages 1 to 6 were left before
		game.press(R);
		assertEquals(6, game.canvas.menuIndex);
		game.press(U, GameHarness.FIVE);
		assertEquals(0, game.canvas.screen);
		assertEquals(5, game.canvas.map.getStage());
		// a lower stage is entered where its stairs onward are
		assertEquals(9, game.heroX());
		assertEquals(9, game.heroY());
	}

	@Test
	public void theMonsterBookListsThisStagesMonsters() throws Exception {
		goToStage(2);
		openTopChest();
		game.press(GameHarness.THREE);
		assertEquals(5, game.canvas.screen);
		// Stage 2's monsters are types 8 to 10; unused slots are 0.
		assertArrayEquals(new short[] { -8, -9, -10, 0, 0, 0, 0 }, game.canvas.monsterList);
		assertEquals(1, game.canvas.pageCount);
		game.press(GameHarness.FIVE);
		assertEquals(0, game.canvas.screen);
		game.press(GameHarness.THREE, GameHarness.THREE);
		assertEquals(0, game.canvas.screen);
	}

	@Test
	public void theBookPagesThreeMonstersAtATimeAndPricesEachFight() throws Exception {
		game.canvas.stats.hasMonsterBook = true;
		for (int type = 1; type <= 7; type++) {
			// Cells 109 down to 103 (row 9, x 10 to 4) get types 1 to 7, and seven types make
			// three pages of three.
			game.canvas.tiles[110 - type][0] = (byte) -type;
		}
		game.press(GameHarness.THREE);
		assertEquals(3, game.canvas.pageCount);
		game.press(R, R);
		assertEquals(3, game.canvas.pageIndex);
		game.press(D);
		assertEquals(1, game.canvas.pageIndex);
		// Called by reflection with a monster's attack, defence and HP against the hero's starting
		// attack 10 and defence 3; -1 means the hero cannot hurt it.
		Method cost = MinatourCanvas.class.getDeclaredMethod("damageTurns", int.class, int.class, int.class);
		cost.setAccessible(true);
		// type 1: 30 HP at 8 a hit is 4 hits, and 3 strikes of 12 - 3
		assertEquals(27, cost.invoke(game.canvas, 12, 2, 30));
		// attack 10 does not get through defence 20
		assertEquals(-1, cost.invoke(game.canvas, 60, 20, 250));
	}

	/** Saves through the shop, then starts a new canvas on the same record store. */
	private GameHarness saveAndRestart() throws Exception {
		game.walk(L);
		// From (2,5), L opens the shop and D, D, FIVE picks its save entry.
		game.press(D, D, GameHarness.FIVE);
		game.frames(3);
		assertTrue(game.canvas.hasSave);
		// keepSave true keeps the record store, so the new canvas finds the save and the title's
		// DOWN reaches continue.
		GameHarness again = new GameHarness(true);
		again.frames(18);
		again.press(GameHarness.FIVE);
		again.press(GameHarness.SOFT1);
		again.press(D);
		again.press(GameHarness.FIVE);
		assertEquals(0, again.canvas.screen);
		return again;
	}

	@Test
	public void aSaveIsContinuedAtTheNextStart() throws Exception {
		walkToShop();
		GameHarness again = saveAndRestart();
		assertEquals(1, again.canvas.map.getStage());
		// The continued game starts at the entry, not beside the shop, with (1,2) and (2,3) still
		// emptied and the key door at (4,1) still 15.
		assertEquals(1, again.heroX());
		assertEquals(0, again.heroY());
		assertEquals(0, again.cell(1, 2));
		assertEquals(0, again.cell(2, 3));
		assertEquals(15, again.cell(4, 1));
		// GameHarness rethrows any exception from updateState or renderScreen, so these frames
		// check that the restored state can run.
		again.frames(2);
	}

	@Test
	public void aSaveReadsBackFieldForField() throws Exception {
		walkToShop();
		PlayerStats s = game.canvas.stats;
		// The values are distinct, with HP above the short range, so a swapped or truncated field
		// shows.
		s.hp = 70000;
		s.attack = 301;
		s.defense = 302;
		s.level = 4;
		s.gold = 305;
		s.exp = 306;
		s.keys = 7;
		s.torches = 8;
		s.bombs = 9;
		s.bonus = 310;
		s.hasMonsterBook = true;
		s.hasSwordHilt = true;
		s.hasIceSoul = true;
		s.hasThunderCannon = true;
		game.canvas.levelCleared[4] = true;
		PlayerStats back = saveAndRestart().canvas.stats;
		int[] want = { 70000, 301, 302, 4, 305, 306, 7, 8, 9, 310 };
		int[] got = { back.hp, back.attack, back.defense, back.level, back.gold, back.exp, back.keys,
				back.torches, back.bombs, back.bonus };
		assertArrayEquals(want, got);
		boolean[] flags = { back.hasMonsterBook, back.hasWings, back.hasSwordHilt, back.hasSwordBlade,
				back.hasSwordOfLight, back.hasStable, back.hasIceSoul, back.hasFireRing, back.hasThunderCannon };
		assertTrue(java.util.Arrays.equals(new boolean[] { true, false, true, false, false, false, true, false, true },
				flags));
	}
}
