import java.util.Vector;

/**
 * Someone standing on the map: an NPC, the player or a follower (all of them BattleUnits).
 */
class Actor {
	// The man.txt id; 1 is the player.
	int id;
	// The point the sprite stands on (the middle of its feet), in map pixels.
	int x;
	int y;
	// -1 left, 0 up, 1 right, 2 down.
	int direction = 2;
	// The animation action and its frame.
	int state;
	int frame;
	// 10 marks a star object, drawn with the sparkle animation.
	int type;
	int starFrame = -1;
	boolean visible = true;
	boolean layerFlag;
	// The scripts (see Figure.readScripts); onHit is the first one not yet clicked.
	Vector scripts;
	Vector onHit;

	void setOnHit(Vector script) {
		onHit = script;
	}
}
