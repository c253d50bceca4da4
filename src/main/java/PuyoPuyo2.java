/*
 * Runs the game as one state machine polled once per frame: updateFrame handles the global sound
 * key, then hands control to the handler for screenState, such as loading, title pages, menus, the
 * two-field battle, the continue prompt, the ending or the options. When a screen needs new
 * images, the code sets nextScreenState and nextScreenArg and switches to state 11, where
 * runLoader is retried each frame until its loader reports success. releaseImages frees image
 * groups before such a switch so the next set can load. Run progress lives in static fields shared
 * by updateBattle, addScore, pickNextStage and drawStageProgress, and saveData and loadSaveData
 * carry options and high scores across runs. Long loads are split into numbered steps (loadStep,
 * stageLoadStep) so that each frame does at most one step.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Main game controller, driven as a screen-state machine. updateFrame runs once per frame and
 * dispatches on screenState. State 11 is a loading step: it calls runLoader(nextScreenArg)
 * every frame until that returns true, then switches to nextScreenState. Every exception inside a
 * frame is swallowed, so a failing step simply aborts the rest of that frame.
 */
public class PuyoPuyo2 extends AppMenu {
	/**
	 * Set until the trial build's title state has loaded its three title images, so that load
	 * happens once per run.
	 */
	static boolean introPending = true;
	/**
	 * Makes drawTitleScreen set its soft-key labels on its first call after the title is entered.
	 * The title-to-menu transition sets it back to true.
	 */
	static boolean firstTitleVisit = true;
	/**
	 * Taken at the first loading step. In the trial build the last loading step measures time
	 * against it and keeps the loading screen up until 20000 ms have passed or a confirm key is
	 * pressed.
	 */
	static long levelStartTime = 0L;
	static long trialStartTime = 0L;
	/**
	 * Sound-test cursor on the full options screen. Values under 23 are music slots in
	 * soundPlayers, and 23 to 47 play effectPlayers[bgmIndex - 23].
	 */
	public static int bgmIndex = 0;
	/**
	 * Index 0 rotation, 1 sound, 2 vibration, 3 level select, in the order of the first four
	 * option labels. saveData stores all four, writing index 1 through soundEnabled.
	 */
	public static boolean[] optionFlags = new boolean[4];
	/**
	 * Values: 0 title check, 1 data copy, 2 resource loading, 3 title pages, 4 title menu, 5 level
	 * select, 6 battle, 7 continue prompt, 8 ending, 10 options, 11 loading transition, 12
	 * trial end menu.
	 */
	private static int screenState;
	/**
	 * State entered once the state-11 loader succeeds.
	 */
	private static int nextScreenState;
	/**
	 * Loader id passed to runLoader while screenState is 11. It is passed again every frame until
	 * that loader returns true.
	 */
	private static int nextScreenArg;
	/**
	 * Current step of updateStageIntro. updateBattle resets it to 0 before each stage, and a
	 * failed step is retried on the next frame.
	 */
	private static int stageLoadStep = 0;
	/**
	 * Current step of loadGameResources. Each call runs one step, so a failed load is retried on
	 * the next frame at the same step.
	 */
	private static int loadStep = 0;
	/**
	 * Title page drawn by drawTitleScreen, 0 to 3, wrapping in both directions.
	 */
	private static int menuIndex;
	/**
	 * Cursor shared by every menu. The code that switches screens resets it so a row from one menu
	 * does not carry into a menu with fewer rows.
	 */
	private static int cursorIndex;
	/**
	 * Step of the battle sequence run by updateBattle, 0 to 8. updateCreditsMenu reads it too and
	 * only acts on 0, which is why each path into state 12 sets it to 0.
	 */
	private static int gameSubState = 0;
	/**
	 * Battle pause state, set and cleared by handlePause. While it is set, the sound key in
	 * updateFrame is ignored and a resume does not restart the music.
	 */
	private static boolean paused = false;
	/**
	 * Asks the drawing code to repaint everything instead of only the parts that change.
	 * Transitions and cursor moves set it, and the draw routines clear it.
	 */
	private static boolean needsRedraw = true;
	/**
	 * True while the data-reset confirmation dialog of the full options screen is shown instead of
	 * the option list.
	 */
	private static boolean configOpen = false;
	/**
	 * True when that dialog's cursor is on the upper answer, the one that calls resetSaveData.
	 * Either direction key flips it.
	 */
	private static boolean configCursorOn = false;
	/**
	 * Images from loadTitleImage for the trial build. drawTitleScreen draws index 0 on title page
	 * 0 when it is loaded.
	 */
	static Image[] titleImages;
	/**
	 * Filled by loadImageSet group 1. Indices 0 to 3 tile title page 0, and 5 to 10 are animation
	 * frames picked through frameCycle. Index 4 is not filled.
	 */
	private static Image[] numberImages;
	private static Image[] menuImages;
	private static Image[] stageImages;
	/**
	 * Built by loadRouletteImages with one slot more than the level's opponent row. Slot 0 is
	 * drawn as the roulette bar, and slot 1 + i is drawn while the roulette is on entry i.
	 */
	private static Image[] rouletteImages = null;
	private static Image[] levelImages;
	private static Image[] bonusImages;
	private static Image[] effectImages;
	/**
	 * Loaded per stage by loadStageTitleImage. It is drawn in 32-pixel rows, and drawBattleFrame
	 * picks the row from the player's field state.
	 */
	private static Image titleImage = null;
	/**
	 * 28 is the idle value. It restarts at 0 only after a won stage, once the failed field reports
	 * isGameOver, and then counts back up to 28 before the battle returns.
	 */
	private static int dropCounter = 28;
	/**
	 * Set in battle sub-state 8 once the winning player's field update returns false. From then on
	 * dropCounter is allowed to advance.
	 */
	private static boolean lockedFlag = false;
	/**
	 * At 20 the continue prompt waits for input. Choosing the second answer sets it to 0, and it
	 * then counts one per frame back to 20 while the exit animation plays.
	 */
	private static int continueTimer = 20;
	/**
	 * x of the scrolling continue question. startStage sets it to 60, and it wraps to 120 once
	 * half of the text has left the left edge.
	 */
	private static int continueTextX = 0;
	/**
	 * Blink timers of three images on title page 0. An idle timer (0) starts at 10 with chance 1
	 * in 20 per frame, then counts down.
	 */
	private static int[] countdownTimers;
	/**
	 * Horizontal offset of each of the four rows of title-menu characters. Even rows move right
	 * and odd rows move left, and both wrap by 30, the sprite spacing.
	 */
	private static int[] scrollOffsets;
	/**
	 * Position of each row in ringOrder, advanced every 6 frames by updateCharacterAnim.
	 */
	private static int[] frameIndices;
	/**
	 * x and y offsets of the tiled background. Each steps by 1 per frame and wraps to 0 after
	 * passing 32.
	 */
	private static int[] bgScroll;
	/**
	 * Index 0 is the player's field: it gets the keys and starts each stage from scoreBase. Index
	 * 1 is the opponent, reset with the stage's levelSettings row. Each field holds the other as
	 * its opponent.
	 */
	private static PlayField[] playFields = null;
	/**
	 * Ring of 128 colour pairs shared by both fields through nextPair, so both can draw the same
	 * pair sequence.
	 */
	private static byte[][] storedPairs;
	/**
	 * Per slot of storedPairs: true while a pair is stored and still waiting for its second
	 * reader.
	 */
	private static boolean[] storedValid;
	/**
	 * Battle timer. Sub-state 3 counts it up to 20, sub-state 3 then sets it to 100 so
	 * drawBattleFrame shows the intro text, and drawBattleFrame drops it to 99 when the text is
	 * done, which sub-state 4 waits for.
	 */
	private static int animTimer;
	/**
	 * Index of the field that did not fail. updateBattle returns it, so 0 means the player won.
	 */
	private static int winnerIndex;
	/**
	 * Five high scores in descending order, kept by saveHighScore and stored in the save record.
	 */
	private static int[] highScores;
	/**
	 * The player's running score. A run starts it from START_SCORE, addScore updates it after each
	 * stage, and startStage hands it to the player's field.
	 */
	private static int scoreBase;
	/**
	 * What the last stage added to the score, after addScore's bonus or cap.
	 */
	private static int scoreGain;
	/**
	 * scoreBase when the current stage began. addScore subtracts it from the new total to get
	 * scoreGain.
	 */
	private static int stageStartScore;
	/**
	 * Also read in battle sub-state 8: after a player loss the result is held for the confirm key
	 * only once the score has been counted.
	 */
	private static boolean scoreCounted;
	/**
	 * Result of enemy.update when the round started. drawBattleFrame also treats it as a reason to
	 * redraw both fields.
	 */
	private static boolean brReady = false;
	/**
	 * Set once the player continues after a loss, and cleared by resetGameState and the trial
	 * start.
	 */
	private static boolean bonusLocked = false;
	/**
	 * Frame of the tower animation. -1 asks updateBattle to load the roulette and start at 0,
	 * drawStageProgress advances it, and 50 means the animation is over and the roulette is shown.
	 */
	private static int stageFrame;
	/**
	 * Vertical offset of the tower character: it goes up 3 per frame from frame 26 and down 4 per
	 * frame from frame 30.
	 */
	private static int stageOffsetY;
	/**
	 * Frames spent in the current ending phase. updateEnding resets it when a phase ends.
	 */
	private static int introTick = 0;
	/**
	 * Ending phase: 0, 1 and 2 run drawEndingScene1, 2 and 3.
	 */
	private static int introPhase = 0;
	/**
	 * Bottom y of the rising group in ending scene 1. It starts at 113 and drops up to 3 per
	 * frame.
	 */
	private static int introY = 0;
	/**
	 * 16 sparkles as x, y and a frame counter. A negative counter delays the sparkle, and counters
	 * 0 to 8 pick three frames of three ticks each.
	 */
	private static int[][] sparkles;
	/**
	 * 8 sparks as x, y, x step and age. Age 8 marks a free slot.
	 */
	private static int[][] bonusSparks;
	/**
	 * 32 confetti pieces as x, y (both in scaled units), fall speed, frame counter, top fall speed
	 * and sprite row.
	 */
	private static int[][] confetti;
	/**
	 * Extra confetti spawned from falling pieces, in the same layout. trailCount says how many are
	 * in use, up to 32.
	 */
	private static int[][] confettiTrail;
	/**
	 * Slots of confettiTrail in use. Scene 2 resets it when confetti starts.
	 */
	private static int trailCount = 0;
	/**
	 * 6 fireworks as x, y, angle and age. Age 9 marks a free slot, and ages 0 to 8 pick three
	 * frames.
	 */
	private static int[][] fireworks;
	/**
	 * Even frames that must pass after a launch before another firework can start.
	 */
	private static int fireworkDelay = 0;
	/**
	 * Step of copyDataArchive: 0 copies, 1 shows the error and waits for a key to retry, 2 waits
	 * for a key and then reports completion.
	 */
	private static int saveState = 0;
	/**
	 * Cleared when a failed copy is retried.
	 */
	private static ByteArrayOutputStream saveBuffer = new ByteArrayOutputStream();
	/**
	 * Source images for spriteFrames. Slots 0 and 1 come from loadSheetImages and slot 2 from
	 * loadMenuImages.
	 */
	public static Image[] sheetImages;
	/**
	 * Row 0 holds the glyphs used by drawSprite and drawText, row 1 the 6-wide frames used by
	 * drawSpriteSheet, and row 2 the three title-menu character frames.
	 */
	public static Sprite[][] spriteFrames;
	/**
	 * Bar i of the continue screen draws bonusImages[2 + bonusFrameMap[i]], so bars 3 and 6 share
	 * one image.
	 */
	private static int[] bonusFrameMap;
	/**
	 * Frame order 2, 1, 0, 1. A counter taken modulo 4 gives a back-and-forth loop.
	 */
	private static int[] frameCycle;
	/**
	 * Eight bars of the continue screen as x, y and y step.
	 */
	private static int[][] animBars;
	/**
	 * 0 to 4 are the tower levels, 5 the final level, and 6 is reached after the third final-level
	 * win and leads to the ending.
	 */
	private static int levelIndex = 0;
	/**
	 * Stage id, 0 to 32. It indexes pieceSpeeds, levelSettings, clearedStages and the text tables
	 * of drawLevelInfo and drawReadyScreen.
	 */
	private static int stageIndex = 0;
	/**
	 * Cumulative score needed to finish each level. Level n needs the difference to the previous
	 * entry, so level 1 needs 45000 - 15000 = 30000.
	 */
	private static int[] levelThresholds;
	/**
	 * Score earned toward the levels, drawn as EXP. Level select sets it to the threshold below
	 * the chosen level.
	 */
	private static int scoreTotal;
	/**
	 * Score still needed to finish the current level, drawn as REST.
	 */
	private static int levelRemaining;
	/**
	 * Amount by which the level-finishing stage overshot the level, carried into the next level.
	 */
	private static int levelBonus;
	/**
	 * Frames the current intro page has been shown, 0 to 55.
	 */
	private static int blinkCount;
	/**
	 * Count of intro pages started for this stage.
	 */
	private static int scrollStep;
	/**
	 * Indexed by stage id. The 35 entries cover ids 0 to 32.
	 */
	private static boolean[] clearedStages;
	/**
	 * Count of uncleared stages that addScore found. A value of 1 lets pickNextStage end the
	 * roulette at once.
	 */
	private static int clearedCount;
	/**
	 * Frames the roulette has run. Battle sub-state 2 reuses it for a short wait after the pick.
	 */
	private static int selectTimer;
	/**
	 * Roulette position within the level's stage row. drawStageProgress frames that entry.
	 */
	private static int selectIndex;
	/**
	 * Won stages on level 5. It picks the next row-5 stage and the final-level images.
	 */
	private static int finalLevelWins;
	/**
	 * Set once every stage of the level is cleared. pickNextStage then takes the level's row-6
	 * stage without the roulette.
	 */
	private static boolean bonusReady;
	/**
	 * Set by addScore when all stages are cleared again while bonusReady is already set, without a
	 * level-up. After the next player win, state 6 goes to the bad ending. startStage clears it.
	 */
	private static boolean badEnding;
	/**
	 * Set by level select so the next level start skips the tower animation.
	 */
	private static boolean skipIntro;
	private static boolean secretFlag;
	/**
	 * Highest level reached, stored in the save record. It caps the level-select cursor.
	 */
	private static int unlockedLevels;
	/**
	 * One entry per stage id (33 entries). The value is the first argument of both fields' reset.
	 */
	private static int[] pieceSpeeds;
	private static int[][] levelPieceGroups;
	private static int[][] levelSettings;
	private static Enemy enemy;
	/**
	 * 23 music slots from loadSoundPlayers, played through playSoundSlot.
	 */
	static Player[] soundPlayers;
	/**
	 * 25 effect players from loadSoundEffects. Index 0 is played on cursor moves and index 1 on
	 * confirmations.
	 */
	static Player[] effectPlayers;
	/**
	 * The first updateFrame builds the two fields, the pair ring and the enemy, and then sets this
	 * flag.
	 */
	private static boolean initialized = false;
	/**
	 * START_LEVEL property. It is parsed into levelIndex on load and on reset, and a non-numeric
	 * value gives 0.
	 */
	private static String startLevel;
	/**
	 * ENDING property. NORMAL or BAD makes the title state jump to that ending, and it is cleared
	 * after the ending plays.
	 */
	private static String endingMode;
	/**
	 * START_SCORE property, the starting scoreBase. A non-numeric value gives 0.
	 */
	private static String startScore;
	/**
	 * FIGHT_BOSS property. The value YES marks the starting level's stages cleared.
	 */
	private static String fightBoss;
	boolean pauseFlag;
	/**
	 * Rows of the full options screen. Rows 0 to 3 show optionFlags 0 to 3, row 4 opens the reset
	 * dialog, and row 5 returns.
	 */
	public static String[] optionLabelsA = {"ROTATION", "SOUND", "VIBRATION", "LEVEL SELECT",
			"\u30c7\u30fc\u30bf\u521d\u671f\u5316", "BACK"};
	/**
	 * Rows of the trial options screen. Row 3 makes a platform request, and row 4 returns.
	 */
	public static String[] optionLabelsB = {"ROTATION", "SOUND", "VIBRATION",
			"\u2605\u3077\u3088\u3077\u3088\uff01\u30ab\u30e0\u3078", "BACK"};
	/**
	 * Cursor x and y for each trial options row. The y also places the row's label.
	 */
	public static int[][] optionCursorPositions = {{75, 29}, {85, 43}, {85, 57}, {5, 78}, {5, 99}};
	/**
	 * Animation order of the three title-menu character frames.
	 */
	private static int[] ringOrder;
static {
	// Progress flags start cleared. resetGameState and the title menu set most of them again at
	// the start of each run.
	finalLevelWins = 0;
	bonusReady = false;
	badEnding = false;
	skipIntro = false;
	secretFlag = false;
	unlockedLevels = 0;
	// === Tables ===
	pieceSpeeds = new int[] {
		35, 34, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 7, 6, 4, 4, 10, 8, 6, 5
	};
	// Rows 0 to 4 list the stage ids of each tower level, in consecutive order, which
	// drawStageProgress relies on. Row 5 is the level-5 list, indexed by finalLevelWins. Row 6 is
	// indexed by levelIndex when bonusReady is set, so it needs one entry for each of levels 0 to
	// 4.
	levelPieceGroups = new int[][] {
		{0, 1, 2, 3, 4, 5, 6, 7},
		{8, 9, 10, 11, 12, 13},
		{14, 15, 16, 17, 18},
		{19, 20, 21, 22},
		{23, 24},
		{25, 26, 27},
		{28, 29, 30, 31, 32}
	};
	// One row per stage id, 33 rows, matching pieceSpeeds. startStage passes the whole row only to
	// the opponent's field and passes null to the player's.
	levelSettings = new int[][] {
		{80, 200, 390, 8, 1, 0, 0, 0, 0, 0, 0},
		{80, 200, 390, 8, 2, 0, 0, 0, 0, 0, 0},
		{200, 150, 300, 50, 2, 35, 20, 0, 0, 0, 0},
		{200, 100, 300, 50, 4, 35, 20, 0, 0, 0, 0},
		{100, 200, 250, 60, 1, 0, 0, 0, 0, 0, 0},
		{100, 100, 250, 90, 1, 0, 0, 0, 40, 50, 60},
		{100, 150, 150, 90, 3, 0, 0, 0, 30, 30, 30},
		{100, 200, 250, 90, 3, 0, 0, 0, 0, 0, 0},
		{100, 200, 250, 30, 1, 0, 0, 0, 0, 0, 0},
		{100, 160, 100, 20, 4, 50, 40, 30, 20, 10, 0},
		{100, 180, 70, 20, 4, 0, 0, 0, 80, 90, 100},
		{100, 130, 100, 20, 4, 0, 50, 60, 80, 90, 0},
		{150, 80, 150, 20, 4, 0, 0, 0, 80, 90, 100},
		{100, 160, 80, 20, 4, 70, 0, 0, 100, 100, 40},
		{60, 130, 60, 50, 4, 0, 0, 0, 0, 0, 0},
		{40, 120, 50, 52, 4, 0, 0, 0, 0, 0, 0},
		{100, 150, 50, 10, 4, 100, -90, 0, 0, 0, 100},
		{100, 150, 50, 10, 4, 0, 0, 0, 0, 0, 0},
		{30, 200, 40, 70, 4, 0, 0, 0, 0, 0, 0},
		{50, 20, 100, 220, 4, 200, 200, 200, 200, 200, 200},
		{20, 20, 100, 220, 4, 100, 0, 100, 100, 100, 100},
		{15, 40, 200, 80, 4, 0, 0, 0, 0, 0, 0},
		{10, 20, 250, 80, 4, 0, 0, 0, 0, 0, 0},
		{80, -100, 20, 10, 4, 0, 0, 0, 0, 0, 0},
		{40, 200, 30, 8, 4, 100, 100, 100, 100, 100, 100},
		{30, -200, 30, 8, 4, 50, 40, 0, 40, 50, 60},
		{20, -100, 25, 6, 4, 30, 30, 0, 30, 35, 35},
		{20, -200, 20, 8, 4, 30, 30, 0, 30, 35, 35},
		{13, -200, 15, 2, 4, 10, 10, 0, 0, 10, 10},
		{40, -140, 25, 2, 4, 10, 10, 0, 0, 10, 10},
		{20, -150, 23, 2, 4, 70, 60, 50, 40, 30, 20},
		{10, -160, 21, 2, 4, 10, 10, 0, 0, 10, 10},
		{4, 0, 18, 2, 4, 10, 10, 0, 0, 10, 10}
	};
	// === Arrays ===
	titleImages = new Image[3];
	// Array sizes match what the loaders fill: loadImageSet fills 11 number images, loadMenuImages
	// 6, loadStageStrip 19, and loadEndingImages the 19 effect images.
	numberImages = new Image[11];
	menuImages = new Image[6];
	// drawStageProgress uses entries up to 17, and scrollBackground tiles entry 10.
	stageImages = new Image[19];
	levelImages = new Image[2];
	bonusImages = new Image[9];
	effectImages = new Image[19];
	// Three blink timers for title page 0.
	countdownTimers = new int[3];
	scrollOffsets = new int[4];
	frameIndices = new int[4];
	bgScroll = new int[2];
	highScores = new int[5];
	// sparkles holds 16 entries and confetti 32, the loop counts used by the ending scenes.
	sparkles = new int[16][3];
	bonusSparks = new int[8][4];
	confetti = new int[32][6];
	confettiTrail = new int[32][6];
	fireworks = new int[6][4];
	sheetImages = new Image[3];
	// 256 slots per row. loadSheetImages fills 186 in row 0 and 30 in row 1.
	spriteFrames = new Sprite[3][256];
	bonusFrameMap = new int[] { 0, 1, 2, 3, 4, 5, 3, 6 };
	frameCycle = new int[] { 2, 1, 0, 1 };
	animBars = new int[8][3];
	// An entry of 0 in levelRemaining means no level target, as on level 5.
	levelThresholds = new int[] { 15000, 45000, 80000, 120000, 150000 };
	// Reset to all false by resetGameState.
	clearedStages = new boolean[35];
	soundPlayers = new Player[23];
	effectPlayers = new Player[25];
	ringOrder = new int[] { 0, 1, 2, 1 };
}

