package race;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game states: the title, the menu over a paused race, the race and the next stage. Keys come
 * from the canvas thread and the loop's idle ticks, so key handling and painting take turns.
 */
public class Engine {

	static final int STATE_TITLE = 0;
	static final int STATE_MENU = 10;
	static final int STATE_RACE = 20;
	static final int STATE_NEXT_STAGE = 40;

	private static MIDlet midlet;
	static int state = STATE_TITLE;
	private static int scheduledState = STATE_TITLE;
	static int stage;
	private static int levelsWon;

	public static void init(MIDlet m) {
		midlet = m;
		Popup.open();
	}

	/**
	 * False only for the right soft key outside the race, which quits.
	 */
	public static synchronized boolean handleKey(int key) {
		if (state == STATE_RACE) {
			RaceGame.handleKey(key);
			if (RaceGame.isFinished()) {
				enterState(scheduledState);
				scheduledState = STATE_TITLE;
			}
			return true;
		}
		if (key == 53 || key == 42) {
			// The menu resumes the paused race; the title and the next stage start a level.
			if (state != STATE_MENU) {
				if (state == STATE_NEXT_STAGE)
					stage++;
				levelsWon = 0;
				RaceGame.startLevel(stage, 0);
			}
			enterState(STATE_RACE);
		}
		return key != 35;
	}

	public static synchronized void paint(Graphics g) {
		if (state == STATE_RACE)
			RaceGame.render(g);
		else {
			Popup.step(40);
			Popup.draw(g);
		}
	}

	static void setTitle(String title) {
		Display.getDisplay(midlet).getCurrent().setTitle(title);
	}

	static void enterState(int newState) {
		state = newState;
	}

	static void scheduleState(int newState) {
		scheduledState = newState;
	}

	/**
	 * Called once for each level won. The third level of the last stage (2) ends the game, and
	 * the next game starts from stage 0.
	 */
	static boolean isLimitReached() {
		if (++levelsWon < 3 || stage < 2)
			return false;
		stage = 0;
		return true;
	}
}
