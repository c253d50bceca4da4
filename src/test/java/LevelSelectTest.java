/*
 * With two levels unlocked, goes from the title menu into level select and checks that DOWN stops
 * at level 2 and that choosing it starts play there.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Level select offers the levels up to the highest one reached.
 */
public class LevelSelectTest extends GameHarness {

	static int level() {
		return intOf(PuyoPuyo2.class, "levelIndex");
	}

	@Test
	public void onlyUnlockedLevels() throws Exception {
		startAtTitle("jad/full.jad");
		PuyoPuyo2.optionFlags[3] = true;
		set(PuyoPuyo2.class, "unlockedLevels", 2);
		press(FIRE);
		until(() -> state() == 4, 50);
		frames(1);
		press(FIRE);
		assertEquals(5, state());
		press(UP);
		assertEquals(0, level());
		for (int i = 0; i < 4; i++) {
			// Four presses would pass level 4, yet the selection stays at 2.
			press(DOWN);
		}
		assertEquals("locked levels are skipped", 2, level());
		press(FIRE);
		assertEquals(6, state());
		assertEquals(2, level());
		assertEquals(45000, get(PuyoPuyo2.class, "scoreTotal"));
	}
}
