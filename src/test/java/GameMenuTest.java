import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * J18 game menu (left soft key on the map, state 21), J19 party (list 22, unit menu 23, status
 * screen 20 = CharacterScreen), J22 advisors (102) and collection (24, detail 104), J26 music
 * options (80) and help (78). Party members join as a script's join does (createUnit, then into
 * the party and the collection flags); advisors as the join-advisor command adds their ids.
 */
public class GameMenuTest {
    static final int PARTY = 0, STORAGE = 1, ADVISORS = 2, COLLECTION = 3, TASKS = 4, WORLD_MAP = 5,
            SAVE = 6, OPTIONS = 7, EXIT = 8, HELP = 9;
    /** The unit menu's entries: 选中 / 选中换位 / 取消选中, 状态属性, 炼化, 抛弃, 取消. */
    static final int MARK = 0, STATUS = 1, REFINE = 2, DISCARD = 3, CANCEL = 4;

    static BattleScreen game() {
        return BattleScreen.instance;
    }

    static boolean started;

    /**
     * A new game on map 1 with 阿明 (species 97) alone in the party. Later tests of this JVM start
     * again the way the intro's end does, after dropping what the previous test left (a new game
     * keeps the party, the bag and the advisors).
     */
    static void newGame() {
        if (!started) {
            started = true;
            GameDriver.newGameFromTheTitle();
        } else {
            GameDriver.paused(() -> {
                if (game() != null) { // after 退出游戏 the game was dropped already
                    game().party.removeAllElements();
                    game().advisorIds.removeAllElements();
                }
                for (int i = 0; i < BattleScreen.bag.length; i++) {
                    BattleScreen.bag[i].removeAllElements();
                }
                BattleScreen.history.removeAllElements();
                BattleScreen.confirmed = false;
                BattleScreen.screenState = 77;
                GameDriver.screen.pendingAction = 0;
            });
        }
        GameDriver.waitFor("the first map", () -> GameDriver.screen.currentScreen instanceof BattleScreen
                && GameDriver.screen.pendingAction == -1 && BattleScreen.screenState == 2
                && game().party.size() == 1);
    }

    /** A unit joins the party as script command 36 does: built by createUnit, flagged as seen. */
    static Combatant join(int species, int level, int[] skills, int itemId) {
        Combatant[] unit = new Combatant[1];
        GameDriver.paused(() -> {
            unit[0] = game().createUnit(species, level, skills, itemId);
            game().party.addElement(unit[0]);
            game().markSeen(species);
        });
        return unit[0];
    }

    static void state(int state) {
        GameDriver.waitFor("screen state " + state, () -> BattleScreen.screenState == state);
    }

    static void openMenu() {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the game menu", () -> BattleScreen.screenState == 21 && game().menuItems != null);
    }

