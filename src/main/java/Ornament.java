import javax.microedition.lcdui.Graphics;

/**
 * A decorative particle: type 0 a rain streak, type 1 a snow flake that drifts sideways, type 2
 * a speed line that runs to the left. x, y are its screen position as seen from the view origin
 * (baseX, baseY) it was placed at, so it keeps its place on the map while the view scrolls; each
 * draw moves it by speed.
 */
class Ornament {
	GameScreen canvas;
	int type;
	int x;
	int y;
	int baseX;
	int baseY;
	int length;
	int speed;
	int driftDir = 1;
	int driftSpeed;

	Ornament(GameScreen canvas, int type) {
		this.canvas = canvas;
		this.type = type;
	}

	void draw(Graphics g, int viewX, int viewY) {
		int sx = x + baseX - viewX;
		int sy = y + baseY - viewY;
		int color = g.getColor();
		g.setColor(0xffffff);
		switch (type) {
		case 0:
			g.drawLine(sx, sy, sx - length / 3, sy + length);
			x -= speed / 3;
			y += speed;
			break;
		case 1:
			g.fillRect(sx, sy, length, length);
			// Snow falls slanting to the right, swaying by driftSpeed.
			y += speed;
			x += speed + driftDir * driftSpeed;
			// The flake swings the other way every 16 pixels of fall.
			if (y % 16 < speed) {
				driftDir = -driftDir;
			}
			break;
		default:
			g.drawLine(sx, sy, sx + length, sy);
			x -= speed;
			break;
		}
		g.setColor(color);
	}

	/**
	 * True once the particle has left the screen as seen from the view origin (viewX, viewY):
	 * below the bottom, past the right edge, or (a speed line, which runs left) past the left edge.
	 */
	boolean isOutside(int viewX, int viewY) {
		int sx = x + baseX - viewX;
		int sy = y + baseY - viewY;
		return sy > canvas.getHeight() || sx - length > canvas.getWidth() || (type == 2 && sx + length < 0);
	}
}
