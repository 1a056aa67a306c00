import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * J15 battle, J16 capture and naming, J17 evolution. Each test starts from a new game on map 1
 * (the leader is 阿明, species 97, level 15, with skill 24), sets up an encounter the way the map
 * does (the spawn table in BattleScreen.queue, then beginCountdown) and plays it with keys:
 * fire on 攻击 and on the target, fire through the messages.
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

    static void newGame() {
        if (!started) {
            started = true;
            GameDriver.toTitleMenu();
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("the intro", () -> BattleScreen.screenState == 77);
            GameDriver.press(GameDriver.FIRE);
        } else {
            game().boardList.removeAllElements();
            game().party.removeAllElements();
            for (int i = 0; i < BattleScreen.cardLists.length; i++) {
                BattleScreen.cardLists[i].removeAllElements();
            }
            BattleScreen.screenState = 77;
            GameDriver.screen.pendingAction = 0;
        }
        GameDriver.waitFor("the first map", () -> GameDriver.screen.currentScreen instanceof BattleScreen
                && GameDriver.screen.pendingAction == -1 && BattleScreen.screenState == 2
                && game().party.size() == 1, 30000);
        seen.removeAllElements();
        questions = 0;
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

    /**
     * The map's spawn table holds one species at one level and one enemy comes; the battle
     * transition starts as a random encounter's does. Returns once the first unit has the command.
     */
    static void encounter(int species, int level) {
        paused(() -> {
            game().clearQueue();
            SpawnEntry e = new SpawnEntry();
            e.weight = 100;
            e.unitType = species;
            e.extra = -1;
            game().queue.addElement(e);
            game().spawnCount = 1;
            game().minLevel = level;
            game().maxLevel2 = level;
            game().beginCountdown();
        });
        GameDriver.waitFor("the command menu", () -> BattleScreen.screenState == 16 && game().currentCard != null, 30000);
    }

    static Combatant enemy() {
        return (Combatant) game().effects2.elementAt(0);
    }

    static void note(int state) {
        if (state == 7 && BattleScreen.message != null && !seen.contains(BattleScreen.message)) {
            seen.addElement(BattleScreen.message);
        }
        if (state == 7 && BattleScreen.pendingScripts != null) {
            for (int i = 0; i < BattleScreen.pendingScripts.size(); i++) {
                Object s = BattleScreen.pendingScripts.elementAt(i);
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

    /**
     * Plays as a player who attacks with every unit: fire on 攻击, fire on the target, fire
     * through every message and yes/no question, until the map is back.
     */
    static void fightToTheMap() {
        long end = System.currentTimeMillis() + 60000;
        int last = -1;
        while (!(BattleScreen.screenState == 2 && game().battleView == null)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the battle did not end (screenState " + BattleScreen.screenState + ")");
            }
            int s = BattleScreen.screenState;
            if (s != last) {
                System.out.println("state " + s + " scripts " + BattleScreen.pendingScripts);
                last = s;
            }
            note(s);
            if ((s == 16 && game().currentCard != null) || s == 17 || s == 7) {
                GameDriver.press(GameDriver.FIRE);
            } else if (s == 8) {
                questions++;
                System.out.println("question " + BattleScreen.message + " revive " + GameShopMenu.reviveTarget);
                GameDriver.pause(500);
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.pause(50);
            }
        }
        System.out.println("seen " + seen);
    }

    @Test
    public void aWonBattleGivesGoldTheDropAndExperienceWithALevelUp() {
        newGame();
        Combatant hero = leader();
        int[][] drops = Combatant.monsters[0].drops;
        paused(() -> {
            // one experience point short of level 16; the species' drop is certain
            hero.exp = hero.expToNext;
            Combatant.monsters[0].drops = new int[][] {{600, 100}};
            BattleScreen.gold2 = 1000;
        });
        try {
            encounter(0, 1);
            Combatant foe = enemy();
            int bag = game().getCardList(Item.groupOf(600)).size();
            fightToTheMap();
            assertFalse(foe.alive);
            assertEquals(1000 + foe.level * 2 * BattleScreen.speedLevel, BattleScreen.gold2);
            assertEquals(bag + 1, game().getCardList(Item.groupOf(600)).size());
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
        paused(() -> BattleScreen.gold2 = 1005);
        encounter(0, 1);
        paused(() -> {
            // a strong enemy, and a leader that falls at the first hit
            Combatant.setLevel(enemy(), 60);
            enemy().hp = enemy().maxHp;
            hero.hp = 1;
        });
        fightToTheMap();
        assertEquals(1, questions);
        assertTrue(saw("战斗失败"));
        assertEquals(905, BattleScreen.gold2);
        assertTrue(hero.alive);
        assertEquals(1, hero.hp);
    }
}
