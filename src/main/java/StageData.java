/**
 * Plain holder for a stage's grid, tiles, spawn count, layer and two sprites.
 */
public class StageData {
    int width;
    int height;
    int rows;
    int[] tileIndices;
    Attributes[] tiles;

    int spawnCount;
    int layer;
    Combatant topSprite;
    Combatant bottomSprite;
    boolean visible = false;
}