    /** Moves the menu's cursor down onto the entry and presses fire. */
    static void choose(int item) {
        for (int i = 0; i < 10 && game().selectedIndex != item; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(item, game().selectedIndex);
        GameDriver.press(GameDriver.FIRE);
    }

    /** On the party list: down onto the unit, fire, down onto the entry of its menu, fire. */
    static void unitMenu(int unit, int entry) {
        for (int i = 0; i < 10 && game().selectedIndex != unit; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(unit, game().selectedIndex);
        GameDriver.press(GameDriver.FIRE);
        state(23);
        for (int i = 0; i < 5 && game().infoScroll != entry; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(entry, game().infoScroll);
        GameDriver.press(GameDriver.FIRE);
    }

    static void toParty() {
        openMenu();
        choose(PARTY);
        state(22);
    }

    /** The yes/no dialog (8) is up and has faded in, so that it takes keys. */
    static void dialog() {
        GameDriver.waitFor("the yes/no dialog", () -> BattleScreen.screenState == 8 && BattleScreen.isFadeComplete());
    }

    /** Fire answers the dialog yes, and the message that follows runs out. */
    static void yes(int backTo) {
        dialog();
        GameDriver.press(GameDriver.FIRE);
        state(backTo);
    }

    /** The right soft key answers the dialog no. */
    static void no(int backTo) {
        dialog();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(backTo);
    }

    static Vector bagOf(int itemId) {
        return game().itemsOfType(Item.groupOf(itemId));
    }

    static CharacterScreen status() {
        return game().characterScreen;
    }

    // J18 -------------------------------------------------------------------------------------

    @Test
    public void theGameMenuMovesOpensEveryItemAndExitsToTheTitle() {
        newGame();
        openMenu();
        assertEquals(10, game().menuItems.length);
        assertEquals("我的队伍", game().menuItems[0]);
        assertEquals(0, game().selectedIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, game().selectedIndex);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(9, game().selectedIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(2);
        assertNull(game().menuItems);

        int[][] items = { { PARTY, 22 }, { ADVISORS, 102 }, { COLLECTION, 24 }, { TASKS, 38 },
                { WORLD_MAP, 72 }, { OPTIONS, 80 }, { HELP, 78 }, { STORAGE, 75 } };
        for (int i = 0; i < items.length; i++) {
            if (BattleScreen.screenState != 21) {
                openMenu();
            }
            int item = items[i][0];
            while (game().selectedIndex != 0) {
                GameDriver.press(GameDriver.UP);
            }
            choose(item);
            state(items[i][1]);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            // The storage (issue 8's) closes onto the map; every other screen back onto the menu.
            GameDriver.waitFor("back from item " + item, () -> BattleScreen.screenState == 21
                    || (item == STORAGE && BattleScreen.screenState == 2));
        }
        // The storage left none of the menu's entries behind: back from the collection is the way in.
        openMenu();
        choose(COLLECTION);
        state(24);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the menu again", () -> BattleScreen.screenState == 21 && game().menuItems != null);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(2);
        assertEquals(0, BattleScreen.history.size());

        // Save asks first; yes writes the game and says so, back on the menu.
        openMenu();
        choose(SAVE);
        dialog();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the saved message", () -> "存储完毕".equals(BattleScreen.message));
        state(21);

        // Exit asks first: no stays; yes goes back to the title's main menu.
        choose(EXIT);
        no(21);
        assertTrue(GameDriver.screen.currentScreen instanceof BattleScreen);
        GameDriver.press(GameDriver.FIRE);
        dialog();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the title's main menu", () -> GameDriver.screen.currentScreen instanceof MenuScreen
                && MenuScreen.instance.menuState == 2);
        assertEquals(0, BattleScreen.history.size());
        assertFalse(BattleScreen.confirmed);
    }

    // J19 -------------------------------------------------------------------------------------

    @Test
    public void thePartyListMarksAUnitAndSwapsItWithAnother() {
        newGame();
        Combatant lead = (Combatant) game().party.elementAt(0);
        Combatant a = join(3, 10, null, -1);
        Combatant b = join(5, 12, null, -1);
        Combatant c = join(10, 8, null, -1);
        toParty();
        assertEquals(4, game().party.size());
        unitMenu(1, MARK);
        state(22);
        assertSame(a, game().markedUnit);
        // the info panel at the foot names the unit 5 px right of its portrait, not over it
        int nameX = 5 + game().getAttackImage(a.monsterId).getWidth() + 5;
        List<String> drawn = GameDriver.drawnTexts();
        assertTrue(drawn.toString(), drawn.contains(nameX + " " + game().cardLabel(a, true)));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(3, game().selectedIndex);
        GameDriver.press(GameDriver.FIRE);
        state(23);
        assertEquals("选中换位", game().contextItems[0]);
        GameDriver.press(GameDriver.FIRE);
        state(22);
        assertArrayEquals(new Object[] { lead, c, b, a }, partyArray());
        assertNull(game().markedUnit);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(21);
    }

    static Object[] partyArray() {
        Object[] units = new Object[game().party.size()];
        game().party.copyInto(units);
        return units;
    }

    @Test
    public void theStatusScreenCyclesItsPagesShowsASkillAndUnequipsTheWeaponIntoTheBag() {
        newGame();
        Combatant wolf = join(3, 10, new int[] { 0, 1 }, 100);
        Item sword = wolf.primaryGear;
        assertNotNull(sword);
        int armedAttack = wolf.attack;
        toParty();
        unitMenu(1, STATUS);
        state(20);
        assertSame(wolf, status().character);
        assertEquals(0, status().page);
        // Left/right cycle stats (0), skills (1) and equipment (2), both ways round.
        int[] right = { 1, 2, 0 };
        for (int i = 0; i < right.length; i++) {
            GameDriver.press(GameDriver.RIGHT);
            assertEquals(right[i], status().page);
        }
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, status().page);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, status().page);
        // The second skill's text (page 8); any back key returns to the list.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, status().cursor);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(8, status().page);
        GameDriver.waitFor("the skill's text", () -> CharacterScreen.lines != null);
        assertEquals(SkillInfo.getSkillDescription(1, game()).substring(0, 2), CharacterScreen.lines[0].substring(0, 2));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, status().page);
        // The weapon's menu (page 9): 卸下装备, yes.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, status().page);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(9, status().page);
        assertEquals("卸下装备", status().menuItems[0]);
        GameDriver.press(GameDriver.FIRE);
        yes(20);
        assertNull(wolf.primaryGear);
        assertTrue(bagOf(100).contains(sword));
        assertEquals(armedAttack - 12, wolf.attack);
        assertEquals(2, status().page);
        // -7 closes the screen onto the unit menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(23);
        assertNull(game().characterScreen);
    }

