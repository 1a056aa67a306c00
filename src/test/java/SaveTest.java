import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * J25, J3: 游戏存储 in the game menu asks to confirm and writes the game to the record store
 * (tt's @gamename + "Game", in memory here); Continue on the title menu (item 1) loads it through
 * loadGame and GameLoader: map, place and facing, party, bag, gold, reputation, tasks and the
 * script state come back as they were saved.
 */
public class SaveTest {
    static BattleScreen game() {
        return BattleScreen.instance;
    }

    static BattleUnit hero() {
        return game().player;
    }

    /**
     * A new game on the first map with no save in the store. The tests of this class share one
     * JVM, so a later test quits the earlier game to the title first.
     */
    static void newGame() throws Exception {
        if (GameDriver.screen == null) {
            GameDriver.toTitleMenu();
        } else {
            backToTheMap();
            quitToTheTitle();
            while (MenuScreen.instance.menuIndex != 0) {
                GameDriver.press(GameDriver.UP);
            }
        }
        RecordStore.deleteRecordStore(GameScreen.gameName + "Game");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the intro", () -> BattleScreen.screenState == 77);
        GameDriver.press(GameDriver.FIRE);
        onTheMap("the first map");
    }

    static void onTheMap(String what) {
        GameDriver.waitFor(what, () -> GameDriver.screen.currentScreen instanceof BattleScreen
                && BattleScreen.screenState == 2);
    }

    /** The left soft key opens the game menu; the cursor is moved onto the named entry; fire. */
    static void menuItem(String name) {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the game menu", () -> BattleScreen.screenState == 21 && game().menuItems != null);
        int index = -1;
        for (int i = 0; i < game().menuItems.length; i++) {
            if (game().menuItems[i].equals(name)) {
                index = i;
            }
        }
        assertTrue(name + " in the game menu", index >= 0);
        while (game().selectedIndex != index) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /** Fire on a yes/no box once its fade has ended (keys are dropped during the fade). */
    static void confirm(String question) {
        GameDriver.waitFor(question, () -> BattleScreen.screenState == 8 && question.equals(BattleScreen.message));
        GameDriver.waitFor("the box", () -> BattleScreen.isFadeComplete());
        GameDriver.press(GameDriver.FIRE);
    }

    /** 游戏存储, confirmed, up to its message; the message is left to close by itself. */
    static void saveThroughTheMenu() {
        menuItem("游戏存储");
        confirm("存储游戏将会覆盖之前的进度，是否确定？");
        GameDriver.waitFor("存储完毕", () -> BattleScreen.screenState == 7 && "存储完毕".equals(BattleScreen.message));
        GameDriver.waitFor("the game menu again", () -> BattleScreen.screenState == 21);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        onTheMap("the map after saving");
    }

    /** Presses the right soft key until the menus are left for the map. */
    static void backToTheMap() {
        for (int i = 0; i < 10 && BattleScreen.screenState != 2; i++) {
            GameDriver.waitFor("a menu", () -> BattleScreen.screenState != 7 && BattleScreen.screenState != 8);
            if (BattleScreen.screenState != 2) {
                GameDriver.press(GameDriver.RIGHT_SOFT);
            }
        }
        onTheMap("the map");
    }

    /** 退出游戏, confirmed, to the title's main menu. */
    static void quitToTheTitle() {
        menuItem("退出游戏");
        confirm("是否确定退出游戏？");
        GameDriver.waitFor("the title menu", () -> GameDriver.screen.currentScreen instanceof MenuScreen
                && MenuScreen.instance.menuState == 2);
    }

    /** Continue (title menu item 1), back on the map. */
    static void continueFromTheTitle() {
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, MenuScreen.instance.menuIndex);
        GameDriver.press(GameDriver.FIRE);
        onTheMap("the saved map");
    }

    /** The records of the save store, the count MenuScreen.hasGame tests. */
    static int records() {
        try {
            RecordStore store = RecordStore.openRecordStore(GameScreen.gameName + "Game", true);
            int n = store.getNumRecords();
            store.closeRecordStore();
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Everything the save should hold, written the same way for both sides of the comparison. */
    static byte[] snapshot() throws IOException {
        BattleScreen g = game();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(g.currentMap);
        out.writeInt(hero().x);
        out.writeInt(hero().y);
        out.writeInt(hero().direction);
        out.writeLong(BattleScreen.gold);
        out.writeInt(BattleScreen.reputation);
        ResultScreen.writeInts(out, g.seenSpecies);
        ResultScreen.writeBooleans(out, BattleScreen.magicFlags);
        ResultScreen.writeBooleans(out, BattleScreen.sceneUnlocked);
        ResultScreen.writeBooleans(out, BattleScreen.unlockedSlots);
        out.writeUTF(g.doneScripts);
        ResultScreen.writeStrings(out, g.openedChests);
        ResultScreen.writeStrings(out, g.hiddenNpcIds);
        ResultScreen.writeStrings(out, g.hiddenMapNpcs);
        ResultScreen.writeTasks(out, g.mainTasks);
        ResultScreen.writeTasks(out, g.sideTasks);
        out.writeInt(g.party.size());
        for (int i = 0; i < g.party.size(); i++) {
            Combatant unit = (Combatant) g.party.elementAt(i);
            ResultScreen.writeUnit(out, unit);
            out.writeInt(unit.maxHp);
            out.writeInt(unit.attack);
            out.writeInt(unit.defense);
        }
        for (int i = 0; i < BattleScreen.bag.length; i++) {
            Vector group = BattleScreen.bag[i];
            out.writeInt(group.size());
            for (int j = 0; j < group.size(); j++) {
                ResultScreen.writeItem(out, (Item) group.elementAt(j));
            }
        }
        return bytes.toByteArray();
    }

    static int count(int itemId) {
        Vector bag = game().itemsOfType(Item.groupOf(itemId));
        int n = 0;
        for (int i = 0; i < bag.size(); i++) {
            if (((Item) bag.elementAt(i)).id == itemId) {
                n += ((Item) bag.elementAt(i)).count;
            }
        }
        return n;
    }

    static boolean chestOnTheMap(int id) {
        for (int i = 0; i < game().chests.size(); i++) {
            if (((Spark) game().chests.elementAt(i)).id == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void whatIsSavedThroughTheMenuComesBackWithContinue() throws Exception {
        newGame();
        assertEquals(0, records());
        // Play: to the chest at 48,144 and open it with a key (item 1 into the bag).
        GameDriver.walkUntil(GameDriver.LEFT, "the chest's column", () -> hero().x <= 64);
        GameDriver.walkUntil(GameDriver.DOWN, "the chest's row", () -> hero().y >= 150);
        int keys = count(9);
        int pills = count(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the chest to open", () -> !chestOnTheMap(1));
        GameDriver.walkUntil(GameDriver.RIGHT, "a step to the right", () -> hero().x >= 100);
        // Gold, a task (its message read), and the rest of a played game, through the game's own
        // methods: a second, equipped and skilled unit, reputation, script marks and flags.
        BattleScreen.gold += 1234;
        BattleScreen.reputation = 17;
        game().handleTaskAccept(new Actor2(21, 1));
        GameDriver.waitFor("the task message", () -> BattleScreen.screenState == 7);
        GameDriver.press(GameDriver.FIRE);
        onTheMap("the map after the task");
        Combatant unit = new Combatant(game(), 1);
        Combatant.setLevel(unit, 9);
        Combatant.setSkill(unit, 3, 1);
        unit.label = "阿福";
        game().party.addElement(unit);
        Item sword = game().newItem(100);
        sword.forged.addElement(game().newItem(400));
        game().addItem(sword);
        assertTrue(game().equipItem(unit, sword));
        unit.hp = unit.maxHp / 2;
        game().doneScripts += "*1001&";
        game().hiddenNpcIds.addElement("5");
        game().hiddenMapNpcs.addElement("1&2");
        game().markSeen(40);
        BattleScreen.sceneUnlocked[BattleScreen.sceneUnlocked.length - 1] = true;
        BattleScreen.magicFlags[0] = true;

        saveThroughTheMenu();
        assertEquals(1, records());
        byte[] saved = snapshot();
        assertEquals(pills + 1, count(1));
        assertEquals(keys - 1, count(9));

        // Afterwards the game moves on, and the title is reached as on a fresh start (magicFlags
        // is only allocated by a new game).
        GameDriver.walkUntil(GameDriver.UP, "a step up", () -> hero().y <= 120);
        BattleScreen.gold = 0;
        game().party.removeElement(unit);
        game().itemsOfType(0).removeAllElements();
        game().mainTasks.removeAllElements();
        game().doneScripts = "";
        game().openedChests.removeAllElements();
        quitToTheTitle();
        BattleScreen.magicFlags = null;
        BattleScreen.sceneUnlocked = new boolean[BattleScreen.sceneUnlocked.length];
        continueFromTheTitle();

        assertArrayEquals(saved, snapshot());
        assertEquals(1, game().currentMap);
        assertEquals(pills + 1, count(1));
        assertFalse(chestOnTheMap(1));
        Combatant back = (Combatant) game().party.lastElement();
        assertEquals(9, back.level);
        assertEquals("阿福", back.label);
        assertNotNull(back.primaryGear);
        assertEquals(100, back.primaryGear.id);
        assertEquals(400, ((Item) back.primaryGear.forged.elementAt(0)).id);
        assertEquals(1, ((Effect) game().mainTasks.elementAt(0)).id);
        assertTrue(game().isNpcHidden(5));
        assertTrue(game().isNpcHiddenOnMap(1, 2));
    }

    @Test
    public void theAutomaticSavesWriteTheOneRecordAndLoadingKeepsWhatTheRunningGameNeeds() throws Exception {
        newGame();
        assertEquals(0, records());
        int units = game().party.size();
        // 炼化 (refine) a second unit from 我的队伍: it leaves the party and the game is saved.
        Combatant refined = new Combatant(game(), 1);
        Combatant.setLevel(refined, 5);
        game().party.addElement(refined);
        menuItem("我的队伍");
        GameDriver.waitFor("the party", () -> BattleScreen.screenState == 22);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, game().selectedIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the unit's options", () -> BattleScreen.screenState == 23);
        while (!game().contextItems[game().infoScroll].equals("炼化")) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the refine question", () -> BattleScreen.screenState == 8);
        GameDriver.waitFor("the box", () -> BattleScreen.isFadeComplete());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the refine save", () -> records() == 1);
        assertEquals(units, game().party.size());
        backToTheMap();

        // What else a running game holds: a fallen unit, a unit in reserve, a follower, flying.
        Combatant lead = (Combatant) game().party.elementAt(0);
        Combatant fallen = new Combatant(game(), 1);
        Combatant.setLevel(fallen, 3);
        fallen.alive = false;
        fallen.hp = 0;
        game().party.addElement(fallen);
        Combatant reserve = new Combatant(game(), 2);
        Combatant.setLevel(reserve, 4);
        game().reserveUnits.addElement(reserve);
        game().addFollower(3, hero().x, hero().y, 0, 0);
        game().flying = true;
        // Command 68 logs "index*pairs" and changes that monster's drop list.
        int[][] drops = Combatant.monsters[1].drops;
        game().dropChanges.addElement("1*3&5,7&2");
        game().parseDrops(1, "3&5,7&2");
        int leadHp = lead.hp;
        // Script command 91 saves over the one record and says so.
        game().runCommand(new Actor2(91, 0));
        GameDriver.waitFor("the auto-save message", () -> BattleScreen.screenState == 7
                && "自动保存进度完毕！".equals(BattleScreen.message));
        assertEquals(1, records());
        GameDriver.press(GameDriver.FIRE);
        onTheMap("the map after the auto-save");

        game().party.removeElement(fallen);
        game().reserveUnits.removeAllElements();
        game().followers.removeAllElements();
        game().flying = false;
        quitToTheTitle();
        // As on a fresh start: no magicFlags before a new game, monster.txt's drop lists.
        BattleScreen.magicFlags = null;
        Combatant.monsters[1].drops = drops;
        continueFromTheTitle();

        assertEquals(units + 1, game().party.size());
        assertEquals(leadHp, ((Combatant) game().party.elementAt(0)).hp);
        Combatant down = (Combatant) game().party.elementAt(units);
        assertEquals(3, down.level);
        assertFalse(down.alive);
        assertEquals(0, down.hp);
        assertEquals(1, game().reserveUnits.size());
        assertEquals(2, ((Combatant) game().reserveUnits.elementAt(0)).monsterId);
        assertEquals(1, game().followers.size());
        assertEquals(3, ((BattleUnit) game().followers.elementAt(0)).id);
        assertEquals(hero().x, ((BattleUnit) game().followers.elementAt(0)).x);
        assertTrue(game().flying);
        assertArrayEquals(new int[][] {{3, 5}, {7, 2}}, Combatant.monsters[1].drops);
        assertNotNull(BattleScreen.magicFlags);
        assertEquals(SkillInfo.entries.length, BattleScreen.magicFlags.length);
        assertTrue(BattleScreen.magicFlags[1]);
    }
}
