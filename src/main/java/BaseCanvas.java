import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's framework on the MIDP host: the frame loop, key sampling, the back buffer and its
 * copy onto the display, text, records, the resource loader and shared maths. Everything is
 * static, since there is one canvas.
 */
public abstract class BaseCanvas extends GameCanvas implements Runnable, CommandListener {

	static MIDlet midlet;
	static Display display;
	static BaseCanvas canvas;
	/**
	 * Draws on the back buffer, 120x120 logical units.
	 */
	static ScaledGraphics screen;
	/**
	 * Draws on this canvas's own buffer, which flushGraphics shows.
	 */
	static ScaledGraphics spriteScreen;
	private static Image backBuffer;
	static Thread loop;

	/**
	 * sineTable[i] is 10000 * sin(2 * pi * i / 256); 64 entries on give the cosine, up to 64 + 255.
	 */
	static final int[] sineTable = new int[320];
	private static final Random randomizer = new Random();

	static boolean soundEnabled;
	static boolean resumeFlag;
	static boolean interruptFlag;
	static boolean networkBusy;
	static int frameCount;
	static int keysTriggered;
	static int keysHeld;
	static int softKeys;
	private static int pressedKeys;
	private static int latchedKeys;
	private static int downKeys;
	private static int latchedSoftKeys;
	private static int repeatFrames;
	private static Command leftCommand;
	private static Command rightCommand;

	private static String[] texts;
	private static int pack;
	private static int entry;
	private static boolean packFailed;

	static {
		for (int i = 0; i < sineTable.length; i++) {
			sineTable[i] = (int) Math.floor(10000 * Math.sin(Math.PI * i / 128) + 0.5);
		}
	}

	protected BaseCanvas() {
		super(false);
		canvas = this;
		backBuffer = Image.createImage(120 * ScaledGraphics.SCALE_X, 120 * ScaledGraphics.SCALE_X);
		screen = new ScaledGraphics(backBuffer.getGraphics(), 120, 120);
		spriteScreen = new ScaledGraphics(getGraphics(), 120, 120);
		setCommandListener(this);
	}

	public abstract void updateFrame();

	public abstract void refresh(boolean redraw);

	public abstract void setPaused(boolean value);

	final void start() {
		loop = new Thread(this);
		loop.start();
	}

