/*
 * Plays one battle turn with real key presses and frames: the player's pair is moved, rotated,
 * seeded with one colour, soft-dropped, locked and cleared, then the computer's field is watched
 * until it has played as well. Cells are indexed column + row * 8, with the colour in slot 0 and
 * -1 for empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A battle against the computer, as the player sees it.
 */
public class BattleTest extends GameHarness {

	@Test
	public void pairMovesRotatesDropsLocksAndClears() throws Exception {
		startAtTitle("jad/full.jad");
		toBattle();
		PlayField player = field(0);
		until(() -> player.getState() == 2, 100);
		int[][] pair = (int[][]) get(player, "pairCells");
		int[][] cells = (int[][]) get(player, "cells");
		assertEquals("spawn column", 3, pair[0][1] % 8);

		press(LEFT);
		assertEquals(2, pair[0][1] % 8);
		press(FIRE);
		// One turn from upright puts the second puyo one column to the right of the first; four
		// turns put it back above, 8 cells earlier.
		assertEquals("rotated", pair[0][1] + 1, pair[1][1]);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals("four turns stand it up again", pair[0][1] - 8, pair[1][1]);

		// three of colour 0 below the pair's column and a pair of colour 0
		cells[1 + 13 * 8][0] = 0;
		cells[1 + 12 * 8][0] = 0;
		pair[0][0] = 0;
		pair[1][0] = 0;
		// LEFT brings the pair from column 2 to column 1, straight over the two seeded cells at
		// rows 12 and 13.
		press(LEFT);
		int row = pair[0][1] / 8;
		int score = player.score;
		game.keyPressed(DOWN);
		frames(1);
		assertTrue("soft drop falls a row a frame", pair[0][1] / 8 == row + 1 && player.score == score + 2);
		until(() -> player.getState() != 2, 60);
		game.keyReleased(DOWN);
		assertEquals("locked", 0, cells[1 + 11 * 8][0]);

		until(() -> player.getState() == 5, 60);
		int beforeClear = player.score;
		until(() -> player.getState() == 2, 200);
		assertEquals("4 cleared puyos score 40, the empty board 800 more", beforeClear + 840, player.score);
		for (int r = 10; r < 14; r++) {
			assertEquals(-1, cells[1 + r * 8][0]);
		}

		PlayField computer = field(1);
		int[][] computerCells = (int[][]) get(computer, "cells");
		until(() -> {
			int placed = 0;
			// Index 17 is column 1 of row 2 and 111 is column 7 of row 13.
			for (int i = 17; i < 112; i++) {
				placed += computerCells[i][0] >= 0 ? 1 : 0;
			}
			return placed >= 4 && computer.getState() == 2;
		}, 1500);
		assertEquals("the battle goes on", 7, subState());
	}
}
