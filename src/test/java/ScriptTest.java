import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * J10, J14: talk and the script commands, played on the real maps (/maps/1.txt, /maps/2.txt):
 * 说书人 (man 10, scripts 5001/5005: letterbox, dialog, camera pan, NPC walk, actor state, action
 * and facing, shake, wait, scrolling text, actor command and layer flag, sword flash, wipe, effect,
 * overlay, weather, text page, creature info, banner, sprite and portrait, a notice, a choice),
 * 账房 (11, 5010: gold, items, reputation, a drop report and the branch tests on them), 镖头 (12,
 * 5030: joining, reserve, experience, leaving, the party tests, clearing the party), 驿丞 (13,
 * 5050/5052/5055: tasks, advisors, followers, flying, hiding NPCs, a scene unlock, the world map,
 * reloading the map, the collection test), 守卫 (14, 5070: sight, a paid win offer, a battle with
 * win/lose branches, the autosave, healing and placing the party), 渡船人 (15, 5080: the ending,
 * or starting over), the contact marker to map 2, and map 2's script run on entry (6001). The
 * branch scripts sit on a marker in the wall at 0,0.
 */
public class ScriptTest {
    static final int KEY_5 = 53;

    static BattleScreen game() {
        return BattleScreen.instance;
    }

    static BattleUnit hero() {
        return game().player;
    }

    /** A new game on map 1 the first time; later, back to map 1 if a test left it. */
    static void onMap() {
        if (game() == null || !(GameDriver.screen.currentScreen instanceof BattleScreen)) {
            if (GameDriver.screen == null) {
                GameDriver.toTitleMenu();
            }
            GameDriver.waitFor("the main menu", () -> MenuScreen.instance.menuState == 2, 30000);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("the intro", () -> BattleScreen.screenState == 77);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("the first map", () -> GameDriver.screen.currentScreen instanceof BattleScreen
                    && GameDriver.screen.pendingAction == -1 && BattleScreen.screenState == 2, 30000);
        }
        waitIdle();
        if (game().currentMap != 1) {
            GameDriver.paused(() -> game().runCommand(new MapEvent(1, 80, 80, 2)));
            waitIdle();
        }
    }

    /** Puts the hero at x, y facing dir (-1 left, 0 up, 1 right, 2 down). */
    static void stand(int x, int y, int dir) {
        GameDriver.paused(() -> {
            hero().x = x;
            hero().y = y;
            game().cameraCenterX = x;
            game().cameraCenterY = y;
            hero().direction = dir;
            BattleUnit.updateFacing(hero());
        });
    }

