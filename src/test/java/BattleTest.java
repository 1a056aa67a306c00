import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.Test;

/**
 * J15 battle, J16 capture and naming, J17 evolution. Each test starts from a new game on map 1
 * (the leader is 阿明, species 97, level 15, with skill 24), sets up an encounter the way the map
 * does (the spawn table in BattleScreen.queue, then beginCountdown), or as script command 35
 * does, and plays it with keys: fire on 攻击 and on the target, fire through the messages and
 * questions. A roll that decides a test (capture, a skill's hit) is made with loaded dice in
 * BattleScreen.random; the name form (GameScreen action 9) is filled in through its text field
 * and its 确定 command. Every test plays its battle to the end.
 */
public class BattleTest {
    static BattleScreen game() {
        return BattleScreen.instance;
    }

    static Combatant leader() {
        return (Combatant) game().party.elementAt(0);
    }

    static boolean started;

    /** The messages (state 7) seen since the last new game. */
    static Vector seen = new Vector();

    /** The yes/no questions answered with yes since the last new game. */
    static int questions;

    /** Every test plays its battle to the end, so the next one starts from the map. */
    static void newGame() {
        assertNull(started ? game().battleView : null);
        if (!started) {
            started = true;
            GameDriver.newGameFromTheTitle();
        } else {
            GameDriver.paused(() -> {
                game().openedChests.removeAllElements();
                game().party.removeAllElements();
                for (int i = 0; i < BattleScreen.bag.length; i++) {
                    BattleScreen.bag[i].removeAllElements();
                }
                GameDriver.screen.pendingAction = 0;
            });
        }
        GameDriver.waitFor("the first map", () -> GameDriver.screen.currentScreen instanceof BattleScreen
                && GameDriver.screen.pendingAction == -1 && BattleScreen.screenState == 2
                && game().party.size() == 1, 30000);
        seen.removeAllElements();
        questions = 0;
    }

    /**
     * The map's spawn table holds one species at one level and one enemy comes; the battle
     * transition starts as a random encounter's does. Returns once the first unit has the command.
     */
    static void encounter(int species, int level) {
        GameDriver.paused(() -> {
            game().clearSpawnTable();
            SpawnEntry e = new SpawnEntry();
            e.weight = 100;
            e.unitType = species;
            e.itemId = -1;
            game().spawnTable.addElement(e);
            game().spawnCount = 1;
            game().spawnMinLevel = level;
            game().spawnMaxLevel = level;
            game().beginCountdown();
        });
        GameDriver.waitFor("the command menu", () -> BattleScreen.screenState == 16 && game().currentCard != null, 30000);
    }

    static Combatant enemy() {
        return (Combatant) game().enemyUnits.elementAt(0);
    }

    static void note(int state) {
        if (state == 7 && BattleScreen.message != null && !seen.contains(BattleScreen.message)) {
            seen.addElement(BattleScreen.message);
        }
        if (state == 7 && BattleScreen.pendingMessages != null) {
            for (int i = 0; i < BattleScreen.pendingMessages.size(); i++) {
                Object s = BattleScreen.pendingMessages.elementAt(i);
                if (s instanceof String && !seen.contains(s)) {
                    seen.addElement(s);
                }
            }
        }
    }

    static boolean saw(String part) {
        for (int i = 0; i < seen.size(); i++) {
            if (((String) seen.elementAt(i)).indexOf(part) != -1) {
                return true;
            }
        }
        return false;
    }

    /** Yes (fire) to the question on screen, once it has faded in (keys are dropped until then). */
    static void answer() {
        GameDriver.waitFor("the question", () -> BattleScreen.isFadeComplete());
        String question = BattleScreen.message;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the answer", () -> BattleScreen.screenState != 8 || BattleScreen.message != question);
    }

