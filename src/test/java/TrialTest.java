import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The trial edition: no licence check, the notice on the loading screen, a 45-second battle and
 * the trial-end menu.
 */
public class TrialTest extends GameHarness {

	@Test
	public void noticeTimeOverAndTrialEndMenu() throws Exception {
		start("jad/trial.jad");
		frames(40);
		assertEquals("the notice holds the loading screen", 2, state());
		assertEquals(10, get(PuyoPuyo2.class, "loadStep"));
		press(FIRE);
		assertEquals(3, state());

		toBattle();
		PlayField player = field(0);
		// 45 s of updates at 30 ms each
		set(player, "elapsed", 1500);
		until(() -> player.getState() == 10, 600);
		until(() -> state() == 12, 600);

		press(DOWN);
		press(FIRE);
		until(() -> state() == 3, 50);
		assertTrue(PuyoPuyo2.titleImages[0] != null);
	}
}
