/**
 * One /option/mapman.txt record: a map sprite. The record's index in BattleScreen.mapSprites is the
 * mapManID that man.txt entries point at; the sprite is loaded from src on first use.
 */
class Chapter {
	int id;
	String src;
	Animation sprite;
}
