/*
 * Runs one animated enemy sprite as a three-state machine: update() advances it once per call and
 * draw() renders it. State 0 idles on frame 1, sometimes briefly showing frame 0 or starting a
 * random SEQUENCES entry, and state 1 steps through that entry. State 2, entered through reset(),
 * raises frame up to 18 and then launches a burst of 64 particles. update() picks the frame and
 * seeds the particles; draw() moves, erases and redraws them, and clears active once all are
 * finished. load() must run before draw() so that image is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class Enemy {

	/**
	 * column and row place the sprite: it is drawn from (column + 8) * SCALE_X, particles start
	 * around (column + 12) * SCALE_X, and row is used the same way vertically.
	 */
	int column;
	int row;
	int width;
	int height;
	
	/** エネミー表示イメージ */
	Image image = null;
	
	/** ステートは、処理を実行するタイミングにより変化する */
	int state;
	
	/** 描画位置のオフセット */
	int offsetX;
	int offsetY;
	
	/** エネミーステイタス 表示フレームインデックス */
	int frame;
	
	/** 各種条件 判定用タイマー */
	int timer = 0;
	
	/** Enemyのステイタス変更シーケンス順番保持 */
	int sequenceIndex;
	
    /** パーティクルの座標と状態（[0]:X, [1]:Y, [2]:0=移動中 1=終了処理 2=終了） */
	int[][] particles = new int[64][3];
	
	/** ウエイト時のカウント取得用 */
	int tick = 0;
	
	/** パーティクル表示中はフラグを立てる(true) */
	boolean active = false;
	
	/** 
	 * frame 毎の横方向オフセット値 
	 */
    int[] FRAME_OFFSET = {
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        -8, -4, -6, -12, -12, 0, 0, 0, 
        6, 6, -4, -1, 0, 0, 0, 0, -8, -8, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    /** 
     * frame 毎のイメージ切り出し範囲（rect） 
     */
    int[][] FRAME_RECT = {
        {0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16}, {96, 0, 16, 16}, {112, 0, 16, 16}, {128, 0, 16, 16}, {144, 0, 16, 16}, {160, 0, 20, 16}, {180, 0, 24, 16}, 
        {204, 0, 16, 16}, {0, 16, 23, 16}, {23, 16, 20, 16}, {43, 16, 22, 16}, {65, 16, 28, 16}, {93, 16, 28, 16}, {121, 16, 16, 16}, {137, 16, 16, 16}, {153, 16, 16, 16}, {0, 32, 20, 20}, {20, 32, 20, 20}, 
        {169, 16, 20, 16}, {189, 16, 17, 16}, {40, 32, 16, 16}, {56, 32, 16, 16}, {72, 32, 16, 16}, {88, 32, 16, 16}, {104, 32, 23, 16}, {127, 32, 23, 16}, {150, 32, 16, 16}, {166, 32, 16, 16}, {182, 32, 16, 16}, 
        {198, 32, 16, 16}, {214, 32, 16, 16}, {206, 16, 16, 16}, {222, 16, 16, 16}, {230, 32, 16, 16}, {222, 16, 16, 16}, {222, 16, 16, 16}
    };
	
    /**
     * sequences
     * ステータス変更時に順に表示するフレームインデックス列
     */
    int[][] SEQUENCES = new int[][] {
    	{21, 22, 21, 22, 21, 22, 3}, 
    	{34, 35}, 
    	{32, 33}, 
    	{25, 28, 29, 30, 29, 30, 29, 30, 28, 25}, 
    	{25, 31, 25}, 
    	{1, 2, 1, 2, 1, 2}, 
    	{9, 12, 9, 12, 9, 12}, 
    	{1, 3}, 
    	{12, 9, 10, 11, 10, 9}, 
    	{23, 24, 23, 24, 23, 24, 12}, 
    	{23, 24, 23, 24, 18, 19, 20}, 
    	{25, 26}, 
    	{25, 26, 27}, 
    	{7, 8, 7}, 
    	{7, 8, 7, 12, 6, 1, 7, 8, 7}
    };
    
	Enemy(int column, int row, int width, int height, ScaledGraphics g, Canvas c) {
		this.column = column;
		this.row = row;
		this.width = width;
		this.height = height;
		/* ステート設定（Normal）*/
		state = 0;
		/* 初期フレーム設定 */
		frame = 1;
	}

	/**
	 * メンバーへのイメージデータ読込反映
	 */
	public final boolean load() {
		/* イメージデータを読込 */
		PuyoPuyo2.loadLevel(45);
        /* イメージデータを変数へ設定 */
        image = PuyoPuyo2.loadImage();
        // image is assigned before the sheet data is loaded; the boolean returned comes from
        // loadSheetData alone.
        return PuyoPuyo2.loadSheetData();
	}
	
	/** 
	 * イメージ領域開放
	 */
	public final void release() {
		image = null;
		System.gc();
	}

	/** 
	 * ステートを演出（パーティクル表示）の状態とする
	 */
	public final void reset() {
		/* ステートを演出の状態とする */
		state = 2;
		// Starting at frame 12 with tick at 0, update() raises frame every 6 ticks, so frame
		// reaches 18 and fires the particles at tick 36, then passes 18 at tick 42.
		frame = 12;
		timer = 0;
		offsetX = 0;
		offsetY = 0;
		tick = 0;
		
        // Marking every slot finished lets the next draw() count all of them as done and clear
        // active, ending any burst still in flight.
        for (int i = 0; i < particles.length; i++) {
        	particles[i][2] = 2;
        }
	}

	/**
	 * Enemyステイタス変更処理
	 */
	public final boolean update() {
		
		tick++;
		
		switch (state) {
		
		case 0: /* Normal */
			
			if (timer > 0) {
				/* ステート変更待機カウンタデクリメント */
				timer--;
			} else {
				/* 初期フレーム（Normal）を設定 */
				frame = 1;
			
				/* 1/100の確率でステータス変更シーケンスを開始 */
				if (PuyoPuyo2.random(100) == 0) {
                    timer = 0;
                    sequenceIndex = PuyoPuyo2.random(SEQUENCES.length);
                    /* ステート：Changing */
                    state = 1;
                } else if (PuyoPuyo2.random(30) == 0) {
                    /* 1/30の確率でフレーム0を10カウント表示する */
                	frame = 0;
                    timer = 10;
                }             

			}
			break;

		case 1: /* Changing */
			/* 12カウント毎にステート変更 */
			if (tick % 12 == 0) {
				/* フレームの数だけステート変更したら、次のステートは0とする */
                if (timer == SEQUENCES[sequenceIndex].length) {
                    frame = 1;
                    /* Normalステートへ遷移（ステート変更は繰り返し） */
                    state = 0;
                    timer = 0;
                } else {
                   // timer doubles as the position in the chosen sequence. Example: for {25, 26},
                   // the first two 12-tick steps show 25 and then 26, leaving timer at 2; the
                   // third step finds timer equal to the length and returns to frame 1 in state 0.
                   frame = SEQUENCES[sequenceIndex][timer];
                   timer++;
               }
			}
					
			break;

		case 2: /* 演出 */
			
			/* 6カウント毎にステート変更 */
			if (tick % 6 == 0) {
				frame++;

                // The burst is set up once, on the step that lands exactly on frame 18.
                if (frame == 18) {
                    /* 効果音再生・パーティクル設定 */
                    PuyoPuyo2.playSound(PuyoPuyo2.effectPlayers[24]);
                    for (int i = 0; i < particles.length; i++) {
                        // Each particle starts one pixel left or right of (column + 12) * SCALE_X,
                        // depending on whether the product of the two random values is 0; Y is set
                        // the same way from row.
                        particles[i][0] = (this.column + 12) * ScaledGraphics.SCALE_X + ((PuyoPuyo2.random(4) * PuyoPuyo2.random(2)) == 0 ? -1 : 1);
                        particles[i][1] = (this.row + 12) * ScaledGraphics.SCALE_X + ((PuyoPuyo2.random(4) * PuyoPuyo2.random(2)) == 0 ? -1 : 1);
                        particles[i][2] = 0;
                    }
                    /* 可視化実行 */
                    active = true;
                }
			}
			/* ステート変更完了 */
            if (frame > 18) {
                // Reached on the call that makes frame 19. State 2 returns false until then and
                // true here, while states 0 and 1 always return true.
                state = 0;
                timer = 0;
                return true;
            }	
			return false;
			
		default:
			break;

		}
        return true;	
	}

	/**
	 * @return active
	 */
	public final boolean isActive() {
		return active;
	}
	
	/**
	 * 描画処理
	 */
	public final void draw(boolean freeze) {
		
		int frameOffsetY;
		frameOffsetY = 0;
        if (frame == 21) {
            frameOffsetY = -1;
        }
        PlayField.drawPointer();
        PuyoPuyo2.screen.getGraphics().drawRegion(image, 
        		FRAME_RECT[frame][0], FRAME_RECT[frame][1], 
        		FRAME_RECT[frame][2], FRAME_RECT[frame][3], 
        		ScaledGraphics.TRANS_NONE, 
        		(column + 8) * ScaledGraphics.SCALE_X + FRAME_OFFSET[frame] + offsetX, 
        		(row + 8) * ScaledGraphics.SCALE_X + frameOffsetY + offsetY, 
        		ScaledGraphics.TOP | ScaledGraphics.LEFT);
		PuyoPuyo2.copyToScreen(column, row, width, height, column, row);
		
		if (active) {
			// A slot flagged 1 during one draw() call keeps its last sprite until the next call,
			// which erases it and marks it 2.
			int numFinished = 0;
			for (int i = 0; i < particles.length; i++) {
				/* 移動を終えたパーティクルの領域を元に戻す */
                if (particles[i][2] == 1) {
                    int columnOnScreen = ((particles[i][0] - 4) / ScaledGraphics.SCALE_X);
                    int rowOnScreen =  ((particles[i][1] - 4) / ScaledGraphics.SCALE_X);
                    PuyoPuyo2.copyToScreen(columnOnScreen, rowOnScreen, 4, 4, columnOnScreen, rowOnScreen);
                    particles[i][2] = 2;
                }
                if (particles[i][2] == 0) {
                    int columnOnScreen = ((particles[i][0] - 4) / ScaledGraphics.SCALE_X);
                    int rowOnScreen =  ((particles[i][1] - 4) / ScaledGraphics.SCALE_X);
                    // The area at the old position is restored before the particle moves, so the
                    // sprite drawn below does not leave a trail.
                    PuyoPuyo2.copyToScreen(columnOnScreen, rowOnScreen, 4, 4, columnOnScreen, rowOnScreen);
                    if (!freeze) {
                        // Each particle index reads its own sineTable entries, 64 + i * 4 for X
                        // and i * 4 for Y, so the step per call is fixed for that particle; with
                        // freeze set, particles are redrawn without moving.
                        particles[i][0] += (PuyoPuyo2.sineTable[64 + i * 4] << 12) / 10000 * 20480 >> 24;
                        particles[i][1] -= (PuyoPuyo2.sineTable[i * 4] << 12) / 10000 * 20480 >> 24;
                    }
                    /* 画面外に行くか、某範囲を過ぎたら移動終了する */
                    if ((particles[i][0] <= -8
                            || particles[i][0] >= 120 * ScaledGraphics.SCALE_X 
                            || particles[i][1] <= -8
                            || particles[i][1] >= 120 * ScaledGraphics.SCALE_X)
                    ) {
                        particles[i][2] = 1;
                    }
                    PuyoPuyo2.drawSprite((particles[i][0] - 4) / ScaledGraphics.SCALE_X, (particles[i][1] - 4) / ScaledGraphics.SCALE_X, 179);
                }
                if (particles[i][2] == 2) {
                    numFinished += 1; 
                }
            }
			
            // active clears only when all 64 slots are at 2, which needs one more draw() call
            // after the last particle is flagged 1.
            if (numFinished == particles.length) {
                active = false;
            }
		}
		
	}

}
