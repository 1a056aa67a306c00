import java.util.Vector;

/**
 * An invisible rectangle of the map that runs a script when the player touches it, e.g. an exit
 * to another map. facingTag "all" reacts to any facing, otherwise only to the facing it names
 * ("-1", "0", "1" or "2"). scripts are its scripts (see Figure.readScripts); onHit is the first
 * of them not yet clicked.
 */
class Marker {
	int x;
	int y;
	int width;
	int height;
	String facingTag = "all";
	Vector scripts;
	Vector onHit;

	void setOnHit(Vector script) {
		onHit = script;
	}
}
