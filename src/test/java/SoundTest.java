import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Key 1 turns sound off and on from any screen and saves it; the frame's update starts the
 * players.
 */
public class SoundTest extends GameHarness {

	@Test
	public void keyOneTogglesAndSaves() throws Exception {
		startAtTitle("jad/full.jad");
		press('1');
		assertFalse(PuyoPuyo2.optionFlags[1]);
		assertFalse(BaseCanvas.soundEnabled);
		assertEquals(0, BaseCanvas.readRecord("PuyoPuyo2")[0]);

		press(FIRE);
		until(() -> state() == 4, 50);
		press('1');
		assertTrue("on again in the title menu", PuyoPuyo2.optionFlags[1]);
		assertEquals(1, BaseCanvas.readRecord("PuyoPuyo2")[0]);
		assertSame("the menu music", PuyoPuyo2.soundPlayers[9], SoundManager.channels[0]);
		press(RIGHT);
		assertSame("the cursor sound", PuyoPuyo2.effectPlayers[0], SoundManager.channels[1]);
	}
}
