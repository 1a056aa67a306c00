/*
 * End-to-end tests of the bag, the gold shop and storage that drive the running game only through
 * GameDriver key presses, then check BattleScreen's static fields and its party and item lists.
 * Every test starts with newGame, which reaches the first map through the title once and
 * afterwards resets the same game in place, so all tests share one game and the static started and
 * seen fields. Gold, health or bag contents are set inside GameDriver.paused before keys are
 * pressed. The helpers follow the screen states: answer handles yes/no questions, message and text
 * wait for a line to show and close, and pick, choose and onTheLeader move cursors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * J20 bag and items, J21 the gold shop, J22 storage. Each test starts from a new game on map 1
 * (the leader 阿明, the bag holding five keys), sets gold and bag through the game's fields and
 * plays the job with keys. The shop (EquipmentMenu kind 74) is opened by the village head
 * (man 2 at 160,80), whose script 1001 ends with command 28; the bag (kind 75) is 我的仓库 in
 * the game menu. Item types: 0 potions (8 the revive herb, 9 the key), 1 swords, 2 clothes,
 * 4 forging stones, 9 skill books (900 teaches skill 0), 10 capture charms.
 */
public class BagShopTest {
    /**
     * Key code 53 is MIDP's KEY_NUM5; pressed on the map it talks to the unit in reach, and in the
     * game menu it picks the entry under the cursor.
     */
    static final int KEY_5 = 53;
    static final int SWORDS = 1, CLOTHES = 2, STONES = 4, BOOKS = 9, CHARMS = 10;

    /**
     * Every helper reads this live singleton, so the values always reflect the game as it is right
     * now, not a copy.
     */
    static BattleScreen game() {
        return BattleScreen.instance;
    }

    /**
     * newGame waits until the party holds exactly one unit, so element 0 exists and is the leader.
     */
    static Combatant leader() {
        return (Combatant) game().party.elementAt(0);
    }

    /**
     * Null whenever no shop or storage is open; the tests assert that after leaving it.
     */
    static EquipmentMenu menu() {
        return game().shopMenu;
    }

    static Vector bag(int type) {
        return game().itemsOfType(type);
    }

    /**
     * Static, so it survives between test methods: only the first newGame goes through the title.
     */
    static boolean started;

    /** Messages (state 7) and text-box lines seen since the last new game. */
    static Vector seen = new Vector();

    static void newGame() {
        if (!started) {
            started = true;
            GameDriver.newGameFromTheTitle();
        } else {
            // The party, bag and history are emptied first so that the wait below, which wants one
            // unit and five items of type 0, cannot pass on what an earlier test left behind; it
            // passes only once the game has rebuilt the start.
            game().party.removeAllElements();
            game().clearItems();
            BattleScreen.history.removeAllElements();
            BattleScreen.screenState = 77;
            GameDriver.screen.pendingAction = 0;
        }
        GameDriver.waitFor("the first map", () -> GameDriver.screen.currentScreen instanceof BattleScreen
                && GameDriver.screen.pendingAction == -1 && BattleScreen.screenState == 2
                && game().party.size() == 1 && bag(0).size() == 5, 30000);
        // Cleared after the start has settled, so lines shown while the first map loads never
        // satisfy a later saw.
        seen.removeAllElements();
    }

    /**
     * Returns the item itself so a test can later check identity, as with primaryGear == sword[0],
     * or change fields such as durability.
     */
    static Item give(int id) {
        Item item = game().newItem(id);
        game().addItem(item);
        return item;
    }

    /**
     * Called on every poll of waitNoting so that short-lived lines are caught; a message counts
     * only in state 7, the text box line in any state, and a text already recorded is not added
     * twice.
     */
    static void note() {
        if (BattleScreen.screenState == 7 && BattleScreen.message != null && !seen.contains(BattleScreen.message)) {
            seen.addElement(BattleScreen.message);
        }
        String text = BattleScreen.currentText;
        if (text != null && !seen.contains(text)) {
            seen.addElement(text);
        }
    }

