/**
 * One species from /option/monster.txt (GameDataLoader.loadMonsters); Combatant.monsters[id].
 */
class Monster {
    int id;
    /** Faction: 1 人众, 2 鬼众, 3 兽众, 4 神众 (Combatant.factionName). */
    int type;
    String name;
    /** The item type of the weapon this species can wield; -1 means any. */
    int useWid;
    /** Index into MonsterImageData.entries (the @monsterimgID). */
    int imageId;
    /** hp, mp, attack, defense, magic, resistance, speed at level 1. */
    int[] baseAttributes;
    /** {itemId, percent} pairs, or null when the species drops nothing. */
    int[][] drops;
}