    @Test
    public void refineAndDiscardRemoveAUnitAfterAConfirm() {
        newGame();
        Combatant a = join(3, 10, null, -1);
        Combatant b = join(5, 12, null, -1);
        long gold = game().gold;
        int items = 0;
        for (int i = 0; i < BattleScreen.bag.length; i++) {
            items += BattleScreen.bag[i].size();
        }
        toParty();
        unitMenu(1, REFINE);
        yes(22);
        assertFalse(game().party.contains(a));
        assertEquals(0, game().selectedIndex);
        // The roll gives gold (level 10: 50), an item, or nothing.
        int itemsNow = 0;
        for (int i = 0; i < BattleScreen.bag.length; i++) {
            itemsNow += BattleScreen.bag[i].size();
        }
        assertTrue(game().gold == gold || game().gold == gold + 50);
        assertTrue(itemsNow == items || itemsNow == items + 1);
        assertFalse(game().gold == gold + 50 && itemsNow == items + 1);

        unitMenu(1, DISCARD);
        yes(22);
        assertFalse(game().party.contains(b));
        assertEquals(1, game().party.size());
        assertFalse(BattleScreen.confirmed);
    }

    // J19 rules -------------------------------------------------------------------------------

    @Test
    public void decliningKeepsTheUnitAndTheLeadOrTheLastUnitCannotGo() {
        newGame();
        Combatant lead = (Combatant) game().party.elementAt(0);
        Combatant a = join(3, 10, null, -1);
        toParty();
        unitMenu(1, REFINE);
        no(23);
        assertTrue(game().party.contains(a));
        assertFalse(BattleScreen.confirmed);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        no(23);
        assertTrue(game().party.contains(a));
        // A no does not leave a yes behind: the next refine asks again.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        no(23);
        assertEquals(2, game().party.size());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("取消", game().contextItems[game().infoScroll]);
        GameDriver.press(GameDriver.FIRE);
        state(22);

        // The lead (species 96-98) is never refined: a notice instead of the question.
        GameDriver.press(GameDriver.UP);
        unitMenu(0, REFINE);
        GameDriver.waitFor("the notice", () -> "主要角色，不能炼化".equals(BattleScreen.message));
        state(23);
        assertEquals(2, game().party.size());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(22);

        // With one unit left, discard only says so.
        unitMenu(1, DISCARD);
        yes(22);
        assertEquals(1, game().party.size());
        unitMenu(0, DISCARD);
        GameDriver.waitFor("the notice", () -> "已经是您的最后一位战士，不能继续抛弃".equals(BattleScreen.message));
        state(23);
        assertSame(lead, game().party.elementAt(0));
    }

