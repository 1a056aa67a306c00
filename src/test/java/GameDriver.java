import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs GameMidlet in MicroEmulator, headless and inside the test JVM (each test class gets a
 * JVM of its own), and presses its keys the way the emulator's keypad does.
 */
class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameScreen screen;

    static void start() {
        Thread emulator = new Thread(() -> Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"}));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the game canvas", () -> BattleScreen.canvas != null && BattleScreen.canvas.currentScreen != null);
        screen = BattleScreen.canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(screen.midlet).getDisplayAccess();
    }

    /**
     * One key press and release. The game screens read the key on the game loop's next frame, so
     * it is held until the loop has run a whole frame after the one the press may have come in: a
     * loop held up (by a player starting on a host without sound, say) would miss a shorter press.
     */
    static void press(int key) {
        int tick = screen.tickCount;
        display().keyPressed(key);
        pause(150);
        waitFor("a frame with the key", () -> (screen.tickCount - tick + 1001) % 1001 >= 3
                || screen.hidden || !screen.gameThread.isAlive());
        display().keyReleased(key);
        pause(150);
    }

    /** Holds a key down for the given time, as a player walking does. */
    static void hold(int key, long millis) {
        display().keyPressed(key);
        pause(millis);
        display().keyReleased(key);
        pause(150);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState "
                        + BattleScreen.screenState + ")");
            }
            pause(50);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** From the start to the title's main menu: no music, the loading bar, any key at the title. */
    static void toTitleMenu() {
        start();
        waitFor("the music question", () -> screen.currentScreen instanceof MenuScreen && BattleScreen.screenState == 0);
        press(RIGHT_SOFT);
        waitFor("the title", () -> BattleScreen.screenState == 21 && MenuScreen.instance.menuState == 1, 60000);
        press(FIRE);
        waitFor("the main menu", () -> MenuScreen.instance.menuState == 2);
    }

    /** Title menu item 0, then the intro skipped with fire: the new game's first map follows. */
    static void newGameFromTheTitle() {
        toTitleMenu();
        press(FIRE);
        waitFor("the intro", () -> BattleScreen.screenState == 77);
        press(FIRE);
    }

    /** Runs a setup step while the game loop stands still, so that it never sees it half done. */
    static void paused(Runnable setup) {
        screen.hidden = true;
        pause(200);
        try {
            setup.run();
        } finally {
            screen.hidden = false;
        }
        pause(200);
    }

    /** Paints the screen once as the display does; a fault in the drawing throws here. */
    static void paint() {
        paused(() -> screen.paint(Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics()));
    }

    /** Paints the screen once as paint() does and returns the strings drawn, each as "x text". */
    static List<String> drawnTexts() {
        List<String> texts = new ArrayList<>();
        J2SEMutableImage image = new J2SEMutableImage(screen.getWidth(), screen.getHeight());
        Graphics2D g2 = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        g2.setClip(0, 0, screen.getWidth(), screen.getHeight());
        paused(() -> screen.paint(new J2SEDisplayGraphics(g2, image) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(x + " " + s);
                super.drawString(s, x, y, anchor);
            }
        }));
        return texts;
    }

    /** Holds a key as a walking player does until the condition holds, then lets go. */
    static void walkUntil(int key, String what, BooleanSupplier condition) {
        display().keyPressed(key);
        try {
            waitFor(what, condition, 15000);
        } finally {
            display().keyReleased(key);
        }
        pause(150);
    }
}
