/*
 * Type 4: change to map mapId, placing the player at x/y; mode is the facing.
 */
class MapEvent extends Figure {
	int mapId;
	int x;
	int y;
	int mode;

	MapEvent(int mapId, int x, int y, int mode) {
		super(4);
		this.mapId = mapId;
		this.x = x;
		this.y = y;
		this.mode = mode;
	}
}