    @Test
    public void aSwapNeedsTwoMarksAndAMarkedUnitThatLeavesIsUnmarked() {
        newGame();
        Combatant lead = (Combatant) game().party.elementAt(0);
        Combatant a = join(3, 10, null, -1);
        Combatant b = join(5, 12, null, -1);
        toParty();
        // Marking and unmarking the same unit changes nothing.
        unitMenu(1, MARK);
        state(22);
        GameDriver.press(GameDriver.FIRE);
        state(23);
        assertEquals("取消选中", game().contextItems[0]);
        GameDriver.press(GameDriver.FIRE);
        state(22);
        assertNull(game().markedUnit);
        assertArrayEquals(new Object[] { lead, a, b }, partyArray());
        // A mark, then 取消 on another unit: still marked, the order the same.
        unitMenu(1, MARK);
        state(22);
        unitMenu(2, CANCEL);
        state(22);
        assertSame(a, game().markedUnit);
        assertArrayEquals(new Object[] { lead, a, b }, partyArray());
        // The marked unit is refined: the mark goes with it, so the next menu offers 选中 again.
        GameDriver.press(GameDriver.UP);
        unitMenu(1, REFINE);
        yes(22);
        assertNull(game().markedUnit);
        unitMenu(1, MARK);
        state(22);
        assertSame(b, game().markedUnit);
        assertArrayEquals(new Object[] { lead, b }, partyArray());
    }

    @Test
    public void aWornItemStaysOnANoAndIsDiscardedOrUnequippedWithItsBonusOnAYes() {
        newGame();
        Combatant wolf = join(3, 10, null, -1);
        int[] bare = { wolf.maxHp, wolf.attack, wolf.defense, wolf.magic, wolf.resistance, wolf.speed };
        Item coat = new Item(game(), 200, Item.getDurability(200));
        Item charm = new Item(game(), 300, Item.getDurability(300));
        GameDriver.paused(() -> {
            game().addItem(coat);
            game().addItem(charm);
            game().equipItem(wolf, coat);
            game().equipItem(wolf, charm);
        });
        assertFalse(bagOf(200).contains(coat));
        int coatSlot = Combatant.indexOfSlot(wolf, Item.groupOf(200)) + 1;
        int charmSlot = Combatant.indexOfSlot(wolf, Item.groupOf(300)) + 1;
        assertTrue(wolf.maxHp > bare[0]);
        toParty();
        unitMenu(1, STATUS);
        state(20);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, status().page);
        // An empty weapon row opens no menu.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, status().page);
        // The coat: 卸下装备, no: still worn.
        while (status().cursor != coatSlot) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(9, status().page);
        GameDriver.press(GameDriver.FIRE);
        no(20);
        assertSame(coat, wolf.gearSlots[coatSlot - 1]);
        // 返回 closes the menu.
        GameDriver.press(GameDriver.UP);
        assertEquals("返回", status().menuItems[status().menuCursor]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, status().page);
        // 丢弃装备, yes: gone, not in the bag.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(9, status().page);
        assertEquals("丢弃装备", status().menuItems[1]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        yes(20);
        assertNull(wolf.gearSlots[coatSlot - 1]);
        assertFalse(bagOf(200).contains(coat));
        // The charm: 卸下装备, yes: into the bag, and the stats are the bare unit's again.
        while (status().cursor != charmSlot) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(9, status().page);
        GameDriver.press(GameDriver.FIRE);
        yes(20);
        assertNull(wolf.gearSlots[charmSlot - 1]);
        assertTrue(bagOf(300).contains(charm));
        assertArrayEquals(bare, new int[] { wolf.maxHp, wolf.attack, wolf.defense, wolf.magic, wolf.resistance, wolf.speed });
        // With nothing worn, fire opens no menu; -7 closes the screen.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, status().page);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(23);
    }

