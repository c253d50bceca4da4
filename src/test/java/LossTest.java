import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A lost battle: the continue prompt continues, or quits and stores the high score.
 */
public class LossTest extends GameHarness {

	static void lose(int score) {
		until(() -> subState() == 7, 400);
		field(0).score = score;
		blockSpawn(field(0));
		until(() -> state() == 7, 600);
		frames(2);
	}

	@Test
	public void continueThenQuit() throws Exception {
		startAtTitle("jad/full.jad");
		toBattle();
		lose(777);
		press(FIRE);
		assertEquals("continue", 11, state());
		until(() -> state() == 6, 50);
		int[] highScores = (int[]) get(PuyoPuyo2.class, "highScores");
		assertEquals(777, highScores[0]);
		assertEquals("the score starts again", 0, get(PuyoPuyo2.class, "scoreBase"));

		for (int i = 0; i < 400 && subState() != 7; i++) {
			press(FIRE);
		}
		lose(555);
		press(DOWN);
		press(FIRE);
		until(() -> state() == 3, 60);
		assertEquals(555, highScores[1]);
		assertEquals(555, BaseCanvas.readInt(BaseCanvas.readRecord("PuyoPuyo2"), 9));
	}
}
