import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first screen: shows the logos that tt's @logo lists (GameScreen.logoPaths), one after another,
 * and does the one-time loading of the game data and the shared images while the first one is
 * up. Then it hands over to the music question (MenuScreen state 0).
 */
public class StartScreen implements Screen {
	// ticks each logo stays up, about 2 seconds at 40 ms a tick
	static final int LOGO_TICKS = 50;

	GameScreen canvas;
	Image logo = null;
	int logoIndex = 0;
	int ticks = 0;
	boolean loaded = false;

	StartScreen(GameScreen canvas) {
		this.canvas = canvas;
	}

	static Screen create(GameScreen canvas) {
		return new StartScreen(canvas);
	}

	public void onStart() {
		logoIndex = 0;
		ticks = 0;
		showLogo();
	}

	void showLogo() {
		logo = null;
		if (logoIndex < canvas.logoPaths.length) {
			logo = Util.loadImage(null, canvas.logoPaths[logoIndex]);
		}
	}

	/** Reads every data file and the images that the drawing helpers share. */
	void loadAll() {
		GameDataLoader loader = new GameDataLoader(canvas);
		loader.loadMapMan();
		loader.loadMan();
		loader.loadTasks(canvas);
		loader.loadItemTypes(canvas);
		loader.loadMonsters(canvas);
		loader.loadWorldMap(canvas);
		loader.loadMonsterImages(canvas);
		loader.loadMapValues(canvas);
		loader.loadHints(canvas);
		loader.loadExitUrls(canvas);
		loader.loadMagic(canvas);
		BattleScreen.prepareImages();
		BattleScreen.loadCardImages();
		loaded = true;
	}

	public void onTick() {
		// The first logo has been painted once before the loading starts.
		if (!loaded) {
			loadAll();
		}
		ticks++;
		if (ticks < LOGO_TICKS && logoIndex < canvas.logoPaths.length) {
			return;
		}
		ticks = 0;
		logoIndex++;
		if (logoIndex < canvas.logoPaths.length) {
			showLogo();
		} else {
			canvas.nextScreenState = 0;
			canvas.pendingAction = 1;
		}
	}

	public void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		if (logo != null) {
			g.drawImage(logo, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public void handleKey(int key) {
	}

	public void onKeyReleased(int key) {
	}

	public void release() {
		logo = null;
	}

	public void onShow() {
	}

	public void onHide() {
	}
}
