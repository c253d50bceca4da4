import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Resource loading, behind the licence check, up to the title pages.
 */
public class LoadingTest extends GameHarness {

	@Test
	public void loadsEveryImageAndPlayer() throws Exception {
		startAtTitle("jad/full.jad");
		assertEquals(3, state());
		for (String images : new String[] { "numberImages", "stageImages" }) {
			Image[] loaded = (Image[]) get(PuyoPuyo2.class, images);
			for (int i = 0; i < loaded.length; i++) {
				if (!images.equals("numberImages") || i != 4) {
					assertNotNull(images + "[" + i + "]", loaded[i]);
				}
			}
		}
		assertNotNull(PuyoPuyo2.sheetImages[0]);
		assertNotNull(PuyoPuyo2.sheetImages[1]);
		for (Image puyo : (Image[]) get(PlayField.class, "puyoImages")) {
			assertNotNull(puyo);
		}
		for (Player player : PuyoPuyo2.soundPlayers) {
			assertNotNull(player);
		}
		for (Player player : PuyoPuyo2.effectPlayers) {
			assertNotNull(player);
		}
		assertNotNull(PuyoPuyo2.spriteFrames[0][185]);
		assertNotNull(PuyoPuyo2.spriteFrames[1][29]);
		assertNotNull(BaseCanvas.getText(434));
	}
}