	final void stop() {
		loop = null;
		SoundManager.stopAll();
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			long next = System.currentTimeMillis() + 30;
			runFrame();
			long wait = next - System.currentTimeMillis();
			if (wait > 0) {
				waitMillis(wait);
			}
		}
	}

	/**
	 * One frame: the keys are sampled, the game runs (redrawn in full on the first frame after the
	 * canvas was shown), the players are updated and the display buffer is shown.
	 */
	final void runFrame() {
		sampleKeys();
		if (resumeFlag) {
			refresh(true);
		} else {
			updateFrame();
		}
		SoundManager.getInstance().update();
		// Once destroyApp has stopped the loop, the display is gone and a flush would wait for ever.
		// MicroEmulator's event thread can drop its pending paint between the check and the merge of
		// a new one, and the flush then throws; the next frame flushes again.
		if (loop != null) {
			try {
				flushGraphics();
			} catch (NullPointerException e) {
			}
		}
		frameCount++;
	}

	/**
	 * A key held on with no new press repeats every 3 frames once it has been down for 9.
	 */
	private static synchronized void sampleKeys() {
		pressedKeys = latchedKeys;
		latchedKeys = 0;
		keysHeld = downKeys;
		softKeys = latchedSoftKeys;
		latchedSoftKeys = 0;
		repeatFrames = (keysHeld == 0 || pressedKeys != 0) ? 0 : repeatFrames + 1;
		keysTriggered = pressedKeys | ((repeatFrames > 8 && repeatFrames % 3 == 0) ? keysHeld : 0);
	}

	/**
	 * Digits 0-9 are bits 0-9, '*' 10, '#' 11, then UP 12, LEFT 13, RIGHT 14, DOWN 15 and FIRE 16.
	 */
	private int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0);
		}
		if (keyCode == KEY_STAR) {
			return 1 << 10;
		}
		if (keyCode == KEY_POUND) {
			return 1 << 11;
		}
		int action;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case UP:
			return 1 << 12;
		case LEFT:
			return 1 << 13;
		case RIGHT:
			return 1 << 14;
		case DOWN:
			return 1 << 15;
		case FIRE:
			return 1 << 16;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (BaseCanvas.class) {
			latchedKeys |= bit;
			downKeys |= bit;
		}
	}

	protected void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (BaseCanvas.class) {
			downKeys &= ~bit;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		synchronized (BaseCanvas.class) {
			if (command == leftCommand) {
				latchedSoftKeys |= 0x20000;
			} else if (command == rightCommand) {
				latchedSoftKeys |= 0x40000;
			}
		}
	}

	/**
	 * The keys pressed since the last frame, a press already released included.
	 */
	protected static int keysPressed() {
		return pressedKeys;
	}

	/**
	 * Sets the soft-key labels; null or "" shows none. The left one reports 0x20000 in softKeys,
	 * the right one 0x40000.
	 */
	protected static void handleAdjust(String left, String right) {
		if (leftCommand != null) {
			canvas.removeCommand(leftCommand);
		}
		if (rightCommand != null) {
			canvas.removeCommand(rightCommand);
		}
		leftCommand = softCommand(left, Command.BACK);
		rightCommand = softCommand(right, Command.SCREEN);
	}

	private static Command softCommand(String label, int type) {
		if (label == null || label.length() == 0) {
			return null;
		}
		Command command = new Command(label, type, 1);
		canvas.addCommand(command);
		return command;
	}

	protected void showNotify() {
		resumeFlag = true;
	}

	protected void hideNotify() {
		interruptFlag = true;
	}

	protected static boolean checkInterrupted() {
		boolean interrupted = interruptFlag;
		interruptFlag = false;
		return interrupted;
	}

	/**
	 * Copies a rectangle of the back buffer onto the display buffer at once, in logical units.
	 */
	protected static void copyToScreen(int x, int y, int width, int height, int destX, int destY) {
		spriteScreen.drawRegion(backBuffer, x, y, width, height, ScaledGraphics.TRANS_NONE, destX, destY,
				ScaledGraphics.TOP | ScaledGraphics.LEFT);
	}

	/**
	 * Clears the back buffer to black without copying it.
	 */
	protected static void beginFrame() {
		screen.setColor(0);
		screen.fillScaledRect(0, 0, 120, 120);
	}

	/**
	 * Line id of the text table, a UTF-8 resource with one line per id.
	 */
	protected static String getText(int id) {
		if (texts == null) {
			try {
				String table = new String(readResource("/text.txt"), "UTF-8");
				Vector lines = new Vector();
				int start = 0;
				for (int end; (end = table.indexOf('\n', start)) >= 0; start = end + 1) {
					lines.addElement(table.substring(start, end));
				}
				texts = new String[lines.size()];
				lines.copyInto(texts);
			} catch (Exception e) {
				return "";
			}
		}
		return texts[id];
	}

	protected static void drawString(int color, String text, int x, int y, int anchor) {
		screen.setColor(color);
		screen.drawString(text, x, y, anchor);
	}

	protected static void drawString(int color, String text, int x, int y) {
		drawString(color, text, x, y, ScaledGraphics.TOP | ScaledGraphics.LEFT);
	}

	protected static void drawCenteredString(int color, String text, int y) {
		drawString(color, text, 60, y, ScaledGraphics.TOP | ScaledGraphics.HCENTER);
	}

	protected static void drawCenteredText(int color, int id, int y) {
		drawCenteredString(color, getText(id), y);
	}

	protected static void drawTextAt(int color, int id, int x, int y) {
		drawString(color, getText(id), x, y);
	}

	/**
	 * The one record of the store, or null when there is none.
	 */
	protected static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Adds the record when create is set, otherwise replaces it.
	 */
	protected static void writeRecord(String name, byte[] data, boolean create) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (create) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	protected static int readInt(byte[] data, int offset) {
		return (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8)
				| (data[offset + 3] & 0xff);
	}

	protected static void writeInt(byte[] data, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (value >> (24 - 8 * i));
		}
	}

	/**
	 * Opens pack n at its first entry. Entry k of pack n is the resource /res/n/k.
	 */
	protected static void loadLevel(int n) {
		pack = n;
		entry = 0;
		packFailed = false;
	}

	protected static void loadSheetIndex(int count) {
		entry += count;
	}

	protected static byte[] readSheet() {
		byte[] data = readResource("/res/" + pack + "/" + entry++);
		if (data == null) {
			packFailed = true;
		}
		return data;
	}

	protected static Image loadImage() {
		byte[] data = readSheet();
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			packFailed = true;
			return null;
		}
	}

	protected static Player loadPlayer() {
		byte[] data = readSheet();
		return data == null ? null : SoundManager.getInstance().createPlayer(data, "audio/midi");
	}

	/**
	 * Ends the pack: false when any entry since loadLevel could not be read.
	 */
	protected static boolean loadSheetData() {
		return !packFailed;
	}

	private static byte[] readResource(String name) {
		InputStream in = BaseCanvas.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	protected static int random(int n) {
		return randomizer.nextInt(n);
	}

	/**
	 * t^n / 256^(n-1) for t in 0..256.
	 */
	protected static int easeFactor(int t, int n) {
		long power = 1;
		for (int i = 0; i < n; i++) {
			power *= t;
		}
		return (int) (power >> (8 * (n - 1)));
	}

	protected static void waitMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
