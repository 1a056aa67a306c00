/**
 * One of the bits falling over the title menu (MenuScreen.paintParticles). frame picks the
 * sprite of /mainmenu/fall.png (0-3). Each particle falls and drifts, and starts again above
 * the top once it has left the screen.
 */
public class Particle {
	int posX;
	int posY;
	int frame;
	int speed;
	int drift;

	public Particle() {
		reset();
		// The first ones are spread over the whole screen, so the menu doesn't open empty.
		posY = Util.randomInt(BattleScreen.random, BattleScreen.canvas.getHeight());
	}

	void reset() {
		posX = Util.randomInt(BattleScreen.random, BattleScreen.canvas.getWidth());
		posY = -Util.randomInt(BattleScreen.random, 20) - 7;
		frame = Util.randomInt(BattleScreen.random, 4);
		speed = Util.randomInt(BattleScreen.random, 3) + 1;
		drift = Util.randomInt(BattleScreen.random, 3) - 1;
	}

	void update() {
		posY += speed;
		// Sideways by one pixel every other step on average.
		if (Util.randomInt(BattleScreen.random, 2) == 0) {
			posX += drift;
		}
		if (posY > BattleScreen.canvas.getHeight() || posX < -7 || posX > BattleScreen.canvas.getWidth()) {
			reset();
		}
	}
}