    /**
     * Substring match, so a test can look for 购买成功 without knowing the rest of the line.
     */
    static boolean saw(String part) {
        for (int i = 0; i < seen.size(); i++) {
            if (((String) seen.elementAt(i)).indexOf(part) != -1) {
                return true;
            }
        }
        return false;
    }

    static void waitNoting(String what, BooleanSupplier condition) {
        // note runs before the condition on each poll, so the condition can rely on everything
        // shown up to that moment.
        GameDriver.waitFor(what, () -> {
            note();
            return condition.getAsBoolean();
        });
    }

    /** Waits for the yes/no question holding the text and answers it: fire is yes, the right soft key no. */
    static void answer(String part, boolean yes) {
        // The key is pressed only after the fade is complete, and only for the question holding
        // part, so a press is not spent on an earlier question.
        GameDriver.waitFor("the question " + part, () -> BattleScreen.screenState == 8
                && BattleScreen.message != null && BattleScreen.message.indexOf(part) != -1
                && BattleScreen.isFadeComplete());
        String question = BattleScreen.message;
        GameDriver.press(yes ? GameDriver.FIRE : GameDriver.RIGHT_SOFT);
        // Compares references: a follow-up question such as 金币不足 stays in state 8 but is a
        // different string object, which also ends this wait.
        GameDriver.waitFor("the answer", () -> BattleScreen.screenState != 8 || BattleScreen.message != question);
    }

    /** Waits until the message holding the text has been shown and has closed again (into state). */
    static void message(String part, int state) {
        waitNoting("the message " + part, () -> saw(part));
        // Closed means back in state, fade complete and no pending messages; a queued second
        // message would keep this wait going.
        waitNoting("the message's end", () -> BattleScreen.screenState == state && BattleScreen.isFadeComplete()
                && BattleScreen.pendingMessages == null);
    }

    /** Waits until the text box has shown the line and has emptied. */
    static void text(String part) {
        waitNoting("the line " + part, () -> saw(part));
        // Both the queue and the current line must be null, so a several-line text is waited out
        // to its end.
        waitNoting("the text box's end", () -> BattleScreen.textQueue == null && BattleScreen.currentText == null);
    }

    /** From the start (80,80) right to the village head; 5 talks, fire turns the page, the shop opens. */
    static void openShopAtTheVillageHead() {
        // Element 0 of currentScript is the script id, so walking stops once the village head's
        // script 1001 is the one in reach.
        GameDriver.walkUntil(GameDriver.RIGHT, "the village head within reach", () -> {
            Vector script = game().currentScript;
            return script != null && "1001".equals(script.elementAt(0));
        });
        GameDriver.press(KEY_5);
        // State 3 is the talk: each poll that sees it presses fire to turn the page, until the
        // script's last command opens the shop in state 74.
        GameDriver.waitFor("the shop", () -> {
            if (BattleScreen.screenState == 3) {
                GameDriver.press(GameDriver.FIRE);
            }
            return BattleScreen.screenState == 74;
        });
        assertEquals(74, menu().kind);
        assertEquals(menu().MODE_ROOT, menu().state);
    }

    /** The left soft key opens the game menu; 我的仓库 is its second item. */
    static void openStorage() {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the game menu", () -> BattleScreen.screenState == 21);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(KEY_5);
        GameDriver.waitFor("the storage", () -> BattleScreen.screenState == 75);
        assertEquals(75, menu().kind);
        assertEquals(menu().MODE_ACTION, menu().state);
    }

