/*
 * Drives the battle screen of MinatourCanvas frame by frame through GameHarness. Each test starts
 * a new game, walks onto a monster, writes stats straight into the canvas and polls fields such as
 * screen, monster.hp and the ready flags. A frame cap makes a stuck battle fail instead of
 * hanging. The damage asserted rests on the hero's starting defence of 3 and on the values each
 * test writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/** Battles, game over and the boss. */
public class BattleTest {

	private GameHarness game;

	@Before
	public void newGame() throws Exception {
		game = new GameHarness(false);
		game.newGame();
		// Seeding after newGame fixes only the draws made from here on, which makes the battle
		// timing and numbers below repeatable.
		game.canvas.rng.setSeed(7);
	}

	/** From the entry, takes the key and steps onto stage 1's first monster, at (2, 3). */
	private void startBattle() throws Exception {
		// Pickups leave the hero in place, so after taking the key at (1,2) the hero ends at
		// (2,2), just above the monster the final press walks into.
		game.walk(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.RIGHT);
		game.press(GameHarness.DOWN);
		assertEquals(1, game.canvas.screen);
	}

	private void until(BooleanSupplier done) throws Exception {
		// The condition is checked before each frame, and the assert catches one not met within
		// 2000 frames.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			game.frame();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Taps the key, a frame apart, until it takes inside its button window. */
	private void pressInWindow(int key, BooleanSupplier taken) throws Exception {
		// Each try is a full tap of two frames; a tap outside the window leaves the flag unset, so
		// the loop keeps tapping.
		for (int i = 0; i < 500 && !taken.getAsBoolean(); i++) {
			game.press(key);
		}
		assertTrue(taken.getAsBoolean());
	}

	@Test
	public void aWonBattlePaysGoldAndExpAndClearsTheCell() throws Exception {
		startBattle();
		assertEquals(-1, game.canvas.encounterId);
		until(() -> game.canvas.screen == 0);
		assertEquals(0, game.cell(2, 3));
		assertEquals(10, game.canvas.stats.gold);
		assertEquals(5, game.canvas.stats.exp);
		assertTrue(game.canvas.stats.hp > 0);
		game.step(GameHarness.DOWN);
		assertEquals(3, game.heroY());
	}

	@Test
	public void aMonsterTheHeroCannotBeatBlocksTheStep() throws Exception {
		// type 4 has defence 20 against the hero's attack 10
		game.canvas.tiles[11 + 1][0] = -4;
		game.step(GameHarness.DOWN);
		assertEquals(0, game.canvas.screen);
		assertEquals(0, game.heroY());
		assertEquals(-4, game.cell(1, 1));
	}

	@Test
	public void strikesDoTheirDamageAndTheDoubleStrikeDoublesIt() throws Exception {
		startBattle();
		final Monster m = game.canvas.monster;
		// With attack 20 the first ordinary strike takes 100 to 82, so this monster's defence is
		// 2.
		m.hp = 100;
		game.canvas.stats.attack = 20;
		until(() -> m.hp < 100);
		assertEquals(82, m.hp);
		pressInWindow(GameHarness.ONE, () -> game.canvas.chargeReady);
		// 82 - 44 = 38 = 2 × 20 - 2, so the double strike doubles the attack before the defence is
		// taken off.
		until(() -> m.hp < 82);
		assertEquals(44, m.hp);
		assertEquals("\u52a0\u500d\u653b\u51fb", game.canvas.message);
	}

	@Test
	public void aDodgeAvoidsTheNextEnemyStrike() throws Exception {
		startBattle();
		final Monster m = game.canvas.monster;
		m.hp = 100000;
		m.attack = 500;
		pressInWindow(GameHarness.THREE, () -> game.canvas.dodgeReady);
		int hp = game.canvas.stats.hp;
		until(() -> !game.canvas.dodgeReady);
		assertEquals(hp, game.canvas.stats.hp);
		assertEquals("\u95ea\u8eb2", game.canvas.message);
		until(() -> game.canvas.stats.hp < hp);
		// 500 - 497 = 3, the hero's defence, so the strike after the dodged one lands in full.
		assertEquals(hp - 497, game.canvas.stats.hp);
	}

	@Test
	public void aDodgeArmedInAWonBattleIsNotCarriedIntoTheNext() throws Exception {
		startBattle();
		pressInWindow(GameHarness.THREE, () -> game.canvas.dodgeReady);
		game.canvas.monster.hp = 0;
		until(() -> game.canvas.screen == 0);
		// The hero is still at (2,2), so restoring the -1 monster at (2,3) lets DOWN start a
		// second battle.
		game.canvas.tiles[3 * 11 + 2][0] = -1;
		game.press(GameHarness.DOWN);
		assertEquals(1, game.canvas.screen);
		assertFalse(game.canvas.dodgeReady);
	}

	/** A battle in which only the chosen spell can hurt the monster. */
	private Monster castOnly(int spell) throws Exception {
		startBattle();
		Monster m = game.canvas.monster;
		// Monster attack 0 and hero attack equal to the monster's defence make ordinary strikes
		// harmless, so any HP the monster loses comes from the spell.
		m.hp = 1000;
		m.attack = 0;
		game.canvas.stats.attack = m.defense;
		game.canvas.stats.hasIceSoul = spell == 1;
		game.canvas.stats.hasFireRing = spell == 2;
		game.canvas.stats.hasThunderCannon = spell == 3;
		until(() -> game.canvas.magicEffect.running);
		// Thunder is cast with UP, and ice and fire with TWO; magicType shows which spell took.
		pressInWindow(spell == 3 ? GameHarness.UP : GameHarness.TWO, () -> game.canvas.magicType == spell);
		return m;
	}

	@Test
	public void eachSpellDoesItsWork() throws Exception {
		Monster m = castOnly(2);
		until(() -> game.canvas.pendingMagic == 0);
		// Fire takes the 1000 HP to 750; thunder, below, takes it to 500.
		assertEquals(750, m.hp);

		newGame();
		m = castOnly(3);
		until(() -> game.canvas.pendingMagic == 0);
		assertEquals(500, m.hp);

		newGame();
		m = castOnly(1);
		game.frame();
		// ice stops the enemy's timer, and a double strike under it kills
		assertFalse(game.canvas.enemyEffect.running);
		// An ordinary strike now takes only 1 HP, so a drop straight to 0 means the double strike
		// killed outright under ice.
		game.canvas.stats.attack = m.defense + 1;
		pressInWindow(GameHarness.ONE, () -> game.canvas.chargeReady);
		final Monster iced = m;
		final int before = m.hp;
		until(() -> iced.hp < before);
		assertEquals(0, iced.hp);
	}

	@Test
	public void theMonsterStrikesAgainAfterTheIceThaws() throws Exception {
		Monster m = castOnly(1);
		// magicType back at 0 marks the thaw; an attack 10 above the hero's defence makes the
		// monster's next strike take exactly 10.
		until(() -> game.canvas.magicType == 0);
		m.attack = game.canvas.stats.defense + 10;
		final int hp = game.canvas.stats.hp;
		until(() -> game.canvas.stats.hp < hp);
		assertEquals(hp - 10, game.canvas.stats.hp);
	}

	@Test
	public void theGaugeDrawIsBelowItsBound() {
		RandomSource rng = new RandomSource();
		for (int i = 0; i < 1000; i++) {
			int draw = rng.nextBelow(7);
			assertTrue(draw >= 0 && draw < 7);
		}
	}

	@Test
	public void noSpellGaugeWithoutASpell() throws Exception {
		startBattle();
		game.canvas.monster.hp = 100000;
		for (int i = 0; i < 300; i++) {
			game.frame();
			assertFalse(game.canvas.magicEffect.running);
		}
	}

	@Test
	public void deathShowsTheMessageThenTheTitleWithTheGameReset() throws Exception {
		startBattle();
		game.canvas.monster.hp = 100000;
		game.canvas.monster.attack = 100;
		game.canvas.stats.hp = 1;
		until(() -> game.canvas.screen == 0);
		assertTrue(game.canvas.gameOver);
		assertEquals("\u82f1\u96c4\u6b7b\u4ea1\uff0c\u6e38\u620f\u7ed3\u675f", game.canvas.message);
		// The title comes with the game reset: HP is 1000, the key from startBattle is gone and
		// the monster at (2,3) is back.
		until(() -> game.canvas.screen == 9);
		assertEquals(1000, game.canvas.stats.hp);
		assertEquals(0, game.canvas.stats.keys);
		assertEquals(-1, game.cell(2, 3));
	}

	@Test
	public void theBossTalksFightsAndFallsIntoTheEnding() throws Exception {
		game.step(GameHarness.UP);
		for (int stage = 1; stage < 20; stage++) {
			// Tile 2 is (2,0), beside the entry where each new stage puts the hero; stairs code 8
			// there goes one stage on per step.
			game.canvas.tiles[2][0] = 8;
			game.step(GameHarness.RIGHT);
		}
		assertEquals(20, game.canvas.map.getStage());
		PlayerStats s = game.canvas.stats;
		s.attack = 9000;
		s.defense = 900;
		game.walk(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.RIGHT, GameHarness.DOWN,
				GameHarness.DOWN, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT,
				GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.DOWN,
				GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.RIGHT);
		assertEquals(10, game.heroX());
		assertEquals(9, game.heroY());
		game.press(GameHarness.DOWN);
		assertEquals(16, game.canvas.screen);
		// The talk needs three taps of FIVE; the third starts the fight, with the boss's tile
		// value -11 as encounterId.
		game.press(GameHarness.FIVE, GameHarness.FIVE);
		assertEquals(16, game.canvas.screen);
		game.press(GameHarness.FIVE);
		assertEquals(1, game.canvas.screen);
		assertEquals(-11, game.canvas.encounterId);
		until(() -> game.canvas.screen == 18);
		assertEquals(130, game.canvas.message.length());
		assertEquals(1, game.canvas.map.getStage());
		game.frames(10);
		game.press(GameHarness.FIVE);
		assertEquals(9, game.canvas.screen);
		assertEquals(1000, game.canvas.stats.hp);
	}
}
