import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: starts the one canvas, which runs the game.
 */
public class XMain extends MIDlet {

	private static XMain instance;
	private RaceCanvas canvas;

	public XMain() {
		instance = this;
	}

	public static XMain getInstance() {
		return instance;
	}

	protected void startApp() {
		if (canvas == null)
			canvas = new RaceCanvas();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void quit() {
		notifyDestroyed();
	}
}
