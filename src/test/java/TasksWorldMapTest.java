import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * J23 tasks and J24 world map. On map 1, 小青 (man 3 at 240,208) gives 寻剑 (task 0, main) and
 * 收集草药 (task 100, collection) and unlocks the scenes 青石村 and 后山 (script 1004); talked to
 * again she completes 寻剑 (100 reputation) and unlocks 村东 (script 1005). /option/task.txt,
 * /task/<id>, /option/bigWorldMap.txt (scene 1 is map 2, scene 2 is map 1 at 256,64 facing left).
 */
public class TasksWorldMapTest {
    static final int KEY_2 = 50, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    static final int MENU_TASKS = 4, MENU_WORLD_MAP = 5;

    static BattleScreen game() {
        return BattleScreen.instance;
    }

    static BattleUnit hero() {
        return game().player;
    }

    static boolean started;

    /**
     * A new game on map 1 (main menu item 0, the intro skipped). Later tests of this JVM start
     * again the way the intro's end does, after dropping the tasks and marked scripts the
     * previous test left (onStart keeps them, as it keeps the bag; it closes the scenes).
     */
    static void newGame() {
        if (!started) {
            started = true;
            GameDriver.newGameFromTheTitle();
        } else {
            game().mainTasks.removeAllElements();
            game().sideTasks.removeAllElements();
            game().doneScripts = "";
            BattleScreen.history.removeAllElements();
            BattleScreen.screenState = 77;
            GameDriver.screen.pendingAction = 0;
        }
        GameDriver.waitFor("the first map", () -> GameDriver.screen.currentScreen instanceof BattleScreen
                && GameDriver.screen.pendingAction == -1 && BattleScreen.screenState == 2
                && game().currentMap == 1);
    }

    static void walkUntil(int key, String what, BooleanSupplier condition) {
        GameDriver.display().keyPressed(key);
        try {
            GameDriver.waitFor(what, condition, 15000);
        } finally {
            GameDriver.display().keyReleased(key);
        }
        GameDriver.pause(150);
    }

    static boolean facing(String sid) {
        Vector script = game().currentScript;
        return script != null && sid.equals(script.elementAt(0));
    }

    /** From the start (80,80) right past the pond, down to 小青's row, right until she is within reach. */
    static void walkToXiaoqing() {
        walkUntil(GameDriver.RIGHT, "the pond's right side", () -> hero().x >= 124);
        walkUntil(GameDriver.DOWN, "小青's row", () -> hero().y >= 208);
        walkUntil(GameDriver.RIGHT, "小青 within reach", () -> facing("1004") || facing("1005"));
    }

    /** 5 beside her runs her script; fire turns the talk's pages; the notices close by themselves. */
    static void talk(String sid) {
        GameDriver.waitFor("script " + sid + " within reach", () -> facing(sid));
        GameDriver.press(KEY_5);
        GameDriver.waitFor("the end of script " + sid, () -> {
            if (BattleScreen.screenState == 3) {
                GameDriver.press(GameDriver.FIRE);
            }
            return BattleScreen.screenState == 2 && BattleScreen.activeCommand == null
                    && game().doneScripts.indexOf("*" + sid + "&") != -1;
        });
    }

