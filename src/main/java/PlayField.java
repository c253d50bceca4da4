/*
 * Runs one side of a falling-pair match on a six-column board. Each field owns a walled cell grid,
 * a per-frame state machine advanced by update(), and a link to an opposing field that receives
 * its garbage and whose chaining gates when this side takes garbage. update() spawns and steers
 * the falling pair from input, or from aiInput() when reset() got AI parameters. It then applies
 * gravity, pops groups of four or more, scores them, turns the score into garbage for the opponent
 * or into cancelling its own pending garbage, and drops received garbage between turns. draw()
 * repaints dirty cells, the next-pair preview and the garbage bar, while updatePuyo() animates
 * overlays, end-of-round texts and the score. The static loaders must fill the image arrays before
 * drawing, and startRound() must follow reset(), because state 0 has no case and leaves the field
 * idle.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class PlayField {

    /**
     * Static and shared by every field and the static draw helpers; each constructor overwrites
     * it, so all drawing goes through the graphics object passed last.
     */
    private static ScaledGraphics renderer;

    /**
     * One image strip per puyo colour 0–4; drawPuyo slices 8-pixel tiles out of it through
     * tileMap.
     */
    private static Image[] puyoImages = new Image[5];

    /**
     * Slot 0 supplies the 48-pixel top and bottom bar halves, slot 1 the board backdrop that
     * drawBoardPart copies from (plus the warning strip at y 88), slot 2 the next-pair box and
     * slot 3 the centre panel.
     */
    private static Image[] frameImages = new Image[4];

    /**
     * Slot 1 is the garbage cell, slots 2–7 the garbage-bar icons and slot 9 the all-clear picture
     * laid over the board at offset (4,16); loadEffectImages leaves slot 8 null.
     */
    public static Image[] effectImages = new Image[10];

    /**
     * 0 when reset() got no AI parameters, 1 otherwise; it also picks this field's slot in
     * effectTimers and several sprite bases.
     */
    public int controlType;

    public int level;

    /**
     * Set number whose frame images are currently held, so loadFrameImages can skip reloading the
     * same set.
     */
    public static int loadedSet = 0;

    /**
     * Must be assigned before update() runs: garbage is sent to it through addGarbage, and state 4
     * reads its hasChain().
     */
    public PlayField opponent;

    private int side;

    /**
     * 15 rows by 8 columns, indexed col + 8 * row. Columns 0 and 7 and rows 0 and 14 hold -2
     * walls, so a dirOffsets step from any playable cell stays inside the array. Rows 1–13 are
     * playable, and drawing starts at row 2. Slot [0] is the type (-2 wall, -1 empty, 0–4 colour,
     * 5 garbage), [1] the dirty flag, [2] the group size from resolveChains (256 marks garbage
     * popped by a neighbour), [3] the sprite frame, [4] the landing-bounce timer and [5] the
     * sparkle frame, where 9 means idle.
     */
    private int[][] cells = new int[15 * 8][6];

    /**
     * Screen position where cell (column 1, row 2) is drawn; every board pixel offset is added to
     * originX and originY.
     */
    private short originX;

    private short originY;

    private int nextX;

    private int nextY;

    /**
     * Preview positions: A holds currentPair and B holds nextPair, each pair stacked 8 pixels
     * apart, with coordinates chosen by side in the constructor.
     */
    private short pairAX;

    private short pairAY;

    private short pairBX;

    private short pairBY;

    /**
     * 0 idle until startRound, 1 spawn, 2 player control, 3 settle and look for pops, 4 short
     * end-of-turn delay, 5 pop animation, 6 take pending garbage, 7 drop it, 8 topped out, 9 won,
     * 10 trial time over.
     */
    private int state;

    /**
     * While true, draw() paints every dirty cell as background only, hiding all puyos.
     */
    public boolean frozen;

    public int score;

    /**
     * 10 per popped cell in the latest link; while nonzero, drawScore shows "points X factor"
     * instead of the score.
     */
    private int chainPoints;

    /**
     * Starts at 1 and grows with each spawn, which slowly shortens dropInterval.
     */
    private int pieceCount;

    /**
     * Counts updates while state < 8. Multiplying by 30/1000 treats each update as 30 ms to get
     * seconds; at 1200 updates that is 36 s. State 9 overwrites it with that seconds value.
     */
    private int elapsed;

    /**
     * Grows by 2 per soft-dropped falling frame of the current piece and is added to chainScore
     * when garbage is computed; spawnPair zeroes it.
     */
    private int softDrop;

    /**
     * Points earned during the current turn, banked into score in state 4; during the win tally it
     * holds the part of the time bonus not yet counted.
     */
    private int bonusPoints;

    /**
     * Points of the most recent link only, since resolveChains zeroes it on every call.
     */
    private int chainScore;

    /**
     * Number of links popped since the last spawn; the opponent reads it through hasChain().
     */
    private int chainIndex;

    /**
     * Link multiplier built in resolveChains; the win tally reuses it to hold the full time bonus.
     */
    private int chainFactor;

    /**
     * Frames per row of free fall, recomputed in spawnPair; dropTimer counts down to the next
     * one-row step.
     */
    private int dropInterval;

    private int dropTimer;

    /**
     * Per-state counter: rest frames left before the pair locks (state 2), the end-of-turn delay
     * (state 4), and elapsed frames in states 8–10.
     */
    private int stateTimer;

    /**
     * Overloaded: it counts 8 down to 0 while the pair rests (driving squash frames), counts
     * pop-animation frames 1–28 in state 5 (read by draw), and holds the pre-bonus score during
     * the win tally.
     */
    private int lockTimer;

    /**
     * Garbage owed to this field; it is cancelled by our own pops and dropped at most 30 per turn.
     */
    private int pendingGarbage;

    /**
     * Garbage still to be placed onto this field during the current state 7, capped at 30.
     */
    private int garbageToSend;

    /**
     * Position in dropOrder for the next partial-row garbage piece, kept across turns so placement
     * keeps rotating through columns.
     */
    private int garbageIndex;

    /**
     * Burst-effect countdown per controlType slot; -1 means idle, and updatePuyo needs one extra
     * frame at 0 to restore the area.
     */
    private int[] effectTimers = new int[2];

    /**
     * Cell-index steps for up, right, down and left. Indexed by rotation, they also give puyo B's
     * position relative to pivot A.
     */
    private static final int[] dirOffsets = { -8, 1, 8, -1 };

    /**
     * Columns used for a partial garbage row, working from the edges inward; three pieces from
     * index 0 land in columns 6, 1 and 5.
     */
    private static final int[] dropOrder = { 6, 1, 5, 2, 4, 3 };

    /**
     * For AI rotation r, these offsets turn col*2 into placementScores indices for A (X table) and
     * B (Y table). Rotation 0 puts B above A, 1 puts B one column right, 2 puts B below A (A gets
     * orient 1), and 3 puts B one column left.
     */
    private static final int[] pairOffsetX = { 0, 0, 1, 0 };

    private static final int[] pairOffsetY = { 1, 2, 0, -2 };

    private int seed;

    /**
     * The pair after the falling one (drawn at preview A); nextPair is the one after that.
     */
    private int[] currentPair = new int[2];

    private int[] nextPair = new int[2];

    /**
     * [i][0] is the type and [i][1] the cell index of each falling puyo; entry 0 is the pivot A,
     * and B sits at A + dirOffsets[rotation].
     */
    private int[][] pairCells = new int[2][2];

    private int rotation;

    /**
     * Index 0 is the score text, 1 the pending-garbage bar and 2 the next-pair preview.
     */
    private boolean[] redrawFlags = new boolean[3];

    /**
     * Each particle holds x, y, a travel angle that drifts toward 192, and a flashFrames position.
     */
    private int[][] burstParticles = new int[8][4];

    /**
     * x, y, flight angle and bounce counter of the sprite launched when our pops overflow our
     * pending garbage; bonusFrame runs 0–21 and 22 means idle.
     */
    private int[] bonusSprite = new int[4];

    private int bonusFrame = 22;

    /**
     * [0] and [1] are the current position of the flying link sprite and [3] its bounce counter;
     * lockFrame runs 0–18 and 19 means idle.
     */
    private int[] lockFx = new int[4];

    private int lockFrame = 19;

    /**
     * Start of the link sprite's flight, set in animateClear; garbageTarget is the end point,
     * chosen from targets.
     */
    private FixedPoint lockPoint = new FixedPoint();

    private FixedPoint garbageTarget = new FixedPoint();

    private FixedPoint[] targets = new FixedPoint[2];

    /**
     * Column and row of the lowest popping cell (ties go to the right), used to place the link
     * effects.
     */
    private int[] chainPos = new int[2];

    private int[] garbageFx = new int[4];

    private int garbageFrame = 21;

    /**
     * Sprite offsets added to 180 for each burst particle frame; past the table end the particle
     * is no longer drawn.
     */
    private static int[] flashFrames = { 0, 1, 2, 3, 4, 3, 2, 1, 0 };

    /**
     * Cyclic frame offsets for bouncing sprites; where the value is 3 the sprite is drawn offset
     * by 4 instead of 8.
     */
    private static int[] bounceTable = { 3, 2, 1, 0, 1, 2 };

    /**
     * Maps a frame (connection mask 0–15, squash 16–17, pop 18–21) to the 8-pixel column of that
     * tile in a puyo strip.
     */
    private static final int[] tileMap = {0, 10, 3, 9, 12, 11, 6, 14, 1, 7, 2, 8, 4, 13, 5, 15, 16, 18, 17, 19, 20, 21};

    /**
     * [0] random noise range, [1] reward for completing a group of four, [2] drop-wait threshold,
     * [3] weight of free depth, [4] number of rotations tried, [5]–[10] preference per column 1–6.
     */
    private int[] aiParams;

    /**
     * Count of empty cells from row 1 down in each column, so 13 means empty and 0 means full; the
     * wall entries 0 and 7 are 0.
     */
    private int[] columnHeights = new int[8];

    /**
     * AI goal for the current piece; movePair also resets targetColumn to the current column when
     * a sideways step is blocked, so aiInput stops pushing.
     */
    private int targetColumn;

    private int targetRotation;

    /**
     * Frames the AI has waited after reaching its goal; -1 switches aiInput to constant soft drop.
     */
    private int aiWait;

    /**
     * Per puyo of the pair (0 = A, 1 = B), a score for each column*2 + orient, where orient 0 is
     * the landing cell and 1 the cell above.
     */
    private int[][] placementScores = new int[2][16];

    private int bestScore;

    private boolean warning = false;

    /**
     * Indexed by group-size bucket rather than colour: sizes 5–10 map to 0–5 and 11 or more to 6.
     */
    private int[] colorCounts = new int[7];

    private boolean[] colorsCleared = new boolean[5];

    /**
     * 2 while the all-clear picture is shown, 3 to erase it on the next draw, 0 otherwise.
     */
    private int effectState;

    private boolean flagAux;

    private boolean allClear = false;

    /**
     * Cells whose dirty flag went from 0 to 1 during this update; above 20, draw() switches to a
     * full redraw.
     */
    private int dirtyCount = 0;



    /**
     * Stores the screen layout only; the board itself stays uninitialised until reset(). Side 0
     * places the preview pairs at y 20/28 with B at x 64, other sides at y 52/60 with B at x 48.
     */
    public PlayField(Canvas canvas, ScaledGraphics graphics, short originX, short originY, int nextX, int nextY, int side) {
        this.renderer = graphics;
        this.side = side;
        this.originX = originX;
        this.originY = originY;
        this.nextX = nextX;
        this.nextY = nextY;
        this.pairAX = 56;
        this.pairAY = (side == 0) ? (short) 20 : (short) 52;
        this.pairBX = (side == 0) ? (short) 64 : (short) 48;
        this.pairBY = (side == 0) ? (short) 28 : (short) 60;
        this.targets[0] = new FixedPoint();
        this.targets[1] = new FixedPoint();
        // Fixed end points for the link sprite's flight; animateClear picks one by controlType and
        // whether garbage is pending.
        this.targets[0].setPosition(24, 16);
        this.targets[1].setPosition(96, 16);
    }

    /**
     * Selects resource block 40 and pulls five consecutive images, one per colour; the result of
     * loadSheetData is returned as success.
     */
    public final static boolean loadPuyoImages() {
        PuyoPuyo2.loadLevel(40);
        for (int i = 0; i < 5; i++) {
            puyoImages[i] = PuyoPuyo2.loadImage();
        }
        return PuyoPuyo2.loadSheetData();
    }

    /**
     * Reloads only when the requested set differs from loadedSet or nothing is loaded yet. Set n >
     * 0 first selects sheet n*4, and garbage collection runs before and after to make room. It
     * returns false when loadSheetData fails.
     */
    public final static boolean loadFrameImages(int set) {
        if (loadedSet != set || frameImages[0] == null) {
            System.gc();
            loadedSet = set;
            PuyoPuyo2.loadLevel(30);
            if (set > 0) {
                PuyoPuyo2.loadSheetIndex(set << 2);
            }
            for (int i = 0; i < 4; i++) {
                frameImages[i] = PuyoPuyo2.loadImage();
            }
            if (!PuyoPuyo2.loadSheetData())
                return false;
            System.gc();
        }
        return true;
    }

    /**
     * Pulls ten slots from resource block 31 in order; at slot 8, loadSheetIndex(1) is called
     * instead of loading, so that slot stays null.
     */
    public final static boolean loadEffectImages() {
        PuyoPuyo2.loadLevel(31);
        for (int i = 0; i < 10; i++) {
            if (i == 8) {
                effectImages[i] = null;
                PuyoPuyo2.loadSheetIndex(1);
            } else {
                effectImages[i] = PuyoPuyo2.loadImage();
            }
        }
        return PuyoPuyo2.loadSheetData();
    }

    public final static void unloadEffectImages() {
        for (int i = 0; i < 10; i++) {
            effectImages[i] = null;
        }
        System.gc();
    }

    /**
     * Rebuilds the board with -2 walls around an empty 6x13 interior and restarts the pair
     * sequence from seed 0, filling currentPair and nextPair. A null aiParams makes the field
     * input-driven. The field is left in state 0, so startRound() is still needed.
     */
    public final void reset(int level, int startScore, int[] aiParams) {
        int idx = 0;
        this.aiParams = aiParams;
        this.controlType = (aiParams == null) ? 0 : 1;
        this.level = level;
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 8; col++) {
                int[] cell = cells[idx++];
                if (col > 0 && col < 7 && row > 0 && row < 14) {
                    clearCell(cell);
                } else {
                    cell[0] = -2;
                }
            }
        }
        this.score = startScore;
        this.chainPoints = 0;
        // Each nextPair call returns the seed to use for the following pair, so the calls must be
        // chained in this order.
        this.seed = PuyoPuyo2.nextPair(0, currentPair);
        this.seed = PuyoPuyo2.nextPair(seed, nextPair);
        this.pendingGarbage = 0;
        this.garbageToSend = 0;
        this.garbageIndex = 0;
        this.pieceCount = 1;
        this.elapsed = 0;
        this.state = 0;
        this.frozen = false;
        // Only this field's own effectTimers slot is marked idle.
        this.effectTimers[controlType] = -1;
        this.bonusFrame = 22;
        this.lockFrame = 19;
        this.garbageFrame = 21;
        this.effectState = 0;
        this.flagAux = false;
        this.allClear = false;
    }

    /**
     * Puts a type into a cell and resets its group size, frame and bounce timer, with the sparkle
     * idle at 9. dirtyCount rises only on a 0→1 flag change, so a cell touched twice in one update
     * counts once.
     */
    private void setCell(int type, int[] cell) {
        cell[0] = type;
        if (cell[1] == 0) {
            dirtyCount++;
        }
        cell[1] = 1;
        cell[2] = 0;
        cell[3] = 0;
        cell[4] = 0;
        cell[5] = 9;
    }

    /**
     * Same as setCell but empties the cell and uses frame -1, so nothing is drawn there.
     */
    private void clearCell(int[] cell) {
        cell[0] = -1;
        if (cell[1] == 0) {
            dirtyCount++;
        }
        cell[1] = 1;
        cell[2] = 0;
        cell[3] = -1;
        cell[4] = 0;
        cell[5] = 9;
    }

    private void playSound(int index) {
        PuyoPuyo2.playSound(PuyoPuyo2.effectPlayers[index]);
    }

    /**
     * Caps at 999,999,999 so the nine-digit display and int arithmetic cannot overflow, then flags
     * the score for redraw.
     */
    private void addScore(int amount) {
        score += amount;
        if (score > 999999999) {
            score = 999999999;
        }
        this.redrawFlags[0] = true;
    }

    /**
     * Entering state 6 makes the first turn drop any pending garbage before the first spawn.
     */
    public final void startRound() {
        state = 6;
        warning = false;
    }

    public final void setWarning(boolean warn) {
        warning = warn;
    }

    /**
     * Ignores zero and negative amounts, so a pop too small to convert to garbage does not trigger
     * a bar redraw.
     */
    private void addGarbage(int amount) {
        if (amount > 0) {
            pendingGarbage += amount;
            this.redrawFlags[1] = true;
        }
    }

    /**
     * Advances the field by one frame. Cases fall through on purpose, and the do-while reruns the
     * switch whenever the state changed, so a new state acts in the same frame. It returns false
     * on the frame a field tops out or hits the trial limit, and in states 8–10 once their end
     * timer passes; otherwise it returns true.
     */
    public final boolean update(int input) {
        if (state < 8) {
            elapsed++;
        }
        // An AI field ignores the caller's input entirely.
        if (controlType == 1) {
            input = aiInput();
        }
        dirtyCount = 0;

        do {
            int prevState = state;
            switch (state) {
                case 1:
                    // Cell 19 is column 3, row 2, where spawnPair puts pivot A; if it is occupied,
                    // the field tops out.
                    if (cells[19][0] == -1) {
                        spawnPair();
                        state = 2;
                        // In trial mode a human field that has used its 45 seconds ends with the
                        // time-over state right after spawning.
                        if (this.controlType == 0 && isTrialExpired() && null != PuyoPuyo2.midlet.getAppProperty("TRIAL")) {
                            PuyoPuyo2.stopSound();
                            state = 10;
                            stateTimer = 0;
                            return false;
                        }
                    } else {
                        PuyoPuyo2.stopSound();
                        this.state = 8;
                        this.stateTimer = 0;
                        return false;
                    }
                    // the new pair already moves in this frame
                case 2:
                    movePair(input);
                    // stateTimer only drops while the pair rests, so the pair locks after 32
                    // resting frames, or 16 once soft drop is held.
                    if (stateTimer > 0) {
                        break;
                    }
                    state = 3;
                case 3:
                    // Gravity moves everything at most one row per frame, so the state stays here
                    // until nothing falls or bounces.
                    if (applyGravity()) {
                        return true;
                    }
                    if (resolveChains()) {
                        state = 5;
                        lockTimer = 0;
                        // Link sounds 5–9, capped at the fifth link; chainIndex grows only after
                        // the sound is chosen.
                        playSound(5 + (chainIndex < 5 ? chainIndex : 4));
                        chainIndex++;
                        break;
                    }
                    // A turn that ends with an all-clear banks 800 extra points and shows the
                    // all-clear picture; sendGarbage later adds 18 garbage for it.
                    if (allClear) {
                        bonusPoints += 800;
                        effectState = 2;
                    }
                    state = 4;
                    stateTimer = 5;
                case 4:
                    stateTimer--;
                    if (stateTimer <= 0) {
                        addScore(bonusPoints);
                        // While the opponent is mid-chain, this field skips taking garbage and
                        // spawns straight away, so received garbage waits for a turn end when the
                        // opponent is not chaining.
                        if (!opponent.hasChain()) {
                            state = 6;
                        } else {
                            state = 1;
                        }
                    }
                    break;
                case 5:
                    if (animateClear()) {
                        return true;
                    }
                    sendGarbage();
                    state = 3;
                    break;
                case 6:
                    // At most 30 garbage per turn; with 45 pending, 30 drop now and 15 stay
                    // queued, and the larger drop gets sound 17.
                    garbageToSend = (pendingGarbage < 30) ? pendingGarbage : 30;
                    if (garbageToSend == 30) {
                        playSound(17);
                    } else if (garbageToSend > 0) {
                        playSound(16);
                    }
                    pendingGarbage -= garbageToSend;
                    this.redrawFlags[1] = true;
                    chainPoints = 0;
                    this.redrawFlags[0] = true;
                    this.state = 7;
                    // Vibrates only when the vibration option is on and the opponent is the AI,
                    // i.e. on the human's field; vibration stops once the garbage settles.
                    if (garbageToSend > 0 && PuyoPuyo2.optionFlags[2] && opponent.controlType == 1) {
                        PuyoPuyo2.display.vibrate(60000);
                    }
                case 7:
                    if (dropGarbage()) {
                        return true;
                    }
                    PuyoPuyo2.display.vibrate(0);
                    state = 1;
                    break;
                case 8:
                    // Top-out sequence: after 40 frames update returns false; from frame 12 the
                    // board slides out through the opened bottom.
                    stateTimer++;
                    if (stateTimer > 40) {
                        return false;
                    }
                    if (stateTimer == 12) {
                        // Emptying wall row 14 lets each column shift downward off the board;
                        // drawing covers 13 rows from this point.
                        for (int col = 1; col < 7; col++) {
                            warning = true;
                            clearCell(cells[col + 8 * 14]);
                        }
                        effectState = 3;
                    }
                    for (int col = 1; col < 7; col++) {
                        // The shifts start in a staggered wave: column 3 at frame 16, columns 2
                        // and 4 at 17, 1 and 5 at 18, 6 at 19. Each frame a started column moves
                        // down one row and row 1 is emptied.
                        if (stateTimer > col + 12 && stateTimer > 18 - col) {
                            int idx = col + 8 * 14;
                            for (int row = 14; row > 1; row--) {
                                setCell(cells[idx - 8][0], cells[idx]);
                                idx -= 8;
                            }
                            cells[col + 8][0] = -1;
                        }
                    }
                    break;
                case 9:
                    stateTimer++;
                    // Trial mode skips the bonus tally; it ends after 80 frames, or early on a
                    // confirm key, which pushes the timer past the limit.
                    if (null != PuyoPuyo2.midlet.getAppProperty("TRIAL")) {
                        if (stateTimer > 80) {
                            return false;
                        }
                        if ((input & 0x10c21) != 0) {
                            stateTimer = 246;
                        }
                        break;
                    }
                    // Time bonus by whole seconds: up to 40 s it is 29500 − 500s (36 s gives
                    // 11500), up to 60 s 21500 − 300s, up to 90 s 9500 − 100s, up to 140 s 1400 −
                    // 10s, and 0 after that.
                    if (stateTimer == 40) {
                        chainPoints = 0;
                        elapsed = elapsed * 30 / 1000;
                        if (elapsed <= 40) {
                            bonusPoints = 29500 - 500 * elapsed;
                        } else if (elapsed <= 60) {
                            bonusPoints = 21500 - 300 * elapsed;
                        } else if (elapsed <= 90) {
                            bonusPoints = 9500 - 100 * elapsed;
                        } else if (elapsed <= 140) {
                            bonusPoints = 1400 - 10 * elapsed;
                        } else {
                            bonusPoints = 0;
                        }
                        // lockTimer keeps the score before the bonus and chainFactor keeps the
                        // full bonus, so the tally below can recompute both from fixed bases.
                        lockTimer = score;
                        chainFactor = bonusPoints;
                        // Clears rows 2–13 (17 is column 1 of row 2; the +2 skips the two wall
                        // columns).
                        int idx = 17;
                        for (int row = 2; row < 14; row++) {
                            for (int col = 1; col < 7; col++) {
                                clearCell(cells[idx++]);
                            }
                            idx += 2;
                        }
                        effectState = 3;
                        break;
                    }
                    if (stateTimer > 80) {
                        if (stateTimer > 246) {
                            return false;
                        }
                        if ((input & 0x10c21) != 0) {
                            stateTimer = 246;
                        }
                        // Over fades 33–64 the bonus moves into the score linearly: with a bonus
                        // of 11500 at fade 48, the score gains 5750 and 5750 is still shown as
                        // bonus.
                        int fade = (stateTimer < 144) ? stateTimer - 80 : 64;
                        if (this.controlType == 0 && fade > 32) {
                            score = lockTimer + chainFactor * (fade - 32) / 32;
                            this.bonusPoints = chainFactor * (64 - fade) / 32;
                            if (bonusPoints == 0) {
                                PuyoPuyo2.stopSound();
                            }
                            addScore(0);
                        }
                    }
                    break;
                case 10:
                    stateTimer++;
                    if (stateTimer > 40) {
                        if (stateTimer > 246) {
                            return false;
                        }
                        if ((input & 0x10c21) != 0) {
                            stateTimer = 246;
                        }
                    }
                    break;
            }
            // Loop again only when this pass changed the state.
            if (state != prevState) {
                continue;
            }
            break;
        } while (true);

        return true;
    }

    /**
     * Animates the overlays drawn on top of the board each frame. It first hands the rectangles
     * last frame's sprites covered to copyToScreen so they refresh, then draws new sparkle,
     * sprite, popup and burst frames, then end-of-round texts, and finally the score or trial
     * timer.
     */
    public final void updatePuyo() {
        // mark the areas of the previous effect frames for redraw
        if (this.bonusFrame <= 21) {
            PuyoPuyo2.copyToScreen(this.bonusSprite[0] - 8, this.bonusSprite[1] - 8, 16, 16, this.bonusSprite[0] - 8,
                    this.bonusSprite[1] - 8);
            // Frame 21 is a restore-only frame; it then becomes 22 (idle), and the draw block
            // below no longer runs.
            if (this.bonusFrame == 21) {
                this.bonusFrame++;
            }
        }

        if (this.garbageFrame <= 20) {
            PuyoPuyo2.copyToScreen(this.garbageFx[0] - 8 < 0 ? 0 : this.garbageFx[0] - 8, this.garbageFx[1], 20, 4,
                    this.garbageFx[0] - 8 < 0 ? 0 : this.garbageFx[0] - 8, this.garbageFx[1]);
            if (this.garbageFrame == 20) {
                this.garbageFrame++;
            }
        }

        if (this.lockFrame <= 18) {
            int x = this.lockFx[0] - 8 < 0 ? 0 : this.lockFx[0] - 8;
            // The width is clipped so the 16-pixel rectangle ends at screen x 120.
            int w = x + 16 > 120 ? 120 - x : 16;
            if (x >= 0 && x < 120) {
                PuyoPuyo2.copyToScreen(x, this.lockFx[1] - 8 < 0 ? 0 : this.lockFx[1] - 8, w, 16, x,
                        this.lockFx[1] - 8 < 0 ? 0 : this.lockFx[1] - 8);
            }
            if (this.lockFrame == 18) {
                this.lockFrame++;
            }
        }

        int idx = 17;
        // During top-out the slid-in row 14 is shown as a 13th row.
        int rows = (this.state == 8 && this.stateTimer >= 12) ? 13 : 12;
        for (short y = this.originY; rows > 0; y += 8) {
            int cols = 6;
            for (short x = this.originX; cols > 0; x += 8) {
                int[] cell = cells[idx++];
                // Frames 1–8 mean a sparkle was drawn last frame, so the 30x24 area around the
                // cell is refreshed, clamped to the 120-pixel screen; after the refresh at 8 the
                // counter parks at 9.
                if (cell[5] <= 8 && cell[5] > 0) {
                    int sx = x - 12;
                    int sy = y - 8;
                    sx = sx < 0 ? 0 : sx;
                    sy = sy < 0 ? 0 : sy;
                    int sw = sx + 30 > 120 ? 120 - sx : 30;
                    int sh = sy + 24 > 120 ? 120 - sy : 24;
                    PuyoPuyo2.copyToScreen(sx, sy, sw, sh, sx, sy);
                    if (cell[5] == 8) {
                        cell[5]++;
                    }
                }
                cols--;
            }
            idx += 2;
            rows--;
        }

        // Runs one more time than the draw block below (down to 0), so the final burst frame gets
        // restored before the timer reaches -1.
        if (effectTimers[controlType] >= 0) {
            for (int i = 0; i < 8; i++) {
                PuyoPuyo2.copyToScreen(this.burstParticles[i][0], this.burstParticles[i][1], 8, 8,
                        this.burstParticles[i][0], this.burstParticles[i][1]);
            }
            PuyoPuyo2.copyToScreen(this.originX + 10, this.originY + 2, 32, 24, this.originX + 10, this.originY + 2);
            effectTimers[controlType]--;
        }

        // SPARKLES
        idx = 17;
        rows = (this.state == 8 && this.stateTimer >= 12) ? 13 : 12;
        for (short y = this.originY; rows > 0; y += 8) {
            int cols = 6;
            for (short x = this.originX; cols > 0; x += 8) {
                int[] cell = cells[idx++];
                // Sparkles are started by draw() when a popping cell is painted at animation frame
                // 11.
                if (cell[5] < 8) {
                    drawSparkle(0, cell[0], x + 4, y + 4, cell[5]);
                    cell[5]++;
                }
                cols--;
            }
            idx += 2;
            rows--;
        }

        // BONUS SPRITE
        if (this.bonusFrame <= 21) {
            if (this.bonusFrame < 21) {
                int sx, sy, frameBase, frameOffset;
                if (this.bonusFrame < 19) {
                    // The sprite follows its angle, which drops by 4 each frame from 160. The
                    // cosine-side table entry (index 64 + angle) moves x, mirrored by which half
                    // of the screen the board is on, and the plain entry moves y. Both are divided
                    // by the zoom factor.
                    this.bonusSprite[0] += ((PuyoPuyo2.sineTable[64 + this.bonusSprite[2]] << 8) / 10000 * 2304 >> 16)
                            / ScaledGraphics.zoom * (this.originX < 60 ? -1 : 1);
                    this.bonusSprite[1] -= ((PuyoPuyo2.sineTable[this.bonusSprite[2]] << 8) / 10000 * 1024 >> 16)
                            / ScaledGraphics.zoom;
                    this.bonusSprite[2] -= 4;
                    this.bonusSprite[3]++;
                    int off = 8;
                    if (bounceTable[this.bonusSprite[3] % bounceTable.length] == 3) {
                        off = 4;
                    }
                    sx = this.bonusSprite[0] - off;
                    sy = this.bonusSprite[1] - off;
                    frameBase = (this.controlType == 0) ? 166 : 172;
                    frameOffset = bounceTable[this.bonusSprite[3] % bounceTable.length];
                } else {
                    sx = this.bonusSprite[0] - 8;
                    sy = this.bonusSprite[1] - 8;
                    frameBase = (this.controlType == 0) ? 170 : 176;
                    frameOffset = this.bonusFrame - 19;
                }
                PuyoPuyo2.drawSprite(sx, sy, frameBase + frameOffset);
            }
            this.bonusFrame++;
        }

        // LOCK EFFECT
        if (this.lockFrame <= 18) {
            if (this.lockFrame < 18) {
                int bounce = 8;
                if (bounceTable[this.lockFx[3] % bounceTable.length] == 3) {
                    bounce = 4;
                }
                // t is clamped at 16, so the position runs along the curve over frames 0–16 with a
                // curve parameter of 0–256.
                int t = this.lockFrame > 16 ? 16 : this.lockFrame;
                FixedPoint start = this.lockPoint;
                FixedPoint end = this.garbageTarget;
                FixedPoint c0 = new FixedPoint((this.controlType == 0 ? -4 : 4) << 4, -16);
                FixedPoint c1 = new FixedPoint((this.controlType == 0 ? 4 : -4) << 4, -32);
                FixedPoint pos = interpolate(start, end, c0, c1, t * 16);
                lockFx[0] = pos.getXPos();
                lockFx[1] = pos.getYPos();
                // From the second link on, frame 12 of the flight plays sounds 12–16, capped at
                // the sixth link.
                if (this.lockFrame == 12 && chainIndex >= 2) {
                    playSound(12 + ((chainIndex - 2 > 4) ? 4 : (chainIndex - 2)));
                }
                int sx, sy, frameBase, frameOffset;
                if (this.lockFrame < 16) {
                    sx = lockFx[0] - bounce;
                    sy = lockFx[1] - bounce;
                    frameBase = (controlType == 0) ? 166 : 172;
                    frameOffset = bounceTable[lockFx[3] % bounceTable.length];
                } else {
                    sx = lockFx[0] - bounce;
                    sy = lockFx[1] - bounce;
                    frameBase = (controlType == 0) ? 170 : 176;
                    frameOffset = this.lockFrame - 16;
                }
                PuyoPuyo2.drawSprite(sx, sy, frameBase + frameOffset);
                lockFx[3]++;
            }
            this.lockFrame++;
        }

        // GARBAGE EFFECT
        if (this.garbageFrame <= 20) {
            // The link-count popup rises one pixel per frame for 20 frames; animateClear only
            // starts it for controlType 0.
            if (this.garbageFrame < 20 && this.chainIndex > 0) {
                garbageFx[1]--;
                PuyoPuyo2.drawSprite(garbageFx[0], garbageFx[1], 185);
                PuyoPuyo2.drawNumber(chainIndex, (short) garbageFx[0], (short) garbageFx[1], 156, 0);
            }
            this.garbageFrame++;
        }
        // BURST EFFECT
        if (this.effectTimers[this.controlType] > 0) {
            for (int i = 0; i < 8; i++) {
                // Each particle's angle drifts 2 per frame toward 192, while speed follows the
                // shrinking timer, so the particles slow as they bend.
                if (burstParticles[i][2] > 192) {
                    burstParticles[i][2] -= 2;
                } else if (burstParticles[i][2] < 192) {
                    burstParticles[i][2] += 2;
                }
                burstParticles[i][0] += ((PuyoPuyo2.sineTable[64 + burstParticles[i][2]] << 8) / 10000
                        * (effectTimers[controlType] / 2 << 8) >> 16) / ScaledGraphics.zoom;
                burstParticles[i][1] -= ((PuyoPuyo2.sineTable[burstParticles[i][2]] << 8) / 10000
                        * (effectTimers[controlType] / 2 << 8) >> 16) / ScaledGraphics.zoom;
                if (burstParticles[i][0] - 4 < 0) {
                    burstParticles[i][0] = 4;
                }
                if (burstParticles[i][3] < flashFrames.length) {
                    PuyoPuyo2.drawSprite(burstParticles[i][0], burstParticles[i][1], 180 + flashFrames[burstParticles[i][3]]);
                }
                burstParticles[i][3]++;
            }
            PuyoPuyo2.drawSprite(this.originX + 10, this.originY + 2, 178);
            effectTimers[this.controlType]--;
        }

        int shown;
        // The shown total includes points not yet banked, capped like addScore.
        shown = score + bonusPoints > 999999999 ? 999999999 : score + bonusPoints;
        switch (state) {
            case 8:
                // GAME OVER appears only on the human field (the one whose opponent is the AI),
                // after the slide-out finishes.
                if (this.stateTimer >= 40 && this.opponent.controlType == 1) {
                    PuyoPuyo2.drawText("GAME", (short) (this.originX + 10), (short) (this.originY + 30), 10, 0);
                    PuyoPuyo2.drawText("OVER", (short) (this.originX + 16), (short) (this.originY + 42), 10, 0);
                    if (null == PuyoPuyo2.midlet.getAppProperty("TRIAL")) {
                        PuyoPuyo2.addScore(shown, false);
                    } else {
                        renderer.drawImage(PuyoPuyo2.titleImages[1], 10, 70, ScaledGraphics.LEFT | ScaledGraphics.TOP);
                        PuyoPuyo2.copyToScreen(10, 70, 98, 18, 10, 70);
                    }
                }
                break;
            case 9:
                if (this.controlType == 0 && this.stateTimer > 80) {
                    PuyoPuyo2.copyToScreen(this.originX, this.originY, 48, 96, this.originX, this.originY);
                    PuyoPuyo2.drawText("YOU WIN", (short) (this.originX + 6), (short) (this.originY + 16), 88, 2);
                    if (null == PuyoPuyo2.midlet.getAppProperty("TRIAL")) {
                        PuyoPuyo2.drawText("PLAY TIME", (short) (this.originX + 2), (short) (this.originY + 33), 49, 1);
                        PuyoPuyo2.drawNumber(this.elapsed, (short) (this.originX + 32), (short) (this.originY + 44), 0, 0);
                        PuyoPuyo2.drawText("SEC", (short) (this.originX + 32), (short) (this.originY + 44), 49, 1);
                        PuyoPuyo2.drawText("BONUS", (short) (this.originX + 10), (short) (this.originY + 56), 49, 1);
                        PuyoPuyo2.drawNumber(this.bonusPoints, (short) (this.originX + 32), (short) (this.originY + 67), 0, 0);
                        PuyoPuyo2.drawText("PTS", (short) (this.originX + 32), (short) (this.originY + 67), 49, 1);
                        PuyoPuyo2.addScore(shown, true);
                    } else {
                        renderer.drawImage(PuyoPuyo2.titleImages[1], 10, 70, ScaledGraphics.LEFT | ScaledGraphics.TOP);
                        PuyoPuyo2.copyToScreen(10, 70, 98, 18, 10, 70);
                    }
                }
                break;
            case 10:
                PuyoPuyo2.drawText("TIME", (short) (this.originX + 10), (short) (this.originY + 30), 10, 0);
                PuyoPuyo2.drawText("OVER", (short) (this.originX + 16), (short) (this.originY + 42), 10, 0);
                renderer.drawImage(PuyoPuyo2.titleImages[1], 10, 70, ScaledGraphics.LEFT | ScaledGraphics.TOP);
                PuyoPuyo2.copyToScreen(10, 70, 98, 18, 10, 70);
                break;
            default:
                break;
        }

        if (null != PuyoPuyo2.midlet.getAppProperty("TRIAL")) {
            if (this.state < 8) {
                drawTrialTimer();
            }
        } else {
            drawScore();
        }
    }

    public final int getState() {
        return state;
    }

    public final boolean isGameOver() {
        if (state == 8 && stateTimer > 40) {
            return true;
        }
        return false;
    }

    /**
     * Converts the latest link's points into garbage. The divisor shrinks with play time in
     * 32-second bands, so later links send more. Garbage first cancels this field's pending
     * garbage, and any surplus goes to the opponent.
     */
    private void sendGarbage() {
        int dropRate;
        switch (elapsed * 30 / 1000 / 32) {
            case 0:
                dropRate = 32;
                break;
            case 1:
                dropRate = 24;
                break;
            case 2:
                dropRate = 16;
                break;
            case 3:
                dropRate = 12;
                break;
            case 4:
                dropRate = 8;
                break;
            case 5:
                dropRate = 6;
                break;
            case 6:
                dropRate = 4;
                break;
            case 7:
                dropRate = 3;
                break;
            default:
                dropRate = 2;
                break;
        }
        // fallStep per band is 40, 30, 20, 14, 10, 7, 4, 3, then 2; at band 3, 12*100/32 gives 37
        // and 40*37/100 gives 14.
        int fallStep = 40 * (dropRate * 100 / 32) / 100;
        // With a fallStep of 40, a 320-point link plus 8 soft-drop points sends 8 garbage.
        int amount = (chainScore + softDrop) / fallStep;
        // An all-clear adds 18 garbage once; effectState 3 then removes the picture on the next
        // draw unless flagAux holds it at 2.
        if (effectState == 2) {
            amount += 18;
            if (flagAux) {
                effectState = 2;
                flagAux = false;
            } else {
                effectState = 3;
            }
        }
        if (pendingGarbage == 0) {
            opponent.addGarbage(amount);
            return;
        }
        // Any cancelling pop fires the 14-frame burst of 8 particles from above the board.
        if (amount > 0) {
            effectTimers[controlType] = 14;
            for (int k = 0; k < 8; k++) {
                burstParticles[k][0] = originX + 18;
                burstParticles[k][1] = originY;
                burstParticles[k][2] = 192 + (PuyoPuyo2.random(2) == 0 ? 1 : -1) * PuyoPuyo2.random(64);
                burstParticles[k][3] = PuyoPuyo2.random(3);
            }
            playSound(18);
            this.redrawFlags[1] = true;
        }
        // When cancelling overflows, the remainder is sent and the bonus sprite is launched from
        // above the board.
        if (this.pendingGarbage - amount < 0) {
            opponent.addGarbage(amount - this.pendingGarbage);
            this.pendingGarbage = 0;
            bonusSprite[0] = this.originX + 24;
            bonusSprite[1] = this.originY;
            bonusSprite[2] = 160;
            bonusSprite[3] = 0;
            bonusFrame = 0;
            this.redrawFlags[1] = true;
            return;
        }
        this.pendingGarbage -= amount;
    }

    public final void setRedraw(int index, boolean flag) {
        this.redrawFlags[index] = flag;
    }

    private boolean hasChain() {
        if (this.chainIndex > 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves the preview pair into the field with A at cell 19 and B above it at 11, shifts the
     * preview queue and draws a new pair. It also resets the per-piece counters (32 rest frames,
     * lock countdown 8) and lets the AI plan.
     */
    private void spawnPair() {
        for (int i = 0; i < 2; i++) {
            pairCells[i][0] = this.currentPair[i];
            pairCells[i][1] = 19 - i * 8;
        }
        rotation = 0;
        currentPair[0] = this.nextPair[0];
        currentPair[1] = this.nextPair[1];
        seed = PuyoPuyo2.nextPair(this.seed, this.nextPair);
        this.redrawFlags[2] = true;
        // Frames per row, easing from about (level+8)/2 toward (level+8)/4 as pieceCount grows:
        // level 0 with pieceCount 1 gives 264/68 = 3, and the value tends toward 2.
        dropInterval = (this.pieceCount * (this.level + 8) + (this.level * 2 + 16) * (16 + this.level)) / (this.pieceCount * 4 + (16 + this.level) * 4);
        this.pieceCount++;
        dropTimer = dropInterval;
        stateTimer = 32;
        lockTimer = 8;
        softDrop = 0;
        bonusPoints = 0;
        this.chainIndex = 0;
        if (this.controlType == 1) {
            planAi();
        }
    }

    /**
     * The pair is lifted off the board first so its own cells read as empty in every collision
     * test, and it is written back at the end. Steps run in a fixed order: horizontal move,
     * rotation, fall or rest, squash frames.
     */
    private void movePair(int input) {
        int posA = this.pairCells[0][1];
        int posB = this.pairCells[1][1];
        clearCell(cells[posA]);
        clearCell(cells[posB]);
        // A left step needs both cells' left neighbours empty.
        if ((input & 0x2010) != 0) {
            if (cells[posA - 1][0] == -1 && cells[posB - 1][0] == -1) {
                posA--;
                posB--;
                playSound(2);
            } else if ((input & 0x1005) != 0 && cells[posA + 8][0] != -1 && cells[posA - 1][0] != -1 && cells[posB - 1][0] == -1 && cells[posA - 2][0] == -1 && cells[posB - 2][0] == -1) {
                posA -= 2;
                posB -= 2;
                playSound(2);
            } else {
                // Blocked: the AI target becomes the current column so aiInput stops pressing this
                // way.
                this.targetColumn = this.pairCells[0][1] % 8;
            }
        } else if ((input & 0x4040) != 0) {
            if (cells[posA + 1][0] == -1 && cells[posB + 1][0] == -1) {
                posA++;
                posB++;
                playSound(2);
            } else if ((input & 0x10c20) != 0 && cells[posA + 8][0] != -1 && cells[posA + 1][0] != -1 && cells[posB + 1][0] == -1 && cells[posA + 2][0] == -1 && cells[posB + 2][0] == -1) {
                posA += 2;
                posB += 2;
                playSound(2);
            } else {
                this.targetColumn = this.pairCells[0][1] % 8;
            }
        }
        int rotDelta = 0;
        if ((input & 0x10c20) != 0) {
            // Player rotation direction depends on option flag 0; the AI always gets +1 for
            // 0x10c20 and +3 (one step back) for 0x1005.
            rotDelta = (!PuyoPuyo2.optionFlags[0] && controlType != 1) ? 3 : 1;
        } else if ((input & 0x1005) != 0) {
            rotDelta = (!PuyoPuyo2.optionFlags[0] && controlType != 1) ? 1 : 3;
        }
        if (rotDelta != 0) {
            rotation = (rotation + rotDelta) & 3;
            posB = posA + dirOffsets[rotation];
            // If B's new cell is taken, the pair kicks: A moves to the opposite side and B takes
            // A's old cell. If that side is blocked too, the rotation steps once more, and the AI
            // target absorbs the extra step.
            if (cells[posB][0] != -1) {
                if (cells[posA - dirOffsets[rotation]][0] != -1) {
                    rotation = (rotation + rotDelta) & 3;
                    this.targetRotation = (this.targetRotation + rotDelta) & 3;
                }
                posB = posA;
                posA -= dirOffsets[rotation];
            }
            playSound(4);
        }
        // While both cells can fall, the lock countdown stays at 8; soft drop forces a step this
        // frame and earns 2 points per frame.
        if (cells[posA + 8][0] == -1 && cells[posB + 8][0] == -1) {
            if ((input & 0x8100) != 0) {
                if (dropTimer > 1) {
                    dropTimer = 1;
                }
                softDrop += 2;
                addScore(2);
            }
            lockTimer = 8;
            if (--dropTimer == 0) {
                posA += 8;
                posB += 8;
                dropTimer = dropInterval;
            }
        } else {
            // Resting: the landing sound plays only on the first resting frame (counter still 8),
            // and stateTimer counts toward lock.
            if (lockTimer > 0) {
                if (lockTimer-- == 8) {
                    playSound(3);
                }
            }
            if ((input & 0x8100) != 0 && stateTimer > 16) {
                stateTimer = 16;
            }
            stateTimer--;
        }
        pairCells[0][1] = posA;
        pairCells[1][1] = posB;
        setCell(pairCells[0][0], cells[posA]);
        setCell(pairCells[1][0], cells[posB]);
        // While the countdown has bit 2 set (7, 6, 3, 2), resting cells and a cell stacked on them
        // show squash frame 17 for 7 and 6, or 16 for 3 and 2.
        if ((lockTimer & 2) != 0) {
            int fx = (lockTimer >> 1 == 3) ? 17 : 16;
            if (cells[posA + 8][0] != -1) {
                cells[posA][3] = fx;
                if (posB == posA - 8) {
                    cells[posB][3] = fx;
                }
            }
            if (cells[posB + 8][0] != -1) {
                cells[posB][3] = fx;
                if (posA == posB - 8) {
                    cells[posA][3] = fx;
                }
            }
        }
    }

    /**
     * Moves every puyo with an empty cell below it down exactly one row. Scanning bottom-up keeps
     * a puyo from falling twice in one call. A puyo that lands onto something gets bounce timer 8,
     * and the return is true while anything moved or still bounces.
     */
    private boolean applyGravity() {
        boolean moved = false;
        for (int row = 13; row > 0; row--) {
            int col = 1;
            int idx = 1 + row * 8;
            while (col < 7) {
                int[] cell;
                int type;
                if ((type = (cell = cells[idx])[0]) >= 0) {
                    if (cells[idx + 8][0] == -1) {
                        setCell(type, cells[idx + 8]);
                        clearCell(cell);
                        // Two cells below is where the moved puyo would fall next; if it is
                        // occupied, this step lands it.
                        if (cells[idx + 16][0] != -1) {
                            cells[idx + 8][4] = 8;
                        }
                        moved = true;
                    } else {
                        int timer;
                        if ((timer = cell[4]) > 0) {
                            timer--;
                            cell[4] = timer;
                            // On odd timer values the squash frame is set: 7 → 17, 5 → 0, 3 → 16,
                            // 1 → 0, which makes the bounce play over 8 frames.
                            if (type < 5 && (timer & 1) == 1) {
                                cell[3] = (timer & 2) == 0 ? 0 : (timer == 7) ? 17 : 16;
                                if (cell[1] == 0) {
                                    dirtyCount++;
                                }
                                cell[1] = 1;
                            }
                            moved = true;
                        }
                    }
                }
                col++;
                idx++;
            }
        }
        return moved;
    }

    /**
     * Rebuilds connection frames and group sizes for the whole board, then scores every cell in a
     * group of 4 or more. Points are 10 per cell, times a factor from group-size, link and
     * colour-count bonuses, with a minimum factor of 1. It returns false with no score change when
     * nothing pops.
     */
    private boolean resolveChains() {
        int chained = 0;
        chainScore = 0;
        // Group sizes must be zeroed first, since markConnected adds onto them.
        int idx = 9;
        for (int row = 1; row < 14; row++) {
            for (int col = 1; col < 7; col++) {
                cells[idx++][2] = 0;
            }
            idx += 2;
        }
        int scan = 9;
        for (int row = 1; row < 14; row++) {
            for (int col = 1; col < 7; col++) {
                int[] cell;
                int type;
                if ((type = (cell = cells[scan])[0]) >= 0 && type < 5) {
                    int mask = 0;
                    // Bit k is set when the neighbour opposite dirOffsets[k] matches, giving a
                    // 0–15 mask used as the tile frame: bit 0 below, bit 1 left, bit 2 above, bit
                    // 3 right.
                    for (int k = 0; k < 4; k++) {
                        if (cells[scan - dirOffsets[k]][0] == type) {
                            mask |= 1 << k;
                        }
                    }
                    if (mask != cell[3]) {
                        cell[3] = mask;
                        if (cell[1] == 0) {
                            dirtyCount++;
                        }
                        cell[1] = 1;
                    }
                    markConnected(scan, cell[2]);
                }
                scan++;
            }
            scan += 2;
        }
        for (int k = 0; k < 7; k++) {
            this.colorCounts[k] = 0;
        }
        for (int k = 0; k < 5; k++) {
            colorsCleared[k] = false;
        }
        allClear = true;
        this.chainPoints = 0;
        this.chainFactor = 0;
        chainPos[0] = 0;
        chainPos[1] = 0;
        int cellIdx = 17;
        // Only rows 2–13 can pop; row 1 is skipped.
        for (int row = 2; row < 14; row++) {
            for (int col = 1; col < 7; col++) {
                int[] cell;
                int cl;
                if ((cl = (cell = cells[cellIdx])[2]) >= 4 && cl < 256) {
                    if (chainPos[1] <= row) {
                        chainPos[1] = row;
                        chainPos[0] = col;
                    }
                    chained = 1;
                    this.chainPoints += 10;
                    // Big-group bonus: sizes 5–10 add 2–7 and 11 or more add 10. The first cell
                    // counted in a size bucket adds it and loads the bucket with the size, so the
                    // following cells count the bucket down instead of adding again.
                    if (cl >= 5) {
                        int color = (cl < 11) ? (cl - 5) : 6;
                        if (colorCounts[color] > 0) {
                            this.colorCounts[color]--;
                        } else {
                            this.chainFactor += (color < 6) ? (color + 2) : 10;
                            this.colorCounts[color] += cl;
                        }
                    }
                    this.colorsCleared[cell[0]] = true;
                    for (int k = 0; k < 4; k++) {
                        // Adjacent garbage gets 256, so animateClear removes it while the cl < 256
                        // test keeps it out of scoring.
                        if ((cell = cells[cellIdx + dirOffsets[k]])[0] == 5) {
                            cell[2] = 256;
                        }
                    }
                }
                if (cell[0] != -1) {
                    this.allClear = false;
                }
                cellIdx++;
            }
            cellIdx += 2;
        }
        if (chained == 0) {
            return false;
        }
        // Link bonus: the second link adds 8, the third 16, doubling each link, and 999 from the
        // tenth link on.
        if (this.chainIndex > 0) {
            this.chainFactor += (chainIndex >= 9) ? 999 : (1 << (chainIndex + 2));
        }
        // bonusMul doubles per distinct colour popped: two colours add 3, three add 6, four add
        // 12, five add 24. A single-colour pop with no other bonus gets factor 1, so four cells in
        // a first link score 40, and in a second link 40 × 8 = 320.
        int bonusMul = 1;
        for (int k = 0; k < 5; k++) {
            if (colorsCleared[k]) {
                bonusMul <<= 1;
            }
        }
        if (bonusMul > 2) {
            this.chainFactor += (bonusMul >> 2) * 3;
        } else if (this.chainFactor == 0) {
            this.chainFactor = 1;
        }
        this.redrawFlags[0] = true;
        this.chainScore += chainPoints * this.chainFactor;
        this.bonusPoints += chainPoints * this.chainFactor;
        return true;
    }

    /**
     * Flood fill that adds 1 to every cell of the group reachable from idx whose count is at most
     * limit. Called once per group cell in scan order with its current count, it raises the whole
     * group by one each time, so a group of n ends with every member holding n. For two linked
     * cells: the first call makes both 1, and the second makes both 2.
     */
    private void markConnected(int idx, int limit) {
        this.cells[idx][2]++;
        int type = this.cells[idx][0];
        for (int k = 0; k < 4; k++) {
            int nb = idx + dirOffsets[k];
            if (this.cells[nb][0] == type && this.cells[nb][2] <= limit) {
                markConnected(nb, limit);
            }
        }
    }

    /**
     * Pop animation keyed on lockTimer: frames 1–11 re-mark popping cells dirty so draw can blink
     * them, frame 12 launches the link sprite and (for controlType 0) the link-count popup, and
     * frame 28 empties the cells. It returns true until frame 28.
     */
    private boolean animateClear() {
        this.lockTimer++;
        int idx = 17;
        for (int row = 2; row < 14; row++) {
            for (int col = 1; col < 7; col++) {
                int[] cell;
                if ((cell = cells[idx++])[2] >= 4) {
                    if (lockTimer == 28) {
                        clearCell(cell);
                    } else if (lockTimer <= 11) {
                        if (cell[1] == 0) {
                            dirtyCount++;
                        }
                        cell[1] = 1;
                    } else if (lockTimer == 12) {
                        this.lockPoint.setPosition(this.originX + (this.chainPos[0] - 1) * 8 + 4, this.originY + (this.chainPos[1] - 2) * 8 + 4);
                        lockFx[0] = this.originX + (this.chainPos[0] - 1) * 8 + 4;
                        lockFx[1] = this.originY + (this.chainPos[1] - 2) * 8 + 4;
                        lockFx[2] = 0;
                        lockFx[3] = 0;
                        this.lockFrame = 0;
                        // With nothing pending the sprite flies toward the point used for outgoing
                        // garbage (targets[1] for controlType 0); with garbage pending the points
                        // swap, matching the cancel-first rule in sendGarbage.
                        if (this.pendingGarbage == 0) {
                            this.garbageTarget = (this.controlType != 0) ? this.targets[0] : this.targets[1];
                        } else {
                            this.garbageTarget = (this.controlType == 0) ? this.targets[0] : this.targets[1];
                        }
                        if (this.controlType == 0) {
                            this.garbageFx[0] = this.originX + (this.chainPos[0] - 1) * 8;
                            if (this.garbageFx[0] < 8) {
                                this.garbageFx[0] = 8;
                            }
                            this.garbageFx[1] = this.originY + (this.chainPos[1] - 1) * 8 - 4;
                            this.garbageFx[2] = 0;
                            this.garbageFx[3] = 0;
                            this.garbageFrame = 0;
                        }
                    }
                }
            }
            idx += 2;
        }
        if (lockTimer < 28) {
            return true;
        }
        return false;
    }

    /**
     * Places one row of garbage into row 1 per call and lets it fall: a full row while 6 or more
     * remain, otherwise the remainder in dropOrder columns. Called every frame from state 7, it
     * finishes once the count is 0 and gravity settles.
     */
    private boolean dropGarbage() {
        int remaining;
        if (garbageToSend >= 6) {
            for (int i = 9; i < 15; i++) {
                cells[i][0] = 5;
            }
            remaining = this.garbageToSend - 6;
        } else {
            for (int i = 0; i < this.garbageToSend; i++) {
                cells[dropOrder[this.garbageIndex] + 8][0] = 5;
                this.garbageIndex = (this.garbageIndex + 1) % 6;
            }
            remaining = 0;
        }
        this.garbageToSend = remaining;
        return applyGravity();
    }

    public final void declareWin() {
        state = 9;
        stateTimer = 0;
    }

    /**
     * Walks down from row 1 while cells are empty; an empty column gives 13, and a column whose
     * top cell is row 5 gives 4.
     */
    private void computeColumnHeights() {
        for (int col = 1; col < 7; col++) {
            int height = 1;
            int idx = col + 8;
            for (; height < 14 && cells[idx][0] == -1; height++, idx += 8) {
            }
            columnHeights[col] = height - 1;
        }
        columnHeights[7] = 0;
        columnHeights[0] = 0;
    }

    /**
     * Scores both puyos of the new pair for every column and orient, then picks the highest
     * combined score over all columns and the first aiParams[4] rotations. Ties go to the later
     * candidate. If no score reaches 0, the previous target stays.
     */
    private void planAi() {
        computeColumnHeights();
        scorePlacements(this.pairCells[0][0], this.placementScores[0]);
        scorePlacements(this.pairCells[1][0], this.placementScores[1]);
        bestScore = 0;
        for (int col = 1; col < 7; col++) {
            for (int rot = 0; rot < this.aiParams[4]; rot++) {
                int cellRow;
                int score;
                // B's index must fall in 2–13, which rules out placements reaching the wall
                // columns 0 and 7.
                if ((cellRow = (col << 1) + pairOffsetY[rot]) >= 2 && cellRow < 14) {
                    if ((score = placementScores[0][(col << 1) + pairOffsetX[rot]] + placementScores[1][cellRow]) >= bestScore) {
                        this.targetColumn = col;
                        this.targetRotation = rot;
                        bestScore = score;
                    }
                }
            }
        }
        aiWait = 0;
    }

    /**
     * Fills out[col*2 + orient] with a heuristic score for dropping a puyo of this type into each
     * column, at the landing cell (orient 0) or one above (orient 1). The scoring weighs column
     * preference, noise, depth, matches next to the cell, and penalties for burying or splitting
     * colours. -10000 marks a placement that is impossible or forbidden.
     */
    private void scorePlacements(int type, int[] out) {
        int idx = 2;
        for (int col = 1; col < 7; col++) {
            for (int orient = 0; orient < 2; orient++) {
                int row;
                int score;
                if ((row = columnHeights[col] - orient) > 0) {
                    // Base score: column preference, plus noise in the aiParams[0] range, plus
                    // free depth times aiParams[3], minus twice the free depth of the two
                    // neighbour columns.
                    score = aiParams[4 + col] + PuyoPuyo2.random(aiParams[0]) + columnHeights[col] * aiParams[3] - ((columnHeights[col - 1] + columnHeights[col + 1]) << 1);
                    boolean completesClear = false;
                    for (int k = 0; k < 3; k++) {
                        int dc = col + ((k == 0) ? 0 : (k == 1) ? 1 : -1);
                        int dr = row + ((k == 0) ? 1 : 0);
                        int[] nb;
                        // Looks at the cell below, right and left of the landing cell.
                        if ((nb = cells[dc + dr * 8])[0] == type) {
                            // A matching group of 3 becomes 4 with this puyo. That earns
                            // aiParams[1], plus 32 per row for nearby columns stacked above the
                            // match, plus extra when a column is nearly full after pending garbage
                            // (weighted 96 for the spawn column, 24 otherwise).
                            if (nb[2] == 3) {
                                completesClear = true;
                                score += aiParams[1];
                                for (int nearCol = dc - 2; nearCol < dc + 3; nearCol++) {
                                    if (nearCol > 0 && nearCol < 7) {
                                        int free;
                                        if ((free = this.columnHeights[nearCol]) < dr) {
                                            score += dr - free << 5;
                                        }
                                        int freeAfterGarbage;
                                        if ((freeAfterGarbage = free - pendingGarbage / 6) < 8) {
                                            score += (8 - freeAfterGarbage) * ((nearCol == 3) ? 96 : 24);
                                        }
                                    }
                                }
                            } else {
                                score += (k == 0 ? 144 : 96);
                            }
                        }
                    }
                    // Without a completed group, same-coloured cells within three rows above and
                    // below in the 3-column window add 8 per cell of their group size.
                    if (!completesClear) {
                        for (int r = row + 1; r < row + 4; r++) {
                            if (r < 14) {
                                int c = col - 1 + r * 8;
                                for (int nearCol = col - 1; nearCol < col + 2; nearCol++) {
                                    if (nearCol > 0 && nearCol < 7 && cells[c][0] == type) {
                                        score += cells[c][2] << 3;
                                    }
                                    c++;
                                }
                            }
                        }
                        for (int r = row - 1; r > row - 4; r--) {
                            if (r > 1) {
                                int c = col - 1 + r * 8;
                                for (int nearCol = col - 1; nearCol < col + 2; nearCol++) {
                                    if (nearCol > 0 && nearCol < 7 && cells[c][0] == type) {
                                        score += cells[c][2] << 3;
                                    }
                                    c++;
                                }
                            }
                        }
                        int cellIdx = col + row * 8;
                        int nt;
                        // A different colour directly below costs 32, and much more when that cell
                        // is boxed in by other colours on both sides.
                        if ((nt = cells[cellIdx + 8][0]) >= 0 && nt < 5 && nt != type) {
                            score -= 32;
                            if ((isOccupiedByOther(nt, cellIdx - 1 + 8) || isOccupiedByOther(nt, cellIdx - 1)) && (isOccupiedByOther(nt, cellIdx + 1 + 8) || isOccupiedByOther(nt, cellIdx + 1))) {
                                score -= cells[cellIdx + 8][2] << 6;
                            }
                        }
                        int lt;
                        if ((lt = cells[cellIdx - 1][0]) >= 0 && lt < 5 && lt != type && isOccupiedByOther(lt, cellIdx - 1 - 8)) {
                            score -= cells[cellIdx - 1 - 8][2] << 5;
                        }
                        int rt;
                        if ((rt = cells[cellIdx + 1][0]) >= 0 && rt < 5 && rt != type && isOccupiedByOther(rt, cellIdx + 1 - 8)) {
                            score -= cells[cellIdx + 1 - 8][2] << 5;
                        }
                        // Keeps the spawn column from getting within 4 free cells of the top.
                        if (col == 3 && columnHeights[3] < 4) {
                            score = -10000;
                        }
                    }
                } else {
                    score = -10000;
                }
                out[idx++] = score;
            }
        }
        // A side column with under 2 free cells cannot be crossed, so it and every column beyond
        // it from the spawn column are also marked impossible.
        for (int col = 1; col < 3; col++) {
            if (columnHeights[col] < 2) {
                for (int k = 2; k <= col << 1; k += 2) {
                    out[k] = -10000;
                    out[k + 1] = -10000;
                }
            }
        }
        for (int col = 4; col < 7; col++) {
            if (columnHeights[col] < 2) {
                for (int k = col << 1; k < 14; k += 2) {
                    out[k] = -10000;
                    out[k + 1] = -10000;
                }
            }
        }
    }

    /**
     * True for any non-empty cell of another type, walls (-2) and garbage included.
     */
    private boolean isOccupiedByOther(int type, int idx) {
        if (cells[idx][0] != -1 && cells[idx][0] != type) {
            return true;
        }
        return false;
    }

    /**
     * Turns the AI plan into one frame of input bits: a step toward targetColumn, plus one
     * rotation press per frame until targetRotation is used up (3 is done as a single reverse
     * step). Once aligned it waits a random number of frames, then soft-drops on every later
     * frame.
     */
    private int aiInput() {
        int input = 0;
        int column;
        if ((column = pairCells[0][1] % 8) < targetColumn) {
            input = 0x4040;
        } else if (column > targetColumn) {
            input = 0x2010;
        }

        if (targetRotation > 0) {
            if (targetRotation < 3) {
                targetRotation--;
                input |= 0x10c20;

            } else {
                targetRotation = 0;
                input |= 0x1005;
            }
        }
        if (input == 0) {
            if (aiWait < 0) {
                return 0x8100;
            }
            // The wait ends once a random draw over the growing wait, plus bestScore/16, reaches
            // aiParams[2] + 2 × level, so a better placement drops sooner.
            if (PuyoPuyo2.random(++aiWait) + (bestScore >> 4) >= aiParams[2] + (level << 1)) {
                aiWait = -1;
            }
        }
        return input;
    }

    /**
     * Repaints what changed. It marks the all-clear rows when the picture shows or is removed,
     * falls back to a full repaint when over 20 cells are dirty, then draws dirty cells one by
     * one, followed by the preview and garbage bar if flagged. Each painted area is passed to
     * copyToScreen, and dirty flags are cleared as cells are drawn.
     */
    public final void draw(boolean fullRedraw) {
        if (this.effectState == 2 || this.effectState == 3) {
            // Index 33 starts board rows 4–5, which lie under the all-clear picture (board y
            // 16–28).
            int idx = 33;
            for (int row = 0; row < 2; row++) {
                for (int col = 6; col > 0; col--) {
                    int[] cell;
                    if ((cell = cells[idx++])[1] == 0) {
                        cell[1] = 1;
                        dirtyCount++;
                    }
                }
                idx += 2;
            }
            if (effectState == 3) {
                effectState = 0;
            }
        }

        if (this.dirtyCount > 20) {
            fullRedraw = true;
        }

        if (this.warning) {
            renderer.drawRegion(frameImages[1], 0, 88, 48, 8, ScaledGraphics.TRANS_NONE, this.originX,
                    this.originY + 96, ScaledGraphics.LEFT | ScaledGraphics.TOP);
            PuyoPuyo2.copyToScreen(this.originX, this.originY + 96, 48, 8, this.originX, this.originY + 96);
        }

        if (fullRedraw) {
            renderer.setColor(0);
            renderer.fillScaledRect(48, 0, 24, 8);
            PuyoPuyo2.copyToScreen(48, 0, 24, 8, 48, 0);

            if (this.warning) {
                renderer.drawRegion(frameImages[1], 0, 88, 48, 8, ScaledGraphics.TRANS_NONE, this.originX,
                        this.originY + 96, ScaledGraphics.LEFT | ScaledGraphics.TOP);
                PuyoPuyo2.copyToScreen(this.originX, this.originY + 96, 48, 8, this.originX, this.originY + 96);
            } else {
                if (this.controlType == 0) {
                    renderer.drawRegion(frameImages[0], 0, 8, 48, 8, ScaledGraphics.TRANS_NONE, 0, 112,
                            ScaledGraphics.TOP | ScaledGraphics.LEFT);
                }
                if (this.controlType == 1) {
                    renderer.drawRegion(frameImages[0], 48, 8, 48, 8, ScaledGraphics.TRANS_NONE, 72, 112,
                            ScaledGraphics.TOP | ScaledGraphics.LEFT);
                }
            }

            PuyoPuyo2.copyToScreen(0, 112, 120, 8, 0, 112);

            renderer.drawImage(frameImages[1], this.originX, this.originY, ScaledGraphics.TOP | ScaledGraphics.LEFT);
            if (this.effectState == 2) {
                renderer.drawImage(effectImages[9], this.originX + 4, this.originY + 16,
                        ScaledGraphics.TOP | ScaledGraphics.LEFT);
            }

            PuyoPuyo2.copyToScreen(this.originX, this.originY, 48, 104, this.originX, this.originY);

            int idx = 17;
            // Marks rows 2–14 so every cell is painted over the fresh backdrop.
            for (int row = 13; row > 0; row--) {
                for (int col = 6; col > 0; col--) {
                    cells[idx++][1] = 1;
                }
                idx += 2;
            }
            for (int i = 0; i < 3; i++) {
                this.redrawFlags[i] = true;
            }
        }

        int idx = 17;
        int rows = (this.state == 8 && this.stateTimer >= 12) ? 13 : 12;
        for (short ry = this.originY; rows > 0; ry += 8) {
            int cols = 6;
            for (short cx = this.originX; cols > 0; cx += 8) {
                int[] cell = cells[idx++];
                if (cell[1] != 0) {
                    int type = cell[0];
                    int drawKind = 0;
                    int sprite = -1;
                    if (type != -1 && !this.frozen) {
                        if (type < 5) {
                            drawKind = 3;
                            sprite = cell[3];
                            // Popping cells blink until frame 11, show pop frames 18–19 during
                            // frames 11–17, and vanish from frame 18.
                            if (cell[2] >= 4) {
                                if (lockTimer >= 11 && lockTimer < 18) {
                                    sprite = 18 + (lockTimer - 12) / 3;
                                } else if (lockTimer >= 18 || (lockTimer & 1) == 0) {
                                    drawKind = 0;
                                    sprite = -1;
                                }
                            }
                        } else if (cell[2] >= 4 && (lockTimer & 1) == 0) {
                            drawKind = 0;
                            sprite = -1;
                        } else {
                            drawKind = 4;
                            sprite = 1;
                        }
                    }
                    // On a partial redraw the cell's backdrop (and any all-clear picture part) is
                    // restored first, since the sprite is drawn over it.
                    if (!fullRedraw) {
                        drawBoardPart(cx - this.originX, ry - this.originY, 8, 8);
                    }
                    if (drawKind == 4) {
                        renderer.drawImage(effectImages[sprite], cx, ry, ScaledGraphics.TOP | ScaledGraphics.LEFT);
                    }
                    if (drawKind == 3) {
                        drawPuyo(type, sprite, cx, ry);
                    }
                    PuyoPuyo2.copyToScreen(cx, ry, 8, 8, cx, ry);
                    // A popping cell painted at frame 11 starts its sparkle, which updatePuyo then
                    // animates.
                    if (cell[2] >= 4 && lockTimer == 11 && cell[5] == 9) {
                        cell[5] = PuyoPuyo2.random(3);
                    }
                    cell[1] = 0;
                }
                cols--;
            }
            idx += 2;
            rows--;
        }

        if (this.redrawFlags[2]) {
            renderer.drawImage(frameImages[2], this.nextX + 4, this.nextY, ScaledGraphics.TOP | ScaledGraphics.LEFT);
            drawPuyo(this.currentPair[1], 0, pairAX, pairAY);
            drawPuyo(this.currentPair[0], 0, pairAX, pairAY + 8);
            drawPuyo(this.nextPair[1], 0, pairBX, pairBY);
            drawPuyo(this.nextPair[0], 0, pairBX, pairBY + 8);
            renderer.drawImage(frameImages[3], 48, 8, ScaledGraphics.TOP | ScaledGraphics.LEFT);
            PuyoPuyo2.copyToScreen(48, 8, 24, 72, 48, 8);
            this.redrawFlags[2] = false;
            if (this.controlType == 0) {
                PuyoPuyo2.setScore(this.score);
            }
        }

        if (this.redrawFlags[1]) {
            int remaining = this.pendingGarbage;
            short x = this.originX;
            short y = (short) (this.originY - 8);
            if (x < 60) {
                renderer.drawRegion(frameImages[0], 0, 0, 48, 8, ScaledGraphics.TRANS_NONE, x, y,
                        ScaledGraphics.TOP | ScaledGraphics.LEFT);
            } else {
                renderer.drawRegion(frameImages[0], 48, 0, 48, 8, ScaledGraphics.TRANS_NONE, x, y,
                        ScaledGraphics.TOP | ScaledGraphics.LEFT);
            }

            // Up to five icons, largest unit first: 45 pending shows 30, 6, 6, 1, 1 and stops at
            // the board edge.
            while (remaining > 0 && x < this.originX + 48 - 8) {
                int sprite;
                if (remaining >= 400) {
                    sprite = 7;
                    remaining -= 400;
                } else if (remaining >= 300) {
                    sprite = 6;
                    remaining -= 300;
                } else if (remaining >= 200) {
                    sprite = 5;
                    remaining -= 200;
                } else if (remaining >= 30) {
                    sprite = 4;
                    remaining -= 30;
                } else if (remaining >= 6) {
                    sprite = 3;
                    remaining -= 6;
                } else {
                    sprite = 2;
                    remaining--;
                }
                renderer.drawImage(effectImages[sprite], x, y, ScaledGraphics.TOP | ScaledGraphics.LEFT);
                x += 8;
            }

            PuyoPuyo2.copyToScreen(this.originX, 8, 48, 8, this.originX, 8);
            this.redrawFlags[1] = false;
        }
    }

    /**
     * Copies a board-relative rectangle of the backdrop to its screen spot, then the part
     * overlapping the all-clear picture (x 4–44, y 16–28) if it is shown. For the 8x8 cell at
     * (40,16), that adds a 4x8 slice from picture offset (36,0).
     */
    private void drawBoardPart(int srcX, int srcY, int w, int h) {
        renderer.drawRegion(frameImages[1], srcX, srcY, w, h, ScaledGraphics.TRANS_NONE, srcX + this.originX,
                srcY + this.originY, ScaledGraphics.TOP | ScaledGraphics.LEFT);
        if (this.effectState == 2) {
            int ix = (4 > srcX) ? 4 : srcX;
            int ix2 = (44 < srcX + w) ? 44 : (srcX + w);
            int iw = ix2 - ix;
            int ix3 = ix - 4;
            int iy = (16 > srcY) ? 16 : srcY;
            int iy2 = (28 < srcY + h) ? 28 : (srcY + h);
            int ih = iy2 - iy;
            int iy3 = iy - 16;
            if (iw > 0 && ih > 0) {
                renderer.drawRegion(effectImages[9], ix3, iy3, iw, ih, ScaledGraphics.TRANS_NONE, ix + this.originX,
                        iy + this.originY, ScaledGraphics.TOP | ScaledGraphics.LEFT);
            }
        }
    }

    public static final void drawPointer() {
        renderer.drawRegion(frameImages[3], 0, 88, 24, 24, ScaledGraphics.TRANS_NONE, 48, 96, ScaledGraphics.LEFT | ScaledGraphics.TOP);
    }

    /**
     * Draws four sparkles per colour cell for frames 0–7. They spread sideways with the frame at
     * fixed angle offsets and arc up to about 6 pixels. Size runs 0,0,1,1,2,1,1,0 across the
     * frames.
     */
    private static void drawSparkle(int kind, int type, int x, int y, int frame) {
        switch (kind) {
            case 0:
                if (type >= 0 && type < 5) {
                    int sparkleSize = 0;
                    if (frame < 2 || frame >= 4) {
                        if (frame == 4) {
                            sparkleSize = 2;
                        } else if (frame > 4 && frame <= 6) {
                            sparkleSize = 1;
                        }
                    } else {
                        sparkleSize = 1;
                    }
                    int[] offs = new int[]{-48, -32, 32, 48};
                    for (int k = 0; k < 4; k++) {
                        int xx = x - 4;
                        int yy = y - 4;
                        if (frame < 8) {
                            yy -= (PuyoPuyo2.sineTable[frame * 16] << 8) / 10000 * 1536 >> 16;
                            xx += (PuyoPuyo2.sineTable[128 + offs[k]] << 8) / 10000 * (frame * 2 << 8) >> 16;
                            PuyoPuyo2.drawSpriteSheet(xx, yy, 0 + sparkleSize, type);
                        }
                    }
                }
            default:
                break;
        }
    }

    /**
     * Silently skips non-colour types (empty, walls, garbage) and frames outside the 22-entry
     * tileMap.
     */
    public static void drawPuyo(int type, int frame, int x, int y) {
        if (type >= 0 && type < 5 && frame >= 0 && frame < 22) {
            renderer.drawRegion(puyoImages[type], tileMap[frame] * 8, 0, 8, 8, ScaledGraphics.TRANS_NONE, x, y, ScaledGraphics.LEFT | ScaledGraphics.TOP);
        }
    }

    /**
     * Paints the static screen frame for both sides; it does nothing until frame images are
     * loaded.
     */
    public static void drawFrame() {
        if (frameImages[0] == null)
            return;
        renderer.setColor(0);
        renderer.fillScaledRect(0, 0, 120, 8);
        renderer.drawRegion(frameImages[0], 0, 0, 48, 8, ScaledGraphics.TRANS_NONE, 0, 8, ScaledGraphics.TOP | ScaledGraphics.LEFT);
        renderer.drawRegion(frameImages[0], 48, 0, 48, 8, ScaledGraphics.TRANS_NONE, 72, 8, ScaledGraphics.TOP | ScaledGraphics.LEFT);
        renderer.drawRegion(frameImages[0], 0, 8, 48, 8, ScaledGraphics.TRANS_NONE, 0, 112, ScaledGraphics.TOP | ScaledGraphics.LEFT);
        renderer.drawRegion(frameImages[0], 48, 8, 48, 8, ScaledGraphics.TRANS_NONE, 72, 112, ScaledGraphics.TOP | ScaledGraphics.LEFT);
        renderer.drawImage(frameImages[1], 0, 16, ScaledGraphics.TOP | ScaledGraphics.LEFT);
        renderer.drawImage(frameImages[1], 72, 16, ScaledGraphics.TOP | ScaledGraphics.LEFT);
        renderer.drawImage(frameImages[3], 48, 8, ScaledGraphics.TOP | ScaledGraphics.LEFT);
        renderer.drawImage(frameImages[2], 52, 16, ScaledGraphics.LEFT | ScaledGraphics.TOP);
        renderer.drawImage(frameImages[2], 52, 48, ScaledGraphics.LEFT | ScaledGraphics.TOP);
    }

    /**
     * Evaluates a cubic Hermite curve with endpoints p0 and p1 and tangents p2 and p3 at t in
     * 0–256. The coefficients 2p0−2p1+p2+p3, −3p0+3p1−2p2−p3, p2 and p0 are weighted by the t
     * powers from easeFactor, summed, and shifted down 16 bits.
     */
    private static FixedPoint interpolate(FixedPoint p0, FixedPoint p1, FixedPoint p2, FixedPoint p3, int t) {
        int[] xs = new int[4];
        int[] ys = new int[4];
        xs[0] = ((p0.xPos << 1) - (p1.xPos << 1) + p2.xPos + p3.xPos) * PuyoPuyo2.easeFactor(t, 3);
        ys[0] = ((p0.yPos << 1) - (p1.yPos << 1) + p2.yPos + p3.yPos) * PuyoPuyo2.easeFactor(t, 3);
        xs[1] = (-(p0.xPos * 3) + p1.xPos * 3 - p2.xPos * 2 - p3.xPos) * PuyoPuyo2.easeFactor(t, 2);
        ys[1] = (-(p0.yPos * 3) + p1.yPos * 3 - p2.yPos * 2 - p3.yPos) * PuyoPuyo2.easeFactor(t, 2);
        xs[2] = p2.xPos * t;
        ys[2] = p2.yPos * t;
        xs[3] = p0.xPos << 8;
        ys[3] = p0.yPos << 8;
        int sumX = 0;
        int sumY = 0;
        for (int k = 0; k < 4; k++) {
            sumX += xs[k];
            sumY += ys[k];
        }
        return new FixedPoint(sumX >> 16, sumY >> 16);
    }

    /**
     * True once 45 seconds of play (counting 30 ms per update) have passed.
     */
    private boolean isTrialExpired() {
        int remaining;
        if ((remaining = 45 - elapsed * 30 / 1000) <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Human field only: shows the remaining trial seconds clamped to 0–45, at the score position.
     */
    private void drawTrialTimer() {
        if (this.controlType != 0) {
            return;
        }
        if (this.redrawFlags[0]) {
            short x = this.originX;
            short y = (short) (this.originY - 16);
            renderer.setColor(0);
            renderer.fillScaledRect(this.originX, 0, 48, 8);
            renderer.drawImage(PuyoPuyo2.titleImages[2], 20, 0, ScaledGraphics.LEFT | ScaledGraphics.TOP);
            PuyoPuyo2.copyToScreen(this.originX, 0, 48, 8, this.originX, 0);
            short right = (short) (x + 47);
            int secs;
            if ((secs = (45 - elapsed * 30 / 1000)) <= 0) {
                secs = 0;
            }
            if (secs >= 45) {
                secs = 45;
            }
            PuyoPuyo2.drawNumber(secs, (short) (right - 3), y, 0, 0);
        }
    }

    /**
     * Right-aligns the score; during a link it shows points, "X" and factor instead, and the
     * factor part is omitted when it is 1. Each drawNumber result sets where the next piece to its
     * left is drawn, and the flag is cleared afterwards.
     */
    public final void drawScore() {
        if (null != PuyoPuyo2.midlet.getAppProperty("TRIAL")) {
            return;
        }
        if (this.redrawFlags[0]) {
            short x = this.originX;
            short y = (short) (this.originY - 16);
            renderer.setColor(0);
            renderer.fillScaledRect(this.originX, 0, 48, 8);
            PuyoPuyo2.copyToScreen(this.originX, 0, 48, 8, this.originX, 0);
            short right = (short) (x + 47);
            if (this.chainPoints == 0) {
                PuyoPuyo2.drawNumber(this.score, (short) (right - 3), y, (this.controlType == 0) ? 0 : 117, (this.controlType == 0) ? 0 : 3);
            } else {
                int factor;
                if ((factor = this.chainFactor) > 1) {
                    short end = PuyoPuyo2.drawNumber(factor, (short) (right - 3), y, (this.controlType == 0) ? 0 : 117, (this.controlType == 0) ? 0 : 3);
                    PuyoPuyo2.drawText("X", (short) (end - 4), y, (this.controlType == 0) ? 10 : 127, (this.controlType == 0) ? 0 : 3);
                    right = (short) (end - 2);
                }
                PuyoPuyo2.drawNumber(this.chainPoints, (short) (right - 2), y, (this.controlType == 0) ? 0 : 117, (this.controlType == 0) ? 0 : 3);
            }
            this.redrawFlags[0] = false;
        }
    }
}
