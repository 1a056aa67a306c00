import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing, text and random helpers shared by every screen.
 *
 * Text markup used by the game's strings (for example the item descriptions): '&' (or a line
 * feed) breaks the line, '#' starts a highlighted span, '$' starts a value span, and '/' ends the
 * open span. Markup characters take no width and are not drawn.
 */
public class Util {

	/** Colour of a '#' span. */
	static final int HIGHLIGHT_COLOR = 0xFF0000;
	/** Colour of a '$' span. */
	static final int VALUE_COLOR = 0x008000;

	/**
	 * Returns old when it is already loaded, otherwise the image at path, or null if it cannot be
	 * read.
	 */
	static Image loadImage(Image old, String path) {
		if (old != null) {
			return old;
		}
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("loadImage " + path + ": " + e.toString());
			return null;
		}
	}

	/** Returns a number in 0..n-1; 0 when n is 0 or less. */
	static int randomInt(Random random, int n) {
		if (n <= 0) {
			return 0;
		}
		return random.nextInt(n);
	}

	/**
	 * The flip flag for a heading: the sprites are drawn facing left, so a unit heading right (1)
	 * is drawn mirrored.
	 */
	static boolean mirror(int heading) {
		return heading == 1;
	}

	/**
	 * Draws frame number frame of a sheet cut into fw x fh cells, counted left to right and then
	 * top to bottom, at x, y.
	 */
	static void drawFrame(GameScreen canvas, Graphics g, Image image, int x, int y, int fw, int fh, int frame) {
		int columns = image.getWidth() / fw;
		if (columns < 1) {
			columns = 1;
		}
		int sx = frame % columns * fw;
		int sy = frame / columns * fh;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, fw, fh);
		g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Graphics.drawRegion with the same argument order. */
	static void drawRegion(Graphics g, Image image, int sx, int sy, int sw, int sh, int transform, int dx, int dy,
			int anchor) {
		g.drawRegion(image, sx, sy, sw, sh, transform, dx, dy, anchor);
	}

	static boolean isMarkup(char c, char open) {
		return c == '#' || c == '$' || (c == '/' && open != 0);
	}

	/**
	 * Splits text into lines no wider than width pixels in GameScreen.font. A span open at a line
	 * break is opened again at the start of the next line.
	 */
	static String[] wrapText(String text, int width, GameScreen canvas) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		char open = 0;
		if (text == null) {
			text = "";
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				continue;
			}
			if (c == '&' || c == '\n') {
				lines.addElement(line.toString());
				line = new StringBuffer();
				lineWidth = 0;
				if (open != 0) {
					line.append(open);
				}
				continue;
			}
			if (isMarkup(c, open)) {
				open = c == '/' ? 0 : c;
				line.append(c);
				continue;
			}
			int cw = GameScreen.font.charWidth(c);
			if (lineWidth + cw > width && lineWidth > 0) {
				lines.addElement(line.toString());
				line = new StringBuffer();
				lineWidth = 0;
				if (open != 0) {
					line.append(open);
				}
			}
			line.append(c);
			lineWidth += cw;
		}
		if (lineWidth > 0 || lines.size() == 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws one line of text with its markup spans coloured; the rest uses the current colour.
	 * The horizontal part of anchor places the whole line; the vertical part applies to each piece.
	 */
	static void drawText(GameScreen canvas, Graphics g, String text, int x, int y, int anchor) {
		int base = g.getColor();
		int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
		if (vertical == 0) {
			vertical = Graphics.TOP;
		}
		int total = 0;
		char open = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (isMarkup(c, open)) {
				open = c == '/' ? 0 : c;
			} else {
				total += GameScreen.font.charWidth(c);
			}
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= total / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= total;
		}
		open = 0;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i < text.length() && !isMarkup(text.charAt(i), open)) {
				continue;
			}
			if (i > start) {
				String piece = text.substring(start, i);
				g.drawString(piece, x, y, Graphics.LEFT | vertical);
				x += GameScreen.font.stringWidth(piece);
			}
			if (i < text.length()) {
				char c = text.charAt(i);
				open = c == '/' ? 0 : c;
				g.setColor(open == '#' ? HIGHLIGHT_COLOR : open == '$' ? VALUE_COLOR : base);
			}
			start = i + 1;
		}
		g.setColor(base);
	}
}
