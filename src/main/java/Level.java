import java.util.Vector;

/**
 * The per-map loader: prepare(id) reads /maps/<id>.txt and clears what the previous map left
 * (chests, markers, spawn table, the player's scripts); load(id) builds the map's people,
 * markers, chests, spawn table and banner on the screen. The tiles are Grid's (/maps/<id>.map).
 *
 * /maps/<id>.txt is UTF-8, every line ends in CRLF (the last one too), one record a line:
 *
 *   @name=青石村                                   the banner shown in the corner
 *   @spawn|@count=2|@min=1|@max=4                  battles have 1..count enemies of level
 *                                                  min..max-1 (times difficulty + 1)
 *   @enemy|@weight=60|@type=0|@variant=|@extra=-1  one spawn table line: chance in a 0-100 roll,
 *                                                  monster id, skill ids (a,b,...; empty: none),
 *                                                  item id (-1: none)
 *   @player                                        the player's scripts on this map: they run by
 *                                                  themselves (on entry) until clicked
 *   @npc|@id=5|@x=96|@y=64|@dir=down|@priority=0   a man.txt person standing at x, y (pixels),
 *                                                  facing left, up, right or down
 *   @marker|@x=0|@y=0|@w=16|@h=16|@tag=all         a rectangle reacting to the player; tag all,
 *                                                  or the facing (-1, 0, 1, 2) it reacts to
 *   @chest|@id=1|@x=160|@y=48|@kind=0|@item=9      a chest holding item (-1: empty); once opened
 *                                                  its id is remembered and it is not built again
 *
 * The scripts of the player, an NPC or a marker (Figure.readScripts format, @script .. @end)
 * follow its line, up to the next @player, @npc, @marker or @chest line.
 */
class Level {
	BattleScreen screen;
	String text = "";

	Level(BattleScreen screen) {
		this.screen = screen;
	}

	void prepare(int id) {
		text = BattleScreen.canvas.readResourceText("/maps/" + id + ".txt");
		screen.chests.removeAllElements();
		screen.markers.removeAllElements();
		screen.clearSpawnTable();
		screen.banner = "";
		screen.player.scripts = null;
	}

	void load(int id) {
		// The NPCs are all put on the map first, so that every script can name any of them.
		Vector npcs = new Vector();
		for (int pos = 0; pos < text.length(); pos = text.indexOf("\r\n", pos) + 2) {
			String line = text.substring(pos, text.indexOf("\r\n", pos));
			if (line.startsWith("@npc|")) {
				int man = number(line, "id", 0);
				BattleUnit npc = new BattleUnit(screen, number(line, "x", 0), number(line, "y", 0),
						number(line, "priority", 0), screen.walkStep * BattleScreen.stepScale, man, man, 0);
				npc.direction = direction(Figure.field(line, "dir", "down"));
				BattleUnit.resetAnimation(npc);
				screen.actors = screen.appendActor(screen.actors, npc, false);
				screen.npcs = screen.appendActor(screen.npcs, npc, false);
				npcs.addElement(npc);
			}
		}
		int npcIndex = 0;
		for (int pos = 0; pos < text.length(); pos = text.indexOf("\r\n", pos) + 2) {
			int end = text.indexOf("\r\n", pos);
			String line = text.substring(pos, end);
			if (line.startsWith("@name=")) {
				screen.banner = line.substring(6);
			} else if (line.startsWith("@spawn|")) {
				screen.spawnCount = number(line, "count", 0);
				screen.spawnMinLevel = number(line, "min", 1);
				screen.spawnMaxLevel = number(line, "max", 2);
			} else if (line.startsWith("@enemy|")) {
				SpawnEntry entry = new SpawnEntry();
				entry.weight = number(line, "weight", 0);
				entry.unitType = number(line, "type", 0);
				entry.skillIds = numbers(Figure.field(line, "variant", ""));
				entry.itemId = number(line, "extra", -1);
				screen.spawnTable.addElement(entry);
			} else if (line.equals("@player")) {
				screen.player.scripts = scriptsAfter(end);
			} else if (line.startsWith("@npc|")) {
				((BattleUnit) npcs.elementAt(npcIndex++)).scripts = scriptsAfter(end);
			} else if (line.startsWith("@marker|")) {
				Marker marker = new Marker();
				marker.x = number(line, "x", 0);
				marker.y = number(line, "y", 0);
				marker.width = number(line, "w", Grid.tileWidth);
				marker.height = number(line, "h", Grid.tileHeight);
				marker.facingTag = Figure.field(line, "tag", "all");
				marker.scripts = scriptsAfter(end);
				screen.markers.addElement(marker);
			} else if (line.startsWith("@chest|")) {
				Spark chest = new Spark();
				chest.id = number(line, "id", -1);
				if (chest.id != -1 && screen.openedChests.contains("" + chest.id)) {
					continue;
				}
				chest.x = number(line, "x", 0);
				chest.y = number(line, "y", 0);
				chest.kind = number(line, "kind", 0);
				int item = number(line, "item", -1);
				if (item != -1) {
					chest.item = new Item(screen, item, Item.getDurability(item));
				}
				screen.chests.addElement(chest);
			}
		}
	}

	// The scripts written after the line that ends at end, up to the next owner's line.
	Vector scriptsAfter(int end) {
		int stop = text.length();
		String[] owners = { "\r\n@player\r\n", "\r\n@npc|", "\r\n@marker|", "\r\n@chest|" };
		for (int i = 0; i < owners.length; i++) {
			int at = text.indexOf(owners[i], end);
			if (at != -1 && at + 2 < stop) {
				stop = at + 2;
			}
		}
		return Figure.readScripts(text, end + 2, stop, screen);
	}

	static int number(String line, String key, int def) {
		return Integer.parseInt(Figure.field(line, key, "" + def).trim());
	}

	// "a,b,c" as ints; null when empty.
	static int[] numbers(String list) {
		if (list.length() == 0) {
			return null;
		}
		Vector parts = new Vector();
		int start = 0;
		while (start <= list.length()) {
			int comma = list.indexOf(',', start);
			if (comma == -1) {
				comma = list.length();
			}
			parts.addElement(list.substring(start, comma).trim());
			start = comma + 1;
		}
		int[] values = new int[parts.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt((String) parts.elementAt(i));
		}
		return values;
	}

	// left, up, right, down (or -1, 0, 1, 2) as a direction.
	static int direction(String name) {
		if (name.equals("left")) {
			return -1;
		}
		if (name.equals("up")) {
			return 0;
		}
		if (name.equals("right")) {
			return 1;
		}
		if (name.equals("down")) {
			return 2;
		}
		return Integer.parseInt(name);
	}
}