    /** In the bag or the sell list: back to the tabs, right to the type's tab, fire on it, down to the entry, fire. */
    static void pick(int type, int index) {
        // subState 1 is the list inside a tab; the right soft key goes back to the tab row
        // (subState 0).
        if (menu().subState == 1) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        assertEquals(0, menu().subState);
        // At most 20 presses of RIGHT, enough for every tab; the assert after it fails if the type
        // has no tab.
        for (int i = 0; i < 20 && menu().typeIds[menu().typeCursor] != type; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(type, menu().typeIds[menu().typeCursor]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, menu().subState);
        for (int i = 0; i < index; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        // The first fire opened the tab, the DOWN presses moved index entries down, and this fire
        // selects the entry.
        GameDriver.press(GameDriver.FIRE);
    }

    /** In an option list of the bag: down to the option, fire. */
    static void choose(String option) {
        int at = -1;
        for (int i = 0; i < menu().options.length; i++) {
            if (menu().options[i].equals(option)) {
                at = i;
            }
        }
        assertTrue(option + " offered", at != -1);
        // DOWN moves the cursor one option a press until optionIndex reaches the option found
        // above.
        while (menu().optionIndex != at) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /** From the unit list (27 or 28): fire on the leader, then the option of the unit's menu. */
    static void onTheLeader(int listState, String option) {
        GameDriver.waitFor("the unit list", () -> BattleScreen.screenState == listState);
        // Fire on the list's first row, which the test takes to be the leader; the unit's own menu
        // then opens in state listState + 2.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the unit's menu", () -> BattleScreen.screenState == listState + 2);
        int at = -1;
        for (int i = 0; i < game().contextItems.length; i++) {
            if (game().contextItems[i].equals(option)) {
                at = i;
            }
        }
        assertTrue(option + " offered", at != -1);
        // infoScroll is the cursor of contextItems in the unit's menu.
        while (game().infoScroll != at) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    static boolean holds(int type, int id) {
        Vector list = bag(type);
        for (int i = 0; i < list.size(); i++) {
            if (((Item) list.elementAt(i)).id == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theVillageHeadsShopBuysSellsHealsAndLetsTheHeroGo() {
        newGame();
        GameDriver.paused(() -> {
            // Health 1 makes the later full heal visible; gold runs 1000 - 300 = 700, - 50 = 650,
            // + 150 = 800, - 500 = 300.
            BattleScreen.gold = 1000;
            leader().hp = 1;
        });
        openShopAtTheVillageHead();

        // 购买装备: 剑, 铁剑 for 300
        GameDriver.press(GameDriver.FIRE);
        // The first fire picked 购买装备; the next two pick the 剑 tab and 铁剑 in it.
        assertEquals(menu().MODE_ITEM, menu().state);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        answer("购买 铁剑 ? 价格 300", true);
        message("购买成功", 74);
        assertEquals(700, BattleScreen.gold);
        assertTrue(holds(SWORDS, 100));

        // 购买道具: 药品, 小还丹 for 50
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(menu().MODE_ROOT, menu().state);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(menu().MODE_LIST, menu().state);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        answer("购买 小还丹", true);
        message("购买成功", 74);
        assertEquals(650, BattleScreen.gold);
        assertTrue(holds(0, 0));

        // 卖出物品: the sword at full durability sells for half its price
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(menu().MODE_INVENTORY, menu().state);
        pick(SWORDS, 0);
        answer("出售 铁剑 150", true);
        message("金币增加 150", 74);
        assertEquals(800, BattleScreen.gold);
        assertEquals(0, bag(SWORDS).size());
        // Selling the only sword empties its tab, and the menu falls back to the tab row instead
        // of an empty list.
        assertEquals("the emptied tab is left", 0, menu().subState);

        // 生命恢复 for 500
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(menu().MODE_ROOT, menu().state);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        answer("收费500金币", true);
        message("队伍已经恢复到最佳状态", 74);
        assertEquals(300, BattleScreen.gold);
        assertEquals(leader().maxHp, leader().hp);

        // 退出商店: back on the map, the script finished
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2 && BattleScreen.activeCommand == null);
        // shopMenu is null once the shop's command has ended and the map is back.
        assertNull(menu());
    }

    @Test
    public void tooLittleGoldIsRefusedAndNothingChanges() {
        newGame();
        GameDriver.paused(() -> {
            // 299 is one short of the sword's price of 300.
            BattleScreen.gold = 299;
            leader().hp = 1;
            // Opens the shop directly, with no script behind it, so the test does not walk to the
            // village head.
            game().openShopMenu(null, 74);
        });
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        answer("购买 铁剑 ? 价格 300", true);
        // Answering no to 金币不足 returns to the shop with nothing bought.
        answer("金币不足", false);
        GameDriver.waitFor("the shop", () -> BattleScreen.screenState == 74);
        assertEquals(299, BattleScreen.gold);
        assertEquals(0, bag(SWORDS).size());

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        answer("收费500金币", true);
        answer("金币不足", false);
        assertEquals(299, BattleScreen.gold);
        // The refused heal leaves health at 1.
        assertEquals(1, leader().hp);
    }

    @Test
    public void storageFromTheGameMenuIsTheBagAndLeadsBackToTheMap() {
        newGame();
        openStorage();
        // the tabs are the item types; the keys are under 药品
        assertEquals(Item.itemTypes.length, menu().typeIds.length);
        pick(0, 0);
        assertEquals(menu().MODE_CONFIRM, menu().state);
        assertEquals("给予使用", menu().options[0]);
        // Each right soft press goes one level back: confirm to action list, then out of storage
        // to the map.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(menu().MODE_ACTION, menu().state);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
        assertNull(menu());
        assertEquals(5, bag(0).size());
    }

    @Test
    public void givenEquipmentIsWornAndRaisesTheUnitsStats() {
        newGame();
        Item[] sword = new Item[1];
        GameDriver.paused(() -> sword[0] = give(100));
        int attack = leader().attack;
        int speed = leader().speed;
        openStorage();
        pick(SWORDS, 0);
        choose("给予装备");
        onTheLeader(27, "给予装备");
        answer("装备 铁剑", true);
        message("已经装备完毕", 75);
        assertTrue(leader().primaryGear == sword[0]);
        // The sword adds 12 attack and 1 speed when worn.
        assertEquals(attack + 12, leader().attack);
        assertEquals(speed + 1, leader().speed);
        assertEquals(0, bag(SWORDS).size());
    }

    @Test
    public void aPotionGivenToAUnitRestoresItsHealthAndIsUsedUp() {
        newGame();
        GameDriver.paused(() -> {
            give(0);
            leader().hp = 1;
        });
        openStorage();
        // The five keys sit at entries 0 to 4 of type 0, so the new potion is entry 5.
        pick(0, 5);
        choose("给予使用");
        onTheLeader(28, "给予使用");
        answer("使用 小还丹", true);
        text("体力恢复了20%");
        // 20% is computed as maxHp / 10 * 2 with integer division first; for maxHp 105 that is 10
        // * 2 = 20, so health goes from 1 to 21.
        assertEquals(1 + leader().maxHp / 10 * 2, leader().hp);
        assertFalse(holds(0, 0));
        assertEquals(75, BattleScreen.screenState);
    }

    @Test
    public void repairRestoresDurabilityForGold() {
        newGame();
        Item[] sword = new Item[1];
        GameDriver.paused(() -> {
            sword[0] = give(100);
            sword[0].durability = 10;
            BattleScreen.gold = 1000;
        });
        openStorage();
        pick(SWORDS, 0);
        choose("修理装备");
        // (50 - 10) uses at 300 / 50 / 2 each
        answer("需要120金币", true);
        message("已经完全修复", 75);
        // 300 / 50 / 2 is 3 gold a use, 40 uses make 120, and 1000 - 120 leaves 880.
        assertEquals(50, sword[0].durability);
        assertEquals(880, BattleScreen.gold);
    }

    @Test
    public void aForgedStoneAddsItsStatsToTheEquipment() {
        newGame();
        Item[] cloth = new Item[1];
        Item[] stone = new Item[1];
        GameDriver.paused(() -> {
            cloth[0] = give(200);
            stone[0] = give(400);
        });
        int maxHp = leader().maxHp;
        int attack = leader().attack;
        int magic = leader().magic;
        openStorage();
        pick(STONES, 0);
        choose("锻造装备");
        message("选择您要锻造的装备", 75);
        // After the stone is picked the menu switches to picking the equipment to forge.
        assertEquals(menu().MODE_DETAIL, menu().state);
        pick(CLOTHES, 0);
        choose("开始锻造");
        answer("用 红宝石 对 布衣 进行锻造", true);
        message("已经锻造完成", 75);
        assertTrue(cloth[0].forged.contains(stone[0]));
        // A forged item's name gets +1 added.
        assertEquals("布衣+1", Item.getName(cloth[0], 200));
        assertEquals(0, bag(STONES).size());

        // worn, it gives its own stats and the stone's
        pick(CLOTHES, 0);
        choose("给予装备");
        onTheLeader(27, "给予装备");
        answer("装备 布衣+1", true);
        message("已经装备完毕", 75);
        // The worn clothes with the stone give maxHp + 30, attack + 5 and magic + 5, the sum of
        // both.
        assertEquals(maxHp + 30, leader().maxHp);
        assertEquals(attack + 5, leader().attack);
        assertEquals(magic + 5, leader().magic);
    }

    @Test
    public void discardAsksFirstAndOnlyYesThrowsTheItemAway() {
        newGame();
        openStorage();
        pick(0, 0);
        choose("丢弃");
        answer("是否确定丢弃 钥匙", false);
        assertEquals(5, bag(0).size());
        GameDriver.waitFor("the options", () -> BattleScreen.screenState == 75);
        // After a no, the option list is back with the cursor still on 丢弃, so fire asks again.
        GameDriver.press(GameDriver.FIRE);
        answer("是否确定丢弃 钥匙", true);
        message("已经丢弃", 75);
        assertEquals(4, bag(0).size());
        assertEquals(menu().MODE_ACTION, menu().state);
    }

    @Test
    public void aSkillBookTeachesItsSkillAndAtSixSkillsOneIsReplaced() {
        newGame();
        GameDriver.paused(() -> give(900));
        int skills = leader().skillCount;
        // Fewer than two skills, so the book teaches at once without the grid question the next
        // test shows.
        assertTrue("the leader starts with fewer than two skills", skills < 2);
        openStorage();
        pick(BOOKS, 0);
        choose("给予使用");
        onTheLeader(28, "给予使用");
        answer("学习 秘籍上卷", true);
        message("已经学会 剑气", 75);
        assertTrue(Combatant.hasSkill(leader(), 0));
        assertEquals(skills + 1, leader().skillCount);
        assertEquals(0, bag(BOOKS).size());

        // six skills: the book of skill 1 opens the replace screen (13)
        GameDriver.paused(() -> {
            // setSkill from id 2 upward until six skills, the count at which a book opens the
            // replace screen.
            for (int id = 2; leader().skillCount < 6; id++) {
                Combatant.setSkill(leader(), id, 1);
            }
            give(901);
        });
        pick(BOOKS, 0);
        choose("给予使用");
        onTheLeader(28, "给予使用");
        answer("学习 秘籍下卷", true);
        waitNoting("the replace screen", () -> BattleScreen.screenState == 13);
        assertTrue(saw("特技已满，请选择替换"));
        int old = leader().skillSlots[0][0];
        GameDriver.press(GameDriver.FIRE);
        answer("替换成 回春术", true);
        message("替换完成", 75);
        // Fire on the first slot, so skillSlots[0][0] now holds skill 1 and the old skill is gone
        // while the count stays 6.
        assertEquals(1, leader().skillSlots[0][0]);
        assertFalse(Combatant.hasSkill(leader(), old));
        assertEquals(6, leader().skillCount);
        assertEquals(0, bag(BOOKS).size());
    }

    @Test
    public void withTwoToFiveSkillsTheBookFirstOffersTheFullGrid() {
        newGame();
        GameDriver.paused(() -> {
            Combatant.setSkill(leader(), 2, 1);
            give(900);
            give(901);
            BattleScreen.gold = 0;
        });
        // The leader's starting skill plus skill 2 makes two.
        assertEquals(2, leader().skillCount);
        openStorage();

        // declined: the replace screen swaps one
        pick(BOOKS, 0);
        choose("给予使用");
        onTheLeader(28, "给予使用");
        answer("学习 秘籍上卷", true);
        answer("特技格子已满", false);
        waitNoting("the replace screen", () -> BattleScreen.screenState == 13);
        GameDriver.press(GameDriver.DOWN);
        // DOWN moves the replace cursor to the second slot, whose skill is replaced by skill 0.
        int old = leader().skillSlots[1][0];
        GameDriver.press(GameDriver.FIRE);
        answer("替换成 剑气", true);
        message("替换完成", 75);
        assertEquals(0, leader().skillSlots[1][0]);
        assertFalse(Combatant.hasSkill(leader(), old));
        assertEquals(2, leader().skillCount);
        assertFalse(holds(BOOKS, 900));

        // paid: 1000 gold, every slot opened, and the skill learned
        SmsBilling.paid = true;
        try {
            pick(BOOKS, 0);
            choose("给予使用");
            onTheLeader(28, "给予使用");
            answer("学习 秘籍下卷", true);
            answer("特技格子已满", true);
            message("已经学会 回春术", 75);
        } finally {
            SmsBilling.paid = false;
        }
        // Gold goes from 0 to 1000 on this path, and skillLocked is set.
        assertEquals(1000, BattleScreen.gold);
        assertTrue(leader().skillLocked);
        assertTrue(Combatant.hasSkill(leader(), 1));
        assertEquals(3, leader().skillCount);
        assertEquals(0, bag(BOOKS).size());
    }

    @Test
    public void aFallenUnitTakesNoPotionButTheReviveHerbRaisesIt() {
        newGame();
        GameDriver.paused(() -> {
            give(0);
            give(8);
            leader().alive = false;
            leader().hp = 0;
        });
        openStorage();
        // 小还丹: the unit's menu has no 给予使用
        pick(0, 5);
        choose("给予使用");
        GameDriver.waitFor("the unit list", () -> BattleScreen.screenState == 28);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the unit's menu", () -> BattleScreen.screenState == 30);
        // A fallen unit's menu holds only two entries, 状态属性 first, with no 给予使用.
        assertEquals("状态属性", game().contextItems[0]);
        assertEquals(2, game().contextItems.length);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the bag", () -> BattleScreen.screenState == 75);
        // Two presses left the unit's menu and list for the bag; this third one leaves the option
        // list, cursor still on the potion at entry 5.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(holds(0, 0));
        assertFalse(leader().alive);

        // 复活草
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        choose("给予使用");
        onTheLeader(28, "给予使用");
        answer("使用 复活草", true);
        text("已经复活");
        assertTrue(leader().alive);
        // The herb restores maxHp / 10 * 7, the integer tenth taken first.
        assertEquals(leader().maxHp / 10 * 7, leader().hp);
        assertFalse(holds(0, 8));
    }

    @Test
    public void anItemThatCannotBeUsedHereSaysSoAndStays() {
        newGame();
        // Item 1000 is the capture charm used in the second half.
        GameDriver.paused(() -> give(1000));
        openStorage();
        pick(0, 0);
        choose("给予使用");
        message("钥匙只能在开启宝箱时使用", 75);
        assertEquals(5, bag(0).size());
        // The refused key keeps its durability of 1, so nothing was used up.
        assertEquals(1, ((Item) bag(0).elementAt(0)).durability);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        pick(CHARMS, 0);
        choose("给予使用");
        message("捕缚符只能在战斗中使用", 75);
        assertEquals(1, bag(CHARMS).size());
    }
}
