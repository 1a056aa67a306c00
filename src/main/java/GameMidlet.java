import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the one GameScreen on the first start and shows it again on later starts.
 * The game state is static and the game loop keeps running, so nothing is rebuilt on resume.
 */
public class GameMidlet extends MIDlet {
	Display display;
	GameScreen gameScreen;

	public GameMidlet() {
	}

	protected void startApp() {
		if (gameScreen == null) {
			display = Display.getDisplay(this);
			gameScreen = new GameScreen(this);
		}
		if (display.getCurrent() == gameScreen) {
			// Resumed after pauseApp with the game still shown. Setting it current again would make
			// MicroEmulator send showNotify and then hideNotify, which leaves the game hidden.
			gameScreen.showNotify();
		} else if (display.getCurrent() == null) {
			// the first start; on a resume over the name form the form stays
			display.setCurrent(gameScreen);
		}
	}

	/**
	 * Only the music stops; gameScreen.pause() would end the loop and with it the MIDlet.
	 * showNotify starts the music again.
	 */
	protected void pauseApp() {
		if (BattleScreen.sound != null) {
			BattleScreen.sound.stop();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (BattleScreen.sound != null) {
			BattleScreen.sound.stop();
		}
		if (gameScreen != null) {
			gameScreen.pause();
		}
	}
}
