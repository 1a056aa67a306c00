/*
 * Runs the game as a full-screen canvas that owns one active Screen and a thread ticking about
 * every 40 ms. Each frame repaints, then updateFrame() handles any queued pendingAction by
 * swapping currentScreen and ticks the screen. Key, paint and visibility events are forwarded to
 * currentScreen, and the static BattleScreen.canvas lets other classes reach readResourceText().
 * Clearing running ends the loop and destroys the MIDlet.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements Runnable
{
	GameMidlet midlet;

	public long tick = 0L;
	public byte stateFlag = 1;
	private boolean running = true;
	Screen currentScreen;
	public static Font font;
	public byte screenId;
	public Thread gameThread;
	public byte pendingAction = -1;

	int nextScreenState = -1;
	int frameDelay = 40;
	static int loadState = 0;
	public static int tickerX = 0;

	static boolean showMarkers = false;
	boolean hidden = false;


	/**
	 * Order matters: BattleScreen.canvas and BattleScreen.sound are set before the thread starts,
	 * and the first screen is ready before the first frame.
	 */
	public GameScreen(GameMidlet midlet)
	{
		new GameDataLoader(this).loadGameConfig();
		new ResultScreen(null, this).init();
		BattleScreen.canvas = this;
		setFullScreenMode(true);
		this.midlet = midlet;
		initFirstScreen();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		gameThread = new Thread(this);
		BattleScreen.sound = new Sound(this);
		gameThread.start();
	}

	protected void paint(Graphics g)
	{
		g.setFont(font);
		currentScreen.paint(g);
	}

	public void run()
	{
		// Read once, so later writes to frameDelay do not change the pacing.
		int delay = frameDelay;

		while (running)
		{
			// While hidden, the loop only sleeps; it neither paints nor updates.
			if (hidden)
			{
				try { Thread.sleep(delay); } catch (InterruptedException ie) { }
				continue;
			}
			long frameStart = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			updateFrame();

			long elapsed = System.currentTimeMillis() - frameStart;

			// A 15 ms frame sleeps 25 ms to fill 40; a frame of 40 ms or more does not sleep.
			if (elapsed < delay)
			{
				try
				{
					Thread.sleep(delay - elapsed);
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
		// Reached only after pause() clears running; resume() sets the flag but starts no new
		// thread.
		quitGame();
	}

	int tickCount=0;
	void updateFrame()
	{
		// Counts 0 through 1000, then wraps to 0 on the next frame.
		if(tickCount<1000){
			tickCount++;
		}else{
			tickCount=0;
		}
		frameDelay = 40;

		if (pendingAction != -1) {
			switch (pendingAction) {
				case 0:
				case 10:
					openBattleScreen();
					break;
				case 1:
					openMainScreen();
					break;
				case 5:
					openMainScreen();
					break;
				case 9:
					openNameForm();
					break;
			}
			// Each action runs once. It is cleared only after the switch because openBattleScreen()
			// still reads it, and unlisted codes are dropped.
			pendingAction = -1;
		}

		// Screen 9 is the settings form shown in place of this canvas, so no screen tick runs.
		if (screenId != 9)
		{
			currentScreen.onTick();
		}
	}

	/**
	 * Releases the old screen first; nextScreenState picks the menu mode, and any other value,
	 * such as -1, only calls onStart().
	 */
	void openMainScreen()
	{
		if (currentScreen != null)
		{
			currentScreen.release();
		}
		screenId = 1;
		currentScreen = MenuScreen.getInstance(this);

		switch (nextScreenState)
		{
		case 0:
			((MenuScreen) currentScreen).showSoundPrompt();
			break;
		case 21:
			((MenuScreen) currentScreen).showMenu();
			break;
		case 82:
			((MenuScreen) currentScreen).startCredits();
			break;
		case 81:
			((MenuScreen) currentScreen).startScroll();
		}
		currentScreen.onStart();
	}

	protected void keyPressed(int keyCode)
	{
		currentScreen.handleKey(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		currentScreen.onKeyReleased(keyCode);
	}

	static String gameName = "";

	/**
	 * Reads the resource in 1024-byte chunks and decodes it as UTF-8; a missing resource or any
	 * exception yields "".
	 */
	public String readResourceText(String path)
	{
	    String text = "";
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bytes);
	    byte[] buf = new byte[1024];
	    try
	    {
	      InputStream ins = getClass().getResourceAsStream(path);
	      if (ins != null)
	      {
	        int len = 0;
	        // The loop also ends if read() returns 0.
	        while ((len = ins.read(buf)) > 0) {
	          dos.write(buf, 0, len);
	        }
	        byte[] data = bytes.toByteArray();
	        text = new String(data, "UTF-8");
	        ins.close();
	      }
	      dos.close();
	      bytes.close();
	      dos = null;
	      bytes = null;
	      buf = null;
	      path = null;
	    }
	    catch (Exception e)
	    {
	      System.out.println("getTextByUTF Error:" + e.toString());
	    } finally {
	      dos = null;
	      bytes = null;
	      buf = null;
	      path = null;
	    }
	    System.gc();
	    return text;
	}
	void openBattleScreen()
	{

		if (currentScreen != null)
		{
			currentScreen.release();
		}
		screenId = 0;
		currentScreen = BattleScreen.getInstance(this);

		switch (pendingAction)
		{
		// Only action 0 calls onStart(); action 10 opens the same screen without it.
		case 0:
			currentScreen.onStart();
			break;
		}
	}
	private void initFirstScreen()
	{
		currentScreen = StartScreen.create(this);
		currentScreen.onStart();
	}
	int scrollX = 0;
	int scrollY = 0;

	int cursorX = 0;
	int cursorY = 0;
public static String tickerText = " ";


/**
 * Hands the display to the settings form, so this canvas stops being shown.
 */
void openNameForm(){
	screenId = 9;
	SettingsMenu settings = SettingsMenu.getInstance(this);
	settings.showMenu();
	midlet.display.setCurrent(settings.form);
}
	String[] logoPaths;


static boolean needMore = false;
static boolean debug = false;
static String moreUrl = "";

public void resume()
{
	running = true;
}

public void pause()
{
	running = false;
}

public void quitGame()
{
	try
	{
		midlet.notifyDestroyed();
	}
	catch (Exception ex)
	{
	}
}

public void showNotify()
{
	// Clearing hidden resumes the frame loop; onShow() lets the screen restore itself.
	hidden = false;

	if (BattleScreen.soundOn)
	{
		BattleScreen.sound.play(-1);
	}
	currentScreen.onShow();
}

public void hideNotify()
{
	hidden = true;

	if (BattleScreen.soundOn)
	{
		BattleScreen.sound.stop();
	}
	currentScreen.onHide();
}
}
