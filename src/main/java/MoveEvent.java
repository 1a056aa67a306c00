/*
 * Type 3: unit walks by PathFinder to targetX/targetY (px), or to the player when towardPlayer;
 * speed is the walking speed handed to BattleUnit.moveTo.
 */
class MoveEvent extends Figure {
	Actor unit;
	boolean towardPlayer;
	int targetX;
	int targetY;
	int speed;

	MoveEvent(Actor unit, int targetX, int targetY, boolean towardPlayer) {
		super(3);
		this.unit = unit;
		this.targetX = targetX;
		this.targetY = targetY;
		this.towardPlayer = towardPlayer;
	}
}
