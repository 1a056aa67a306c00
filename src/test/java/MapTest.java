import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * J2, J9, J11, J12, J13: a new game lands on map 1 (/maps/1.*); the hero walks, is stopped by the
 * wall (column 12, rows 1-7), the ring and the village head (man 2 at 160,80); the chest (id 1 at
 * 48,144, holding item 1) opens with a key (item 9); the marker at 288,288 takes him to map 2 at
 * 80,80, where enough steps start the battle transition (state 33).
 */
public class MapTest {
    static final int KEY_4 = 52, KEY_8 = 56;

    static BattleScreen game() {
        return BattleScreen.instance;
    }

    static BattleUnit hero() {
        return game().player;
    }

    static boolean started;

    /**
     * Main menu item 0, the intro scroll skipped with fire, then the first map. The game is
     * static, so the later tests of this JVM start their new game the way the intro's end does
     * (GameScreen action 0, BattleScreen.onStart), after dropping what the previous test left:
     * onStart itself does not clear the bag, the party or the opened chests.
     */
    static void newGame() {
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
                && GameDriver.screen.pendingAction == -1 && BattleScreen.screenState == 2);
    }

    /** Holds a key for a while and answers whether the hero moved. */
    static boolean moves(int key) {
        int x = hero().x;
        int y = hero().y;
        GameDriver.hold(key, 600);
        return hero().x != x || hero().y != y;
    }

    static int count(int itemId) {
        Vector bag = game().itemsOfType(Item.groupOf(itemId));
        int n = 0;
        for (int i = 0; i < bag.size(); i++) {
            if (((Item) bag.elementAt(i)).id == itemId) {
                n++;
            }
        }
        return n;
    }

    static Spark chest(int id) {
        Vector chests = game().chests;
        for (int i = 0; i < chests.size(); i++) {
            if (((Spark) chests.elementAt(i)).id == id) {
                return (Spark) chests.elementAt(i);
            }
        }
        return null;
    }

    static BattleUnit npc(int id, int x, int y) {
        for (int i = 0; i < game().actors.length; i++) {
            BattleUnit unit = (BattleUnit) game().actors[i];
            if (unit.id == id && unit.x == x && unit.y == y) {
                return unit;
            }
        }
        return null;
    }

    static Marker marker(int x, int y) {
        for (int i = 0; i < game().markers.size(); i++) {
            Marker marker = (Marker) game().markers.elementAt(i);
            if (marker.x == x && marker.y == y) {
                return marker;
            }
        }
        return null;
    }

    /** From the start (80,80) along the left side to the chest's cell, facing down. */
    static void walkOntoTheChest() {
        GameDriver.walkUntil(GameDriver.LEFT, "the chest's column", () -> hero().x <= 64);
        GameDriver.walkUntil(GameDriver.DOWN, "the chest's row", () -> hero().y >= 150);
        GameDriver.waitFor("the chest prompt", () -> game().touchedChest == chest(1));
    }

    @Test
    public void newGameLandsOnMapOneAtTheInitPlace() {
        newGame();
        // Again with the music on: the map music (track 0) plays.
        GameDriver.paused(() -> BattleScreen.soundOn = true);
        newGame();
        assertEquals(0, BattleScreen.sound.track);
        GameDriver.paused(() -> BattleScreen.soundOn = false);
        // /option/init.txt: @initScence=1, initX=80, initY=80, initDir=down.
        assertEquals(1, game().currentMap);
        assertEquals(80, hero().x);
        assertEquals(80, hero().y);
        assertEquals(2, hero().direction);
        assertEquals("青石村", game().banner);
        assertEquals(20, game().map.columns);
        // The party's first unit (species 97, level 15) and five keys.
        assertEquals(1, game().party.size());
        assertEquals(97, ((Combatant) game().party.elementAt(0)).monsterId);
        assertEquals(15, ((Combatant) game().party.elementAt(0)).level);
        assertEquals(5, count(9));
        assertNotNull(chest(1));
        // The village head and the marker to map 2 (other issues' people stand there too).
        assertNotNull(npc(2, 160, 80));
        assertNotNull(marker(288, 288));
    }

    @Test
    public void walkingMovesTheHeroAndTheWallTheRingAndAnNpcStopHim() {
        newGame();
        // Right: the hero walks (walking action 4, sideways), the view and the tile buffer follow.
        int viewX = game().cameraX;
        int firstColumn = game().mapOffsetX;
        boolean[] walking = { false };
        GameDriver.walkUntil(GameDriver.RIGHT, "the middle of the view", () -> {
            walking[0] |= hero().state == 4;
            return hero().x >= 120;
        });
        assertTrue(walking[0]);
        assertEquals(1, hero().state);
        assertEquals(80, hero().y);
        assertEquals(1, hero().direction);
        assertTrue(game().cameraX > viewX);
        // Up to the top edge of the map (row 0 is the ring), which stops him.
        GameDriver.hold(GameDriver.UP, 2000);
        assertFalse(moves(GameDriver.UP));
        int top = hero().y;
        assertTrue(top < 32);
        // Right along row 1 to the wall in column 12 (x 192): his box (x-8..x+8) stops at its edge.
        GameDriver.walkUntil(GameDriver.RIGHT, "the wall", () -> hero().x >= 184);
        assertFalse(moves(GameDriver.RIGHT));
        assertEquals(184, hero().x);
        assertEquals(top, hero().y);
        assertTrue(game().mapOffsetX > firstColumn);
        // With 4 left until he is above the village head (box 152..168), then with 8 down onto him.
        GameDriver.walkUntil(KEY_4, "above the village head", () -> hero().x <= 164);
        int x = hero().x;
        assertTrue(x >= 152 && x <= 166);
        GameDriver.walkUntil(KEY_8, "the village head", () -> hero().y >= 72);
        assertFalse(moves(KEY_8));
        assertEquals(72, hero().y);
        assertEquals(x, hero().x);
        assertEquals(2, hero().direction);
        assertEquals(1, game().currentMap);
        assertEquals(2, BattleScreen.screenState);
    }

    @Test
    public void fireOnTheChestOpensItWithAKeyAndTheItemJoinsTheBag() {
        newGame();
        walkOntoTheChest();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the chest to open", () -> chest(1) == null);
        // The key (durability 1) breaks, item 1 joins the bag, the chest's id is remembered.
        assertEquals(4, count(9));
        assertEquals(1, count(1));
        assertTrue(game().openedChests.contains("1"));
        assertEquals(null, game().touchedChest);
        // Fire again on the same spot does nothing more.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, count(9));
        assertEquals(1, count(1));
    }

    @Test
    public void aChestNeedsAKeyAKeyWearsAndAnOpenedChestIsNotBuiltAgain() {
        newGame();
        walkOntoTheChest();
        // No key: the chest stays shut and the lock-picking offer (a paid prompt) comes; no.
        game().itemsOfType(0).removeAllElements();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the lock-picking offer", () -> BattleScreen.screenState != 2);
        assertNotNull(chest(1));
        assertEquals(0, count(1));
        assertFalse(game().openedChests.contains("1"));
        GameDriver.pause(500);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2);
        assertNotNull(chest(1));
        // A key good for three openings loses one and stays in the bag.
        Item key = new Item(game(), 9, 3);
        game().addItem(key);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the chest to open", () -> chest(1) == null);
        assertEquals(2, key.durability);
        assertEquals(1, count(9));
        // Entering the map again builds the other things but not the opened chest.
        GameDriver.paused(() -> game().enterMap(1, 80, 80, 2));
        assertNotNull(npc(2, 160, 80));
        assertNotNull(marker(288, 288));
        assertEquals(null, chest(1));
        assertEquals(1, count(1));
    }

    /** 1.txt's marker (script 1002, run on contact) takes the hero to map 2 at 80,80, facing down. */
    static void walkToMapTwo() {
        // Right (round the village head) to the wall, down the east side, then right onto the
        // marker in the south-east corner (288,288).
        GameDriver.walkUntil(GameDriver.RIGHT, "the wall", () -> hero().x >= 184);
        GameDriver.walkUntil(GameDriver.DOWN, "the south side", () -> hero().y >= 290);
        GameDriver.walkUntil(GameDriver.RIGHT, "the second map", () -> game().currentMap == 2);
        GameDriver.waitFor("the hero placed at 80,80", () -> hero().x == 80 && hero().y == 80, 2000);
    }

    @Test
    public void theMarkerTakesTheHeroToMapTwo() {
        newGame();
        walkToMapTwo();
        assertEquals(2, hero().direction);
        assertEquals("后山", game().banner);
        assertEquals(2, game().spawnTable.size());
        // The way back, and none of map 1's people.
        assertNotNull(marker(16, 16));
        assertEquals(null, npc(2, 160, 80));
    }

    @Test
    public void enoughStepsOnMapTwoStartTheBattleTransition() {
        newGame();
        GameDriver.paused(() -> {
            game().enterMap(2, 80, 80, 2);
            game().encounterSteps = 0;
        });
        // Standing still starts nothing (2.txt's own script runs on entry first).
        GameDriver.waitFor("the map", () -> BattleScreen.screenState == 2 && BattleScreen.activeCommand == null);
        GameDriver.pause(1000);
        assertEquals(2, BattleScreen.screenState);
        // Walking up and down: after 120 steps every frame has a 1 in 13 chance.
        int key = GameDriver.DOWN;
        for (int i = 0; i < 20 && BattleScreen.screenState == 2; i++) {
            GameDriver.display().keyPressed(key);
            for (int t = 0; t < 40 && BattleScreen.screenState == 2; t++) {
                GameDriver.pause(20);
            }
            GameDriver.display().keyReleased(key);
            key = key == GameDriver.DOWN ? GameDriver.UP : GameDriver.DOWN;
        }
        assertEquals(33, BattleScreen.screenState);
        assertEquals(2, game().returnState);
        assertEquals(0, game().encounterSteps);
        // After the transition the battle (another issue's) takes over.
        GameDriver.waitFor("the battle", () -> BattleScreen.screenState != 33);
    }

    @Test
    public void aMapWithoutASpawnTableNeverStartsABattle() {
        newGame();
        assertEquals(0, game().spawnTable.size());
        game().encounterSteps = 1000;
        GameDriver.pause(2000);
        assertEquals(2, BattleScreen.screenState);
    }
}
