/**
 * One line of a map's spawn table (BattleScreen.spawnTable, filled by the map loader): the enemy is
 * picked by weight against a 0-100 roll, then built as placeNewUnit(unitType, level, skillIds,
 * itemId).
 */
class SpawnEntry {
	int weight;
	int unitType;
	int[] skillIds;
	int itemId;
}
