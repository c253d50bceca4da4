import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A lost battle: the continue prompt continues, or quits and stores the high score, and the
 * best score of the saved mode in the licence record.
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
		byte[] saved = new byte[232];
		saved[23] = '0';
		set(AppMenu.class, "dataBlock", saved);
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
		byte[] licence = BaseCanvas.readRecord("p");
		assertEquals("the best score of the saved mode", 777, BaseCanvas.readInt(licence, 228));
		assertEquals("the mode stays", '0', licence[23]);
	}
}