    static void waitIdle() {
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2 && BattleScreen.activeCommand == null, 30000);
        GameDriver.pause(300);
    }

    /** The states the script went through, as ",3,7,..." (sampled while it runs). */
    static StringBuffer states = new StringBuffer();

    /** The message boxes' texts, as "a|b|...". */
    static StringBuffer texts = new StringBuffer();

    /**
     * Plays what is running until the map is back and idle: 5 closes each dialog, scrolling text,
     * text page and creature info and says yes to each paid prompt; the right soft key leaves the
     * world map; each choice takes the next of answers (the option's index).
     */
    static void play(int... answers) {
        states.setLength(0);
        texts.setLength(0);
        int[] next = { 0 };
        long end = System.currentTimeMillis() + 40000;
        int quiet = 0;
        while (quiet < 8) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the script did not end; states " + states + " now " + BattleScreen.screenState);
            }
            int s = BattleScreen.screenState;
            if (states.length() == 0 || !states.toString().endsWith("," + s)) {
                states.append(",").append(s);
            }
            if (!(GameDriver.screen.currentScreen instanceof BattleScreen)) {
                return;
            }
            SettingsMenu form = SettingsMenu.instance;
            if (GameDriver.screen.screenId == 9 && form != null && form.form != null
                    && GameDriver.display().getCurrent() == form.form) {
                // a member who joins is named on a form; its OK keeps the name
                form.commandAction(form.okCommand, form.form);
                GameDriver.pause(300);
                continue;
            }
            if (s == 12) {
                for (int i = 0; i < answers[next[0]]; i++) {
                    GameDriver.press(GameDriver.DOWN);
                }
                next[0]++;
                GameDriver.press(KEY_5);
            } else if (s == 7) {
                // a message box closes by itself
                String shown = BattleScreen.message;
                if (shown != null && !texts.toString().endsWith(shown + "|")) {
                    texts.append(shown).append("|");
                }
                GameDriver.pause(10);
            } else if (s == 3 || s == 91 || s == 98 || s == 104 || s == 8) {
                // a dialog, text page, creature info, or a paid prompt (the stand-in answers unpaid)
                GameDriver.press(KEY_5);
            } else if (s == 72) {
                // the world map: the right soft key leaves it
                GameDriver.press(GameDriver.RIGHT_SOFT);
            } else {
                GameDriver.pause(20);
            }
            quiet = s == 2 && BattleScreen.activeCommand == null ? quiet + 1 : 0;
        }
        assertEquals("every choice answered", answers.length, next[0]);
    }

    /** Stands above the NPC at x, y facing it, presses 5 and plays the script. */
    static void talk(int x, int y, int... answers) {
        stand(x, y - 18, 2);
        GameDriver.press(KEY_5);
        play(answers);
    }

    /** Stands below the NPC at x, y facing it (up), presses 5 and plays the script. */
    static void talkBelow(int x, int y, int... answers) {
        stand(x, y + 18, 0);
        GameDriver.press(KEY_5);
        play(answers);
    }

    static boolean clicked(int sid) {
        return game().doneScripts.indexOf("*" + sid + "&") != -1;
    }

    static BattleUnit npc(int id) {
        for (int i = 0; i < game().actors.length; i++) {
            if (game().actors[i].id == id) {
                return (BattleUnit) game().actors[i];
            }
        }
        return null;
    }

    static int count(int item) {
        Vector bag = game().itemsOfType(Item.groupOf(item));
        int n = 0;
        for (int i = 0; i < bag.size(); i++) {
            Item it = (Item) bag.elementAt(i);
            if (it.id == item) {
                n += Item.isStackable(item) ? it.count : 1;
            }
        }
        return n;
    }

    /** Forgets that the script sid was played, so that a test can play it again. */
    static void unmark(int sid) {
        GameDriver.paused(() -> {
            String key = "*" + sid + "&";
            int at = game().doneScripts.indexOf(key);
            if (at != -1) {
                game().doneScripts = game().doneScripts.substring(0, at) + game().doneScripts.substring(at + key.length());
            }
        });
    }

    @Test
    public void talkRunsTheFirstUnmarkedScriptAndContactSightAndEntryScriptsRunByThemselves() {
        onMap();
        unmark(5001);
        // 5 beside 说书人 runs 5001, which marks itself (11): the next talk runs 5005.
        talk(32, 256, 1);
        assertTrue(clicked(5001));
        stand(32, 238, 2);
        GameDriver.press(KEY_5);
        GameDriver.waitFor("说书人's second script", () -> BattleScreen.screenState == 3);
        assertEquals("5005", game().currentScript.elementAt(0));
        play();
        // 守卫 looks down: stepping into his sight, right below him, starts 5070 without a key.
        stand(288, 42, 0);
        GameDriver.waitFor("守卫 spots the hero", () -> BattleScreen.screenState == 3);
        assertEquals("5070", game().currentScript.elementAt(0));
        assertEquals(14, game().currentUnit.id);
        GameDriver.paused(() -> {
            // the battle is the battle issue's: the script is left before it starts
            BattleScreen.activeCommand = null;
            game().currentScript = null;
            BattleScreen.screenState = 2;
        });
        // The marker at 288,288 runs on touch: map 2, where 6001 runs by itself on entry.
        stand(288, 264, 2);
        GameDriver.display().keyPressed(GameDriver.DOWN);
        try {
            GameDriver.waitFor("map 2", () -> game().currentMap == 2, 20000);
        } finally {
            GameDriver.display().keyReleased(GameDriver.DOWN);
        }
        GameDriver.waitFor("the entry script", () -> clicked(6001), 20000);
        waitIdle();
    }

    @Test
    public void displayCameraAndEffectCommandsRunInTurnAndTheChoiceRunsTheAnswersBranch() {
        onMap();
        unmark(5001);
        talk(32, 256, 0);
        // letterbox in (5), dialog (3), camera pan (9), walk (1), action (86), letterbox out (6),
        // scrolling text (91), actor command (94), sword flash (95), wipe (96), effect (101),
        // the action of 13 (86), the text page (98), creature info (104), the banner (97), the
        // choice (12) and its first answer's message (7)
        String seen = states.toString();
        int at = 0;
        int[] order = { 5, 3, 9, 1, 86, 6, 91, 94, 95, 96, 101, 86, 98, 104, 97, 12, 7, 2 };
        for (int i = 0; i < order.length; i++) {
            at = seen.indexOf("," + order[i], at);
            assertTrue(seen, at != -1);
        }
        assertEquals("且听下回分解。|", texts.toString());
        // 3 walked 说书人 down to 32,288 and 59 back; 60 set and cleared his layer flag; the
        // letterbox (2), the shake (9) and the overlay (90) are off again
        assertEquals(32, npc(10).x);
        assertEquals(256, npc(10).y);
        assertFalse(npc(10).layerFlag);
        assertFalse(game().barsVisible);
        assertFalse(BattleScreen.mapShaking);
        assertFalse(game().dialogOpen);
        // 14 turned him left, 13 back to the player above him; the weather (63) is off again (64);
        // 66 and 67 gave him 小青's sprite and a portrait; the notice (16) waits on the map
        assertEquals(0, npc(10).direction);
        assertNull(game().particles);
        ManEntry man = BattleScreen.manEntries[game().indexOfEntry(10)];
        assertEquals(2, man.mapManId);
        assertEquals("/16.png", man.imagePath);
        GameDriver.waitFor("the notice", () -> "说书人扮成了妖怪的模样。".equals(BattleScreen.currentText));
        // the other answer runs the other branch
        unmark(5001);
        talk(32, 256, 1);
        assertEquals("那就不耽误少侠了。|", texts.toString());
    }

    @Test
    public void goldItemsAndReputationAreCountedAndTheirBranchesTaken() {
        onMap();
        long gold = game().gold;
        int reputation = game().reputation;
        // a 小还丹 (item 0) in the bag: 76 takes its first branch
        GameDriver.paused(() -> game().addItem(new Item(game(), 0, Item.getDurability(0))));
        int[] before = { count(0), count(1), count(2), count(3) };
        talk(80, 256);
        assertTrue(texts.toString(), texts.toString().startsWith("你带着小还丹。|"));
        // 31 +500, 48 -100; 20 gives 0,0,1,2, then 25 and 55 take one 0 and one 1, 30 every 0,
        // 80 one 2; 82 +5 reputation; 54 chain: 5016 gives a 3.
        assertEquals(gold + 400, game().gold);
        assertEquals(reputation + 5, game().reputation);
        assertEquals(0, count(0));
        assertEquals(before[1], count(1));
        assertEquals(before[2], count(2));
        assertEquals(before[3] + 1, count(3));
        // gold >= 300 (47) and item 3 (54, 79) took their first branch, gold >= 100000 (53) its second;
        // each branch's goto (37) went on to the next test
        String shown = texts.toString();
        assertTrue(shown, shown.indexOf("金币不少于300。|金币不足100000。|") != -1);
        assertTrue(shown, shown.endsWith("有一件物品3。|物品齐全。|"));
        // 68 gave 小妖 (monster 0) the drops 0&50,600&30
        assertTrue(game().dropChanges.contains("0*0&50,600&30"));
        assertEquals(50, Combatant.monsters[0].drops[0][1]);
        // 30 took every 小还丹: the next talk takes 76's second branch
        talk(80, 256);
        assertTrue(texts.toString(), texts.toString().startsWith("你没带小还丹。|"));
    }

    @Test
    public void membersJoinMoveToTheReserveAndBackLeaveAndTheTeamCanBeCleared() {
        onMap();
        Vector party = new Vector();
        for (int i = 0; i < game().party.size(); i++) {
            party.addElement(game().party.elementAt(i));
        }
        int reserve = game().reserveUnits.size();
        // 狼妖 (monster 3, level 5) joins; 42 阿明 (97) is in the party; 57 party >= 2; 73/74 to the
        // reserve and back; 86 experience; 46 max level >= 5; 75 level sum >= 10; 43 he leaves; the
        // choice keeps the rest.
        talk(128, 256, 1);
        assertEquals(party.size(), game().party.size());
        assertEquals(reserve, game().reserveUnits.size());
        String shown = texts.toString();
        assertTrue(shown, shown.indexOf("加入队伍") != -1);
        assertTrue(shown, shown.indexOf("阿明在队伍中。") != -1);
        assertTrue(shown, shown.indexOf(party.size() + 1 >= 2 ? "队伍不少于2人。" : "队伍不足2人。") != -1);
        assertTrue(shown, shown.indexOf("最高等级不低于5。") != -1);
        assertTrue(shown, shown.endsWith("伙伴们还跟着你。|"));
        // The same talk, and this time the choice clears the party (49); 狼妖 joins again (36), so
        // the next encounter has a party to fight with.
        talk(128, 256, 0);
        assertEquals(1, game().party.size());
        assertEquals(3, ((Combatant) game().party.elementAt(0)).monsterId);
        assertTrue(texts.toString(), texts.toString().indexOf("队伍已遣散。|") != -1);
        BattleTest.encounter(0, 1);
        BattleTest.fightToTheMap();
        waitIdle();
        // without 阿明, 42 takes its second branch
        talk(128, 256, 1);
        assertTrue(texts.toString(), texts.toString().indexOf("阿明不在队伍中。") != -1);
        GameDriver.paused(() -> {
            game().party.removeAllElements();
            for (int i = 0; i < party.size(); i++) {
                game().party.addElement(party.elementAt(i));
            }
        });
    }

    @Test
    public void tasksAdvisorsFollowersFlyingHiddenNpcsAndScenesChangeTheWorld() {
        onMap();
        int reputation = game().reputation;
        int followers = game().followers.size();
        talkBelow(224, 32);
        // task 1 accepted (21) and completed (26), whose reward adds to the +2 of 82,
        Effect task = null;
        for (int i = 0; i < game().mainTasks.size(); i++) {
            if (((Effect) game().mainTasks.elementAt(i)).id == 1) {
                task = (Effect) game().mainTasks.elementAt(i);
            }
        }
        assertNotNull(task);
        assertTrue(task.completed);
        // and its effect marked used (44)
        assertTrue(task.updated);
        assertTrue(game().reputation >= reputation + 2);
        // advisor 2 joined (84): the advisors page (智囊团) shows him
        String shown = texts.toString();
        assertTrue(shown, shown.indexOf("智囊团 智囊三 加入") != -1);
        assertTrue(game().advisorIds.contains("2"));
        GameMenuTest.openMenu();
        GameMenuTest.choose(GameMenuTest.ADVISORS);
        GameMenuTest.state(102);
        GameDriver.waitFor("智囊三's page", () -> game().attrLines != null);
        assertTrue(GameMenuTest.join(game().attrLines).indexOf(TextUtil.BONUS[2]) != -1);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameMenuTest.state(21);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        waitIdle();
        // 小青 follows (87), where the hero stands; flying is on (72)
        assertEquals(followers + 1, game().followers.size());
        BattleUnit follower = (BattleUnit) game().followers.lastElement();
        assertEquals(3, follower.id);
        assertEquals(224, follower.x);
        assertEquals(50, follower.y);
        assertTrue(game().flying);
        // 渡船人 hidden (70); scene 1 unlocked (92) and the world map shown (19); the collection
        // test (52) took its first branch
        assertTrue(game().isNpcHidden(15));
        assertTrue(BattleScreen.sceneUnlocked[1]);
        assertTrue(states.toString(), states.indexOf(",72,") != -1);
        assertTrue(shown, shown.endsWith("图鉴进度达标。|"));
        // 5050 marked itself: the next talk is 5052, which shows him (71) but hides him on map 1
        // (77), and the map is loaded again (39: new actors); then 5055 shows him there (78), sends
        // 小青 home (88), lands (72), drops the errand (45), lets the advisor go (85), loads the map
        // again and goes on (39) to a message and the world map (24)
        BattleUnit loaded = npc(13);
        talkBelow(224, 32);
        assertFalse(game().isNpcHidden(15));
        assertTrue(game().isNpcHiddenOnMap(15, 1));
        assertTrue(npc(13) != loaded);
        loaded = npc(13);
        talkBelow(224, 32);
        assertFalse(game().isNpcHiddenOnMap(15, 1));
        assertTrue(npc(13) != loaded);
        assertEquals(followers, game().followers.size());
        assertFalse(game().flying);
        assertFalse(game().mainTasks.contains(task));
        // the third talk lets advisor 2 go (85)
        assertFalse(game().advisorIds.contains("2"));
        assertTrue(texts.toString(), texts.indexOf("驿站的差事已经销了。|") != -1);
        assertTrue(states.toString(), states.indexOf(",72,") != -1);
    }

    @Test
    public void theEndingGoesBackToTheTitleAndTheNextNewGameStartsClean() {
        onMap();
        unmark(5001);
        talk(32, 256, 1);
        talkBelow(224, 112, 0);
        GameDriver.waitFor("the title", () -> GameDriver.screen.currentScreen instanceof MenuScreen, 20000);
        assertTrue(texts.toString().indexOf("全剧终。") != -1);
        // a new game: 阿明 alone, the five keys of a new game, no script heard
        onMap();
        assertEquals(1, game().party.size());
        assertEquals(5, count(9));
        assertFalse(clicked(5001));
    }

    @Test
    public void walkingOnWithTheFerrymanStartsTheJourneyOverWithTheSamePartyAndGold() {
        onMap();
        int members = game().party.size();
        long gold = game().gold;
        int difficulty = BattleScreen.difficulty;
        GameDriver.paused(() -> {
            game().doneScripts += "*5001&";
            game().addItem(new Item(game(), 9, Item.getDurability(9)));
            game().markSeen(97);
        });
        // 再走走: 58 forgets the story and raises the difficulty, 50 the collection, 51 the items;
        // 38 ends the script on the map
        talkBelow(224, 112, 2);
        assertEquals("那就从头再走一遍吧。|", texts.toString());
        assertEquals("", game().doneScripts);
        assertEquals(difficulty + 1, BattleScreen.difficulty);
        assertEquals(0, game().seenSpecies[97]);
        assertEquals(0, count(9));
        assertEquals(members, game().party.size());
        assertEquals(gold, game().gold);
        assertEquals(2, BattleScreen.screenState);
    }

    /** Runs the script sid of the map as a talk would, and plays it. */
    static void run(int sid, int... answers) {
        GameDriver.paused(() -> {
            game().currentScript = game().findScript(sid);
            game().startScript();
        });
        play(answers);
    }

    @Test
    public void theGuardsFightIsOfferedForPayThenGoesOnWithTheWinOrTheLoseScript() throws Exception {
        onMap();
        long gold = game().gold;
        try {
            RecordStore.deleteRecordStore(GameScreen.gameName + "Game");
        } catch (RecordStoreNotFoundException none) {
        }
        // 守卫's 5070 offers the win for pay (41); the stand-in answers unpaid, so 5074 starts the
        // fight (35), which keeps 5071 and 5072 for its end. A won battle ends in state 31, a
        // lost one in 32 (the battle itself is the battle issue's)
        unmark(5070);
        stand(288, 56, 0);
        GameDriver.waitFor("守卫 spots the hero", () -> BattleScreen.screenState == 3);
        while (BattleScreen.screenState == 3) {
            GameDriver.press(KEY_5);
        }
        GameDriver.waitFor("the offer", () -> BattleScreen.screenState == 8);
        assertTrue(BattleScreen.message, BattleScreen.message.startsWith("是否直接获得本场战斗的胜利？"));
        BattleTest.answer();
        GameDriver.waitFor("the fight", () -> BattleScreen.screenState == 16 && game().currentCard != null, 30000);
        GameDriver.paused(() -> {
            BattleScreen.screenState = 31;
            game().updateParty();
        });
        play();
        // the win script: 100 gold and an automatic save (91)
        assertEquals(gold + 100, game().gold);
        assertEquals("你赢了！赏你100两。|得到 100金币 !|自动保存进度完毕！|", texts.toString());
        RecordStore store = RecordStore.openRecordStore(GameScreen.gameName + "Game", false);
        assertTrue(store.getNumRecords() > 0);
        store.closeRecordStore();
        // lost: the party is healed (40) and put back at the village's start (22)
        Combatant leader = (Combatant) game().party.elementAt(0);
        GameDriver.paused(() -> {
            leader.hp = 1;
            game().runCommand(Figure.readCommand("@cmd|@type=35|@units=0&1|@x=5071|@y=5072", game()));
            BattleScreen.screenState = 32;
            game().updateParty();
        });
        play();
        assertEquals(gold + 100, game().gold);
        assertEquals("你输了……|全体成员恢复到最佳状态!|", texts.toString());
        assertEquals(leader.maxHp, leader.hp);
        assertEquals(80, hero().x);
        assertEquals(80, hero().y);
        assertEquals(2, hero().direction);
        // the hero walks, collides and is seen from there: the camera point came with him
        assertEquals(80, game().cameraCenterX);
        assertEquals(80, game().cameraCenterY);
    }

    static final String RULES = "@script|@sid=9001\r\n@step\r\n@cmd|@type=10\r\n@cmd|@type=72|@value=1\r\n"
            + "@step\r\n@cmd|@type=11|@value=9001\r\n@end\r\n"
            + "@script|@sid=9002\r\n@step\r\n@cmd|@type=47|@value=300|@a=9003|@b=9004\r\n@end\r\n"
            + "@script|@sid=9003\r\n@step\r\n@cmd|@type=72|@value=1\r\n@end\r\n"
            + "@script|@sid=9004\r\n@step\r\n@cmd|@type=72|@value=0\r\n@end\r\n";

    @Test
    public void aStepsCommandsStartTogetherTheNextStepWaitsAndABranchTestPicksItsScript() {
        onMap();
        Marker marker = new Marker();
        marker.facingTag = "all";
        marker.scripts = Figure.readScripts(RULES, 0, RULES.length(), game());
        GameDriver.paused(() -> {
            game().markers.addElement(marker);
            game().flying = false;
            game().currentScript = game().findScript(9001);
            game().startScript();
            // the wait (10) runs; flying (72), in the same step, already ran; the mark waits
            assertEquals(10, BattleScreen.activeCommand.type);
            assertTrue(game().flying);
            assertFalse(clicked(9001));
        });
        play();
        assertTrue(clicked(9001));
        // a marked script is not picked again
        assertEquals("9002", game().findUnclickedVector(marker.scripts).elementAt(0));
        // 47: gold >= 300 goes to a (flying on), else to b (flying off)
        GameDriver.paused(() -> game().gold = 1000);
        run(9002);
        assertTrue(game().flying);
        GameDriver.paused(() -> game().gold = 0);
        run(9002);
        assertFalse(game().flying);
        GameDriver.paused(() -> game().markers.removeElement(marker));
    }
}
