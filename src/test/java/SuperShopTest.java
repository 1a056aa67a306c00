import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * J27: the super shop (state 84: the map's right soft key, every 20th exit of the game menu) and
 * the paid prompts (state 8). Every purchase sends tt's SMS (@s number, @c text, @onePrice
 * price: 10660000, CODE1, 2) to the billing stand-in SmsBilling, which answers unpaid: nothing is
 * granted and the player is told (短信发送失败). The tests that set the stand-in to paid see the
 * offers and the revive granted. Nothing in the game raises the paid capture or the pending
 * world-map item, so the test raises them; the level cap's not-paid path is BattleTest's.
 */
public class SuperShopTest {
    static final String UNPAID = "短信发送失败";
    static final int KEY_9 = 57;

    static BattleScreen game() {
        return BattleScreen.instance;
    }

    static Combatant leader() {
        return (Combatant) game().party.elementAt(0);
    }

    static boolean started;

    /** A new game on map 1, as MapTest starts one; the later tests of this JVM start it again. */
    static void newGame() {
        if (!started) {
            started = true;
            GameDriver.newGameFromTheTitle();
        } else {
            paused(() -> {
                game().openedChests.removeAllElements();
                game().party.removeAllElements();
                for (int i = 0; i < BattleScreen.bag.length; i++) {
                    BattleScreen.bag[i].removeAllElements();
                }
                BattleScreen.screenState = 77;
                GameDriver.screen.pendingAction = 0;
            });
        }
        GameDriver.waitFor("the first map", () -> GameDriver.screen.currentScreen instanceof BattleScreen
                && GameDriver.screen.pendingAction == -1 && BattleScreen.screenState == 2
                && game().party.size() == 1, 30000);
    }

