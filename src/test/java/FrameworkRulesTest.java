/*
 * Checks the rules under the game on one MIDlet started once for the class: the save record's byte
 * layout and its round trip through loadSaveData, the clipping and scaling of DrawUtil and
 * ScaledGraphics, and how presses turn into keysPressed, keysHeld and keysTriggered frame by
 * frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs: the save record, clipped drawing and the key sampling.
 */
public class FrameworkRulesTest extends GameHarness {

	@BeforeClass
	public static void startGame() throws Exception {
		startAtTitle("jad/full.jad");
	}

	@Test
	public void saveRecordLayout() {
		BaseCanvas.soundEnabled = true;
		PuyoPuyo2.optionFlags[0] = false;
		PuyoPuyo2.optionFlags[2] = true;
		PuyoPuyo2.optionFlags[3] = true;
		set(PuyoPuyo2.class, "unlockedLevels", 4);
		int[] highScores = (int[]) get(PuyoPuyo2.class, "highScores");
		highScores[0] = 0x01020304;
		highScores[4] = 9;
		PuyoPuyo2.saveData(false, false);
		byte[] record = BaseCanvas.readRecord("PuyoPuyo2");
		// The first four bytes hold the settings and byte 4 the unlocked level count;
		// highScores[i] follows big-endian at 5 + 4 * i, so 0x01020304 fills bytes 5 to 8 as 1, 2,
		// 3, 4 and highScores[4] starts at 21.
		assertArrayEquals(new byte[] { 1, 0, 1, 1, 4, 1, 2, 3, 4 }, java.util.Arrays.copyOf(record, 9));
		assertEquals(9, BaseCanvas.readInt(record, 21));

		// The values in memory are cleared first, so the asserts pass only if loadSaveData
		// restores them from the record.
		highScores[0] = 0;
		set(PuyoPuyo2.class, "unlockedLevels", 0);
		PuyoPuyo2.loadSaveData();
		assertEquals(0x01020304, highScores[0]);
		assertEquals(4, get(PuyoPuyo2.class, "unlockedLevels"));
		assertFalse(PuyoPuyo2.optionFlags[0]);
	}

	static Image red(int width, int height) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, width, height);
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void drawingIsClipped() {
		Image target = Image.createImage(40, 40);
		Graphics g = target.getGraphics();
		// A new mutable image is white, so 0xffffff marks an untouched pixel; source columns 2 to
		// 11 of a 4-wide image are trimmed to 2 and 3, drawn at pixels 0 and 1.
		DrawUtil.drawRegionSafely(g, red(4, 4), 2, 0, 10, 4, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		assertEquals("trimmed to the image", 0xff0000, pixel(target, 1, 0));
		assertEquals(0xffffff, pixel(target, 2, 0));
		DrawUtil.drawRegionSafely(g, red(4, 4), 5, 0, 2, 2, 0, 20, 20, Graphics.TOP | Graphics.LEFT);
		assertEquals("outside the image: nothing", 0xffffff, pixel(target, 20, 20));
		DrawUtil.drawRegionSafely(g, null, 0, 0, 2, 2, 0, 0, 0, Graphics.TOP | Graphics.LEFT);

		target = Image.createImage(40, 40);
		g = target.getGraphics();
		ScaledGraphics scaled = new ScaledGraphics(g, 20, 20);
		g.setClip(10, 0, 30, 40);
		// Twenty logical units over forty pixels scale by two, so logical 2 to 5 covers pixels 4
		// to 11 and the clip from pixel 10 leaves only 10 and 11 red.
		scaled.drawRegion(red(40, 40), 0, 0, 4, 4, ScaledGraphics.TRANS_NONE, 2, 0,
				ScaledGraphics.TOP | ScaledGraphics.LEFT);
		assertEquals("left of the clip", 0xffffff, pixel(target, 9, 0));
		assertEquals(0xff0000, pixel(target, 10, 0));
		assertEquals("the region ends at logical 6", 0xffffff, pixel(target, 12, 0));
		assertEquals("the clip is restored", 10, g.getClipX());
		assertEquals(30, g.getClipWidth());

		// Logical 25 lies past the 20-unit view, so the device clip stays as it was.
		scaled.setClip(25, 0, 5, 5);
		assertEquals("a clip past the view is ignored", 10, g.getClipX());

		scaled.drawRegion(red(40, 40), 0, 0, 2, 2, ScaledGraphics.MIRROR, 10, 10,
				ScaledGraphics.TOP | ScaledGraphics.LEFT);
		assertEquals("a transformed region is scaled", 0xff0000, pixel(target, 23, 23));
		assertEquals(0xffffff, pixel(target, 24, 24));
	}

	@Test
	public void keySampling() {
		// press releases the key before the frame samples it, so the press is still reported while
		// keysHeld is already empty.
		press(GameHarness.FIRE);
		assertEquals(1 << 16, BaseCanvas.keysPressed());
		assertEquals("released within the frame", 0, BaseCanvas.keysHeld);
		press('5');
		// Each press runs a frame of its own, so only the latest key shows.
		press('*');
		assertEquals(1 << 10, BaseCanvas.keysPressed());
		press('#');
		assertEquals(1 << 11, BaseCanvas.keysPressed());
		frames(1);
		assertEquals("one frame only", 0, BaseCanvas.keysPressed());

		game.keyPressed('5');
		frames(1);
		assertEquals(1 << 5, BaseCanvas.keysTriggered);
		int repeats = 0;
		// With no new press, repeatFrames counts 1 to 18 over these frames and a repeat fires
		// where it is above 8 and a multiple of 3: 9, 12, 15 and 18, four in all.
		for (int i = 0; i < 18; i++) {
			frames(1);
			assertEquals(0, BaseCanvas.keysPressed());
			assertEquals(1 << 5, BaseCanvas.keysHeld);
			repeats += BaseCanvas.keysTriggered != 0 ? 1 : 0;
		}
		game.keyReleased('5');
		assertEquals("held keys repeat every 3 frames", 4, repeats);
		frames(1);
		assertEquals(0, BaseCanvas.keysHeld);

		// hideNotify latches the flag; checkInterrupted reports it once and clears it.
		game.hideNotify();
		assertTrue(BaseCanvas.checkInterrupted());
		assertFalse(BaseCanvas.checkInterrupted());
	}
}
