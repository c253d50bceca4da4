/*
 * Tests the title screen through GameHarness: paging the title pages with keys, opening the title
 * menu, the options screen and back, and leaving the game with the soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The title pages and the title menu.
 */
public class TitleTest extends GameHarness {

	/**
	 * The title page is read from the static menuIndex.
	 */
	static int page() {
		return intOf(PuyoPuyo2.class, "menuIndex");
	}

	@Test
	public void pagesMenuAndSoftKeys() throws Exception {
		startAtTitle("jad/full.jad");
		press(RIGHT);
		assertEquals(1, page());
		press(LEFT);
		// Left from page 0 wraps to the last page, 3, so there are four pages.
		press(LEFT);
		assertEquals("paging wraps", 3, page());
		// Key '6' steps forward from page 3 and wraps back to 0.
		press('6');
		assertEquals(0, page());

		press(FIRE);
		until(() -> state() == 4, 50);
		// The soft key leaves the menu for the title pages at page 0.
		softKey(true);
		until(() -> state() == 3, 50);
		assertEquals(0, page());

		press(FIRE);
		until(() -> state() == 4, 50);
		frames(1);
		press(RIGHT);
		press(FIRE);
		assertEquals("options", 10, state());

		press(FIRE);
		assertEquals("back from the options", 4, state());
		softKey(true);
		until(() -> state() == 3, 50);
		frames(1);
		// The game must still be the running MIDlet before the other soft key ends it.
		assertSame(BaseCanvas.midlet, MIDletBridge.getCurrentMIDlet());
		assertTrue("exit", exits(() -> softKey(false)));
	}
}
