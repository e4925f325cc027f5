package race;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import xplatform.Platform;

/**
 * A box of text lines that rises from the bottom edge of the screen.
 */
class Popup {

	private static final int LINE_HEIGHT = 18;
	private static final int SLIDE_MS = 200;

	static Popup current;

	Vector lines = new Vector();
	private int shownMs;

	static Popup create(Vector messages, int[] ids) {
		Popup popup = new Popup();
		for (int i = 0; messages != null && i < messages.size(); i++)
			popup.lines.addElement(messages.elementAt(i));
		for (int i = 0; i < ids.length; i++)
			popup.lines.addElement(ResourceKeys.texts[ids[i]]);
		return popup;
	}

	/**
	 * The menu: fire races or goes on, the right soft key exits.
	 */
	static void open() {
		current = create(null, new int[] { 0, 1 });
	}

	/**
	 * A negative time closes the popup.
	 */
	static void step(int ms) {
		if (ms < 0)
			current = null;
		else if (current != null)
			current.shownMs = Math.min(current.shownMs + ms, SLIDE_MS);
	}

	static void draw(Graphics g) {
		if (current == null)
			return;
		int height = (current.lines.size() * LINE_HEIGHT + 8) * current.shownMs / SLIDE_MS;
		int top = Platform.screenHeight() - height;
		g.setColor(0x000060);
		g.fillRect(0, top, Platform.screenWidth(), height);
		g.setColor(0xffffff);
		for (int i = 0; i < current.lines.size(); i++)
			Platform.drawString(g, (String) current.lines.elementAt(i), 4, top + 4 + i * LINE_HEIGHT, 0, 1);
	}
}
