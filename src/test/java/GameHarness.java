import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless, in this JVM (one per test class), then hands its
 * frame loop over to the test thread, which runs the frames itself.
 */
class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static PuyoPuyo2 game;

	static void start(String jad) throws Exception {
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclassloader",
				"system", "--propertiesjad", jad, "Launcher" });
		for (int i = 0; i < 500 && (BaseCanvas.canvas == null || BaseCanvas.frameCount < 2); i++) {
			Thread.sleep(10);
		}
		Thread loop = BaseCanvas.loop;
		BaseCanvas.loop = Thread.currentThread();
		loop.join();
		game = (PuyoPuyo2) BaseCanvas.canvas;
	}

	/**
	 * The full edition's JAD with extra "name: value" lines, written to a temporary file.
	 */
	static String jad(String... lines) throws Exception {
		File file = File.createTempFile("game", ".jad");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write(new String(Files.readAllBytes(new File("jad/full.jad").toPath()), "UTF-8"));
		for (String line : lines) {
			out.write(line + "\n");
		}
		out.close();
		return file.getPath();
	}

	/**
	 * Starts behind the licence check: the test sets the state that follows it, then loads.
	 */
	static void startAtTitle(String jad) throws Exception {
		start(jad);
		set(PuyoPuyo2.class, "screenState", 2);
		until(() -> state() == 3, 100);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			game.runFrame();
		}
	}

	static void until(BooleanSupplier condition, int maxFrames) {
		for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) {
			game.runFrame();
		}
		assertTrue("condition not reached in " + maxFrames + " frames", condition.getAsBoolean());
	}

	/**
	 * Presses and releases a key before the next frame, then runs that frame.
	 */
	static void press(int keyCode) {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		frames(1);
	}

	/**
	 * Runs a step that ends the MIDlet on a thread of its own, since MicroEmulator never returns
	 * from the flush that follows notifyDestroyed, and tells whether the MIDlet was ended.
	 */
	static boolean exits(Runnable step) throws InterruptedException {
		Thread thread = new Thread(step);
		thread.setDaemon(true);
		thread.start();
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == BaseCanvas.midlet; i++) {
			Thread.sleep(10);
		}
		return MIDletBridge.getCurrentMIDlet() != BaseCanvas.midlet;
	}

	static void softKey(boolean left) {
		game.commandAction((Command) get(BaseCanvas.class, left ? "leftCommand" : "rightCommand"), game);
		frames(1);
	}

	/**
	 * From the title pages through the title menu, the roulette and the intro to play.
	 */
	static void toBattle() {
		press(FIRE);
		until(() -> state() == 4, 50);
		frames(2);
		press(FIRE);
		for (int i = 0; i < 400 && !(state() == 6 && subState() == 7); i++) {
			if (state() == 6 && (subState() == 1 || subState() == 4)) {
				press(FIRE);
			} else {
				frames(1);
			}
		}
		assertEquals(7, subState());
	}

	/**
	 * Fills the spawn column of a field between two pairs, so that its next spawn fails.
	 */
	static void blockSpawn(PlayField field) {
		until(() -> field.getState() == 4, 600);
		int[][] cells = (int[][]) get(field, "cells");
		for (int row = 2; row < 14; row++) {
			if (cells[3 + row * 8][0] < 0) {
				cells[3 + row * 8][0] = 5;
			}
		}
	}

	static int state() {
		return intOf(PuyoPuyo2.class, "screenState");
	}

	static int subState() {
		return intOf(PuyoPuyo2.class, "gameSubState");
	}

	static PlayField field(int i) {
		return ((PlayField[]) get(PuyoPuyo2.class, "playFields"))[i];
	}

	static int intOf(Object owner, String name) {
		return (Integer) get(owner, name);
	}

	static Object get(Object owner, String name) {
		try {
			Field field = field(owner, name);
			return field.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner instanceof Class ? null : owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
