import javax.microedition.lcdui.Graphics;

/**
 * A screen shown by GameScreen: it gets the paint, the tick of the game loop and the keys.
 * GameScreen calls onStart right after the screen becomes current (so it starts the screen),
 * onShow from showNotify and onHide from hideNotify.
 */
public interface Screen {
	public void paint(Graphics g);

	public void onTick();

	public void handleKey(int key);

	public void onKeyReleased(int key);

	public void release();

	public void onStart();

	public void onShow();

	public void onHide();
}
