/*
 * Pauses a battle with the left soft key and checks that play stands still, resumes it with the
 * same key, then pauses through hideNotify and quits with the right soft key via state 11 to the
 * title pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pausing a battle: it resumes, and it quits to the title pages.
 */
public class PauseTest extends GameHarness {

	static boolean paused() {
		return (Boolean) get(PuyoPuyo2.class, "paused");
	}

	@Test
	public void resumeAndQuit() throws Exception {
		startAtTitle("jad/full.jad");
		toBattle();
		softKey(true);
		assertTrue(paused());
		assertTrue(field(0).frozen);
		// elapsed only moves while the field runs, so an unchanged value after 20 frames shows it
		// stood still.
		int elapsed = intOf(field(0), "elapsed");
		frames(20);
		assertEquals("nothing moves while paused", elapsed, get(field(0), "elapsed"));
		softKey(true);
		assertFalse(paused());
		assertFalse(field(1).frozen);
		frames(2);
		assertTrue(intOf(field(0), "elapsed") > elapsed);

		game.hideNotify();
		frames(1);
		assertTrue("an interruption pauses", paused());
		softKey(false);
		assertEquals(11, state());
		until(() -> state() == 3, 50);
		assertFalse(paused());
	}
}
