import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Start class: the first startApp builds the game canvas, whose constructor starts the game loop,
 * and shows it; later calls only show it again. destroy ends the loop and tells the device the
 * application has finished.
 */
public final class GameMIDlet extends MIDlet {
	private GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// setting stopRequested ends GameScreen.run
		if (screen != null) {
			screen.stopRequested = true;
		}
	}

	public void destroy() {
		destroyApp(true);
		notifyDestroyed();
	}
}
