import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * ENDING=BAD shows the bad ending, then returns to the title pages.
 */
public class EndingBadTest extends GameHarness {

	@Test
	public void badEndingThenTitle() throws Exception {
		startAtTitle(jad("ENDING: BAD"));
		until(() -> state() == 8, 50);
		assertEquals(true, get(PuyoPuyo2.class, "badEnding"));
		assertNotNull(((Object[]) get(PuyoPuyo2.class, "effectImages"))[0]);
		frames(30);
		press(FIRE);
		until(() -> state() == 3, 50);
		frames(5);
		assertEquals(3, state());
	}
}
