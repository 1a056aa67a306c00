/**
 * One /option/man.txt record: a person who can stand on a map. mapManId is the mapman index of the
 * map sprite (scripts may change it), imagePath the portrait shown in dialogs ("" for none).
 */
class ManEntry {
	int id;
	String name;
	String imagePath;
	int mapManId;
}
