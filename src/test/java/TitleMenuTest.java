import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * J3 (continue with no save), J4-J8 and the intro scroll, from the title's main menu (state 21,
 * menuState 2). The MIDlet's platformRequest and notifyDestroyed go through MIDletBridge to the
 * host (MicroEmulator); the host here is wrapped so that the URLs and the quit are recorded. The
 * quit is not passed on to the host, so that the later tests of this JVM still have the game: they
 * register its context again and start its loop again.
 */
public class TitleMenuTest {
    static final int NEW_GAME = 0, CONTINUE = 1, MUSIC = 2, HELP = 3, ABOUT = 4, EXIT = 5, LINK = 6;

    /** The host as the game sees it: records platformRequest and notifyDestroyed. */
    static class RecordingHost implements MicroEmulator {
        final MicroEmulator host;
        final Vector urls = new Vector();
        int quits = 0;
        MIDletContext quitContext;

        RecordingHost(MicroEmulator host) {
            this.host = host;
        }

        public boolean platformRequest(String url) {
            urls.addElement(url);
            return host.platformRequest(url);
        }

        public void notifyDestroyed(MIDletContext context) {
            quits++;
            quitContext = context;
        }

        public RecordStoreManager getRecordStoreManager() {
            return host.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return host.getLauncher();
        }

        public String getAppProperty(String key) {
            return host.getAppProperty(key);
        }

        public InputStream getResourceAsStream(String name) {
            return host.getResourceAsStream(name);
        }

        /** Follows notifyDestroyed; MIDletBridge then drops the context, which the next test restores. */
        public void destroyMIDletContext(MIDletContext context) {
        }

        public int checkPermission(String permission) {
            return host.checkPermission(permission);
        }
    }

    static RecordingHost host;
    String[] exitImages, exitUrls, exitTexts;

    static Sound sound() {
        return BattleScreen.sound;
    }

    static boolean playing(int track) {
        Player player = sound().player;
        return player != null && player.getState() == Player.STARTED && sound().track == track;
    }

    static MenuScreen menu() {
        return MenuScreen.instance;
    }

    static boolean atMenu() {
        return GameDriver.screen.currentScreen instanceof MenuScreen && BattleScreen.screenState == 21
                && menu() != null && menu().menuState == 2;
    }

    @Before
    public void toTheMenu() {
        if (host == null) {
            GameDriver.toTitleMenu();
            host = new RecordingHost(MIDletBridge.getMicroEmulator());
            MIDletBridge.setMicroEmulator(host);
        }
        GameScreen screen = GameDriver.screen;
        // a screen change still running (it clears pendingAction when it ends)
        GameDriver.waitFor("the last screen change", () -> screen.pendingAction == -1);
        boolean quit = !screen.gameThread.isAlive();
        if (quit) {
            // the previous test quit the game
            MIDletBridge.registerMIDletContext(host.quitContext);
            screen.resume();
            screen.gameThread = new Thread(screen);
            screen.gameThread.start();
        }
        if (quit || !atMenu()) {
            // the way the in-game exit goes back to the title's menu (and its music, which the
            // host closed at the quit)
            screen.nextScreenState = 21;
            screen.pendingAction = 1;
            GameDriver.waitFor("the main menu", () -> screen.pendingAction == -1 && atMenu());
        }
        host.urls.removeAllElements();
        host.quits = 0;
        exitImages = MenuScreen.storyImages;
        exitUrls = MenuScreen.storyUrls;
        exitTexts = MenuScreen.storyTexts;
    }

    @After
    public void restoreExitData() {
        MenuScreen.storyImages = exitImages;
        MenuScreen.storyUrls = exitUrls;
        MenuScreen.storyTexts = exitTexts;
    }

