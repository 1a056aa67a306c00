import javax.microedition.lcdui.Graphics;

/**
 * A screen shown by GameScreen: it gets the paint, the tick of the game loop and the keys.
 * GameScreen calls onLeave right after the screen becomes current (so it starts the screen),
 * onPause from showNotify and onEnter from hideNotify.
 */
public interface Screen {
	public void paint(Graphics g);

	public void onTick();

	public void handleKey(int key);

	public void onKeyReleased(int key);

	public void release();

	public void onLeave();

	public void onPause();

	public void onEnter();
}
