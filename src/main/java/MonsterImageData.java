/**
 * Species look-ups over Combatant.monsters and the monster images of /option/monsterimg.txt
 * (entries, filled by GameDataLoader.loadMonsterImages; ItemRef.id is the image id,
 * ItemRef.src the .ani path, ItemRef.animation the animation once loaded).
 */
class MonsterImageData {
    static ItemRef[] entries = null;

    BattleScreen screen;

    MonsterImageData(BattleScreen screen) {
        this.screen = screen;
    }

    /** The image record with this id (ids are the line order of monsterimg.txt). */
    static ItemRef entry(int imageId) {
        return entries[imageId];
    }

    /** The species' battle animation, loaded on first use and kept in its image record. */
    Animation loadAnimation(int monsterId) {
        ItemRef ref = entry(Combatant.monsters[monsterId].imageId);
        if (ref.animation == null) {
            ref.animation = new Animation(ref.src);
        }
        return ref.animation;
    }

    /** A copy of the species' level-1 stats: hp, mp, attack, defense, magic, resistance, speed. */
    int[] baseStats(int monsterId) {
        int[] base = Combatant.monsters[monsterId].baseAttributes;
        int[] stats = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            stats[i] = base[i];
        }
        return stats;
    }

    /**
     * The stage of the species in its line of three (0, 1, 2): ids go in threes, and the third
     * of each three does not evolve (BattleScreen.isReadyToEvolve).
     */
    int rankOf(int monsterId) {
        return monsterId % 3;
    }

    /**
     * Per stat {gain, chance in percent} for a level-up (Combatant.levelUp): the gain is a tenth
     * of the base stat plus 2, and later stages grow more often.
     */
    int[][] statGrowth(int monsterId) {
        int[] base = Combatant.monsters[monsterId].baseAttributes;
        int[][] growth = new int[base.length][2];
        for (int i = 0; i < base.length; i++) {
            growth[i][0] = base[i] / 10 + 2;
            growth[i][1] = 60 + rankOf(monsterId) * 15;
        }
        return growth;
    }
}
