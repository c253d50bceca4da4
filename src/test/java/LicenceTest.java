/*
 * Runs the licence check against a local server on port 18080 that refuses: FIRE in the refused
 * menu retries, a stopped server brings the network error menu, and two DOWN presses then FIRE end
 * the MIDlet, while the screen state stays 0 throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The full edition's credit licence check against the refusing certificate stand-in.
 */
public class LicenceTest extends GameHarness {

	static int licenceState() {
		return intOf(AppMenu.class, "state");
	}

	@Test
	public void refusedRetriedThenExit() throws Exception {
		HttpServer server = CertServer.start(18080);
		start("jad/full.jad");
		assertEquals(1, licenceState());
		press(FIRE);
		assertEquals("refused menu", 3, licenceState());
		assertEquals(0, state());

		press(FIRE);
		assertEquals("retry waits again", 1, licenceState());
		press(FIRE);
		assertEquals("refused again", 3, licenceState());

		server.stop(0);
		press(FIRE);
		press(FIRE);
		assertEquals("network error", 4, licenceState());

		press(DOWN);
		press(DOWN);
		assertTrue("exit ends the MIDlet", exits(() -> press(FIRE)));
		assertEquals(0, state());
	}
}
