/*
 * Tests the rules of one PlayField by building a field and a computer-controlled opponent, writing
 * puyos straight into the field's cell grid and driving private steps by reflection or whole
 * frames through update. Each check starts from newFields, then lays out cells with put or column
 * and calls resolveChains, sendGarbage, applyGravity or update. The asserted numbers trace the
 * rules: chain and group scoring, garbage offsetting and dropping, one-row gravity, wall kicks,
 * game over and the computer's target column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a field: scoring, garbage, gravity, rotation, game over and the computer's choice.
 */
public class PlayFieldRulesTest extends GameHarness {

	/**
	 * Bits of the key mask that update reads; the rotation test moves left with one and rotates
	 * with the other.
	 */
	static final int LEFT_KEY = 1 << 13, UP_KEY = 1 << 12;

	PlayField field;
	PlayField other;
	int[][] cells;

	@BeforeClass
	public static void startGame() throws Exception {
		startAtTitle("jad/full.jad");
	}

	/**
	 * A null aiParams leaves the field player-driven, and any array makes it computer-driven. The
	 * fields are linked both ways so sendGarbage reaches the other field. The cell grid is read
	 * after reset so that put writes into the grid the field uses afterwards.
	 */
	void newFields(int[] aiParams) {
		field = new PlayField(game, BaseCanvas.screen, (short) 0, (short) 16, 48, 16, aiParams == null ? 0 : 1);
		other = new PlayField(game, BaseCanvas.screen, (short) 72, (short) 16, 48, 48, 1);
		field.opponent = other;
		other.opponent = field;
		field.reset(0, 0, aiParams);
		other.reset(0, 0, new int[] { 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
		cells = (int[][]) get(field, "cells");
	}

	/**
	 * The grid is row-major with 8 cells a row, so column 1 of row 13 is index 105; slot 0 holds
	 * the colour and -1 marks an empty cell.
	 */
	void put(int type, int col, int row) {
		cells[col + row * 8][0] = type;
	}

	/**
	 * Runs a private no-argument method of the field and returns its result, so each rule can be
	 * checked alone.
	 */
	Object call(String name) throws Exception {
		Method method = PlayField.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(field);
	}

	/** Updates the field until its next pair falls. */
	void toFallingPair() {
		for (int i = 0; i < 40 && field.getState() != 2; i++) {
			field.update(0);
		}
		assertEquals(2, field.getState());
	}

	/** Lays out a column of n puyos of a colour from the bottom row up. */
	void column(int type, int col, int n) {
		// Row 13 is the bottom row, so column(0, 1, 3) fills rows 13, 12 and 11.
		for (int row = 13; row > 13 - n; row--) {
			put(type, col, row);
		}
	}

	/**
	 * Sets the 0-based chain link before resolving and fails unless something clears.
	 */
	int clearPoints(int chainIndex) throws Exception {
		set(field, "chainIndex", chainIndex);
		assertTrue((Boolean) call("resolveChains"));
		return intOf(field, "bonusPoints");
	}

	@Test
	public void chainGroupAndColourBonuses() throws Exception {
		newFields(null);
		column(0, 1, 3);
		assertFalse("three do not clear", (Boolean) call("resolveChains"));
		// Row 10 completes a vertical four: 4 puyos × 10 × 1 = 40.
		put(0, 1, 10);
		assertEquals("4 puyos, factor 1", 40, clearPoints(0));

		newFields(null);
		column(0, 1, 4);
		// The puyo beside the bottom of the column joins it: 5 × 10 × 2 = 100.
		put(0, 2, 13);
		assertEquals("a group of 5 adds 2", 100, clearPoints(0));

		newFields(null);
		// Twelve puyos in one group: 12 × 10 × 10 = 1200.
		column(0, 1, 6);
		column(0, 2, 6);
		assertEquals("a group of 11 and more adds 10", 1200, clearPoints(0));

		newFields(null);
		// Column 2 stays empty, so these are two groups of different colours: 8 × 10 × 3 = 240.
		column(0, 1, 4);
		column(1, 3, 4);
		assertEquals("two colours add 3", 240, clearPoints(0));

		newFields(null);
		column(0, 1, 4);
		assertEquals("the third link adds 16", 640, clearPoints(2));
		newFields(null);
		column(0, 1, 4);
		assertEquals("the tenth link adds 999", 40 * 999, clearPoints(9));

		newFields(null);
		column(0, 1, 4);
		put(5, 2, 13);
		call("resolveChains");
		// Slot 2 of the garbage cell next to the group is checked for 256 after the clear.
		assertEquals("garbage beside the group goes with it", 256, cells[2 + 13 * 8][2]);
	}

	@Test
	public void garbageSentOffsetAndDropped() throws Exception {
		newFields(null);
		set(field, "chainScore", 320);
		call("sendGarbage");
		assertEquals("40 points a garbage in the first 32 s", 8, intOf(other, "pendingGarbage"));

		newFields(null);
		set(field, "elapsed", 1100);
		set(field, "chainScore", 300);
		call("sendGarbage");
		assertEquals("30 points a garbage after 32 s", 10, intOf(other, "pendingGarbage"));

		newFields(null);
		set(field, "pendingGarbage", 10);
		set(field, "chainScore", 320);
		call("sendGarbage");
		assertEquals("own garbage is offset first", 2, intOf(field, "pendingGarbage"));
		assertEquals(0, intOf(other, "pendingGarbage"));
		set(field, "pendingGarbage", 5);
		call("sendGarbage");
		assertEquals(0, intOf(field, "pendingGarbage"));
		assertEquals("only the excess is sent", 3, intOf(other, "pendingGarbage"));

		newFields(null);
		set(field, "effectState", 2);
		call("sendGarbage");
		assertEquals("an all clear sends 3 rows", 18, intOf(other, "pendingGarbage"));

		newFields(null);
		set(field, "pendingGarbage", 40);
		field.startRound();
		field.update(0);
		// Of the 40 pending, 30 fall this turn and 10 stay.
		assertEquals("at most 30 drop in a turn", 10, intOf(field, "pendingGarbage"));
		toFallingPair();
		int dropped = 0;
		// Counts garbage in the playable area, rows 2 to 13 and columns 1 to 6.
		for (int row = 2; row < 14; row++) {
			for (int col = 1; col < 7; col++) {
				dropped += cells[col + row * 8][0] == 5 ? 1 : 0;
			}
		}
		assertEquals(30, dropped);

		newFields(null);
		set(field, "pendingGarbage", 2);
		field.startRound();
		toFallingPair();
		// Two pending garbage land in columns 6 and 1, and column 2 stays empty.
		assertEquals("fewer than 6 go to columns 6 and 1 first", 5, cells[6 + 13 * 8][0]);
		assertEquals(5, cells[1 + 13 * 8][0]);
		assertEquals(-1, cells[2 + 13 * 8][0]);
	}

	@Test
	public void gravityMovesOneRowACall() throws Exception {
		newFields(null);
		put(0, 2, 5);
		put(1, 2, 6);
		// One call moves every unsupported puyo down one row, so the pair at rows 5 and 6 is now
		// at rows 6 and 7.
		assertTrue((Boolean) call("applyGravity"));
		assertEquals(-1, cells[2 + 5 * 8][0]);
		assertEquals("the column shifts together", 0, cells[2 + 6 * 8][0]);
		assertEquals(1, cells[2 + 7 * 8][0]);
		for (int i = 0; i < 6; i++) {
			call("applyGravity");
		}
		assertEquals(1, cells[2 + 13 * 8][0]);
		assertEquals("a landed puyo bounces", 8, cells[2 + 13 * 8][4]);
		for (int i = 0; i < 10; i++) {
			call("applyGravity");
		}
		// After the bounce plays out, applyGravity reports that nothing moved.
		assertFalse("still", (Boolean) call("applyGravity"));
	}

	@Test
	public void rotationKicksOffWallsAndFlips() throws Exception {
		PuyoPuyo2.optionFlags[0] = true;
		newFields(null);
		field.startRound();
		toFallingPair();
		int[][] pair = (int[][]) get(field, "pairCells");
		// Two moves to the left bring the pivot, pairCells[0], to column 1.
		field.update(LEFT_KEY);
		field.update(LEFT_KEY);
		assertEquals(1, pair[0][1] % 8);
		field.update(UP_KEY);
		// Rotating would put the second puyo into the wall column, so the pair shifts right:
		// second puyo in column 1, pivot in column 2.
		assertEquals("kicked off the wall", 1, pair[1][1] % 8);
		assertEquals(pair[1][1] + 1, pair[0][1]);

		newFields(null);
		field.startRound();
		toFallingPair();
		pair = (int[][]) get(field, "pairCells");
		field.update(LEFT_KEY);
		field.update(LEFT_KEY);
		// Garbage in column 2 blocks the right side as well, leaving no room for a kick.
		for (int row = 1; row < 14; row++) {
			put(5, 2, row);
		}
		// Before rotating, the second puyo sits one row above the pivot, 8 cells lower in the
		// grid.
		assertEquals(pair[0][1] - 8, pair[1][1]);
		field.update(UP_KEY);
		assertEquals("no room either side: the pair flips", pair[0][1] + 8, pair[1][1]);
		assertEquals(1, pair[0][1] % 8);
	}

	@Test
	public void blockedSpawnCellIsGameOver() throws Exception {
		newFields(null);
		// Twelve garbage fill column 3 from row 13 up to row 2, over the cell where a new pair
		// appears.
		column(5, 3, 12);
		field.startRound();
		boolean going = true;
		for (int i = 0; i < 5 && going; i++) {
			going = field.update(0);
		}
		assertFalse(going);
		assertEquals(8, field.getState());
		// The field needs these further updates in state 8 before it reports game over.
		for (int i = 0; i < 41; i++) {
			field.update(0);
		}
		assertTrue(field.isGameOver());
	}

	@Test
	public void computerGoesForTheGroup() throws Exception {
		// Three colours sit in neighbouring columns, three each, so none of them clears yet.
		newFields(new int[] { 1, 1000, 0, 8, 1, 0, 0, 0, 0, 0, 0 });
		column(0, 5, 3);
		column(1, 4, 3);
		column(2, 6, 3);
		call("resolveChains");
		int[] next = (int[]) get(field, "currentPair");
		// Both puyos of the coming pair are made colour 0, which can only complete the group in
		// column 5.
		next[0] = 0;
		next[1] = 0;
		field.startRound();
		toFallingPair();
		assertEquals(5, intOf(field, "targetColumn"));
		int[][] pair = (int[][]) get(field, "pairCells");
		for (int i = 0; i < 10; i++) {
			field.update(0);
		}
		assertEquals("it steers there", 5, pair[0][1] % 8);
	}
}