    /**
     * Plays as a player who attacks with every unit: fire on 攻击, fire on the target, fire
     * through every message and yes/no question, until the map is back.
     */
    static void fightToTheMap() {
        long end = System.currentTimeMillis() + 60000;
        // after the battle the map may at once ask about an evolution or the level cap
        while (!((BattleScreen.screenState == 2 || BattleScreen.screenState == 8) && game().battleView == null)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the battle did not end (screenState " + BattleScreen.screenState + ")");
            }
            int s = BattleScreen.screenState;
            note(s);
            if (s == 16 && game().currentCard != null && game().getBattleView().command != BattleView.ATTACK) {
                GameDriver.press(GameDriver.UP);
            } else if ((s == 16 && game().currentCard != null) || s == 17 || s == 7) {
                GameDriver.press(GameDriver.FIRE);
            } else if (s == 8) {
                questions++;
                answer();
            } else {
                GameDriver.pause(50);
            }
        }
    }

    @Test
    public void aWonBattleGivesGoldTheDropAndExperienceWithALevelUp() {
        newGame();
        Combatant hero = leader();
        int[][] drops = Combatant.monsters[0].drops;
        GameDriver.paused(() -> {
            // one experience point short of level 16; the species' drop is certain
            hero.exp = hero.expToNext;
            Combatant.monsters[0].drops = new int[][] {{600, 100}};
            BattleScreen.gold = 1000;
        });
        try {
            encounter(0, 1);
            Combatant foe = enemy();
            int bag = game().itemsOfType(Item.groupOf(600)).size();
            fightToTheMap();
            assertFalse(foe.alive);
            assertEquals(1000 + foe.level * 2 * BattleScreen.rewardMultiplier, BattleScreen.gold);
            assertEquals(bag + 1, game().itemsOfType(Item.groupOf(600)).size());
            assertEquals(16, hero.level);
            assertTrue(saw("升级了!"));
        } finally {
            Combatant.monsters[0].drops = drops;
        }
    }

    @Test
    public void aLostBattleCostsATenthOfTheGoldAndTheLeaderRevives() {
        newGame();
        Combatant hero = leader();
        GameDriver.paused(() -> BattleScreen.gold = 1005);
        encounter(0, 1);
        GameDriver.paused(() -> {
            // a strong enemy, and a leader that falls at the first hit
            Combatant.setLevel(enemy(), 60);
            enemy().hp = enemy().maxHp;
            hero.hp = 1;
        });
        fightToTheMap();
        assertEquals(1, questions);
        assertTrue(saw("战斗失败"));
        assertEquals(905, BattleScreen.gold);
        assertTrue(hero.alive);
        assertEquals(1, hero.hp);
    }

    /** The dice of BattleScreen.random fall on one value for a while (0 is the lowest roll). */
    static Random loaded(final boolean lowest) {
        return new Random() {
            public int nextInt(int n) {
                return lowest ? 0 : n - 1;
            }
        };
    }

    /**
     * In the command menu: 捕缚 (three steps right), the enemy, then in the bag the charm's
     * tab, the charm, 给予使用 and yes; the roll is made with the given dice.
     */
    static void throwCharm(boolean lowestRoll) {
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(BattleView.CAPTURE, game().getBattleView().command);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(17, BattleScreen.screenState);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the bag", () -> BattleScreen.screenState == 75);
        int tab = Item.groupOf(1002);
        for (int i = 0; i < 20 && game().shopMenu.typeIds[game().shopMenu.typeCursor] != tab; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("给予使用", game().shopMenu.options[game().shopMenu.optionIndex]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the charm's question", () -> BattleScreen.screenState == 8);
        Random dice = BattleScreen.random;
        BattleScreen.random = loaded(lowestRoll);
        try {
            answer();
        } finally {
            BattleScreen.random = dice;
        }
    }

    /** The name question after a capture: yes, then the name form is filled in and confirmed. */
    static void nameTheCatch(String name) {
        answerYes("取名字");
        GameDriver.waitFor("the name form", () -> GameDriver.screen.screenId == 9 && SettingsMenu.instance != null
                && SettingsMenu.instance.form != null && GameDriver.display().getCurrent() == SettingsMenu.instance.form);
        SettingsMenu form = SettingsMenu.instance;
        form.nameField.setString(name);
        form.commandAction(form.okCommand, form.form);
        GameDriver.waitFor("the game again", () -> GameDriver.display().getCurrent() == GameDriver.screen);
    }

    @Test
    public void aCaughtEnemyJoinsThePartyUnderTheTypedName() {
        newGame();
        GameDriver.paused(() -> game().addItem(game().newItem(1002)));
        encounter(3, 1);
        Combatant foe = enemy();
        throwCharm(true);
        nameTheCatch("小白");
        fightToTheMap();
        assertEquals(2, game().party.size());
        assertTrue(game().party.elementAt(1) == foe);
        assertEquals("小白", foe.label);
        assertEquals("小白(狼妖)", game().cardLabel(foe, true));
        assertEquals(0, game().itemsOfType(Item.groupOf(1002)).size());
    }

    /** Answers the yes/no question that holds the given text with yes (fire). */
    static void answerYes(String part) {
        GameDriver.waitFor("the question " + part, () -> BattleScreen.screenState == 8
                && BattleScreen.message != null && BattleScreen.message.indexOf(part) != -1);
        answer();
    }

    @Test
    public void theEscortsExperienceBringsTheEvolutionOfferedAgainAfterANoAndTheLevelCap() {
        newGame();
        Combatant hero = leader();
        // 镖头 (man 12 at 128,256) gives the party 150000 experience (86); a won battle turns it
        // into levels: past 29, the evolution is offered
        ScriptTest.talk(128, 256, 1);
        encounter(0, 1);
        fightToTheMap();
        assertTrue(hero.level > 29 && hero.level < Combatant.maxLevel);
        GameDriver.waitFor("the offer", () -> BattleScreen.screenState == 8
                && BattleScreen.message.indexOf("已经可以进化为 《剑仙阿明》") != -1);
        GameDriver.waitFor("the offer shown", () -> BattleScreen.isFadeComplete());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
        assertEquals(97, hero.monsterId);
        // turned down, it comes again at the next level up; the levels reach the cap (60)
        ScriptTest.talk(128, 256, 1);
        encounter(0, 1);
        fightToTheMap();
        assertEquals(Combatant.maxLevel, hero.level);
        answerYes("已经可以进化为 《剑仙阿明》");
        assertEquals(36, BattleScreen.screenState);
        // the evolution leaves state 36 before it sets the level back; its card is dropped last
        GameDriver.waitFor("the evolution", () -> BattleScreen.screenState != 36 && game().currentCard == null);
        note(BattleScreen.screenState);
        assertEquals(98, hero.monsterId);
        assertEquals(1, hero.evolutionCount);
        assertEquals(1, hero.level);
        assertEquals(0, hero.exp);
        assertTrue(hero.alive);
        // the cap was reached before: its prompt, which the billing stand-in answers unpaid
        answerYes("已达到等级上限");
        assertFalse(hero.levelUnlocked);
        assertTrue(saw("已经进化，能力大幅提升！"));
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
    }

    @Test
    public void aUnitAtTheLevelCapKeepsItsLevelAndGetsTheNotice() {
        newGame();
        Combatant hero = leader();
        GameDriver.paused(() -> {
            Combatant.setLevel(hero, Combatant.maxLevel);
            hero.exp = hero.expToNext;
        });
        encounter(0, 1);
        fightToTheMap();
        answerYes("已达到等级上限");
        assertEquals(Combatant.maxLevel, hero.level);
        assertFalse(hero.levelUnlocked);
        assertTrue(hero.exp > hero.expToNext);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
    }

    @Test
    public void anEmptyNameKeepsTheSpeciesName() {
        newGame();
        GameDriver.paused(() -> game().addItem(game().newItem(1002)));
        encounter(3, 1);
        Combatant foe = enemy();
        throwCharm(true);
        nameTheCatch("");
        fightToTheMap();
        assertTrue(game().party.elementAt(1) == foe);
        assertEquals("狼妖", game().cardLabel(foe, true));
    }

    @Test
    public void aFailedCaptureRollKeepsTheEnemyAndSpendsTheCharm() {
        newGame();
        GameDriver.paused(() -> game().addItem(game().newItem(1002)));
        encounter(3, 1);
        Combatant foe = enemy();
        throwCharm(false);
        GameDriver.waitFor("the message", () -> BattleScreen.screenState == 7);
        note(7);
        assertTrue(saw("捕缚失败"));
        assertEquals(1, game().party.size());
        assertTrue(game().enemyUnits.contains(foe));
        assertTrue(game().getBattleView().onField(foe) != -1);
        assertEquals(0, game().itemsOfType(Item.groupOf(1002)).size());
        // the throw was the leader's turn: the enemy acts next, then the leader again
        GameDriver.waitFor("the next turn", () -> BattleScreen.screenState == 16 && game().currentCard == leader());
        fightToTheMap();
    }

    @Test
    public void aFrozenEnemyLosesItsTurnsAndASleepingOneWakesWhenHit() {
        newGame();
        Combatant hero = leader();
        encounter(0, 1);
        Combatant foe = enemy();
        GameDriver.paused(() -> {
            // an enemy that outlasts the test
            foe.maxHp = 99999;
            foe.hp = foe.maxHp;
            Attributes freeze = new Attributes();
            freeze.type = 4;
            freeze.turns = 3;
            foe.status = freeze;
        });
        int hp = hero.hp;
        for (int round = 1; round <= 2; round++) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("the leader's next turn", () -> BattleScreen.screenState == 34);
            GameDriver.waitFor("the leader's next turn", () -> BattleScreen.screenState == 16 && game().currentCard == hero);
            assertEquals(3 - round, foe.status.turns);
            assertEquals(hp, hero.hp);
        }
        GameDriver.paused(() -> {
            Attributes sleep = new Attributes();
            sleep.type = 2;
            sleep.turns = 3;
            foe.status = sleep;
        });
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the leader's next turn", () -> BattleScreen.screenState == 34);
        GameDriver.waitFor("the leader's next turn", () -> BattleScreen.screenState == 16 && game().currentCard == hero);
        assertNull(foe.status);
        assertTrue(hero.hp < hp);
        GameDriver.paused(() -> foe.hp = 1);
        fightToTheMap();
    }

    @Test
    public void aSkillTheUnitCannotPayForIsNotCast() {
        newGame();
        Combatant hero = leader();
        encounter(0, 1);
        GameDriver.paused(() -> hero.mp = SkillInfo.entries[24].cost - 1);
        int mp = hero.mp;
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(19, BattleScreen.screenState);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the message", () -> BattleScreen.screenState == 7);
        note(7);
        assertTrue(saw("法力不足"));
        GameDriver.waitFor("the skill list again", () -> BattleScreen.screenState == 19);
        assertEquals(mp, hero.mp);
        assertNull(game().getBattleView().caster);
        assertTrue(game().currentCard == hero);
        // with enough mana the same keys cast it on every enemy
        GameDriver.paused(() -> hero.mp = hero.maxMp);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(hero.maxMp - SkillInfo.entries[24].cost, hero.mp);
        assertTrue(game().getBattleView().caster == hero);
        fightToTheMap();
    }

    @Test
    public void aPotionFromTheBagHealsAndLeavingTheBagGoesBackToTheBattle() {
        newGame();
        Combatant hero = leader();
        GameDriver.paused(() -> game().addItem(game().newItem(0)));
        encounter(0, 1);
        Combatant foe = enemy();
        GameDriver.paused(() -> {
            foe.maxHp = 99999;
            foe.hp = foe.maxHp;
            hero.hp = 10;
        });
        // 物品: the bag, the first tab (药品), down to 小还丹, 给予使用, the leader, 给予使用, yes
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the bag", () -> BattleScreen.screenState == 75);
        assertEquals(0, game().shopMenu.typeIds[game().shopMenu.typeCursor]);
        GameDriver.press(GameDriver.FIRE);
        Vector potions = game().itemsOfType(0);
        for (int i = 0; i < 10 && ((Item) potions.elementAt(game().shopMenu.listIndex)).id != 0; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals("给予使用", game().shopMenu.options[game().shopMenu.optionIndex]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the unit list", () -> BattleScreen.screenState == 28);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the unit's menu", () -> BattleScreen.screenState == 30);
        while (!game().contextItems[game().infoScroll].equals("给予使用")) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        answerYes("使用 小还丹");
        GameDriver.waitFor("the bag again", () -> BattleScreen.screenState == 75);
        assertEquals(10 + hero.maxHp / 10 * 2, hero.hp);
        // the right soft key out of the list and out of the bag: the same unit has the command
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the battle", () -> BattleScreen.screenState == 16);
        assertTrue(game().currentCard == hero);
        GameDriver.paused(() -> foe.hp = 1);
        fightToTheMap();
        assertFalse(foe.alive);
    }

    @Test
    public void aScriptedBattleWonGoesOnWithTheWinScript() {
        newGame();
        GameDriver.paused(() -> {
            BattleScreen.gold = 0;
            // 1.txt's guard (script 5070): one 小妖 of level 1; 5071 if won, 5072 if lost
            game().runCommand(Figure.readCommand("@cmd|@type=35|@units=0&1|@x=5071|@y=5072", game()));
        });
        GameDriver.waitFor("the command menu", () -> BattleScreen.screenState == 16 && game().currentCard != null, 30000);
        assertEquals(1, game().enemyUnits.size());
        Combatant foe = enemy();
        assertEquals(0, foe.monsterId);
        fightToTheMap();
        GameDriver.waitFor("the win script's gold", () -> BattleScreen.gold == 2 + 100);
        assertFalse(foe.alive);
        assertFalse(game().scriptedBattle);
        // after it the map's talks are drawn as before the first battle (账房, man 11 at 80,256)
        ScriptTest.waitIdle();
        ScriptTest.stand(80, 238, 2);
        GameDriver.press(ScriptTest.KEY_5);
        GameDriver.waitFor("账房's dialog", () -> BattleScreen.screenState == 3);
        GameDriver.paint();
        ScriptTest.play();
    }

    @Test
    public void aPaidReviveBringsTheLeaderBackWithFullHealthOnce() {
        newGame();
        Combatant hero = leader();
        encounter(0, 1);
        Combatant foe = enemy();
        GameDriver.paused(() -> {
            Combatant.setLevel(foe, 60);
            foe.hp = foe.maxHp;
            hero.hp = 1;
        });
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        SmsBilling.paid = true;
        try {
            answerYes("倒下了，是否立即复活");
        } finally {
            SmsBilling.paid = false;
        }
        GameDriver.waitFor("the leader's next turn", () -> BattleScreen.screenState == 16 && game().currentCard == hero);
        assertTrue(hero.alive);
        assertEquals(hero.maxHp, hero.hp);
        GameDriver.paused(() -> foe.hp = 1);
        fightToTheMap();
        assertFalse(foe.alive);
    }

    @Test
    public void aFreezingSkillThatHitsCostsTheEnemyItsTurn() {
        newGame();
        Combatant hero = leader();
        GameDriver.paused(() -> Combatant.setSkill(hero, 4, 1));
        encounter(0, 1);
        Combatant foe = enemy();
        GameDriver.paused(() -> {
            foe.maxHp = 99999;
            foe.hp = foe.maxHp;
        });
        int hp = hero.hp;
        // 特技, the second skill (冰封: 15 damage, freezes for two turns at 50%), the enemy
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(4, hero.skillSlots[game().selectedIndex][0]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(17, BattleScreen.screenState);
        Random dice = BattleScreen.random;
        BattleScreen.random = loaded(true);
        try {
            GameDriver.press(GameDriver.FIRE);
        } finally {
            BattleScreen.random = dice;
        }
        GameDriver.waitFor("the leader's next turn", () -> BattleScreen.screenState == 16 && game().currentCard == hero);
        assertEquals(4, foe.status.type);
        assertEquals(1, foe.status.turns);
        assertTrue(foe.hp < foe.maxHp);
        assertEquals(hp, hero.hp);
        GameDriver.paused(() -> foe.hp = 1);
        fightToTheMap();
    }
}