	/**
	 * Reads the launch properties once. The game starts in state 0 unless either of two launch
	 * properties is present, in which case it starts at state 2 and loads resources at once.
	 */
	public PuyoPuyo2() {
		PuyoPuyo2.startLevel   = midlet.getAppProperty("START_LEVEL");
		PuyoPuyo2.endingMode   = midlet.getAppProperty("ENDING");
		PuyoPuyo2.startScore   = midlet.getAppProperty("START_SCORE");
		PuyoPuyo2.fightBoss    = midlet.getAppProperty("FIGHT_BOSS");
		screenState = (null == midlet.getAppProperty("AGES-MCHARGE")) ? 0 : 2;
		if (null != midlet.getAppProperty("TRIAL")) {
			screenState = 2;
		}
	}

	/**
	 * Only stores the flag. Battle pausing uses the separate paused field through handlePause.
	 */
	public final void setPaused(boolean value) {
		this.pauseFlag = value;
	}
	/**
	 * Runs one frame: lazy setup on the first call, the global sound key, then the handler of the
	 * current screenState.
	 */
	public final void updateFrame() {
		try {
			// The two fields sit 72 units apart and are linked as opponents. The pair ring starts
			// with no stored pairs.
			if(!initialized) {
				playFields = new PlayField[2];
				playFields[0] = new PlayField(canvas, screen, (short)0, (short)16, 48, 16, 0);
				playFields[1] = new PlayField(canvas, screen, (short)72, (short)16, 48, 48, 1);
				playFields[0].opponent = playFields[1];
				playFields[1].opponent = playFields[0];
				storedPairs = new byte[128][2];
				storedValid = new boolean[128];
				initialized = true;
				enemy = new Enemy(48, 96, 24, 16, screen, canvas);
			}
			// Key bit 0x0002 toggles sound anywhere except during a pause. soundEnabled still
			// holds the old value, so !soundEnabled is the new setting passed to applySoundOption.
			// The option is then saved without touching the high scores.
			if (0 != (keysPressed() & 0x0002) && !paused) {
				optionFlags[1] = !optionFlags[1];
				applySoundOption(!soundEnabled);
				soundEnabled = optionFlags[1];
				saveData(false, false);
				// Effect players are loaded during state 2, so the click plays only from state 3
				// on.
				if(screenState >= 3) {
					playSound(effectPlayers[1]);
				}
				// The options screen repaints so the sound row shows the new value.
				if (screenState == 10) {
					needsRedraw = true;
				}
			}

			// After the app resumes, the music starts again when the sound option is on. While
			// paused this step is skipped so the pause stays silent.
			if (resumeFlag && !paused) {
				applySoundOption(optionFlags[1]);
			}
			switch (screenState) {
			case 0:
				// The first state polls updateState each frame and paints the status screen until
				// updateState reports done.
				if (updateState()) {
					screenState = 2;
				}
				drawStatus(0);
				drawMenu();
				resumeFlag = false;
				break;
			case 1:
				// copyDataArchive() returns -1 once the copy has succeeded, or once an error has
				// been acknowledged.
				if(PuyoPuyo2.copyDataArchive() == -1) {
					screenState = 2;
				}
				drawDownloadStatus(saveState);
				break;
			case 2:
				// loadGameResources runs one step per frame. When it reports done, the starting
				// level comes from START_LEVEL and the title blink timers start idle.
				if (loadGameResources()) {
					try {
						levelIndex = PuyoPuyo2.startLevel == null ? 0 : Integer.parseInt(PuyoPuyo2.startLevel);
					} catch (NumberFormatException e) {
						levelIndex = 0;
					}
					for (int i = 0; i < 3; ++i) {
						countdownTimers[i] = 0;
					}
					screenState = 3;
					menuIndex = 0;
					cursorIndex = 0;
				}
				break;
			case 3:
				// The ENDING property skips play entirely. NORMAL loads with loadEndingImages(1)
				// through id 6; BAD loads with loadEndingImages(2) through id 7. introY 113 is the
				// start height used by the first ending scene.
				if("NORMAL".equals(PuyoPuyo2.endingMode)) {
					releaseImages(3);
					releaseImages(1);
					screenState = 11;
					nextScreenState = 8;
					nextScreenArg = 6;
					introPhase = 0;
					introTick = 0;
					introY = 113;
				} else if("BAD".equals(PuyoPuyo2.endingMode)) {
					releaseImages(3);
					releaseImages(1);
					badEnding = true;
					screenState = 11;
					nextScreenState = 8;
					nextScreenArg = 7;
				} else {
					// The trial build loads its three title images the first time the title is
					// shown.
					if (null != midlet.getAppProperty("TRIAL") && introPending) {
						PuyoPuyo2.loadTitleImage(0);
						PuyoPuyo2.loadTitleImage(1);
						PuyoPuyo2.loadTitleImage(2);
						introPending = false;
					}
					// A confirm on the title frees the number images and loads the menu images
					// (loader 2) before the title menu appears.
					if (drawTitleScreen()) {
						releaseImages(1);
						screenState = 11;
						nextScreenState = 4;
						nextScreenArg = 2;
						cursorIndex = 0;
						firstTitleVisit = true;
					}
				}
				break;
			case 4: {
				// updateTitleMenu returns 0 for start, 1 for options, 2 for back, and 99 while
				// nothing is chosen.
				switch (PuyoPuyo2.updateTitleMenu()) {
				case 0:
					// stageFrame -1 makes the first battle step request the roulette loader. The
					// menu images are freed before the battle.
					PuyoPuyo2.handleAdjust("","");
					stageFrame = -1;
					stageOffsetY = 0;
					releaseImages(3);
					try {
						scoreBase = PuyoPuyo2.startScore == null ? 0 : Integer.parseInt(PuyoPuyo2.startScore);
					} catch (NumberFormatException e) {
						scoreBase = 0;
					}
					// The trial build always starts at level 0 with a zero score and that level's
					// stages uncleared, ignoring START_SCORE and level select.
					if (null != midlet.getAppProperty("TRIAL")) {
						levelIndex = 0;
						for (int i = 0; i < levelPieceGroups[levelIndex].length; ++i) {
							clearedStages[levelPieceGroups[levelIndex][i]] = false;
						}
						clearedCount = 0;
						levelBonus = 0;
						scoreBase = 0;
						bonusLocked = false;
						bonusReady = false;
						screenState = 6;
						skipIntro = false;
					} else {
						// With the level-select option on, the level-select screen comes before
						// the battle.
						if (optionFlags[3] && !secretFlag) {
							screenState = 5;
						} else {
							// FIGHT_BOSS YES below level 5 marks every stage of the level cleared
							// and sets bonusReady, so pickNextStage goes straight to the level's
							// row-6 stage.
							if ("YES".equals(PuyoPuyo2.fightBoss) && levelIndex < 5) {
								for (int i = 0; i < levelPieceGroups[levelIndex].length; ++i) {
									clearedStages[levelPieceGroups[levelIndex][i]] = true;
								}
								clearedCount = 0;
								bonusReady = true;
							}
							screenState = 6;
							skipIntro = false;
						}
					}
					// Each run starts with no final-level wins.
					finalLevelWins = 0;
					break;
				case 1:
					// The options screen opens with the cursor on row 5, the return row.
					screenState = 10;
					cursorIndex = 5;
					PuyoPuyo2.handleAdjust("","");
					break;
				case 2:
					// Back from the menu: frees the menu images, reloads the title images with
					// loader 0 and shows title page 0.
					releaseImages(3);
					nextScreenState = 3;
					screenState = 11;
					nextScreenArg = 0;
					menuIndex = 0;
					cursorIndex = 0;
					PuyoPuyo2.handleAdjust("","");
					break;
				default:
					break;
				}
				break;
			}
			case 5:
				if (updateLevelSelect()) {
					// After level select the same FIGHT_BOSS rule applies, and skipIntro makes the
					// battle skip the tower animation.
					if ("YES".equals(PuyoPuyo2.fightBoss) && levelIndex < 5) {
						for (int i = 0; i < levelPieceGroups[levelIndex].length; ++i) {
							clearedStages[levelPieceGroups[levelIndex][i]] = true;
						}
						clearedCount = 0;
						bonusReady = true;
					}
					skipIntro = true;
					screenState = 6;
				}
				break;
			case 6: {
				// updateBattle returns -1 while running, -2 when the player quits from the pause,
				// and otherwise the winner's index.
				switch (updateBattle()) {
				// Quitting frees the stage title image, the enemy and the effect images, then
				// returns to title page 0.
				case -2:
					gameSubState = 0;
					needsRedraw = true;
					screenState = 11;
					nextScreenState = 3;
					nextScreenArg = 0;
					menuIndex = 0;
					cursorIndex = 0;
					releaseImages(2);
					releaseImages(6);
					PlayField.unloadEffectImages();
					break;
				// Player win. The trial build goes to its end menu, badEnding leads to the bad
				// ending, and otherwise play continues.
				case 0:
					if(null != midlet.getAppProperty("TRIAL")) {
						cursorIndex = 0;
						gameSubState = 0;
						needsRedraw = true;
						PuyoPuyo2.releaseImages(7);
						screenState = 12;
					} else if (badEnding) {
						releaseImages(7);
						releaseImages(5);
						gameSubState = 0;
						needsRedraw = true;
						screenState = 11;
						nextScreenState = 8;
						nextScreenArg = 7;
						introPhase = 0;
						introTick = 0;
						introY = 113;
					} else {
						gameSubState = 0;
						needsRedraw = true;
						// levelIndex reaches 6 only when addScore counts the third level-5 win, so
						// this leads to the normal ending. Otherwise loader 4 rebuilds the
						// roulette images for the next pick.
						if (levelIndex == 6) {
							releaseImages(7);
							releaseImages(5);
							gameSubState = 0;
							needsRedraw = true;
							screenState = 11;
							nextScreenState = 8;
							nextScreenArg = 6;
							introPhase = 0;
							introTick = 0;
							introY = 113;
						} else {
							screenState = 11;
							nextScreenState = 6;
							nextScreenArg = 4;
						}
					}
					break;
				// Opponent win. The trial build goes to its end menu; otherwise the continue
				// images load (loader 1) and music slot 0 plays looping.
				case 1:
					gameSubState = 0;
					cursorIndex = 0;
					needsRedraw = true;
					if (null != midlet.getAppProperty("TRIAL")) {
						cursorIndex = 0;
						releaseImages(7);
						screenState = 12;
						break;
					}
					nextScreenState = 7;
					screenState = 11;
					nextScreenArg = 1;
					playSoundSlot(0,1,1);
					break;
				default:
					break;
				}
				break;
			}
			case 7:
				switch (PuyoPuyo2.updateContinueMenu()) {
					case 0:
						releaseImages(0);
						screenState = 11;
						nextScreenState = 6;
						nextScreenArg = 4;
						// The score is stored as a high score before it is cleared. bonusLocked
						// then blocks the stage-28 route in pickNextStage for the rest of the run.
						saveData(false, true);
						scoreBase = 0;
						bonusLocked = true;
						break;
					case 1:
						screenState = 11;
						nextScreenState = 3;
						nextScreenArg = 0;
						menuIndex = 0;
						cursorIndex = 0;
						saveData(false, true);
						releaseImages(0);
						resetGameState();
						break;
					default:
						break;
				}
			break;
			case 8:
				// updateEnding returns true on a confirm or soft key.
				if (updateEnding()) {
					// The ENDING property plays the ending once.
					PuyoPuyo2.endingMode = null;
					screenState = 11;
					nextScreenState = 3;
					nextScreenArg = 0;
					cursorIndex = 0;
					releaseImages(9);
					saveData(false, true);
					resetGameState();
				}
				break;
			case 10:
				// Leaving options saves them and applies the sound setting.
				if (updateConfigScreen()) {
					screenState = 4;
					cursorIndex = 0;
					PuyoPuyo2.handleAdjust("\uff80\uff72\uff84\uff99","");
					saveData(false, false);
					applySoundOption(optionFlags[1]);
				}
				break;
			case 11:
				// The loader is called again each frame until it succeeds. The state does not
				// change before then.
				if (PuyoPuyo2.runLoader(nextScreenArg)) {
					screenState = nextScreenState;
				}
				break;
			case 12:
				switch (PuyoPuyo2.updateCreditsMenu()) {
					case 0:
						try {
							String url = midlet.getAppProperty("AGES-MNT-TOP-URL");
							if (url == null) {
								url = "http://w.game-portal.example/";
							}
							// Under MIDP, platformRequest returns true when the application must
							// exit before the request can be served, so the app ends in that case.
							// showNotify then repaints the canvas.
							if (midlet.platformRequest(url)) {
								midlet.notifyDestroyed();
							}
						} catch (ConnectionNotFoundException ex) {
						}
						canvas.showNotify();
						break;
					case 1:
						nextScreenState = 3;
						screenState = 11;
						nextScreenArg = 0;
						menuIndex = 0;
						cursorIndex = 0;
						PuyoPuyo2.handleAdjust("","");
						break;
					case 2:
						midlet.notifyDestroyed();
						break;
				}
			break;
			}
		} catch (Exception e) {
		}
		// resumeFlag only counts for the frame in which it was seen.
		resumeFlag = false;
	}
	/**
	 * Sets needsRedraw when asked but never clears it here, then runs one frame.
	 */
	public final void refresh(boolean redraw) {
		needsRedraw = redraw ? true : needsRedraw;
		updateFrame();
	}
	/**
	 * Loader ids: 0 title number images, 1 continue images, 2 menu images, 3 stage strip, 4
	 * roulette images for levelIndex, 6 normal ending, 7 bad ending. Any other id returns false.
	 */
	public static boolean runLoader(int actionId) {
		switch (actionId) {
			case 0: return loadImageSet(1, true);
			case 1: return loadImageSet(2, true);
			case 2:
				if(loadMenuImages(true)) {
					PuyoPuyo2.handleAdjust("\uff80\uff72\uff84\uff99","");
					return true;
				}
				break;
			case 3: if(loadStageStrip(true)) return true; break;
			case 4:
				if(loadRouletteImages(levelIndex)) {
					return true;
				}
				break;
			case 6:
				if(loadEndingImages(1)) {
					PuyoPuyo2.handleAdjust("\uff80\uff72\uff84\uff99","");
					return true;
				}
				break;
			case 7:
				if(loadEndingImages(2)) {
					return true;
				}
				break;
		}
		return false;
	}
	// Copies the bundled data archive into the storage connection
	public static int copyDataArchive() {
		// Draws the progress screen on every call, whatever the step.
		drawDownloadStatus(saveState);
		if (saveState == 0) {
			try {
				InputStream resin = Connector.openInputStream("resource:///data.jar");
				// The buffer size comes from DATA_SIZE. A missing or non-numeric value, or an
				// archive longer than the buffer, throws and moves to error step 1.
				byte[] buffer = new byte[Integer.valueOf(midlet.getAppProperty("DATA_SIZE")).intValue()];
				int pos = 0, data = 0;
				while((data = resin.read()) != -1) {
					buffer[pos++] = (byte)data;
				}
				resin.close();
				// Data-Version is stored as a length byte followed by its bytes, so a 5-byte
				// string becomes a 6-byte record. The last argument tells writeRecord whether
				// dlFlag was absent before.
				String version = midlet.getAppProperty("Data-Version");
				byte[] ver = version.getBytes();
				byte length = (byte)ver.length;
				byte[] data_version = new byte[1 + length];
				data_version[0] = length;
				System.arraycopy(ver, 0, data_version, 1, ver.length);
				writeRecord("dlFlag", data_version, null == readRecord("dlFlag"));
				// The whole archive goes to the storage connection in one write.
				StreamConnection sc = (StreamConnection)Connector.open("storage:", Connector.WRITE);
				OutputStream out = sc.openOutputStream();
				out.write(buffer);
				out.flush();
				out.close();
				sc.close();
			} catch(Exception e) {
				saveState = 1;
				PuyoPuyo2.handleAdjust("","");
				return 0;
			}

			// Success reports completion at once, and state 1 of updateFrame moves on to loading.
			return -1;
		} else if(saveState == 1) {
			// After a failure, a confirm key resets the progress and buffer and returns to step 0,
			// so the next call copies again.
			if((keysPressed() & 0x10c20) != 0) {
				PuyoPuyo2.progressDone = 0;
				PuyoPuyo2.handleAdjust("","");
				saveBuffer.reset();
				saveState = 0;
			}
		} else if(saveState == 2) {
			// Step 2 waits for a confirm key and then reports completion.
			if((keysPressed() & 0x10c20) != 0) {
				PuyoPuyo2.handleAdjust("","");
				return -1;
			}
		}
		return 0;
	}
	/**
	 * Returns true when every step has finished. It draws the loading status on each call and runs
	 * one step, advancing loadStep only when that step succeeds.
	 */
	static boolean loadGameResources() {
		try {
			drawStatus(25);
			drawMenu();
			switch (loadStep) {
			case 0:
				// Under MIDP this asks the display to flash the backlight for up to 60000 ms.
				display.flashBacklight(60000);
				handleAdjust(null,null);
				// Save data is read first, so the option flags and sound setting are known before
				// the sound players load.
				PuyoPuyo2.loadSaveData();
				loadStep = 1;
				PuyoPuyo2.levelStartTime = System.currentTimeMillis();
				break;
			case 1:
				if(PuyoPuyo2.loadSoundPlayers()) {
					loadStep = 2;
				}
				break;
			case 2:
				if(loadSoundEffects()) {
					loadStep = 3;
				}
				break;
			case 3:
				if(loadImageSet(1, false)) {
					loadStep = 4;
				}
				break;
			case 4:
				// Steps 4, 7 and 9 only advance, so each costs one frame.
				loadStep = 5;
				break;
			case 5:
				if(PuyoPuyo2.loadStageStrip(false)) {
					loadStep = 6;
				}
				break;
			case 6:
				if(PuyoPuyo2.loadSheetImages()) {
					loadStep = 7;
				}
				break;
			case 7:
				loadStep = 8;
				break;
			case 8:
				if(PlayField.loadPuyoImages()) {
					loadStep = 9;
				}
				break;
			case 9:
				loadStep = 10;
				break;
			case 10:
				System.gc();

				// In the trial build, trialStartTime is updated on every call and the loading
				// screen stays until 20000 ms after step 0 or a confirm key. loadStep is not reset
				// on this path.
				if(null != midlet.getAppProperty("TRIAL")) {
					PuyoPuyo2.trialStartTime = System.currentTimeMillis();
					return PuyoPuyo2.trialStartTime - PuyoPuyo2.levelStartTime > 20000L || (keysPressed() & 0x10c20) != 0 ? true : false;
				}

				loadStep = 0;
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Runs the battle sequence through sub-states 0, 1, 2, 3, 5, 4, 6, 7 and 8, in that order, and
	 * draws the matching screen. It returns -1 while play goes on.
	 */
	final int updateBattle() {
		try {
			switch (gameSubState) {
		case 0:
			// stageFrame -1 marks a new level, set by the title menu or by a level-up in addScore.
			// The level images are freed, loader 4 is requested with state 6 to come back to, and
			// stageFrame becomes 0 so drawStageProgress plays the tower animation up to 50.
			if (stageFrame == -1) {
				PuyoPuyo2.releaseImages(5);
				screenState = 11;
				nextScreenState = 6;
				nextScreenArg = 4;
				stageFrame++;
				if (levelIndex == 0 || skipIntro) {
					// The target is this level's share of the thresholds. For level 2 that is
					// 80000 - 45000 = 35000. Level 0 uses 15000, and levels above 4 use 0.
					levelRemaining = levelIndex == 0 ? levelThresholds[0] : (levelIndex > 4 ? 0 : levelThresholds[levelIndex] - levelThresholds[levelIndex - 1]);
					levelBonus = 0;
					stageFrame = 50;
					gameSubState = 1;
					skipIntro = false;
				}
				// Reaching a new highest level unlocks it for level select right away.
				if (levelIndex > unlockedLevels) {
					unlockedLevels = levelIndex;
					saveData(false, false);
				}
			} else if (stageFrame == 50) {
				gameSubState = 1;
			}
			break;
		case 1:
			// The roulette runs until pickNextStage settles on a stage. The music selection is
			// then cleared so later slots are not skipped as duplicates.
			if (pickNextStage()) {
				clearSoundSelection();
				PuyoPuyo2.stopSound();
				selectTimer = 0;
				gameSubState = 2;
			}
			break;
		case 2:
			// A short pause after the pick: the check first passes when the timer reads 11, on the
			// twelfth frame.
			if (selectTimer++ > 10) {
				selectTimer = 0;
				gameSubState = 3;
			}
			break;
		case 3:
			// animTimer counts past 20 before the stage is set up. On levels 5 and 6 the roulette
			// and level images are kept.
			if (animTimer++ == 20) {
				if (levelIndex < 5) {
					releaseImages(7);
					releaseImages(5);
				}
				PuyoPuyo2.startStage();
				enemy.reset();
				for (int i = 0; i < 2; ++i) {
					playFields[i].setWarning(false);
				}
				// The next step, 5, loads the stage assets. animTimer 100 makes drawBattleFrame
				// show the intro text, and step 4 waits for it to drop to 99.
				gameSubState = 5;
				stageLoadStep = 0;
				animTimer = 100;
				needsRedraw = true;
				blinkCount = 0;
				scrollStep = 0;
			}
			break;
		case 4:
			if (animTimer == 99) {
				gameSubState = 6;
				animTimer = 0;
			}
			break;
		case 5:
			if (PuyoPuyo2.updateStageIntro()) {
				gameSubState = 4;
			}
			break;
		case 6: {
			// The enemy animation runs until enemy.update returns true. Then both rounds start and
			// the level's music begins.
			brReady = enemy.update();
			if (!brReady) break;
			playFields[0].startRound();
			playFields[1].startRound();
			// Music pairs: level 0 plays slots 11 and 12, levels 1 and 2 slots 13 and 14, levels 3
			// and 4 slots 15 and 16, and higher levels slots 7 and 8.
			int lo, hi;
			if (levelIndex == 0) { lo = 11; hi = 12; }
			else if (levelIndex < 3) { lo = 13; hi = 14; }
			else if (levelIndex < 5) { lo = 15; hi = 16; }
			else { lo = 7; hi = 8; }
			playSoundSlot(lo, hi);
			needsRedraw = true;
			PuyoPuyo2.handleAdjust("\u4f11\u61a9",null);
			gameSubState = 7;
			break;
		}
		case 7:
			if(handlePause()) {
				return -2;
			}

			if (!paused) {
				enemy.update();
				for (int i = 0; i < 2; ++i) {
					// Each field gets the newly triggered keys in mask 0x6050, or the held ones
					// when any key in mask 0x11c25 is pressed. It also gets the pressed keys in
					// that mask and the held keys in mask 0x8100.
					int keys = keysTriggered & 0x6050;
					if((PuyoPuyo2.keysPressed() & 0x11c25) != 0) {
						keys = keysHeld & 0x6050;
					}
					if (!playFields[i].update((PuyoPuyo2.keysPressed() & 0x11c25) | keys | keysHeld & 0x8100)) {
						// winnerIndex holds i ^ 1, the field that did not fail. Field 0 is checked
						// first, so it decides when both fail in the same frame.
						winnerIndex = i ^ 1;

						if(playFields[i].getState() == 10) {
							midlet.getAppProperty("TRIAL");
						}

	                    // vibrate(0) stops any vibration. A player win marks the stage cleared and
	                    // plays slot 2 looping.
	                    playFields[winnerIndex].declareWin();
	                    display.vibrate(0);
	                    if (winnerIndex == 0) {
	                        clearedStages[stageIndex] = true;
	                        playSoundSlot(2,-1,1);
	                    }
						selectIndex = 0;
						animTimer = 0;
						lockedFlag = false;
						gameSubState = 8;
						handleAdjust(null,null);
						break;
					}
				}
			}
			break;
		case 8: {
			enemy.update();
            playFields[winnerIndex ^ 1].update(0);
            // The result is returned only after the failed field reports isGameOver, the player's
            // field has returned false, and dropCounter has counted from 0 back to 28.
            if (playFields[winnerIndex ^ 1].isGameOver() && winnerIndex == 0 && dropCounter == 28) {
                dropCounter = 0;
            }
			// Player win: nothing returns until lockedFlag is set and dropCounter has counted back
			// up to 28, and then the stage title image and enemy are freed.
			if (winnerIndex == 0) {
				if(lockedFlag && dropCounter < 28) {
					++dropCounter;
					if(dropCounter == 28) {
						PuyoPuyo2.releaseImages(2);
						PuyoPuyo2.releaseImages(6);
						return winnerIndex;
					}
					break;
				}
				// The player's field keeps running with the pressed keys until its update returns
				// false. That sets lockedFlag and plays the confirm sound.
				if(!playFields[winnerIndex].update(PuyoPuyo2.keysPressed())) {
                    playSound(effectPlayers[1]);
					lockedFlag = true;
				}
				break;
			} else if (playFields[winnerIndex].update(PuyoPuyo2.keysPressed()) && ((PuyoPuyo2.keysPressed() & 0x10c20) == 0 || !scoreCounted)) {
				break;
			}
			PuyoPuyo2.releaseImages(2);
			PuyoPuyo2.releaseImages(6);
            playSound(effectPlayers[1]);
			return winnerIndex;
		}
		default:
			break;
			}
            // Nothing is drawn on the frame a loader is requested. Sub-states 0 to 3 draw the
            // tower and roulette, sub-state 5 draws in updateStageIntro, and the rest draw the
            // battle.
            if (screenState != 11) {
                if (gameSubState < 4) {
                    PuyoPuyo2.drawStageProgress();
                } else if (gameSubState != 5) {
                    PuyoPuyo2.drawBattleFrame();
                }
            }
		} catch (Exception e) {
		}
		return -1;
	}
	/**
	 * Returns true only when the player quits from the pause.
	 */
	final boolean handlePause()  {
		if (!paused) {
			// The first soft key, or an interruption, pauses: it stops vibration, saves the
			// options, silences the sound and freezes both fields.
			if ((softKeys & 0x20000) != 0 || checkInterrupted()) {
				paused = true;
				display.vibrate(0);
				saveData(false, false);
				applySoundOption(false);
				PuyoPuyo2.handleAdjust("\u518d\u958b", "\uff80\uff72\uff84\uff99");
				playFields[0].frozen = true;
				playFields[1].frozen = true;
				needsRedraw = true;
			}
		} else {
			// The same soft key resumes play with the saved sound setting and a full redraw.
			if((softKeys & 0x20000) != 0){
				try {
					paused = false;
					applySoundOption(optionFlags[1]);
					PuyoPuyo2.handleAdjust("\u4f11\u61a9", null);
					playFields[0].frozen = false;
					playFields[1].frozen = false;

					needsRedraw = true;

					System.gc();
					checkInterrupted();
				} catch(Throwable t) {
				}
			} else if((softKeys & 0x40000) != 0){
				try {
					// The second soft key quits: it stops the music, merges the score into the
					// high scores, resets the run, and makes updateBattle return -2.
					paused = false;
					clearSoundSelection();
					PuyoPuyo2.stopSound();
					applySoundOption(optionFlags[1]);
					PuyoPuyo2.handleAdjust(null, null);
					playFields[0].frozen = false;
					playFields[1].frozen = false;

					needsRedraw = true;
					saveData(false, true);
					resetGameState();
					checkInterrupted();
				} catch(Throwable t) {
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Clears all run progress. The starting level again comes from START_LEVEL.
	 */
	static void resetGameState() {
		try {
			levelIndex = PuyoPuyo2.startLevel == null ? 0 : Integer.parseInt(PuyoPuyo2.startLevel);
		} catch (NumberFormatException e) {
			levelIndex = 0;
		}
		stageIndex = 0;
		for (int i = 0; i < 35; ++i) {
			clearedStages[i] = false;
		}
		clearedCount = 0;
		scoreTotal = 0;
		// levelRemaining is set only for tower levels. From level 5 on, the old value is kept.
		if (levelIndex < 5) {
			levelRemaining = levelIndex == 0 ? levelThresholds[0] : levelThresholds[levelIndex] - levelThresholds[levelIndex - 1];
		}
		levelBonus = 0;
		scoreBase = 0;
		bonusLocked = false;
		bonusReady = false;
	}

	// Stage initialization
	private static void startStage() {
		// Prepares one stage. Clearing the ring's flags makes both fields start the same fresh
		// pair sequence.
		beginFrame();
		int[] settings = levelSettings[stageIndex];
		for (int i = 0; i < 128; ++i) {
			storedValid[i] = false;
		}
		// The player's field carries scoreBase forward, and addScore measures this stage's gain
		// from it. The opponent starts from 0 with the stage's settings row.
		stageStartScore = scoreBase;
		playFields[0].reset(pieceSpeeds[stageIndex], scoreBase, null);
		playFields[1].reset(pieceSpeeds[stageIndex], 0, settings);
		interruptFlag = false;
		continueTimer = 20;
		continueTextX = 60;
		badEnding = false;
		needsRedraw = true;
		selectIndex = 0;
	}

	// Loads the resources of the next stage step by step
	public static boolean updateStageIntro() {
		// Each call repaints the screen and runs one loading step. It returns true after the last
		// step succeeds.
		beginFrame();
		PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
		switch (stageLoadStep) {
		case 0:
			// Steps: frame images of the level, stage title image, enemy, a no-op step, then
			// effect images.
			if(PlayField.loadFrameImages(levelIndex)) {
				++stageLoadStep;
			}
			break;
		case 1:
			if(PuyoPuyo2.loadStageTitleImage(stageIndex)) {
				++stageLoadStep;
			}
			break;
		case 2:
			if(enemy.load()) {
				++stageLoadStep;
			}
			break;
		case 3:
			++stageLoadStep;
			break;
		case 4:
			if(PlayField.loadEffectImages()) {
				return true;
			}
			break;
		}
		return false;
	}

	// Returns the stored colour pair at pos, generating a new one if none is stored
	public static int nextPair(int pos, int[] out) {
		// The first field to reach a slot generates and stores a pair, and the next read of that
		// slot returns the same pair and frees the slot. So both fields see one sequence as long
		// as each reads every slot once.
		if (PuyoPuyo2.storedValid[pos]) {
			PuyoPuyo2.storedValid[pos] = false;
		} else {
			storedPairs[pos][0] = (byte) random(5);
			storedPairs[pos][1] = (byte) random(5);
			PuyoPuyo2.storedValid[pos] = true;
		}
		out[0] = storedPairs[pos][0];
		out[1] = storedPairs[pos][1];
		// The next slot wraps within 128: pos 127 returns 0.
		return pos + 1 & 0x7F;
	}

	/**
	 * Runs once per stage; scoreCounted blocks repeats until pickNextStage clears it. total is the
	 * player's total, so scoreGain is what this stage added.
	 */
	public static void addScore(int total, boolean won) {
		// clearedCount is recounted from 0 on every scoring.
		if (!scoreCounted) {
			clearedCount = 0;
			scoreCounted = true;
			PuyoPuyo2.scoreBase = total;
			scoreGain = total - stageStartScore;
			// On level 5, every won stage counts toward finalLevelWins. The third one moves
			// to level 6, which leads to the ending.
			if (levelIndex == 5) {
				if (won) {
					++finalLevelWins;
					if (finalLevelWins > 2) {
						++levelIndex;
						return;
					}
				}
			} else {
				boolean levelUp = false;
				// If the gain reaches the rest of the level and the stage was won, the level is
				// completed. Otherwise the gain is capped one short of the rest.
				if (levelRemaining <= scoreGain) {
					if (won) {
						if (levelIndex < 4) {
							// Below level 4, each uncleared stage of the level adds 1000. On level
							// 1 with levelRemaining 30000, a won stage gaining 32000 with two
							// uncleared stages gives scoreGain 34000, levelBonus 4000, and
							// levelRemaining 35000 - 4000 = 31000 for level 2.
							for (int i = 0; i < levelPieceGroups[levelIndex].length; ++i) {
								if (!clearedStages[levelPieceGroups[levelIndex][i]]) {
									++clearedCount;
								}
							}
							scoreGain += clearedCount * 1000;
							levelBonus = scoreGain - levelRemaining;
							levelRemaining = levelThresholds[levelIndex + 1] - levelThresholds[levelIndex] - (levelBonus == 0 ? 0 : levelBonus);
							// If the overshoot covers the whole next level, it keeps 1 point to
							// go. scoreGain is cut so that scoreTotal lands one below the next
							// threshold; from level 1 that is 80000 - 1 = 79999.
							if (levelRemaining <= 0) {
								levelRemaining = 1;
								scoreGain = levelThresholds[levelIndex + 1] - 1 - scoreTotal;
							}
						}

						levelUp = true;
						++levelIndex;
						stageFrame = -1;
						stageOffsetY = 0;
						if (bonusReady) bonusReady = false;
					} else {
						// A lost stage cannot finish the level. The gain is capped at
						// levelRemaining - 1, and levelRemaining is left as it was.
						scoreGain = levelRemaining - 1;
					}
				} else {
					// Ordinary case: the gain reduces the rest of the level, for example 30000 -
					// 12000 = 18000.
					levelRemaining -= scoreGain;
				}
				scoreTotal += scoreGain;
				// Counts the still-uncleared stages of the current level, which after a level-up
				// is the new one. clearedCount is not reset first, so the earlier count adds to
				// it.
				if (levelIndex < 5 && won) {
					for (int i = 0; i < levelPieceGroups[levelIndex].length; ++i) {
						if (!clearedStages[levelPieceGroups[levelIndex][i]]) {
							++clearedCount;
						}
					}
					// With every stage cleared, the first time sets bonusReady. A second time
					// without a level-up sets badEnding, and after a level-up it only clears
					// bonusReady.
					if (clearedCount == 0) {
						if (!bonusReady) {
							bonusReady = true;
						} else if (!levelUp) {
							badEnding = true;
							bonusReady = false;
						} else {
							bonusReady = false;
						}
					}
				}
			}
		}
	}
	// Picks the next opponent with a roulette
	private static boolean pickNextStage() {
		// tick becomes 1 on frames when the roulette moves.
		int tick = 0;
		playSoundSlot(3,4);
		// A ready bonus picks the level's row-6 stage without spinning.
		if (bonusReady) {
            playSound(effectPlayers[1]);
			stageIndex = levelPieceGroups[6][levelIndex];
			selectTimer = 0;
			scoreCounted = false;
			return true;
		}
		// Level 5 has no roulette. After two final wins, with no continue used and scoreBase above
		// 220000, stage 28 is taken instead of row 5's third entry.
		if (levelIndex == 5) {
            playSound(effectPlayers[1]);
			stageIndex = finalLevelWins == 2 && !bonusLocked && scoreBase > 220000 ? 28
					: levelPieceGroups[levelIndex][finalLevelWins];
			selectTimer = 0;
			scoreCounted = false;
			return true;
		}
		// The roulette slows down as it runs. For a level with 8 stages it moves every frame until
		// frame 16, every 2nd frame until 48, every 3rd until 96, and every 4th after that.
		if (selectTimer < 2 * levelPieceGroups[levelIndex].length
				|| (selectTimer < 6 * levelPieceGroups[levelIndex].length
                ? selectTimer % 2 == 0 : (selectTimer < 12 * levelPieceGroups[levelIndex].length
                ? selectTimer % 3 == 0 : selectTimer % 4 == 0))) {
			tick = 1;
		}
		++selectTimer;
		if (tick != 0) {
			// Each move steps over cleared stages, so the cursor rests only on uncleared ones.
			while (true) {
				++selectIndex;
				selectIndex %= levelPieceGroups[levelIndex].length;
				stageIndex = levelPieceGroups[levelIndex][selectIndex];
				if (!clearedStages[stageIndex])
					break;
			}
		}
		// The spin ends on a confirm key, by a 1 in 10 chance per frame after 80 frames, or at
		// once when one stage is left. Each needs the stage under the cursor to be uncleared.
		if ((((keysPressed() & 0x10c20) != 0)
				|| (0 == random(10) && selectTimer > 80)
				|| clearedCount == 1)
				&& !clearedStages[stageIndex]) {
            playSound(effectPlayers[1]);
            scoreCounted = false;
			return true;
		}
		// With one stage left the spin ends on the first call, as long as the cursor has reached
		// that stage.
		if (clearedCount == 1) {
            scoreCounted = false;
			return true;
		}
		return false;
	}

	// Title screen with its pages
	static boolean drawTitleScreen() throws Exception {
		// Returns true once the player confirms on any page. The second soft key exits the app.
		if(firstTitleVisit) {
			PuyoPuyo2.handleAdjust("","\u7d42\u4e86");
			firstTitleVisit = false;
		}
		try {
			needsRedraw = true;
			if (needsRedraw) {
				needsRedraw = false;
				PuyoPuyo2.clearScreen();
				playSoundSlot(5, 6);
				if (PuyoPuyo2.menuIndex >= 1) {
					PuyoPuyo2.drawMenuFrame();
				}
				switch (PuyoPuyo2.menuIndex) {
				case 0:
					// Page 0: idle timers restart at random, and running ones count down.
					for (int i = 0; i < 3; ++i) {
						if (PuyoPuyo2.countdownTimers[i] == 0) {
							if (0 != random(20))
								continue;
							PuyoPuyo2.countdownTimers[i] = 10;
							continue;
						}
						PuyoPuyo2.countdownTimers[i]--;
					}
					for (int i = 0; i < 4; ++i) {
						screen.drawImage(numberImages[i], i % 2 * 60, i / 2 * 60, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
					}
					if (null != midlet.getAppProperty("TRIAL") && titleImages[0] != null) {
						screen.drawImage(titleImages[0], 64, 37, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
					}
					// Each timer picks a frame through frameCycle. Timer 0 gives frameCycle[0] =
					// 2, so the first image shows numberImages[7]; the third image uses frames 8
					// to 10.
					screen.getGraphics().drawImage(numberImages[5 + PuyoPuyo2.frameCycle[PuyoPuyo2.countdownTimers[0] % PuyoPuyo2.frameCycle.length]], 43, 39,
							(ScaledGraphics.TOP | ScaledGraphics.LEFT));
					screen.getGraphics().drawImage(numberImages[5 + PuyoPuyo2.frameCycle[PuyoPuyo2.countdownTimers[1] % PuyoPuyo2.frameCycle.length]], 123, 39,
							(ScaledGraphics.TOP | ScaledGraphics.LEFT));
					screen.getGraphics().drawImage(numberImages[8 + PuyoPuyo2.frameCycle[PuyoPuyo2.countdownTimers[2] % PuyoPuyo2.frameCycle.length]], 166, 18,
							(ScaledGraphics.TOP | ScaledGraphics.LEFT));
					break;
				case 1:
					PuyoPuyo2.drawCenteredText(0xffff80, 57, 4);
					// Page 1 shows the high-score list when cursorIndex is 0, and the current and
					// top scores when it is 1.
					switch (cursorIndex) {
					case 0:
						PuyoPuyo2.drawCenteredText(0xc0c040, 58, 22);
						for (int i = 0; i < 5; ++i) {
							PuyoPuyo2.drawTextAt(0xe0e080, 59 + i, 16, 38 + i * 16);
							PuyoPuyo2.drawString(0xe0ffe0,("" + highScores[i]), 104, 38 + i * 16,
									ScaledGraphics.TOP | ScaledGraphics.RIGHT);
						}
						break;
					case 1:
						PuyoPuyo2.drawCenteredText(0xc0c040, 64, 22);
						for (int i = 0; i < 2; ++i) {
							PuyoPuyo2.drawTextAt(0x80ffff, 65 + i, 12, 38 + i * 25);
						}
						PuyoPuyo2.drawString(0xffffff,("" + PuyoPuyo2.getCurrentScore()), 108, 51, ScaledGraphics.TOP | ScaledGraphics.RIGHT);
						PuyoPuyo2.drawString(0xffffff,("" + PuyoPuyo2.getTopScore()), 108, 76, ScaledGraphics.TOP | ScaledGraphics.RIGHT);
						break;
					default:
						break;
					}
					break;
				case 2:
					PuyoPuyo2.drawCenteredText(0xffff00, 67, 4);
					for (int i = 0; i < 6; ++i) {
						PuyoPuyo2.drawCenteredText(0xffffff, 68 + i, 21 + i * 14);
					}
					break;
				case 3:
					PuyoPuyo2.drawHelpScreen();
					break;
				default:
					break;
				}
				// Page arrows blink every 10 frames as triangles of 8 lines at both screen edges.
				if ((frameCount / 10 % 2) != 0) {
					screen.setColor(0xffffff);
					for (int i = 0; i < 8; ++i) {
						screen.getGraphics().drawLine(i, 124 - i, i, 124 + i);
						screen.getGraphics().drawLine(120 * ScaledGraphics.SCALE_X - 2 - i, 124 - i, 120 * ScaledGraphics.SCALE_X - 2 - i, 124 + i);
					}
				}
			}
			PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
			if (PuyoPuyo2.menuIndex == 0) {
				PuyoPuyo2.drawText("PRESS KETTEI KEY", (short)28, (short)90, 10, 0);
			}
			if ((softKeys & 0x40000) != 0) {
				midlet.notifyDestroyed();
				return false;
			}
			// Keys in mask 0x2010 go to the previous page, wrapping 0 to 3. The trial build skips
			// page 1 in both directions.
			if ((keysTriggered & 0x2010) != 0) {
                PuyoPuyo2.playSound(effectPlayers[0]);
				PuyoPuyo2.menuIndex = PuyoPuyo2.menuIndex == 0 ? 3 : PuyoPuyo2.menuIndex - 1;
				needsRedraw = true;
				if (null != midlet.getAppProperty("TRIAL") && PuyoPuyo2.menuIndex == 1) {
					PuyoPuyo2.menuIndex = 0;
				}
				return false;
			}
			if ((keysTriggered & 0x4040) != 0) {
                PuyoPuyo2.playSound(effectPlayers[0]);
				PuyoPuyo2.menuIndex = PuyoPuyo2.menuIndex == 3 ? 0 : PuyoPuyo2.menuIndex + 1;
				needsRedraw = true;
				if(null != midlet.getAppProperty("TRIAL") && PuyoPuyo2.menuIndex == 1) {
					PuyoPuyo2.menuIndex = 2;
				}
				return false;
			}
			// A confirm stops the music and plays the confirm sound, then waits 150 ms so the
			// sound starts before loading begins.
			if ((PuyoPuyo2.keysPressed() & 0x10c20) == 0) {
				return false;
			}
            PuyoPuyo2.stopSound();
            PuyoPuyo2.playSound(effectPlayers[1]);
			waitMillis(150L);
			needsRedraw = true;
			return true;
		} catch (Exception e) {
			// Any failure is thrown again as a plain Exception carrying the original text.
			throw new Exception(e.toString());
		}
	}
	/**
	 * Help page: each row has a key column, a filler and a description. A row with an empty middle
	 * gets no dots, and the first row has a key only.
	 */
	private static void drawHelpScreen() {
		drawTable(0xffff00,"\u64cd\u4f5c\u8aac\u660e",4,0xFFFFFF,new String[][]{
				{"\uff79\uff6f\uff83\uff72,*,#,5","",""},
				{"    ","..........", " \u53f3\u56de\u8ee2"},
				{"\u2191,2,0 ","....", " \u5de6\u56de\u8ee2"},
				{"\u2193,8 ","....", " \u3077\u3088\u843d\u4e0b"},
				{"\u2190,4 ","..", " \u3077\u3088\u5de6\u79fb\u52d5"},
				{"\u2192,6 ","..", " \u3077\u3088\u53f3\u79fb\u52d5"},
				{"1 ","....", " \uff7b\uff73\uff9d\uff84\uff9eON/OFF"}
				}, 19, 14, ScaledFont.chooseFont());
	}
	// Draws a title and rows of "key ..... description" padded with dots
	private static void drawTable(int color, String title, int margin, int x, String[][] rows, int start_y, int gap, ScaledFont font) {
		// Measures every row, centres the widest row in the 120-unit screen, then draws each row's
		// key at the left edge and its dots plus description right-aligned at the right edge.
		int row = 0;
		drawCenteredString(color, title, margin);
		int len = rows.length;
		int[][] size = new int[len][];
		int max_width = 0;
		int dot_width = 0;
		int width = 0;
		while (row < len) {
			size[row] = new int[3];
			// An empty key column after the first row takes the width of the row above, so
			// continuation rows keep the alignment.
			if (rows[row][0].equals("") && row > 0) {
				size[row][0] = size[row - 1][0];
			} else {
				width = font.getStringWidth(rows[row][0]);
				size[row][0] = width;
			}
			size[row][1] = rows[row][1].equals("") ? 0 : font.getStringWidth(rows[row][1]);
			width = font.getStringWidth(rows[row][2]);
			size[row][2] = width;
			width = size[row][0] + size[row][1] + size[row][2];
			if (width > max_width) {
				max_width = width;
			}
			++row;
		}
		// Centring example: a widest row of 100 gives left = 10 and right = 110.
		width = 120 - max_width >> 1;
		int left = width;
		int right = 120 - left;
		dot_width = font.getStringWidth(".");
		width = 0;
		int y = start_y;
		row = 0;
		while (row < len) {
			// The dot count is the gap divided by one dot's width. A row whose middle column is
			// empty gets no dots.
			int dots = rows[row][1].equals("") ? 0 : ((width = max_width - (size[row][0] + size[row][2])) / dot_width);
			StringBuffer dotStr = new StringBuffer("");
			for (int i = 0; i < dots; ++i) {
				dotStr.append(".");
				// If the dot string grows wider than the gap, the last dot is removed and filling
				// stops.
				if (font.getStringWidth(dotStr.toString()) > width) {
					dotStr.deleteCharAt(i);
					break;
				}
			}
			// Rows with an empty key column draw only the right part.
			if (!rows[row][0].equals("")) {
				drawString(x,rows[row][0], left, y);
			}
			drawString(x,"" + dotStr.toString() + rows[row][2], right, y, ScaledGraphics.TOP | ScaledGraphics.RIGHT);
			y += gap;
			++row;
		}
	}
	// Title menu
	static int updateTitleMenu() {
		// Draws the scrolling characters and two menu entries each frame. It returns the cursor on
		// confirm, 2 on the first soft key, and 99 otherwise.
		clearScreen();
		playSoundSlot(9, 10);
		updateCharacterAnim();
		screen.drawImage(menuImages[0], 60, 10, (ScaledGraphics.HCENTER | ScaledGraphics.TOP));
		for (int i = 0; i < 2; ++i) {
			int x = 20 + 40 * i;
			screen.drawImage(menuImages[1], x, 50, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			if (cursorIndex != i)
				continue;
			// The cursor entry gets a label image: entry 0 shows menuImages[3] and entry 1 shows
			// menuImages[5].
			int label = i == 1 ? 2 : i;
			screen.drawImage(menuImages[2], x, 78, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			screen.drawImage(menuImages[3 + label], x + 5, 82, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
		}
		copyToScreen(0,0,120,120,0,0);
		boolean selected = PuyoPuyo2.handleVerticalSelect(0, 1);
		if (selected) {
			PuyoPuyo2.stopSound();
			return cursorIndex;
		}
		if ((softKeys & 0x20000) != 0) {
			return 2;
		}
		return 99;
	}
	// Level select
	public static boolean updateLevelSelect() {
		// Up keys lower the level down to 0, and down keys raise it up to unlockedLevels. On
		// confirm, scoreTotal starts at the threshold below the level: level 2 starts at 45000.
		if ((keysPressed() & 0x1005) != 0) {
            PuyoPuyo2.playSound(effectPlayers[0]);
			--levelIndex;
			if (levelIndex < 0) {
				levelIndex = 0;
			}
		}
		if ((keysPressed() & 0x8100) != 0) {
            PuyoPuyo2.playSound(effectPlayers[0]);
			++levelIndex;
			if (levelIndex > unlockedLevels) {
				levelIndex = unlockedLevels;
			}
		}
		if ((keysPressed() & 0x10c20) != 0) {
            PuyoPuyo2.playSound(effectPlayers[1]);
			scoreTotal = levelIndex > 0 ? levelThresholds[levelIndex - 1] : 0;
			return true;
		}
		drawLevelSelect();
		return false;
	}
	/**
	 * Levels above unlockedLevels are drawn with the other glyph set.
	 */
	public static void drawLevelSelect() {
		PuyoPuyo2.scrollBackground();
		PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
		PuyoPuyo2.drawText("LEVEL SELECT", (short)36, (short)8, 10, 0);
		for (int i = 0; i < 6; ++i) {
			if (i == levelIndex) {
				PuyoPuyo2.drawCursor(36, 30 + i * 12);
			}
			PuyoPuyo2.drawText("LEVEL ", (short)(46), (short)(30 + i * 12), i <= unlockedLevels ? 10 : 49, 0);
			PuyoPuyo2.drawNumber(i + 1, (short)(72), (short)(30 + i * 12), i <= unlockedLevels ? 0 : 39, i <= unlockedLevels ? 0 : 1);
		}
	}
	// Options screen of the trial version
	static boolean updateOptionsScreen() {
		// The trial list has five rows, so a cursor coming from the six-row screen is capped at 4.
		if (cursorIndex > 4) {
			cursorIndex = 4;
		}
		needsRedraw = false;
		PuyoPuyo2.clearScreen();
		PuyoPuyo2.drawMenuFrame();
		PuyoPuyo2.drawCenteredText(0xffffff,88,8);
		for (int i = 0; i < optionLabelsB.length; ++i) {
			int indent = i > 2 ? 0 : 4;
			PuyoPuyo2.drawString(i == 4 ? 0xff8080 : 0xffffff,optionLabelsB[i],10-indent,optionCursorPositions[i][1]);
            if (i < 3) {
                // A flag that is on shows text id 93 + i, and one that is off shows 96 + i.
                PuyoPuyo2.drawTextAt(0xffffc0, optionFlags[i]
                        ? (i == 3 ? 94 : 93 + i) : (i == 3 ? 97 : 93 + i + 3),
                        (i == 0 ? 85 : 95)-indent, 28 + i * 14);
            }
		}
		PuyoPuyo2.drawCursor(optionCursorPositions[cursorIndex][0],optionCursorPositions[cursorIndex][1]);
		PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
		boolean selected = PuyoPuyo2.handleMenuSelect(0,4);
		if (selected) {
			switch (cursorIndex) {
			case 0:
				optionFlags[0] = !optionFlags[0];
				break;
			case 1:
				optionFlags[1] = !optionFlags[1];
				applySoundOption(!soundEnabled);
				soundEnabled = optionFlags[1];
				break;
			case 2:
				optionFlags[2] = !optionFlags[2];
				break;
			// Row 3 asks the platform to open the top-page URL property, falling back to a fixed
			// address. When the platform requires it, the app exits.
			case 3:
				try {
					String url = midlet.getAppProperty("AGES-MNT-TOP-URL");
					if (url == null) {
						url = "http://w.game-portal.example/";
					}
					if (midlet.platformRequest(url)) {
						midlet.notifyDestroyed();
					}
				} catch (ConnectionNotFoundException ex) {
				}
				canvas.showNotify();
				break;
			case 4:
				return true;
			}
		}
		return false;
	}
	// Options screen with data reset and sound test
	static boolean updateConfigScreen() {
		// The trial build uses the simpler five-row screen. Either screen returns true when its
		// return row is chosen.
		if(null != midlet.getAppProperty("TRIAL")) {
			return updateOptionsScreen();
		}
		String label = "";
		// The open reset dialog replaces the option list and takes the direction and confirm keys.
		if (configOpen) {
			scrollBackground();
			PuyoPuyo2.drawString(0xffffff, "\u30c7\u30fc\u30bf\u3092\u521d\u671f\u5316", 18, 20);
			PuyoPuyo2.drawString(0xffffff, "\u3057\u307e\u3059\u304b\uff1f", 18, 34);
			PuyoPuyo2.drawString(0xffffff, "\u306f\u3044", 40, 60);
			PuyoPuyo2.drawString(0xffffff, "\u3044\u3044\u3048", 40, 74);
			PuyoPuyo2.drawCursor(32, configCursorOn ? 60 : 74);
		} else {
			needsRedraw = false;
			PuyoPuyo2.clearScreen();
			PuyoPuyo2.drawMenuFrame();
			PuyoPuyo2.drawCenteredText(0xffffff,88,8);
			for (int i = 0; i < 6; ++i) {
				int indent = i > 3 ? 0 : 4;
				PuyoPuyo2.drawString(i == 5 ? 0xff8080 : 0xffffff, optionLabelsA[i],10-indent,28 + i * 14);
				if (i < 4) {
					PuyoPuyo2.drawTextAt(0xffffc0, optionFlags[i]
						? (i == 3 ? 94 : 93 + i) : (i == 3 ? 97 : 93 + i + 3),
						(i == 0 ? 85 : 95) - indent, 28 + i * 14);
				}
			}
			// The cursor x follows the label layout: 75 on row 0, 85 on rows 1 to 3, and 5 on rows
			// 4 and 5.
			PuyoPuyo2.drawCursor(cursorIndex >= 4 ? 5 : (cursorIndex == 0 ? 75 : 85), 29 + cursorIndex * 14);
			switch (bgmIndex) {
			case 0:
				label = "BGM_GAMEOVER";
				break;
			case 2:
				label = "BGM_STAGE_CLEAR";
				break;
			case 3:
				label = "BGM_STAGE_SELECT";
				break;
			case 5:
				label = "BGM_TITLE";
				break;
			case 7:
				label = "BGM_TOWER_6";
				break;
			case 9:
				label = "BGM_MODE_SELECT";
				break;
			case 11:
				label = "BGM_TOWER_1";
				break;
			case 13:
				label = "BGM_TOWER_2";
				break;
			case 15:
				label = "BGM_TOWER_4";
				break;
			case 17:
				label = "BGM_BADEND";
				break;
			case 19:
				label = "BGM_ENDING2";
				break;
			case 21:
				label = "BGM_ENDING1";
				break;
			}
			// Effect entries show as SE: plus their index, so bgmIndex 25 shows SE:2.
			if (bgmIndex >= 23) {
				label = "SE:" + (bgmIndex - 23);
			}
			PuyoPuyo2.drawString(0xffffff, label, 40, 100);
		}
		PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
		if (configOpen) {
			if ((keysPressed() & 0x1005) != 0
					|| (keysPressed() & 0x8100) != 0) {
                PuyoPuyo2.playSound(effectPlayers[0]);
				configCursorOn = !configCursorOn;
			}
			if ((keysPressed() & 0x10c20) != 0) {
                PuyoPuyo2.playSound(effectPlayers[1]);
				// resetSaveData runs only when the upper answer is chosen. Either answer closes
				// the dialog.
				if (configCursorOn) {
					resetSaveData();
				}
				configOpen = false;
			}
		} else {
			boolean selected = PuyoPuyo2.handleMenuSelect(0,5);
			if (selected) {
				switch (cursorIndex) {
				case 0:
					optionFlags[0] = !optionFlags[0];
					break;
				case 1:
					optionFlags[1] = !optionFlags[1];
					applySoundOption(!soundEnabled);
					soundEnabled = optionFlags[1];
					break;
				case 2:
					optionFlags[2] = !optionFlags[2];
					break;
				case 3:
					optionFlags[3] = !optionFlags[3];
					break;
				case 4:
					configOpen = true;
					configCursorOn = false;
					break;
				case 5:
					return true;
				}
			}
			// Keys in mask 0x2010 play the sound-test entry: a music slot once, or an effect.
			if((keysPressed() & 0x2010) != 0) {
				if(bgmIndex < 23) {
					PuyoPuyo2.playSoundSlot(bgmIndex, -1, 1);
				} else if(bgmIndex < 48) {
                    PuyoPuyo2.playSound(effectPlayers[bgmIndex - 23]);
				}
			}
			if((keysTriggered & 0x4040) != 0) {
				// Stepping visits 0, 2, 3, 5, 7 and the other odd slots up to 21, then 23 to 47
				// one at a time, and wraps from 47 to 0.
				switch (bgmIndex) {
				case 47:
					bgmIndex = 0;
					break;
				case 0:
				case 3:
				case 5:
				case 7:
				case 9:
				case 11:
				case 13:
				case 15:
				case 17:
				case 19:
				case 21:
					bgmIndex += 2;
					break;
				default:
					++bgmIndex;
					break;
				}
			}
		}
		return false;
	}
	// Menu shown at the end of the trial version
	static int updateCreditsMenu() {
		// Trial end menu. It returns the chosen row 0 to 2 on confirm, and -1 otherwise.
		PuyoPuyo2.clearScreen();
		switch (gameSubState) {
		case 0:
			String[] message = {
				"\u3077\u3088\u3077\u3088\u901a\u4f53\u9a13\u7248\u306f\u3000",
				"\u697d\u3057\u3081\u305f\u304b\u306a\uff1f\u3000\u3000\u3000",
				"\u88fd\u54c1\u7248\u306a\u3089\u6700\u5f8c\u307e\u3067\u3000",
				"\u904a\u3079\u308b\u3088\uff01\u3000\u3000\u3000\u3000\u3000",
				"\u2605\u3077\u3088\u3077\u3088\uff01\u30ab\u30e0\u3067\u306f",
				"\u3077\u3088\u3077\u3088\u901a\u306f\u3082\u3061\u308d\u3093",
				"\u30ab\u30e0\u306e\u540d\u4f5c\u30b2\u30fc\u30e0\u304c",
				"\u597d\u304d\u306a\u3060\u3051\u904a\u3073\u653e\u984c\uff01",
				"\u3000\u2605\u3077\u3088\u3077\u3088\uff01\u30ab\u30e0\u3078",
				"\u3000\u30bf\u30a4\u30c8\u30eb\u3000\u3000\u3000\u3000\u3000",
				"\u3000\u7d42\u4e86\u3000\u3000\u3000\u3000\u3000\u3000\u3000",
			};
			String cursorLine = "\u2192\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000";
			int pos_y = 3;
			drawMenuFrame();
			for (int i = 0; i < message.length; ++i) {
				drawCenteredString(0xffffff, message[i], pos_y);
				pos_y += 9;
				if (i == 3) {
					pos_y += 4;
				}
				if (i != 7) continue;
				pos_y += 4;
			}
			// After the loop pos_y is 110, so the arrow goes to 83 + 9 * cursorIndex, next to the
			// chosen line.
			drawCenteredString(0xffffff, cursorLine, pos_y - 27 + 9 * cursorIndex);
			copyToScreen(0, 0, 120, 120, 0, 0);
			if (handleMenuSelect(0, 2)) {
				switch (cursorIndex) {
				case 0:
					return 0;
				case 1:
					return 1;
				case 2:
					return 2;
                }
			}
			break;
		}
		return -1;
	}
	// Continue prompt animation and choice
	static int updateContinueMenu() {
		// Returns 0 or 1 as the choice, or 99 while waiting or animating.
		PuyoPuyo2.clearScreen();
		screen.drawImage(bonusImages[0], 30, 75,
			(ScaledGraphics.TOP | ScaledGraphics.LEFT));
		// During the exit animation the image drops with y = min(timer, 16) * 6 - 36, going from
		// -36 to 60.
		if (PuyoPuyo2.continueTimer < 20) {
			screen.drawImage(bonusImages[1], 30, (PuyoPuyo2.continueTimer > 16 ? 16 : PuyoPuyo2.continueTimer) * 6 - 36,
				(ScaledGraphics.TOP | ScaledGraphics.LEFT));
		}
		for (int i = 0; i < 8; ++i) {
			screen.getGraphics().drawImage(bonusImages[2 + bonusFrameMap[i]],
					animBars[i][0], animBars[i][1], (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			// During the exit animation each bar falls 12 per frame and stops at 168.
			if (PuyoPuyo2.continueTimer < 20) {
				animBars[i][1] += 12;
				if (animBars[i][1] > 168) {
					animBars[i][1] = 168;
				}
				continue;
			}
			// Otherwise each bar bounces between y 0 and 16, going down by 2 and up by 4. Even
			// starting values of 0 to 14 land exactly on both ends.
			animBars[i][1] += animBars[i][2];
			if (animBars[i][1] == 0) {
				animBars[i][2] = 2;
			}
			if (animBars[i][1] != 16) continue;
			animBars[i][2] = -4;
		}
		// The question scrolls left one unit per frame and re-enters at 120 once half its width is
		// past the left edge.
		if(PuyoPuyo2.continueTimer == 20) {
			drawString(0xffff00,"\u30b3\u30f3\u30c6\u30a3\u30cb\u30e5\u30fc\u3059\u308b\u304b\u3044\uff1f",PuyoPuyo2.continueTextX,60);
			PuyoPuyo2.continueTextX--;
			if(PuyoPuyo2.continueTextX < -(ScaledFont.chooseFont().getStringWidth("\u30b3\u30f3\u30c6\u30a3\u30cb\u30e5\u30fc\u3059\u308b\u304b\u3044\uff1f") / 2)) {
				PuyoPuyo2.continueTextX = 120;
			}
		}
		for (int i = 0; i < 2; ++i) {
			PuyoPuyo2.drawTextAt(i == cursorIndex ? 0xffffff : 0xc0c0ff, 29 + i, 80, 100 + i * 10);
		}
		PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
		PuyoPuyo2.drawCursor(72, 100 + cursorIndex * 10);
		// The first answer returns at once. The second starts the 20-frame exit animation, and the
		// method returns when the timer is back at 20.
		if(PuyoPuyo2.continueTimer == 20) {
			if(handleMenuSelect(0, 1)) {
				if(cursorIndex != 1) {
					PuyoPuyo2.stopSound();
					return cursorIndex;
				}

				PuyoPuyo2.continueTimer = 0;
			}
		} else {
			++PuyoPuyo2.continueTimer;
			if (PuyoPuyo2.continueTimer == 20) {
				PuyoPuyo2.stopSound();
				return cursorIndex;
			}
		}
		return 99;
	}
	// Ending screen
	static boolean updateEnding() {
		// The bad ending shows one still image with its music. The normal ending plays three
		// scenes in order.
		if(badEnding) {
            playSoundSlot(17,18);
			screen.setColor(0);
			screen.fillScaledRect(0, 0, 120, 120);
			screen.drawImage(effectImages[0], 0, 18, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
		} else {
			screen.setColor(0);
			screen.fillScaledRect(0, 0, 120, 120);
			// Scene 1 lasts 138 frames and scene 2 lasts 301. Scene 3 runs until the player
			// leaves.
			switch (introPhase) {
				case 0:
					PuyoPuyo2.drawEndingScene1(introTick++);
					if(introTick > 137) {
						introTick = 0;
						introPhase = 1;
					}
					break;
				case 1:
					PuyoPuyo2.drawEndingScene2(introTick++);
					if(introTick > 300) {
						introTick = 0;
						introPhase = 2;
					}
					break;
				case 2:
					PuyoPuyo2.drawEndingScene3(introTick++);
					break;
			}
		}
		// A confirm key or the first soft key ends the ending, and only the confirm key plays a
		// sound.
		if ((PuyoPuyo2.keysPressed() & 0x10c20) != 0 || (softKeys & 0x20000) != 0) {
			PuyoPuyo2.handleAdjust("","");
			display.vibrate(0);
            PuyoPuyo2.stopSound();
            if ((PuyoPuyo2.keysPressed() & 0x10c20) != 0) {
                PuyoPuyo2.playSound(effectPlayers[1]);
            }
            needsRedraw = true;
			return true;
		}
		return false;
	}
	/**
	 * Scene 1: a group rises from introY 113 while sparks burst around it. The vibration option is
	 * on from frame 30 to 90.
	 */
	public static final void drawEndingScene1(int time) {
		int frame = 0;
		screen.drawImage(effectImages[15], 0, 81, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
		if (time == 30 && optionFlags[2]) {
			display.vibrate(60000);
		}
		if (time == 90 && optionFlags[2]) {
			display.vibrate(0);
		}
		if (time < 40) {
			screen.drawImage(effectImages[16], 5, 5, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			screen.drawImage(effectImages[17], 115, 5, (ScaledGraphics.TOP | ScaledGraphics.RIGHT));
		}
		if (time > 80) {
			// The rise speeds up by one unit every 4 frames, up to 3. Frame 84 moves it 1, and
			// frame 92 or later moves it 3.
			introY -= time - 80 >> 2 > 3 ? 3 : time - 80 >> 2;
		}
		if (time > 20) {
			// From frame 20 the two halves move apart by 1 per frame, up to 8.
			int spread = time - 20;
			if (spread > 8) {
				spread = 8;
			}
			screen.drawRegion(effectImages[0], 0, 0, 8, 16, ScaledGraphics.TRANS_NONE, 60 + spread, introY, (ScaledGraphics.BOTTOM | ScaledGraphics.LEFT));
			screen.drawRegion(effectImages[0], 0, 0, 8, 16, ScaledGraphics.MIRROR, 60 - spread, introY, (ScaledGraphics.BOTTOM | ScaledGraphics.RIGHT));
			screen.drawImage(effectImages[1], 60, introY - 21 - spread, (ScaledGraphics.TOP | ScaledGraphics.HCENTER));
		}
		screen.drawImage(effectImages[18], 60, introY, (ScaledGraphics.HCENTER | ScaledGraphics.BOTTOM));
		if (time > 80) {
			screen.drawRegion(effectImages[2], 0, (time >> 1) % 2 == 0 ? 24 : 0, 16, 24, ScaledGraphics.TRANS_NONE, 60, introY, (ScaledGraphics.HCENTER | ScaledGraphics.TOP));
		}
		// Sparks run from frame 50 to 99. At frame 50 every slot is freed, and until frame 91 each
		// free slot starts with chance 1 in 3.
		if (time >= 50 && time < 100) {
			if (time == 50) {
				for (int i = 0; i < 8; ++i) {
					bonusSparks[i][3] = 8;
				}
			}
			if (time < 92) {
				for (int i = 0; i < 8; ++i) {
					if (bonusSparks[i][3] != 8 || random(3) != 0) continue;
					bonusSparks[i][0] = 60 + (random(2) == 0 ? -1 : 1) * random(10);
					bonusSparks[i][1] = introY + 2 + (random(2) == 0 ? -1 : 1) * random(6);
					bonusSparks[i][2] = (bonusSparks[i][0] < 60 ? -1 : 1) * random(4);
					bonusSparks[i][3] = 0;
				}
			}
			for (int i = 0; i < 8; ++i) {
				// Each live spark moves by its step and advances through four 16-pixel frames, two
				// ticks each.
				if (bonusSparks[i][3] >= 8) continue;
				frame = bonusSparks[i][3] / 2;
				screen.drawRegion(effectImages[3], frame % 2 * 16, frame / 2 * 16, 16, 16, ScaledGraphics.TRANS_NONE, bonusSparks[i][0], bonusSparks[i][1], (ScaledGraphics.HCENTER | ScaledGraphics.VCENTER));
				bonusSparks[i][0] += bonusSparks[i][2];
				bonusSparks[i][3]++;
			}
		}
		PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
	}
	/**
	 * Scene 2: the ground scrolls away, shapes fly in and out, and at frame 180 sparkles and
	 * confetti burst. Frame 250 starts music slot 19.
	 */
	public static final void drawEndingScene2(int time) {
		int angle = 0;
		if (81 + time < 120) {
			screen.drawImage(effectImages[15], 0, 81 + time, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
		}
		if (time > 120 && time <= 160) {
			if (time < 150) {
				screen.drawRegion(effectImages[4], 41, 0, 41, 40, ScaledGraphics.TRANS_NONE, 60, (time - 120) * 2 - 40, (ScaledGraphics.HCENTER | ScaledGraphics.TOP));
			} else {
				screen.drawRegion(effectImages[4], 41, 0, 41, 40, ScaledGraphics.TRANS_NONE, 60, 20, (ScaledGraphics.HCENTER | ScaledGraphics.TOP));
			}
		}
		if (time >= 40 && time <= 108) {
			screen.drawRegion(effectImages[5], 0, 0, 16, 16, ScaledGraphics.TRANS_NONE, 60, (time - 40) * 2 - 16, (ScaledGraphics.HCENTER | ScaledGraphics.TOP));
		}
		if (time > 120 && time <= 140) {
			screen.drawRegion(effectImages[5], 0, 16, 16, 16, ScaledGraphics.TRANS_NONE, 60, 120 - (time - 120) * 3, (ScaledGraphics.HCENTER | ScaledGraphics.TOP));
		}
		if (time > 140 && time <= 148) {
			screen.drawRegion(effectImages[5], 0, 32, 8, 8, ScaledGraphics.TRANS_NONE, 60, 60 - (time - 140) * 3 + 4, (ScaledGraphics.HCENTER | ScaledGraphics.TOP));
		}
		if (time > 170 && time <= 174) {
			screen.drawImage(effectImages[6], 60, 36, (ScaledGraphics.HCENTER | ScaledGraphics.TOP));
		}
		if (time > 175 && time < 190) {
			screen.drawImage(effectImages[7], 60, 10, (ScaledGraphics.HCENTER | ScaledGraphics.TOP));
		}
		if (time >= 180 && time < 200) {
			if (time == 180) {

				for (int i = 0; i < 16; ++i) {
					angle = random(256);
					// (v << 8) / 10000 * 7680 >> 16 works out to about v * 30 / 10000. Index 64 +
					// angle reads the table a quarter of 256 steps further on, giving x, while
					// angle gives y.
					sparkles[i][0] = 60 + ((sineTable[64 + angle] << 8) / 10000 * 7680 >> 16) + (random(2) == 0 ? 0 : -1) * random(8);
					sparkles[i][1] = 42 + ((sineTable[angle] << 8) / 10000 * 7680 >> 16) + (random(2) == 0 ? 0 : -1) * random(8);
					sparkles[i][2] = -(random(11));
				}
			}
			for (int i = 0; i < 16; ++i) {
				// Negative counters wait. Counters 0 to 8 draw three frames, three ticks each.
				if (sparkles[i][2] >= 0 && sparkles[i][2] < 9) {
					screen.drawRegion(effectImages[8], 0, 12 * (sparkles[i][2] / 3), 12, 12, ScaledGraphics.TRANS_NONE, sparkles[i][0], sparkles[i][1], (ScaledGraphics.HCENTER | ScaledGraphics.VCENTER));
				}
				sparkles[i][2]++;
			}
		}
		PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
		if (time >= 180 && time < 270) {
			if (time == 180) {
				PuyoPuyo2.trailCount = 0;
				for (int i = 0; i < 32; ++i) {
					confetti[i][0] = (60 + (random(2) == 0 ? -1 : 1) * random(30)) * ScaledGraphics.SCALE_X;
					confetti[i][1] = (30 + (random(2) == 0 ? -1 : 1) * random(10)) * ScaledGraphics.SCALE_X;
					confetti[i][2] = -random(6) + 1;
					confetti[i][3] = random(3);
					confetti[i][5] = random(4);
					confetti[i][4] = random(3) + 3;
				}
			}
			for (int i = 0; i < 32; ++i) {
				PuyoPuyo2.drawSpriteSheetAlt(confetti[i][0], confetti[i][1], 3 + PuyoPuyo2.frameCycle[confetti[i][3] % PuyoPuyo2.frameCycle.length], confetti[i][5]);
				confetti[i][1] += confetti[i][2];
				confetti[i][3]++;
				// On even frames each piece speeds up by one up to its own top speed. While its
				// speed is still below 2, it also drops a trail piece, up to 32 in all.
				if(time % 2 == 0) {
					confetti[i][2]++;
					if(confetti[i][2] < 2 && trailCount < 32) {
						confettiTrail[trailCount][0] = confetti[i][0];
						confettiTrail[trailCount][1] = confetti[i][1];
						confettiTrail[trailCount][2] = 0;
						confettiTrail[trailCount][3] = random(3);
						confettiTrail[trailCount][5] = random(4);
						confettiTrail[trailCount][4] = confetti[i][4];
						trailCount++;
					}
					if(confetti[i][2] > confetti[i][4]) {
						confetti[i][2] = confetti[i][4];
					}
				}
			}
			for(int i = 0; i < trailCount; i++) {
				// Trail pieces are drawn only on even frame counts, which makes them flicker.
				if(confettiTrail[i][3]%2 == 0) {
					PuyoPuyo2.drawSpriteSheetAlt(confettiTrail[i][0], confettiTrail[i][1], 3 + PuyoPuyo2.frameCycle[confettiTrail[i][3] % PuyoPuyo2.frameCycle.length], confettiTrail[i][5]);
				}
				confettiTrail[i][1] += confettiTrail[i][2];
				confettiTrail[i][3]++;
				if(time % 2 == 0) {
					confettiTrail[i][2]++;
					if(confettiTrail[i][2] > confettiTrail[i][4]) {
						confettiTrail[i][2] = confettiTrail[i][4];
					}
				 }
			}
		}
		if (time == 250) {
            playSoundSlot(19, 20, 1);
		}
	}

	/**
	 * Scene 3: music slot 21 restarts whenever nothing is playing, an image slides in, a figure
	 * sways down, then fireworks and a text banner appear.
	 */
	public static void drawEndingScene3(int time) {
		int y = 0;
		if(!isSoundPlaying()) {
            playSoundSlot(21, 22);
		}
		if (time > 160) {
			if ((y = 240 - (time - 160)) < 20) {
				y = 20;
			}
			screen.drawRegionRaw(effectImages[4], 0, 0, 82, 80, ScaledGraphics.TRANS_NONE, 120, y, (ScaledGraphics.TOP | ScaledGraphics.HCENTER));
		}
		if (time >= 40 && time < 176) {
			// angle advances 4 per frame. Near 0 and 128 of the 256 steps, the figure switches to
			// row 48, mirrored around 0 and unmirrored around 128.
			int angle = (time - 40) * 4 % 256;
			int row = 64;
			int transform = ScaledGraphics.TRANS_NONE;
			if (angle < 32 || angle > 224) {
				row = 48;
				transform = ScaledGraphics.MIRROR;
			}
			if (angle > 96 && angle < 160) {
				row = 48;
				transform = ScaledGraphics.TRANS_NONE;
			}
			screen.drawRegion(effectImages[9], 0, row - 48, 16, 16, transform, 60 + ((sineTable[64 + angle] << 8) / 10000 * 6400 >> 16), -16 + (time - 40), (ScaledGraphics.TOP | ScaledGraphics.HCENTER));
		}
		if (time > 70 && time < 103) {
			screen.drawRegion(effectImages[10], 0, 0, 20, 12, ScaledGraphics.TRANS_NONE, 80, -12 + (time - 70) * 4, (ScaledGraphics.TOP | ScaledGraphics.HCENTER));
		}
		if (time > 320) {
			if ((y = 120 - (time - 320)) < 63) {
				y = 63;
			}
			if (y < 83) {
				screen.drawImage(effectImages[14], 0, 120 - (83 - y), (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			}
			screen.drawImage(effectImages[13], 60, y, (ScaledGraphics.HCENTER | ScaledGraphics.TOP));
		}
		if (time >= 380) {
			screen.drawRegion(effectImages[11], time % 30 < 15 ? 16 : 0, 0, 16, 16, ScaledGraphics.TRANS_NONE, 42, 101, (ScaledGraphics.RIGHT | ScaledGraphics.BOTTOM));
			if (time == 380) {
				for (int i = 0; i < 6; ++i) {
					fireworks[i][3] = 9;
				}
				fireworkDelay = 0;
			}
			// A firework starts at most once every 3 even frames, in the first free slot that wins
			// a 1 in 16 draw. It launches from (39, 98) at an angle of 80 to 95.
			if(time % 2 == 0) {
				if (fireworkDelay <= 0) {
					for (int i = 0; i < 6; ++i) {
						if (fireworks[i][3] != 9 || random(16) != 0) continue;
						fireworks[i][0] = 39;
						fireworks[i][1] = 98;
						fireworks[i][2] = 80 + random(16);
						fireworks[i][3] = 0;
						fireworkDelay = 2;
						break;
					}
				} else {
					fireworkDelay--;
				}
			}
			for (int i = 0; i < 6; ++i) {
				if (fireworks[i][3] >= 9) continue;
				// Ages 0 to 8 select columns 16, 8 and 0, three ages each.
				int column = 16 - fireworks[i][3] / 3 * 8;
				screen.drawRegion(effectImages[12], column, 0, 8, 8, ScaledGraphics.TRANS_NONE, fireworks[i][0], fireworks[i][1], (ScaledGraphics.RIGHT | ScaledGraphics.BOTTOM));
				if(time % 2 == 0) {
					// Each even frame moves the firework about 2 units along its angle, by the
					// same arithmetic as the sparkles with 512 in place of 7680.
					fireworks[i][0] += ((sineTable[64 + fireworks[i][2]] << 8) / 10000 * 512 >> 16);
					fireworks[i][1] -= ((sineTable[fireworks[i][2]] << 8) / 10000 * 512 >> 16);
					fireworks[i][3]++;
				 }
			}
		}
		PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
		// The banner appears from frame 401 on.
		if (time > 400) {
			PuyoPuyo2.drawText("CONGRATULATIONS", (short)30, (short)54,10, 0);
		}
	}
	// Moves the cursor between min and max with wrap-around; returns true on confirm
	static boolean handleMenuSelect(int min, int max) {
		// Wraps at both ends: with min 0 and max 4, moving up from 0 goes to 4. A confirm returns
		// true without moving the cursor.
		if ((keysTriggered & 0x1005) != 0) {
            PuyoPuyo2.playSound(effectPlayers[0]);
			cursorIndex = cursorIndex == min ? max : cursorIndex - 1;
			needsRedraw = true;
		} else if ((keysTriggered & 0x8100) != 0) {
            PuyoPuyo2.playSound(effectPlayers[0]);
			cursorIndex = cursorIndex == max ? min : cursorIndex + 1;
			needsRedraw = true;
		} else if ((keysPressed() & 0x10c20) != 0) {
            PuyoPuyo2.playSound(effectPlayers[1]);
			needsRedraw = true;
			return true;
		}
		return false;
	}
	// Same as handleMenuSelect with the other pair of direction keys
	private static boolean handleVerticalSelect(int min, int max) {
		// Uses key masks 0x2010 and 0x4040, the page keys of the title, in place of 0x1005 and
		// 0x8100.
		if ((keysTriggered & 0x2010) != 0) {
            PuyoPuyo2.playSound(effectPlayers[0]);
			cursorIndex = cursorIndex == min ? max : cursorIndex - 1;
			needsRedraw = true;
		} else if ((keysTriggered & 0x4040) != 0) {
            PuyoPuyo2.playSound(effectPlayers[0]);
			cursorIndex = cursorIndex == max ? min : cursorIndex + 1;
			needsRedraw = true;
		} else if ((keysPressed() & 0x10c20) != 0) {
            PuyoPuyo2.playSound(effectPlayers[1]);
			needsRedraw = true;
			return true;
		}
		return false;
	}
	// Draws the tower progress and the opponent roulette
	private static void drawStageProgress() {
		// stage starts at the level's first stage id and is incremented per entry. This depends on
		// each row of levelPieceGroups being consecutive.
		int stage = PuyoPuyo2.levelPieceGroups[levelIndex][0];
		int color = -1;
		// While stageFrame is below 50, the tower animation plays and stageFrame advances one per
		// call.
		if (stageFrame != 50) {
			PuyoPuyo2.scrollBackground();
			// The top block slides right 8 per frame from frame 15. The blocks below drop 4 per
			// frame from frame 25, up to 20, with a small stagger at frame 30.
			for (int i = 0; i < 6 - levelIndex + 2; ++i) {
				int dx = 0;
				int dy = 0;
				if (i == 0 && stageFrame >= 15) {
					dx = (stageFrame - 15) * 8;
				}
				if (i > 0 && stageFrame >= 25) {
					dy = (stageFrame - 25) * 4;
					if (dy > 20) {
						dy = 20;
					}
					if (i > 1 && stageFrame == 30) {
						dy -= 2 * (i - 1);
					}
				}
				screen.drawImage(stageImages[0 + (levelIndex - 1) + i], 60 + dx, 115 - 20 * i + dy, (ScaledGraphics.BOTTOM | ScaledGraphics.HCENTER));
			}
			// The character frame follows stageFrame: image 14 until 10, 15 until 15, 16 until 18,
			// then 14 again, moving by stageOffsetY from frame 26.
			if (stageFrame < 10) {
				screen.drawImage(stageImages[14], 4 + levelIndex * 4, 115, (ScaledGraphics.LEFT | ScaledGraphics.BOTTOM));
			} else if (stageFrame >= 10 && stageFrame < 15) {
				screen.drawImage(stageImages[15], 4 + levelIndex * 4, 115, (ScaledGraphics.LEFT | ScaledGraphics.BOTTOM));
			} else if (stageFrame >= 15 && stageFrame < 18) {
				screen.drawImage(stageImages[16], 4 + levelIndex * 4, 115, (ScaledGraphics.LEFT | ScaledGraphics.BOTTOM));
			} else if (stageFrame >= 18 && stageFrame < 26) {
				screen.drawImage(stageImages[14], 4 + levelIndex * 4, 115, (ScaledGraphics.LEFT | ScaledGraphics.BOTTOM));
			} else if (stageFrame >= 26) {
				stageOffsetY = stageFrame < 30 ? stageOffsetY - 3 : stageOffsetY + 4;
				screen.drawImage(stageImages[14], 4 + levelIndex * 4, 115 + stageOffsetY, (ScaledGraphics.LEFT | ScaledGraphics.BOTTOM));
			}
			++stageFrame;
			screen.drawImage(stageImages[12], 1, 18, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			screen.drawImage(stageImages[17], 3, 20, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			screen.drawImage(stageImages[12], 76, 18, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
		} else {
			PuyoPuyo2.scrollBackground();
			// The finished tower shows the remaining levels. On level 5 and above, the block for
			// level 6 is replaced by the image for the current final-level win count.
			for (int i = 0; i < 6 - levelIndex + 1; ++i) {
				if (110 - 20 * i < 0)
					continue;
				if (levelIndex >= 5 && levelIndex + i == 6) {
					screen.drawImage(stageImages[6 + finalLevelWins + 1], 60, 115 - 20 * i, (ScaledGraphics.BOTTOM | ScaledGraphics.HCENTER));
					continue;
				}
				screen.drawImage(stageImages[0 + levelIndex + i], 60, 115 - 20 * i, (ScaledGraphics.BOTTOM | ScaledGraphics.HCENTER));
			}
			screen.drawImage(stageImages[11], 60, 1, (ScaledGraphics.HCENTER | ScaledGraphics.TOP));
			screen.drawImage(stageImages[12], 1, 18, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			screen.drawImage(stageImages[12], 76, 18, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			screen.drawImage(stageImages[17], 3, 20, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			// Only the finished view passes a stage id to drawLevelInfo, so the opponent's name
			// appears once the animation is over.
			color = stageIndex;
			if (levelIndex < 5) {
				// Entries are 12 units apart and centred: 8 stages give x_base = (120 - 96) / 2 =
				// 12.
				int x_base = (120 - PuyoPuyo2.levelPieceGroups[levelIndex].length * 12) / 2;
				// With a bonus ready, every entry is covered and the level's bonus icon blinks
				// just right of the row.
				if (bonusReady) {
					screen.getGraphics().drawImage(levelImages[1], 157, 41, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
					for (int i = 0; i < levelPieceGroups[levelIndex].length; ++i) {
						screen.drawImage(stageImages[13], x_base + i * 12, 100, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
					}
					screen.drawRegion(levelImages[0], levelIndex * 12, 0, 12, 12, ScaledGraphics.TRANS_NONE, 120-x_base+1, 100, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
					screen.setColor(0xe7c600);
					if(frameCount / 2 % 2 == 0) {
						screen.drawThickRect(120-x_base+2, 100, 11, 11);
					}
				} else {
					if (selectIndex >= 0) {
						screen.drawImage(rouletteImages[1 + selectIndex], 78, 20, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
					}
					screen.drawImage(rouletteImages[0], (120 - PuyoPuyo2.levelPieceGroups[levelIndex].length * 12) / 2, 100, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
					for (int i = 0; i < PuyoPuyo2.levelPieceGroups[levelIndex].length; ++i) {
						// Cleared entries are covered. The roulette cursor blinks while
						// selectTimer is 0 and is drawn steady once a pick is under way.
						if (!PuyoPuyo2.clearedStages[stage]) {
							if (i == selectIndex) {
								screen.setColor(0xe7c600);
								if(selectTimer == 0) {
									if(frameCount / 2 % 2 == 0) {
										screen.drawThickRect(x_base + i * 12, 100, 11, 11);
									}
								} else {
									screen.drawThickRect(x_base + i * 12, 100, 11, 11);
								}
							}
						} else {
							screen.drawImage(stageImages[13], x_base + i * 12, 100, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
						}
						++stage;
					}
				}
			} else {
				// On level 5 a single blinking box marks the one fixed opponent.
				screen.setColor(0xe7c600);
				if(frameCount / 2 % 2 == 0) {
					screen.drawThickRect(54, 100, 11, 11);
				}

				screen.getGraphics().drawImage(rouletteImages[1 + finalLevelWins], 157, 41, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			}
		}
		PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
		PuyoPuyo2.drawLevelInfo(color);
	}
	// Draws the score counters, the opponent name and the level number
	static void drawLevelInfo(int idx) {
		// Tower levels outside the trial build show EXP, NEXT and REST. Otherwise fixed names are
		// shown.
		if (levelIndex < 5 && null == midlet.getAppProperty("TRIAL")) {
			PuyoPuyo2.drawTextSmall("EXP", (short)5, (short)102, 49, 1);
			PuyoPuyo2.drawNumberSmall(scoreTotal, (short)85, (short)102, 0, 0);
			PuyoPuyo2.drawTextSmall("NEXT", (short)5, (short)122, 49, 1);
			PuyoPuyo2.drawNumberSmall(levelThresholds[levelIndex], (short)85, (short)122, 0, 0);
			PuyoPuyo2.drawTextSmall("REST", (short)5, (short)140, 49, 1);
			PuyoPuyo2.drawNumberSmall(levelRemaining, (short)85, (short)140, 0, 0);
		} else {
			PuyoPuyo2.drawText("ARLE", (short)8, (short)50,10, 0);
			PuyoPuyo2.drawText("NADJA", (short)13, (short)60,10, 0);
		}
		// first text id and line count of each opponent name
		final int[][] stageInfo = {
			{384,2},
			{386,3},
			{389,2},
			{391,3},
			{394,1},
			{395,1},
			{396,1},
			{397,2},
			{399,1},
			{400,3},
			{403,1},
			{404,2},
			{406,1},
			{407,1},
			{408,2},
			{410,2},
			{412,1},
			{413,1},
			{414,2},
			{416,2},
			{418,1},
			{419,1},
			{420,1},
			{421,1},
			{422,2},
			{424,2},
			{426,1},
			{427,1},
			{428,2},
			{430,1},
			{431,1},
			{432,1},
			{433,2}};
		// A negative idx, passed while the tower is animating, skips the opponent's name.
		if (idx >= 0) {
			for (int i = 0; i < stageInfo[idx][1]; ++i) {
				PuyoPuyo2.drawText(PuyoPuyo2.getText(stageInfo[idx][0] + i), (short)(80), (short)(50 + i * 8), 10, 0);
			}
		}
		PuyoPuyo2.drawText("LEVEL", (short)48, (short)48, 10, 0);
		PuyoPuyo2.drawNumber(levelIndex + 1, (short)74, (short)48, 0, 0);
	}
	/**
	 * Draws the menu backdrop as a filled screen, two offset outlines and an inner panel.
	 */
	static void drawMenuFrame() {
		screen.setColor(0x00a5c6);
		screen.fillScaledRect(0, 0, 120, 120);
		screen.setColor(0x804020);
		screen.drawThickRect(2, 1, 116, 118);
		screen.setColor(0xff8040);
		screen.drawThickRect(1, 0, 116, 118);
		screen.setColor(0x40a040);
		screen.fillScaledRect(3, 2, 114, 116);
	}
	// Scrolling sprite background
	static void updateCharacterAnim() {
		// Draws four rows of five characters 30 units apart. Odd rows are mirrored.
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 5; ++j) {
				if (i % 2 == 1) {
					spriteFrames[2][ringOrder[frameIndices[i]]].setFlip(true, false);
					screen.drawSprite(spriteFrames[2][ringOrder[frameIndices[i]]], j * 30 + scrollOffsets[i], i * 30);
					continue;
				}
				spriteFrames[2][ringOrder[frameIndices[i]]].setFlip(false, false);
				screen.drawSprite(spriteFrames[2][ringOrder[frameIndices[i]]], j * 30 + scrollOffsets[i], i * 30);
			}
		}
		// Even rows move right and wrap from 1 to -29. Odd rows move left and wrap from -30 to 0.
		for (int i = 0; i < 4; ++i) {
			if (i % 2 == 0) {
				++scrollOffsets[i];
				if (scrollOffsets[i] > 0) {
					scrollOffsets[i] -= 30;
				}
				continue;
			}
			--scrollOffsets[i];
			if (scrollOffsets[i] > -30)
				continue;
			scrollOffsets[i] = 0;
		}
		// All rows advance one frame in ringOrder every 6 frames.
		if (frameCount % 6 == 0) {
			for (int i = 0; i < 4; ++i) {
				++frameIndices[i];
				frameIndices[i] %= ringOrder.length;
			}
		}
	}
	/**
	 * Tiles stageImages[10] on an 84 by 32 grid. Each row is shifted 32 further right, and tiles
	 * starting past 120 are skipped.
	 */
	static void scrollBackground() {
		int step_x = 84;
		int step_y = 32;
		int start_y = bgScroll[1] - step_y;
		for (int i = 0; i < 5; ++i) {
			// The start is moved back by 84 steps until it is at or left of 0, so the first tile
			// covers the left edge.
			int start_x = i * step_y + bgScroll[0];
			while (start_x > 0) {
				start_x -= step_x;
			}
			for (int j = 0; j < 3; ++j) {
				if (start_x + j * step_x > 120 || start_y + i * step_y > 120)
					continue;
				screen.drawImage(stageImages[10], start_x + j * step_x, start_y + i * step_y, (ScaledGraphics.LEFT | ScaledGraphics.TOP));
			}
		}
		// Both offsets move 1 per frame and wrap after 32, which is one tile row, so the pattern
		// repeats.
		bgScroll[0]++;
		if (bgScroll[0] > step_y) {
			bgScroll[0] = 0;
		}
		bgScroll[1]++;
		if (bgScroll[1] > step_y) {
			bgScroll[1] = 0;
		}
	}
	// Menu cursor animation
	static void drawCursor(int cx, int cy) {
		// Three cursor frames of three frames each. Only the 8 by 8 cursor area is copied to the
		// screen.
		int cursor_x;
		int cursor_y;
		if (frameCount % 9 < 3) {
			cursor_x = 0;
			cursor_y = 0;
		} else if (frameCount % 9 >= 3 && frameCount % 9 < 6) {
			cursor_x = 0;
			cursor_y = 16;
		} else {
			cursor_x = 0;
			cursor_y = 17;
		}
		PlayField.drawPuyo(cursor_x, cursor_y, cx, cy);
		PuyoPuyo2.copyToScreen(cx,cy,8,8,cx,cy);
	}
	// Draws the battle screen, the opponent intro text or the pause overlay
	private static void drawBattleFrame() {
		// While the intro text runs (animTimer 100) only the text and enemy are drawn. When the
		// text ends, the fields, the player's image row and animTimer 99 are set.
		boolean redraw = needsRedraw;
		if(animTimer == 100) {
			if (PuyoPuyo2.drawReadyScreen()) {
				for (int i = 0; i < 2; ++i) {
					playFields[i].draw(redraw);
				}
				int offset = 0;
				// Field state 9 selects the image row at 64, state 8 the row at 32, and any other
				// state the row at 0.
				if(playFields[0].getState() == 9) {
					offset = 64;
				} else if(playFields[0].getState() == 8) {
					offset = 32;
				}
				screen.drawRegionRaw(titleImage, 0, offset, 46, 32, ScaledGraphics.TRANS_NONE, 97, 160, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
				copyToScreen(48,80,24,16,48,80);
				animTimer = 99;
			}
			enemy.draw(false);
			return;
		}
		needsRedraw = false;
		if (!paused) {
			// During play the fields are repainted when the round has started or a full redraw is
			// due. An active enemy marks both fields for redraw.
			if(brReady || redraw) {
				for (int i = 0; i < 2; ++i) {
					playFields[i].draw(redraw);
				}
			}
			int offset = 0;
			if(playFields[0].getState() == 9) {
				offset = 64;
			} else if(playFields[0].getState() == 8) {
				offset = 32;
			}
			screen.drawRegionRaw(titleImage, 0, offset, 46, 32, ScaledGraphics.TRANS_NONE, 97, 160, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			PuyoPuyo2.copyToScreen(48,80,24,16,48,80);
			enemy.draw(false);
			for (int i = 0; i < 2; ++i) {
				if(enemy.isActive()) {
					playFields[i].setRedraw(0, true);
				}
				playFields[i].updatePuyo();
			}
			return;
		}
		// Paused: the frame, scores and enemy are repainted under a PAUSE label on each field.
		PlayField.drawFrame();
		int offset = 0;
		if(playFields[0].getState() == 9) {
			offset = 64;
		} else if(playFields[0].getState() == 8) {
			offset = 32;
		}
		screen.drawRegionRaw(titleImage, 0, offset, 46, 32, ScaledGraphics.TRANS_NONE, 97, 160, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
		PuyoPuyo2.copyToScreen(0, 8, 120, 112, 0, 8);
		for (int i = 0; i < 2; ++i) {
			playFields[i].setRedraw(0, true);
			playFields[i].drawScore();
		}
		enemy.draw(true);
		for (int i = 0; i < 2; ++i) {
			if(enemy.isActive()) {
				playFields[i].setRedraw(0, true);
			}
		}
		for(int i = 0; i < 2; i++) {
			PuyoPuyo2.drawText("PAUSE", (short)(12 + i*72), (short)54,10, 0);
		}
	}

	// Shows the opponent's intro text page by page
	private static boolean drawReadyScreen() {
		// Shows the stage's intro text in pages of five lines and returns true after the last page
		// or on a confirm key.
		int i = 0;
		int[][] infos = {
				{	99,	2	},	//01
				{	109,	2	},	//02
				{	119,	1	},	//03
				{	124,	2	},	//04
				{	134,	1	},	//05
				{	139,	1	},	//06
				{	144,	1	},	//07
				{	149,	2	},	//08
				{	159,	2	},	//09
				{	169,	1	},	//10
				{	174,	1	},	//11
				{	179,	1	},	//12
				{	184,	2	},	//13
				{	194,	2	},	//14
				{	204,	2	},	//15
				{	214,	2	},	//16
				{	224,	1	},	//17
				{	229,	2	},	//18
				{	239,	2	},	//19
				{	249,	1	},	//20
				{	254,	2	},	//21
				{	264,	2	},	//22
				{	274,	2	},	//23
				{	284,	2	},	//24
				{	294,	2	},	//25
				{	304,	3	},	//26
				{	319,	2	},	//27
				{	329,	2	},	//28
				{	339,	1	},	//29
				{	344,	2	},	//30
				{	354,	2	},	//31
				{	364,	2	},	//32
				{	374,	2	}	//33
		};
		// A page is drawn when blinkCount wraps to 0 or a redraw is asked for.
		if(blinkCount == 0 || needsRedraw) {
			needsRedraw = false;
			PlayField.drawFrame();
			screen.drawRegionRaw(titleImage, 0, 0, 46, 32, ScaledGraphics.TRANS_NONE, 97, 160, (ScaledGraphics.TOP | ScaledGraphics.LEFT));
			copyToScreen(48,80,24,16,48,80);
			screen.setColor(0xFFFFFF);
			screen.drawRoundRect(8,48,223,135,2,2);
			screen.drawRoundRect(9,49,221,133,1,1);
			int page;
			// A new page is the one at scrollStep, which then advances. A redraw in mid-page
			// repaints the previous one.
			if (blinkCount == 0) {
				page = scrollStep;
				scrollStep = page + 1;
			} else {
				page = scrollStep - 1;
			}
			// Each page holds five text ids, so page 1 of a stage whose first id is 99 shows ids
			// 104 to 108.
			int base = page * 5;
			for (i = 0; i < 5; ++i) {
				PuyoPuyo2.drawCenteredText(0xffffff, infos[stageIndex][0] + i + base, 28 + i * 11);
			}
			needsRedraw = false;
		}
		// Each page stays 56 frames. After the page whose number equals the page count, the method
		// returns true; 2 pages end after 112 frames.
		if(blinkCount++ == 55) {
			needsRedraw = true;
			blinkCount = 0;
			if(scrollStep == infos[stageIndex][1]) {
				return true;
			}
		}

		if((keysPressed() & 0x10c20) != 0) {
            PuyoPuyo2.playSound(effectPlayers[1]);
			needsRedraw = true;
			return true;
		}
		PuyoPuyo2.copyToScreen(0,0,120,120,0,0);
		return false;
	}
	// Draws the digits right to left, ending left of x
	public static short drawNumber(int number, short x, short y, int color, int align) {
		// Each digit takes 4 units, and x is returned as the left end. Glyphs run 1 to 9 then 0,
		// so 205 draws 5 with glyph color + 4, 0 with color + 9 and 2 with color + 1. Zero still
		// draws one digit.
		int digit;
		do {
			x = (short)(x - 4);
			digit = number % 10;
			drawSprite(x, y, color + (--digit < 0 ? 9 : digit));
		} while ((number /= 10) > 0);
		return x;
	}
	/**
	 * Same as drawNumber with 8-unit digits through drawSpriteAlt.
	 */
	public static short drawNumberSmall(int number, short x, short y, int color, int align) {
		int digit;
		do {
			x = (short)(x - 8);
			digit = number % 10;
			drawSpriteAlt(x, y, color + (--digit < 0 ? 9 : digit));
		} while ((number /= 10) > 0);
		return x;
	}
	/**
	 * Letters map to glyph color + (c - 'A') at 4 units each, and a space advances 2. Exceptions
	 * are swallowed.
	 */
	public static void drawText(String str, short x, short y, int color, int align) {
		try {
			for (int i = 0; i < str.length(); ++i) {
				if (str.charAt(i) != ' ') {
					drawSprite(x, y, color + (str.charAt(i) - 'A'));
					x = (short)(x + 4);
					continue;
				}
				x = (short)(x + 2);
			}
		} catch (Exception exception) {
		}
	}
	/**
	 * Same as drawText with 8-unit letters and 4-unit spaces, without the exception guard.
	 */
	public static void drawTextSmall(String str, short x, short y, int color, int align) {
		for (int i = 0; i < str.length(); ++i) {
			if (str.charAt(i) != ' ') {
				drawSpriteAlt(x, y, color + (str.charAt(i) - 'A'));
				x = (short)(x + 8);
				continue;
			}
			x = (short)(x + 4);
		}
	}
	/**
	 * Inserts scoreBase into the descending table. With 500, 300, 100, 0, 0 and a score of 400,
	 * the table becomes 500, 400, 300, 100, 0. A score that only equals an entry goes below it.
	 */
	static void saveHighScore() {
		for (int i = 0; i < 5; ++i) {
			if (scoreBase > highScores[i]) {
				for (int j = 4; j > i; --j) {
					highScores[j] = highScores[j - 1];
				}
				highScores[i] = scoreBase;
				break;
			}
		}
		int id = getFlag();
		setScoreIfMatch(scoreBase, id);
	}
	static void setScore(int score) { scoreBase = score; }
	/**
	 * Fills black over a 136 by 142 area, larger than the 120 by 120 view, then copies the view.
	 */
	static void clearScreen() {
		screen.setColor(0);
		screen.fillScaledRect(0, 0, 136, 142);
		copyToScreen(0,0,120,120,0,0);
	}
	/**
	 * Record layout: byte 0 sound, 1 rotation, 2 vibration, 3 level select, 4 unlocked levels,
	 * then five high scores of four bytes, most significant first.
	 */
	static void loadSaveData() {
		byte[] data = readRecord("PuyoPuyo2");
		int offset = 0;
		if (data != null) {
			soundEnabled = data[offset++] != 0;
			optionFlags[1] = soundEnabled;
			optionFlags[0] = data[offset++] != 0;
			optionFlags[2] = data[offset++] != 0;
			optionFlags[3] = data[offset++] != 0;
			unlockedLevels = data[offset++];
			// Each score is rebuilt by shifting left 8 and adding the next byte as unsigned, so
			// bytes 0, 0, 1, 44 give 300.
			for (int i = 0; i < 5; ++i) {
				for (int j = 0; j < 4; ++j) {
					highScores[i] <<= 8;
					highScores[i] += data[offset++] & 255;
				}
			}
		} else {
			soundEnabled = true;
			optionFlags[1] = soundEnabled;
			optionFlags[0] = true;
			optionFlags[2] = true;
			optionFlags[3] = false;
			unlockedLevels = 0;
			for (int i = 0; i < 5; ++i) {
				highScores[i] = 0;
			}
			// With no record, defaults are written at once. The first argument passed is true
			// here.
			saveData(true, false);
		}
		applySoundOption(soundEnabled);
	}
	/**
	 * Writes the record described in loadSaveData into a 300-byte buffer. saveScores merges
	 * scoreBase into the high scores before they are written.
	 */
	static void saveData(boolean flash, boolean saveScores) {
		byte[] data = new byte[300];
		int offset = 0;
		data[offset++] = (byte)(soundEnabled ? 1 : 0);
		data[offset++] = (byte)(optionFlags[0] ? 1 : 0);
		data[offset++] = (byte)(optionFlags[2] ? 1 : 0);
		data[offset++] = (byte)(optionFlags[3] ? 1 : 0);
		data[offset++] = (byte)unlockedLevels;
		if (saveScores) {
			saveHighScore();
		}
		for (int i = 0; i < 5; ++i) {
			// Scores are written most significant byte first, matching loadSaveData.
			for (int j = 24; j >= 0; j -= 8) {
				data[offset++] = (byte)(highScores[i] >> j & 255);
			}
		}
		writeRecord("PuyoPuyo2", data, flash);
	}
	/**
	 * Clears progress and scores but keeps the option flags.
	 */
	public static void resetSaveData() {
		unlockedLevels = 0;
		for (int i = 0; i < 5; ++i) {
			highScores[i] = 0;
		}
		saveData(false, false);
	}
	// Image loading
	static boolean loadImageSet(int group, boolean isTitle) {
		// Group 1 loads the title page images, and any other group loads the continue images and
		// resets the bars. Returns false when a load fails, so the caller retries.
		if(isTitle)
			beginFrame();
		try {
			if (group == 1) {
				PuyoPuyo2.loadLevel(15);
				for (int i = 0; i < 4; ++i) {
					numberImages[i] = PuyoPuyo2.loadImage();
				}
				if (!PuyoPuyo2.loadSheetData()) {
					return false;
				}
				System.gc();
				PuyoPuyo2.loadLevel(16);
				// Slot 4 is skipped by calling loadSheetIndex(1), and the next images fill slots 5
				// to 10.
				for (int i = 4; i < 11; ++i) {
					if (i == 4) {
						PuyoPuyo2.loadSheetIndex(1);
						continue;
					}
					numberImages[i] = PuyoPuyo2.loadImage();
				}
				if (!PuyoPuyo2.loadSheetData()) {
					return false;
				}
			} else {
				try {
					System.gc();
					PuyoPuyo2.loadLevel(11);
					for (int i = 0; i < 9; ++i) {
						bonusImages[i] = PuyoPuyo2.loadImage();
					}
					if (!PuyoPuyo2.loadSheetData()) {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
				// Bars start at fixed x positions, with y 0, 2, 4 and so on, moving down 2 per
				// frame.
				int data_bars[] = {2, 34, 62, 102, 132, 165, 190, 215};
				for (int i = 0; i < 8; ++i) {
					animBars[i][0] = data_bars[i];
					animBars[i][1] = i * 2;
					animBars[i][2] = 2;
				}
			}
		} catch (Exception e) {
			return false;
		}
		needsRedraw = true;
		return true;
	}
	/**
	 * Loads the six menu images and cuts sheet 2 into three 60 by 60 frames. Then the rows of
	 * updateCharacterAnim are reset.
	 */
	static boolean loadMenuImages(boolean isTitle) {
		if(isTitle)
			beginFrame();
		try {
			System.gc();
			PuyoPuyo2.loadLevel(10);
			for (int i = 0; i < 6; ++i) {
				menuImages[i] = PuyoPuyo2.loadImage();
			}
			if (!PuyoPuyo2.loadSheetData()) {
				return false;
			}
			PuyoPuyo2.loadLevel(70);
			PuyoPuyo2.loadSheetIndex(2);
			sheetImages[2] = PuyoPuyo2.loadImage();
			for (int i = 0; i < 3; ++i) {
				spriteFrames[2][i] = new Sprite(sheetImages[2], i * 60, 0, 60, 60);
			}
			if (!PuyoPuyo2.loadSheetData()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		for (int i = 0; i < 4; ++i) {
			scrollOffsets[i] = 0;
			frameIndices[i] = 0;
		}
		return true;
	}
	/**
	 * Loads the 19 stage strip images and restarts the background scroll.
	 */
	static boolean loadStageStrip(boolean isTitle) {
		if(isTitle)
			beginFrame();
		try {
			System.gc();
			PuyoPuyo2.loadLevel(20);
			for (int i = 0; i < 19; ++i) {
				stageImages[i] = PuyoPuyo2.loadImage();
			}
			if (!PuyoPuyo2.loadSheetData()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		for (int i = 0; i < 2; ++i) {
			bgScroll[i] = 0;
		}
		return true;
	}
	/**
	 * Loads the roulette images for a level, and the bonus images first when bonusReady is set.
	 */
	static boolean loadRouletteImages(int level) {
		if(bonusReady) {
			PuyoPuyo2.loadLevel(27);
			levelImages[0] = PuyoPuyo2.loadImage();
			if (levelIndex > 0) {
				PuyoPuyo2.loadSheetIndex(levelIndex);
			}
			levelImages[1] = PuyoPuyo2.loadImage();
			if(!PuyoPuyo2.loadSheetData()) {
				return false;
			}
		}
		PuyoPuyo2.loadLevel(21 + level);
		// The array always has one slot more than the level's row. On level 5 slot 0 stays null,
		// and with a bonus ready only slot 0 is loaded.
		rouletteImages = new Image[levelPieceGroups[level].length + 1];
		for (int i = 0; i < levelPieceGroups[level].length + 1; ++i) {
			if(level == 5) {
				if(i == 0) {
					rouletteImages[i] = null;
				} else {
					rouletteImages[i] = PuyoPuyo2.loadImage();
				}
			} else {
				if(!bonusReady || i == 0)
					rouletteImages[i] = PuyoPuyo2.loadImage();
				else
					rouletteImages[i] = null;
			}
		}
		if (!PuyoPuyo2.loadSheetData()) {
			return false;
		}

		// The same test as the stage-28 choice in pickNextStage. Slot 3 gets the image for that
		// stage.
		if(finalLevelWins == 2 && !bonusLocked && scoreBase > 220000) {
			PuyoPuyo2.loadLevel(27);
			PuyoPuyo2.loadSheetIndex(1);
			rouletteImages[3] = PuyoPuyo2.loadImage();
			if(!PuyoPuyo2.loadSheetData()) {
				return false;
			}
		}
		System.gc();
		return true;
	}
	/**
	 * Selects sheet entry id when id is above 0, so entry 0 uses the default position. Returns the
	 * result of loadSheetData.
	 */
	static boolean loadStageTitleImage(int id) {
		PuyoPuyo2.loadLevel(32);
		if(id > 0) {
			PuyoPuyo2.loadSheetIndex(id);
		}
		titleImage = PuyoPuyo2.loadImage();
		return PuyoPuyo2.loadSheetData();
	}
	/**
	 * Same pattern as loadStageTitleImage for a title image, stored at titleImages[id].
	 */
	static boolean loadTitleImage(int id) {
		PuyoPuyo2.loadLevel(18);
		if(id > 0) {
			PuyoPuyo2.loadSheetIndex(id);
		}
		titleImages[id] = PuyoPuyo2.loadImage();
		return PuyoPuyo2.loadSheetData();
	}
	/**
	 * Groups: 0 continue, 1 number, 2 titleImage, 3 menu and sprite row 2, 5 level, 6 background,
	 * 7 roulette, 8 stage, 9 ending. Group 3 clears the three frames made by loadMenuImages and
	 * passes over those never made.
	 */
	static void releaseImages(int group) {
		// Unlisted groups, such as 4, only run the collection below.
		int i = 0;
		switch (group) {
		case 0: { for (i = 0; i < 9; ++i) bonusImages[i] = null; break; }
		case 1: { for (i = 0; i < 11; ++i) numberImages[i] = null; break; }
		case 2: { titleImage = null; break; }
		case 3:
			for (i = 0; i < 6; ++i) {
				menuImages[i] = null;
			}
		for (i = 0; i < 3; ++i) {
			if (spriteFrames[2][i] != null) spriteFrames[2][i].clearImage();
			spriteFrames[2][i] = null;
		}
		sheetImages[2] = null;
		break;
		case 5: { for (i = 0; i < 2; ++i) levelImages[i] = null; break; }
		case 6: {
			enemy.release();
			break;
		}
		case 7:
			for(i = 0; i < rouletteImages.length; i++) {
				rouletteImages[i] = null;
			}
			break;
		case 8:
			for (i = 0; i < 19; ++i) {
				stageImages[i] = null;
			}
			break;
		case 9:
			for(i = 0; i < effectImages.length; i++) {
				effectImages[i] = null;
			}
			break;
		}
		System.gc();
	}
	// Loads the ending images
	static boolean loadEndingImages(int id) {
		// Any id but 1 loads the single bad-ending image. Id 1 loads the 18 ending images plus one
		// strip image into slot 18.
		beginFrame();
		try {
			if (id != 1) {
				PuyoPuyo2.loadLevel(14);
				effectImages[0] = PuyoPuyo2.loadImage();
				return PuyoPuyo2.loadSheetData();
			}

			System.gc();
			PuyoPuyo2.loadLevel(13);
			for(int i = 0; i < 18; i++) {
				effectImages[i] = PuyoPuyo2.loadImage();
			}
			if (!PuyoPuyo2.loadSheetData()) {
				return false;
			}
			System.gc();
			PuyoPuyo2.loadLevel(20);
			PuyoPuyo2.loadSheetIndex(5);
			effectImages[18] = PuyoPuyo2.loadImage();
			if (!PuyoPuyo2.loadSheetData()) {
				return false;
			}
		} catch(Exception e) {
			return false;
		}
		System.gc();

		needsRedraw = true;
		return true;
	}
	// Loads the sprite sheets and cuts them into frames
	static boolean loadSheetImages() {
		// Reads three sheets and builds frames from the first two. Row 0 gets 186 frames, indices
		// 0 to 185, and row 1 gets 30.
		try {
			int index = 0;
			int spriteIdx1 = 0;
			int spriteIdx0 = 0;
			byte[][] sheetData = new byte[3][];
			PuyoPuyo2.loadLevel(70);
			for (int i = 0; i < 3; ++i) {
				sheetData[i] = PuyoPuyo2.readSheet();
			}
			if (!PuyoPuyo2.loadSheetData()) {
				return false;
			}
			sheetImages[0] = Image.createImage(sheetData[0], 0, sheetData[0].length);
			for (int i = 0; i < 4; ++i) {
				for (int j = 0; j < 40; ++j) {
					// Each of four blocks has 40 cells in rows of 10. Cells 36 and 37 become 8 by
					// 8 frames from the lower half, cell 39 is skipped, and the rest are 8 by 16,
					// giving 39 frames per block.
					if (j % 40 >= 36 && j % 40 != 38) {
						if (j % 40 >= 39) continue;
						spriteFrames[0][spriteIdx0++] = new Sprite(sheetImages[0], i % 2 * 80 + j % 10 * 8, i / 2 * 64 + j / 10 * 16 + 8, 8, 8);
						continue;
					}
					spriteFrames[0][spriteIdx0++] = new Sprite(sheetImages[0], i % 2 * 80 + j % 10 * 8, i / 2 * 64 + j / 10 * 16, 8, 16);
				}
			}
			for(int i = 0; i < 10; i++) {
				spriteFrames[0][spriteIdx0++] = new Sprite(sheetImages[0], (i%10)*8, 128 + (i/10)*8, 8, 8);
			}
			for(int i = 0; i < 12; i++) {
				spriteFrames[0][spriteIdx0++] = new Sprite(sheetImages[0], (i%4)*32, 144 + (i/4)*32, 32, 32);
			}
			spriteFrames[0][spriteIdx0++] = new Sprite(sheetImages[0], 128, 144, 32, 17);
			spriteFrames[0][spriteIdx0++] = new Sprite(sheetImages[0], 128, 184, 8, 8);
			for(int i = 0; i < 5; i++) {
				spriteFrames[0][spriteIdx0++] = new Sprite(sheetImages[0], 80 + i*16, 128, 16, 16);
			}
			spriteFrames[0][spriteIdx0] = new Sprite(sheetImages[0], 128, 176, 24, 8);

			sheetImages[1] = Image.createImage(sheetData[1], index, sheetData[1].length);
			// Five rows of six frames. The first three of each row are 16 by 16, and the other
			// three are 8 by 8 cut from the column at x 48.
			for (int i = 0; i < 30; ++i) {
				if (i % 6 < 3) {
					spriteFrames[1][spriteIdx1++] = new Sprite(sheetImages[1], i % 6 * 16, i / 6 * 16, 16, 16);
					continue;
				}
				spriteFrames[1][spriteIdx1++] = new Sprite(sheetImages[1], 48 + (i + 1) % 6 % 2 * 8, i / 6 * 16 + (i + 1) % 6 % 2 * 8, 8, 8);
			}
			return true;
		} catch (Exception exception) {
			return false;
		}
	}
	/**
	 * Draws glyph index of row 0, ignoring any exception, including an index outside the row.
	 */
	public static void drawSprite(int x, int y, int index) {
		try {
			spriteScreen.drawSprite(spriteFrames[0][index], x, y);
		} catch (Exception exception) {
		}
	}
	/**
	 * Same frame row as drawSprite through drawSpriteAt, with no guard.
	 */
	public static void drawSpriteAlt(int x, int y, int index) {
		spriteScreen.drawSpriteAt(spriteFrames[0][index], x, y);
	}
	/**
	 * Frame index1 in row index2 of sheet row 1, 6 frames per row.
	 */
	public static void drawSpriteSheet(int x, int y, int index1, int index2) {
		spriteScreen.drawSprite(spriteFrames[1][index1 + (index2 * 6)], x, y);
	}
	public static void drawSpriteSheetAlt(int x, int y, int index1, int index2) {
		spriteScreen.drawSpriteAt(spriteFrames[1][index1 + (index2 * 6)], x, y);
	}
	/**
	 * Loads the 23 music slots. Returns loadSheetData's result so the loading step can retry.
	 */
	public static boolean loadSoundPlayers() {
		loadLevel(50);
        for (int i = 0; i < 23; ++i) {
            soundPlayers[i] = loadPlayer();
        }
        return loadSheetData();
	}
	/**
	 * Loads the 25 effect players in the same way.
	 */
	public static boolean loadSoundEffects() {
		loadLevel(60);
        for (int i = 0; i < 25; ++i) {
            effectPlayers[i] = loadPlayer();
        }
        return loadSheetData();
	}

    /**
     * Last requested music slot, its follow-up slot and its flags. They are recorded even while
     * sound is off, so applySoundOption can restart them.
     */
    static int currentSoundId = -1;
    static int pendingSoundId = -1;
    static int soundFlags = -1;

    // Plays a music slot; a non-looping slot that is already current is not restarted
    public static final void playSoundSlot(int slot, int nextSlot, int flags) {
        // The request is recorded first, so the last choice is remembered while sound is off.
        int previousSlot = currentSoundId;
        currentSoundId = slot;
        pendingSoundId = nextSlot;
        soundFlags = flags;
        if (!optionFlags[1]) return;
        // Nonzero flags restart the slot as a loop every time.
        if (flags != 0) {
            SoundManager.getInstance().playLoop(soundPlayers[slot], false);
            return;
        }
        // A non-looping request for the slot already current does nothing, so per-frame calls do
        // not restart the music.
        if (slot == previousSlot) { return; }
        SoundManager.getInstance().play(soundPlayers[slot]);
    }

    /**
     * Like playSoundSlot but without the same-slot check, so it always starts the slot.
     * applySoundOption uses it to resume.
     */
    public static final void playSoundSlotNoWait(int slot, int nextSlot, int flags) {
        currentSoundId = slot;
        pendingSoundId = nextSlot;
        soundFlags = flags;
        if (!optionFlags[1]) return;
        if (flags != 0) {
            SoundManager.getInstance().playLoop(soundPlayers[slot], false);
            return;
        }
        SoundManager.getInstance().play(soundPlayers[slot]);
    }
	
	/**
	 * Non-looping form.
	 */
	public static final void playSoundSlot(int slot, int nextSlot) {
		playSoundSlot(slot,nextSlot,0);
	}

    /**
     * Forgets the current slot, so the next playSoundSlot plays even with the same slot and
     * applySoundOption has nothing to resume.
     */
    public static final void clearSoundSelection() {
        currentSoundId = -1;
        pendingSoundId = -1;
        soundFlags = -1;
    }

	/**
	 * Effects play on channel 0 whatever the music state.
	 */
	public static final void playSound(Player player) {
        SoundManager.playChannel(0, player);
	}
	public static final void stopSound() {
        SoundManager.stopAll();
	}
	public static final boolean isSoundPlaying() {
        return SoundManager.getInstance().isPlaying();
	}
	/**
	 * Enabling resumes the remembered slot, except on the options screen. In both cases
	 * SoundManager's disabled state follows the flag.
	 */
	public static void applySoundOption(boolean soundEnabled) {
		if(soundEnabled) {
			if(PuyoPuyo2.currentSoundId >= 0 && screenState != 10) {
				PuyoPuyo2.playSoundSlotNoWait(PuyoPuyo2.currentSoundId, PuyoPuyo2.pendingSoundId, PuyoPuyo2.soundFlags);
			}
			SoundManager.getInstance().setDisabled(!soundEnabled);
			return;
		}
		SoundManager.getInstance().setDisabled(!soundEnabled);
	}
}
