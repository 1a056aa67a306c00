/**
 * A chest on the map. item is what it holds (null: empty); id is remembered in
 * BattleScreen.openedChests once opened (-1: never remembered). kind 0 and 1 use the first chest
 * animation, other kinds the second.
 */
class Spark {
	int id;
	int x;
	int y;
	int kind;
	Item item;
}
