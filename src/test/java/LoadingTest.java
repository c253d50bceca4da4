/*
 * Checks that startup has filled each image and player array and a late text line, then calls the
 * pack loaders that later screens use with each argument they take, asserting that every one
 * reports success.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Resource loading, behind the licence check, up to the title pages, and the packs that later
 * screens load.
 */
public class LoadingTest extends GameHarness {

	@Test
	public void loadsEveryImageAndPlayer() throws Exception {
		startAtTitle("jad/full.jad");
		assertEquals(3, state());
		for (String images : new String[] { "numberImages", "stageImages" }) {
			Image[] loaded = (Image[]) get(PuyoPuyo2.class, images);
			for (int i = 0; i < loaded.length; i++) {
				// numberImages[4] is allowed to stay null.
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

		// what later screens load: every level's roulette and frames, every stage's intro
		assertTrue(PuyoPuyo2.loadMenuImages(false) && PuyoPuyo2.loadImageSet(2, false));
		assertTrue(PuyoPuyo2.loadEndingImages(1) && PuyoPuyo2.loadEndingImages(2));
		// For each of six levels the roulette is loaded with bonusReady set, below level 5 only,
		// and again with it cleared, so both of its cases are read.
		for (int level = 0; level < 6; level++) {
			set(PuyoPuyo2.class, "levelIndex", level);
			set(PuyoPuyo2.class, "bonusReady", level < 5);
			assertTrue("level " + level, PuyoPuyo2.loadRouletteImages(level) && PlayField.loadFrameImages(level));
			set(PuyoPuyo2.class, "bonusReady", false);
			assertTrue(PuyoPuyo2.loadRouletteImages(level));
		}
		// Stage title ids run from 0 to 32 and title ids from 0 to 2.
		for (int stage = 0; stage < 33; stage++) {
			assertTrue("stage " + stage, PuyoPuyo2.loadStageTitleImage(stage));
		}
		for (int id = 0; id < 3; id++) {
			assertTrue(PuyoPuyo2.loadTitleImage(id));
		}
		assertTrue(PlayField.loadEffectImages() && new Enemy(48, 96, 24, 16, null, null).load());
	}
}
