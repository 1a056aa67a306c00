/** One scene of /option/bigWorldMap.txt. */
class WorldMapEntry {
    String name;
    int id;
    int x;         // position on the world map picture
    int y;
    int sceneId;   // the map travelled to
    int dx;        // where the hero stands on that map
    int dy;
    int direction; // the hero's facing there: 0 up, -1 left, 1 right, 2 down
}
