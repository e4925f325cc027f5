package xplatform;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size, texts, images and text drawing for the game.
 */
public class Platform {

	private static final int[] FONT_SIZES = new int[] {
			Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
		};

	private static int width, height;
	private static Image[] images = new Image[35];

	public static void setScreenSize(int w, int h) {
		width = w;
		height = h;
	}

	public static int screenWidth() {
		return width;
	}

	public static int screenHeight() {
		return height;
	}

	/**
	 * Reads count texts, one a line in UTF-8. True when all of them were read.
	 */
	public static boolean loadTexts(InputStream in, int count, String[] texts) {
		int read = 0;
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while (read < count && (c = reader.read()) != -1) {
				if (c == '\n') {
					texts[read++] = line.toString();
					line.setLength(0);
				}
				else if (c != '\r')
					line.append((char) c);
			}
			if (read < count && line.length() > 0)
				texts[read++] = line.toString();
			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return read == count;
	}

	/**
	 * The image /index.png, loaded on first use and kept.
	 */
	public static Image getImage(int index) {
		if (images[index] == null)
			try {
				images[index] = Image.createImage("/" + index + ".png");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		return images[index];
	}

	public static int imageWidth(int index) {
		return getImage(index).getWidth();
	}

	public static int imageHeight(int index) {
		return getImage(index).getHeight();
	}

	public static void drawImage(Graphics g, int index, int x, int y, int anchor) {
		g.drawImage(getImage(index), x, y, anchor);
	}

	/**
	 * Draws text in the system font, font 0 small, 1 medium or 2 large. The anchor is horizontal
	 * only, and y is the top edge.
	 */
	public static void drawString(Graphics g, String text, int x, int y, int anchor, int font) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[font]));
		g.drawString(text, x, y, (anchor == 0 ? Graphics.LEFT : anchor) | Graphics.TOP);
	}
}
