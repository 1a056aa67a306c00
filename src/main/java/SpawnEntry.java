/**
 * One line of a map's spawn table (BattleScreen.queue, filled by the map loader): the enemy is
 * picked by weight against a 0-100 roll, then built as placeNewUnit(unitType, level, variant,
 * extra), variant being the skill ids and extra the item id.
 */
class SpawnEntry {
	int weight;
	int unitType;
	int[] variant;
	int extra;
}
