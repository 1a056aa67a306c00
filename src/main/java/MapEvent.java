/*
 * Type 4: change to map mapId, placing the player at x/y; direction is the facing.
 */
class MapEvent extends Figure {
	int mapId;
	int x;
	int y;
	int direction;

	MapEvent(int mapId, int x, int y, int direction) {
		super(4);
		this.mapId = mapId;
		this.x = x;
		this.y = y;
		this.direction = direction;
	}
}