    /** Moves to a menu item with the down key, as a player does, and selects it with fire. */
    static void select(int item, int key) {
        for (int i = 0; i < 7 && menu().menuIndex != item; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(item, menu().menuIndex);
        GameDriver.press(key);
    }

    /**
     * A key that quits: the host drops the MIDlet's context at the quit, so the release goes to
     * the display that took the press.
     */
    static void pressToQuit(int key) {
        DisplayAccess display = GameDriver.display();
        display.keyPressed(key);
        GameDriver.pause(150);
        display.keyReleased(key);
        waitForQuit();
    }

    static void waitForQuit() {
        GameDriver.waitFor("the quit", () -> host.quits == 1 && !GameDriver.screen.gameThread.isAlive(), 5000);
    }

    /** J4: -6 at the music question turns music on (track 1 in the menus); -7, -5 and 5 leave it off. */
    @Test
    public void musicQuestionTurnsMusicOnWithLeftSoftAndLeavesItOffWithTheOtherKeys() {
        int[] keys = {GameDriver.LEFT_SOFT, GameDriver.RIGHT_SOFT, GameDriver.LEFT_SOFT, GameDriver.FIRE, 53};
        for (int i = 0; i < keys.length; i++) {
            boolean on = keys[i] == GameDriver.LEFT_SOFT;
            // the question again, as StartScreen asks it after the logos
            GameDriver.screen.nextScreenState = 0;
            GameDriver.screen.pendingAction = 1;
            GameDriver.waitFor("the music question", () -> BattleScreen.screenState == 0);
            GameDriver.press(keys[i]);
            GameDriver.waitFor("the title", () -> BattleScreen.screenState == 21 && menu().menuState == 1, 20000);
            assertEquals("key " + keys[i], on, BattleScreen.soundOn);
            if (on) {
                assertTrue("key " + keys[i], playing(1));
            } else {
                assertNull("key " + keys[i], sound().player);
            }
        }
    }

    /** J4: the music options (item 2, state 80) toggle music with fire, right and left, and go back. */
    @Test
    public void musicOptionsToggleTheMusicAndGoBack() {
        select(MUSIC, GameDriver.FIRE);
        assertEquals(80, BattleScreen.screenState);
        boolean on = BattleScreen.soundOn;
        int[] toggles = {GameDriver.FIRE, GameDriver.RIGHT, GameDriver.LEFT, 53};
        for (int i = 0; i < toggles.length; i++) {
            GameDriver.press(toggles[i]);
            on = !on;
            assertEquals("key " + toggles[i], on, BattleScreen.soundOn);
            if (on) {
                assertTrue("key " + toggles[i], playing(1));
            } else {
                assertNull("key " + toggles[i], sound().player);
            }
        }
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("right on the back row changes nothing", on, BattleScreen.soundOn);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(21, BattleScreen.screenState);
        assertTrue(atMenu());

        select(MUSIC, GameDriver.LEFT_SOFT);
        assertEquals(80, BattleScreen.screenState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, BattleScreen.screenState);
        assertEquals(on, BattleScreen.soundOn);
    }

    /** J5: help (item 3) grows its box, shows the help text without its first character, scrolls, closes. */
    @Test
    public void helpOpensScrollsAndCloses() {
        select(HELP, GameDriver.FIRE);
        assertEquals(78, BattleScreen.screenState);
        assertTrue(BattleScreen.message, BattleScreen.message.startsWith("游戏帮助"));
        GameDriver.waitFor("the grown box with its lines",
                () -> BattleScreen.growStep == 5 && MenuScreen.textLines != null);
        int lines = MenuScreen.textLines.length;
        assertTrue(lines > 1);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, MenuScreen.topLine);
        GameDriver.press(50);
        assertEquals(0, MenuScreen.topLine);
        GameDriver.press(GameDriver.UP);
        assertEquals("up at the top wraps to the end", lines - 1, MenuScreen.topLine);
        GameDriver.press(56);
        assertEquals(0, MenuScreen.topLine);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, BattleScreen.screenState);
        assertNull(BattleScreen.message);
        assertTrue(atMenu());
    }

    /** J5: about (item 4) shows /about without its first character and closes with 5. */
    @Test
    public void aboutOpensAndCloses() {
        select(ABOUT, GameDriver.FIRE);
        assertEquals(79, BattleScreen.screenState);
        assertTrue(BattleScreen.message, BattleScreen.message.startsWith("关于游戏"));
        GameDriver.waitFor("the about lines", () -> MenuScreen.textLines != null);
        GameDriver.press(53);
        assertEquals(21, BattleScreen.screenState);
        assertTrue(atMenu());
    }

    /** J6: the exit page shows an entry of /exiturl.txt; "go see" hands its URL to the host and quits. */
    @Test
    public void exitPageGoSeeOpensTheEntrysUrlAndQuits() {
        select(EXIT, GameDriver.FIRE);
        assertEquals(93, BattleScreen.screenState);
        MenuScreen page = menu();
        int entry = -1;
        for (int i = 0; i < MenuScreen.storyUrls.length; i++) {
            if (MenuScreen.storyUrls[i].equals(page.storyurl)) {
                entry = i;
            }
        }
        assertTrue(page.storyurl, entry >= 0);
        assertNotNull("the entry's image", page.storyImage);
        int offset = page.storyY;
        GameDriver.pause(300);
        assertTrue("the text scrolls", page.storyY < offset);
        pressToQuit(GameDriver.FIRE);
        assertEquals(1, host.urls.size());
        assertEquals(MenuScreen.storyUrls[entry], host.urls.elementAt(0));
    }

    /** J6: "exit" on the exit page quits without a URL. */
    @Test
    public void exitPageExitQuits() {
        select(EXIT, GameDriver.FIRE);
        assertEquals(93, BattleScreen.screenState);
        pressToQuit(GameDriver.RIGHT_SOFT);
        assertEquals(0, host.urls.size());
    }

    /** J6: with no exit entries (@count=0 gives empty lists) the exit item quits at once. */
    @Test
    public void exitWithNoExitDataQuitsAtOnce() {
        MenuScreen.storyImages = new String[0];
        MenuScreen.storyUrls = new String[0];
        MenuScreen.storyTexts = new String[0];
        for (int i = 0; i < 7 && menu().menuIndex != EXIT; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        pressToQuit(GameDriver.FIRE);
        assertEquals(21, BattleScreen.screenState);
        assertEquals(0, host.urls.size());
    }

    /** J7: tt's @needmore=1 adds item 6, which hands tt's @url to the host; the game goes on. */
    @Test
    public void linkItemOpensTtsUrl() {
        assertEquals(7, menu().menuCount);
        select(LINK, GameDriver.FIRE);
        assertEquals(1, host.urls.size());
        assertEquals("http://localhost/more", host.urls.elementAt(0));
        GameDriver.pause(200);
        assertTrue(GameDriver.screen.gameThread.isAlive());
        assertEquals(0, host.quits);
        assertTrue(atMenu());
        GameDriver.press(GameDriver.DOWN);
        assertEquals("the menu wraps after item 6", 0, menu().menuIndex);
    }

    /**
     * J8: when the host shows another screen (a call, say) the game gets hideNotify and the music
     * stops; back on the game, showNotify plays the menu track again, but only with music on. A
     * pause and start of the MIDlet does the same.
     */
    @Test
    public void hideStopsTheMusicAndShowResumesIt() throws Exception {
        if (!BattleScreen.soundOn) {
            select(MUSIC, GameDriver.FIRE);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        assertTrue(playing(1));
        Form call = new Form("call");
        GameDriver.display().setCurrent(call);
        GameDriver.waitFor("hideNotify", () -> GameDriver.screen.hidden);
        assertNull(sound().player);
        assertEquals(1, sound().track);
        GameDriver.display().setCurrent(GameDriver.screen);
        GameDriver.waitFor("showNotify", () -> !GameDriver.screen.hidden);
        GameDriver.pause(300);
        assertFalse(GameDriver.screen.hidden);
        assertTrue(playing(1));

        // the host pauses the MIDlet (the emulator's window minimized) and starts it again
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(GameDriver.screen.midlet);
        midlet.pauseApp();
        assertNull(sound().player);
        midlet.startApp();
        GameDriver.pause(300);
        assertFalse("the game runs on", GameDriver.screen.hidden);
        assertTrue(playing(1));
        int tick = MenuScreen.animTick;
        GameDriver.pause(200);
        assertTrue("the game runs on", MenuScreen.animTick != tick);

        select(MUSIC, GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(BattleScreen.soundOn);
        GameDriver.display().setCurrent(call);
        GameDriver.waitFor("hideNotify", () -> GameDriver.screen.hidden);
        GameDriver.display().setCurrent(GameDriver.screen);
        GameDriver.waitFor("showNotify", () -> !GameDriver.screen.hidden);
        GameDriver.pause(300);
        assertNull("music off stays off", sound().player);
    }

    /** J3: continue with no save in RMS leaves the menu as it is. */
    @Test
    public void continueWithNoSaveStaysOnTheMenu() {
        select(CONTINUE, GameDriver.FIRE);
        GameDriver.pause(300);
        assertTrue(atMenu());
        assertEquals(CONTINUE, menu().menuIndex);
        assertEquals(-1, GameDriver.screen.pendingAction);
    }

    /** New game (item 0): the intro scrolls, fire skips it, and its end (action 0) starts the game. */
    @Test
    public void introScrollsAndCanBeSkipped() {
        select(NEW_GAME, GameDriver.FIRE);
        assertEquals(77, BattleScreen.screenState);
        MenuScreen intro = menu();
        assertTrue(intro.introText, intro.introText.startsWith("很久很久以前"));
        GameDriver.waitFor("the intro lines", () -> MenuScreen.textLines != null);
        int y = menu().scrollY;
        GameDriver.pause(300);
        assertTrue("the intro scrolls", menu().scrollY < y);
        GameDriver.press(GameDriver.FIRE);
        // action 0 opens BattleScreen with onStart, which starts the new game on the map
        GameDriver.waitFor("the new game", () -> GameDriver.screen.currentScreen instanceof BattleScreen
                && BattleScreen.screenState == 2);
        assertEquals(0, GameDriver.screen.screenId);
        assertNull("the intro's end cleared its text", intro.introText);
    }
}
