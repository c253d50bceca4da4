import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * ENDING=NORMAL plays the three ending scenes, then returns to the title pages.
 */
public class EndingNormalTest extends GameHarness {

	static int phase() {
		return intOf(PuyoPuyo2.class, "introPhase");
	}

	@Test
	public void scenesThenTitle() throws Exception {
		startAtTitle(jad("ENDING: NORMAL"));
		until(() -> state() == 8, 50);
		until(() -> phase() == 1, 200);
		until(() -> phase() == 2, 400);
		frames(420);
		press(FIRE);
		until(() -> state() == 3, 50);
		frames(5);
		assertEquals("the title pages stay", 3, state());
	}
}