    @Test
    public void anEmptyPartyListOnlyShowsItsBanner() {
        newGame();
        toParty();
        // As script command 49 leaves it.
        GameDriver.paused(() -> game().party.removeAllElements());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.pause(300);
        assertEquals(22, BattleScreen.screenState);
        assertEquals(0, game().selectedIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(21);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(2);
    }

    // J22 -------------------------------------------------------------------------------------

    @Test
    public void theAdvisorsPageThroughTheirPortraitsAndBonuses() {
        newGame();
        openMenu();
        choose(ADVISORS);
        state(102);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, game().infoPage);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(21);

        // Three advisors, as the join-advisor command keeps them.
        GameDriver.paused(() -> {
            game().advisorIds.addElement("0");
            game().advisorIds.addElement("3");
            game().advisorIds.addElement("5");
        });
        choose(ADVISORS);
        state(102);
        GameDriver.waitFor("advisor 0's portrait", () -> game().advisorPortrait != null && game().attrLines != null);
        assertTrue(join(game().attrLines).indexOf(TextUtil.BONUS[0]) != -1);
        String[] shown = { TextUtil.BONUS[3], TextUtil.BONUS[5], TextUtil.BONUS[5] };
        for (int i = 0; i < shown.length; i++) {
            GameDriver.press(GameDriver.DOWN);
            int page = i < 2 ? i + 1 : 2;
            assertEquals(page, game().infoPage);
            GameDriver.waitFor("the page's portrait", () -> game().advisorPortrait != null && game().attrLines != null);
            assertTrue(join(game().attrLines).indexOf(shown[i]) != -1);
        }
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, game().infoPage);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(21);
        assertNull(game().advisorPortrait);
    }

    static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    @Test
    public void theCollectionShowsItsProgressAndTheDetailOfASeenSpecies() {
        newGame();
        join(3, 10, null, -1);
        openMenu();
        choose(COLLECTION);
        state(24);
        // 阿明 (97) and the wolf (3) are seen.
        assertEquals(2, game().countCompleted());
        // An unseen species opens nothing; a seen one its detail (104), which any key closes.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(24, BattleScreen.screenState);
        GameDriver.press(GameDriver.UP);
        assertEquals(Combatant.monsters.length - 1, game().selectedIndex);
        GameDriver.press(GameDriver.DOWN);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(3, game().selectedIndex);
        GameDriver.press(GameDriver.FIRE);
        state(104);
        assertEquals(3, game().viewedMonsterId);
        GameDriver.press(GameDriver.FIRE);
        state(24);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(21);
        assertEquals(0, game().selectedIndex);
    }

    // J26 -------------------------------------------------------------------------------------

    @Test
    public void theOptionsToggleTheMusicAndTheHelpScrolls() {
        newGame();
        openMenu();
        choose(OPTIONS);
        state(80);
        // music on plays the map's track, here on the map; off stops it
        assertFalse(BattleScreen.soundOn);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(BattleScreen.soundOn);
        assertEquals(0, BattleScreen.sound.track);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(BattleScreen.soundOn);
        assertNull(BattleScreen.sound.player);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, MenuScreen.soundOption);
        GameDriver.press(GameDriver.FIRE);
        state(21);

        choose(HELP);
        state(78);
        GameDriver.waitFor("the help text", () -> MenuScreen.textLines != null);
        int lines = MenuScreen.textLines.length;
        assertTrue(lines > 1);
        assertEquals(0, MenuScreen.topLine);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, MenuScreen.topLine);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(lines - 1, MenuScreen.topLine);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        state(21);
        assertNull(BattleScreen.message);
    }
}
