public class StageData {
    int width;
    int height;
    int rows;
    int[] tileIndices;
    MagicBonus[] tiles;

    int spawnCount;
    int layer;
    Unit topSprite;
    Unit bottomSprite;
    /**
     * Starts false, so a new StageData is not visible until set.
     */
    boolean visible = false;
}
