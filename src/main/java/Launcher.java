import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start creates the game canvas, shows it and starts its frame loop.
 */
public class Launcher extends MIDlet {

	protected void startApp() {
		if (BaseCanvas.canvas != null) {
			BaseCanvas.canvas.setPaused(false);
			return;
		}
		BaseCanvas.midlet = this;
		BaseCanvas.display = Display.getDisplay(this);
		PuyoPuyo2 game = new PuyoPuyo2();
		BaseCanvas.display.setCurrent(game);
		game.start();
	}

	protected void pauseApp() {
		BaseCanvas.canvas.setPaused(true);
	}

	protected void destroyApp(boolean unconditional) {
		BaseCanvas.canvas.stop();
	}
}