    /** Runs a setup step while the game loop stands still. */
    static void paused(Runnable setup) {
        GameDriver.screen.hidden = true;
        GameDriver.pause(200);
        try {
            setup.run();
        } finally {
            GameDriver.screen.hidden = false;
        }
        GameDriver.pause(200);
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

    /** Waits for the yes/no question holding part, and answers it with key once its fade is done. */
    static void answer(String part, int key) {
        GameDriver.waitFor("the question " + part, () -> BattleScreen.screenState == 8
                && BattleScreen.message != null && BattleScreen.message.indexOf(part) != -1);
        assertTrue(BattleScreen.message, BattleScreen.message.indexOf(GameShopMenu.payPrompt + " 资费2元") != -1);
        GameDriver.waitFor("the question's fade", () -> BattleScreen.isFadeComplete());
        GameDriver.press(key);
    }

    /**
     * Fire on the question: the SMS goes out once, unpaid, the player is told, then back to state
     * (-1: don't wait).
     */
    static void buyUnpaid(String part, int state) {
        int sent = SmsBilling.sentCount;
        answer(part, GameDriver.FIRE);
        GameDriver.waitFor("the unpaid notice", () -> BattleScreen.screenState == 7 && BattleScreen.message != null);
        assertTrue(BattleScreen.message, BattleScreen.message.indexOf(UNPAID) != -1);
        assertEquals(sent + 1, SmsBilling.sentCount);
        assertEquals("10660000", SmsBilling.lastNumber);
        assertEquals("CODE1", SmsBilling.lastText);
        assertEquals(2, SmsBilling.lastPrice);
        assertFalse(BattleScreen.confirmed);
        if (state != -1) {
            GameDriver.waitFor("state " + state, () -> BattleScreen.screenState == state);
        }
    }

    /** In the shop, the cursor onto offer tab and fire. */
    static void choose(int tab) {
        while (GameShopMenu.selectedOffer != tab) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    static boolean noPromptPending() {
        return !GameShopMenu.flyModeFlag && !GameShopMenu.heroUnlockFlag && !GameShopMenu.coinPackFlag
                && !GameShopMenu.skillGridFullFlag && !GameShopMenu.winBattleFlag && !GameShopMenu.coinBonusFlag
                && !GameShopMenu.captureFlag && !GameShopMenu.lockPickFlag && GameShopMenu.reviveTarget == null
                && GameShopMenu.pendingHero == null && GameShopMenu.pendingItemId == -1;
    }

    @Test
    public void theMapKeyOpensTheShopAndAnUnpaidPurchaseGrantsNothing() {
        newGame();
        long gold = BattleScreen.gold;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the super shop", () -> BattleScreen.screenState == 84);
        assertEquals(0, GameShopMenu.selectedOffer);
        // An offer with a flag of its own (the coin pack) and one that comes back to the shop
        // with confirmed set (all skill slots).
        choose(1);
        buyUnpaid("金币礼包", 84);
        assertEquals(gold, BattleScreen.gold);
        choose(5);
        buyUnpaid("特技格子全开", 84);
        assertFalse(leader().skillLocked);
        // No: nothing is sent. -7 leaves the shop.
        int sent = SmsBilling.sentCount;
        choose(4);
        answer("解除等级上限", GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the shop", () -> BattleScreen.screenState == 84);
        assertEquals(sent, SmsBilling.sentCount);
        assertFalse(leader().levelUnlocked);
        assertTrue(noPromptPending());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
        assertEquals(gold, BattleScreen.gold);
    }

    /** The game menu opened and left with the dice of BattleScreen.random loaded to give roll. */
    static void exitTheGameMenu(final int roll) {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the game menu", () -> BattleScreen.screenState == 21);
        java.util.Random dice = BattleScreen.random;
        BattleScreen.random = new java.util.Random() {
            public int nextInt(int n) {
                return roll;
            }
        };
        try {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        } finally {
            BattleScreen.random = dice;
        }
    }

    @Test
    public void everyTwentiethExitOfTheGameMenuOffersAShopItem() {
        newGame();
        paused(() -> game().returnCount = 18);
        exitTheGameMenu(0);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
        // The 20th: roll 0 offers the coin pack at once, over the shop.
        exitTheGameMenu(0);
        GameDriver.waitFor("the offer", () -> BattleScreen.screenState == 8);
        assertEquals(84, BattleScreen.promptReturnState);
        assertEquals(1, GameShopMenu.selectedOffer);
        long gold = BattleScreen.gold;
        buyUnpaid("金币礼包", 84);
        assertEquals(gold, BattleScreen.gold);
        // Answered, the offer no longer sends the shop's later answers back to the map.
        choose(0);
        answer("开启飞行", GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the shop", () -> BattleScreen.screenState == 84);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
        // The 40th, roll 3: all skill slots; no goes straight back to the map.
        paused(() -> game().returnCount = 39);
        exitTheGameMenu(3);
        GameDriver.waitFor("the offer", () -> BattleScreen.screenState == 8);
        assertEquals(5, GameShopMenu.selectedOffer);
        answer("特技格子全开", GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
        assertFalse(leader().skillLocked);
        assertTrue(noPromptPending());
    }

    @Test
    public void withTheBillingPaidEachOfferGrantsWhatItsHandlerSays() {
        newGame();
        long gold = BattleScreen.gold;
        SmsBilling.paid = true;
        try {
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.waitFor("the super shop", () -> BattleScreen.screenState == 84);
            choose(0);
            answer("开启飞行", GameDriver.FIRE);
            GameDriver.waitFor("the grant", () -> game().canFly);
            GameDriver.waitFor("the shop", () -> BattleScreen.screenState == 84);
            choose(1);
            answer("金币礼包", GameDriver.FIRE);
            GameDriver.waitFor("the grant", () -> BattleScreen.gold == gold + GameShopMenu.COIN_PACK);
            GameDriver.waitFor("the shop", () -> BattleScreen.screenState == 84);
            choose(2);
            answer("开锁技能", GameDriver.FIRE);
            GameDriver.waitFor("the grant", () -> BattleScreen.canPickLocks);
            GameDriver.waitFor("the shop", () -> BattleScreen.screenState == 84);
            choose(3);
            answer("金币大礼", GameDriver.FIRE);
            GameDriver.waitFor("the grant", () -> BattleScreen.gold == gold + GameShopMenu.COIN_PACK + GameShopMenu.COIN_BONUS);
            GameDriver.waitFor("the shop", () -> BattleScreen.screenState == 84);
            choose(4);
            answer("解除等级上限", GameDriver.FIRE);
            GameDriver.waitFor("the grant", () -> leader().levelUnlocked);
            GameDriver.waitFor("the shop", () -> BattleScreen.screenState == 84);
            choose(5);
            answer("特技格子全开", GameDriver.FIRE);
            GameDriver.waitFor("the grant", () -> leader().skillLocked);
            GameDriver.waitFor("the shop", () -> BattleScreen.screenState == 84);
            assertTrue(noPromptPending());
            // Flying bought, key 9 on the map takes off instead of asking.
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
            GameDriver.press(KEY_9);
            GameDriver.pause(300);
            assertEquals(2, BattleScreen.screenState);
            assertTrue(game().flying);
        } finally {
            SmsBilling.paid = false;
            paused(() -> {
                BattleScreen.canPickLocks = false;
                game().canFly = false;
                game().flying = false;
            });
        }
    }

    static Spark chest(int id) {
        for (int i = 0; i < game().chests.size(); i++) {
            if (((Spark) game().chests.elementAt(i)).id == id) {
                return (Spark) game().chests.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void thePaidPromptsTakeTheirNotPaidPaths() {
        newGame();
        // Lock-picking: a chest and no key (map 1's chest 1 at 48,144, as MapTest walks to it).
        game().itemsOfType(0).removeAllElements();
        walkUntil(GameDriver.LEFT, "the chest's column", () -> game().player.x <= 64);
        walkUntil(GameDriver.DOWN, "the chest's row", () -> game().player.y >= 150);
        GameDriver.waitFor("the chest prompt", () -> game().touchedChest == chest(1));
        GameDriver.press(GameDriver.FIRE);
        buyUnpaid("开锁技能", 2);
        assertFalse(BattleScreen.canPickLocks);
        assertNotNull(chest(1));
        assertFalse(game().openedChests.contains("1"));
        // Flying: key 9 asks; unpaid the hero stays on the ground, and 9 asks again.
        GameDriver.press(KEY_9);
        buyUnpaid("飞行模式", 2);
        assertFalse(game().canFly);
        assertFalse(game().flying);
        GameDriver.press(KEY_9);
        answer("飞行模式", GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
        // Too little gold: the coin pack is offered; unpaid, still no gold.
        paused(() -> {
            BattleScreen.gold = 0;
            GameShopMenu.showGoldShortagePrompt();
        });
        buyUnpaid("金币不足", 2);
        assertEquals(0, BattleScreen.gold);
        // The paid capture (nothing in the game raises captureFlag): unpaid, no one joins.
        paused(() -> {
            GameShopMenu.captureFlag = true;
            BattleScreen.askConfirm("是否捕缚？" + GameShopMenu.priceText());
        });
        buyUnpaid("是否捕缚", 2);
        assertEquals(1, game().party.size());
        // An item offered on the world map (nothing in the game sets pendingItemId): unpaid, it
        // goes back to Game and no travel happens.
        paused(() -> {
            Game.start(game(), 0, game().currentMap, 0, -1, 2);
            GameShopMenu.pendingItemId = 3;
            BattleScreen.askConfirm("是否使用？" + GameShopMenu.priceText());
        });
        buyUnpaid("是否使用", 72);
        assertEquals(1, game().currentMap);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
        // A skill book for a unit with two skills: all skill slots are offered; unpaid, the replace
        // screen (13) opens with its own notice, as no does, and the book stays.
        paused(() -> {
            game().addItem(game().newItem(901));
            for (int id = 2; leader().skillCount < 2; id++) {
                Combatant.setSkill(leader(), id, 1);
            }
        });
        long gold = BattleScreen.gold;
        int sent = SmsBilling.sentCount;
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the game menu", () -> BattleScreen.screenState == 21);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the storage", () -> BattleScreen.screenState == 75);
        while (game().shopMenu.typeIds[game().shopMenu.typeCursor] != 9) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        while (!"给予使用".equals(game().shopMenu.options[game().shopMenu.optionIndex])) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the unit list", () -> BattleScreen.screenState == 28);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the unit's menu", () -> BattleScreen.screenState == 30);
        while (!"给予使用".equals(game().contextItems[game().infoScroll])) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the question", () -> BattleScreen.screenState == 8 && BattleScreen.isFadeComplete());
        GameDriver.press(GameDriver.FIRE);
        answer("特技格子已满", GameDriver.FIRE);
        GameDriver.waitFor("the notice", () -> BattleScreen.screenState == 7 && BattleScreen.message != null);
        assertTrue(BattleScreen.message, BattleScreen.message.indexOf("特技已满，请选择替换") != -1);
        GameDriver.waitFor("the replace screen", () -> BattleScreen.screenState == 13, 5000);
        assertEquals(sent + 1, SmsBilling.sentCount);
        assertEquals(gold, BattleScreen.gold);
        assertFalse(leader().skillLocked);
        assertEquals(2, leader().skillCount);
        assertEquals(1, game().itemsOfType(9).size());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the storage", () -> BattleScreen.screenState == 75);
        assertTrue(noPromptPending());
    }

    /** A strong enemy comes; the leader, at 1 hp, attacks and falls: the revive question. */
    static void fallInBattle(Combatant hero) {
        paused(() -> {
            game().clearSpawnTable();
            SpawnEntry e = new SpawnEntry();
            e.weight = 100;
            e.unitType = 0;
            e.itemId = -1;
            game().spawnTable.addElement(e);
            game().spawnCount = 1;
            game().spawnMinLevel = 60;
            game().spawnMaxLevel = 60;
            game().beginCountdown();
        });
        GameDriver.waitFor("the command menu", () -> BattleScreen.screenState == 16 && game().currentCard != null, 30000);
        paused(() -> hero.hp = 1);
        long end = System.currentTimeMillis() + 30000;
        while (BattleScreen.screenState != 8) {
            assertTrue("the revive question", System.currentTimeMillis() < end);
            int s = BattleScreen.screenState;
            if ((s == 16 && game().currentCard != null) || s == 17 || s == 7) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.pause(50);
            }
        }
        assertTrue(GameShopMenu.reviveTarget == hero);
    }

    @Test
    public void aFallenMemberUnpaidForStaysDownAndPaidForComesBackOnce() {
        newGame();
        Combatant hero = leader();
        fallInBattle(hero);
        buyUnpaid("倒下了，是否立即复活", -1);
        assertFalse(hero.alive);
        assertEquals(0, hero.hp);
        assertNull(GameShopMenu.reviveTarget);
        assertEquals(Combatant.ACT_NONE, hero.state);
        // The battle is lost; the leader comes back with 1 hp on the map, as after a lost battle.
        long end = System.currentTimeMillis() + 30000;
        while (BattleScreen.screenState != 2) {
            assertTrue("the map", System.currentTimeMillis() < end);
            if (BattleScreen.screenState == 7) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.pause(50);
            }
        }
        // Paid: full hp, and the hit that felled him is not dealt again.
        fallInBattle(hero);
        SmsBilling.paid = true;
        try {
            GameDriver.waitFor("the question's fade", () -> BattleScreen.isFadeComplete());
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("the notice", () -> BattleScreen.screenState == 7);
        } finally {
            SmsBilling.paid = false;
        }
        assertTrue(hero.alive);
        assertEquals(hero.maxHp, hero.hp);
        GameDriver.waitFor("the battle again", () -> BattleScreen.screenState != 7 && BattleScreen.screenState != 8);
        GameDriver.waitFor("the hit's end", () -> hero.state == Combatant.ACT_NONE);
        assertTrue(hero.alive);
        assertEquals(hero.maxHp, hero.hp);
    }
}
