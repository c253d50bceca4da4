/*
 * Works the options screen from the title menu: flips all four settings and checks they are saved
 * on leaving and read back, resets the data record, then turns sound back on and starts music slot
 * 2 from the sound test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/**
 * The options screen: the four toggles, data reset and the sound test.
 */
public class OptionsTest extends GameHarness {

	static void toOptions() {
		press(RIGHT);
		press(FIRE);
		assertEquals(10, state());
	}

	@Test
	public void togglesSavedResetAndSoundTest() throws Exception {
		startAtTitle("jad/full.jad");
		press(FIRE);
		until(() -> state() == 4, 50);
		frames(1);
		toOptions();
		// Each DOWN moves to the next toggle and FIRE flips it, which ends with only flag 3 set.
		for (int i = 0; i < 4; i++) {
			press(DOWN);
			press(FIRE);
		}
		assertArrayEquals(new boolean[] { false, false, false, true }, PuyoPuyo2.optionFlags);
		press(DOWN);
		// Two more DOWN presses reach the back item; leaving writes the settings to the record's
		// first four bytes.
		press(DOWN);
		press(FIRE);
		assertEquals("back", 4, state());
		byte[] record = BaseCanvas.readRecord("PuyoPuyo2");
		assertArrayEquals(new byte[] { 0, 0, 0, 1 }, Arrays.copyOf(record, 4));

		// the next start reads the record again
		Arrays.fill(PuyoPuyo2.optionFlags, true);
		PuyoPuyo2.loadSaveData();
		assertArrayEquals(new boolean[] { false, false, false, true }, PuyoPuyo2.optionFlags);

		int[] highScores = (int[]) get(PuyoPuyo2.class, "highScores");
		highScores[0] = 4321;
		set(PuyoPuyo2.class, "unlockedLevels", 3);
		PuyoPuyo2.saveData(false, false);
		toOptions();
		press(UP);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals(0, highScores[0]);
		assertEquals(0, get(PuyoPuyo2.class, "unlockedLevels"));
		// Bytes 4 to 24 are the unlocked level count and five four-byte high scores, 1 + 5 * 4 =
		// 21 bytes, all zero after the reset.
		assertArrayEquals(new byte[21], Arrays.copyOfRange(BaseCanvas.readRecord("PuyoPuyo2"), 4, 25));

		// sound back on, then the sound test plays music slot 2
		press(UP);
		press(UP);
		press(UP);
		press(FIRE);
		assertEquals(true, PuyoPuyo2.optionFlags[1]);
		press(RIGHT);
		assertEquals(2, PuyoPuyo2.bgmIndex);
		press(LEFT);
		until(() -> SoundManager.channels[0] == PuyoPuyo2.soundPlayers[2], 10);
		assertSame(PuyoPuyo2.soundPlayers[2], SoundManager.channels[0]);
	}
}