    static Effect task(Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (((Effect) list.elementAt(i)).id == id) {
                return (Effect) list.elementAt(i);
            }
        }
        return null;
    }

    /** The left soft key opens the game menu; down to the item; 5 opens it. */
    static void openMenuItem(int index) {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the game menu", () -> BattleScreen.screenState == 21);
        for (int i = 0; i < index; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(KEY_5);
    }

    /** From the task categories (38), down to a category and 5: its list, cursor on the first. */
    static void openCategory(int page, int state) {
        for (int i = 0; i < page; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(KEY_5);
        GameDriver.waitFor("list " + state, () -> BattleScreen.screenState == state);
    }

    static Vector listShown() {
        return BattleScreen.screenState == 39 ? game().mainTasks : game().filterTasks(BattleScreen.screenState);
    }

    @Test
    public void anAcceptedTaskIsListedWithItsTextAndMarkedWhenItsScriptCompletesIt() {
        newGame();
        walkToXiaoqing();
        int reputation = game().reputation;
        talk("1004");
        // It also opened the world map's 青石村 and 后山 (command 92); 村东 waits.
        assertTrue(BattleScreen.sceneUnlocked[0] && BattleScreen.sceneUnlocked[1]);
        assertFalse(BattleScreen.sceneUnlocked[2]);
        Effect sword = task(game().mainTasks, 0);
        assertFalse(sword.completed);
        assertTrue(task(game().sideTasks, 100) != null);

        openMenuItem(MENU_TASKS);
        GameDriver.waitFor("the task categories", () -> BattleScreen.screenState == 38);
        openCategory(0, 39);
        assertEquals(1, listShown().size());
        assertEquals("寻剑", Effect.nameOf(((Effect) listShown().elementAt(0)).id, game()));
        // 5 opens its text from /task/0, without the first character; right scrolls a line.
        GameDriver.press(KEY_5);
        GameDriver.waitFor("the task text", () -> BattleScreen.screenState == 41 && CharacterScreen.lines != null);
        assertTrue(CharacterScreen.lines[0], CharacterScreen.lines[0].startsWith("村长说后山的山洞里"));
        assertTrue(CharacterScreen.lines.length > 1);
        GameDriver.press(KEY_6);
        assertEquals(1, CharacterScreen.lineOffset);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(39, BattleScreen.screenState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(38, BattleScreen.screenState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(21, BattleScreen.screenState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);

        // Her next script completes it: marked (the badge) and its 100 reputation paid.
        talk("1005");
        assertTrue(sword.completed);
        assertTrue(sword.updated);
        assertEquals(reputation + 100, game().reputation);
        assertTrue(BattleScreen.sceneUnlocked[2]);
        openMenuItem(MENU_TASKS);
        GameDriver.waitFor("the task categories", () -> BattleScreen.screenState == 38);
        openCategory(0, 39);
        assertTrue(((Effect) listShown().elementAt(0)).updated);
    }

    @Test
    public void theWorldMapListsTheUnlockedScenesAndTravelsToTheChosenOne() {
        newGame();
        // As 小青's scripts leave it (the first test plays them): 青石村 and 村东 open, 后山 not.
        BattleScreen.sceneUnlocked[0] = true;
        BattleScreen.sceneUnlocked[2] = true;
        openMenuItem(MENU_WORLD_MAP);
        GameDriver.waitFor("the world map", () -> BattleScreen.screenState == 72);
        assertEquals("the cursor starts on the hero's map", 0, Game.current.cursor);
        GameDriver.press(KEY_8);
        assertEquals("the locked 后山 is passed over", 2, Game.current.cursor);
        // 5 asks "是否前往村东？"; 5 again, once the prompt has faded in, travels.
        GameDriver.press(KEY_5);
        assertEquals(8, BattleScreen.screenState);
        GameDriver.waitFor("the prompt", BattleScreen::isFadeComplete);
        GameDriver.press(KEY_5);
        GameDriver.waitFor("map 1 at 村东", () -> BattleScreen.screenState == 2 && Game.result == 1);
        assertEquals(1, game().currentMap);
        assertEquals(256, hero().x);
        assertEquals(64, hero().y);
        assertEquals(-1, hero().direction);
    }

    /** The category menu (38) reads 主线, 收集, 战争, 历史, 取消; ids 100+, 200+, 300+ split the rest. */
    @Test
    public void aTasksIdDecidesItsListAndItsText() {
        newGame();
        game().sideTasks.addElement(new Effect(game(), 300));
        game().sideTasks.addElement(new Effect(game(), 200));
        game().sideTasks.addElement(new Effect(game(), 100));
        openMenuItem(MENU_TASKS);
        GameDriver.waitFor("the task categories", () -> BattleScreen.screenState == 38);
        // No main task: the list is empty and 5 opens nothing.
        openCategory(0, 39);
        assertEquals(0, listShown().size());
        GameDriver.press(KEY_5);
        assertEquals(39, BattleScreen.screenState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // The third row is war (107), the fourth history (106).
        openCategory(2, 107);
        assertEquals(1, listShown().size());
        assertEquals(300, ((Effect) listShown().elementAt(0)).id);
        GameDriver.press(KEY_5);
        GameDriver.waitFor("the task text", () -> BattleScreen.screenState == 41 && CharacterScreen.lines != null);
        assertTrue("/task/300, not /task/0", CharacterScreen.lines[0].startsWith("山贼又来袭击村子了"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        openCategory(1, 106);
        assertEquals(1, listShown().size());
        assertEquals(200, ((Effect) listShown().elementAt(0)).id);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(KEY_2);
        GameDriver.press(KEY_2);
        openCategory(0, 105);
        assertEquals(1, listShown().size());
        assertEquals(100, ((Effect) listShown().elementAt(0)).id);
    }

    @Test
    public void theWorldMapWithNoSceneOpenTravelsNowhereAndBackLeavesIt() {
        newGame();
        openMenuItem(MENU_WORLD_MAP);
        GameDriver.waitFor("the world map", () -> BattleScreen.screenState == 72);
        assertEquals(-1, Game.current.cursor);
        GameDriver.press(KEY_8);
        GameDriver.press(KEY_5);
        assertEquals("no prompt", 72, BattleScreen.screenState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the game menu", () -> BattleScreen.screenState == 21);
        assertEquals(-1, Game.result);

        // With a scene open, -7 on the prompt keeps the world map; -7 there goes back.
        BattleScreen.sceneUnlocked[1] = true;
        GameDriver.press(KEY_5);
        GameDriver.waitFor("the world map", () -> BattleScreen.screenState == 72);
        assertEquals(1, Game.current.cursor);
        GameDriver.press(KEY_5);
        GameDriver.waitFor("the prompt", () -> BattleScreen.screenState == 8 && BattleScreen.isFadeComplete());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(72, BattleScreen.screenState);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the game menu", () -> BattleScreen.screenState == 21);
        assertEquals(1, game().currentMap);
        assertEquals(80, hero().x);
    }
}
