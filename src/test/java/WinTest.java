/*
 * Tests a won battle end to end: the player's score is fixed, the opponent is blocked so it loses,
 * and the game reaches state 11. It then checks the cleared stage, the level step, the EXP total
 * and its carried surplus. Finally it marks stages 8 to 11 cleared and spins the roulette by
 * pressing FIRE until it stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A won battle: EXP, the next level and the roulette's choice of an uncleared stage.
 */
public class WinTest extends GameHarness {

	@Test
	public void winMovesLevelOnAndRoulettePicksUncleared() throws Exception {
		startAtTitle("jad/full.jad");
		toBattle();
		// The stage is read before the battle so the test can check that this one is marked
		// cleared.
		int stage = intOf(PuyoPuyo2.class, "stageIndex");
		field(0).score = 20000;
		blockSpawn(field(1));
		until(() -> state() == 11, 600);
		boolean[] cleared = (boolean[]) get(PuyoPuyo2.class, "clearedStages");
		assertTrue(cleared[stage]);
		assertEquals("level 0 is done", 1, intOf(PuyoPuyo2.class, "levelIndex"));
		int exp = intOf(PuyoPuyo2.class, "scoreTotal");
		// At least 7 uncleared stages add 1000 each to the score of 20000.
		assertTrue("the score and 1000 for each uncleared stage", exp >= 20000 + 7000);
		// Level 0 needs 45000, so whatever the EXP leaves short is what the next level still
		// needs.
		assertEquals("the surplus carries on", 45000 - exp, intOf(PuyoPuyo2.class, "levelRemaining"));

		for (int id = 8; id < 12; id++) {
			cleared[id] = true;
		}
		until(() -> state() == 6 && subState() == 1, 200);
		// Presses FIRE every three frames, at most 30 times, until the roulette leaves sub-state
		// 1.
		for (int i = 0; i < 30 && subState() == 1; i++) {
			frames(3);
			press(FIRE);
		}
		assertEquals(2, subState());
		stage = intOf(PuyoPuyo2.class, "stageIndex");
		assertTrue("stage " + stage, stage == 12 || stage == 13);
	}
}
